/*
 * Uploads recorded raw audio for recognition. The caller's bytes are gzip-compressed in memory
 * when the object is built, and the compressed bytes are then served as the upload stream. The
 * request says the media is "raw.gz" and passes the sample frequency and byte order, so the server
 * can read the samples. setServerId must be called before setAdditionalParams for the song field
 * to hold a value.
 */
package cytevel.javacore.uploads;

import cytevel.javacore.http.ClientHttpRequest;
import cytevel.javacore.utils.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

public class RecordSampleFile implements IUploadFile {
    /**
     * One of these two codes is expected as the endian argument and is sent unchanged as the
     * endian field.
     */
    public static final String BIG_ENDIAN = "B";
    public static final String LITTLE_ENDIAN = "L";

    private String mServerId;
    private final InputStream mFileInputStream;
    private final int mFrequency;
    private final String mEndian;

    /**
     * The compression runs right here, so the whole input and its compressed copy are both held in
     * memory until the object is dropped.
     */
    public RecordSampleFile(byte[] inputBytes, int frequncy, String endian) {
        mFileInputStream = new GZIPStreamWrapper(inputBytes);
        mFrequency = frequncy;
        mEndian = endian;
    }

    /**
     * (non-Javadoc)
     *
     * @see cytevel.javacore.uploads.IUploadFile#getInputStream()
     */
    @Override
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    /**
     * (non-Javadoc)
     *
     * @see cytevel.javacore.uploads.IUploadFile#setAdditionalParams(
     * cytevel.javacore.http.ClientHttpRequest)
     */
    @Override
    public void setAdditionalParams(ClientHttpRequest request) throws IOException {

        request.setParameter(JSON_MEDIA_TYPE, "raw.gz");
        request.setParameter(JSON_ACTION, "recognize");
        // This is null until setServerId has been called.
        request.setParameter(JSON_SONG, getServerId());
        request.setParameter(JSON_FREQUENCY, mFrequency);
        request.setParameter(JSON_ENDIAN, mEndian);
    }

    public void setServerId(String serverid) {
        mServerId = serverid;
    }

    public String getServerId() {
        return mServerId;
    }

    /**
     * (non-Javadoc)
     *
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        mFileInputStream.close();
    }

    /**
     * An InputStream over the gzip output of the given bytes. The bytes are compressed once, up
     * front, and every read is handed to a ByteArrayInputStream built from the result.
     */
    private class GZIPStreamWrapper extends InputStream {

        ByteArrayInputStream mByteArrayInputStream;

        /**
         * @param bytes are the raw bytes to compress.
         */
        public GZIPStreamWrapper(byte[] bytes) {
            ByteArrayOutputStream byteArrayOutputStream;
            GZIPOutputStream gzipOutStrem = null;
            try {
                byteArrayOutputStream = new ByteArrayOutputStream();
                gzipOutStrem = new GZIPOutputStream(byteArrayOutputStream);
                gzipOutStrem.write(bytes);
                // complete the gzip stream before taking its bytes
                gzipOutStrem.finish();
                mByteArrayInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } catch (IOException e) {
                // do nothing
            } finally {
                // Runs after finish(), so the compressed bytes are already copied out by the time
                // the gzip stream is closed.
                IOUtil.close(gzipOutStrem);
            }
        }

        /**
         * (non-Javadoc)
         *
         * @see java.io.InputStream#read()
         */
        @Override
        public int read() throws IOException {
            // If compression threw, the buffer is null and both read methods report end of stream
            // at once, so the stream acts as an empty one.
            return mByteArrayInputStream != null ? mByteArrayInputStream.read() : -1;
        }

        /**
         * (non-Javadoc)
         *
         * @see java.io.InputStream#read(byte[], int, int)
         */
        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return mByteArrayInputStream != null ? mByteArrayInputStream.read(b, off, len) : -1;
        }
    }

}
