package com.spotify.music_mp3_offline.kiadev;

final class ShowTrackInfoRunnable implements Runnable {
	final Audioplayer_Main player;
	final AudioItem item;
    
	ShowTrackInfoRunnable(Audioplayer_Main p, AudioItem i) {
		super();
		player = p;
		item = i;
	}
	
	@Override
	public final void run() {
		// Shows the same dialog as TrackInfoCallback, but without metadata: artist, album, genre
		// and comment are always empty.
		player.removeDialog(3);
		Audioplayer_Main.dismissProgress(player);
		player.infoTitle = item.title;
		player.infoArtist = "";
		player.infoAlbum = "";
		player.infoGenre = "";
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_Main.updateTrackInfo(player);
		player.infoReady = true;
		Audioplayer_Main.refreshControls(player);
		player.showDialog(2);
	}
}
