/*
 * Drives the home-screen widget under Robolectric: the test seeds a goal preference and two
 * weigh-ins, creates a widget through the shadow AppWidgetManager, enables it, and then reads its
 * text views and tap target. It then adds today's entry and later removes the goal and sends a
 * date change, so the views must be redrawn by broadcasts before each read. The app and widgets
 * fields are set inside the test and then used by text and tap.
 */
package com.zaldanex.libra.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zaldanex.libra.AppTest;
import com.zaldanex.libra.InsertValue;
import com.zaldanex.libra.Main;
import com.zaldanex.libra.R;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
	private Application app;
	private ShadowAppWidgetManager widgets;

	/**
	 * Goal 70 kg, 80 then 79 kg on the two days before yesterday: trend 79.9, going down 0.1 a
	 * day. A new entry today and the widget's taps follow.
	 */
	@Test
	public void showsLatestEntryAndOpensTheRightScreen() {
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putFloat("goalWeightPreference", 70).commit();
		Database database = Database.getInstance(app);
		database.insertValue(new Value(daysAgo(3), 80));
		database.insertValue(new Value(daysAgo(2), 79));
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(Widget.class, R.layout.widget);
		// ENABLED is handed straight to onReceive rather than broadcast, and the widget must then
		// enable its own component, which the next assertion checks.
		new Widget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, Widget.class)));

		assertEquals("79.9 Kg", text(id, R.id.TrendTextView));
		assertEquals("79.0 Kg", text(id, R.id.WeightTextView));
		// The latest entry is daysAgo(2).
		assertEquals("2 days ago", text(id, R.id.DateTextView));
		// 70 minus the trend 79.9.
		assertEquals("-9.9 Kg", text(id, R.id.DifferenceWeightTextView));
		// At 0.1 a day the trend needs 99 days to fall 9.9 kg, counted from the entry two days
		// ago, so 97 days remain from today.
		assertEquals("In 97 days", text(id, R.id.ExpectedDateTextView));
		// With nothing logged today a tap opens InsertValue; once today has an entry it opens
		// Main.
		assertEquals(InsertValue.class.getName(), tap(id));

		// The database's change broadcast reaches the manifest's receiver
		database.insertValue(new Value(daysAgo(0), 78));
		idle();
		assertEquals("Today", text(id, R.id.DateTextView));
		assertEquals(Main.class.getName(), tap(id));

		// Without a goal, on the next day change
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.remove("goalWeightPreference").commit();
		// The date change goes out as a real broadcast, so only a receiver registered for it can
		// redraw; ToGoalLayout turning GONE shows the redraw saw the removed goal.
		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		idle();
		assertEquals(View.GONE, widgets.getViewFor(id).findViewById(R.id.ToGoalLayout)
				.getVisibility());
	}

	private String text(int id, int viewId) {
		return ((TextView) widgets.getViewFor(id).findViewById(viewId)).getText().toString();
	}

	/** Taps the widget and returns the class of the activity it starts. */
	private String tap(int id) {
		widgets.getViewFor(id).findViewById(R.id.WidgetLayout).performClick();
		idle();
		// Each call takes one started intent off the queue, so a tap that started nothing fails
		// here on a null intent.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
