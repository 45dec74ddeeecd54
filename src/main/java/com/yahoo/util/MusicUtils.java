/*
 * Binds activities to the in-process playback service and keeps one shared reference to it. Each
 * bound activity is recorded with its connection in a static map, so unbinding can find the right
 * connection, and the shared reference is dropped once the last activity unbinds. The connection
 * class publishes the service to the static field when binding completes and passes it to an
 * optional listener. The same map lets every bound activity be finished at once.
 */
package com.yahoo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.yahoo.player.service.CytevelService;
import com.yahoo.player.service.ServiceConnectListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MusicUtils {
    @SuppressWarnings("unused")
	private static final String TAG = "MusicUtils";
    
    /**
     * Set by any connection's onServiceConnected; cleared only when an unbind leaves the map
     * empty.
     */
    private static CytevelService sService = null;
    private static HashMap<Activity, ServiceConnection> sConnectionMap = new HashMap<Activity, ServiceConnection>();
    
    public static class CytevelServiceConnection implements ServiceConnection {
        private ServiceConnectListener mListener;
        
        public CytevelServiceConnection(ServiceConnectListener listener) {
            this.mListener = listener;
        }
                
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binding is in-process, so the binder is expected to be
            // CytevelService.LocalBinder.
            sService = ((CytevelService.LocalBinder)service).getService();
            if (mListener != null)
                mListener.onServiceConnect(sService);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mListener = null;
        }
        
        public CytevelService getService() {
            return sService;
        }
    }
    
    /**
     * The service is started before binding so it keeps running after clients unbind; bindService
     * gets no flags, so it relies on that start. Returns bindService's result.
     */
    public static boolean bindToService(Activity context, ServiceConnection callback) {
        context.startService(new Intent(context, CytevelService.class));
        sConnectionMap.put(context, callback);
        return context.bindService((new Intent()).setClass(context, CytevelService.class), callback, 0);
    }

    public static void unbindFromService(Context context) {
        ServiceConnection callback = sConnectionMap.remove(context);
        if (callback != null) {
            context.unbindService(callback);
            if (sConnectionMap.isEmpty()) {
                if (sService != null)
                    sService = null;
            }
        }
        
    }
    
    public static void destroyAllActivites() {
    	Set<Activity> set = sConnectionMap.keySet();
    	Iterator<Activity> it = set.iterator();
    	
    	while (it.hasNext()) {
    		Activity activity = it.next();
    		activity.finish();
    	}
    }
}
