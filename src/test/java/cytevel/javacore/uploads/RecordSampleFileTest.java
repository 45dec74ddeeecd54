/*
 * Tests two upload files. RecordSampleFile gzips raw PCM and adds its rate, byte order and server
 * id as form fields. PreviewFile sends an MP3 from a start offset. A helper captures the form
 * fields by writing them into an in-memory connection.
 */
package cytevel.javacore.uploads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import cytevel.javacore.http.ClientHttpRequest;
import cytevel.javacore.models.Song;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

public class RecordSampleFileTest {

	/** The form fields that the file adds to an upload. */
	private static String form(final IUploadFile file) throws Exception {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// connect does nothing and getOutputStream returns the buffer, so the request body lands
		// in memory and no network is used.
		final URLConnection connection = new URLConnection(new URL("http://api.musicapp.example/upload")) {
			@Override
			public void connect() {
			}

			@Override
			public OutputStream getOutputStream() {
				return body;
			}
		};
		file.setAdditionalParams(new ClientHttpRequest(connection));
		return body.toString("UTF-8");
	}

	@Test
	public void theSampleGoesUpGzippedWithItsRateAndByteOrder() throws Exception {
		final byte[] pcm = new byte[4000];
		// i * 7 wraps when cast to byte, giving varied bytes, so a gzip round trip that lost or
		// reordered bytes would fail.
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = (byte) (i * 7);
		final RecordSampleFile file = new RecordSampleFile(pcm, 11025, RecordSampleFile.BIG_ENDIAN);
		try (InputStream unzipped = new GZIPInputStream(file.getInputStream())) {
			assertArrayEquals(pcm, unzipped.readAllBytes());
		}

		file.setServerId("sample-1");
		final String form = form(file);
		// Expects the file name raw.gz, a recognize field, the server id, the rate, and B as a
		// field value after the blank line that ends a multipart header.
		for (final String field : new String[] { "raw.gz", "recognize", "sample-1", "11025", "\r\n\r\nB\r\n" })
			assertTrue(field, form.contains(field));
	}

	@Test
	public void aPreviewFromAStartToTheEndSendsTheRestOfTheSong() throws Exception {
		final File mp3 = new File("stubs/music/Quiet Band/Still Water/River.mp3");
		final Song song = new Song("River");
		song.setUrl(mp3.getPath());
		song.setDuration(12000);
		// The song lasts 12000 ms and the preview starts at 5000 ms with a length of 0, which this
		// test expects to mean the rest of the song.
		final PreviewFile file = new PreviewFile(song, 5000, 0);
		final int sent = file.getInputStream().readAllBytes().length;
		file.close();
		assertTrue(String.valueOf(sent), sent > mp3.length() / 3 && sent < mp3.length());
		// The expected length 7 equals (12000 - 5000) / 1000 seconds.
		assertTrue(form(file).contains("name=\"length\"\r\n\r\n7\r\n"));
	}
}
