/*
 * Runs the settings screen. onCreate wires the two unit lists to onPreferenceChange and the
 * height, goal and account entries to onPreferenceClick. Every change ends in updateSummaries, so
 * the shown height and goal follow the stored floats and the current units. Height and goal are
 * edited in a ValueSelector dialog and stored as floats under their own keys. The DailyBurn entry
 * switches between a login, run in the DailyBurnLogin task, and a logout, while onResume refreshes
 * its summary and fetches the user name in the background.
 */
package com.zaldanex.libra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.zaldanex.libra.component.ValueSelector;
import com.zaldanex.libra.dailyburn.DailyBurnApi;
import com.zaldanex.libra.dailyburn.XmlParser;
import com.zaldanex.libra.util.UnitManager;

/**
 * The settings screen: units, height, goal, display options, backups and the DailyBurn account.
 */
public class Preferences extends PreferenceActivity implements
		OnPreferenceChangeListener, OnPreferenceClickListener {
	/**
	 * Key of the account entry, used by onCreate, onResume, onPreferenceClick and UserNameLoader
	 * to find it again.
	 */
	private static final String DAILYBURN_ACCOUNT = "dailyBurnAccountPreference";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("weightUnitsPreference").setOnPreferenceChangeListener(this);
		findPreference("heightUnitsPreference").setOnPreferenceChangeListener(this);
		findPreference("heightPreference").setOnPreferenceClickListener(this);
		findPreference("goalWeightPreference").setOnPreferenceClickListener(this);
		findPreference(DAILYBURN_ACCOUNT).setOnPreferenceClickListener(this);
		// Runs at once so the first view already shows the stored height and goal, or the not set
		// text when they are 0.
		updateSummaries();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The account is shown again on every return, as a login completes outside this screen
		Preference account = findPreference(DAILYBURN_ACCOUNT);
		if (DailyBurnApi.getInstance(this).isLoggedIn()) {
			account.setSummary(R.string.pref_dailyburn_logout);
			// Fetches the name off the main thread; its onPostExecute then overwrites the summary
			// set just above.
			new UserNameLoader().execute(0);
		} else {
			account.setSummary(R.string.pref_dailyburn_login);
		}
	}

	/**
	 * UnitManager reads the units only once, so a new unit is handed to it here.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		UnitManager um = UnitManager.getInstance(this);
		// Only the two unit lists have this listener, so any other key is the height units.
		// Kilograms sets metric weight; stones clears metric and sets stones; any other weight
		// unit clears both flags.
		if (preference.getKey().equals("weightUnitsPreference")) {
			um.setMetricWeight(newValue.equals("kilograms"));
			um.setStones(newValue.equals("stones"));
		} else {
			um.setMetricHeight(newValue.equals("meters"));
		}
		updateSummaries();
		// True lets the preference store newValue; false would drop the user's choice.
		return true;
	}

	public boolean onPreferenceClick(Preference preference) {
		UnitManager um = UnitManager.getInstance(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		String key = preference.getKey();
		// 0 means not set, so the dialogs below start from UnitManager's default instead. For the
		// account entry the value is read but not used.
		float value = prefs.getFloat(key, 0);
		if (key.equals("heightPreference")) {
			// Meters take two decimals, imperial heights are whole inches
			showValueDialog(key, value > 0 ? value : um.getDefaultHeight(), um.getMinHeight(),
					um.getMaxHeight(), um.isMetricHeight() ? 2 : 0, ValueSelector.TYPE_HEIGHT);
		} else if (key.equals("goalWeightPreference")) {
			// Weights always get one decimal, whatever the unit.
			showValueDialog(key, value > 0 ? value : um.getDefaultWeight(), um.getMinWeight(),
					um.getMaxWeight(), 1, ValueSelector.TYPE_WEIGHT);
		} else if (DailyBurnApi.getInstance(this).isLoggedIn()) {
			DailyBurnApi.getInstance(this).logout();
			// The summary is changed here directly, because onResume does not run again while the
			// screen stays open.
			preference.setSummary(R.string.pref_dailyburn_login);
		} else {
			// Login runs in a background task because it needs the network; a failure ends in a
			// toast.
			new DailyBurnLogin().execute(0);
		}
		return true;
	}

	/**
	 * Shows a ValueSelector in a dialog; OK stores its value as a float under key.
	 */
	private void showValueDialog(final String key, float value, int min, int max,
			int decimalPlaces, int valueType) {
		// ValueSelector needs the activity as its context
		final ValueSelector selector = (ValueSelector) getLayoutInflater().inflate(
				R.layout.valueselector_dialog, null);
		selector.initialize(min, max, decimalPlaces, valueType);
		selector.setValue(value);

		new AlertDialog.Builder(this)
				.setView(selector)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Editor editor = PreferenceManager
										.getDefaultSharedPreferences(getBaseContext()).edit();
								// commit writes synchronously, so updateSummaries right after
								// reads the new value. Cancel has no listener and leaves the
								// stored value as it was.
								editor.putFloat(key, selector.getValue());
								editor.commit();
								updateSummaries();
							}
						})
				.setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Shows the height and the goal in the user's units.
	 */
	private void updateSummaries() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		UnitManager um = UnitManager.getInstance(this);
		// 0 marks an unset value, the same default that onPreferenceClick replaces with
		// UnitManager's default.
		float height = prefs.getFloat("heightPreference", 0);
		float goal = prefs.getFloat("goalWeightPreference", 0);
		findPreference("heightPreference").setSummary(
				height > 0 ? um.toHeightUnit(height) : getString(R.string.pref_not_set));
		findPreference("goalWeightPreference").setSummary(
				goal > 0 ? um.toWeightUnit(goal) : getString(R.string.pref_not_set));
	}

	/**
	 * Async task to start the DailyBurn login, which opens the browser
	 */
	private class DailyBurnLogin extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				// Runs off the main thread; any exception, network errors included, turns into
				// false for onPostExecute.
				DailyBurnApi.getInstance(Preferences.this).login();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (!success) {
				Toast.makeText(getBaseContext(), R.string.connection_failed,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Async task to show the DailyBurn user name
	 */
	private class UserNameLoader extends AsyncTask<Integer, Integer, String> {
		@Override
		protected String doInBackground(Integer... params) {
			// Both the request and the parsing happen in the background; a null name is handled in
			// onPostExecute on the main thread.
			return XmlParser.parseUserDetails(DailyBurnApi.getInstance(Preferences.this).get(
					DailyBurnApi.USER_DETAILS));
		}

		@Override
		protected void onPostExecute(String userName) {
			// Without a name (no connection) the plain logged in summary stays
			if (userName != null) {
				findPreference(DAILYBURN_ACCOUNT).setSummary(
						String.format(getString(R.string.pref_dailyburn_logged_in), userName));
			}
		}
	}
}
