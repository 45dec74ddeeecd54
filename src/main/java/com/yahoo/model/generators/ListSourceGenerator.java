/*
 * Feeds the song player from a ListSource one song at a time. Each getNextSong advances a position
 * counter and runs a background task that reads the single item at that position and passes it to
 * the caller's listener. The generator holds the current song, the position and a fixed count.
 * isLastElement and isValid compare against that count, not the source's size, and regenerate
 * rewinds so that the next fetch reads index 0.
 */
package com.yahoo.model.generators;

import android.os.AsyncTask;

import com.yahoo.model.SongItem;
import com.yahoo.model.sources.ListSource;

import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.NextSongGenerator;

import java.sql.SQLException;
import java.util.ArrayList;

public class ListSourceGenerator implements NextSongGenerator
{

    private class GetNextSongTask extends AsyncTask<Void, Void, Void>
    {
        private final SongFetchedListener mListener;

        public GetNextSongTask(final SongFetchedListener listener)
        {
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // This runs on the AsyncTask worker thread, so onSongReady is called off the UI
                // thread; a position past the end yields an empty list, and the listener then
                // receives null.
                final ArrayList<SongItem> songs = mSource.getListItems(mDb, mPosition, 1);
                Song song = null;
                if (songs.size() > 0)
                {
                    song = songs.get(0).getWrappedObject();
                }
                // The current song is replaced unless the fetched song equals it, so a null fetch
                // also clears it.
                if (!((null != song) && song.equals(mCurrentSong)))
                {
                    mCurrentSong = song;
                }
                mListener.onSongReady(mCurrentSong);
            } catch (SQLException e)
            {
                Log.e(TAG, e);
            }
            return null;
        }
    }

    private static final String TAG = "ListSourceGenerator";

    private Song mCurrentSong;
    private final ListSource<SongItem> mSource;
    private int mPosition;
    private final int mSourceCount;
    private final DataBaseAdapter mDb;
    private final String mListenType;

    public ListSourceGenerator(final Song currentSong, final String listenType, final DataBaseAdapter adapter,
            final ListSource<SongItem> source, final int count)
    {
        mCurrentSong = currentSong;
        mSource = source;
        mPosition = 0;
        mDb = adapter;
        mListenType = listenType;
        mSourceCount = count;
    }
    
    public void setPostion(final int position)
    {
        mPosition = position;
    }

    @Override
    public Song getCurrentSong()
    {
        return mCurrentSong;
    }

    @Override
    public String getListenType()
    {
        return mListenType;
    }

    @Override
    public void getNextSong(final boolean rejected, final SongFetchedListener listener)
    {
        // The increment comes before the task, so after setPostion(0) the first call fetches index
        // 1.
        ++mPosition;
        new GetNextSongTask(listener).execute();
    }

    @Override
    public Song getPrevSong()
    {
        return null;
    }

    @Override
    public boolean isLastElement()
    {
        return mPosition == (mSourceCount - 1);
    }

    @Override
    public boolean isValid()
    {
        return mSourceCount != 0;
    }

    @Override
    public void regenerate()
    {
        // With -1, the increment in getNextSong brings the next fetch to index 0.
        mPosition = -1;
    }

    @Override
    public void setCurrentSong(final Song song)
    {
       mCurrentSong = song; 
    }

}
