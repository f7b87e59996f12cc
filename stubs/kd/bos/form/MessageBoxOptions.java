// Stand-in of the platform's kd.bos.form.MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel
}
