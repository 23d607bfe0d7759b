/*
 * Checks ViewRecycler's scrap handling. With one view type, a view scrapped at the asked position
 * is reused first, then the last remaining scrapped view, and then nothing. With two types, only
 * views of the asked type come back, and reclaimActiveViews leaves no scrap to reuse.
 */
package com.melvotra.wypassengergd.recycle;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewRecyclerTest {

    private final View a = view(), b = view(), c = view(), d = view();

    private static View view() {
        return new View(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scrapIsReusedByPositionThenLastAndDroppedOnReclaim() {
        ViewRecycler one = new ViewRecycler();
        one.setViewTypeCount(1);
        one.addScrapView(a, 2, 0);
        one.addScrapView(b, 5, 7);
        one.addScrapView(c, 9, 0);
        one.addScrapView(d, 5, 0);
        // Both b and d were scrapped at position 5, but the later d comes back, even though the
        // type asked for is 3. b, scrapped with type 7, is never handed out in this sequence.
        assertSame(d, one.getScrapView(5, 3));
        // No scrap is left at position 4, so the last remaining view, c, comes back, then a, then
        // null.
        assertSame(c, one.getScrapView(4, 0));
        assertSame(a, one.getScrapView(4, 0));
        assertNull(one.getScrapView(4, 0));

        ViewRecycler two = new ViewRecycler();
        two.setViewTypeCount(2);
        two.addScrapView(a, 1, 1);
        // With two types, asking for type 0 or 2 finds nothing, while type 1 returns a for another
        // position.
        assertNull(two.getScrapView(1, 0));
        assertNull(two.getScrapView(1, 2));
        assertSame(a, two.getScrapView(3, 1));
        two.addScrapView(b, 1, 0);
        // After reclaimActiveViews, b, scrapped just before, is no longer returned.
        two.reclaimActiveViews();
        assertNull(two.getScrapView(1, 0));
    }
}
