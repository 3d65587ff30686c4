package com.spotify.music_mp3_offline.kiadev;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * The settings that ColumnGridLayoutManager reads.
 */
final class GridSettings {

    private GridSettings() {
    }

    /** The settings screen's adaptive-grid switch. */
    static boolean isAdaptiveGrid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.pref_adaptive_grid), context.getResources().getBoolean(R.bool.adaptive_grid_default));
    }

    /** The width, in pixels, on which the requested column count fits best. */
    static int getReferenceGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_grid_width);
    }
}
