/*
 * Binds an album to a list row in its normal, loading and search layouts, and opens the album's
 * song list when tapped. renderView returns the row's previous artwork bitmap to the artwork
 * manager, then shows cached artwork or asks the manager to decode it with the supplied listener.
 * It also marks the row when the current song's album equals this one and chooses the song count
 * according to local-only mode. A tap from search resets the breadcrumb trail to the library and
 * then follows the same path as a normal tap.
 */
package com.yahoo.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import cytevel.javacore.models.Album;
import cytevel.javacore.models.Song;

public class AlbumItem extends ListviewItem<Album>
{
    private static final long serialVersionUID = -63067801589565034L;
    /**
     * The same object as the wrapped model, kept with its album type for direct access.
     */
    private final Album mAlbum;

    /**
     * Instantiates a new album item.
     *
     * @param model the model
     */
    public AlbumItem(final Album model)
    {
        super(model);
        mAlbum = model;
    }

    
    @Override
    public void renderView(final int index, final ListAdapter adapter, final AbstractCytevelActivity context,
		final ArtworkManager.ArtworkDecodedListener artworkDecodedListener, final View viewToAdjust)
    {
		// Density scales the 44-unit thumbnail to pixels; a density of 1.5 gives a 66 by 66
		// request.
		final double density = context.getResources().getDisplayMetrics().density;
		
	    final Song currentSong = context.getSongPlayer().getCurrentSong();
	    
        final View now_playing_icon = viewToAdjust.findViewById(R.id.now_playing_icon);
	    
	    ImageView icon = (ImageView)viewToAdjust.findViewById(R.id.row_item_icon);
	    final ArtworkManager manager = ArtworkManager.getInstance();
	    // return the resources of the artwork image
	    Drawable prevBack = icon.getBackground();
	    // Rows are recycled, so the background may still hold a bitmap from the album shown
	    // before. That bitmap is handed back to the manager before the default cover replaces it.
	    if (prevBack instanceof BitmapDrawable)
	    {
	        manager.releaseBitmap(((BitmapDrawable)prevBack).getBitmap());
	    }
	    
	    // The default cover stays in place unless a cached bitmap is found just below.
	    icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));

	    final String artworkUid = getWrappedObject().getArtwork() != null ? getWrappedObject().getArtwork().getName()
	        : null;
	    if (artworkUid != null)
	    {
	        final Bitmap artworkImage = manager.getCachedBitmap(artworkUid, (int) (44 * density), (int) (44 * density));
	        if (artworkImage != null)
	        {
	            final BitmapDrawable drawable = new BitmapDrawable(artworkImage);
	            icon.setBackgroundDrawable(drawable);
	        }
	        else
	        {
	            // On a cache miss, decoding is requested through the listener, and this call
	            // leaves the default cover showing.
	            manager.requestArtwork(artworkUid, (int) (44 * density), (int) (44 * density), artworkDecodedListener);
	        }
	    }
	    else
	    {
	        icon.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
	    }

	    // getArtistId is checked for null before the comparison with -1, because that comparison
	    // unboxes it.
	    final TextView artist_item = (TextView)viewToAdjust.findViewById(R.id.artist_item);
	    // from support for various artist
	    if (mAlbum.getArtistId() != null && mAlbum.getArtistId() == -1)
	    {
	        artist_item.setText(context.getResources().getString(R.string.various_artist));
	    }
	    else
	    {
	        artist_item.setText(mAlbum.getAlbumArtist());
	    }

	    // With no current song, the now-playing icon keeps whatever visibility the recycled row
	    // last had.
	    if (currentSong != null)
	    {
	        final Album album = currentSong.getAlbum();
	        if (mAlbum.equals(album))
	        {
	            now_playing_icon.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	            now_playing_icon.setVisibility(View.GONE);
	        }
	    }

	    final TextView playlist_item = (TextView)viewToAdjust.findViewById(R.id.playlist_item);
	    playlist_item.setText(mAlbum.getName());

	    final TextView playlist_count = (TextView)viewToAdjust.findViewById(R.id.playlist_count);
	    // Local-only mode subtracts remote songs, so 12 songs with 5 remote shows 7.
	    if (CytevelApplication.isLocalOnly(context))
	    {
	        playlist_count.setText(String.valueOf(mAlbum.getSongsCount() - mAlbum.getRemoteSongCount()));
	    }
	    else
	    {
	        playlist_count.setText(String.valueOf(mAlbum.getSongsCount()));
	    }
	    viewToAdjust.setBackgroundResource(R.drawable.all_menu_selector);

	    final View sep = viewToAdjust.findViewById(R.id.song_separator_down);
        final View last_separator = viewToAdjust.findViewById(R.id.last_elem_separator);

	    // Only the last adapter row swaps the normal separator for the end separator.
	    if (index == (adapter.getCount() - 1))
	    {
	        sep.setVisibility(View.GONE);
	        last_separator.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	        sep.setVisibility(View.VISIBLE);
	        last_separator.setVisibility(View.GONE);
	    }
    }

    public void onItemClick(final AbstractCytevelActivity context, final AdapterView<?> parent, final View view,
        final int position, final long id)
    {
        if (mAlbum != null)
        {
            final Intent intent = new Intent(context, SongListActivity.class);
            final Bundle extras = new Bundle();
            // The extras give SongListActivity view mode 3, the album as parent item, a song
            // source built from the album and the breadcrumb type name.
            extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", 3);
            intent.setAction("com.yahoo.player.VIEW_ALBUMS");
            extras.putSerializable("com.yahoo.ListActivity.PARENT_ITEM", mAlbum);
            extras.putSerializable("com.yahoo.ListActivity.LIST_SOURCE", new SongContainerSource(mAlbum));
            extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
            intent.putExtras(extras);
            context.startActivityForResultWithBreadCrumb(intent, 0);
        }
    }

    /**
     * Loading placeholder: the artist and count text are cleared, the name shows Loading... and
     * both separators are hidden. Artwork and the now-playing icon are left as they were.
     */
    @Override
    public void renderEmptyView(int index, ListAdapter adapter, AbstractCytevelActivity context,
            ArtworkManager.ArtworkDecodedListener artworkDecodedListener, View viewToAdjust)
    {
    	final TextView artist_item = (TextView)viewToAdjust.findViewById(R.id.artist_item);
        artist_item.setText(null);
        final TextView playlist_item = (TextView)viewToAdjust.findViewById(R.id.playlist_item);
        playlist_item.setText("Loading...");
        final TextView playlist_count = (TextView)viewToAdjust.findViewById(R.id.playlist_count);
        playlist_count.setText(null);

        final View sep = viewToAdjust.findViewById(R.id.song_separator_down);
        final View last_separator = viewToAdjust.findViewById(R.id.last_elem_separator);
        sep.setVisibility(View.GONE);
        last_separator.setVisibility(View.GONE);
    }

    /**
     * Search rows show the fixed albums icon and the label album instead of artwork and counts.
     * The cloud icon is hidden only when the layout contains one.
     */
    @Override
    public void renderSearchView(int position, ListAdapter adapter, AbstractCytevelActivity context,
            ArtworkManager.ArtworkDecodedListener artworkDecodedListener, View viewToAdjust)
    {
    	final View sep = viewToAdjust.findViewById(R.id.song_separator_down);
        final View last_separator = viewToAdjust.findViewById(R.id.last_elem_separator);

        if (position == (adapter.getCount() - 1))
        {
            sep.setVisibility(View.GONE);
            last_separator.setVisibility(View.VISIBLE);
        }
        else
        {
            sep.setVisibility(View.VISIBLE);
            last_separator.setVisibility(View.GONE);
        }
    	final TextView line1 = (TextView)viewToAdjust.findViewById(R.id.search_line_1);
        final TextView line2 = (TextView)viewToAdjust.findViewById(R.id.search_line_2);
        final ImageView icon = (ImageView)viewToAdjust.findViewById(R.id.row_item_icon);
        icon.setBackgroundResource(R.drawable.library_menu_albums_icon_selector);
        line1.setText(mAlbum.getName());
        line2.setText("album");
        final View cloudIcon = viewToAdjust.findViewById(R.id.song_remote_cloud);
        if (cloudIcon != null)
        {
            cloudIcon.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void renderEmptySearchView(int position, ListAdapter adapter, AbstractCytevelActivity context,
            ArtworkManager.ArtworkDecodedListener artworkDecodedListener, View viewToAdjust)
    {
        // nothing to do here
    }

    /**
     * The breadcrumb trail is reset to the library before the same navigation as a normal tap.
     */
    @Override
    public void onSearchedItemClicked(AbstractCytevelActivity context, AdapterView<?> parent, View view, int position, long id)
    {
        BreadCrumbTrail.retainToLibrary();
        onItemClick(context, parent, view, position, id);
    }

    @Override
    public void onSearchAddToPlaylistClicked(AbstractCytevelActivity context, AdapterView<?> parent, View view, int position, long id)
    {
        // nothing to do here
    }

}
