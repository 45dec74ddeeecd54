/*
 * Base class of the list sources. fetchInitData asks the subclass for an ordered index of ids with
 * section letters and copies those ids into a shared list. getListItems then asks the subclass to
 * build rows for a slice. Subclasses that slice getIds need fetchInitData to have run first.
 */
package com.yahoo.model.sources;

import com.yahoo.model.ListviewItem;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.models.IModel;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public abstract class ListSource<E extends ListviewItem<? extends IModel>> implements Serializable, Cloneable
{
    /**
     * index holds an item id, or a list position for ArtistNewsSource; letter is its section
     * letter.
     */
    public static class IndexPair
    {
        public int index;
        public String letter;
    }

    private static final long serialVersionUID = 4546807734868036668L;
    private final ArrayList<Integer> mIds = new ArrayList<Integer>();
    private ArrayList<IndexPair> mIndexStructure;
    private boolean bLocalOnly = false;

    public void setLocalOnly(final boolean flag)
    {
        bLocalOnly = flag;
    }

    protected boolean isLocalOnly()
    {
        return bLocalOnly;
    }

    protected abstract ArrayList<E> getAllItems(final DataBaseAdapter db, int offset, int length, String where)
            throws SQLException;

    public ArrayList<E> getListItems(final DataBaseAdapter db, final int offset, final int length)
            throws SQLException
    {
        return getAllItems(db, offset, length, null);
    }

    public int getCount()
    {
        return mIds.size();
    }

    /**
     * Returns the live list, not a copy, and EditableSongSource.swap edits it in place; getCopyIds
     * returns a snapshot taken under the lock.
     */
    public List<Integer> getIds()
    {
        return mIds;
    }

    public synchronized List<Integer> getCopyIds()
    {
        return new ArrayList<Integer>(mIds);
    }

    public void fetchInitData(final DataBaseAdapter db) throws SQLException
    {
        // The index is built outside the lock; only the refill of the ids is guarded.
        mIndexStructure = getIndexStructure(db, null);
        synchronized (this)
        {
            mIds.clear();
            for (final IndexPair pair : mIndexStructure)
            {
                mIds.add(pair.index);
            }
        }

    }

    public ArrayList<IndexPair> getIndexStructure()
    {
        return mIndexStructure;
    }

    protected abstract ArrayList<IndexPair> getIndexStructure(final DataBaseAdapter db, final String where)
            throws SQLException;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        
       // Object.clone copies fields by reference, so a clone shares its id list and index with the
       // original.
       return super.clone();
    }
    
    public abstract E getEmptyItem();

}
