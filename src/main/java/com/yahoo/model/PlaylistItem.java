/*
 * Shows a playlist as a list row and opens its songs when tapped. renderView picks the icon by the
 * smart flag and shows the name and a song count that leaves out remote songs in local-only mode.
 * It then sets the separators and shows or hides the sync marker. onItemClick starts the song list
 * for this playlist. A tap in search results first calls BreadCrumbTrail.retainToLibrary() and
 * then follows the same path. renderEmptyView draws a loading placeholder with both separators
 * hidden.
 */
package com.yahoo.model;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.yahoo.model.sources.SongContainerSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.activity.BreadCrumbTrail;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.player.listactivity.SongListActivity;
import com.yahoo.util.ArtworkManager;
import com.yahoo.util.ArtworkManager.ArtworkDecodedListener;

import cytevel.javacore.models.Playlist;

public class PlaylistItem extends ListviewItem<Playlist>{

	private static final long serialVersionUID = 4493251417063676592L;
	/**
	 * Set once here. setWrappedObject changes only the base model; after that, name and counts
	 * read from this field and flags read from getWrappedObject() can come from different
	 * playlists.
	 */
	private final Playlist mPlaylist;

	public PlaylistItem(Playlist playlist) {
		super(playlist);
		this.mPlaylist = playlist;
	}
	
	@Override
	public void renderView(int position, ListAdapter adapter,
			AbstractCytevelActivity context, ArtworkDecodedListener listener, View vi) {
		ImageView rowitemicon = (ImageView) vi.findViewById(R.id.row_item_icon);
		rowitemicon.setVisibility(View.VISIBLE);

		// flag 4 marks an cytevel playlist
    	if ((this.getWrappedObject().getFlags() & Playlist.SYNCED_FLAGS_SMART) == 0) {
                // A zero mask result means the smart bit is clear, which gives the plain playlist
                // icon; a set bit selects the other selector.
                rowitemicon.setBackgroundResource(R.drawable.songcontainer_playlist_icon_selector);
    	}else{
    		rowitemicon.setBackgroundResource(R.drawable.songcontainer_cytevel_playlist_icon_selector);
    	}
    	TextView tv;
        tv = (TextView)vi.findViewById(R.id.playlist_item);
        tv.setText(mPlaylist.getName());
        // The count view may be absent from some row layouts, hence the null check. The name view
        // is used unchecked and must exist.
        tv=(TextView)vi.findViewById(R.id.playlist_count);
	
        if(tv != null)
        {
            // In local-only mode the count is total minus remote songs: 12 songs with 5 remote
            // shows 7, otherwise 12 is shown.
            if(CytevelApplication.isLocalOnly(context))
            	tv.setText(String.valueOf(mPlaylist.getSongsCount()-mPlaylist.getSongRemoteCount()));
            else
            	tv.setText(String.valueOf(mPlaylist.getSongsCount()));
        }
        vi.setBackgroundResource(R.drawable.all_menu_selector);
        View sep = vi.findViewById(R.id.song_separator_down);
        View last_separator = vi.findViewById(R.id.last_elem_separator);
        // Same last-row rule as the other items: only position getCount()-1 shows the closing
        // separator, and both views are set every time.
        if (position == (adapter.getCount() - 1)) {
            sep.setVisibility(View.GONE);
            last_separator.setVisibility(View.VISIBLE);
        } else {
            sep.setVisibility(View.VISIBLE);
            last_separator.setVisibility(View.GONE);
        }
        View syncIcon = vi
                .findViewById(R.id.playlist_item_sync);
        // The marker shows when the masked bit is set. Otherwise it is INVISIBLE rather than GONE,
        // so it still takes up its space in the row.
        if (syncIcon != null) {
            // NS flag 1 marks a synced playlist
            syncIcon.setVisibility(
                    ((this.getWrappedObject().getNSFlags() & Playlist.NOTSYNCED_FLAGS_SYNCED) > 0) ? View.VISIBLE : View.INVISIBLE);
        }
	
	}

	@Override
	public void onItemClick(AbstractCytevelActivity context, AdapterView<?> adapter,
			View view, int position, long id) {
		// Does nothing if the item was built with null. The intent carries view mode 1, the
		// VIEW_PLAYLISTS action, the playlist as the parent item and a SongContainerSource built
		// from it as the list source, and it is started with request code 0.
		if (mPlaylist != null) 
		{ 
			Intent i = new Intent(context,SongListActivity.class); 
			Bundle bundle = new Bundle(); 
			bundle.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", 1); 
			i.setAction("com.yahoo.player.VIEW_PLAYLISTS"); 
			bundle.putSerializable("com.yahoo.ListActivity.PARENT_ITEM", mPlaylist); 
			bundle.putSerializable("com.yahoo.ListActivity.LIST_SOURCE", new SongContainerSource(mPlaylist)); 
			i.putExtras(bundle); 
			context.startActivityForResultWithBreadCrumb(i, 0);  
			}
		
	}
	
	@Override
	public void renderEmptyView(int position, ListAdapter adapter,
			AbstractCytevelActivity context,
			ArtworkManager.ArtworkDecodedListener mArtworkDecoderListener,
			View view) {
		// In the loading placeholder the name is replaced with "Loading..." and the count is
		// cleared, so a reused row shows no old number.
		TextView tv;
        tv = (TextView)view.findViewById(R.id.playlist_item);
        tv.setText("Loading...");
        tv=(TextView)view.findViewById(R.id.playlist_count);
       
        if(tv != null)
        {
           	tv.setText(null);
        }
        View sep = view.findViewById(R.id.song_separator_down);
        View last_separator = view.findViewById(R.id.last_elem_separator);
            // While loading, both separators are hidden, whereas renderView always shows exactly
            // one of them.
            sep.setVisibility(View.GONE);
            last_separator.setVisibility(View.GONE);
	}


	/**
	 * Search-mode drawing and add-to-playlist requests are no-ops for playlists.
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
		 // The breadcrumb call runs first, then the same navigation as a normal tap.
		 BreadCrumbTrail.retainToLibrary();
	        onItemClick(context, adapter, view, position, id);
	}



	@Override
	public void onSearchAddToPlaylistClicked(AbstractCytevelActivity context,
			AdapterView<?> adapter, View view, int position, long id) {
	}	

}
