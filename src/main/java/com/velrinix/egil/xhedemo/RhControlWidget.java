/*
 * Draws the home-screen control from the service's current listener state and redraws it on a
 * widget-update, boot-completed or user-present broadcast. The service sends the update broadcast
 * whenever its state changes, and forceUpdateWidget lets other code do the same. Each placed
 * widget is drawn the same way: idle shows Play, which starts the service; preparing shows a
 * progress spinner; listening shows Pause, whose tap sends the stop action. The logo opens the
 * main activity.
 */
package com.velrinix.egil.xhedemo;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.velrinix.egil.xhedemo.RadioListenerService.ListenerState;

/**
 * Implementation of App Widget functionality.
 */
public class RhControlWidget extends AppWidgetProvider {

	private static final String TAG = RhControlWidget.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class runs its own dispatch first; the three actions are then handled by
		// redrawing directly.
		super.onReceive(context, intent);
		if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ||
				intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
				intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			requestUpdateWidgets(context);
		}
	}

	public static void forceUpdateWidget(Context context) {
		ComponentName thisWidget = new ComponentName(context, RhControlWidget.class);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int widgetsInstalled = mgr.getAppWidgetIds(thisWidget).length;
		// The update is broadcast only when widgets are placed, so nothing is sent when none
		// exist.
		if (widgetsInstalled != 0) {
			Intent intent = new Intent(context, RhControlWidget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds
					(thisWidget));
			context.sendBroadcast(intent);
		}
	}

	private void requestUpdateWidgets(Context context) {
		ComponentName thisWidget = new ComponentName(context, RhControlWidget.class);
		AppWidgetManager mgr = AppWidgetManager.getInstance(context);
		int widgetsInstalled = mgr.getAppWidgetIds(thisWidget).length;
		if (widgetsInstalled != 0) {
			// Calls onUpdate in this same receiver instead of sending another broadcast.
			onUpdate(context, mgr, mgr.getAppWidgetIds(thisWidget));
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	                     int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onEnabled(Context context) {
	}

	@Override
	public void onDisabled(Context context) {
	}

	static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rh_control_widget);
		// Every update hides the waiting layout and shows the buttons, since these views are built
		// fresh each time.
		views.setViewVisibility(R.id.layout_waiting, View.GONE);
		views.setViewVisibility(R.id.layout_buttons, View.VISIBLE);
		// The static field is IDLE whenever the service class is freshly loaded, so a new process
		// draws Play.
		ListenerState state = RadioListenerService.getListenerState();
		views.setOnClickPendingIntent(R.id.image_logo, createAppIntent(context));
		if (state == ListenerState.IDLE) {
			views.setImageViewResource(R.id.image_play, R.drawable.button_play);
			views.setOnClickPendingIntent(R.id.image_play, createStartIntent(context));
			views.setViewVisibility(R.id.image_play, View.VISIBLE);
			views.setViewVisibility(R.id.progress_waiting, View.GONE);
		} else if (state == ListenerState.PREPEARING) {
			// No click action is set here; the image is hidden while the spinner shows.
			views.setViewVisibility(R.id.image_play, View.GONE);
			views.setViewVisibility(R.id.progress_waiting, View.VISIBLE);
		} else {
			views.setImageViewResource(R.id.image_play, R.drawable.button_pause);
			// In the listening state the pause image sends the stop action, not a pause.
			views.setOnClickPendingIntent(R.id.image_play, createStopIntent(context));
			views.setViewVisibility(R.id.image_play, View.VISIBLE);
			views.setViewVisibility(R.id.progress_waiting, View.GONE);
		}

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	private static PendingIntent createAppIntent(Context context) {
		Intent appIntent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start an activity from outside one; SINGLE_TOP reuses an activity
		// already on top.
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(context, 0, appIntent, 0);
	}

	private static PendingIntent createStopIntent(Context context) {
		Intent intent = new Intent(RadioListenerService.ACTION_STOP_STREAMING, null,context, RadioListenerService.class);
		return PendingIntent.getService(context, 0, intent, 0);
	}

	private static PendingIntent createStartIntent(Context context) {
		Intent intent = new Intent(RadioListenerService.ACTION_START_STREAMING, null,context, RadioListenerService.class);
		return PendingIntent.getService(context, 0, intent, 0);
	}
}
