/*
 * Home screen with three tiles: library, shuffle and capture. Each tile launches its screen
 * through startActivityWithBreadCrum with an extra naming the BREADCRUMB trail type. onCreate
 * fills the breadcrumb bar, registers the tiles and gives their labels a font loaded from assets.
 * When the service connects, the trail is reset to home before the superclass handles the
 * connection. The library tap also sends a tracking event through the service's core.
 */
package com.yahoo.player.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.yahoo.player.R;
import com.yahoo.player.service.CytevelService;
import com.yahoo.util.TrackerBeacon;

import cytevel.javacore.models.Event;

public class HomeActivity extends AbstractCytevelActivity implements View.OnClickListener {

	public static final int USERID_RECIEVED_MESSAGE = 1; 
	/**
	 * Action strings for the implicit intents started by the library and shuffle tiles.
	 */
	public static final String LIBRARY = "com.yahoo.activity.Library";
	public static final String SHUFFLE = "com.yahoo.activity.Shuffle";
	
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.home);
		super.onCreate(savedInstanceState);

		BreadCrumbTrail.fillBredCrumpTrail(this, BreadCrumbTrail.getBredCrumpTrail(BreadCrumbTrail.Type.BREADCRUMB));

		findViewById(R.id.home_library_item).setOnClickListener(this);
		findViewById(R.id.home_shuffle_item).setOnClickListener(this);
		findViewById(R.id.home_capture_item).setOnClickListener(this);
		
		// The font is loaded from assets once per onCreate, and that one Typeface is shared by all
		// three labels.
		Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/cytevel_font.ttf");
		TextView library = (TextView) findViewById(R.id.home_library_item_text);
		TextView shuffle = (TextView) findViewById(R.id.home_shuffle_item_text);
		TextView capture = (TextView) findViewById(R.id.home_capture_item_text);
		
        library.setTypeface(myTypeface);
        shuffle.setTypeface(myTypeface);
        capture.setTypeface(myTypeface);
	}
	
	@Override
	public void onServiceConnect(CytevelService service) {
		// The trail is reset before calling super, so whatever the superclass does on connect
		// already sees the home-only trail.
		BreadCrumbTrail.retainToHome();
		super.onServiceConnect(service);
	}
	
	@Override
	protected int getTitleIconId() {
		return R.drawable.breadcrumb_home_icon_selector;
	}

	@Override
	public void onClick(View v) {
		Bundle bundleExtras = new Bundle();
		// Every tile passes the trail type as its enum name under this key, so the started screen
		// knows which trail to continue.
		bundleExtras.putString("com.yahoo.bredcrumptrail.BREDCRUMPTRAIL", BreadCrumbTrail.Type.BREADCRUMB.toString());
		switch (v.getId()) {
		case R.id.home_library_item:
			Intent myLibrary = new Intent(LIBRARY);
		    myLibrary.putExtras(bundleExtras);
		    startActivityWithBreadCrum(myLibrary);
			// The tracking event carries the current time, code 0 and the label "no action". It
			// relies on getService() returning the connected service at the moment of the tap.
			Event event = new Event(System.currentTimeMillis(), 0, "no action");
			TrackerBeacon.track(getService().getJavaCore(), event);
			break;
		case R.id.home_shuffle_item:
			Intent shufflePlayList = new Intent(SHUFFLE);
			shufflePlayList.putExtras(bundleExtras);
			startActivityWithBreadCrum(shufflePlayList);
			break;
		case R.id.home_capture_item:
			// Unlike the other two tiles, capture uses an explicit intent naming the activity
			// class.
			Intent identifyActivity = new Intent(this, IdentifyMenuActivity.class);
			identifyActivity.putExtras(bundleExtras);
			startActivityWithBreadCrum(identifyActivity);
			break;
		default:
			break;
		}
	}
	
}
