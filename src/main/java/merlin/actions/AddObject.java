/*
 * Inserts elements into a parent composite through an undoable insert operation applied to the
 * current selection, recording the result in the current undo group.
 */
package merlin.actions;

import java.util.Arrays;
import java.util.Collection;

import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

public class AddObject {

    /**
     * Wraps the varargs array as a list and inserts it at position ix.
     */
    public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, int ix, T ... objs) {
        add(md, parent, ix, Arrays.asList(objs));
    }
       
    public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, int ix, Collection<? extends ICompElement> objs) {
        Undo.InsertOp<T> op = new Undo.InsertOp<>(parent, objs, ix);
        Undo.insertEntry(md, op.perform(md.selection));
    }

    public static <T extends ICompElement> void add(MerlinData md, Composite<? super T> parent, Collection<? extends ICompElement> objs) {
        // Appends by using the parent's current member count as the insert index.
        Undo.InsertOp<T> op = new Undo.InsertOp<>(parent, objs, parent.getMembers().size());
        Undo.insertEntry(md, op.perform(md.selection));
    }
}
