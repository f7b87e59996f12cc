// Stand-in of the platform's kd.bos.form.ShowType.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InContainer, Floating
}
