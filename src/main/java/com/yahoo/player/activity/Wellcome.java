/*
 * Welcome screen offering continue, create account or sign in. Account screens are started for a
 * result, and RESULT_OK from either closes this screen as well.
 */
package com.yahoo.player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.yahoo.player.R;

public class Wellcome extends AbstractCytevelActivity implements View.OnClickListener {
	public static final String ACTION = "com.yahoo.WELLCOME";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.wellcome);
		super.onCreate(savedInstanceState);
		findViewById(R.id.Welcome_continue).setOnClickListener(this);
		findViewById(R.id.Wellcome_create).setOnClickListener(this);
		findViewById(R.id.Wellcome_signin).setOnClickListener(this);
	}

	@Override
	protected int getTitleIconId() {
		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted, so a successful create or sign-in screen both end here.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}

	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so the only way to leave is one of the three buttons or a successful
		// account screen.
		return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Welcome_continue:
			// Continue just closes this screen, leaving the home view that was opened underneath
			// it.
			finish();
			break;
		case R.id.Wellcome_create:
			startActivityForResult(new Intent("com.yahoo.CREATEACCOUNT"), 1);
			break;
		case R.id.Wellcome_signin:
			startActivityForResult(new Intent("com.yahoo.SIGNIN"), 1);
			break;
		}
	}
}
