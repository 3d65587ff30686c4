/*
 * Checks that the player's grid recounts its columns from the width it is laid out at, and that
 * the settings checkbox turns that recount off. Each test builds a Host first and then resumes the
 * main screen. The grid exists at that point but has width 0 until the window is made visible and
 * the main looper runs its layout pass.
 */
package com.spotify.music_mp3_offline.kiadev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The player asks for 2 columns on a grid 1080 px wide, with a reference width of 720 px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-xhdpi")
public class GridTest {
    private Host host;
    private ActivityController<Audioplayer_Main> controller;
    private RecyclerView grid;

    @Before
    public void setUp() {
        // Host is made before the activity because its constructor resets shared singletons that
        // the screen would otherwise pick up from an earlier test.
        host = new Host();
        controller = Robolectric.buildActivity(Audioplayer_Main.class).create().start().resume();
        grid = controller.get().findViewById(R.id.grid);
    }

    private int columns() {
        // The cast holds only while the grid uses a GridLayoutManager, whose span count is the
        // number of columns.
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    /** Takes the grid off the screen and puts it back, as when a tab or view is rebuilt. */
    private void reattach() {
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
    }

    @Test
    public void columnsAreRecountedForTheWidthOnceTheGridIsLaidOut() {
        assertEquals(0, grid.getWidth());
        // Before layout the width is 0, and the count stays at the 2 asked for.
        assertEquals(2, columns());
        controller.visible();
        ShadowLooper.idleMainLooper();
        assertEquals(1080, grid.getWidth());
        // At w540dp and xhdpi the grid is 1080 px wide, and 2 × 1080 / 720 gives the 3 columns
        // expected.
        assertEquals(3, columns());

        // each recount starts from the 2 columns asked for, also after a return to the screen
        reattach();
        assertEquals(3, columns());
        // A full stop and restart must not scale the 3 again, which would give 3 × 1080 / 720 =
        // 4.5.
        controller.pause().stop().restart().resume();
        reattach();
        assertEquals(3, columns());
    }

    @Test
    public void settingsCheckboxWithAWrappingTitleTurnsTheAdaptiveGridOff() {
        controller.visible();
        ShadowLooper.idleMainLooper();
        assertEquals(3, columns());
        controller.get().onOptionsItemSelected(new RoboMenuItem());
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // The main screen is paused and stopped as when another activity covers it, so it can be
        // restarted after the setting changes.
        controller.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
        // The first row of the preference list is the adaptive-grid checkbox, as the title check
        // that follows confirms.
        View checkbox = list.getChildAt(0);
        TextView title = checkbox.findViewById(android.R.id.title);
        assertEquals(host.app.getString(R.string.adaptive_grid_title), title.getText().toString());
        // A limit above one line lets the long title wrap instead of being cut off.
        assertTrue(title.getMaxLines() > 1);
        assertTrue(GridSettings.isAdaptiveGrid(host.app));
        checkbox.performClick();
        assertFalse(GridSettings.isAdaptiveGrid(host.app));

        controller.restart().resume();
        // With the adaptive grid off, the count is the 2 asked for although the width is
        // unchanged.
        assertEquals(2, columns());
    }
}
