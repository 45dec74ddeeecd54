/*
 * Reports connectivity; ConnectionManager.isConnected returns this method's answer.
 */
package cytevel.javacore.managers;

public interface IConnectionManager {
	public boolean isConnectied();
}
