package cytevel.javacore.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/*
 * A byte output stream on top of linked list.
 */
public class FastByteArrayOutputStream extends OutputStream {

	// List of byte arrays; every block except the last is full
	private final LinkedList<byte[]> buffers = new LinkedList<byte[]>();

	// Size of a single buffer
	private final int blockSize;

	// Last block and the number of bytes in it
	private byte[] buffer;
	private int index;

	// Overall size of data
	private int size;

	/*
	 * Construct new byte output stream with specified buffer block size.
	 * 
	 * @param blockSize is a buffer block size.
	 */
	public FastByteArrayOutputStream(int blockSize) {
		this.blockSize = blockSize;
		addBuffer();
	}

	private void addBuffer() {
		buffer = new byte[blockSize];
		buffers.addLast(buffer);
		index = 0;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write(int b) {
		if (index == blockSize)
			addBuffer();
		buffer[index++] = (byte) b;
		size++;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write(byte[] b, int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > b.length)
			throw new IndexOutOfBoundsException();
		while (length > 0) {
			if (index == blockSize)
				addBuffer();
			int n = Math.min(length, blockSize - index);
			System.arraycopy(b, offset, buffer, index, n);
			index += n;
			offset += n;
			length -= n;
			size += n;
		}
	}

	/*
	 * Returns a copy of all data written so far.
	 */
	public byte[] toByteArray() {
		byte[] data = new byte[size];
		int pos = 0;
		for (byte[] block : buffers) {
			int n = Math.min(blockSize, size - pos);
			System.arraycopy(block, 0, data, pos, n);
			pos += n;
		}
		return data;
	}

	/*
	 * Returns a stream over the data written so far; it shares the blocks, so later writes do
	 * not show in it.
	 */
	public InputStream getInputStream() {
		return new FastByteArrayInputStream(buffers, blockSize, size);
	}
}
