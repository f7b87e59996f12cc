// Stand-in of the platform's kd.bos.form.control.TreeEntryGrid: an entry grid whose rows form a
// tree (each row's pid is its parent row's id).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
