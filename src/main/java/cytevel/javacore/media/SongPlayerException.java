/*
 * Unchecked error that pause and resume throw when called in the wrong state.
 */
package cytevel.javacore.media;

public class SongPlayerException extends RuntimeException {
	private static final long serialVersionUID = -8111854135599526785L;

	public SongPlayerException(String string) {
		super(string);
	}
}
