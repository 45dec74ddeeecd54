package cytevel.javacore.utils;

import java.io.InputStream;
import java.util.LinkedList;

/*
 * A byte input stream on top of linked list.
 */
public class FastByteArrayInputStream extends InputStream {

	// List of byte arrays
	private LinkedList<byte[]> buffers = new LinkedList<byte[]>();

	// Size of a single buffer
	private int blockSize;

	// Overall size of data
	private int size;

	// Index within overall data
	protected int pos = 0;

	/*
	 * Construct new byte input stream with specified buffers, buffer block size and overall data size in bytes.
	 * 
	 * @param buffers is an initial list of byte arrays.
	 * @param blockSize is a buffer block size.
	 * @param size is an overall data size in bytes.
	 */
	protected FastByteArrayInputStream(LinkedList<byte[]> buffers, int blockSize, int size) {
		this.buffers = buffers;
		this.blockSize = blockSize;
		this.size = size;
	}

	/*
	 * Construct new byte input stream with initial buffer infomation.
	 * 
	 * @param buf is an initial buffer data.
	 * @param count is an initial buffer size.
	 */
	public FastByteArrayInputStream(byte[] buf, int count) {
		// A single buffer holds all of the data, so blockSize equals count and every position
		// falls in block 0.
		buffers.addLast(buf);
		this.blockSize = count;
		this.size = count;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public final int available() {
		// Every block except possibly the last one holds exactly blockSize bytes.
		return size - pos;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public final int read() {
		if (pos >= size)
			return -1;
		// For example, with blockSize 3 and pos 4, the byte is block 1, index 1.
		int blockPos = pos / blockSize;
		byte[] block = buffers.get(blockPos);
		return block[pos++ % blockSize] & 0xff;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public final int read(byte[] buffer, int offset, int length) {
		if (pos >= size)
			return -1;
		// A read is clipped to what remains, so asking for 5 with 4 left returns 4.
		if (pos + length > size)
			length = size - pos;
		
		int blockPos = pos / blockSize;
		int blockIdx = pos % blockSize;
		byte[] block = buffers.get(blockPos);
		
		// This copies block by block and moves to the next block when the current one is used up.
		// A length of 0 copies nothing and returns 0.
		for (int left = length;;) {
			if (blockIdx == blockSize) {
				block = buffers.get(++blockPos);
				blockIdx = 0;
			}
			// This local hides the field and holds the number of bytes taken from the current
			// block.
			int size = blockSize - blockIdx;
			if (left < size)
				size = left;
			System.arraycopy(block, blockIdx, buffer, offset, size);
			offset += size;
			blockIdx += size;
			left -= size;
			if (left <= 0)
				break;
		}

		pos += length;
		return length;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public final long skip(long n) {
		// The skip is clamped to the remaining bytes, and a negative request skips nothing and
		// returns 0.
		if (pos + n > size)
			n = size - pos;
		if (n < 0)
			n = 0;
		else
			pos += n;
		return n;
	}
}
