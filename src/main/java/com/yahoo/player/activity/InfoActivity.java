/*
 * Screen shown after registration succeeds. On any click, which the layout wires only to Continue,
 * it reads the send-mail checkbox. If the box is checked, it sends an EMailRequest labelled
 * "cytevel.android.registration" on a background AsyncTask, and in either case it finishes without
 * waiting for that request.
 */
package com.yahoo.player.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.yahoo.player.R;

import cytevel.javacore.requests.server.EMailRequest;

public class InfoActivity extends AbstractCytevelActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.info);
		super.onCreate(savedInstanceState);
		// Set 'Continue' click listener
		findViewById(R.id.CreateAccInfo_continue).setOnClickListener(this);
	}
	
	@Override
	protected int getTitleIconId() {
	    return 0;
	}

	@Override
	public void onClick(View v) {
		// The checkbox is read at click time, so only its final state counts.
		CheckBox cb = (CheckBox) findViewById(R.id.CreateAccInfo_sendmail);
		if (cb.isChecked()) {
			// The request runs in doInBackground, off the UI thread, using the service's core.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					EMailRequest request = new EMailRequest(getService().getJavaCore(), "cytevel.android.registration");
					request.execute();
					return null;
				}
			}.execute((Void[]) null);
		}
		finish();
	}

}
