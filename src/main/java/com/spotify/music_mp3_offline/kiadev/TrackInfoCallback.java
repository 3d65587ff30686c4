package com.spotify.music_mp3_offline.kiadev;

final class TrackInfoCallback implements TrackInfoListener {
	final Audioplayer_Main player;
	final AudioItem item;
    
	TrackInfoCallback(Audioplayer_Main p, AudioItem i) {
		super();
		player = p;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		// Dialog 3 is removed before dialog 2 is shown. A null track leaves artist, album and
		// genre empty, and the comment is always empty.
		player.removeDialog(3);
		Audioplayer_Main.dismissProgress(player);
		player.infoTitle = item.title;
		if (track != null)
		{
			player.infoArtist = track.artist;
			player.infoAlbum = track.album;
			player.infoGenre = track.genre;
		}
		else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		player.infoComment = "";
		player.infoDescription = item.description;
		// The view is refreshed only after every field is set, and infoReady is set before the
		// dialog is prepared.
		Audioplayer_Main.updateTrackInfo(player);
		player.infoReady = true;
		Audioplayer_Main.refreshControls(player);
		player.showDialog(2);
	}
}
