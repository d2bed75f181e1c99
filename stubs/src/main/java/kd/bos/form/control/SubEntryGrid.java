// Stand-in for the platform's sub-entry grid.
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
