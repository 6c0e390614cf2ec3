/*
 * Opens Preferences through Main's menu, changes one setting through its dialog, and reads the
 * result from a newly created Main. Each helper builds new activities, so every check reflects
 * what was stored in SharedPreferences and the Database, not state held by an earlier activity.
 */
package com.zaldanex.libra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldanex.libra.component.ValueSelector;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Preferences as Main's menu opens it; what it stores shows on the next Main. The first launch
 * (US locale) picks pounds and feet.
 */
public class PreferencesTest extends AppTest {
	/** Clicks the preference's row on Main's Preferences, with an 80 lbs entry today. */
	private AlertDialog click(String key) {
		// Today's entry of 80 supplies the trend that the unit and BMI checks read.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Database.getInstance(main).insertValue(new Value(new MyDate(), 80));
		main.onOptionsItemSelected(new RoboMenuItem(14));
		Preferences p = Robolectric.buildActivity(Preferences.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = p.getListView();
		// Rows are matched by identity with the Preference object rather than by a fixed position,
		// and every matching row is clicked.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == p.findPreference(key)) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Sets the selector in the preference's dialog and presses OK. */
	private void set(String key, float value) {
		AlertDialog dialog = click(key);
		((ValueSelector) dialog.findViewById(R.id.PreferenceValueSelector)).setValue(value);
		idle();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String mainText(int id) {
		// A new Main reads the current preferences while it is created.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void weightUnitReachesMain() {
		// The list dialog's first row: Kilograms
		click("weightUnitsPreference").getListView().performItemClick(null, 0, 0);
		idle();
		// The stored 80 shows under the new unit label without being converted.
		assertEquals("80.0 Kg", mainText(R.id.TrendTextView));
	}

	/**
	 * 70 inches is 5 ft 10 in. In pounds and inches, BMI is 703 × 80 / 70² = 56240 / 4900 ≈ 11.48,
	 * shown as 11.5.
	 */
	@Test
	public void heightShowsBmiOnMain() {
		set("heightPreference", 70);
		// 80 lbs at 5ft 10in
		assertEquals("11.5", mainText(R.id.BmiTextView).substring(0, 4));
	}

	/**
	 * The goal is stored as entered and shown in pounds, the unit picked by the first launch.
	 */
	@Test
	public void goalShowsOnMain() {
		set("goalWeightPreference", 70);
		assertEquals("70.0 lbs", mainText(R.id.GoalWeightTextView));
	}
}
