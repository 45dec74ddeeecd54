/*
 * Search screen over the service's search engine. Text typed into the field drives SearchFilter,
 * which matches queries longer than one character and rebuilds the list adapter with the results.
 * Three category buttons switch the filter between all, albums, artists and songs, re-filtering
 * the current matches without a new query. Item clicks either add the item to a playlist or open
 * it, chosen by the "edit_playlist" intent extra.
 */
package com.yahoo.player.listactivity;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;

import com.yahoo.guiutil.SearchArrayAdapter;
import com.yahoo.guiutil.SearchWatcher;
import com.yahoo.model.ListviewItem;
import com.yahoo.model.sources.ListSource;
import com.yahoo.model.sources.SearchSource;
import com.yahoo.player.R;
import com.yahoo.player.activity.AbstractCytevelActivity;
import com.yahoo.player.service.CytevelService;

import cytevel.javacore.search.SearchManager;

import java.util.ArrayList;

public class SearchActivity extends AbstractCytevelActivity 
                            implements View.OnClickListener, AdapterView.OnItemClickListener {
    
    public static final String ACTION = "com.yahoo.player.listactivity.SearchActivity";
    
    private SearchSource mSource;
    /**
     * Category applied to every rebuilt SearchSource; FILTER_ALL until a category button is
     * pressed.
     */
    private int mFilter = SearchSource.FILTER_ALL;
    private EditText mSearchField;
    /**
     * Read once from the "edit_playlist" extra; decides which ListviewItem handler onItemClick
     * calls.
     */
    private boolean mEditPlaylistMode;
    private final int filter = 0;
    
    
    
    private View mFilterSongs;
    private View mFilterAlbums;
    private View mFilterArtists;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.search);
        super.onCreate(savedInstanceState);
        
        mFilterSongs = findViewById(R.id.search_filter_songs);
        mFilterAlbums = findViewById(R.id.search_filter_album);
        mFilterArtists = findViewById(R.id.search_filter_artists);
        mFilterSongs.setOnClickListener(this);
        mFilterAlbums.setOnClickListener(this);
        mFilterArtists.setOnClickListener(this);
        
        mSearchField = (EditText) findViewById(R.id.searchfield);
        mSearchField.addTextChangedListener(new SearchWatcher(this));
        mSearchField.setOnKeyListener(new View.OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the soft keyboard; returning false lets the key event continue to
                // normal handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                }
                return false;
            }
        });
        
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll-state change hides the keyboard so it does not cover the results.
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
                
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
            }
        });
        
        setOnItemClickListener(this);
        
        Bundle extras = getIntent().getExtras();
        // With no extras the screen opens items instead of adding them to a playlist.
        mEditPlaylistMode = extras != null ? extras.getBoolean("edit_playlist", false) : false;
    }
    
    @Override
    public boolean onSearchRequested() {
        // Returning false declines the system search request for this screen.
        return false;
    }
    
    
    @Override
     protected int getTitleIconId() {
         return 0;
     }
    
    @Override
    public void onServiceConnect(CytevelService service) {
        super.onServiceConnect(service);
        // Starts with a source built from null pairs, before any query has run.
        initializeAdapter(null);
    }

    /**
     * Builds a new source and adapter on every call, applying mFilter and reattaching a
     * SearchFilter so later text changes are filtered again.
     */
    private void initializeAdapter(ArrayList<SearchManager.MatchPair> entries) {
        mSource = new SearchSource(entries);
        mSource.setFilter(mFilter);
        SearchArrayAdapter adapter = new SearchArrayAdapter(this, R.layout.search_item, R.id.search_line_1, (ListSource) mSource);
        adapter.setFilter(new SearchFilter());
        setListAdapter(adapter);
    }
    
    private class SearchFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<SearchManager.MatchPair> entries = new ArrayList<SearchManager.MatchPair>();
            
            if (constraint.length() > 1) {
                SearchManager engine = getService().getSearchEngine();
                entries = new ArrayList<SearchManager.MatchPair>(engine.match(constraint.toString()));
            }
            
            FilterResults result = new FilterResults();
            result.values = entries;
            
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            final ArrayList<SearchManager.MatchPair> entries = (ArrayList<SearchManager.MatchPair>)results.values;
            initializeAdapter(entries);
        }        
    }

    @Override
    public void onClick(View v) {
        // Example: with FILTER_ALL, tapping Albums selects FILTER_ALBUMS with the pressed
        // background, and tapping it again returns to FILTER_ALL; the other two buttons are always
        // reset to unpressed.
        if (v.equals(mFilterAlbums)) {
            if (mFilter == SearchSource.FILTER_ALBUMS) {
                mFilterAlbums.setBackgroundResource(R.drawable.search_filter_albums_selector);
                mFilter = SearchSource.FILTER_ALL;
            } else {
                mFilterAlbums.setBackgroundResource(R.drawable.search_filter_albums_pressed_selector);
                mFilter = SearchSource.FILTER_ALBUMS;
            }
            mFilterArtists.setBackgroundResource(R.drawable.search_filter_artists_selector);
            mFilterSongs.setBackgroundResource(R.drawable.search_filter_songs_selector);
        } else if (v.equals(mFilterArtists)) {
            if (mFilter == SearchSource.FILTER_ARTISTS) {
                mFilterArtists.setBackgroundResource(R.drawable.search_filter_artists_selector);
                mFilter = SearchSource.FILTER_ALL;
            } else {
                mFilterArtists.setBackgroundResource(R.drawable.search_filter_artists_pressed_selector);
                mFilter = SearchSource.FILTER_ARTISTS;
            }
            mFilterSongs.setBackgroundResource(R.drawable.search_filter_songs_selector);
            mFilterAlbums.setBackgroundResource(R.drawable.search_filter_albums_selector);
        } else if (v.equals(mFilterSongs)) {
            if (mFilter == SearchSource.FILTER_SONGS) {
                mFilterSongs.setBackgroundResource(R.drawable.search_filter_songs_selector);
                mFilter = SearchSource.FILTER_ALL;
            } else {
                mFilterSongs.setBackgroundResource(R.drawable.search_filter_songs_pressed_selector);
                mFilter = SearchSource.FILTER_SONGS;
            }
            mFilterArtists.setBackgroundResource(R.drawable.search_filter_artists_selector);
            mFilterAlbums.setBackgroundResource(R.drawable.search_filter_albums_selector);
        }

        
        // Reuses the current matches so changing the category does not rerun the search.
        initializeAdapter(mSource.getPairs());
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ListviewItem item = (ListviewItem) getListAdapter().getItem(position);
        // In playlist-edit mode the item is offered for adding; otherwise it is opened.
        if(mEditPlaylistMode){
            item.onSearchAddToPlaylistClicked(this, parent, view, position, id);
        }else{
            item.onSearchedItemClicked(this, parent, view, position, id);
        }
        
    }
}
