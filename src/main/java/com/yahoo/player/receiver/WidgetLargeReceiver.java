package com.yahoo.player.receiver;

/**
 * The large home-screen widget; updated by the service as the small one is.
 */
public class WidgetLargeReceiver extends WidgetReceiver {
}
