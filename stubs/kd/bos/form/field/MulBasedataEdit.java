// Stand-in of the platform's kd.bos.form.field.MulBasedataEdit: a multi-select basedata field; its
// value is a collection of rows (pkid, fbasedataid, fbasedataid_id).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
