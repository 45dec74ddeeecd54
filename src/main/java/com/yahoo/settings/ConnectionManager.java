/*
 * Reports whether the device has a live network connection of a type the user allows. isConnectied
 * reads the "wifi_only" flag from the default shared preferences on every call, so a change takes
 * effect on the next check. It then asks the system connectivity service about each allowed type
 * and returns true if any one of them is CONNECTED.
 */
package com.yahoo.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.preference.PreferenceManager;

import cytevel.javacore.managers.IConnectionManager;

public class ConnectionManager implements IConnectionManager {
  private static final int CONNECTION_GPRS = ConnectivityManager.TYPE_MOBILE;
  private static final int CONNECTION_WIFI = ConnectivityManager.TYPE_WIFI;
  private static int[] DEFAULT_CONNECTIVITY = new int[] { CONNECTION_GPRS, CONNECTION_WIFI };
  private static int[] WIFI_CONNECTIVITY = new int[] { CONNECTION_WIFI };
  private final Context mContext;

  public ConnectionManager(Context context) {
    this.mContext = context;
  }

  @Override
  public boolean isConnectied() {
    SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mContext);
    int[] connectivity;
    // A missing preference reads as false, so both mobile and Wi-Fi are checked.
    if (shared.getBoolean("wifi_only", false)) {
      connectivity = WIFI_CONNECTIVITY;
    } else {
      connectivity = DEFAULT_CONNECTIVITY;
    }
    ConnectivityManager connectivityManager =
        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean isConnected = false;
    // Without the connectivity service the result stays false.
    if (connectivityManager != null) {
      for (int i = 0; i < connectivity.length; i++) {
        final NetworkInfo info = connectivityManager.getNetworkInfo(connectivity[i]);
        // A type with no NetworkInfo counts as not connected, and the OR means one connected type
        // is enough.
        isConnected |= (info != null) ? (info.getState() == State.CONNECTED) : false;
      }
    }
    return isConnected;
  }
}
