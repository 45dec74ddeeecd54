/*
 * Watches a content source for changes. Each change can broadcast a media-changed intent carrying
 * a running change count, and each change schedules a delayed song import. Broadcasts are limited
 * to one per 500 ms and skipped for self changes. Every change restarts a 3-second countdown, so
 * only the last change in a burst runs the importer.
 */
package com.yahoo.media;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

import com.yahoo.importer.SongImporter;
import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.logger.Log;

public class MediaObserver extends ContentObserver
{
	public static final String KEY = "MediaObserver.MEDIA_CAHNGED";	
	private final Context mContext;
	/**
	 * Counts every onChange since construction, including changes that were not broadcast, and is
	 * sent as the count extra.
	 */
	private int mChangeCount;	
	private long mLastUpdate;
	
	public MediaObserver(final Context context)
	{
		super(new Handler());		
		mLastUpdate = 0;
		mChangeCount = 0;
		mContext = context;
	}

	@Override
	public void onChange(final boolean selfChange)
	{
		Log.e("", " on change ");
		mChangeCount++;
		long curTime = System.currentTimeMillis();
		// mLastUpdate starts at 0, so the first non-self change always broadcasts. After a
		// broadcast at t=1000, a change at 1300 is not broadcast and one at 1600 is.
		if(((curTime - mLastUpdate) > 500) && !selfChange)
		{			
			Intent intent = new Intent("com.yahoo.player.activty.LIbraryActivity.MEDIA_CHANGED");
			intent.putExtra("count", mChangeCount);
			mContext.sendBroadcast(intent);
			mLastUpdate = curTime;
		}
		
		// Delay the import so a burst of changes triggers it only once
		importHandler.removeMessages(1);
		importHandler.sendMessageDelayed(importHandler.obtainMessage(1),3000);
	}

	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it is bound
	 * to the looper of the thread that constructs the observer.
	 */
	private final Handler importHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			SongImporter importer = new SongImporter((CytevelApplication)mContext.getApplicationContext());
			if(importer.isImporterNeeded())
			{
				importer.start();
			}
		}
	};	
}
