/*
 * Sleeps the current thread for the given milliseconds and logs an interruption instead of
 * throwing it.
 */
package cytevel.javacore.utils;

import cytevel.javacore.logger.Log;

public class ThreadUtils {
    private static final String TAG = ThreadUtils.class.getSimpleName();
    
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Log.e(TAG, e);
        }
    }
}
