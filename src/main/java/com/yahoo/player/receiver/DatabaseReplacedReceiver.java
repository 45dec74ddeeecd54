/*
 * Receives a broadcast and calls onDatabaseReplaced on the activity passed to its constructor. It
 * does this for every intent, whatever its action or extras; ACTION is the action string for
 * callers to register or send.
 */
package com.yahoo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.yahoo.player.activity.AbstractCytevelActivity;

public class DatabaseReplacedReceiver extends BroadcastReceiver{
	
	
	public static final String ACTION = "com.yahoo.player.db_synched";
	public AbstractCytevelActivity mActivity;
	
	public DatabaseReplacedReceiver(AbstractCytevelActivity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mActivity.onDatabaseReplaced();
	}

}
