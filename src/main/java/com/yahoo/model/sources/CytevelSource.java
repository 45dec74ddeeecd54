/*
 * Songs limited to a fixed set of ids given at construction. The index query selects only those
 * songs, ordered by title, with the upper-cased first letter of each title as section letter.
 */
package com.yahoo.model.sources;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.db.interfaces.IJavaCoreCursor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CytevelSource extends SongSource
{
    private static final long serialVersionUID = 3810245816686023516L;

    private final List<Integer> _ids;

    public CytevelSource(final List<Integer> ids)
    {
        _ids = ids;
    }


    @Override
    public ArrayList<IndexPair> getIndexStructure(final DataBaseAdapter db, final String where) throws SQLException
    {
        final Iterator<Integer> iterator = _ids.iterator();
        // Builds the IN list, so ids 3, 7 and 9 become (3,7,9); a caller filter follows with AND,
        // giving song_id in (3,7,9) AND filter.
        final StringBuilder w = new StringBuilder();
        w.append('(');
        while (iterator.hasNext())
        {
             
            w.append(iterator.next());
            if (iterator.hasNext())
            {
                w.append(',');
            }
        }
        w.append(')');
        if (null != where)
        {
            w.append(" AND ");
            w.append(where);
        }
        
        // The order is by title alone, so the index order can differ from the order of the ids
        // passed in, and ids with no matching song drop out.
        final String sql = String.format(
               "SELECT %s, upper(substr(%s,1,1)) as letter from %s where %s in %s order by %s", 
                "song_id", "song_title", "songs", "song_id", w, "song_title");
        IJavaCoreCursor cursor = null;
        final ArrayList<IndexPair> res = new ArrayList<IndexPair>();

        try
        {
            cursor = db.executeStatement(sql, null);
            while (cursor.moveToNext())
            {
                final IndexPair pair = new IndexPair();
                pair.index = cursor.getInt(cursor.getColumnIndex("song_id"));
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
