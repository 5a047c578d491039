/*
 * Tests TVBrowseObjectAdapter with a DataObserver that appends a marker to a log for each
 * whole-change or range-change callback. Three replaceAll calls take the contents from three rows
 * to one to none, and the log and the final contents show what each call reported.
 */
package com.garlano.ituner.tv.adapters;

import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TVBrowseObjectAdapterTest {

    /** Rows added or removed are reported as a whole change (a range change would hide them); empty keeps the rows. */
    @Test
    public void replaceAllReportsWholeChangeAndKeepsRowsOnEmpty() {
        TVBrowseObjectAdapter adapter = new TVBrowseObjectAdapter(new ListRowPresenter());
        final StringBuilder events = new StringBuilder();
        adapter.registerObserver(new ObjectAdapter.DataObserver() {
            @Override
            public void onChanged() {
                events.append("changed;");
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                events.append("range;");
            }
        });
        adapter.replaceAll(Arrays.asList("a", "b", "c"));
        adapter.replaceAll(Collections.singletonList("d"));
        adapter.replaceAll(Collections.emptyList());
        // Only two events are logged: three rows replacing nothing, then one replacing three; the
        // empty list raises none.
        assertEquals("changed;changed;", events.toString());
        assertEquals(1, adapter.size());
        // The empty replacement left the single "d" row in place.
        assertEquals("d", adapter.get(0));
    }
}
