/*
 * Brings the stored song library in line with an external song list. External songs missing from
 * the store become new songs, and stored songs missing from the external list become old ones.
 * Artists and albums of the new songs are matched to stored rows or inserted first, so that each
 * new song can carry their ids when it is inserted in batches. Old songs are either marked with
 * the deleted sync point or deleted. After that the recently-added and index tables are rebuilt
 * and embedded album artwork is attached. cancel clears mRunning, and each batch loop checks that
 * flag before starting another batch.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Artwork;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.utils.MergeUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class ImportSongsTask extends AbstractStoppableTask {
    
    private static final String TAG = "ImportSongsThread";
    
    
    private SynchronizeDatabaseListener mListener;
    
    private List<Song> mExternalSongs;
    
    private List<Song> mInternalSongs;
    
    /**
     * Maps each artist or album to its database id after processing. The map compares keys with
     * the comparator, so an equal object taken from another song finds the same id. processArtists
     * and processAlbums fill the maps, and the end of synchronizeSongs empties them.
     */
    private TreeMap<Album, Integer> mExistentAlbumsMapping;
    
    private TreeMap<Artist, Integer> mExistentArtistsMapping;
    
    /**
     * Written by cancel from another thread. Each batch loop reads it before starting the next
     * batch, so a cancel takes effect after the current batch and never in the middle of one.
     */
    private volatile boolean mRunning;
    
    public ImportSongsTask(List<Song> external, List<Song> internal, JavaCore core, SynchronizeDatabaseListener listener) {
        super(core);
        mListener      = listener;
        mExternalSongs = external;
        mInternalSongs = internal;
        
        mExistentAlbumsMapping  = new TreeMap<Album, Integer>(new Album.AlbumComparator());
        mExistentArtistsMapping = new TreeMap<Artist, Integer>(new Artist.ArtistComparator());
        mRunning = true;
    }

    @Override
    public void execute() {
        Log.i(TAG, "start thread");
        synchronize();
        if (mListener != null)
            mListener.onDatabaseSynchronizationFinished();
        Log.i(TAG, "stop thread");
    }
    
    /**
     * The steps run in order and share one catch. An SQLException in any step skips the remaining
     * steps and is logged, and execute still notifies the listener.
     */
    public void synchronize() {
        try {
            ArrayList<Song> newSongs = synchronizeSongs();
            getDataBaseAdapter().createRecentlyAdded();
            getDataBaseAdapter().recreateIndexTables();
            saveDefaultArtworks(newSongs);
        } catch (SQLException error) {
            Log.e(TAG, error);
        }
    }
    
    
    /**
     * Artists that match a stored artist by comparator get their stored id recorded. The others
     * are inserted in batches and mapped to the ids the insert returns.
     */
    private void processArtists(ArrayList<Artist> artists) throws SQLException {
        ArrayList<Artist> intArtist = getDataBaseAdapter().getArtistAdapter().select(null, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
        final ArrayList<Artist> newArtist = new ArrayList<Artist>();
        MergeUtils<Artist> merge = new MergeUtils<Artist>();
        merge.difference(artists, intArtist, new Artist.ArtistComparator(), new MergeUtils.IDifference<Artist>() {

            @Override
            public void first_diff_second(Artist obj) {
                newArtist.add(obj);
            }

            @Override
            public void second_diff_first(Artist obj) {}

            @Override
            public void intersection(Artist external, Artist stored) {
                // Keyed by the stored object, because it carries the id. Lookups with an
                // equal artist still hit through the comparator.
                mExistentArtistsMapping.put(stored, stored.getId());
            }
            
        });
        int i = 0;
        int s = newArtist.size();
        Log.i(TAG, "new artists : " + newArtist);
        while(i < s && mRunning) {
            // Batch bounds example: with 250 new entries and a batch size of 100, the slices are
            // [0,100), [100,200) and [200,250).
            int end = Math.min(i + JCProperties.SONG_IMPORT_BATCH_SIZE, s);
            ArrayList<Integer> ids = getDataBaseAdapter().getArtistAdapter().insertAll(newArtist.subList(i, end));
            int len = ids.size();
            for (int j = 0; j < len; j++) {
                // Returned ids pair with the slice by position, so ids.get(j) belongs to the entry
                // at i + j.
                mExistentArtistsMapping.put(newArtist.get(i + j), ids.get(j));
            }
            i = end;
        }
    }
    
    
    private void processAlbums(ArrayList<Album> albums) throws SQLException {
        ArrayList<Album> intAlbums = getDataBaseAdapter().getAlbumAdapter().select(null);
        final ArrayList<Album> newAlbums = new ArrayList<Album>();
        MergeUtils<Album> merge = new MergeUtils<Album>();
        merge.difference(albums, intAlbums, new Album.AlbumComparator(), new MergeUtils.IDifference<Album>() {

            @Override
            public void first_diff_second(Album obj) {
                newAlbums.add(obj);
            }

            @Override
            public void second_diff_first(Album obj) {}

            @Override
            public void intersection(Album external, Album stored) {
                // Keyed the same way as artists: the stored album is the one that carries the id.
                mExistentAlbumsMapping.put(stored, stored.getId());
            }
            
        });
        int i = 0;
        int s = newAlbums.size();
        Log.w(TAG, "new albums " + newAlbums.toString());
        while(i < s && mRunning) {
            int end = Math.min(i + JCProperties.SONG_IMPORT_BATCH_SIZE, s);
            ArrayList<Integer> ids = getDataBaseAdapter().getAlbumAdapter().insertAll(newAlbums.subList(i, end));
            int len = ids.size();
            for (int j = 0; j < len; j++) {
                mExistentAlbumsMapping.put(newAlbums.get(i + j), ids.get(j));
            }
            i = end;
        }
    }
    
   
   
    
    private ArrayList<Song> synchronizeSongs() throws SQLException {
        ArrayList<Song> newSongs = new ArrayList<Song>();
        ArrayList<Song> oldSongs = new ArrayList<Song>();
        // Read before anything changes, so every song removed in this run gets the same sync
        // point.
        final int spId = getDataBaseAdapter().getDeletedSyncPoint();
        // When no stored list was passed in, this loads the stored songs whose song_sp_id is NULL.
        if (mInternalSongs == null)
            mInternalSongs = getDataBaseAdapter().getSongAdapter().select("song_sp_id IS NULL", 512);
        MergeUtils<Song> merge = new MergeUtils<Song>();
        
        MergeUtils.IDifference<Song> difference = new MergeUtils.IDifference<Song>() {

            @Override
            public void first_diff_second(Song obj) {
                newSongs.add(obj);
            }

            @Override
            public void second_diff_first(Song obj) {
                oldSongs.add(obj);
            }

            @Override
            public void intersection(Song obj1, Song obj2) {} //nothing;
            
        };
        
        // Songs matched in both lists need no work, so the intersection callback does nothing.
        merge.difference(mExternalSongs, mInternalSongs, new Song.SongComparator(), difference);
        
        // TreeSets built with the same comparators remove duplicates, so ten new songs by one
        // artist add that artist once.
        TreeSet<Artist> newArtistsSet = new TreeSet<Artist>(new Artist.ArtistComparator());
        TreeSet<Album> newAlbumsSet   = new TreeSet<Album>(new Album.AlbumComparator());
        
        for (Song song : newSongs) {
            Artist artist = song.getArtist();
            if (artist != null)
                newArtistsSet.add(artist);
            Album album = song.getAlbum();
            if (album != null)
                newAlbumsSet.add(album);
        }
        
        // Artists and albums must be in the database before any song is inserted, because the next
        // loop copies their ids onto each song.
        processArtists(new ArrayList<Artist>(newArtistsSet));
        processAlbums(new ArrayList<Album>(newAlbumsSet));
        
        
        
        int i = 0;
        int s = newSongs.size();
        
        
        for (Song song : newSongs) {
            Artist artist = song.getArtist();
            if (artist != null)
                artist.setId(mExistentArtistsMapping.get(artist));
            Album album = song.getAlbum();
            if (album != null)
                album.setId(mExistentAlbumsMapping.get(album));
        }
        Log.i(TAG, " new songs " + newSongs);
        //insert new songs into base
        while (i < s && mRunning) {
            int end = Math.min(i + JCProperties.SONG_IMPORT_BATCH_SIZE, s);
            List<Song> songs = newSongs.subList(i, end);
            
            // Ids returned by the insert are written back onto the songs. saveDefaultArtworks uses
            // them to tell which songs were stored.
            ArrayList<Integer> ids = getDataBaseAdapter().getSongAdapter().insert(songs);
            int len = ids.size();
            for (int j = 0; j < len; j++) {
                songs.get(j).setId(ids.get(j));
            }
            
            i = end;
        }
        
        Log.e(TAG, "old songs size" + oldSongs.size());
        Log.e(TAG, "sp id = " + spId);
        //process all deleted songs
        if (getJavaCore().getAccount() != null) {
            for (Song song : oldSongs) {
                song.setSyncPoint(spId);
            }
            getDataBaseAdapter().getSongAdapter().update(oldSongs);
        } else {
            Log.e(TAG, " deleting songs " + oldSongs);
            getDataBaseAdapter().getSongAdapter().deleteAll(oldSongs);
            getDataBaseAdapter().getArtistAdapter().delete(null, String.format("%s = 0", "artist_song_count"));
            getDataBaseAdapter().getAlbumAdapter().delete(null, String.format("%s = 0", "album_song_count"));
        }
        
        //clearing data
        mExistentAlbumsMapping.clear();
        mExistentArtistsMapping.clear();
        // mExternalSongs is the same list object passed to the constructor, so the caller's list
        // is emptied too.
        mExternalSongs.clear();
        return newSongs;
    }
    
    /**
     * Looks up embedded artwork once per album and stores each found file as an artwork row. The
     * artwork is then linked to every song that has both an artwork and an id.
     */
    private void saveDefaultArtworks(ArrayList<Song> songs) throws SQLException {
        HashMap<Album, Artwork> cache = new HashMap<Album, Artwork>();
        ArrayList<Song> update = new ArrayList<Song>();
        
        for (Song song : songs) {
            Log.e(TAG, song.getAlbum() + " is in cache = " + cache.containsKey(song.getAlbum()) );
            // A null album is cached with a null artwork, because HashMap accepts a null key, so
            // its lookup is not repeated.
            if (!cache.containsKey(song.getAlbum())) {
                String file = song.getAlbum() != null ? FileManager.getEmbeddedArtwork(song.getAlbum()) : null;
                Artwork artwork = null;
                if (file != null) {
                    artwork = new Artwork(file);
                    artwork.setId(getDataBaseAdapter().getArtworkAdapter().insertOrIgnore(artwork));
                }
                cache.put(song.getAlbum(), artwork);
            }
            //may be null
            song.setArtwork(cache.get(song.getAlbum()));
            
            // Songs that never got an id, such as those left out after a cancel, are not written.
            if (song.getArtwork() != null
                && song.getId() != null)
                update.add(song);
        }
        
        getDataBaseAdapter().getSongAdapter().update(update);
    }

    
    @Override
    public void cancel() {
        // Stops only further batch inserts. The deletions, table rebuilds and artwork step still
        // run.
        mRunning = false;
    }

    
    public interface SynchronizeDatabaseListener {
        void onDatabaseSynchronizationFinished();
    }

    @Override
    protected boolean isConnectionNeeded() {
       return false;
    }

    public boolean isRunning() {
        return mRunning;
    }

}
