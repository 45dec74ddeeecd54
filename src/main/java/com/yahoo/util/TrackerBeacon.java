/*
 * Collects usage events in memory and uploads them in batches as one HTTP query whose text inserts
 * one line per event. Events accumulate under the class lock, and the fifth one starts a
 * background task. That task first drains events stored in the database, then sends the new batch,
 * and stores the batch in the database if its upload fails. save persists whatever is queued, and
 * trackPending drains the database on its own. Each event's context selects both its space id and
 * its page name, and its action string is sent as is.
 */
package com.yahoo.util;

import android.os.AsyncTask;

import com.yahoo.player.app.ApplicationInfo;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Event;
import cytevel.javacore.utils.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.UUID;

public class TrackerBeacon {

	private static final String TAG = "TrackerBeacon";
	
	/**
	 * Number of queued events that triggers an upload; the database is drained twice this many
	 * rows at a time.
	 */
	private static final int BATCH_SIZE = 5;
	
	/**
	 * Page indexes stored as an event's context; each one indexes both SPACES and PAGES, so values
	 * must stay within 0 to 9.
	 */
	public final static int PAGE_LIBRARY = 0;
	public final static int PAGE_IDENTIFY = 1;
	public final static int PAGE_SHUFFLE = 2;
	public final static int PAGE_SONGS = 3;
	public final static int PAGE_ARTISTS = 4;
	public final static int PAGE_ALBUMS = 5;
	public final static int PAGE_PLAYLISTS = 6;
	public final static int PAGE_NOW_PLAYING = 7;
	public final static int PAGE_SEARCH = 8;
	public final static int PAGE_WIDGET = 9;
	
	/**
	 * Action strings sent unchanged as the last field of a beacon line.
	 */
	public final static String ACTION_NEXT = "next";
	public final static String ACTION_PREV = "prev";
	public final static String ACTION_PLAY = "play";
	public final static String ACTION_ARTIST_NEWS = "artist news";
	public final static String ACTION_ARTIST_INFO = "artist info";
	public final static String ACTION_SIMILAR = "similar";
	public final static String ACTION_OTHERS_LIKE  = "others like";
	public final static String ACTION_CYTEVEL = "cytevel";	
	public final static String ACTION_HISTORY = "history";
	public final static String ACTION_NEW_PLS = "new playlist";
	public final static String ACTION_DEL_PLS = "delete playlist";
	public final static String ACTION_NO_ACTION = "no action";
	public final static String ACTION_RANDOM = "random";
	public final static String ACTION_RENAME_PLS = "rename playlist";
	public final static String ACTION_SYNC_PLS = "sync playlist";
	public final static String ACTION_EDIT_PLS = "edit playlist";
	public final static String ACTION_CONT_MODE = "continues mode";
	public final static String ACTION_SINGLE_MODE = "single mode";
	public final static String ACTION_SHARE = "share";
	
	// space ids, indexed by page
	public static String[] SPACES = {
		
		"954007211", "954007213", "954007212", "954007214",
		"954007215", "954007216", "954007217",
		"954007442", "954007448", "954007447"
	};
	
	/**
	 * Page names sent in each beacon, in the same order as the PAGE constants; index 9 is sent as
	 * idlescreen.
	 */
	public static String[] PAGES = {"library", "identify", "shuffle", "songs", "artists", "albums", "playlists", "playing", "search", "idlescreen"};	
	
	/**
	 * Events waiting for a full batch; guarded by the class lock through the synchronized track
	 * and save.
	 */
	private static ArrayList<Event> sEvents = new ArrayList<Event>(BATCH_SIZE);	
	private static String USER_AGENT;

	
	static {
		// Built once per process from the app version and device build fields, and sent as
		// User-Agent on every upload.
		USER_AGENT = ""
				+ String.format("%s (%s %s %s; %s %s; %s)", 
						ApplicationInfo.getProductVersionName(),
						android.os.Build.MODEL, android.os.Build.PRODUCT, android.os.Build.BRAND, 
						android.os.Build.VERSION.RELEASE, android.os.Build.TAGS, android.os.Build.BOARD);
	}

	/*
	 * Queues the event. Once BATCH_SIZE events are queued, the pending
	 * beacons from the db and the queued ones are uploaded in the
	 * background; queued ones that fail to upload are saved in the db.
	 */
	public synchronized static void track(final JavaCore javaCore, Event event) {
	
		// keep action and context
		sEvents.add(event);

		Log.i(TAG, "beacons size: " + sEvents.size());
		
		if (sEvents.size() >= BATCH_SIZE) {		
			
			// The batch is copied and the queue cleared while the lock is still held, so events
			// tracked during the upload start a new batch instead of being sent twice.
			final ArrayList<Event> eventsCopy = new ArrayList<Event>(sEvents);			
			sEvents.clear();
		
			new AsyncTask<Void, Void, Void>() {
				
			    @Override
			    protected Void doInBackground(Void... params) {
			    
			    	// first upload the pending beacons from db
			    	sendPending(javaCore);
			    	
			    	Log.i(TAG, "Sending " + eventsCopy.size() + " beacons");
			    	
			        // Only the new batch is saved on failure; rows read by sendPending stay in the
			        // database until their own upload succeeds.
			        if (!uploadEvents(eventsCopy)) {
			            // first attempt has failed need to save event just
			            // generated
			        	try {
			        		javaCore.getDataBaseAdapter().getEventAdapter().insert(eventsCopy);	

			        		Log.w(TAG, "Upload failed, saved " + eventsCopy.size() + " beacons!" );
			            } catch(SQLException e) {
			            	Log.e(TAG, e);
			            }
			        }
			        
			        return null;
			    }
			   
			 }.execute((Void[]) null);
			
		}		
	}

	/**
	 * Drains the database on a background task without touching the in-memory queue.
	 */
	public static void trackPending(final JavaCore javaCore) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				sendPending(javaCore);
				return null;
			}
		};
		task.execute(new Void[]{null});
	}	
	
	
	/**
	 * Saves the queued beacons in the db.
	 * 
	 * @param javaCore
	 */
	public synchronized static void save(JavaCore javaCore) {
		// The queue is cleared only after the insert returns; if the insert throws SQLException,
		// the events stay queued and go out with a later batch.
		try {
    		javaCore.getDataBaseAdapter().getEventAdapter().insert(sEvents);			
    		Log.i(TAG, "beacons saved in db: " + sEvents.size());
    		sEvents.clear();
    	} catch(SQLException e) {
    		Log.e(TAG, e);
    	}		
	}
	
	/*
	 * Uploads the beacons stored in the db until none are left or an upload fails.
	 */
	private static void sendPending(JavaCore javaCore){
			
           long nSent = 0;           		
            
           try {            	
            	boolean bSuccess = false;
            	ArrayList<Event> events;
           	 	// Each round reads up to ten rows, uploads them and deletes them only on success.
           	 	// The loop ends when a read returns nothing, since uploadEvents reports true for
           	 	// an empty list, or when an upload fails, which leaves the remaining rows for the
           	 	// next call.
           	 	do {            	
	           	 	events = javaCore.getDataBaseAdapter().getEventAdapter().get(2*BATCH_SIZE);
	           	 	bSuccess = uploadEvents(events);
	           	 	if (bSuccess) {
	           	 		nSent += events.size();
	           	 		javaCore.getDataBaseAdapter().getEventAdapter().delete(events);	           	 		           	 		
	           	 	}
	           	 	
           	 	} while (!events.isEmpty() && bSuccess);
            
           	 	Log.i(TAG, "Sent " + nSent + " beacons from database");
           	 	
            } catch(SQLException e) {
            	Log.e(TAG, e);
            }           
	}
	
	/**
	 * Uploads the events; returns true if the server reports them all processed.
	 * @param events
	 * @return
	 */
	private static boolean uploadEvents(ArrayList<Event> events) {
   	 
		InputStream in = null;
		boolean bRet = true;
    	HttpURLConnection urlConn = null;
    
    	// An empty list counts as success and sends no request; this is what ends the sendPending
    	// loop.
    	if (events.isEmpty())
    		return true;
 
    	// success
    	String success_string = "" + 
    			String.format("processed %d beacons", events.size());

    	try {
    		
    		// build request
    		
    		StringBuilder sb = new StringBuilder(events.size()*100);           			
           	// The query inserts a single quoted value whose lines are the beacons, separated by
           	// newlines with none after the last.
           	sb.append("insert into appgw.tracking (beacons) values ");
           	sb.append("('");
           	int count = events.size();
           	for(int i=0; i < count; i++){
           		Event event = events.get(i);
           		// Each line is the timestamp divided by 1000 in hex, then 0, space id, page name
           		// and action. For example, timestamp 1000000 gives 1000, written 3e8, and context
           		// 3 gives 954007214 and songs.
           		sb.append(String.format("%s:0:%s:%s:%s", Long.toHexString(event.getTimeStamp()/1000),
           				SPACES[event.getContext()], PAGES[event.getContext()], event.getAction()));
           		if (i < count - 1) {
           			sb.append("\n");
           		}
           	}
           	sb.append("')");
           								 
           	Log.i(TAG, sb.toString());
              
        	// The whole query, beacon text included, is URL-encoded into the query string.
        	URL url = new URL("http://analytics.query.yahoo.com/v1/public/yql?q=" + 
        				      URLEncoder.encode(sb.toString(), "UTF-8") + "&diagnostics=true");
        	
            urlConn = (HttpURLConnection) url.openConnection();
                        
            urlConn.setRequestMethod("POST");
            // Both the client and request id headers get a fresh random UUID on every request.
            urlConn.setRequestProperty("X-Client-Uuid", UUID.randomUUID().toString());
            urlConn.setRequestProperty("X-Request-Id", UUID.randomUUID().toString());
            urlConn.setRequestProperty("X-Yahoo-App-Id", "YOUR_APP_ID");
            urlConn.setRequestProperty("User-Agent", USER_AGENT);
            urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The POST has an empty body: zero fixed length, and nothing is written.
            urlConn.setFixedLengthStreamingMode(0);
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);            
            
            in = urlConn.getInputStream();
            Reader streamReader;                
            streamReader  = new BufferedReader(new InputStreamReader(in));
            String response = IOUtil.readResponseAsString(streamReader);
            
            // Success means the response text contains "processed N beacons", with N equal to this
            // batch's size. Five events need "processed 5 beacons", so a response reporting any
            // other count fails.
            int ssIndex = response.indexOf(success_string);
            Log.i(TAG, "beacons upload: " + (ssIndex > -1 ? "ok" : "failed"));
            
            bRet = ssIndex > -1;                                                            
        } catch (IOException e) {
            // Any IO failure, including an HTTP error status raised from getInputStream, returns
            // false, so callers keep or save the events.
            e.printStackTrace();
            bRet = false;
        } finally {
        	
        	// The stream and the connection are released on every path, whether the upload
        	// succeeded or failed.
        	if (in != null) {
                try {
                    in.close();
                } catch (IOException e1) {
                	 //no op
                }
            }
        	
        	if (urlConn != null) {
        		urlConn.disconnect();
        	}                          	                  
        }
    	
    	return bRet;
   }
   
}
