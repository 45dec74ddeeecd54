/*
 * Lists artists for a paged list. getIndexStructure selects every artist id in case-insensitive
 * name order, each with the upper-cased first letter of its name as section letter. getAllItems
 * builds ArtistItem rows for a slice of those ids. Setting local-only limits the query to artists
 * whose song count exceeds their remote song count.
 */
package com.yahoo.model.sources;

import com.yahoo.model.ArtistItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Artist;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ArtistSource extends ListSource<ArtistItem>
{

    private static final long serialVersionUID = 7636482152256358540L;

    @Override
    protected ArrayList<ArtistItem> getAllItems(final DataBaseAdapter db, final int offset, final int length, final String where) throws SQLException
    {
        // The slice is clamped, so 10 ids with offset 8 and length 5 give ids 8 and 9. Fetched
        // artists are keyed by id so that rows follow the index order, and an id that select does
        // not return yields an ArtistItem wrapping null.
        final List<Integer> ids = getIds().subList(offset, Math.min(offset + length, getIds().size()));
        final ArrayList<Artist> artists = db.getArtistAdapter().select(ids, where);
        final HashMap<Integer, Artist> map = new HashMap<Integer, Artist>();
        for (final Artist a : artists)
        {
            map.put(a.getId(), a);
        }

        final ArrayList<ArtistItem> items = new ArrayList<ArtistItem>();
        // The lock is the source itself, the same monitor fetchInitData holds while it refills the
        // id list.
        synchronized (this)
        {
            for (final Integer id : ids)
            {
                items.add(new ArtistItem(map.get(id)));
            }
        }
        return items;
    }

    @Override
    public ArtistItem getEmptyItem()
    {
        return new ArtistItem(null);
    }

    @Override
    protected ArrayList<IndexPair> getIndexStructure(final DataBaseAdapter db, final String where) throws SQLException
    {
        final StringBuilder sb = new StringBuilder();
        if (null != where)
        {
            sb.append(where);
        }
        if (isLocalOnly())
        {
            if (sb.length() > 0)
            {
                sb.append(" AND ");
            }
            sb.append(String.format("%s > %s", "artist_song_count", "artist_remote_song_count"));
        }
        final String w;
        if (sb.length() > 0)
        {
            w = sb.toString();
        }
        else
        {
            w = null;
        }
        // With local-only set and no caller filter, the query ends in WHERE artist_song_count >
        // artist_remote_song_count order by artist_name COLLATE NOCASE.
        final String sql = String.format(
                "SELECT %s, upper(substr(%s,1,1)) as letter from %s %s order by %s COLLATE NOCASE",
                "artist_id", "artist_name", "artists", w != null ? " WHERE " + w : "", "artist_name");
        IJavaCoreCursor cursor = null;
        final ArrayList<IndexPair> res = new ArrayList<IndexPair>();
        
        try
        {
            cursor = db.executeStatement(sql, null);
            while (cursor.moveToNext())
            {
                final IndexPair pair = new IndexPair();
                pair.index = cursor.getInt(cursor.getColumnIndex("artist_id"));
                pair.letter = cursor.getString(cursor.getColumnIndex("letter"));
                res.add(pair);
            }
            return res;
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    
    
}
