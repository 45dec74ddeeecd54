/*
 * Collects a username, password, confirmation and email, checks them locally, and then runs an
 * AccountRegisterTask through the core's task manager. The task's listener does not touch views;
 * it packs the outcome and an error text into a Message for abstractSendMessage, and
 * abstractHandleMessage receives it. That handler dismisses the progress dialog, then either opens
 * InfoActivity and finishes or shows the error as a toast. The terms checkbox turns the sign-up
 * button on and off, the WiFi checkbox writes a shared preference, and tapping the terms text
 * opens a web page.
 */
package com.yahoo.player.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.yahoo.handler.StatusHandler;
import com.yahoo.player.R;

import cytevel.javacore.requests.server.AccountRegisterRequest;
import cytevel.javacore.tasks.AccountRegisterTask;

public class CreateAccount extends AbstractCytevelActivity implements View.OnClickListener {

	public static final String ACTION = "com.yahoo.CREATEACCOUNT";

	private EditText mUsername;
	private EditText mPassword;
	private EditText mConfirmPassword;
	private EditText mEmail;
	private CheckBox mTerms;
	private CheckBox mUseWiFi;
	private Button mSignUp;
	private TextView mTermsText;
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.create_account);
		super.onCreate(savedInstanceState);
		mUsername = (EditText) findViewById(R.id.CreateAcc_username);
		mPassword = (EditText) findViewById(R.id.CreateAcc_password);
		mConfirmPassword = (EditText) findViewById(R.id.CreateAcc_cpassword);
		mEmail = (EditText) findViewById(R.id.CreateAcc_email);
		mTerms = (CheckBox) findViewById(R.id.CreateAcc_terms_check);
		// The sign-up button follows the terms checkbox. The field is read when the box changes,
		// not when the listener is set, so assigning mSignUp further down in onCreate is enough.
		mTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mSignUp.setEnabled(isChecked);
			}
		});
		
		mUseWiFi = (CheckBox) findViewById(R.id.CreateAcc_wifi);
		mUseWiFi.setOnClickListener(this);
		
		mTermsText = (TextView) findViewById(R.id.CreateAcc_terms_text);
		mTermsText.setOnClickListener(this);

		mSignUp = (Button) findViewById(R.id.CreateAcc_singup);
		mSignUp.setOnClickListener(this);
		// Starts disabled to match the unchecked terms box, so sign-up can be tapped only after
		// the terms are accepted.
		mSignUp.setEnabled(false);
	}

	@Override
	protected int getTitleIconId() {
	    return 0;
	}

	@Override
	public void onClick(View v) {
		// One listener serves three views, so the branch is picked by comparing the clicked view
		// with each field.
		if (v.equals(mSignUp)) {
			String password = mPassword.getText().toString();
			String confirmPassword = mConfirmPassword.getText().toString();
			// Check password and show error message if password is not set
			if (password.length() == 0 || !password.equals(confirmPassword)) {
				StatusHandler.showToast("Password is empty or did not match", this);
				return;
			}
			// Check if Terms are accepted
			if (!mTerms.isChecked()) {
				StatusHandler.showToast("Please accept the terms of use", this);
				return;
			}
			// Registration is refused while the core already holds an account. The %s uses the
			// account object's toString.
			if (getService().getJavaCore().getAccount() != null) {
				StatusHandler.showToast(String.format("You are already logged as %s", getService().getJavaCore().getAccount()), this);
				return;
			}
			final AccountRegisterRequest registerReq = new AccountRegisterRequest(getService().getJavaCore(),
					mUsername.getText().toString(), password, mEmail.getText().toString(), false);
			final AccountRegisterTask task = new AccountRegisterTask(getService().getJavaCore(), registerReq);
			task.setListener(new AccountRegisterTask.Listener() {
				// Maps the task outcome onto a Message: what is 1 on success and 0 on failure, and
				// the "error" extra holds the text to show.
				public void onResult(boolean result, int messageId) {
					android.os.Message m = obtainMessage();
					m.what = result ? 1 : 0;
					Bundle data = new Bundle();
					String error = null;
					// For messageId 1 the error text comes from the task itself, and for 2 it is
					// the no-connection string resource. Any other id throws here rather than
					// sending a message.
					switch (messageId) {
					case 1:
						error = task.getUncheckedError();
						break;
					case 2:
						error = getResources().getString(R.string.message_no_connection);
						break;
					default:
						throw new IllegalArgumentException("Unknown messageId=" + messageId);
					}
					// The error can be null when the task reports none. abstractHandleMessage
					// treats a null error together with what == 1 as a successful registration.
					data.putSerializable("error", error);
					m.setData(data);
					abstractSendMessage(m);
				}

			});
			// The dialog is shown before the task is queued, so it is already up when the result
			// can arrive and hideProgressDialog has something to dismiss.
			showProgressDialog();
			getService().getJavaCore().getTaskManager().execute(task);
		}
		else if (v.equals(mUseWiFi)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// The "wifi_only" preference mirrors the checkbox after every click. commit() writes
			// it synchronously.
			editor.putBoolean("wifi_only", mUseWiFi.isChecked());
			editor.commit();
		}
		else if (v.equals(mTermsText)) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/page/terms-of-service"));
            startActivity(i);
		}
	}

	@Override
	public void abstractHandleMessage(Message message) {
		// The dialog is dismissed first, whatever the outcome.
		hideProgressDialog();
		if (message.what == 1) {
			String error = null;
			if (message.getData() != null) {
				error = message.getData().getString("error");
			}
			// Success needs both what == 1 and no error text. A success flag that comes with an
			// error still only shows a toast and keeps the form open.
			if (error == null) {
				setResult(RESULT_OK);
				StatusHandler.showToast("account created", this);
				Intent intent = new Intent(this, InfoActivity.class);
				startActivity(intent);
				finish();
			}
			else {
				StatusHandler.showToast(error, this);
			}
		}
		else {
			// The failure branch reads the bundle without a null check, because the listener
			// always attaches one.
			String error = message.getData().getString("error");
			StatusHandler.showToast(error, this);
		}
	}
	
	private void showProgressDialog() {
		// A fresh dialog is built on every sign-up. Touching outside dismisses it, but the
		// registration task keeps running and its result is still handled.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Creating account. Please wait...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.show();
	}
	
	private void hideProgressDialog() {
		// The null check lets both abstractHandleMessage and onDestroy call this in any order
		// without dismissing twice.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses any open dialog before the activity is destroyed, so the dialog window is not
		// left attached to a finished activity.
		hideProgressDialog();
		super.onDestroy();
	}
}
