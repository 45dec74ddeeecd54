/*
 * Draws a recognized song as a row with its title, artist and a cover thumbnail, and opens a
 * details screen when tapped. The thumbnail goes through the shared ArtworkManager in three steps.
 * A bitmap left on the row is released, a default cover is set, and then either a cached bitmap is
 * shown at once or the artwork is requested with the listener passed in. The duration view is
 * hidden in both the normal and loading forms, and the search callbacks do nothing.
 */
package com.yahoo.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.activity.RecognoziedSongDetailsActivity;
import com.yahoo.util.ArtworkManager;
import com.yahoo.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.RecognizedSong;

public class RecognizedSongItem extends ListviewItem<RecognizedSong> {
	
	private static final long serialVersionUID = 2967851440999692149L;
	private final RecognizedSong mSong;

	public RecognizedSongItem(RecognizedSong song) {
		super(song);
		this.mSong = song;
	}
	
	/**
	 * Covers setBackgroundDrawable, the one-argument getDrawable and the BitmapDrawable(Bitmap)
	 * constructor, all deprecated in newer Android APIs.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void renderView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener, View vi) {
		// Density scales the 44-unit thumbnail to pixels. Density 2.0 gives 88x88 and 1.5 gives
		// 66x66, and the int cast drops any fraction.
		double displayDensity = context.getResources().getDisplayMetrics().density;
		ArtworkManager artworkManager = ArtworkManager.getInstance();
		TextView tv = (TextView) vi.findViewById(R.id.song_item);
        tv.setText(mSong.getName());
        View view;

        view = vi.findViewById(R.id.row_item_icon);
        // If the row's background is still a bitmap from an earlier render, that bitmap is passed
        // to releaseBitmap before the default cover replaces it.
        Drawable cachedDrawable = view.getBackground();
        if (cachedDrawable instanceof BitmapDrawable) {
                artworkManager.releaseBitmap(((BitmapDrawable) cachedDrawable).getBitmap());
        }
        // The default cover is set before any lookup, so without a cached hit the row shows it
        // rather than the previous song's cover.
        view.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));

        Bitmap bmp = null;
        if (mSong.getCoverArt() != null) {

            String artworkURL = mSong.getCoverArt();
            if (artworkURL != null) {
                // On a cache hit at this exact size the bitmap is shown at once. On a miss the
                // same URL and size are requested with the given listener, and the default cover
                // stays in place.
                bmp = artworkManager.getCachedBitmap(artworkURL, (int) (44 * displayDensity), (int) (44 * displayDensity));
                if (bmp != null)
                	view.setBackgroundDrawable(new BitmapDrawable(bmp));
                else
                	artworkManager.requestArtwork(artworkURL, (int) (44 * displayDensity), (int) (44 * displayDensity), listener);
                
            }
        }
        // Duration is hidden rather than removed, so the row keeps its layout.
        vi.findViewById(R.id.song_item_duration).setVisibility(View.INVISIBLE);
    	TextView albumArtistView = (TextView) vi.findViewById(R.id.artist_item);
    	// The artist view is optional in the layout, while the title, duration and separator views
    	// are used without checks.
    	if (albumArtistView != null) {
    		albumArtistView.setText(mSong.getArtistName());
    	}
        View sep = vi.findViewById(R.id.song_separator_down);
		View last_separator = vi.findViewById(R.id.last_elem_separator);
        // Only the last row, at index getCount()-1, shows the closing separator.
        if (position == (adapter.getCount() - 1)) {
            sep.setVisibility(View.GONE);
            last_separator.setVisibility(View.VISIBLE);
        } else {
            sep.setVisibility(View.VISIBLE);
            last_separator.setVisibility(View.GONE);
        }
	}


	@Override
	public void onItemClick(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		// The whole song object goes under "song" for the details screen.
		Intent intent = new Intent(context,RecognoziedSongDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("song",mSong);
		intent.putExtras(bundle);
		context.startActivityWithBreadCrum(intent);
	}
	
	@Override
	public void renderEmptyView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
		// Loading placeholder: the title becomes "Loading...", the artist is cleared, duration is
		// hidden and both separators are hidden. The icon background is not changed here.
		TextView tv = (TextView) view.findViewById(R.id.song_item);
        tv.setText("Loading...");
        view.findViewById(R.id.song_item_duration).setVisibility(View.INVISIBLE);
    	TextView albumArtistView = (TextView) view.findViewById(R.id.artist_item);
    	if (albumArtistView != null) {
    		albumArtistView.setText(null);
    	}
        View sep = view.findViewById(R.id.song_separator_down);
		View last_separator = view.findViewById(R.id.last_elem_separator);
        sep.setVisibility(View.GONE);
        last_separator.setVisibility(View.GONE);

	}

	/**
	 * Search rendering, search taps and add-to-playlist requests are no-ops for recognized songs.
	 */
	@Override
	public void renderSearchView(int position, ListAdapter adapter, AbstractCytevelActivity context, ArtworkDecodedListener mArtworkDecoderListener, View view) {
		
	}



	@Override
	public void renderEmptySearchView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
	
	}

	@Override
	public void onSearchedItemClicked(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		
	}


	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
		
	}	
}
