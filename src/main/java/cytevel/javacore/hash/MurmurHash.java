package cytevel.javacore.hash;

/**
 * This is a very fast, non-cryptographic hash suitable for general hash-based
 * lookup.
 */
public final class MurmurHash

{

    /** Default seed value for the {@link #hash} method. */
	public static final int DEFAULT_SEED = 0x1a2b3c4d;
	
	/**
	 * Hashes bytes in an array.
	 *
	 * @param data The bytes to hash.
	 * @param seed The seed for the hash.
	 * @return The 32 bit hash of the bytes in question.
	 */
	public static int hash(byte[] data, int seed) 
	{ 
		final int m = 0x5bd1e995;
		final int r = 24;
		
		int length = data.length;
		int h = seed ^ length;
		
		int len_4 = length >> 2;
		int i = 0;
		
		while (len_4 > 0)
		{
			// Each 4-byte block is read little-endian; & 0xFF stops Java's signed bytes from
			// sign-extending.
			int k = (data[i + 0] & 0xFF);
			k |= ((data[i + 1] & 0xFF) << 0x8);
			k |= ((data[i + 2] & 0xFF) << 0x10);
			k |= ((data[i + 3] & 0xFF) << 0x18);

			k *= m;
			k ^= k >>> r;
			k *= m;

			h *= m;
			h ^= k;

			i += 4;
			len_4--;
		}

		// handle the last few bytes of the input array
		switch (length & 3)
		{
		// Cases fall through on purpose so all leftover bytes are mixed. An empty array skips both
		// the loop and this switch.
		case 3:
			h ^= (data[i + 2] & 0xFF) << 16;
		case 2:
			h ^= (data[i + 1] & 0xFF) << 8;
		case 1:
			h ^= (data[i + 0] & 0xFF);
			h *= m;
		}

		// Final mixing spreads the last input bits across the whole result.
		h ^= h >>> 13;
		h *= m;
		h ^= h >>> 15;

		return h;
	}
	private MurmurHash() 
    {
		// prevents instantiation
	}


}
