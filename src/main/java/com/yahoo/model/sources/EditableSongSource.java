/*
 * The index for a playlist's songs comes from the Playlist itself, in the order it returns them,
 * with the first character of each title as letter. swap then reorders the resulting id list in
 * memory.
 */
package com.yahoo.model.sources;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Songs of one playlist, whose order can be changed in place with swap.
 */
public class EditableSongSource extends SongSource
{

    private static final long serialVersionUID = 1L;
    private final Playlist mPlaylist;

    public EditableSongSource(final Playlist playlist)
    {
        mPlaylist = playlist;
    }

    @Override
    public ArrayList<IndexPair> getIndexStructure(final DataBaseAdapter db, final String where) throws SQLException
    {
        final String w;
        // Local-only keeps songs whose song_sp_id is null; the caller's filter is applied only in
        // this branch, and otherwise the whole playlist is read.
        if (isLocalOnly())
        {
            final StringBuilder sb = new StringBuilder();
            sb.append(String.format("%s IS NULL", "song_sp_id"));
            if (null != where)
            {
                sb.append(" AND " + where);
            }
            w = sb.toString();
        }
        else
        {
            w = null;
        }

        final ArrayList<Song> songs = mPlaylist.getSongs(db, w, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);

        final ArrayList<IndexPair> res = new ArrayList<IndexPair>();
        for (final Song song : songs)
        {
            final IndexPair pair = new IndexPair();
            {
                pair.index = song.getId();
                // use first letter only as index letter
                pair.letter = (song.getName().length() > 0) ? song.getName().substring(0, 1) : "";
            }
            res.add(pair);
        }
        return res;
    }

    public void swap(final int from, final int to)
    {
        final int minpos = Math.min(from, to);
        // The larger index is the sum minus the smaller, so from 5 and to 2 give 2 and 5. Only the
        // id list changes; the stored index structure and the playlist stay as they were.
        final int maxpos = (from + to - minpos);
        final List<Integer> ids = getIds();
        final Integer minElem = ids.get(minpos);
        final Integer maxElem = ids.get(maxpos);
        ids.set(minpos, maxElem);
        ids.set(maxpos, minElem);
    }

}
