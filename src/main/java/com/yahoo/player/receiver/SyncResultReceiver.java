/*
 * Forwards a sync outcome to the activity's onSyncResult as one boolean.
 */
package com.yahoo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.player.activity.AbstractCytevelActivity;

/*
 * The receiver that receives sync result broadcast
 */
public class SyncResultReceiver extends BroadcastReceiver{
	
	public static final String ACTION = "com.yahoo.player.sync_result";
	public AbstractCytevelActivity mActivity;
	
	public SyncResultReceiver(AbstractCytevelActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent without extras reports false; with extras but no result key, getBoolean also
		// gives false.
		boolean result = false;
		if(intent.getExtras()!=null)
			result = intent.getExtras().getBoolean("result");
		mActivity.onSyncResult(result);
	}
	
	

}
