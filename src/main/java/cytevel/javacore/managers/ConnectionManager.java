/*
 * Static holder for the IConnectionManager that isConnected consults. It starts with NoConnection,
 * which reports false, but after clear there is no instance at all until setConnectionManeger runs
 * again.
 */
package cytevel.javacore.managers;

public final class ConnectionManager {
	private static IConnectionManager cConnectionManeger = new NoConnection();

	private ConnectionManager() {
	}

	public static void setConnectionManeger(IConnectionManager cm) {
		cConnectionManeger = cm;
	}

	public static boolean isConnected() {
		return cConnectionManeger.isConnectied();
	}

	private static class NoConnection implements IConnectionManager {

		@Override
		public boolean isConnectied() {
			return false;
		}
	}

	public static void clear() {
		cConnectionManeger = null;
	}
}
