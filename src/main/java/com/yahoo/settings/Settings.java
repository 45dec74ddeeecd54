/*
 * initialize accepts a Context and performs no work.
 */
package com.yahoo.settings;

import android.content.Context;

public class Settings {
  public static void initialize(Context context) {
  }
}
