/*
 * Wraps a Song as one list row and fills the row's views in one of four ways: a full library row,
 * a placeholder while the song loads, a search-result row, and an empty search row that leaves the
 * view as it is. A library row reads player and service state from the activity to mark the
 * playing or downloading song. Its cover thumbnail comes from ArtworkManager, and the row keeps a
 * default image while an uncached bitmap is requested with the caller's listener. A click gives
 * the player a one-song generator and opens the controls screen; a search click first resets the
 * breadcrumb trail to home.
 */
package com.yahoo.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.yahoo.guiutil.BasicArrayAdapter;
import com.yahoo.model.generators.ListSourceGenerator;
import com.yahoo.model.sources.ListSource;
import com.yahoo.model.sources.MusicPlayerSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.activity.BreadCrumbTrail;
import com.yahoo.player.activity.ControlsMenu;
import com.yahoo.util.ArtworkManager;
import com.yahoo.util.Formater;

import cytevel.javacore.media.SongPlayer;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;

import java.util.ArrayList;

public class SongItem extends ListviewItem<Song>
{

    private static final long serialVersionUID = 7201446486308002065L;
    
    private static final String TAG = SongItem.class.getSimpleName();

    public SongItem(final Song song)
    {
        super(song);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void renderView(final int position, final ListAdapter adapter,
            final AbstractCytevelActivity context, final ArtworkManager.ArtworkDecodedListener listener, final View view)
    {
        // Density scales the 44-unit thumbnail edge to pixels, so a density of 1.5 gives a 66 by
        // 66 size; the cache lookup and the request below use the same computed size.
        final double density = context.getResources().getDisplayMetrics().density;
        final ArtworkManager loader = ArtworkManager.getInstance();
        TextView title = (TextView)view.findViewById(R.id.song_item);
        title.setText(getWrappedObject().getName());
        View imageView = view.findViewById(R.id.row_item_icon);
        if(null != imageView)
        {
            // A recycled row can still carry a bitmap from an earlier song, so it is handed back
            // to the loader with releaseBitmap before the default cover replaces it.
            Drawable drawable = imageView.getBackground();
            if(drawable instanceof BitmapDrawable)
            {
                loader.releaseBitmap(((BitmapDrawable)drawable).getBitmap());
            }
            imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
        
            String artwork;
            // Without artwork the default cover stays; otherwise the artwork's name is the key
            // given to the loader.
            if(null != getWrappedObject().getArtwork())
            {
                artwork = getWrappedObject().getArtwork().getName();
            }
            else
            {
                artwork = null;
            }
            
            if(null != artwork)
            {
                
                Bitmap bitmap = loader.getCachedBitmap(artwork, (int)(44 * density), (int)(44 * density));
                // A cached bitmap is shown at once; on a miss the row keeps the default cover and
                // the listener goes along with the request.
                if(null != bitmap)
                {
                    imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
                }
                else
                { 
                    loader.requestArtwork(artwork, (int)(44 * density), (int)(44 * density), listener);           
                }
            }
            else
            {
                imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
            }
        }
        
        View trash = view.findViewById(R.id.trash);
        if(null != trash)
        {
            trash.setFocusable(true);
            trash.setClickable(true);
            // The position is stored in the tag and read back at click time, so removal uses the
            // index this view was last bound to; the adapter must be a BasicArrayAdapter or the
            // cast fails.
            trash.setTag(Integer.valueOf(position));
            trash.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    ((BasicArrayAdapter)adapter).myRemove((Integer)v.getTag());
                }
            });
        }
        TextView durationView = (TextView)view.findViewById(R.id.song_item_duration);
        if(null != durationView)
        {
            // The duration is divided by 1000 with integer truncation before formatting, so 215000
            // is passed as 215 and 215999 also as 215.
            durationView.setText(Formater.formatSongDuration((int)(getWrappedObject().getDuration().longValue() / 1000) ));
        }

        TextView albumArtistView = (TextView)view.findViewById(R.id.artist_item);
        // A missing artist sets an empty string, so text from a recycled row is not left behind.
        final Artist artist = getWrappedObject().getArtist();
        String artistName;
        if(null != albumArtistView )
        {
            if(null != artist)
            {
                artistName = artist .getName();
            }
            else
            {
                artistName = "";
            }
            albumArtistView.setText(artistName);
        }
        
        Song currentSong = context.getSongPlayer().getCurrentSong();
        
        View now_playing_icon = view.findViewById(R.id.now_playing_icon);
        boolean showIcon = false;
        // The playing song takes precedence; the download state is checked only otherwise, and its
        // drawable is started as an animation, so that resource must be an AnimationDrawable.
        if(getWrappedObject().equals(currentSong))
        {
            now_playing_icon.setBackgroundResource(R.drawable.now_playing_icon_selector);
            showIcon = true;
        }
        else if(context.getService().isSongDownloading(getWrappedObject()))
        {
            showIcon = true;
            now_playing_icon.setBackgroundResource(R.drawable.downloading_song_indicator);
            ((AnimationDrawable)now_playing_icon.getBackground()).start();
        }
        // Visibility is set on both paths because a recycled row may have shown the icon for
        // another song.
        if(showIcon)
        {
            now_playing_icon.setVisibility(View.VISIBLE);
        }
        else
        {
            now_playing_icon.setVisibility(View.GONE);
        }
        View sep = view.findViewById(R.id.song_separator_down);
        View last_separator = view.findViewById(R.id.last_elem_separator);
        // The last row swaps the ordinary separator for the end-of-list one; with 5 items only
        // position 4 shows last_elem_separator.
        if(position == adapter.getCount() - 1)
        {
            sep.setVisibility(View.GONE);
            last_separator.setVisibility(View.VISIBLE);
        }
        else
        {
            sep.setVisibility(View.VISIBLE);
            last_separator.setVisibility(View.GONE);
        }

        final View cloud = view.findViewById(R.id.song_remote_cloud);
        if (null != cloud)
        {
            // the cloud icon is shown only for songs that have a sync point
            cloud.setVisibility(getWrappedObject().getSyncPoint() != null ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Plays this song alone: a MusicPlayerSource holding only its id feeds a generator with count
     * 1 set to position 0, which isLastElement already reports as the end, and repeat is set to
     * REPEAT_OFF. The controls screen then opens with the breadcrumb-type extra.
     */
    @Override
    public void onItemClick(final AbstractCytevelActivity activity,
            final AdapterView<?> l, final View v, final int position, final long id)
    {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(getWrappedObject().getId());
        ListSource<SongItem> playSource = new MusicPlayerSource(ids);
        ListSourceGenerator gen = new ListSourceGenerator(getWrappedObject(), "list", activity.getDataBaseAdapter(), playSource, 1);
        gen.setPostion(0);
        activity.getSongPlayer().setNextSongGenerator(gen);
        activity.getSongPlayer().setRepeatMode(SongPlayer.REPEAT_OFF);
        Intent intent = new Intent(activity, ControlsMenu.class);
        Bundle bundleExtras = new Bundle();
        bundleExtras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
        intent.putExtras(bundleExtras);
        activity.startActivityWithBreadCrum(intent);
    }

    /**
     * Placeholder for a song not yet loaded: default cover, a "Loading..." title, cleared duration
     * and artist, and the icon and both separators hidden so nothing from a recycled row shows.
     */
    @Override
    public void renderEmptyView(final int position, final ListAdapter adapter,
            final AbstractCytevelActivity context, final ArtworkManager.ArtworkDecodedListener listener, final View view)
    {        
        View imageView = view.findViewById(R.id.row_item_icon);
        if(null != imageView)
        {
            imageView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.default_cover_thumb));
        }

        TextView title = (TextView)view.findViewById(R.id.song_item);
        title.setText("Loading...");
        
        TextView durationView = (TextView)view.findViewById(R.id.song_item_duration);
        if(null != durationView)
        {
            durationView.setText(null);
        }
        TextView albumArtistView = (TextView)view.findViewById(R.id.artist_item);
        if(null != albumArtistView )
        {
            albumArtistView.setText(null);
        }
        
        View now_playing_icon = view.findViewById(R.id.now_playing_icon);
        now_playing_icon.setVisibility(View.GONE);
        View sep = view.findViewById(R.id.song_separator_down);
        sep.setVisibility(View.GONE);
        View last_separator = view.findViewById(R.id.last_elem_separator);
        last_separator.setVisibility(View.GONE);
        
    }

    /**
     * Search rows use their own two-line layout with name and artist name and a fixed songs icon
     * instead of artwork, but the same last-row separator and cloud rules as renderView.
     */
    @Override
    public void renderSearchView(final int position, final ListAdapter adapter, AbstractCytevelActivity context,
            final ArtworkManager.ArtworkDecodedListener listener, final View view)
    {
        final TextView line1 = (TextView) view.findViewById(R.id.search_line_1);
        final TextView line2 = (TextView) view.findViewById(R.id.search_line_2);
        final ImageView icon = (ImageView) view.findViewById(R.id.row_item_icon);
        
        line1.setText(getWrappedObject().getName());
        line2.setText(getWrappedObject().getArtistName());
        icon.setBackgroundResource(R.drawable.library_menu_songs_icon_selector);
        
        final View sep = view.findViewById(R.id.song_separator_down);
        final View last_separator = view.findViewById(R.id.last_elem_separator);
        if(position == adapter.getCount() - 1)
        {
            sep.setVisibility(View.GONE);
            last_separator.setVisibility(View.VISIBLE);
        }
        else
        {
            sep.setVisibility(View.VISIBLE);
            last_separator.setVisibility(View.GONE);
        }
        
        final View cloud = view.findViewById(R.id.song_remote_cloud);
        if (null != cloud)
        {
            // the cloud icon is shown only for songs that have a sync point
            cloud.setVisibility(getWrappedObject().getSyncPoint() != null ? View.VISIBLE : View.INVISIBLE);
        }
        
        return;
    }

    @Override
    public void renderEmptySearchView(int position, ListAdapter adapter,
            AbstractCytevelActivity context, ArtworkManager.ArtworkDecodedListener listener, View view)
    {
      
    }

    /**
     * The breadcrumb trail is reset to home first, and playback then starts exactly as for a
     * normal row click.
     */
    @Override
    public void onSearchedItemClicked(AbstractCytevelActivity activity, AdapterView<?> l, View v, int position,
            long id)
    {
        BreadCrumbTrail.retainToHome();
        onItemClick(activity, l, v, position, id);
    }
    
    @Override
    public void onSearchAddToPlaylistClicked(AbstractCytevelActivity activity, AdapterView<?> l, View v,
            int position, long id)
    {
    }
}
