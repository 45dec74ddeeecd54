/*
 * Lists albums for a paged list. getIndexStructure runs one SQL query that yields every album id
 * in case-insensitive name order, each with the upper-cased first letter of its name as section
 * letter. getAllItems turns a slice of those ids into AlbumItem rows. The local-only flag adds a
 * filter that keeps albums with more songs than remote songs.
 */
package com.yahoo.model.sources;

import com.yahoo.model.AlbumItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.models.Album;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumSource extends ListSource<AlbumItem>
{
   
    private static final long serialVersionUID = -8470535587472554372L;

    @Override
    public ArrayList<AlbumItem> getAllItems(final DataBaseAdapter db, final int offset, final int length, final String where) throws SQLException
    {
        // The slice is clamped to the end of the list, so 10 ids with offset 8 and length 5 take
        // ids 8 and 9. The map puts the rows back in index order whatever order select returns,
        // and an id it does not return becomes an AlbumItem wrapping null.
        final List<Integer> ids = getIds().subList(offset, Math.min(offset + length, getIds().size()));
        final ArrayList<Album> album = db.getAlbumAdapter().select(ids, where);
        final ArrayList<AlbumItem> items = new ArrayList<AlbumItem>();
        final HashMap<Integer, Album> map = new HashMap<Integer, Album>();
        for (final Album a : album)
        {
            map.put(a.getId(), a);
        }
        synchronized (this)
        {
            for (final Integer id : ids)
            {
                items.add(new AlbumItem(map.get(id)));
            }
        }
        return items;
    }

    @Override
    public AlbumItem getEmptyItem()
    {
        return new AlbumItem(null);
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
            // AND joins the two conditions only when both exist; with neither, no WHERE clause is
            // added to the query.
            if (sb.length() > 0)
            {
                sb.append(" AND ");
            }
            sb.append(String.format("%s > %s", "album_song_count", "album_remote_song_count"));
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
        final String sql = String.format(
                "SELECT %s, upper(substr(%s,1,1)) as letter from %s %s order by %s COLLATE NOCASE",
                "album_id", "album_name", "albums", w != null ? " WHERE " + w : "", "album_name");
        IJavaCoreCursor cursor = null;
        final ArrayList<IndexPair> res = new ArrayList<IndexPair>();

        try
        {
            cursor = db.executeStatement(sql, null);
            while (cursor.moveToNext())
            {
                final IndexPair pair = new IndexPair();
                pair.index = cursor.getInt(cursor.getColumnIndex("album_id"));
                pair.letter = cursor.getString(cursor.getColumnIndex("letter"));
                // A null name gives a null letter, which is replaced by "<" so that every pair has
                // a section letter.
                if(null == pair.letter)
                {
                    pair.letter = "<";
                }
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
