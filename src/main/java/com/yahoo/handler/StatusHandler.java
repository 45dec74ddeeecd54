package com.yahoo.handler;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.yahoo.player.R;
import com.yahoo.player.app.ApplicationInfo;

/**
 * Callback used to receive and dispatch various messages to the UI thread
 */
public class StatusHandler extends Handler {

	/**
	 * Codes are negative so they stay apart from string resource ids, which are positive.
	 * showToast(int) treats any other value as a resource id.
	 */
	public static final int DIALOG_IMPORT_SUCCESS = -1;
	public static final int DIALOG_END_PLAYLIST = -2;
	public static final int DIALOG_SYNC_DB = -3;
	public static final int DIALOG_FIRST_START = -4;
	public static final int DIALOG_CONNECTION_PROBLEM = -9;
	public static final int DIALOG_UNIMPLEMENTED = -8;
	public static final int DIALOG_UNABLE_RECORDING = -10;
	public static final int DIALOG_MEDIA_MOUNTED = -11;
	public static final int DIALOG_REORDER_PLAYLIST_ERROR = -12;
	public static final int DIALOG_WAITING_FOR_SERVER = -13;
	public static final int DIALOG_VERSION = -14;
	public static final int DIALOG_INVALID_INPUT = -15;

	private static final String TAG = StatusHandler.class.getSimpleName();
	private Activity mDialogActivity;

	/**
	 * Sets the current owner of the message
	 * 
	 * @param contextInstance
	 *            the activity that broadcasted this message
	 */
	public void setContext(Activity contextInstance) {
		this.mDialogActivity = contextInstance;
	}

	/**
	 * Dispatched from worker threads
	 * {@inheritDoc}
	 * 
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
	@Override
	public void handleMessage(Message msg) {
		// Messages are dropped when no activity is set or it is finishing, so no toast is shown
		// for an activity that is going away.
		if (this.mDialogActivity != null && !this.mDialogActivity.isFinishing()) {
			// msg.what holds a DIALOG_ code or a string resource id.
			showToast(msg.what, this.mDialogActivity);
		}
	}

	/**
	 * Shows a toast to the user.
	 * 
	 * @param override
	 *            text to be shown
	 * @param owner
	 *            who opened the toast
	 */
	public static void showToast(String override, Context owner) {
		showToast(override, owner, false);
	}

	/**
	 * Shows a toast to the user.
	 * 
	 * @param override
	 *            text to be shown
	 * @param owner
	 *            who opened the toast
	 * @param showLonger
	 *            toast length
	 */
	public static void showToast(String override, Context owner, boolean showLonger) {
		Toast toast = Toast.makeText(owner, override, showLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// Centered, shifted 10 pixels to the right. showToast(int, Context) uses the same
		// placement.
		toast.setGravity(Gravity.CENTER, 10, 0);
		toast.show();
	}

	/**
	 * Shows a toast to the user.
	 * 
	 * @param status
	 *            the status of why this toast is dispatched
	 * @param owner
	 *            owner of the toast
	 */
	public static void showToast(int status, Context owner) {
		String override = null;
		// Unknown statuses leave the default branch unchanged and are shown as a string resource
		// id.
		int statusRaw = status;
		int length = Toast.LENGTH_SHORT;
		switch (status) {
		default:
			break;
		case DIALOG_INVALID_INPUT:
			override = "All fields are required";
			break;
		case DIALOG_VERSION:
			// The version is shown as plain text, not through a resource.
			override = ApplicationInfo.getProductVersionName();
			break;
		case DIALOG_WAITING_FOR_SERVER:
			statusRaw = R.string.waiting_for_server_dialog;
			break;
		case DIALOG_MEDIA_MOUNTED:
			statusRaw = R.string.media_mounted;
			break;

		case DIALOG_UNABLE_RECORDING:
			statusRaw = R.string.unable_recording;
			break;
		case DIALOG_CONNECTION_PROBLEM:
			statusRaw = R.string.connection_problem;
			break;
		case DIALOG_UNIMPLEMENTED:
			statusRaw = R.string.unimplemented;
			break;
		case DIALOG_FIRST_START:
			statusRaw = R.string.waiting_for_server;
			break;
		case DIALOG_SYNC_DB:
			statusRaw = R.string.sync_db;
			break;
		case DIALOG_END_PLAYLIST:
			statusRaw = R.string.end_playlist;
			break;
		case DIALOG_IMPORT_SUCCESS:
			statusRaw = R.string.import_success;
			break;
		}
		// Literal text wins. Otherwise statusRaw is looked up as a string resource.
		Toast toast = override != null ? Toast.makeText(owner, override, length) : Toast.makeText(owner, statusRaw, length);
		toast.setGravity(Gravity.CENTER, 10, 0);
		toast.show();
	}
}
