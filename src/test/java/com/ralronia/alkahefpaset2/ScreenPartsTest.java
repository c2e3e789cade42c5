/*
 * Robolectric tests of ColumnGridLayoutManager and CustomCheckboxPreference inside a plain
 * activity. The grid starts with 3 columns; each grid test puts the list on a screen sized by its
 * Config qualifiers and checks the span count after layout. The count is 4 on a 1700dp-wide
 * landscape screen and stays 3 on a portrait one. A first layout that found width 0 is recomputed
 * by a real layout, and the count stays the same across detach and reattach. The last test binds
 * the checkbox preference to a hand-built view that has the title and checkbox ids.
 */
package com.ralronia.alkahefpaset2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout content = new FrameLayout(activity);
    private final RecyclerView list = new RecyclerView(activity);
    private final ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);

    private static void layout() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lays out the list first, then gives it the grid, so that the grid sees its width at once. */
    private void attachToLaidOutList() {
        content.addView(list);
        activity.setContentView(content);
        layout();
        list.setLayoutManager(grid);
        layout();
    }

    @Test
    @Config(qualifiers = "w1700dp-h1200dp-land-mdpi")
    public void wideLandscapeAddsColumns() {
        attachToLaidOutList();
        // At mdpi one dp is one pixel, so the 1700dp width gives 1700 pixels.
        assertEquals(1700, list.getWidth());
        assertEquals(4, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1700dp-port-mdpi")
    public void noColumnsAddedWhereGridIsNotAdaptive() {
        attachToLaidOutList();
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1700dp-h1200dp-land-mdpi")
    public void countRecomputedAfterFirstLayoutFoundWidthZero() {
        // The grid is set before any layout, so the list has width 0 and the count stays at its
        // initial 3 until layout runs.
        list.setLayoutManager(grid);
        content.addView(list);
        activity.setContentView(content);
        assertEquals(3, grid.getSpanCount());

        layout();

        assertEquals(4, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1700dp-h1200dp-land-mdpi")
    public void reattachKeepsTheSameCount() {
        attachToLaidOutList();
        for (int i = 0; i < 2; i++) {
            // Removing and re-adding twice checks that the count does not grow with each attach.
            content.removeView(list);
            content.addView(list);
            layout();
            assertEquals(4, grid.getSpanCount());
        }
    }

    @Test
    public void checkboxTitleWrapsOnceBound() {
        LinearLayout view = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        view.addView(title);
        CheckBox checkbox = new CheckBox(activity);
        checkbox.setId(android.R.id.checkbox);
        view.addView(checkbox);

        // The title starts out single-line, so binding is what must lift its max lines to
        // Integer.MAX_VALUE.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
