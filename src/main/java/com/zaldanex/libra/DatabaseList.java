/*
 * Lists stored weight entries, newest first, optionally limited to the week, month or year given
 * by the starting intent's extras, and lets the user edit or delete them. The list starts empty in
 * onCreate and is filled by updateValues on every resume, so edits made in InsertValue show up on
 * return. Tapping a row or choosing Edit opens InsertValue with the entry's date and weight. In
 * the unfiltered view, the options menu also exports the database to a CSV file on external
 * storage, imports it back on a background task, or wipes it after a confirmation dialog.
 */
package com.zaldanex.libra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.zaldanex.libra.adapter.ValuesAdapter;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

public class DatabaseList extends ListActivity {
	/**
	 * File name used by both export and import, so an exported file is the one a later import
	 * reads from the external storage root.
	 */
	private static final String CSV_FILENAME = "Libra.csv";

	private static final int MENU_COMPLETE_DATABASE = 2;

	private static final int MENU_EXPORT_DATABASE = 3;

	private static final int MENU_IMPORT_DATABASE = 4;

	private static final int MENU_DELETE_DATABASE = 5;

	private static final int DIALOG_DELETE_DATABASE = 0;

	private static final int EDIT_ENTRY = 0;

	private static final int DELETE_ENTRY = 1;

	/**
	 * Filter fields read from the intent extras in onCreate; a missing extra leaves -1, and
	 * updateValues treats any value of 0 or less as "not set".
	 */
	private int year;

	private int month;

	private int day;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.databaselist);
		getListView().setEmptyView(findViewById(R.id.empty));
		Intent databaseIntent = getIntent();
		day = databaseIntent.getIntExtra("day", -1);
		month = databaseIntent.getIntExtra("month", -1);
		year = databaseIntent.getIntExtra("year", -1);
		// The adapter starts with an empty vector; onResume runs right after onCreate and loads
		// the real values.
		ValuesAdapter valuesAdapter = new ValuesAdapter(this, new Vector<Value>());
		setListAdapter(valuesAdapter);
		registerForContextMenu(getListView());
		Toast.makeText(this, R.string.long_press_tip, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateValues();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The long-pressed row's position identifies which Value the header and the chosen action
		// refer to.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Value value = (Value) getListAdapter().getItem(info.position);
		menu.setHeaderTitle(value.toString(this));
		menu.add(0, EDIT_ENTRY, 0, R.string.edit);
		menu.add(0, DELETE_ENTRY, 1, R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ValuesAdapter valuesAdapter = (ValuesAdapter) getListAdapter();
		Value value = valuesAdapter.getItem(info.position);
		Database database = Database.getInstance(this);
		switch (item.getItemId()) {
		case EDIT_ENTRY:
			editItem(value);
			result = true;
			break;
		case DELETE_ENTRY:
			// The row is removed from storage first and then from the adapter by position, before
			// updateValues reloads the list under the current filter.
			database.deleteValue(value);
			valuesAdapter.deleteValue(info.position);
			Toast.makeText(this, R.string.value_deleted, Toast.LENGTH_SHORT).show();
			updateValues();
			result = true;
			break;
		}
		return result;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		ValuesAdapter valuesAdapter = (ValuesAdapter) getListAdapter();
		Value value = valuesAdapter.getItem(position);
		editItem(value);
	}

	/**
	 * The most specific filter wins: day, then month, then year, else everything. For example,
	 * month 3 with day absent (-1) takes the month branch with MyDate(year, 3, 1), so the title
	 * shows that month's name and year. The date is built from day 1 of the month, or from January
	 * 1 for a year. The all-values branch leaves the activity's title as it is.
	 */
	private void updateValues() {
		Database database = Database.getInstance(this);
		Vector<Value> values;
		if (day > 0) {
			MyDate chartDate = new MyDate(year, month, day);
			values = database.getWeek(chartDate, "DESC");
			setTitle(String.format(getString(R.string.database_week), chartDate.toMediumString()));
		} else if (month > 0) {
			MyDate chartDate = new MyDate(year, month, 1);
			values = database.getMonth(chartDate, "DESC");
			setTitle(String.format(getString(R.string.database_month_year), chartDate.getMonthName(), year));
		} else if (year > 0) {
			MyDate chartDate = new MyDate(year, 1, 1);
			values = database.getYear(chartDate, "DESC");
			setTitle(String.format(getString(R.string.database_year), year));
		} else {
			values = database.getAllValues("DESC");
		}
		ValuesAdapter valuesAdapter = (ValuesAdapter) getListAdapter();
		valuesAdapter.refreshValues(values);
	}

	/**
	 * Passing a "weight" extra is what makes InsertValue open in edit mode with its date picker
	 * locked.
	 */
	private void editItem(Value value) {
		Intent editIntent = new Intent(this, InsertValue.class);
		editIntent.putExtra("year", value.getDate().getYear());
		editIntent.putExtra("month", value.getDate().getMonth());
		editIntent.putExtra("day", value.getDate().getDay());
		editIntent.putExtra("weight", value.getWeight());
		startActivity(editIntent);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt every time it is shown, so it tracks both the filter and whether the
		// database is currently empty.
		menu.clear();
		Database database = Database.getInstance(this);
		// A filtered list only offers a jump to the complete list, which starts a new unfiltered
		// DatabaseList on top of this one.
		if (year > 0) {
			menu.add(0, MENU_COMPLETE_DATABASE, 0, R.string.all_entries).setIcon(android.R.drawable.ic_menu_my_calendar);
		} else {
			// Export is offered only when there is something to write.
			if (!database.isEmpty()) {
				menu.add(0, MENU_EXPORT_DATABASE, 0, R.string.export_database).setIcon(android.R.drawable.ic_menu_upload);
			}
			menu.add(0, MENU_IMPORT_DATABASE, 1, R.string.import_database).setIcon(android.R.drawable.ic_menu_set_as);
			menu.add(0, MENU_DELETE_DATABASE, 2, R.string.delete_database).setIcon(android.R.drawable.ic_menu_delete);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_EXPORT_DATABASE:
			exportDatabase();
			break;
		case MENU_COMPLETE_DATABASE:
			Intent databaseIntent = new Intent(this, DatabaseList.class);
			startActivity(databaseIntent);
			break;
		case MENU_IMPORT_DATABASE:
			new DatabaseImporter().execute(0);
			break;
		case MENU_DELETE_DATABASE:
			showDialog(DIALOG_DELETE_DATABASE);
			break;
		}
		return result;
	}

	private void exportDatabase() {
		Database database = Database.getInstance(this);
		String path = Environment.getExternalStorageDirectory() + "/" + CSV_FILENAME;
		try {
			// On IOException the error is shown and the method returns early, so the success toast
			// appears only after a completed export.
			database.exportToFile(path);
		} catch (IOException e) {
			Toast.makeText(this, "Error: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return;
		}
		Toast.makeText(this, "Database exported to " + path, Toast.LENGTH_LONG).show();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog is built only for DIALOG_DELETE_DATABASE; showDialog keeps it for reuse after
		// the first build.
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DELETE_DATABASE:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.confirmation_title)
					.setMessage(R.string.confirmation_msg).setPositiveButton(R.string.boom, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Database database = Database.getInstance(getBaseContext());
							// The stored data and the adapter are both cleared, so the list
							// empties at once without a reload.
							database.deleteDatabase();
							ValuesAdapter valuesAdapter = (ValuesAdapter) getListAdapter();
							valuesAdapter.deleteAllValues();
							Toast.makeText(getBaseContext(), R.string.database_deleted, Toast.LENGTH_SHORT).show();
						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(getBaseContext(), R.string.database_rescued, Toast.LENGTH_SHORT).show();
						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Imports the CSV file off the UI thread. onPreExecute and onPostExecute run on the UI thread
	 * around the background call, and the result string carries either an error or a summary to
	 * show.
	 */
	private class DatabaseImporter extends AsyncTask<Integer, Integer, String> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			// An indeterminate progress dialog stays up until onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(DatabaseList.this, null, getString(R.string.importing_database), true);
		}

		@Override
		protected String doInBackground(Integer... params) {
			String result = null;
			Database database = Database.getInstance(DatabaseList.this);
			String path = Environment.getExternalStorageDirectory() + "/" + CSV_FILENAME;
			int imported = 0;
			try {
				imported = database.importFromFile(path);
			} catch (FileNotFoundException e) {
				result = "Error: " + e.getLocalizedMessage();
				e.printStackTrace();
				return result;
			} catch (IllegalArgumentException e) {
				result = e.getMessage();
				return result;
			}
			// The count picks the wording: 0 gives the "nothing" string, 1 the singular one, and
			// any other count, such as 5, is formatted into the plural string.
			switch (imported) {
			case 0:
				result = getString(R.string.import_complete_nothing);
				break;
			case 1:
				result = getString(R.string.import_complete_one);
				break;
			default:
				result = String.format(getString(R.string.import_complete_many), imported);
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String message) {
			progressDialog.dismiss();
			Toast.makeText(DatabaseList.this, message, Toast.LENGTH_LONG).show();
			// After an import, the list is reloaded with all values newest first, whatever filter
			// this activity had.
			Vector<Value> values = Database.getInstance(DatabaseList.this).getAllValues("DESC");
			ValuesAdapter valuesAdapter = (ValuesAdapter) getListAdapter();
			valuesAdapter.refreshValues(values);
		}
	}
}
