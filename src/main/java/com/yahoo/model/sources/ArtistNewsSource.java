/*
 * Lists news entries for one artist, held in memory rather than read from the database. The
 * entries come from the constructor or, when none were given, from ArtistInfo on the first index
 * build. Each entry's index is its position in the list, so getAllItems slices that list directly
 * and ignores the database and the filter.
 */
package com.yahoo.model.sources;

import com.yahoo.model.ArtistNewsItem;
import com.yahoo.yahoo.ArtistInfo;

import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;

public class ArtistNewsSource extends ListSource<ArtistNewsItem>
{

    private static final long serialVersionUID = 105420856447756234L;

    private final ArrayList<ArtistNewsItem> mNews = new ArrayList<ArtistNewsItem>();
    private ArrayList<ArtistNewsItem.ArtistNews> mArtistNews;
    private final int mArtistId;
    
    /**
     * Constructor taking initial news
     */
    public ArtistNewsSource(final Integer artistId, final ArrayList<ArtistNewsItem.ArtistNews> news)
    {
        mArtistNews = news;
        mArtistId = artistId;
    }
    
    /**
     * Constructor without initial news; they are fetched through ArtistInfo when needed
     */
    public ArtistNewsSource(int artistId)
    {
        this(artistId, null);
    }

    @Override
    protected ArrayList<IndexPair> getIndexStructure(final DataBaseAdapter db, final String where) throws SQLException
    {
        final ArtistInfo artistInfo = new ArtistInfo();
        final ArrayList<IndexPair> result = new ArrayList<IndexPair>();
        try
        {
            // The news is fetched only once; later index builds reuse the stored list.
            if(null == mArtistNews)
            {
                mArtistNews = artistInfo.getArtistNews(mArtistId);   
            }

            for(ArtistNewsItem.ArtistNews n : mArtistNews)
            {
                mNews.add(new ArtistNewsItem(n));
            }

            // Indexes run from 0 to size-1 with empty letters, so three entries give ids 0, 1 and
            // 2, matching their positions in mNews.
            int s = mNews.size();
            for(int i = 0; i < s; ++i)
            {
                IndexPair pair = new IndexPair();
                pair.index = i;
                pair.letter = "";
                result.add(pair);
            }
        } 
        catch (NoSuchAlgorithmException e)
        {
        }
        catch (IOException e)
        {
        }
        catch (JSONException e)
        {
        }
        // This is also reached after any of the three caught exceptions, so a failed news fetch
        // gives an empty index instead of an error.
        return result;
    }

    @Override
    protected ArrayList<ArtistNewsItem> getAllItems(final DataBaseAdapter db, int offset, final int len, final String where) throws SQLException
    {
        // A length running past the end is clamped, so 5 entries with offset 3 and length 4 return
        // entries 3 and 4.
        return new ArrayList<ArtistNewsItem>(mNews.subList(offset, Math.min(offset + len, mNews.size())));
    }

    @Override
    public ArtistNewsItem getEmptyItem()
    {
        return new ArtistNewsItem(null);
    }
}
