/*
 * Forwards a download's result to the player and records the description of failing status codes
 * as the player's last error message.
 */
package com.spotify.music_mp3_offline.kiadev;

final class DownloadResultListener implements Downloader.ResultListener {
	final Audioplayer_Main player;
	final AudioItem item;
	
	DownloadResultListener(Audioplayer_Main p, AudioItem i) {
		player = p;
		item = i;
	}
	
	@Override
	public final void onResult(DownloadResult result) {
		// The player and item given at construction are passed along with the result.
		Audioplayer_Main.handleDownloadResult(player, item, result);
	}
	
	// Status codes -3 and -1 keep the description as the last error.
	@Override
	public final void onStatus(String desc, int code) {
		if (code == -3 || code == -1)
			player.errorMessage = desc;
	}
}
