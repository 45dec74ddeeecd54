package com.yahoo.player.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the device's home screen, which shows the app's widgets: Robolectric's widget
 * manager lacks the update by provider that the service uses, so it is added here.
 */
@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(final ComponentName provider, final RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
