package cytevel.javacore.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Random;

/**
 * A multipart/form-data POST. Parts are written to the connection as they are set; post() ends
 * the body and returns the response stream.
 */
public class ClientHttpRequest {

	private static final String CRLF = "\r\n";

	private final URLConnection mConnection;
	private final String mBoundary = "---------------------------" + Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);
	private OutputStream mOutput;

	public ClientHttpRequest(URLConnection connection) throws IOException {
		mConnection = connection;
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);
	}

	/**
	 * A null value is sent as an empty string.
	 */
	public void setParameter(String name, String value) throws IOException {
		writeHeader(name, null);
		write(CRLF);
		write(value != null ? value : "");
		write(CRLF);
	}

	public void setParameter(String name, Object value) throws IOException {
		setParameter(name, value != null ? value.toString() : null);
	}

	/**
	 * Copies the stream up to its end as a file part; the stream is not closed.
	 */
	public void setParameter(String name, String filename, InputStream is) throws IOException {
		writeHeader(name, filename);
		write("Content-Type: application/octet-stream" + CRLF);
		write(CRLF);
		byte[] buf = new byte[8192];
		for (int n; (n = is.read(buf, 0, buf.length)) != -1;) {
			mOutput.write(buf, 0, n);
		}
		write(CRLF);
	}

	/**
	 * Writes the closing boundary and returns the connection's input stream.
	 */
	public InputStream post() throws IOException {
		write("--" + mBoundary + "--" + CRLF);
		mOutput.close();
		return mConnection.getInputStream();
	}

	private void writeHeader(String name, String filename) throws IOException {
		write("--" + mBoundary + CRLF);
		write("Content-Disposition: form-data; name=\"" + name + "\"");
		if (filename != null) {
			write("; filename=\"" + filename + "\"");
		}
		write(CRLF);
	}

	private void write(String s) throws IOException {
		if (mOutput == null) {
			mOutput = mConnection.getOutputStream();
		}
		mOutput.write(s.getBytes("UTF-8"));
	}
}
