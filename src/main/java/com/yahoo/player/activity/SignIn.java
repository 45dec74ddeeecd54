/*
 * Signs in with the typed username and password by running an account task through JavaCore's task
 * manager while a progress dialog is shown. The task listener packs the outcome into a message
 * (what 1 or 0, plus an "error" string), and abstractHandleMessage closes the dialog. On success
 * it sets RESULT_OK, opens the info screen and finishes; otherwise it shows the error as a toast.
 * If an account already exists, no request is made.
 */
package com.yahoo.player.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.yahoo.handler.StatusHandler;
import com.yahoo.player.R;

import cytevel.javacore.requests.server.AccountRegisterRequest;
import cytevel.javacore.tasks.AccountRegisterTask;

public class SignIn extends AbstractCytevelActivity implements View.OnClickListener {
	public static final String ACTION = "com.yahoo.SIGNIN";
	private EditText mUsername;
	private EditText mPassword;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.sign_in);
		super.onCreate(savedInstanceState);
		mUsername = (EditText) findViewById(R.id.SignIn_username);
		mPassword = (EditText) findViewById(R.id.SignIn_password);
		findViewById(R.id.SingIn_singIn).setOnClickListener(this);
		findViewById(R.id.SignIn_signup).setOnClickListener(this);
	}

	@Override
	protected int getTitleIconId() {
		return 0;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SingIn_singIn:

			String username = mUsername.getText().toString();
			String password = mPassword.getText().toString();
			if (getService().getJavaCore().getAccount() != null) {
				StatusHandler.showToast(String.format("You are already logged as %s", getService().getJavaCore()
						.getAccount()), this);
				break;
			}
			final AccountRegisterRequest request = new AccountRegisterRequest(getService().getJavaCore(), username,
					password, "", true);
			final AccountRegisterTask task = new AccountRegisterTask(getService().getJavaCore(), request);
			task.setListener(new AccountRegisterTask.Listener() {

				@Override
				public void onResult(boolean isSuccess, int messageId) {
					// The outcome flag becomes msg.what; messageId only chooses the error text.
					// Code 1 uses the task's own error, code 2 uses the no-connection string, and
					// any other code throws.
					Message msg = obtainMessage();
					msg.what = isSuccess ? 1 : 0;
					Bundle bundle = new Bundle();
					String errorMsg = null;
					switch (messageId) {
					case 1:
						errorMsg = task.getUncheckedError();
						break;
					case 2:
						errorMsg = getResources().getString(R.string.message_no_connection);
						break;
					default:
						throw new IllegalArgumentException("Unknown messageId=" + messageId);
					}
					bundle.putSerializable("error", errorMsg);
					msg.setData(bundle);
					abstractSendMessage(msg);
				}
			});
			showProgressDialog();
			getService().getJavaCore().getTaskManager().execute(task);
			break;
		case R.id.SignIn_signup:
			// This screen finishes right after starting account creation, so the create screen
			// replaces it.
			startActivityForResult(new Intent("com.yahoo.CREATEACCOUNT"), 1);
			finish();
			break;
		}

	}

	@Override
	public void abstractHandleMessage(Message msg) {
		hideProgressDialog();
		// Success needs both what == 1 and no error text; a success flag that carries an error
		// still only shows that error.
		if (msg.what == 1) {
			String err;
			if (msg.getData() != null) {
				err = msg.getData().getString("error");
			} else {
				err = null;
			}
			if (err == null) {
				// RESULT_OK lets a caller that started this for a result, such as the welcome
				// screen, close itself too.
				setResult(RESULT_OK);
				Intent intent = new Intent(this, InfoActivity.class);
				startActivity(intent);

				finish();
				StatusHandler.showToast("signed in", SignIn.this);
			} else {
				StatusHandler.showToast(err, SignIn.this);
			}
		} else {
			String err = msg.getData().getString("error");
			StatusHandler.showToast(err, SignIn.this);
		}
	}

	private void showProgressDialog() {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Signing in. Please wait...");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(true);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		// Nulling the field makes a second call a no-op, because both the message handler and
		// onDestroy call this.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	protected void onDestroy() {
		hideProgressDialog();
		super.onDestroy();
	}

}
