/*
 * Self-check for FastByteArrayOutputStream and the stream from its getInputStream(). It writes the
 * bytes 0 to 7 and then reads them back. Any wrong length or value throws a RuntimeException
 * naming the failing method, and an IOException is rethrown as one too.
 */
package cytevel.javacore.utils;

import java.io.IOException;
import java.io.InputStream;

/*
 * Testing implementation of a fast byte output stream.
 */
public class FastByteStreamsTest {

	/*
	 * Perfromed main testing.
	 */
	public static void test() throws RuntimeException {
		try {
			FastByteArrayOutputStream fbos =  new FastByteArrayOutputStream(3);

			int i;
			
			// Four single-byte writes must give exactly 4 bytes, each equal to its index.
			for (i = 0; i < 4; i++)
				fbos.write(i);
			byte[] buf = fbos.toByteArray();
			if (buf.length != 4)
				throw new RuntimeException("FastByteArrayOutputStream#toByteArray() failed");
			for (i = 0; i < buf.length; i++)
				if (i != buf[i])
					throw new RuntimeException("FastByteArrayOutputStream#toByteArray() failed");

			// A 4-byte array write must append, giving 8 bytes with the values 0 to 7.
			buf = new byte[4];
			for (i = 4; i < 8; i++)
				buf[i - 4] = (byte) i;
			fbos.write(buf, 0, buf.length);
			
			buf = fbos.toByteArray();
			if (buf.length != 8)
				throw new RuntimeException("FastByteArrayOutputStream#toByteArray() failed");
			for (i = 0; i < buf.length; i++)
				if (i != buf[i])
					throw new RuntimeException("FastByteArrayOutputStream#toByteArray() failed");

			InputStream fbis = fbos.getInputStream();

			buf = new byte[3];
			int r = fbis.read(buf, 0, buf.length);
			if (r != buf.length)
				throw new RuntimeException("FastByteArrayInputStream#read() failed");
			for (i = 0; i < buf.length; i++)
				if (i != buf[i])
					throw new RuntimeException("FastByteArrayInputStream#read() failed");

			// After the 3-byte read, the next single byte must be 3.
			if (fbis.read() != 3)
				throw new RuntimeException("FastByteArrayInputStream#read() failed");

			// This asks for 5 bytes when only 4 are left, so the read must return 4 bytes with the
			// values 4 to 7.
			buf = new byte[5];
			if (fbis.read(buf, 0, buf.length) != 4)
				throw new RuntimeException("FastByteArrayInputStream#read() failed");
			for (i = 4; i < 8; i++)
				if (i != buf[i - 4])
					throw new RuntimeException("FastByteArrayInputStream#read() failed");
		} catch (IOException e) {
			throw new RuntimeException("IOException detected!");
		}
	}
}
