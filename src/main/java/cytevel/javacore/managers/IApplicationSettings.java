/*
 * Supplies the automaticSync setting that ApplicationSettings forwards to callers.
 */
package cytevel.javacore.managers;

public interface IApplicationSettings {
	public boolean automaticSync();
}
