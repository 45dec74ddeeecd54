/*
 * Runs an account registration request once a user id exists. execute holds the JavaCore user-id
 * lock, starts a user-id fetch if none is set and waits to be notified, either by GetUserIdRequest
 * or by cancel(). It then runs the request only if an id is now present, and reports the outcome
 * with a reason code to the optional listener. When run() finds no connection, onNoConnection
 * reports the failure directly.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.requests.server.AccountRegisterRequest;

/**
 * <p/>
 * The registration task helper class. It lets the register request to be
 * executed in a non-UI tread and removes users id lock control from the
 * request.
 */
public class AccountRegisterTask extends AbstractStoppableTask {

    public static final int NO_CONNECTION_ERROR = 2;

    public static final int UNCHECKED_ERROR = 1;

    Listener mListener;

    AccountRegisterRequest mRequest;

    public interface Listener {

        void onResult(boolean res, int reason);

    }

    public AccountRegisterTask(JavaCore javaCore, AccountRegisterRequest request) {
        super(javaCore);

        mRequest = request;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void execute() {

        Log.e("AccountRegisterTask", " executing " + Thread.currentThread().getId());

        // wait() releases this monitor, which lets the user-id task enter it and call notifyAll.
        synchronized (getJavaCore().userIdLock) {
            if (getJavaCore().getUserId() == null) {
                try {
                    getJavaCore().startUserIdRequestIfNeeded();
                    Log.e("AccountRegisterTask", " start waiting for user id");
                    getJavaCore().userIdLock.wait();
                    Log.e("AccountRegisterTask", " continue after new user id is here");
                } catch (InterruptedException e) {
                    Log.e("AccountRegisterTask", e);
                }
            }
        }
        // These defaults report "no connection" when the id is still missing after the wait, for
        // example when the user-id fetch gave up after its retries.
        boolean res = false;
        int reason = NO_CONNECTION_ERROR;

        if (getJavaCore().getUserId() != null) {

            res = mRequest.execute();
            // Once the request has run, the reason is UNCHECKED_ERROR even on success, so a
            // listener must check res first.
            reason = UNCHECKED_ERROR;
        }

        Log.e("AccountRegisterTask", " request is done");

        if (mListener != null) {
            mListener.onResult(res, reason);
        }

        Log.e("", "login task finished");
    }

    @Override
    public void cancel() {
        Log.e("", "stopping thread");
        // Wakes a waiting execute(); if there is still no user id, it then reports
        // NO_CONNECTION_ERROR.
        synchronized (getJavaCore().userIdLock) {
            getJavaCore().userIdLock.notifyAll();
        }
    }

    @Override
    protected void onNoConnection() {
        if (mListener != null) {
            mListener.onResult(false, NO_CONNECTION_ERROR);
        }
    }

    @Override
    protected boolean isConnectionNeeded() {
        return true;
    }

    /**
     * Only meaningful after execute() has actually run the request.
     */
    public String getUncheckedError() {
        return mRequest.getErrorMessage();
    }

}
