/*
 * Binds an artist to a list row in its normal, loading and search layouts, and opens the artist's
 * song list when tapped. Unlike the album row, it loads no artwork. The icon is a default artists
 * selector, swapped for a now-playing selector when the current song's artist equals this artist.
 * The count depends on local-only mode, and the last adapter row gets the end separator. A tap
 * from search resets the breadcrumb trail to the library and then takes the normal tap path.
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

import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;

public class ArtistItem extends ListviewItem<Artist>
{
    private static final long serialVersionUID = 2830857332686437374L;
    /**
     * The same object as the wrapped model, kept with its artist type.
     */
    private final Artist mArtist;

    public ArtistItem(Artist model)
    {
        super(model);
        mArtist = model;
    }

    
    @Override
    public void renderView(int index, ListAdapter adapter, AbstractCytevelActivity context, ArtworkManager.ArtworkDecodedListener artworkDecodedListener, View viewToAdjust)
    {
	    final Song currentSong = context.getSongPlayer().getCurrentSong();
	    
	    // The default icon is always set before the now-playing check, so a recycled row that
	    // showed the now-playing icon is reset.
	    ImageView icon = (ImageView) viewToAdjust.findViewById(R.id.row_item_icon);

	    // set default
	    icon.setBackgroundResource(R.drawable.songcontainer_artists_icon_selector);
	    
	    if (currentSong != null)
	    {
	        final Artist artistContainer = currentSong.getArtist();
	        if (mArtist.equals(artistContainer))
	        {
	            icon.setBackgroundResource(R.drawable.now_playing_artists_selector);
	        }
	    }
	    
	    final TextView playlist_item = (TextView) viewToAdjust.findViewById(R.id.playlist_item);
	    playlist_item.setText(mArtist.getName());

	    final TextView playlist_count = (TextView) viewToAdjust.findViewById(R.id.playlist_count);
	    if (CytevelApplication.isLocalOnly(context))
	    {
	        // Local-only counts exclude remote songs, so 20 songs with 8 remote shows 12.
	        playlist_count.setText(String.valueOf(mArtist.getSongsCount() - mArtist.getSongRemoteCount()));
	    }
	    else
	    {
	        playlist_count.setText(String.valueOf(mArtist.getSongsCount()));
	    }
	    viewToAdjust.setBackgroundResource(R.drawable.all_menu_selector);

	    View sep = viewToAdjust.findViewById(R.id.song_separator_down);
        View last_separator = viewToAdjust.findViewById(R.id.last_elem_separator);

	    // Only the row whose index is getCount() minus one counts as last.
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

    public void onItemClick(final AbstractCytevelActivity context, final AdapterView<?> parent, final View view, final int position,
        final long id)
    {
        if (mArtist != null)
        {
            final Intent intent = new Intent(context, SongListActivity.class);
            final Bundle extras = new Bundle();
            // View mode 2 and the artists action separate this path from the album path, which
            // uses mode 3.
            extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", 2);
            intent.setAction("com.yahoo.player.VIEW_ARTISTS");
            extras.putSerializable("com.yahoo.ListActivity.PARENT_ITEM", mArtist);
            extras.putSerializable("com.yahoo.ListActivity.LIST_SOURCE", new SongContainerSource(mArtist));
            extras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
            intent.putExtras(extras);
            context.startActivityForResultWithBreadCrumb(intent, 0);
        }
    }

    /**
     * Loading placeholder: the default icon covers a recycled now-playing icon, the name shows
     * Loading..., the count is cleared and both separators are hidden.
     */
    @Override
    public void renderEmptyView(int index, ListAdapter adapter, AbstractCytevelActivity context,
            ArtworkManager.ArtworkDecodedListener artworkDecodedListener, View viewToAdjust)
    {
    	final ImageView icon = (ImageView)viewToAdjust.findViewById(R.id.row_item_icon);
        icon.setBackgroundResource(R.drawable.songcontainer_artists_icon_selector);
        final TextView playlist_item = (TextView)viewToAdjust.findViewById(R.id.playlist_item);
        playlist_item.setText("Loading...");
        final TextView playlist_count = (TextView)viewToAdjust.findViewById(R.id.playlist_count);
        playlist_count.setText(null);

        final View sep = viewToAdjust.findViewById(R.id.song_separator_down);
        sep.setVisibility(View.GONE);
        final View last_separator = viewToAdjust.findViewById(R.id.last_elem_separator);
        last_separator.setVisibility(View.GONE);
    }

    @Override
    public void renderSearchView(int position, ListAdapter adapter, AbstractCytevelActivity context,
            ArtworkManager.ArtworkDecodedListener artworkDecodedListener, View viewToAdjust)
    {
        // Search rows show the artists menu icon and the fixed label artist.
        final TextView line1 = (TextView)viewToAdjust.findViewById(R.id.search_line_1);
        final TextView line2 = (TextView)viewToAdjust.findViewById(R.id.search_line_2);
        final ImageView icon = (ImageView)viewToAdjust.findViewById(R.id.row_item_icon);
        icon.setBackgroundResource(R.drawable.library_menu_artists_icon_selector);
        line1.setText(mArtist.getName());
        line2.setText("artist");
        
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
        // Some layouts have no cloud view, and for them the lookup returns null, hence the check.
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
     * Resets the breadcrumb trail to the library, then navigates as a normal tap does.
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
