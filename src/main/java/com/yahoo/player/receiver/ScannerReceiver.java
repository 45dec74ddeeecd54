/*
 * Reacts to media scanner start and finish broadcasts and keeps a media-changed flag in the
 * private prefs.dat preferences. On scan start it sets the static IS_SCANNER_STARTED flag and
 * registers a MediaObserver on external audio content. On scan finish it clears the flag and, if
 * the stored flag is set, starts a SongImporter with the application object. The two static
 * helpers read and write that same preference key.
 */
package com.yahoo.player.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.yahoo.importer.SongImporter;
import com.yahoo.media.MediaObserver;
import com.yahoo.player.app.CytevelApplication;

public class ScannerReceiver extends BroadcastReceiver {

	public static boolean IS_SCANNER_STARTED;
	
	static{
		IS_SCANNER_STARTED = false;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {

    	String action = intent.getAction();
    	boolean mediaChanged = false;
    	SharedPreferences settings = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE); 
    	if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
    		IS_SCANNER_STARTED = true;
			ContentResolver cr = context.getContentResolver();
    		MediaObserver mediaObserver = new MediaObserver(context);
    		// The true argument makes the observer also match URIs below the external audio
    		// content URI.
    		cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver );
    		mediaChanged = settings.getBoolean("MediaObserver.MEDIA_CAHNGED", false);
    		
    	} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
    		IS_SCANNER_STARTED = false;
    		// Defaults to true, so if the key has never been written, a finished scan starts an
    		// import.
    		mediaChanged = settings.getBoolean("MediaObserver.MEDIA_CAHNGED", true);    		
    		if(mediaChanged){
    			// The application context must be a CytevelApplication for this cast to succeed.
    			CytevelApplication app = (CytevelApplication)context.getApplicationContext();
    			SongImporter importer = new SongImporter(app);
    			importer.start();
    		}
    	}
    }
    
    public static boolean isMediaChanged(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE); 
    	// Uses the same default of true as the scan-finished branch, so an unset key counts as
    	// changed.
    	return prefs.getBoolean("MediaObserver.MEDIA_CAHNGED", true);
    }
    
    public static void setMediaChanged(Context context, boolean mediaChanged){
    	SharedPreferences prefs = context.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE); 
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("MediaObserver.MEDIA_CAHNGED", mediaChanged);
    	// commit writes the value synchronously before returning.
    	editor.commit();    	
    }
 

}
