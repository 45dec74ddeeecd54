package cytevel.javacore.uploads;

import cytevel.javacore.http.ClientHttpRequest;
import cytevel.javacore.models.Song;
import cytevel.javacore.utils.IOUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Header;

/**
 * Uploads only the byte span of an MP3 that covers a time range given in milliseconds. The span is
 * found by walking the frame headers once in the constructor.
 */
public abstract class AbstractMPEGFile implements IUploadFile {
    protected Song mSong;
    private FileInputStreamWrapper mFileInputStream;
    protected final long mStartMs;
    protected final long mEndMs;

    /**
     * Creates new AbstractMPEGFile.
     * 
     * @param song is a song to upload
     * @param start is the start position.
     * @param end is the end position.
     * @throws IOException
     */
    public AbstractMPEGFile(Song song, long start, long end) throws IOException {
        mSong = song;
        // An end of zero or below skips this check, so a zero end with any start passes.
        if (end > 0 && start > end)
            throw new IllegalArgumentException("use start < end");
        mStartMs = start;
        mEndMs = end;
        long startpos = -1;
        long endpos = -1;
        Bitstream bitstream = null;
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(song.getFileName());
            bitstream = new Bitstream(fin);
            // skip a metadata
            int offset = 0;
            // Offsets count bytes from the start of the file, so the frame walk begins after the
            // ID3v2 tag.
            if (bitstream.getRawID3v2() != null)
                offset = bitstream.getRawID3v2().available();
            double duration = 0;
            // skip to the end of a song
            if (end == 0)
                endpos = fin.getChannel().size();
            // Frames that begin at or before start move startpos forward. For example, with 26 ms
            // frames and start 1000, startpos stops at the frame that begins near 988 ms. Frames
            // up to end then move endpos.
            while (true) {
                Header header = bitstream.readFrame();
                if (header == null)
                    break;
                else if (duration <= start) {
                    startpos = offset;
                    // calculate_framesize leaves out the four header bytes, so they are added
                    // here.
                    offset += header.calculate_framesize() + 4;
                    duration += header.ms_per_frame();
                    bitstream.closeFrame();
                } else if (duration <= end) {
                    endpos = offset;
                    offset += header.calculate_framesize() + 4;
                    duration += header.ms_per_frame();
                    bitstream.closeFrame();
                } else
                    break;
            }
            // When no frame was read, this throws, and UploadFileFactory then falls back to
            // sending the whole file.
            if (startpos == -1)
                throw new IOException("unable to read mpeg file");
            mFileInputStream = new FileInputStreamWrapper(song.getFileName(), startpos, endpos);
        } catch (BitstreamException e) {
            // UploadFileFactory falls back to sending the whole file, as for an unreadable file.
            throw new IOException(e.toString(), e);
        } finally {
            if (bitstream != null)
                try {
                    bitstream.close();
                } catch (BitstreamException e) {
                    e.printStackTrace();
                }
            IOUtil.close(fin);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * cytevel.javacore.uploads.IUploadFile#setAdditionalParams(cytevel.
     * javacore.http.ClientHttpRequest)
     */
    @Override
    public void setAdditionalParams(ClientHttpRequest request) throws IOException {
        // Offset and length are sent as whole seconds. For example, start 1500 and end 31500 give
        // offset 1 and length 30. An end of zero counts to the end of the song.
        request.setParameter(JSON_OFFSET, String.valueOf(mStartMs / 1000));
        request.setParameter(JSON_LENGTH, String.valueOf(((mEndMs == 0 ? mSong.getDuration() : mEndMs) - mStartMs) / 1000));
        request.setParameter(JSON_SONG, mSong.getServerId());
        request.setParameter(JSON_UPLOADID, mSong.getUploadId());
        request.setParameter(JSON_MEDIA_TYPE, "mp3");
    }

    /*
     * (non-Javadoc)
     * @see cytevel.javacore.uploads.IUploadFile#getInputStream()
     */
    @Override
    public InputStream getInputStream() throws IOException {
        return mFileInputStream;
    }

    /*
     * (non-Javadoc)
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        IOUtil.close(mFileInputStream);
    }

    /*
     * This is a private class to read only specified bytes from whole mp3 file.
     */
    private class FileInputStreamWrapper extends FileInputStream {
        private final long mStart;
        private final long mEnd;
        private long mCurrPosition;

        public FileInputStreamWrapper(String filename, long start, long end) throws IOException {
            super(filename);
            mStart = start;
            mEnd = end;
            skip(mStart);
            mCurrPosition = mStart;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int readBytes = -1;
            // Once mEnd is reached, this returns -1 as end of stream.
            if (mCurrPosition < mEnd) {
                int available = (int) (mEnd - mCurrPosition);
                readBytes = super.read(b, off, Math.min(available, len));
                mCurrPosition += readBytes;
            }
            return readBytes;
        }

    }
}
