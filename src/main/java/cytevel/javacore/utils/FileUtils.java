package cytevel.javacore.utils;

import cytevel.javacore.hash.MurmurHash;
import cytevel.javacore.logger.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	private static final String TAG = FileUtils.class.getSimpleName();

	private FileUtils() { }

	/**
	 * Copies src over dst. A failure is logged and the partly written dst is deleted.
	 */
	public static void copyfile(String src, String dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			out.close();
			out = null;
		} catch (IOException e) {
			Log.e(TAG, e);
			IOUtil.close(out);
			out = null;
			new File(dst).delete();
		} finally {
			IOUtil.close(in);
			IOUtil.close(out);
		}
	}

	/**
	 * MurmurHash of the whole file content. Returns 0 for a bad file (missing, unreadable or
	 * empty); a content hash that comes out 0 is returned as 1.
	 */
	public static int hash(String path) throws IOException {
		File file = new File(path);
		if (!file.isFile() || !file.canRead() || file.length() == 0) {
			return 0;
		}
		if (file.length() > Integer.MAX_VALUE) {
			throw new IOException("File too large to hash: " + path);
		}
		byte[] data = new byte[(int) file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try {
			in.readFully(data);
		} finally {
			IOUtil.close(in);
		}
		int hash = MurmurHash.hash(data, MurmurHash.DEFAULT_SEED);
		return hash != 0 ? hash : 1;
	}
}
