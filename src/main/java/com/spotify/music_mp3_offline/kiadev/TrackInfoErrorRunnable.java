/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be loaded.
 */
package com.spotify.music_mp3_offline.kiadev;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audioplayer_Main player;
	
	TrackInfoErrorRunnable(Audioplayer_Main p) {
		super();
		player = p;
	}
	
	@Override
	public final void run() {
		// This dialog is removed before the toast appears.
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
