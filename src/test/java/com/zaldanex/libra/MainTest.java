/*
 * Launches Main in Robolectric and checks what it works out at start. That covers default units
 * from the locale on first run, the chart gallery for each chart type, and the summary numbers
 * derived from stored entries and preferences. It also covers the weekly backup file and the
 * shared chart picture. The default locale is restored after every test, since Locale.setDefault
 * affects the whole process.
 */
package com.zaldanex.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.TextView;

import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class MainTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Captured when the test instance is built, before any test body changes the default.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** Main as the launcher starts it, its background work done in place. */
	static Main launch() {
		// Running AsyncTasks on the calling thread makes the background work finish during setup,
		// so the view texts are final once the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Main main = Robolectric.buildActivity(Main.class).setup().visible().get();
		idle();
		return main;
	}

	private static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void firstLaunchPicksUnitsByCountryAndShowsDialogsOnce() {
		// UK still gets pounds and feet. Only the later launch in Germany gets kilograms, after
		// preferences are cleared so that it counts as a first launch again.
		Locale.setDefault(Locale.UK);
		launch();
		assertEquals("pounds", prefs.getString("weightUnitsPreference", null));
		assertEquals("feet", prefs.getString("heightUnitsPreference", null));
		assertEquals("1.1.7", prefs.getString("versionPreference", null));
		// The first launch shows two dialogs; once the version is stored, the second launch shows
		// none.
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		ShadowDialog.reset();
		launch();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		prefs.edit().clear().commit();
		Locale.setDefault(Locale.GERMANY);
		launch();
		assertEquals("kilograms", prefs.getString("weightUnitsPreference", null));
	}

	@Test
	public void chartTypeDialogSwitchesChartsAndKeepsTheChoice() {
		// Weeks that start tomorrow, so today is the last day of the current week
		String[] weekdays = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };
		// The locale extension sets the first day of the week. getDayOfWeek counts from 1 on
		// Sunday, as the array indexing assumes.
		Locale.setDefault(Locale.forLanguageTag("en-GB-u-fw-" + weekdays[daysAgo(-1).getDayOfWeek() - 1]));
		Database database = Database.getInstance(app);
		int lastYear = new MyDate().getYear() - 1;
		database.insertValue(new Value(new MyDate(lastYear, 1, 1), 80));
		database.insertValue(new Value(new MyDate(lastYear, 12, 31), 78));
		Main main = launch();
		Gallery gallery = (Gallery) main.findViewById(R.id.ChartGallery);
		// Expected gallery sizes by type. Type 1 spans every month from last January through this
		// month, so 12 plus the current month. Type 3 spans last year and this year.
		int[] counts = { 0, 12 + new MyDate().getMonth(), 1, 2, 1 };
		for (int type = 0; type < 5; type++) {
			// The item with this id opens the chart type list; clicking a row stores its index in
			// chartTypePreference.
			main.onOptionsItemSelected(new RoboMenuItem(12));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
			idle();
			assertEquals(type, prefs.getInt("chartTypePreference", -1));
			if (type != 0) {
				assertEquals(counts[type], gallery.getAdapter().getCount());
			} else {
				// Type 0 is checked by position rather than count: the gallery selects its last
				// item.
				assertEquals(gallery.getCount() - 1, gallery.getSelectedItemPosition());
			}
		}
		main.onOptionsItemSelected(new RoboMenuItem(12));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// On type 3, item 0 is last year, whose entries go from 80 to 78. The change shown is 78 −
		// 80 = -2.0, in the default pounds.
		gallery.setSelection(0);
		idle();
		assertEquals("Change in " + lastYear + ":", text(main, R.id.WeightChangeLabelTextView));
		assertEquals("-2.0 lbs", text(main, R.id.WeightChangeValueTextView));
	}

	@Test
	public void summaryShowsTrendBmiWeeklyChangeAndGoal() {
		Locale.setDefault(Locale.GERMANY);
		Main empty = launch();
		assertEquals("N/A", text(empty, R.id.TrendTextView));
		assertEquals(View.GONE, empty.findViewById(R.id.BmiLayout).getVisibility());

		Database database = Database.getInstance(app);
		// Yesterday's 81 starts the trend, and today's 71 moves it a tenth of the way: 81 + 0.1 ×
		// (71 − 81) = 80.
		database.insertValue(new Value(daysAgo(1), 81));
		database.insertValue(new Value(daysAgo(0), 71));
		prefs.edit().putFloat("heightPreference", 1.8f).putFloat("goalWeightPreference", 70).commit();
		Main main = launch();
		assertEquals("80.0 Kg", text(main, R.id.TrendTextView));
		// BMI is 80 / 1.8² = 80 / 3.24 ≈ 24.7, which falls in the Normal band.
		assertEquals("24.7 (Normal)", text(main, R.id.BmiTextView));
		// The trend fell 1 kg in one day, so 7 kg a week. The energy figure is that daily kilogram
		// times 7716 kcal.
		assertEquals("-7.0 Kg/week (-7716.0 kcal/day)", text(main, R.id.SevenDayWeightChangeTextView));
		assertEquals("70.0 Kg", text(main, R.id.GoalWeightTextView));
		MyDate expected = daysAgo(-10);
		// Going from a trend of 80 to the goal of 70 at 1 kg a day puts the goal 10 days ahead.
		assertEquals(expected.toMediumString(), text(main, R.id.ExpectedDateTextView));
	}

	@Test
	public void launchAfterAWeekBacksUpAndKeepsTheNewestFive() throws Exception {
		Database.getInstance(app).insertValue(new Value(new MyDate(2026, 3, 15), 80.5f));
		// A last backup a week ago makes this launch write a new one.
		prefs.edit().putString("lastBackupDatePreference", daysAgo(7).toStandardString()).commit();
		File dir = new File(Environment.getExternalStorageDirectory(), ".Libra");
		dir.mkdirs();
		for (int i = 1; i <= 5; i++) {
			new File(dir, "Backup_2020-01-0" + i + ".csv").createNewFile();
		}
		// The backup runs in the background, as it does on a device
		Robolectric.buildActivity(Main.class).setup();
		File backup = new File(dir, "Backup_" + new MyDate().toStandardString() + ".csv");
		// The test waits until the new file exists and the oldest has been removed, leaving five.
		await(() -> backup.exists() && dir.list().length == 5);
		// The backup holds one line per entry, date then weight.
		assertEquals("2026-03-15,80.5\n", new String(Files.readAllBytes(backup.toPath())));
		String[] kept = dir.list();
		Arrays.sort(kept);
		assertEquals("[Backup_2020-01-02.csv, Backup_2020-01-03.csv, Backup_2020-01-04.csv, "
				+ "Backup_2020-01-05.csv, " + backup.getName() + "]", Arrays.toString(kept));
		assertEquals(new MyDate().toStandardString(), prefs.getString("lastBackupDatePreference", null));
	}

	@Test
	public void shareChartWritesThePictureAndOffersIt() throws Exception {
		Main main = launch();
		main.onOptionsItemSelected(new RoboMenuItem(11));
		File png = new File(Environment.getExternalStorageDirectory(), "Libra.png");
		// A PNG's header holds its width and height at bytes 16 and 20.
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(png.toPath()));
		assertEquals(400, header.getInt(16));
		assertEquals(320, header.getInt(20));
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a send intent whose stream is the Uri of the file just written.
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
