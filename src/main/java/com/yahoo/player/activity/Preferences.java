package com.yahoo.player.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.yahoo.handler.StatusHandler;
import com.yahoo.player.R;
import com.yahoo.player.app.ApplicationInfo;
import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.JavaCore;
import cytevel.javacore.requests.server.AccountChangePasswordRequest;
import cytevel.javacore.requests.server.GetCredentialsRequest;

/**
 * This is the preference screen. The terms and policy entries open in a browser, and it hosts a
 * change-password dialog.
 */
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    private Preference mTos;
    private Preference mPolicy;
    /**
     * onCreateDialog builds the password dialog for any id. This id is used to reset and dismiss
     * it.
     */
    private final int CHANGE_PASSWORD_DIALOG = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // These keys must exist in R.xml.preferences. Otherwise findPreference returns null and
        // the next call throws.
        mTos = findPreference("tos");
        mTos.setOnPreferenceClickListener(this);
        mPolicy = findPreference("policy");
        mPolicy.setOnPreferenceClickListener(this);
        findPreference("change_password").setOnPreferenceClickListener(this);

        Preference version = findPreference("version");
        version.setSummary(ApplicationInfo.getProductVersionName());

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Every new value is accepted unchanged.
        return true;
    }

    private void validatePreferences() {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.equals(mTos)) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://legal.example/terms"));
            startActivity(myIntent);
        } else if (preference.equals(mPolicy)) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://policy.example/privacy"));
            startActivity(myIntent);
        } else if ("change_password".equals(preference.getKey())) {
            showDialog(CHANGE_PASSWORD_DIALOG);
        }
        // Returning true marks every click as handled, including ones that match neither entry.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // create a new {@link Dialog} view
        final Dialog dialog = new Dialog(this, R.style.FullScreendialog) {
            @Override
            public void onCreate(Bundle savedInstance) {
                super.onCreate(savedInstance);

                // The attributes are read, widened to full width and written back. The cast holds
                // because a window's attributes are WindowManager.LayoutParams.
                ViewGroup.LayoutParams params = getWindow().getAttributes();
                params.width = ViewGroup.LayoutParams.FILL_PARENT;
                getWindow().setAttributes((WindowManager.LayoutParams) params);

            }
        };
        // set the dialogs content view
        dialog.setContentView(R.layout.change_password_account_dialog);
        // add the title to the dialog
        dialog.setTitle("Change password");
        // get the confirmation button on the dialog
        final Button confirm = (Button) dialog.findViewById(R.id.OK);
        // get the cancel button on the dialog
        final Button cancel = (Button) dialog.findViewById(R.id.Cancel);

        View.OnClickListener listenr = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by the view clicked.
                if (v.equals(cancel)) {
                    dismissDialog(CHANGE_PASSWORD_DIALOG);
                } else if (v.equals(confirm)) {
                    // Both fields are read at click time. Each click on OK starts another request
                    // in the background.
                    new ChangePasswordTask(((EditText) dialog.findViewById(R.id.oldPassword))
                            .getText().toString(), ((EditText) dialog.findViewById(R.id.newPassword))
                            .getText().toString()).execute((Void) null);
                }
            }
        };
        // register the listeners
        confirm.setOnClickListener(listenr);
        cancel.setOnClickListener(listenr);
        // return the dialog object
        return dialog;
    }

    /**
     * {@link Activity#onPrepareDialog(int, Dialog)} This method will be invoked
     * each time before showing the dialog. We take this opportunity to reset
     * the dialog fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case CHANGE_PASSWORD_DIALOG:
                ((EditText) dialog.findViewById(R.id.oldPassword)).setText(null);
                ((EditText) dialog.findViewById(R.id.newPassword)).setText(null);
                break;
        }
    }

    /**
     * A simple helper method that shows a toast of the message we passed in
     * 
     * @param message that we want to show in the toast.
     */
    protected void showMessage(String message) {
        StatusHandler.showToast(message, Preferences.this);
    }

    private class ChangePasswordTask extends AsyncTask<Void, Void, String> {
        private final String mOldPassword;
        private final String mNewPassword;
        private AccountChangePasswordRequest mRequest;

        public ChangePasswordTask(String oldPass, String newPass) {
            mOldPassword = oldPass;
            mNewPassword = newPass;
        }

        @Override
        protected String doInBackground(Void... params) {
            // get the Cytevel application
            CytevelApplication application = (CytevelApplication) getApplication();
            // build a new AccountChangePasswordRequest with the core and the
            // old and new password
            mRequest = new AccountChangePasswordRequest(application.getJavaCore(), mOldPassword,
                    mNewPassword);
            // Null means the request succeeded. Otherwise this returns the request's own error
            // text for onPostExecute to show.
            return mRequest.execute() && mRequest.getErrorMessage() == null ? null : mRequest.getErrorMessage();

        }

        /**
         * {@link AsyncTask#onPostExecute(Object)} We call this method after
         * changing the password and replace the status message with the result.
         * We also dismiss the dialog afterwards.
         */
        @Override
        public void onPostExecute(String result) {
            // The dialog closes on failure as well. Reopening it clears both fields through
            // onPrepareDialog.
            result = result == null ? "Password changed succefully" : result;
            showMessage(result);
            // dismiss the dialog
            dismissDialog(CHANGE_PASSWORD_DIALOG);
        }

    }// end ChangePasswordTask

    private class PostAsynchTask extends AsyncTask<Void, Void, Boolean> {
        private GetCredentialsRequest _request;
        private final JavaCore _javaCore;

        public PostAsynchTask(JavaCore javaCore) {
            _javaCore = javaCore;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // This asks the server for "lastfm" credentials using the given core.
            _request = new GetCredentialsRequest("lastfm", _javaCore);
            return _request.execute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // code 4: the server asks to open an url
            if (_request.getCode() == 4) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) _request
                        .getParams().get("url")));
                startActivity(myIntent);
            }

        }
    }
}
