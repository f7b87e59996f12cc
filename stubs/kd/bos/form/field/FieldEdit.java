// Stand-in of the platform's kd.bos.form.field.FieldEdit.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
}
