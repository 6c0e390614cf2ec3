/*
 * Drives DatabaseList through Robolectric over three stored entries: two in March 2010 and one in
 * April. The tests cover the month view (its title, newest-first order, editing through
 * InsertValue, deleting from the context menu and switching to all entries), the export and import
 * round trip through a file in external storage, and the confirmation asked before all entries are
 * deleted. Menu items are picked by their ids.
 */
package com.zaldanex.libra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class DatabaseListTest extends AppTest {
	private Database db;

	@Before
	public void fill() {
		db = Database.getInstance(RuntimeEnvironment.getApplication());
		// Inserted through Database, so the trends are computed as they are in the app.
		db.insertValue(new Value(new MyDate(2010, 3, 10), 80));
		db.insertValue(new Value(new MyDate(2010, 3, 13), 78));
		db.insertValue(new Value(new MyDate(2010, 4, 2), 77));
	}

	/** The list as a tap on a chart opens it; no extras for the 30-day and complete charts. */
	private DatabaseList start(Intent intent) {
		// setup runs the activity until it is resumed, so its list is already filled.
		return Robolectric.buildActivity(DatabaseList.class, intent.setClass(RuntimeEnvironment.getApplication(), DatabaseList.class)).setup().get();
	}

	private String toast() {
		// Runs the queued main-looper work first, as that is where the toast is posted.
		idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void monthListEditsDeletesAndOffersAllEntries() {
		DatabaseList list = start(new Intent().putExtra("month", 3).putExtra("year", 2010));
		assertEquals(String.format(list.getString(R.string.database_month_year), "March", 2010), list.getTitle());
		// Only the two March entries fall in this month; 2 April is left out.
		assertEquals(2, list.getListAdapter().getCount());
		// The 13 March entry comes first, so the month is listed newest first.
		assertEquals(new MyDate(2010, 3, 13), ((Value) list.getListAdapter().getItem(0)).getDate());

		list.getListView().performItemClick(null, 0, 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(InsertValue.class.getName(), edit.getComponent().getClassName());
		assertEquals(13, edit.getIntExtra("day", 0));
		assertEquals(78f, edit.getFloatExtra("weight", 0), 0);

		// Item id 1, with position 0 in its menu info, deletes the top entry from both the
		// database and the list.
		list.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertNull(db.getValueByDate(new MyDate(2010, 3, 13)));
		assertEquals(1, list.getListAdapter().getCount());

		RoboMenu menu = new RoboMenu(list);
		list.onPrepareOptionsMenu(menu);
		assertEquals(list.getString(R.string.all_entries), menu.getItem(0).getTitle());
		list.onOptionsItemSelected(menu.getItem(0));
		// The all-entries item opens the list again without a year, which gives the complete list.
		assertFalse(shadowOf(list).getNextStartedActivity().hasExtra("year"));
	}

	@Test
	public void exportThenImport() {
		// AsyncTasks then run at once on the calling thread, so export and import finish inside
		// onOptionsItemSelected.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DatabaseList list = start(new Intent());
		assertEquals(3, list.getListAdapter().getCount());
		// Item id 3 exports the three entries to Libra.csv in external storage.
		list.onOptionsItemSelected(new RoboMenuItem(3));
		File file = new File(Environment.getExternalStorageDirectory(), "Libra.csv");
		assertTrue(file.exists());
		// Cleared directly, so the import below can insert all three entries again.
		db.deleteDatabase();
		list.onOptionsItemSelected(new RoboMenuItem(4));
		assertEquals(String.format(list.getString(R.string.import_complete_many), 3), toast());
		assertEquals(3, list.getListAdapter().getCount());
		file.delete();
		// With the file gone, the import reports its failure in a toast instead of inserting
		// anything.
		list.onOptionsItemSelected(new RoboMenuItem(4));
		assertTrue(toast().startsWith("Error: "));
	}

	@Test
	public void deleteDatabaseAsksFirst() {
		DatabaseList list = start(new Intent());
		list.onOptionsItemSelected(new RoboMenuItem(5));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Cancel keeps the entries and shows the rescued toast.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(list.getString(R.string.database_rescued), toast());
		assertFalse(db.isEmpty());
		list.onOptionsItemSelected(new RoboMenuItem(5));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-looper work so that the deletion shows in the list before the
		// checks.
		idle();
		assertTrue(db.isEmpty());
		assertEquals(0, list.getListAdapter().getCount());
	}
}
