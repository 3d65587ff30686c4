package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_Main$17
	implements TrackInfoListener
{

	final Audioplayer_Main player;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		player.removeDialog(3);
		Audioplayer_Main.dismissProgress(player);
		player.infoTitle = item.title;
		if (info != null)
		{
			player.infoArtist = info.artist;
			player.infoAlbum = info.album;
			player.infoGenre = info.genre;
		} else
		{
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoGenre = "";
		}
		// The comment is always cleared; the description comes from the item, not from the track
		// info.
		player.infoComment = "";
		player.infoDescription = item.description;
		Audioplayer_Main.updateTrackInfo(player);
		player.infoReady = true;
		Audioplayer_Main.refreshControls(player);
		player.showDialog(2);
	}

	Audioplayer_Main$17(Audioplayer_Main audioplayerMain, AudioItem audioitem)
	{
		player = audioplayerMain;
		item = audioitem;
	}
}
