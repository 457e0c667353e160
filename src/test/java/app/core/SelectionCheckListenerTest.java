/*
 * Unticking a tag in the history's tag filter drops it however it was typed: tags are the same
 * after trimming, whatever their case.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class SelectionCheckListenerTest {
    @Test
    public void untickedTagIsDroppedWhateverItsCase() {
        LinkedHashSet<String> selected = new LinkedHashSet<>(Arrays.asList(" Food ", "rent"));
        new SelectionCheckListener(selected, "food", 0).onCheckedChanged(null, false);
        assertEquals(Collections.singleton("rent"), selected);
    }
}
