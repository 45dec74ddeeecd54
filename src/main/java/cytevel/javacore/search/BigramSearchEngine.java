/*
 * Indexes names as character bigrams in one append-only byte stream and ranks stored ids by how
 * well a query's bigrams match theirs. addString and writeBigrams append one record per id.
 * matches replays the whole stream from the start, passes records hidden by removal to
 * skipBigrams, and scores the rest with getMatchWeight and its helpers. The bigram-to-short map is
 * shared by writing and querying, so equal character pairs get the same index on both sides. The
 * public add, update, remove and match methods are synchronized on the engine.
 */
package cytevel.javacore.search;

import cytevel.javacore.models.IModel;
import cytevel.javacore.utils.FastByteArrayOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public final class BigramSearchEngine extends SearchEngine {
    /**
     * Passed as the page size of the byte buffer that holds all records.
     */
    private static final int BYTE_STREAM_PAGE_SIZE = 32 * 1024;

    private static final int BIGRAM_COUNT_WEIGHT = 1025 + 8;
    private static final int BIGRAM_DISTANCE_WEIGHT = 3;
    private static final int BIGRAM_EXPR_LENGTH = 7;
    private static final int BIGRAM_MATCHED_WORD = 2;
    
    /**
     * Minimum number of matched bigrams, indexed by the query word's bigram count, used by
     * getMatchLimit when the stored-word rule does not apply; counts of 11 or more use 8.
     */
    private static final int[] errors = new int[]{0, 1, 1, 1, 2, 3, 4, 4, 5, 6, 7};

    /**
     * Gives each packed character pair the next free index in first-seen order, e.g. 0 for the
     * first pair ever seen and 1 for the next new one; stored records hold these shorts, so
     * entries must never be removed or renumbered or older records would decode to other pairs.
     */
    private HashMap<Integer, Short> mBigramIndexes = new HashMap<Integer, Short>();
    /**
     * Maps an id to the stream size when it was removed; its records written before that stay in
     * the stream and are skipped when read, while a record added later under the id is found.
     */
    HashMap<Integer, Integer> mBigramsRemoved = new HashMap<Integer, Integer>();

    /**
     * Holds every record back to back, each an int id followed by the word and bigram counts
     * written by writeBigrams; nothing is ever deleted from it.
     */
    FastByteArrayOutputStream mBigramsOutputStream = new FastByteArrayOutputStream(BYTE_STREAM_PAGE_SIZE);
    /**
     * All writes go through this wrapper, so its size() is the stream length that matches and the
     * removal marks use as record offsets.
     */
    DataOutputStream mBigramsDataOutputStream = new DataOutputStream(mBigramsOutputStream);

    public BigramSearchEngine(int type) {
    	super(type);	
    }

    @Override
	public synchronized <T extends IModel> void addString(Collection<T> items) throws IOException {
		// Each item becomes one record of its id and the bigrams of its name, in collection order.
		for (T e : items) {
    		mBigramsDataOutputStream.writeInt(e.getId());
    		writeBigrams(e.getName(), true);
    	}
    }

    @Override
	public synchronized void addString(int id, String string) throws IOException {
    	mBigramsDataOutputStream.writeInt(id);
    	writeBigrams(string, true);
    }
    
    @Override
	public synchronized void updateString(int oldId, int newId, String string) throws IOException {
    	// The old record stays in the stream and is hidden by id and position; the new one is
    	// appended after it, so it is found even under the same id.
    	mBigramsRemoved.put(oldId, mBigramsDataOutputStream.size());
    	addString(newId, string);
    }
    
    @Override
	public synchronized void removeString(int id) {
    	// Nothing is erased; the current length becomes a cutoff, so matches skips every record of
    	// this id written so far but not one written later.
    	mBigramsRemoved.put(id, mBigramsDataOutputStream.size());
    }
    
    private String[] tokenize(String string, boolean lengthConstrained) {
    	// Trimming before splitting on runs of whitespace means no token is empty.
    	String query = string.trim().toLowerCase();
        String[] tokens;
        if(query.length() == 0)
            tokens = new String[0];
        else {
            tokens = query.split("\\s+");
            // Only stored names are shortened: a token over eight characters keeps its first half,
            // e.g. "wonderful" (9 characters) keeps "wond".
            if(lengthConstrained)
            for(int i = 0; i < tokens.length; i++)
                if(tokens[i].length() > 8)
                    tokens[i] = tokens[i].substring(0, tokens[i].length() / 2);
        }
        return tokens;
    }
    
    private void writeBigrams(String string, boolean lengthConstrained) throws IOException {
    	String[] tokens = tokenize(string, lengthConstrained);
        // Both counts are capped at 127 because they are written as single bytes and read back
        // with the signed readByte, where 128 would come back as -128; words past the 127th are
        // not stored.
        int wnum = Math.min(tokens.length, 127);
        mBigramsDataOutputStream.writeByte(wnum);
        for (int j = 0; j < wnum; j++) {
        	// A one-character token has zero bigrams and is still recorded as an empty word.
        	int bnum = Math.min(tokens[j].length() - 1, 127);
        	mBigramsDataOutputStream.writeByte(bnum);
            for (int i = 0; i < bnum; i++)
            {
                Integer bigramCode = convert(tokens[j].charAt(i), tokens[j].charAt(i + 1));
                if (!mBigramIndexes.containsKey(bigramCode)) {
                	// Uses the same first-seen numbering as generateBigrams, so stored and query
                	// indexes agree.
                	mBigramIndexes.put(bigramCode, (short) mBigramIndexes.size());
                }
                mBigramsDataOutputStream.writeShort(mBigramIndexes.get(bigramCode));
            }
        }
    }
    
    /**
     * Reads one record's body in the layout writeBigrams wrote, after its id has been read.
     */
    private short[][] readBigrams(DataInputStream dis) throws IOException {
    	int wnum = dis.readByte();
    	short[][] bigrams = new short[wnum][];
        for (int j = 0; j < wnum; j++) {
        	int bnum = dis.readByte();
            short[] word = new short[bnum];
            for (int i = 0; i < bnum; i++) {
            	word[i] = dis.readShort();
            }
            bigrams[j] = word;
        }
        return bigrams;
    }
    
    /**
     * Moves past one record's body without building arrays and returns the bytes consumed, one per
     * count byte plus two per bigram; a short skip means the stream ended mid-record.
     */
    private int skipBigrams(DataInputStream dis) throws IOException {
    	int result = 1;
    	int wnum = dis.readByte();
        for (int j = 0; j < wnum; j++) {
        	int bnum = dis.readByte();
        	result ++;
        	int wordBytes = bnum * 2; 
            if (dis.skipBytes(wordBytes) != wordBytes) {
            	throw new IOException();
            }
            result += wordBytes;
        }
        return result;
    }

    /**
     * Builds the query's bigram arrays in the stored layout without writing to the stream, though
     * unseen pairs are still added to the shared index map.
     */
    private short[][] generateBigrams(String string, boolean lengthConstrained) {
    	String[] tokens = tokenize(string, lengthConstrained);
        short[][] unsortedBigrams = new short[tokens.length][];

        for (int j = 0; j < tokens.length; j++) {
        	String token = tokens[j];
        	short[] unsortedWord = new short[token.length() - 1];
	        for (int i = 0; i < token.length() - 1; i++)
	        {
	            Integer bigramCode = convert(token.charAt(i), token.charAt(i + 1));
	            if (!mBigramIndexes.containsKey(bigramCode)) {
	            	mBigramIndexes.put(bigramCode, (short) mBigramIndexes.size());
	            }
	            unsortedWord[i] = mBigramIndexes.get(bigramCode);
	        }
	        unsortedBigrams[j] = unsortedWord;
        }
        return unsortedBigrams;
    }

    @Override
    public synchronized Collection<SearchManager.MatchPair> matches(String expr) {
    	// Returns null, not an empty list, for expressions under two characters, so callers must
    	// check the length first.
    	if (expr.length() < 2) {
    		return null;
    	}
		ArrayList<SearchManager.MatchPair> matchingKeys = new ArrayList<SearchManager.MatchPair>();
		
		// Query words are not shortened, so a long query word has more bigrams than the stored
		// half-word it is compared with.
		short[][] pattern = generateBigrams(expr, false);
		
		InputStream bis = mBigramsOutputStream.getInputStream();
		DataInputStream bdis = new DataInputStream(bis);
		
		int id;
		int matchWeight;
		// Subtracting the unread byte count from this total gives the byte position where each
		// record starts.
		int size = mBigramsDataOutputStream.size();
		
		try {
			while (bis.available() > 0) {
				int offset = size - bis.available();
				id = bdis.readInt();
				// A record is hidden only if it starts before the position recorded at removal, so
				// a record added again after removal stays visible.
				if (mBigramsRemoved.containsKey(id) && offset < mBigramsRemoved.get(id)) {
					skipBigrams(bdis);
					continue;
				}
				matchWeight = getMatchWeight(pattern, readBigrams(bdis));
				// Weights of zero or less are dropped: -1 marks a query word with no match, and a
				// query made only of single characters matches no bigrams and scores at most 0.
				if (matchWeight > 0) {
					SearchManager.MatchPair mp = new SearchManager.MatchPair();
					mp.id = id;
					mp.weight = matchWeight;
					mp.type = getType();
					matchingKeys.add(mp);
				}
			}
		} catch (IOException e) {
			// stop reading and keep the matches found so far
		}
		
		// Orders the list from highest weight to lowest.
		Collections.sort(matchingKeys, new Comparator<SearchManager.MatchPair>() {
			@Override
			public int compare(SearchManager.MatchPair o1, SearchManager.MatchPair o2) {
				return o2.weight - o1.weight;
			}
		});
		
		return matchingKeys;
	}

    /*
     * Counts the bigrams of bigram1 found in bigram2 and stores them in intersection.
     */
    private int getMatchedBigramsCount(short[] bigram1, short[] bigram2, short[] intersection) {
        int c = 0;
        for (int i = 0; i < bigram1.length; ++i) {
            // j starts at i, so a query bigram matches only stored bigrams at the same or a later
            // position; e.g. query [x,y] against stored [y,x] counts 1, since y at query position
            // 1 cannot match stored position 0.
            for (int j = i; j < bigram2.length; ++j) {
                if (bigram1[i] == bigram2[j])
                    intersection[c++] = bigram1[i];
            }
        }
        return c;
    }

    /*
     * Sums the index gaps between successive positions of the matched bigrams in pattern.
     */
    private int getMatchedBigramsDistance(short[] matched, short[] pattern) {
        int c = 0;
        int last_index = -1;
        // Every occurrence of each matched bigram in the stored word adds its offset from the
        // previous occurrence found, e.g. matched [a,b] in stored [a,c,b] gives 2; a step back to
        // an earlier position adds a negative amount.
        for (int i = 0; i < matched.length; ++i) {
            for (int j = 0; j < pattern.length; ++j)
            {
                if (matched[i] == pattern[j]) {
                    if (last_index != -1) {
                        c += (j - last_index);
                    }
                    last_index = j;
                }
            }
        }
        return c;
    }

    /**
     * Every query word must match some stored word, else -1 drops the record. The first stored
     * word reaching the limit is taken. E.g. query "ab" against stored "ab": count=1, distance=0,
     * length=1, matchedWord=0, so 1033 - 7 = 1026.
     */
    private int getMatchWeight(short[][] p, short[][] o) {
        int count = 0, distance = 0, length = 0, matchedWord = 0;
        int pl = p.length, ol = o.length;
        for (int I = 0; I < pl; I++)
        {
            boolean matched = false;
            for (int J = 0; J < ol; J++)
            {
                // A query word with no bigrams gets limit errors[0]=0 and so matches the first
                // stored word of any record that has words, while a record with no words fails
                // every query word.
                int c_limit = getMatchLimit(p[I], o[J]);
                // Each bigram of the query word can match each later one of the stored word.
                short[] matched_bigrams = new short[p[I].length * o[J].length];
                int cur_count = getMatchedBigramsCount(p[I], o[J], matched_bigrams);
                if (cur_count < c_limit)
                    continue;
                count += cur_count;
                distance += getMatchedBigramsDistance(Arrays.copyOf(matched_bigrams, cur_count), o[J]);
                length += o[J].length;
                matched = true;
                // Overwritten for each query word, so only the stored word matched by the last
                // query word sets this penalty.
                matchedWord = J;
                break;
            }
            if (!matched)
                return -1;
        }
        // length penalises long stored words, matchedWord penalises matches on later words.
        return BIGRAM_COUNT_WEIGHT * count + BIGRAM_DISTANCE_WEIGHT * distance - BIGRAM_EXPR_LENGTH * length - BIGRAM_MATCHED_WORD * matchedWord;
    }
    
    /**
     * Puts the left char in the high 16 bits and the right char in the low 16, so each ordered
     * pair gets its own key.
     */
    private int convert(char left, char right) {
      int result = 0;
      result |= left;
      result = (result << 16) | right;
      return result;
    }
    
    /**
     * A stored word with at least two bigrams and no more than the query word has must match all
     * but one of them; otherwise the errors table gives the minimum. E.g. query "hello" (4
     * bigrams) against "help" (3) needs 2, and query "he" (1) against "hello" needs errors[1]=1.
     */
    private int getMatchLimit(short[] p, short[] o) {
        if (o.length > 1 && o.length <= p.length)
            return o.length - 1;
        return p.length < errors.length ? errors[p.length] : 8;
    }
}
