/*
 * Picks the next song by moving between moods, where each mood holds a list of song ids and a map
 * of distances to other moods. Each play or skip of the current song adjusts per-mood weights and
 * a short skip history. The next mood is then chosen near to or far from the current one,
 * depending on how much was skipped lately, and the best-weighted mood in that band is preferred.
 * Songs of the chosen mood are queued in shuffled order and fetched one at a time through the task
 * manager, and each fetched song becomes the current one. One of the two init methods must run
 * before any other call, because they create the weights, histories, queue and random source.
 */
package cytevel.javacore.shuffle;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.logger.Log;
import cytevel.javacore.managers.FileManager;
import cytevel.javacore.models.Song;
import cytevel.javacore.properties.JCProperties;
import cytevel.javacore.tasks.AbstractStoppableTask;
import cytevel.javacore.utils.IOUtil;
import cytevel.javacore.utils.PSPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public final class CytevelGenerator implements NextSongGenerator, Serializable{

	private static final long serialVersionUID = 9044612513851297971L;

	private static final String TAG = "CytevelGenerator";

	/**
	 * The skip history holds at most this many entries; skipHeat weights them 1, 2, 3 from oldest
	 * to newest, so its sum ranges from 0 to 6.
	 */
	private static final int SKIP_HISTORY_MAX_SIZE = 3;
	/**
	 * Bounds for the deviation that chooseMood takes as a percentage of distance groups to check;
	 * randomNumber draws from 30 up to 49.
	 */
	private static final int MIN_MOOD_DISTANCE_DEVIATION = 30;
	private static final int MAX_MOOD_DISTANCE_DEVIATION = 50;
	/**
	 * A skip lowers each mood holding the song by 5 and a play raises it by 1, before every weight
	 * decays and is clamped to the MIN_WEIGHT..MAX_WEIGHT range.
	 */
	private static final float WEIGHT_STEP_SKIPPED = 5;
	private static final float WEIGHT_STEP_PLAYED = 1;
	private static final float MAX_WEIGHT = 100;
	private static final float MIN_WEIGHT = -100;
	/**
	 * Values stored in mSkipHistory; a play counts toward skipHeat's sum and a skip adds nothing.
	 */
	private static final int SKIPPED = 0;
	private static final int PLAYED = 1;
	private static final int MOOD_NULL = -1;
	private static final Integer SONG_NULL = -1;

	/**
	 * The index in this list is the mood id; each pair holds that mood's distances to other moods,
	 * keyed by mood index, and the song ids of the mood. An empty list makes the generator invalid
	 * and makes every getNextSong answer null.
	 */
	private List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> mServerMoodMap = new LinkedList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>();
	private MoodHistory mMoodHistory;
	/**
	 * Oldest entry first.
	 */
	private LinkedList<Integer> mSkipHistory;
	/**
	 * Shuffled ids of the current mood still to play; getNextSong takes from the front and refills
	 * the queue when it is empty.
	 */
	private ArrayList<Integer> mSongFeeder;

	/**
	 * One weight per mood index, kept between -100 and 100 by updateMoodsWeights.
	 */
	private float[] mMoodsWeights;

	private int mCurrentMood = MOOD_NULL;

	private Song mCurrentSong;

	private Random mRandomGenerator;

	private JavaCore mJavaCore;

	protected CytevelGenerator(){
	}

	/**
	 * The map is set before initComponents, because the arrays built there are sized from it.
	 */
	public synchronized void initShuffleServerMoodMap(List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> serverMoodMap, JavaCore javaCore){
		mJavaCore = javaCore;
		mServerMoodMap = serverMoodMap;
		initComponents();
	}

	/**
	 * If the file can't be read the map stays as it was, so an empty map leaves isValid false.
	 */
	public synchronized void initShuffleFromFile(JavaCore javaCore){
		mJavaCore = javaCore;
		loadMoodmap(javaCore);
		initComponents();
	}

	@Override
	public boolean isValid() {
		return !mServerMoodMap.isEmpty();
	}

	/**
	 * Resets all listening state for the current map; the mood history's capacity equals the
	 * number of moods. Ends by fetching a first song asynchronously.
	 */
	protected void initComponents(){
		mSkipHistory = new LinkedList<Integer>();
		mCurrentMood = MOOD_NULL;

		mMoodsWeights = new float[mServerMoodMap.size()];
		Arrays.fill(mMoodsWeights, 0);

		mMoodHistory = new MoodHistory(mServerMoodMap.size());
		mSongFeeder = new ArrayList<Integer>();
		mRandomGenerator = new Random(System.currentTimeMillis()); 

		initCurrentSong();
	}

	/**
	 * The empty listener matters only through SetCurrentSongListener, which stores the fetched
	 * song as current.
	 */
	private void initCurrentSong(){
		getNextSong(false, new SetCurrentSongListener(new SongFetchedListener() {
			@Override
			public void onSongReady(Song song) {
			}
		}));
	}

	/**
	 * Builds a fixed list with the given song first, followed by the other songs of the first mood
	 * containing it, in shuffled order. Example: song 7 in mood 2 with songs [3, 7, 9] gives [7,
	 * 9, 3] or [7, 3, 9].
	 */
	protected NextSongGenerator getGeneratorForSong(Song song) {
		int mood = MOOD_NULL;
		for (int i = 0, c =   mServerMoodMap.size(); i < c; i++){
			if (mServerMoodMap.get(i).getSecond().contains(song.getId())){
				mood = i;
				break;
			}
			if (mood != MOOD_NULL){
				break;
			}
		}
		
		// If no mood holds the song, the current mood is kept; with none, the song plays alone.
		if (mood != MOOD_NULL){
			mCurrentMood = mood;
		}
		
		List<Integer> songList = mCurrentMood != MOOD_NULL ? mServerMoodMap.get(mCurrentMood).getSecond() : new ArrayList<Integer>();
		// Shuffles the mood's stored song list itself, since songList refers to it, so later reads
		// of this mood see the new order.
		Collections.shuffle(songList);
		
		ArrayList<Song> songs = new ArrayList<Song>();
		songs.add(song);
		
		for(Integer id : songList){
			if (!id.equals(song.getId())){
				songs.add(new Song(id));
			}
		}
		// Passing false for randomize keeps the given song at index 0.
		return new FetchNextSongListGenerator(songs,false, "smart shuffle", mJavaCore);
	}

	public interface OnSimilarSongsListener{
		public void onReady(Song[] songList);
	}

	/**
	 * Looks each id up in the song table on the task manager's thread. Ids that match nothing or
	 * fail with an SQL error stay null in the array, and the listener is called once after all
	 * lookups.
	 */
	private class GetSimilarSongsTask extends AbstractStoppableTask {

		int[] mSongIds;
		OnSimilarSongsListener mListener;

		public GetSimilarSongsTask(JavaCore javaCore, int[] ids, OnSimilarSongsListener listener) {
			super(javaCore);
			mSongIds = ids;			
			mListener = listener;
		}

		@Override
		public void cancel() {
		}

		@Override
		public void execute() {
			Song[] songs = new Song[mSongIds.length];

			for (int i = 0, c = songs.length; i < c; i++){
				try {
					ArrayList<Song> s = getDataBaseAdapter().getSongAdapter().select(String.format("%s = %d", "song_id", mSongIds[i]), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
					if (s.size() > 0){
						songs[i]  = s.get(0);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			mListener.onReady(songs);
		}

		@Override
		protected boolean isConnectionNeeded() {
			return false;
		}

	}

	/**
	 * Takes the first two ids of the current mood in stored order, skipping the current song, and
	 * looks them up in the background. Without a current mood no task runs and the listener is
	 * never called.
	 */
	public void getSimilarSongs(OnSimilarSongsListener listener){
		int[] songs = new int [2];

		if (mCurrentMood != MOOD_NULL) {
			List<Integer> songList = mServerMoodMap.get(mCurrentMood).getSecond();
			int fetchedSongs = 0;
			for (Integer songId : songList) {
				if (mCurrentSong != null && songId.equals(mCurrentSong.getId())){
					continue;
				}
				songs[fetchedSongs++] = songId;
				if (fetchedSongs >= songs.length){
					break;
				}
			}
			mJavaCore.getTaskManager().execute(new GetSimilarSongsTask(mJavaCore, songs, listener));
		}
	}

	/**
	 * Wraps each fetch so the song is recorded as current before the caller hears of it;
	 * getNextSong and setCurrentSong rely on this when updating weights for the outgoing song.
	 */
	private class SetCurrentSongListener implements NextSongGenerator.SongFetchedListener {
		private NextSongGenerator.SongFetchedListener mListener;

		public SetCurrentSongListener(NextSongGenerator.SongFetchedListener listener) {
			mListener = listener;
		}

		@Override
		public void onSongReady(Song song) {
			Log.i(TAG, "Song fetched : " + song);
			mCurrentSong = song;
			mListener.onSongReady(song);
		}
	};

	private enum MoodDistance {
		Near, Medium, Far;
	}

	/**
	 * Sums the history from newest to oldest with weights 3, 2 and 1, where only plays count.
	 * Example, oldest first: [PLAYED, SKIPPED, SKIPPED] gives 1, so Far; [SKIPPED, PLAYED,
	 * SKIPPED] gives 2, so Medium; a play as the newest entry gives at least 3, so Near. An empty
	 * history gives 0, so Far.
	 */
	private MoodDistance skipHeat(){
		MoodDistance distance = MoodDistance.Far;
		int weightsSum = 0;
		int weight = SKIP_HISTORY_MAX_SIZE;
		for (int i = mSkipHistory.size(); i > 0 ;i--, weight-- ){
			weightsSum += mSkipHistory.get(i-1) * weight;				
		}

		if (weightsSum <= 1) {
			distance = MoodDistance.Far;
		} else if (weightsSum == 2) {
			distance = MoodDistance.Medium;
		} else {
			distance = MoodDistance.Near;
		}
		return distance;
	}

	/**
	 * Fills the target list with every song except the excluded id, then shuffles it with the
	 * shared random source. Each Integer is unboxed to compare with the long, so SONG_NULL (-1)
	 * excludes only a song whose id is -1.
	 */
	private void randomize(ArrayList<Integer> songsRandomized, List<Integer> songs, long excludedSongId) {
		songsRandomized.clear();
		for (Integer song : songs) {
			if (song != excludedSongId){
				songsRandomized.add(song);
			}
		}
		Collections.shuffle(songsRandomized, mRandomGenerator);
	}

	/**
	 * Groups moods by equal distance in ascending order, then checks a window of these groups
	 * sized by the deviation percent: the farthest groups for Far, the middle ones for Medium, the
	 * nearest for Near. Among the moods in the window the highest getMoodWeight wins, and ties are
	 * broken at random.
	 */
	private int chooseMood(List<PSPair<Float, Integer>> sortedDistances, MoodDistance distance, int deviation) {
		int mood;

		if (sortedDistances.isEmpty()) { // choose the most weighted of up to 3 random moods
			LinkedList<PSPair<Float, Integer>> randomMoods = new LinkedList<PSPair<Float, Integer>>();

			// Draws can repeat, and a draw equal to the current mood is dropped, so the list ends
			// with zero to three entries.
			for (int i = 0; i < 3; i++) {
				mood = mRandomGenerator.nextInt(mServerMoodMap.size());
				if (mood != mCurrentMood) {
					float weight = getMoodWeight(mood);
					PSPair<Float, Integer> pair = new PSPair<Float, Integer>(weight, mood);
					randomMoods.add(pair);
				}
			}
			Collections.sort(randomMoods);

			// Empty only when all three draws hit the current mood; this last draw may return it.
			if (randomMoods.isEmpty()) {
				mood = mRandomGenerator.nextInt(mServerMoodMap.size()); // last try
			} else {
				// getLast takes the greatest pair under PSPair's ordering after the sort.
				mood = randomMoods.getLast().getSecond();
			}
		} else {
			TreeMap<Float, LinkedList<Integer>> equalSortedDistances = new TreeMap<Float, LinkedList<Integer>>();
			LinkedList<Integer> moods; 
			for (PSPair<Float,Integer> p : sortedDistances) {
				float dist = p.getFirst();
				mood = p.getSecond();
				moods = equalSortedDistances.get(dist);
				if (moods == null) {
					moods = new LinkedList<Integer>();
					equalSortedDistances.put(dist, moods);
				}
				moods.add(mood);
			}

			// Counts distinct distance values, not moods. Example: 10 groups at deviation 40 gives
			// 4 groups to check, starting at index 6 for Far, 5 - 2 = 3 for Medium and 0 for Near.
			int relationsCount = equalSortedDistances.size();
			float relationsToCheck = (float) (relationsCount * deviation / 100.0);
			int relationsToCheckCount = Math.round(relationsToCheck);
			// At least one group is always checked, even when rounding gives zero, as with 2
			// groups at 20 percent.
			if (relationsToCheckCount == 0) {
				relationsToCheckCount = 1;
			}

			int startIndex;

			switch (distance) {
			case Far:
				startIndex = relationsCount - relationsToCheckCount;
				break;
			case Medium:
				int relationsMiddle = relationsCount/2;
				int relationsToCheckHalfCount = relationsToCheckCount/2;
				startIndex = relationsMiddle - relationsToCheckHalfCount;
				break;
			default: // strategy for MoodDistance.Near
				startIndex = 0;
			}

			LinkedList<Integer> moodsWithEqualWeights = new LinkedList<Integer>();
			float currentWeight = 0, weight = 0;
			LinkedList<Integer>[] moodsArray = new LinkedList[relationsCount];
			LinkedList<Integer>[] moodValues = equalSortedDistances.values().toArray(moodsArray);
			for (int i = startIndex; relationsToCheckCount > 0 ; relationsToCheckCount--,i++) {
				for (Integer integer : moodValues[i]) {
					mood = integer;
					weight = getMoodWeight(mood);
					if (moodsWithEqualWeights.isEmpty()) {
						moodsWithEqualWeights.addLast(mood);
						currentWeight = weight;
					} else if (weight > currentWeight) {
						moodsWithEqualWeights.clear();
						moodsWithEqualWeights.addLast(mood);
						currentWeight = weight;
					} else if (weight == currentWeight) {
						moodsWithEqualWeights.addLast(mood);
					}
				}
			}
			Collections.shuffle(moodsWithEqualWeights, mRandomGenerator);

			mood = moodsWithEqualWeights.getFirst();
			// A Far pick already present at least twice in the mood history is replaced by the
			// mood with the highest weight overall. The loop compares against the running pick, so
			// it ends on the first index holding the top weight, or keeps the pick if it already
			// holds that weight.
			if (distance == MoodDistance.Far && mMoodHistory.getMoodCountInHistory(mood) >= 2) {
				for (int i = 0, c = mServerMoodMap.size(); i < c; i++) {
					if (getMoodWeight(i) > getMoodWeight(mood)) {
						mood = i;
					}
				}
			}
		}
		return mood;
	}

	/**
	 * Returns a value from min inclusive to max exclusive; max must exceed min or nextInt throws.
	 */
	public int randomNumber(int min, int max){
		int r = mRandomGenerator.nextInt(max-min);
		return min+r;
	}

	/**
	 * Returns a random mood when none is current; otherwise turns the current mood's distance map
	 * into (distance, mood) pairs and hands them to chooseMood with the skip-based distance band
	 * and a fresh deviation.
	 */
	int getNextMood(){
		int mood = mRandomGenerator.nextInt(mServerMoodMap.size());
		if (mCurrentMood == MOOD_NULL){
			return mood;
		}

		MoodDistance moodDistance = skipHeat();		
		PSPair<HashMap<Integer, Float>, ArrayList<Integer>> moodPair = mServerMoodMap.get(mCurrentMood);


		HashMap<Integer, Float> moodDistances = moodPair.getFirst();
		ArrayList<PSPair<Float, Integer>> sortedDistances = new ArrayList<PSPair<Float, Integer>>();
		PSPair<Float, Integer> pair; 
		Set<Map.Entry<Integer,Float>> set = moodDistances.entrySet();
		for (Map.Entry<Integer, Float> e : set) {
			pair = new PSPair<Float, Integer>(e.getValue(), e.getKey());
			sortedDistances.add(pair);
		}
		Collections.sort(sortedDistances);

		int moodDistanceDeviation = randomNumber(MIN_MOOD_DISTANCE_DEVIATION, MAX_MOOD_DISTANCE_DEVIATION);
		mood = chooseMood(sortedDistances, moodDistance, moodDistanceDeviation);

		return mood;
	}

	/**
	 * The history factor scales positive weights down and pushes negative ones further below zero,
	 * so a recently heard mood loses appeal either way. Example: weight 5 at history position 0
	 * gives 5 × 0.01 = 0.05, while weight -5 there gives -5 / 0.01 = -500.
	 */
	private float getMoodWeight(int mood) {
		float weight = mMoodsWeights[mood]; 
		float history = getHistoryBasedProbability(mood);
		return weight > 0 ? weight*history : weight/history;
	}

	/**
	 * Gives 1 for moods absent from the history; otherwise 1 - 0.99 × 0.9^position, which is 0.01
	 * for the newest entry and 0.109 for the next, rising toward 1 with age. It never reaches
	 * zero, so the division in getMoodWeight is defined.
	 */
	private float getHistoryBasedProbability(int mood) {
		float result = 1f; 
		int historyPosition = mMoodHistory.getHistoryPosition(mood);
		if (historyPosition >= 0) {
			result = (float) (1 - 0.99*Math.pow(0.9, historyPosition));
		}
		return result;
	}

	/**
	 * Adjusts every mood containing the song, since a song may belong to several, then decays all
	 * weights. Example: a mood at 0 that is played goes to 1, then 1 / 1.1 + 0.1 ≈ 1.009; one that
	 * is skipped goes to -5, then ≈ -4.445. Without new input each weight drifts toward 1.1, the
	 * fixed point of w / 1.1 + 0.1.
	 */
	private void updateMoodsWeights(long currentSongId, boolean didSkip){
		int i, c;
		for (i = 0, c = mServerMoodMap.size() ; i < c; i++){
			ArrayList<Integer> songs = mServerMoodMap.get(i).getSecond();
			if (songs.contains((int) currentSongId)){
				mMoodsWeights[i] = didSkip ? mMoodsWeights[i] - WEIGHT_STEP_SKIPPED : mMoodsWeights[i] + WEIGHT_STEP_PLAYED;
			}
		}

		for (i = 0; i < mMoodsWeights.length; i++){
			mMoodsWeights[i] = mMoodsWeights[i] / 1.1f + 0.1f;

			if(mMoodsWeights[i] > MAX_WEIGHT){
				mMoodsWeights[i] = MAX_WEIGHT;
			}

			if(mMoodsWeights[i] < MIN_WEIGHT){
				mMoodsWeights[i] = MIN_WEIGHT;
			}

		}
	}

	/**
	 * Records a skip or a play in the skip history, dropping the oldest
	 * entry when the history is full
	 * 
	 * @param didSkip
	 */
	void updateSkipHistory(boolean didSkip) {
		if (mSkipHistory.size() >= SKIP_HISTORY_MAX_SIZE) {
			mSkipHistory.removeFirst();
		}

		if(didSkip) {
			mSkipHistory.addLast(SKIPPED);
		} else {
			mSkipHistory.addLast(PLAYED);
		}
	}

	/**
	 * Scans all moods and returns true if any mood lists the song's id.
	 */
	public boolean isSongInMood(Song song){
		for (PSPair<HashMap<Integer, Float>, ArrayList<Integer>> pair : mServerMoodMap){
			for (Integer id : pair.getSecond()) {
				if (id.compareTo(song.getId()) == 0){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The outcome of the previous song is recorded before the next mood is chosen, so skipHeat and
	 * the weights already reflect this skip or play.
	 */
	@Override
	public void getNextSong(boolean didSkip, SongFetchedListener listener) {

		if (mServerMoodMap.isEmpty()){
			listener.onSongReady(null);
		} else {
			//update weights and record history
			if (mCurrentMood != MOOD_NULL && mCurrentSong != null) {
				updateSkipHistory(didSkip);
				updateMoodsWeights(mCurrentSong.getId(), didSkip);
			}

			// A new mood is chosen at the start, after any skip, or when the current mood's queue
			// runs out; otherwise the next queued song of the same mood plays.
			if (mCurrentMood == MOOD_NULL || didSkip || mSongFeeder.isEmpty()) {
				mCurrentMood = getNextMood();

				mMoodHistory.addToHistory(mCurrentMood);

				ArrayList<Integer> songsList = mServerMoodMap.get(mCurrentMood).getSecond();

				// On a skip the skipped song is left out of the new queue, so it can't come
				// straight back.
				randomize(mSongFeeder, songsList, didSkip && mCurrentSong != null ? mCurrentSong.getId() : SONG_NULL);
			}

			int nextSongId = SONG_NULL;
			if (!mSongFeeder.isEmpty()) {
				nextSongId = mSongFeeder.remove(0);
			}

			// Reached when the chosen mood lists no songs.
			if (nextSongId == SONG_NULL) {
				listener.onSongReady(null);
			} else {
				// The fetch is asynchronous; the listener gets the song later, after it has become
				// current.
				mJavaCore.getTaskManager().execute(new SongGeneratorFactory.GetNextSongTask(mJavaCore, nextSongId, new SetCurrentSongListener(listener)));
			}
		}
	}

	@Override
	public Song getCurrentSong() {
		return mCurrentSong;
	}

	/**
	 * For a song chosen from outside, the first mood containing it becomes current and its other
	 * songs are queued; a song in no mood clears the mood, so the next getNextSong picks a random
	 * one. Setting the same song again changes nothing.
	 */
	@Override
	public void setCurrentSong(Song song) {

		// Switching to a different song counts as skipping the current one, if there is one yet.
		if (mCurrentSong == null || !mCurrentSong.equals(song)) {
			if (mCurrentMood != MOOD_NULL && mCurrentSong != null) {
				updateSkipHistory(true);
				updateMoodsWeights(mCurrentSong.getId(), true);
			}

			for (int i = 0, c = mServerMoodMap.size(); i < c; i++) {
				ArrayList<Integer> songs = mServerMoodMap.get(i).getSecond();
				if (song != null && songs.contains(song.getId())) {
					mCurrentSong = song;
					mCurrentMood = i;
					mMoodHistory.addToHistory(mCurrentMood);
					randomize(mSongFeeder, songs, mCurrentSong.getId());
					return;
				}
			}

			mCurrentMood = MOOD_NULL;
			mCurrentSong = song;
		}
	}

	/**
	 * Reads the mood map written by serialize and notifies each component listener only after a
	 * successful read; IO or class errors are logged and leave the map unchanged.
	 */
	private void loadMoodmap(JavaCore javaCore) {
		FileInputStream fis = null;
		try {
			fis = FileManager.openFileInputStreamOnFileSystem(JCProperties.MOODMAP_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			mServerMoodMap = (List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>) ois.readObject();
			List<JavaCore.HostCommunicationListener> listeners = javaCore.getComponentListeners();
			for (JavaCore.HostCommunicationListener listener : listeners){
				listener.onMoodMapAvailabel();
			}
			Log.e(TAG, "Moodmap loaded from file");
		} catch (IOException e) {
			Log.e(TAG, e);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e);
		} finally {
			IOUtil.close(fis);
		}
	}

	@Override
	public boolean isLastElement() {
		return false;
	}

	/**
	 * Concatenates every mood's list, so a song in several moods appears several times.
	 */
	public ArrayList<Integer> getAllSongs(){
		ArrayList<Integer> songs = new ArrayList<Integer>();
		for (PSPair<HashMap<Integer, Float>, ArrayList<Integer>> pair : mServerMoodMap){
			songs.addAll(pair.getSecond());
		}
		return songs;
	}

	/**
	 * Writes only the mood map, creating the parent folder first; weights, histories and the queue
	 * aren't saved, so initShuffleFromFile starts them fresh.
	 */
	public void serialize() {
		FileOutputStream fos = null;
		try {
			File f = FileManager.getFile(JCProperties.MOODMAP_FILE).getParentFile();
			if (!f.exists() && !f.mkdirs()) {
				throw new IOException("cant create " + f.toString());
			}
			fos = FileManager.openFileOutputStringOnFileSystem(JCProperties.MOODMAP_FILE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(mServerMoodMap);
			Log.i(TAG,"Moodmap saved to file");
		} catch (IOException e) {
			Log.e(TAG, e);
		} finally{
			IOUtil.close(fos);
		}
	}

	@Override
	public String getListenType() {
		return "smart shuffle";
	}

	/**
	 * Counts the current song as skipped if there is one and clears the mood, then fetches a fresh
	 * first song from a random mood.
	 */
	@Override
	public void regenerate() {
		setCurrentSong(null);	
		initCurrentSong();	
	}

	@Override
	public Song getPrevSong() {
		return null;
	}

	/**
	 * Keeps the most recent mood first and holds at most mHistorySize entries; getHistoryPosition
	 * returns 0 for the newest mood and -1 for a mood not present.
	 */
	private static class MoodHistory implements Serializable{

		private static final long serialVersionUID = 4308462020283757917L;
		private final LinkedList <Integer> mMoodHistory = new LinkedList<Integer>();
		private final int mHistorySize;

		public MoodHistory(int historySize) {
			mHistorySize = historySize;
		}

		public void addToHistory(int mood){
			if (mMoodHistory.size() >= mHistorySize){
				mMoodHistory.removeLast();
			}
			mMoodHistory.addFirst(mood);
		}

		public int getHistoryPosition(int mood) {			
			return mMoodHistory.indexOf(mood);
		}

		public int getMoodCountInHistory(int mood) {
			int count = 0;
			for (int m: mMoodHistory) {
				if (m == mood) {
					count++;
				}
			}
			return count;
		}
	}
}
