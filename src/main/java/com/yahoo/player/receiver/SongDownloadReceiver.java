package com.yahoo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.guiutil.SectionedIndexedArrayAdapter;
import com.yahoo.player.listactivity.SongListActivity;

import cytevel.javacore.models.Song;

/*
 * Updates the song list of SongListActivity when a song broadcast arrives.
 */
@SuppressWarnings("unchecked")
public class SongDownloadReceiver extends BroadcastReceiver {

	private final SongListActivity mActivity;

	public SongDownloadReceiver(SongListActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The list adapter must be a SectionedIndexedArrayAdapter of Song, otherwise this cast
		// throws.
		SectionedIndexedArrayAdapter<Song> adapter = (SectionedIndexedArrayAdapter)mActivity.getListAdapter();
		// A broadcast that arrives before the adapter is set is dropped.
		if(adapter != null){
			//update the received song in the list.
			Song song = (Song)intent.getExtras().getSerializable("song");
			adapter.updateItem(song);
		}			
	}
}
