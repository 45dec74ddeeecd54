/*
 * Capture submenu offering single identification, continuous identification and the history of
 * recognized songs. Each tap starts the matching screen through startActivityWithBreadCrum and
 * then sends an Event with code 1 and a label for the chosen mode through the service's core. Taps
 * on any other view id fall through the switch and do nothing.
 */
package com.yahoo.player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.yahoo.player.R;
import com.yahoo.player.listactivity.IdentifyContinuesActivity;
import com.yahoo.player.listactivity.SongContainerActivity;
import com.yahoo.util.TrackerBeacon;

import cytevel.javacore.models.Event;

public class IdentifyMenuActivity extends AbstractCytevelActivity 
	implements View.OnClickListener {
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.identify_menu);
		super.onCreate(savedInstanceState);
		findViewById(R.id.identify_single_item).setOnClickListener(this);
		findViewById(R.id.identify_continuous_item).setOnClickListener(this);
		findViewById(R.id.identify_history_item).setOnClickListener(this);
	}

	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_capture_icon_selector;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.identify_single_item:
			// Single mode is reached through an implicit action intent, while continuous mode
			// below names its class directly. Both reuse the same intent variable.
			Intent identifyMusic = new Intent("com.yahoo.player.IDENTIFY_MUSIC");
			startActivityWithBreadCrum(identifyMusic);
			// Code 1 groups all capture-menu events, and the label tells the modes apart.
			Event event = new Event(System.currentTimeMillis(), 1, "single mode");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		case R.id.identify_continuous_item:
			identifyMusic = new Intent(this, IdentifyContinuesActivity.class);
			startActivityWithBreadCrum(identifyMusic);
			event = new Event(System.currentTimeMillis(), 1, "continues mode");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		case R.id.identify_history_item:
			Intent viewRecognized = new Intent("com.yahoo.player.VIEW_RECOGNIZED");
			Bundle extras = new Bundle();
			// History opens the song list in RECOGNIZED_MODE with the "filter" extra set to false.
			extras.putInt("com.yahoo.PlaylistActivity.VIEW_MODE", SongContainerActivity.RECOGNIZED_MODE);
			extras.putBoolean("filter", false);
			viewRecognized.putExtras(extras);
			startActivityWithBreadCrum(viewRecognized);
			event = new Event(System.currentTimeMillis(), 1, "history");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		}
	}
}
