package com.yahoo.player.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.yahoo.player.service.CytevelService;

/**
 * The small home-screen widget. The service fills the widgets' views after every start command,
 * so an update only starts it.
 */
public class WidgetReceiver extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		context.startService(new Intent(context, CytevelService.class));
	}
}
