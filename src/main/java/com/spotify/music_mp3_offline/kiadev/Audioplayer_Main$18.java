package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_Main$18
	implements Runnable
{

	final Audioplayer_Main player;
	final AudioItem item;

	@Override
	public final void run()
	{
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

	Audioplayer_Main$18(Audioplayer_Main audioplayerMain, AudioItem audioitem)
	{
		player = audioplayerMain;
		item = audioitem;
	}
}
