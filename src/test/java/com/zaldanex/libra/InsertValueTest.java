/*
 * Drives the weight entry screen through Robolectric as a user would: from Main's menu, from a
 * long press on Main's chart, or with the extras a list row sends. It then checks what reaches the
 * Database. Every path follows the same steps: set a ValueSelector, run the main looper with idle
 * so posted work lands, then click OK and look at the finishing state, the dialogs or the stored
 * rows. It also checks the typed-value dialogs behind a selector's value button for pounds, stones
 * and feet-and-inches input. The speech button is checked against whether the package manager
 * reports a recognizer activity.
 */
package com.zaldanex.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldanex.libra.component.ValueSelector;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** InsertValue as Main opens it (US locale: pounds and feet). */
public class InsertValueTest extends AppTest {
	/** InsertValue as Main's "Insert value" menu item opens it. */
	private static InsertValue openFromMenu() {
		// Setup runs create, start and resume, so the menu callback below sees a fully built Main.
		// The item id is the one that starts InsertValue, and that intent is then read back from
		// the shadow.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onOptionsItemSelected(new RoboMenuItem(10));
		return open(shadowOf(main).getNextStartedActivity());
	}

	/**
	 * Idling after setup lets work posted during creation, such as filling the selectors, finish
	 * before the test reads them.
	 */
	private static InsertValue open(Intent intent) {
		InsertValue insert = Robolectric.buildActivity(InsertValue.class, intent).setup().get();
		idle();
		return insert;
	}

	private static ValueSelector selector(Activity activity, int id) {
		return (ValueSelector) activity.findViewById(id);
	}

	/**
	 * A click does not run the dialog's work in place; idle drains the main looper so the effect
	 * is visible to the next assertion.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	@Test
	public void insertThenUpdateThenEditFromList() {
		Database database = Database.getInstance(RuntimeEnvironment.getApplication());
		InsertValue insert = openFromMenu();
		ValueSelector weight = selector(insert, R.id.WeightValueSelector);
		// With an empty database the selector starts at 180, in pounds.
		assertEquals(180, weight.getValue(), 0);
		// No recognizer activity is registered in this test, so the speech button stays hidden.
		assertEquals(View.GONE, insert.findViewById(R.id.SpeakButton).getVisibility());
		weight.setValue(175.5f);
		idle();
		insert.findViewById(R.id.OkButton).performClick();
		// With no entry for the picked day, OK stores the value and closes the screen without
		// asking anything.
		assertTrue(insert.isFinishing());
		// Robolectric's clock, which the DatePicker starts from, is not today's
		DatePicker picker = (DatePicker) insert.findViewById(R.id.DatePicker);
		// The picker's month is zero-based while MyDate's is one-based, hence the plus one.
		MyDate picked = new MyDate(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
		// A day's only entry has a trend equal to its weight, so reading the trend checks the
		// stored 175.5.
		assertEquals(175.5f, database.getValueByDate(picked).getTrend(), 0);

		// A long press on the chart opens it too; that day has an entry, so OK asks to update it
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.onItemLongClick(null, null, 0, 0);
		insert = open(shadowOf(main).getNextStartedActivity());
		weight = selector(insert, R.id.WeightValueSelector);
		// The selector opens on the weight already stored for that day.
		assertEquals(175.5f, weight.getValue(), 0);
		weight.setValue(170);
		idle();
		insert.findViewById(R.id.OkButton).performClick();
		// An entry already exists, so OK shows a confirmation dialog instead of finishing.
		assertFalse(insert.isFinishing());
		// Declining keeps the screen open and leaves the stored 175.5 untouched.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// Asked again after another change, the dialog shows the new weight
		weight.setValue(169);
		idle();
		insert.findViewById(R.id.OkButton).performClick();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		// The message is built when OK is pressed, from the stored weight and the selector's
		// current one, not the 170 of the first attempt.
		assertEquals(insert.getString(R.string.update_value_dialog, "175.5 lbs", "169.0 lbs"),
				shadowOf(update).getMessage().toString());
		press(update, DialogInterface.BUTTON_POSITIVE);
		assertEquals(169, database.getValueByDate(picked).getWeight(), 0);

		// The extras that DatabaseList sends edit that day's entry
		MyDate yesterday = new MyDate(picked);
		// yesterday is a copy, so moving it back a day leaves picked unchanged.
		yesterday.addDays(-1);
		database.insertValue(new Value(yesterday, 172));
		// The month extra is MyDate's one-based month, passed as it is.
		insert = open(new Intent(insert, InsertValue.class).putExtra("year", yesterday.getYear())
				.putExtra("month", yesterday.getMonth()).putExtra("day", yesterday.getDay())
				.putExtra("weight", 172f));
		// These extras put the screen in edit mode: the button reads Update and the date is locked
		// to the given day.
		assertEquals("Update", ((Button) insert.findViewById(R.id.OkButton)).getText().toString());
		assertFalse(insert.findViewById(R.id.DatePicker).isEnabled());
		selector(insert, R.id.WeightValueSelector).setValue(171);
		idle();
		insert.findViewById(R.id.OkButton).performClick();
		// In edit mode OK updates at once, with no confirmation dialog.
		assertTrue(insert.isFinishing());
		assertEquals(171, database.getValueByDate(yesterday).getWeight(), 0);
	}

	@Test
	public void valueDialogsSetTypedValuesAndIgnoreOtherText() {
		ValueSelector weight = selector(openFromMenu(), R.id.WeightValueSelector);
		// The value button opens a typed-entry dialog whose unit label follows the current weight
		// unit.
		weight.findViewById(R.id.ValueButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("lbs", ((TextView) dialog.findViewById(R.id.UnitTextView)).getText().toString());
		((EditText) dialog.findViewById(R.id.ValueEditText)).setText("150.5");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(150.5f, weight.getValue(), 0);
		weight.findViewById(R.id.ValueButton).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.ValueEditText)).setText("heavy");
		// Text that is not a number leaves the selector's value unchanged.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(150.5f, weight.getValue(), 0);

		// Feet and inches for the height that Preferences sets
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		// The height preference's click handler shows its own dialog holding a ValueSelector. Feet
		// and inches are stored as total inches: 5 × 12 + 10 = 70.
		preferences.onPreferenceClick(preferences.findPreference("heightPreference"));
		idle();
		AlertDialog heightDialog = ShadowAlertDialog.getLatestAlertDialog();
		ValueSelector height = (ValueSelector) heightDialog.findViewById(R.id.PreferenceValueSelector);
		height.findViewById(R.id.ValueButton).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.FeetEditText)).setText("5");
		((EditText) dialog.findViewById(R.id.InchesEditText)).setText("10");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(70, height.getValue(), 0);
	}

	@Test
	public void stonesDialogSetsPounds() {
		// Both values are written before Main starts; the version is the one a first launch
		// stores, as MainTest shows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("versionPreference", "1.1.7").putString("weightUnitsPreference", "stones")
				.commit();
		ValueSelector weight = selector(openFromMenu(), R.id.WeightValueSelector);
		weight.findViewById(R.id.ValueButton).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.StonesEditText)).setText("11");
		((EditText) dialog.findViewById(R.id.PoundsEditText)).setText("7.5");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		// 11 stones of 14 pounds plus 7.5 pounds gives 154 + 7.5 = 161.5 pounds, the unit the
		// selector holds.
		assertEquals(161.5f, weight.getValue(), 0);
	}

	@Test
	public void spokenValueSetsTheFirstNumberHeard() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.speech";
		recognizer.activityInfo.name = "com.example.speech.Recognizer";
		// Registering an activity for the speech intent is what makes the speech button show.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		InsertValue insert = openFromMenu();
		View speak = insert.findViewById(R.id.SpeakButton);
		assertEquals(View.VISIBLE, speak.getVisibility());
		speak.performClick();
		IntentForResult request = shadowOf(insert).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		// "seventy" does not parse as a number, so the first phrase that does, 72.5, is taken, and
		// the later 73 is ignored.
		shadowOf(insert).receiveResult(request.intent, Activity.RESULT_OK, heard("seventy", "72.5", "73"));
		idle();
		assertEquals(72.5f, selector(insert, R.id.WeightValueSelector).getValue(), 0);

		// When no phrase holds a number, a toast reports the failure.
		shadowOf(insert).receiveResult(request.intent, Activity.RESULT_OK, heard("seventy"));
		assertEquals(insert.getString(R.string.speak_value_failed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Packs the phrases, in the given order, as the recognizer's result list under EXTRA_RESULTS.
	 */
	private static Intent heard(String... phrases) {
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(phrases)));
	}
}
