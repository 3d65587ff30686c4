package com.spotify.music_mp3_offline.kiadev;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_1618325701_059e807128 player;
	final AudioItem item;
    
	TrackInfoCallback(Audioplayer_1618325701_059e807128 p, AudioItem i) {
		super();
		player = p;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown. A null track leaves artist, album and
		// genre empty, and the year is always empty.
		player.removeDialog(3);
		Audioplayer_1618325701_059e807128.resetState(player);
		player.trackPath = item.path;
		if (track != null)
		{
			player.artist = track.artist;
			player.album = track.album;
			player.genre = track.genre;
		}
		else
		{
			player.artist = "";
			player.album = "";
			player.genre = "";
		}
		player.year = "";
		player.duration = item.duration;
		// The view is refreshed only after every field is set, and infoReady is set before the
		// dialog is prepared.
		Audioplayer_1618325701_059e807128.refreshTrackView(player);
		player.infoReady = true;
		Audioplayer_1618325701_059e807128.prepareDialog(player);
		player.showDialog(2);
	}
}
