/*
 * Every broadcast reaches handleSearchArtworks with the song and artworks extras. Only the
 * artist_news action first reaches handleArtistNews, with the news list and an id that defaults to
 * 0.
 */
package com.yahoo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.model.ArtistNewsItem;
import com.yahoo.player.activity.ControlsMenu;

import cytevel.javacore.models.Song;

import java.util.ArrayList;

/*
 * Passes artist news and artwork search results to ControlsMenu.
 */
public class SearchArtworkReceiver extends BroadcastReceiver {

	public ControlsMenu mControlsMenu;

	public SearchArtworkReceiver(ControlsMenu controlsMenu) {
		mControlsMenu = controlsMenu;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent.getAction().equals("artist_news")){
			ArrayList<ArtistNewsItem.ArtistNews> news = (ArrayList<ArtistNewsItem.ArtistNews>)intent.getExtras().getSerializable("news");
			int resultCode = intent.getExtras().getInt("id", 0);
			mControlsMenu.handleArtistNews(resultCode, news);
		}
		// Runs for every action, artist_news included, so a news broadcast reaches both handlers;
		// getExtras must not be null here.
		ArrayList<byte[]> artworks = (ArrayList<byte[]>)intent.getExtras().getSerializable("artworks");
		Song song = (Song)intent.getExtras().getSerializable("song");
		mControlsMenu.handleSearchArtworks(song, artworks);
	}
}
