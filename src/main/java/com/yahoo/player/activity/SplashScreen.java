/*
 * Shows a splash layout for one second, then finishes itself and opens the home view from a Timer
 * task. The task runs on the Timer's thread, not on the UI thread.
 */
package com.yahoo.player.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.yahoo.player.R;
import com.yahoo.player.app.CytevelApplication;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends AbstractCytevelActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.sp_screen);
		super.onCreate(savedInstanceState);
		Timer timer = new Timer();


		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				finish();
				Intent i = new Intent("com.yahoo.player.HOME_VIEW");
				startActivity(i);
				// A first start without an account also shows the welcome screen over home.
				SharedPreferences prefs = getSharedPreferences(CytevelApplication.PREF_FILE_NAME, MODE_PRIVATE);
				// A missing flag counts as a first start. If an account already exists, the flag
				// stays true, so a later launch without an account still shows the welcome screen.
				if (prefs.getBoolean("first_start", true) && ((CytevelApplication) getApplication()).getJavaCore().getAccount() == null) {
					prefs.edit().putBoolean("first_start", false).commit();
					startActivity(new Intent(Wellcome.ACTION));
				}
			}
		};
		timer.schedule(tt, 1000);
	}

	@Override
	protected int getTitleIconId() {
		return 0;
	}
}
