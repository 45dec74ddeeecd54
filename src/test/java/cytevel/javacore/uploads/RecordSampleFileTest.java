package cytevel.javacore.uploads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import cytevel.javacore.http.ClientHttpRequest;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class RecordSampleFileTest {

	@Test
	public void theSampleGoesUpGzippedWithItsRateAndByteOrder() throws Exception {
		final byte[] pcm = new byte[4000];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7);
		final RecordSampleFile file = new RecordSampleFile(pcm, 11025, RecordSampleFile.BIG_ENDIAN);
		try (InputStream unzipped = new GZIPInputStream(file.getInputStream())) {
			assertArrayEquals(pcm, unzipped.readAllBytes());
		}

		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		final URLConnection connection = new URLConnection(new URL("http://api.musicapp.example/upload")) {
			@Override
			public void connect() {
			}

			@Override
			public OutputStream getOutputStream() {
				return body;
			}
		};
		file.setServerId("sample-1");
		file.setAdditionalParams(new ClientHttpRequest(connection));
		final String form = body.toString("UTF-8");
		for (final String field : new String[] { "raw.gz", "recognize", "sample-1", "11025", "\r\n\r\nB\r\n" })
			assertTrue(field, form.contains(field));
	}
}
