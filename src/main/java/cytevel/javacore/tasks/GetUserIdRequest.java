/*
 * Fetches the user id with retries, then wakes every thread waiting on the user-id lock, such as
 * AccountRegisterTask, whether or not an id was obtained. When offline it notifies at once.
 * isRunning reports whether the task has finished.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.requests.server.UserIdRequest;
import cytevel.javacore.utils.ThreadUtils;

public class GetUserIdRequest extends AbstractStoppableTask {

	private boolean isRunning = true;

	public GetUserIdRequest(JavaCore javaCore) {
		super(javaCore);
	}

	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void execute() {
		int c = 0;
		UserIdRequest idRequest = new UserIdRequest(getJavaCore());

		// Stops once an id exists or a request succeeds; if every request fails, there are four
		// attempts with three one-second sleeps (c reaches 3 and 3 > 2 breaks).
		while (getJavaCore().getUserId() == null && !idRequest.execute()) {

			if (c++ > 2) {
				break;
			}

			Log.e("GetUserIdRequest", "user id request retrying " + c);

			ThreadUtils.sleep(1000);
		}

		Log.e("GetUserIdRequest", " user id request is done notify all");

		// Notifies after success or failure alike, so waiters must check getUserId themselves.
		synchronized (getJavaCore().userIdLock) {
			getJavaCore().userIdLock.notifyAll();
		}
		isRunning = false;
	}

	@Override
	public void cancel() {
	}

	@Override
	protected boolean isConnectionNeeded() {
		return true;
	}

	@Override
	protected void onNoConnection() {
		// The offline path must also notify, or a waiting register task would never wake.
		super.onNoConnection();
		synchronized (getJavaCore().userIdLock) {
			getJavaCore().userIdLock.notifyAll();
		}
		isRunning = false;
	}
}
