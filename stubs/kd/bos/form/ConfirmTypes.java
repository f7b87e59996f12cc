// Stand-in of the platform's kd.bos.form.ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait
}
