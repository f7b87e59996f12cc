// Stand-in of the platform's kd.bos.form.field.ItemClassTypeEdit: the combo that picks the entity
// type of an item-class field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
