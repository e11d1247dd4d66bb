/*
 * Checks a root session's selection through its API: set replaces what select added, the type and
 * predicate queries and flatten return only the matching selected objects, and deselect and clear
 * remove objects from the selection.
 */
package results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import results.api.ISelection;

/** The selection of a results session, as the API's callers use it (its default methods). */
class SelectionTest {

    @Test
    void setReplacesTheSelectionAndTheQueriesFilterIt() {
        ISelection sel = new DefaultResultsFactory().newApi().newRootSession("case").getSelection();
        sel.select("a", "b");
        assertEquals(Set.of("a", "b"), Set.copyOf(sel.getSelection())); // each object, not the list of them
        sel.set(1, 2.5, "c"); // replaces
        assertEquals(Set.of(1, 2.5, "c"), Set.copyOf(sel.getSelection()));
        assertTrue(sel.isSelected(1) && !sel.isSelected("a"));

        // Of the selected 1, 2.5 and "c", only 1 is an Integer, so exactly that one object is
        // expected.
        assertEquals(List.of(1), List.copyOf(sel.getSelected(Integer.class)));
        assertEquals(Set.of(1, 2.5), Set.copyOf(sel.getSelected(Number.class, Integer.class, Double.class)));
        // The predicate runs only on the Number objects; 1 fails the test above 2, so only 2.5 is
        // left.
        assertEquals(List.of(2.5), List.copyOf(sel.getSelected(Number.class, n -> n.doubleValue() > 2)));
        assertEquals(List.of("c"), List.copyOf(sel.flatten(String.class)));

        sel.deselect(1, "c");
        assertEquals(Set.of(2.5), Set.copyOf(sel.getSelection()));
        sel.clear();
        assertTrue(sel.isEmpty());
        assertFalse(sel.isSelected(2.5));
    }
}
