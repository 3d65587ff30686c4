package com.spotify.music_mp3_offline.kiadev;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_1618325701_059e807128 player;
	final AudioItem item;
    
	ShowTrackInfoRunnable(Audioplayer_1618325701_059e807128 p, AudioItem i) {
		super();
		player = p;
		item = i;
	}
	
	@Override
	public final void run() {
		// Shows the same dialog as TrackInfoCallback, but without metadata: artist, album, genre
		// and year are always empty.
		player.removeDialog(3);
		Audioplayer_1618325701_059e807128.resetState(player);
		Audioplayer_1618325701_059e807128.prepareDialog(player);
		player.trackPath = item.path;
		player.artist = "";
		player.album = "";
		player.genre = "";
		player.year = "";
		player.duration = item.duration;
		Audioplayer_1618325701_059e807128.refreshTrackView(player);
		player.infoReady = true;
		player.showDialog(2);
	}
}
