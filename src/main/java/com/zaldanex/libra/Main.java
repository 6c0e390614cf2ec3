package com.zaldanex.libra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import com.zaldanex.libra.adapter.ChartImageAdapter;
import com.zaldanex.libra.component.ChartGallery;
import com.zaldanex.libra.dailyburn.DailyBurnApi;
import com.zaldanex.libra.dailyburn.Synchronizer;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.Bmi;
import com.zaldanex.libra.util.MyDate;
import com.zaldanex.libra.util.UnitManager;
import com.zaldanex.libra.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Locale;

import net.youmi.android.AdManager;

/**
 * Main activity of the application.  A large chart is used to go through the
 * history.
 */
public class Main extends Activity implements
		OnItemSelectedListener, OnItemClickListener, OnItemLongClickListener {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they only need to differ from
	 * each other.
	 */
	private static final int DIALOG_LOGGED_IN = 20;
	private static final int DIALOG_FIRST_TIME = 21;
	private static final int DIALOG_CHANGELOG = 22;
	private static final int DIALOG_CHART_TYPE = 23;
	
	/**
	 * Pixels taken off both gallery dimensions before charts are drawn, so a chart fits inside its
	 * gallery cell.
	 */
	private static final int CHART_PADDING = 20;
	// Dimensions of the chart
	private int chartWidth = 0;
	private int chartHeight = 0;
	/**
	 * Chart types 0 to 4. The same numbers are the row positions in R.array.chartTypes, because
	 * the chart type dialog stores the clicked row straight into chartType. They are also the
	 * value saved as chartTypePreference.
	 */
	public static final int CHART_TYPE_WEEK = 0;
	public static final int CHART_TYPE_MONTH = 1;
	public static final int CHART_TYPE_30_DAY = 2;
	public static final int CHART_TYPE_YEAR = 3;
	public static final int CHART_TYPE_COMPLETE = 4;
	// The chartType to show
	private int chartType;
	/**
	 * Option menu item ids, checked in onOptionsItemSelected; menu groups and order are set
	 * separately in onPrepareOptionsMenu.
	 */
	private static final int MENU_INSERT_VALUE = 10;
	private static final int MENU_SHARE_CHART = 11;
	private static final int MENU_CHART_TYPE = 12;
	private static final int MENU_SYNC = 13;
	private static final int MENU_PREFERENCES = 14;

	/**
	 * Backup folder, appended to the external storage root by both the backup task and
	 * deleteExtraBackups.
	 */
	private static final String BACKUP_DIR = "/.Libra";

	/**
	 * True while either DailyBurn task runs. It disables the sync menu item and tells the backup
	 * task whether it may hide the shared title-bar spinner.
	 */
	private boolean synching = false;
	/**
	 * Date of the chart item last selected in the gallery. It decides which item the month, 30-day
	 * and complete refreshes select, which chart shareChart renders, and it survives rotation
	 * through Configuration.
	 */
	private MyDate date;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, or the window throws; the spinner is later
		// driven by setProgressBarIndeterminateVisibility.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		date = new MyDate();

		// Sets the callbacks
		ChartGallery gallery = (ChartGallery) findViewById(R.id.ChartGallery);
		// The gallery gets a reference to this activity; this class provides onGallerySizeChanged,
		// which refreshes the charts at their real size.
		gallery.setParent(this);
		// Selection callbacks are not sent during a fling, so onItemSelected and its database
		// queries run only for the item the fling stops on.
		gallery.setCallbackDuringFling(false);
		gallery.setOnItemSelectedListener(this);
		gallery.setOnItemClickListener(this);
		gallery.setOnItemLongClickListener(this);

		String version = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		// Check if the user is seing the new version of the application
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		Editor editor = prefs.edit();
		String prefsVersion = prefs.getString("versionPreference", null);
		// The changelog shows whenever the stored version differs from the installed one, on first
		// install too (stored value null). The new version is saved first, so it appears only once
		// per version.
		if (!version.equals(prefsVersion)) {
			// First time for this version
			editor.putString("versionPreference", version);
			editor.commit();
			showDialog(DIALOG_CHANGELOG);
		}
		// No stored version means a fresh install: pick default units from the locale country,
		// then show the welcome dialog. On a fresh install both the changelog and the welcome
		// dialog are requested.
		if (prefsVersion == null) {
			// User installed the application for the first time
			String country = Locale.getDefault().getCountry();
			// Decide units depending on the country code
			if (country.equalsIgnoreCase("gb")
					|| country.equalsIgnoreCase("us")) {
				// Use imperial units (feet and pounds)
				editor.putString("heightUnitsPreference", "feet");
				editor.putString("weightUnitsPreference", "pounds");
				editor.commit();
			} else {
				// Use metric units (meters and kilograms)
				editor.putString("heightUnitsPreference", "meters");
				editor.putString("weightUnitsPreference", "kilograms");
				editor.commit();
			}

			showDialog(DIALOG_FIRST_TIME);
		}

		// Check if auto backups are enabled
		if (prefs.getBoolean("autoBackupPreference", true)) {
			// Get the current date
			MyDate today = new MyDate();

			// Get the last backup date
			String lastBackup = prefs.getString("lastBackupDatePreference",
					"1970-01-01");
			// When no backup date was ever saved, the 1970-01-01 default is far enough in the past
			// that the 7-day check below passes on the first launch with auto backup on.
			MyDate lastBackupDate = new MyDate(lastBackup);
			// A backup runs when the last one is 7 or more days old; e.g. last backup on the 1st
			// and today the 8th gives 7, so it runs. The new date is saved as soon as the task is
			// started.
			if (lastBackupDate.differenceInDays(today) >= 7) {
				// If there weren't any backups for 7 days or more
				// Perform a backup
				new DatabaseBackerUpper().execute(0);

				// Save the date of this backup
				editor.putString("lastBackupDatePreference",
						today.toStandardString());
				editor.commit();
			}
		}

		chartType = prefs.getInt("chartTypePreference", CHART_TYPE_MONTH);
		// A stored value outside 0 to 4 falls back to the month chart, so refreshChart's switch
		// always finds a case.
		if (chartType < CHART_TYPE_WEEK || chartType > CHART_TYPE_COMPLETE) {
			chartType = CHART_TYPE_MONTH;
		}
		
		// Retrieve non-configuration objects
		Configuration conf = (Configuration)getLastNonConfigurationInstance();
		// After a rotation the retained object brings back the selected date, replacing the new
		// MyDate() set above, so the gallery can reselect the same period.
		if(conf != null) {
			date = conf.date;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			Uri uri = getIntent().getData();
			// The login must complete only once: the URI stays on the intent, but isLoggedIn
			// becomes true after completeLogin, so later resumes take the auto-sync branch
			// instead.
			if (uri != null
					&& uri.toString().startsWith("libra://sync")
					&& !DailyBurnApi.getInstance(this).isLoggedIn()) {
				// Complete login sequence with DailyBurn
				DailyBurnApi.getInstance(this).completeLogin(uri);
				showDialog(DIALOG_LOGGED_IN);
			} else {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				// Auto upload needs both a DailyBurn login and the autoSyncPreference option,
				// which defaults to false. It only starts when the database reports unsynced
				// values.
				if (DailyBurnApi.getInstance(this).isLoggedIn()
						&& prefs.getBoolean("autoSyncPreference", false)) {
					// Check if there are unsynched entries
					Database database = Database.getInstance(this);
					if (database.getSizeUnsynchedValues() > 0) {
						// Upload the unsynched values to DailyBurn
						new BodyEntriesUploader().execute(0);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.connection_failed, Toast.LENGTH_LONG).show();
		}

		// Refresh the chart
		refreshChart();
	}

	/**
	 * Store data from Main that could need to be retrieved after a change of orientation
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the selected date is carried across a configuration change; the charts themselves
		// are rebuilt in onResume.
		Configuration conf = new Configuration();
		conf.date = date;
		
		return conf;
	}
	
	/**
	 * Create the dialogs: login confirmation, welcome, changelog and chart type
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		Builder builder = null;
		switch (id) {
		case DIALOG_CHART_TYPE:
			// Show the list of chartTypes
			builder = new AlertDialog.Builder(this).setTitle(
					R.string.chart_type).setSingleChoiceItems(
					R.array.chartTypes, chartType,
					new DialogInterface.OnClickListener() {
						// The clicked row index becomes the chart type directly, saved as the next
						// default and applied at once by refreshChart.
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Resets the selection to today, so the new chart type opens on the
							// current period rather than the previously viewed one.
							date = new MyDate();
							
							chartType = whichButton;

							// Stores the chartType as the next default
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							Editor editor = prefs.edit();
							editor.putInt("chartTypePreference", chartType);
							editor.commit();

							// Refresh the chart
							refreshChart();

							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_FIRST_TIME:
			builder = new AlertDialog.Builder(this).setTitle(
					R.string.welcome_to_libra).setMessage(
					R.string.welcome_to_libra_msg).setPositiveButton(
					R.string.close, null);
			dialog = builder.create();
			break;
		case DIALOG_LOGGED_IN:
			// Synchronize now or later
			builder = new AlertDialog.Builder(this).setIcon(
					android.R.drawable.ic_dialog_info).setTitle(
					R.string.logged_in_msg).setMessage(
					R.string.sync_now_question).setPositiveButton(
					R.string.synchronize,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							new BodyEntriesSynchronizer().execute(0);
						}
					}).setNegativeButton(R.string.later, null);
			dialog = builder.create();
			break;
		case DIALOG_CHANGELOG:
			// Read the changelog file
			StringBuilder changelog = new StringBuilder();

			// The raw changelog is read line by line. Each line is followed by a <br/> so
			// Html.fromHtml keeps the line breaks, and the result is used as the dialog message.
			InputStream is = getResources().openRawResource(R.raw.changelog);
			BufferedReader input = new BufferedReader(
					new InputStreamReader(is));
			String line = null;
			try {
				while ((line = input.readLine()) != null) {
					changelog.append(line);
					changelog.append("<br/>");
				}
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			builder = new AlertDialog.Builder(this).setTitle(
					R.string.changelog_title).setMessage(
					Html.fromHtml(changelog.toString())).setPositiveButton(
					R.string.close, null);
			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		// Back finishes the activity outright and reports the key as handled; every other key goes
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finish the activity
			finish();
			returnValue = true;
		} else {
			returnValue = super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	/**
	 * A zero width or height is ignored, so no charts are built before the gallery has a size.
	 * E.g. 480 by 300 gives charts of 460 by 280 and triggers a refresh.
	 */
	public void onGallerySizeChanged(int width, int height) {
		if (width != 0 && height != 0) {
			chartWidth = width - CHART_PADDING;
			chartHeight = height - CHART_PADDING;
			refreshChart();
		}
	}

	@Override
	public void onLowMemory() {
		refreshChart();
		super.onLowMemory();
	}

	/**
	 * Refreshes the chart using the current chartType setting
	 */
	private void refreshChart() {
		// chartWidth stays 0 until a nonzero gallery size arrives, so earlier calls skip the
		// charts and only update the summary text below.
		if (chartWidth > 0) {
			switch (chartType) {
			case CHART_TYPE_WEEK:
				refreshWeekChart();
				break;
			case CHART_TYPE_MONTH:
				refreshMonthChart();
				break;
			case CHART_TYPE_30_DAY:
				refresh30DayChart();
				break;
			case CHART_TYPE_YEAR:
				refreshYearChart();
				break;
			case CHART_TYPE_COMPLETE:
				refreshCompleteChart();
				break;
			}
		}

		// The summary section is updated only when the layout has a trend view. All figures come
		// from the latest stored value, with weights formatted by UnitManager.
		TextView trendTextView = (TextView) findViewById(R.id.TrendTextView);
		if (trendTextView != null) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			Database database = Database.getInstance(this);
			Value latestValue = database.getLatestValue();
			UnitManager um = UnitManager.getInstance(this);

			// Update the trend
			if (latestValue != null) {
				trendTextView.setText(um
						.toWeightUnit(latestValue.getTrend()));
			} else {
				trendTextView.setText(R.string.not_available);
			}

			// Update the BMI
			TextView bmiTextView = (TextView) findViewById(R.id.BmiTextView);
			View bmiLayout = findViewById(R.id.BmiLayout);
			// The BMI row is hidden first and shown only when there is a latest value and a height
			// greater than 0 is stored, because calculateBMI needs both.
			bmiLayout.setVisibility(View.GONE);
			if (latestValue != null) {
				float userHeight = prefs.getFloat("heightPreference",
						0);
				if (userHeight > 0) {
					bmiLayout.setVisibility(View.VISIBLE);
					float bmi = Bmi.calculateBMI(latestValue.getTrend(),
							userHeight, um.isMetricHeight(), um
									.isMetricWeight());
					bmiTextView.setText(Util.Round(bmi, 1) + " ("
							+ Bmi.getLevelName(bmi, this) + ")");
				}
			}

			// Update the 7 day change, from the daily trend change
			float trendChange = 0;
			// Daily trend change is the latest trend minus the trend at the day before the latest
			// entry. E.g. 80.0 against 80.1 gives -0.1 per day, shown below as -0.7 per week.
			if (latestValue != null) {
				MyDate dayBefore = new MyDate(latestValue.getDate());
				dayBefore.addDays(-1);
				Value trendDayBefore = database
						.getTrendAtDate(dayBefore);
				trendChange = latestValue.getTrend() - trendDayBefore.getTrend();
			}
			// Expenditure is trend change multiplied by the mysterious kCalPerKg
			float energyChange = um.getKCal() * trendChange;
			// Only positive values get an explicit plus sign, and the same sign is put in front of
			// both the weekly weight text and the energy figure.
			String positiveSign = "";
			if (energyChange > 0) {
				positiveSign = "+";
			}

			TextView sevenDayTextView = (TextView) findViewById(R.id.SevenDayWeightChangeTextView);
			// The weekly figure is the daily trend change times 7, formatted in the user's weight
			// unit through the weight_per_week string.
			String weightPerWeek = positiveSign
				+ String.format(getString(R.string.weight_per_week),
						um.toWeightUnit(trendChange * 7));
			sevenDayTextView.setText(weightPerWeek + " (" + positiveSign
					+ Util.Round(energyChange, 1) + " "
					+ getString(R.string.kcal_per_day) + ")");

			// Update the goal trend
			TextView goalWeightTextView = (TextView) findViewById(R.id.GoalWeightTextView);
			TextView expectedDateTextView = (TextView) findViewById(R.id.ExpectedDateTextView);
			View goalLayout = findViewById(R.id.GoalLayout);
			View expectedDateLayout = findViewById(R.id.ExpectedDateLayout);
			// Both goal rows start hidden. The goal row appears only with a positive goal weight
			// and at least one value; the expected date row needs showExpectedDatePreference too,
			// which defaults to true.
			goalLayout.setVisibility(View.GONE);
			expectedDateLayout.setVisibility(View.GONE);
			float goalWeight = prefs
					.getFloat("goalWeightPreference", 0);
			if (goalWeight > 0 && latestValue != null) {
				goalLayout.setVisibility(View.VISIBLE);
				goalWeightTextView.setText(um.toWeightUnit(goalWeight));

				// Expected date
				if (prefs.getBoolean("showExpectedDatePreference",
						true)) {
					expectedDateLayout.setVisibility(View.VISIBLE);
					Value goalValue = database.getGoalValue();
					// A date is shown only when the database's goal value has a trend exactly
					// equal to the stored goal weight; otherwise the row says the date is unknown.
					if (goalValue != null
							&& goalValue.getTrend() == goalWeight) {
						expectedDateTextView.setText(goalValue
								.getDate().toMediumString());
					} else {
						expectedDateTextView
								.setText(R.string.expected_unknown);
					}
				}
			}
		}
	}

	/**
	 * Builds one chart per week, from the week of the first value up to the week holding the later
	 * of the latest value and today. With no data it shows just the current week.
	 */
	private void refreshWeekChart() {
		ChartImageAdapter chartAdapter = new ChartImageAdapter(this,
				chartWidth, chartHeight, CHART_TYPE_WEEK);
		Database database = Database.getInstance(this);
		Value firstValue = database.getFirstValue();
		MyDate today = new MyDate();
		if (firstValue != null) {
			// Add the charts from first week to last week in theDatabase
			MyDate chartDate = firstValue.getDate();
			// Moves the start to the first day of its week, so every chart added below begins on a
			// week boundary.
			chartDate.backToFirstDayOfWeek();
			MyDate finalDate = database.getLatestValue().getDate();
			// Extends the range to today when the latest entry is older, so the current week
			// always has a chart to select.
			if (finalDate.isBefore(today)) {
				finalDate = new MyDate(today);
			}
			// One day past the final date makes a week starting exactly on that date still pass
			// the isBefore test.
			finalDate.addDays(1);
			while (chartDate.isBefore(finalDate)) {
				chartAdapter.addChart(chartDate);
				chartDate.addDays(7);
			}
		} else {
			// Empty database: a single chart for the week containing today.
			today.backToFirstDayOfWeek();
			chartAdapter.addChart(today);
		}

		Gallery gallery = (Gallery) findViewById(R.id.ChartGallery);
		gallery.setAdapter(chartAdapter);
		// Selection uses today's week, so this chart type always opens on the current week.
		today.backToFirstDayOfWeek();
		gallery.setSelection(chartAdapter.getPosition(today), false);
	}

	/**
	 * Builds one chart per month, from the first value's month to the month of the later of the
	 * latest value and today; the current month alone when there is no data.
	 */
	private void refreshMonthChart() {
		ChartImageAdapter chartAdapter = new ChartImageAdapter(this,
				chartWidth, chartHeight, CHART_TYPE_MONTH);
		Database database = Database.getInstance(this);
		Value firstValue = database.getFirstValue();
		MyDate today = new MyDate();
		if (firstValue != null) {
			// Add the charts from first month to last month in theDatabase
			MyDate chartDate = firstValue.getDate();
			// Starting on day 1 and ending on the last day of the final month means each
			// goForwardOneMonth step lands on a month start; e.g. January 15 to March 10 yields
			// January, February and March.
			chartDate.setDay(1);
			MyDate finalDate = database.getLatestValue().getDate();
			if (finalDate.isBefore(today)) {
				finalDate = today;
			}
			finalDate.setDay(finalDate.getDaysInMonth());
			while (chartDate.isBefore(finalDate)) {
				chartAdapter.addChart(chartDate);
				chartDate.goForwardOneMonth();
			}
		} else {
			// Add the current month
			chartAdapter.addChart(today);
		}
		
		Gallery gallery = (Gallery) findViewById(R.id.ChartGallery);
		gallery.setAdapter(chartAdapter);
		// Selects the chart matching the stored date, so a rotation or chart-type change keeps the
		// period shown.
		gallery.setSelection(chartAdapter.getPosition(date), false);
	}

	/**
	 * The 30-day type has a single chart with no date; the date used for the 30-day window comes
	 * from the adapter.
	 */
	private void refresh30DayChart() {
		ChartImageAdapter chartAdapter = new ChartImageAdapter(this,
				chartWidth, chartHeight, CHART_TYPE_30_DAY);
		chartAdapter.addChart(null);

		Gallery gallery = (Gallery) findViewById(R.id.ChartGallery);
		gallery.setAdapter(chartAdapter);
		gallery.setSelection(chartAdapter.getPosition(date), false);
	}

	/**
	 * Builds one chart per calendar year from the first value's year to the year of the later of
	 * the latest value and today.
	 */
	private void refreshYearChart() {
		ChartImageAdapter chartAdapter = new ChartImageAdapter(this,
				chartWidth, chartHeight, CHART_TYPE_YEAR);
		Database database = Database.getInstance(this);
		Value firstValue = database.getFirstValue();
		MyDate today = new MyDate();
		if (firstValue != null) {
			// Add the charts from first year to last year in theDatabase
			MyDate chartDate = firstValue.getDate();
			// January 1 of the first year; the end is set to December 31, so a range 2010 to 2012
			// adds 2010, 2011 and 2012.
			chartDate.setDay(1);
			chartDate.setMonth(1);
			MyDate finalDate = database.getLatestValue().getDate();
			if (finalDate.isBefore(today)) {
				finalDate = today;
			}
			finalDate.setDay(31);
			finalDate.setMonth(12);
			while (chartDate.isBefore(finalDate)) {
				chartAdapter.addChart(chartDate);
				chartDate.setYear(chartDate.getYear() + 1);
			}
		} else {
			// Add the current year
			chartAdapter.addChart(today);
		}
		
		Gallery gallery = (Gallery) findViewById(R.id.ChartGallery);
		gallery.setAdapter(chartAdapter);
		// Unlike the other types, the year chart always selects the last, most recent year, with
		// animation.
		gallery.setSelection(chartAdapter.getCount()-1, true);
	}

	/**
	 * One chart for the whole history; as with the 30-day chart, the dates come from the adapter.
	 */
	private void refreshCompleteChart() {
		ChartImageAdapter chartAdapter = new ChartImageAdapter(this,
				chartWidth, chartHeight, CHART_TYPE_COMPLETE);
		chartAdapter.addChart(null);

		Gallery gallery = (Gallery) findViewById(R.id.ChartGallery);
		gallery.setAdapter(chartAdapter);
		gallery.setSelection(chartAdapter.getPosition(date), false);
	}

	/**************************************************************************
	 * Events.....
	 *************************************************************************/
	/**
	 * When a new item is selected
	 * Update the TextView that shows the trend
	 */
	public void onItemSelected(AdapterView<?> v, View view, int pos, long id) {
		Gallery gallery = (Gallery) findViewById(R.id.ChartGallery);
		ChartImageAdapter adapter = (ChartImageAdapter) gallery.getAdapter();
		// Stores the selected item's date in the shared field, which is used by shareChart,
		// onRetainNonConfigurationInstance and later refreshes.
		date = adapter.getDate(pos);
		
		TextView trendTextView = (TextView) findViewById(R.id.TrendTextView);
		if (trendTextView != null) {
			// Update the trend change text view
			Database database = Database.getInstance(this);
			
			// A copy is made so the period calculations below can move chartDate without changing
			// the stored selection.
			MyDate chartDate = null;
			if (date != null) {
				chartDate = new MyDate(date);
			}

			Value t1 = null, t2 = null;
			String label = null;
			float value = 0;
			// Each case picks two trend samples, t1 at the start and t2 at the end of the period
			// shown, plus a label naming the period.
			switch (chartType) {
			case CHART_TYPE_WEEK:
				chartDate.backToFirstDayOfWeek();
				t1 = database.getTrendAtDate(chartDate);
				chartDate.addDays(7);
				t2 = database.getTrendAtDate(chartDate);
				label = getString(R.string.trend_variation_week);
				break;
			case CHART_TYPE_MONTH:
				chartDate.setDay(1);
				t1 = database.getTrendAtDate(chartDate);
				chartDate.setDay(chartDate.getDaysInMonth());
				t2 = database.getTrendAtDate(chartDate);
				label = String.format(getString(R.string.trend_variation_in),
						chartDate.getMonthName());
				break;
			case CHART_TYPE_30_DAY:
				// The 30-day window always ends today, whatever item is selected.
				MyDate endDate = new MyDate();
				MyDate startDate = new MyDate(endDate);
				startDate.addDays(-30);
				t1 = database.getTrendAtDate(startDate);
				t2 = database.getTrendAtDate(endDate);
				label = getString(R.string.trend_variation);
				break;
			case CHART_TYPE_YEAR:
				chartDate.setDay(1);
				chartDate.setMonth(1);
				t1 = database.getTrendAtDate(chartDate);
				chartDate.setDay(31);
				chartDate.setMonth(12);
				t2 = database.getTrendAtDate(chartDate);
				label = String.format(getString(R.string.trend_variation_in),
						chartDate.getYear());
				break;
			case CHART_TYPE_COMPLETE:
				// Whole-history change runs from the first to the latest stored value; with an
				// empty database t1, t2 and label stay null and the change shows 0.
				if (!database.isEmpty()) {
					chartDate = database.getFirstValue().getDate();
					t1 = database.getTrendAtDate(chartDate);
					chartDate = database.getLatestValue().getDate();
					t2 = database.getTrendAtDate(chartDate);
					label = getString(R.string.trend_variation);
				}
				break;
			}

			// Update the trend variation
			UnitManager um = UnitManager.getInstance(this);
			// The change is t2 minus t1, e.g. 82.4 then 81.9 gives -0.5; when either sample is
			// missing it stays 0.
			if (t1 != null && t2 != null) {
				value = t2.getTrend() - t1.getTrend();
			}
			TextView weightChangelabelTextView = (TextView) findViewById(R.id.WeightChangeLabelTextView);
			weightChangelabelTextView.setText(label);

			String signo = "";
			if (value > 0) {
				signo = "+";
			}
			TextView weightChangeValueTextView = (TextView) findViewById(R.id.WeightChangeValueTextView);
			weightChangeValueTextView.setText(signo
					+ um.toWeightUnit(value));
		}
	}

	public void onNothingSelected(AdapterView<?> v) {
	}

	/**
	 * When the chart is clicked
	 * Show the values that belong to the selected chartType
	 */
	public void onItemClick(AdapterView<?> v, View view, int pos, long id) {
		// The clicked item's date narrows the list screen: week passes day, month and year; month
		// passes month and year; year passes only the year; 30-day and complete pass nothing.
		ChartImageAdapter adapter = (ChartImageAdapter) v.getAdapter();
		MyDate itemDate = adapter.getDate(pos);

		Intent databaseListIntent = new Intent(this, DatabaseList.class);
		switch (chartType) {
		case CHART_TYPE_WEEK:
			databaseListIntent.putExtra("day", itemDate.getDay());
			databaseListIntent.putExtra("month", itemDate.getMonth());
			databaseListIntent.putExtra("year", itemDate.getYear());
			break;
		case CHART_TYPE_MONTH:
			databaseListIntent.putExtra("month", itemDate.getMonth());
			databaseListIntent.putExtra("year", itemDate.getYear());
			break;
		case CHART_TYPE_YEAR:
			databaseListIntent.putExtra("year", itemDate.getYear());
			break;
		}
		startActivity(databaseListIntent);
	}

	/**
	 * When a long click is made, prompt the user to enter a value
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A long press on any chart opens the value entry screen, and returning true keeps a
		// normal click from also firing.
		Intent databaseInsertIntent = new Intent(this, InsertValue.class);
		startActivity(databaseInsertIntent);
		return true;
	}

	/* Creates the menu items */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time it opens, so the sync item follows the current login
		// state and the synching flag.
		menu.clear();
		menu.add(0, MENU_INSERT_VALUE, 1, R.string.insert_value).setIcon(
				android.R.drawable.ic_menu_add);
		menu.add(0, MENU_SHARE_CHART, 2, R.string.share_chart).setIcon(
				android.R.drawable.ic_menu_share);
		menu.add(1, MENU_CHART_TYPE, 3, R.string.chart_type).setIcon(R.drawable.chart);
		if (DailyBurnApi.getInstance(this).isLoggedIn()) {
			menu.add(2, MENU_SYNC, 4, R.string.synchronize).setIcon(
					R.drawable.ic_menu_refresh).setEnabled(!synching);
		}
		menu.add(3, MENU_PREFERENCES, 5, R.string.preferences).setIcon(
				android.R.drawable.ic_menu_preferences);
		
		menu.removeItem(chartType);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
		switch (item.getItemId()) {
		case MENU_INSERT_VALUE:
			Intent databaseInsertIntent = new Intent(this, InsertValue.class);
			startActivity(databaseInsertIntent);
			returnValue = true;
			break;
		case MENU_SHARE_CHART:
			shareChart();
			returnValue = true;
			break;
		case MENU_CHART_TYPE:
			showDialog(DIALOG_CHART_TYPE);
			returnValue = true;
			break;
		case MENU_SYNC:
			new BodyEntriesSynchronizer().execute(0);
			returnValue = true;
			break;
		case MENU_PREFERENCES:
			Intent preferencesIntent = new Intent(this, Preferences.class);
			startActivity(preferencesIntent);
			returnValue = true;
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	private void shareChart() {
		// Renders a fixed 400 by 320 labeled chart for the selected date and chart type, separate
		// from the on-screen gallery size.
		ChartImageAdapter cim = new ChartImageAdapter(this, 400, 320, chartType);
		Bitmap chart = cim.generateLabeledChart(date, true);

		// The PNG goes to a fixed name in the external storage root, so each share overwrites the
		// previous one.
		String path = Environment.getExternalStorageDirectory() + "/Libra.png";
		try {
			FileOutputStream out = new FileOutputStream(path);
			chart.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (FileNotFoundException e) {
			Toast.makeText(this, "Error: " + e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			// On a write error the user sees the message and nothing is shared.
			return;
		} catch (IOException e) {
			Toast.makeText(this, "Error: " + e.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
		Toast.makeText(this, String.format(getString(R.string.chart_saved),
				path), Toast.LENGTH_LONG).show();

		// The share intent points at the saved file through a file URI, with the system chooser
		// listing the apps that can handle image/png.
		Intent shareChartIntent = new Intent(Intent.ACTION_SEND);
		shareChartIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
				+ path));
		shareChartIntent.setType("image/png");

		startActivity(Intent.createChooser(shareChartIntent,
				getString(R.string.share_chart)));
	}

	/**
	 * Prunes old backups, keeping the 5 last in name order among files starting with Backup_.
	 */
	private void deleteExtraBackups() {
		String path = Environment.getExternalStorageDirectory() + BACKUP_DIR;
		File dir = new File(path);
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.startsWith("Backup_");
			}
		};
		String[] children = dir.list(filter);
		// list returns null when the folder is missing or unreadable, and then there is nothing to
		// prune.
		if (children == null) {
			return;
		}

		// Keep only the 5 most recent backups
		if (children.length > 5) {
			// Names share the Backup_ prefix and differ only in their date text, so sorting puts
			// earlier dates first; e.g. 7 files delete the first 2 and keep the last 5.
			Arrays.sort(children);
			for (int i = 0; i < (children.length - 5); i++) {
				File f = new File(path + "/" + children[i]);
				try {
					f.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Async task to synch the entries with DailyBurn
	 */
	private class BodyEntriesSynchronizer extends AsyncTask<Integer, Integer, String> {
		/**
		 * Imports DailyBurn entries behind a modal progress dialog, then uploads any local values
		 * still unsynced.
		 */
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// The flag is raised before the background work so the menu disables sync until
			// onPostExecute clears it.
			synching = true;
			setProgressBarIndeterminateVisibility(synching);
			progressDialog = ProgressDialog
					.show(Main.this, getString(R.string.synchronization),
							getString(R.string.importing_values_dailyburn), true);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the UI thread; the returned text is shown to the user as a toast once the
			// task ends.
			return Synchronizer.importEntries(getBaseContext());
		}

		@Override
		protected void onPostExecute(String message) {
			synching = false;
			setProgressBarIndeterminateVisibility(synching);

			progressDialog.dismiss();

			Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();

			// Refresh the chart
			refreshChart();

			// Check if there are unsynched entries
			Database database = Database.getInstance(getBaseContext());
			// Importing runs before uploading: the upload task starts only after the import
			// finishes and only when local unsynced values remain.
			if (database.getSizeUnsynchedValues() > 0) {
				// Upload the unsynched values to DailyBurn
				Toast.makeText(getBaseContext(), R.string.uploading_values,
						Toast.LENGTH_SHORT).show();
				new BodyEntriesUploader().execute(0);
			}
		}
	}

	/**
	 * Async task to save to DailyBurn new entries
	 */
	private class BodyEntriesUploader extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Uploads unsynced values with only the title-bar spinner as feedback.
		 */
		@Override
		protected void onPreExecute() {
			synching = true;
			setProgressBarIndeterminateVisibility(synching);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			return Synchronizer.uploadEntries(getBaseContext());
		}

		@Override
		protected void onPostExecute(Integer uploaded) {
			synching = false;
			setProgressBarIndeterminateVisibility(synching);

			// -1 from uploadEntries gives no toast; any other count is reported.
			if (uploaded != -1) {
				// Exactly one upload uses the singular message; every other count, 0 included,
				// goes into the plural format.
				if (uploaded == 1) {
					Toast.makeText(getBaseContext(),
							R.string.upload_complete_one, Toast.LENGTH_LONG)
							.show();
				} else {
					Toast.makeText(
							getBaseContext(),
							String.format(
									getString(R.string.upload_complete_many),
									uploaded), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Async task to create a backup
	 */
	private class DatabaseBackerUpper extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Writes a CSV copy of the database to the backup folder, then prunes old backups.
		 */
		@Override
		protected void onPreExecute() {
			setProgressBarIndeterminateVisibility(true);
			Toast.makeText(getBaseContext(), R.string.backing_up,
					Toast.LENGTH_SHORT).show();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Database database = Database.getInstance(getBaseContext());
			String path = Environment.getExternalStorageDirectory() + BACKUP_DIR;
			// The file name carries the date in the same standard format used for
			// lastBackupDatePreference.
			String filename = "Backup_" + (new MyDate()).toStandardString()
					+ ".csv";
			// Export the database in CSV format
			try {
				// Creates the backup folder and any missing parents so the export has somewhere to
				// write.
				new File(path).mkdirs();
				// Pruning comes after the export, so the new file counts among the 5 kept; if the
				// export throws, nothing is deleted.
				database.exportToFile(path + "/" + filename);

				// delete too many backups, once the new one is written
				deleteExtraBackups();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// The spinner is shared with the sync tasks, so it is hidden only when no sync is
			// running.
			if (!synching) {
				setProgressBarIndeterminateVisibility(false);
			}

			if (success) {
				Toast.makeText(getBaseContext(), "Database backed up",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), "Error backing up the database",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Class to store data that must not change after the change of
	 * orientation
	 */
	private class Configuration {
		/**
		 * Selected chart date handed from onRetainNonConfigurationInstance to the next onCreate.
		 */
		private MyDate date;
	}

	// Advertisement 
	static { AdManager.init("YOUR_APP_ID", "YOUR_APP_SECRET", 30, false, "1.1.7" ); }
}
