/*
 * Draws a home-screen widget showing the latest weight and trend, how long ago they were entered,
 * and, when a goal is set, the distance to it and the days until it is expected. Each redraw reads
 * the database and preferences afresh. Redraws happen on the system's update broadcast and on the
 * app's database-changed and date-changed broadcasts. A tap sends a private broadcast back to this
 * provider, which then opens either the main screen or the insert screen.
 */
package com.zaldanex.libra.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.zaldanex.libra.InsertValue;
import com.zaldanex.libra.Main;
import com.zaldanex.libra.R;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;
import com.zaldanex.libra.util.UnitManager;

public class Widget extends AppWidgetProvider {
	/**
	 * Action of the broadcast a tap sends back to this provider, handled in onReceive.
	 */
	private static final String WIDGET_TAPPED = "net.cachapa.libra.widget.WIDGET_TAPPED";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
	}

	@Override
	public void onEnabled(Context context) {
		PackageManager pm = context.getPackageManager();
		// Enables this provider's component when the first instance is placed, without stopping
		// the app process.
		pm.setComponentEnabledSetting(new ComponentName(context, Widget.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onDisabled(Context context) {
	}

	protected static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		// Read latest value from the database
		Database db = Database.getInstance(context);
		Value value = db.getLatestValue();

		// Show an empty value if there isn't any yet
		if (value == null) {
			// A placeholder dated today, so the date line reads "today" when nothing is stored.
			value = new Value(new MyDate(), 0, 0);
		}

		// A goal of 0 means no goal, which hides the goal section below.
		float goalWeight = PreferenceManager.getDefaultSharedPreferences(context).getFloat(
				"goalWeightPreference", 0);
		final UnitManager um = UnitManager.getInstance(context);

		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);

		Intent launchIntent = new Intent(context, Widget.class);
		launchIntent.setAction(WIDGET_TAPPED);
		// Every instance shares request code 0, so all of them get the same tap intent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, launchIntent, 0);
		views.setOnClickPendingIntent(R.id.WidgetLayout, pendingIntent);

		views.setTextViewText(R.id.TrendTextView, um.toWeightUnit(value.getTrend()));
		views.setTextViewText(R.id.WeightTextView, um.toWeightUnit(value.getWeight()));
		MyDate today = new MyDate();
		// Days from the entry's date to today: 0 shows "today", 1 shows "yesterday", and 3 fills 3
		// into the "n days ago" text.
		int elapsedDays = value.getDate().differenceInDays(today);
		String lastUpdate;
		switch (elapsedDays) {
		case 0:
			lastUpdate = context.getString(R.string.today);
			break;
		case 1:
			lastUpdate = context.getString(R.string.yesterday);
			break;
		default:
			lastUpdate = String.format(context.getString(R.string.n_days_ago), elapsedDays);
			break;
		}
		views.setTextViewText(R.id.DateTextView, lastUpdate);

		if (goalWeight == 0) {
			views.setViewVisibility(R.id.ToGoalLayout, View.GONE);
		} else {
			float diff = goalWeight - value.getTrend();
			String difference = "";
			// Only positive gaps need an explicit sign: goal 75 and trend 78.26 give -3.26, which
			// toWeightUnit rounds to "-3.3 Kg".
			if (diff > 0) {
				difference = "+";
			}
			difference += um.toWeightUnit(diff);
			views.setTextViewText(R.id.DifferenceWeightTextView, difference);

			// Expected day
			Value goalValue = db.getGoalValue();
			String expected;
			// A date is shown only when the stored goal value's trend exactly equals the goal as a
			// float, otherwise the unknown text is used.
			if (goalValue == null || !(goalValue.getTrend() == goalWeight)) {
				expected = context.getString(R.string.expected_unknown);
			} else {
				int daysToExpected = today.differenceInDays(goalValue.getDate());
				expected = String.format(context.getString(R.string.expected_in_n_days), daysToExpected);
			}
			views.setTextViewText(R.id.ExpectedDateTextView, expected);
		}

		// Replaces the whole content of this widget instance.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals("net.cachapa.libra.DATABASE_CHANGED")
				|| action.equals("android.intent.action.DATE_CHANGED")) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
					Widget.class));
			// Redraws every placed instance of this provider with the same data.
			for (int id : appWidgetIds) {
				updateAppWidget(context, appWidgetManager, id);
			}
		} else if (action.equals(WIDGET_TAPPED)) {
			// Launch InsertValue if there are values but none for today yet
			Intent targetIntent;
			Value lastValue = Database.getInstance(context).getLatestValue();
			// Compares against a fresh MyDate for today; Main also opens when nothing is stored.
			if (lastValue == null || lastValue.getDate().equals(new MyDate())) {
				targetIntent = new Intent(context, Main.class);
			} else {
				targetIntent = new Intent(context, InsertValue.class);
			}

			// Required when starting an activity from a broadcast receiver's context rather than
			// an activity.
			targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(targetIntent);
		} else {
			// Other actions, such as the system's widget update, go to AppWidgetProvider, which
			// dispatches them to onUpdate, onEnabled and the other callbacks.
			super.onReceive(context, intent);
		}
	}
}
