/*
 * Passes user drags on a seek bar to the service's song player as a new playback position, and
 * ignores progress changes made by code. When the current song has a sync point, the jump happens
 * only if the service allows skipping to that fraction of the bar.
 */
package com.yahoo.listener;

import android.widget.SeekBar;

import com.yahoo.player.service.CytevelService;

import cytevel.javacore.models.Song;

/**
 * SeekBar change listener that moves the playback position when the user drags the bar.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
	private final CytevelService mService;
	public SeekBarListener(final CytevelService  serivce)
	{
		mService = serivce;
	}

	public void onStartTrackingTouch(final SeekBar s)
    {

    }

    public void onStopTrackingTouch(final SeekBar s)
    {

    }

    public void onProgressChanged(final SeekBar s, final int position, final boolean fromUser)
    {
        if( fromUser)
        {
        	final Song currentSong = mService.getSongPlayer().getCurrentSong();
        	if(currentSong != null)
        	{
        		if(currentSong.getSyncPoint() != null)
        		{
        			// The fraction is position over the bar maximum, for example 30 of 120 gives
        			// 0.25. The cast to double keeps integer division from turning it into 0.
        			if(mService.isSkeepAllowed((double)position/s.getMax()))
        			{
        				mService.getSongPlayer().setPosition(position);
        			}
        		}
        		else
        		{
        			mService.getSongPlayer().setPosition(position);
        		}
        	}
        }
    }
}
