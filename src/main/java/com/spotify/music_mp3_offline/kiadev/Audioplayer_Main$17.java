package com.spotify.music_mp3_offline.kiadev;

final class Audioplayer_Main$17
	implements TrackInfoListener
{

	final Audioplayer_Main this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.removeDialog(3);
		Audioplayer_Main.dismissProgress(this$0);
		this$0.infoTitle = val$item.title;
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		// The comment is always cleared; the description comes from the item, not from the track
		// info.
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_Main.updateTrackInfo(this$0);
		this$0.infoReady = true;
		Audioplayer_Main.refreshControls(this$0);
		this$0.showDialog(2);
	}

	Audioplayer_Main$17(Audioplayer_Main audioplayerMain, AudioItem audioitem)
	{
		this$0 = audioplayerMain;
		val$item = audioitem;
	}
}
