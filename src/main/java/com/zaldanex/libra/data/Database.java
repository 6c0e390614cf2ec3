/*
 * Keeps the weight entries in one SQLite table through a process-wide instance built on the
 * application context. Every write path (insertValue, updateValue, deleteValue, importFromFile)
 * ends in recalculateTrends from the earliest changed day, because each trend is derived from the
 * entry before it, and then broadcasts DATABASE_CHANGED. All reads go through query, which turns
 * rows into Value objects in date order, ascending or descending. The synched column marks entries
 * not yet sent; getUnsynchedValues reads them and setSynched marks them.
 */
package com.zaldanex.libra.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.zaldanex.libra.util.MyDate;
import com.zaldanex.libra.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * The weight entries, one a day, in SQLite. Dates are stored as yyyymmdd numbers, so SQL sorts
 * and compares them as dates.
 */
public class Database extends SQLiteOpenHelper {
	/**
	 * Action of the broadcast that notifyChange sends after every change to the entries.
	 */
	public static final String DATABASE_CHANGED = "net.cachapa.libra.DATABASE_CHANGED";

	private static final String DATABASE_NAME = "libra.db";

	private static final int DATABASE_VERSION = 1;

	private static final String TABLE = "weights";

	private static final String[] COLUMNS = { "date", "weight", "trend" };

	/**
	 * Created by the first getInstance call and then shared for the life of the process.
	 */
	private static Database instance = null;

	private Context context;

	private Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public static Database getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the instance does not hold on to the activity
			// that asked for it.
			instance = new Database(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The date is the primary key, which allows one entry a day; synched starts at 0 for every
		// new row.
		db.execSQL("CREATE TABLE " + TABLE + " (date INTEGER PRIMARY KEY, weight REAL NOT NULL, trend REAL NOT NULL, synched INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Tells the widget (and anyone else listening) that the entries changed.
	 */
	private void notifyChange() {
		context.sendBroadcast(new Intent(DATABASE_CHANGED));
	}

	private static String[] args(MyDate... dates) {
		String[] args = new String[dates.length];
		for (int i = 0; i < dates.length; i++) {
			// Each date becomes its yyyymmdd number as text, matching the stored date column: 15
			// March 2010 becomes "20100315".
			args[i] = String.valueOf(dates[i].toInt());
		}
		return args;
	}

	/**
	 * order is "ASC" or "DESC"; limit is null for all rows.
	 */
	private Vector<Value> query(String selection, String[] selectionArgs, String order, String limit) {
		Vector<Value> values = new Vector<Value>();
		// order is appended to "date ", so it must be ASC or DESC. Columns come back in COLUMNS
		// order, which the indexes 0 to 2 below rely on.
		Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS, selection, selectionArgs, null, null, "date " + order, limit);
		while (cursor.moveToNext()) {
			values.add(new Value(new MyDate(cursor.getInt(0)), cursor.getFloat(1), cursor.getFloat(2)));
		}
		cursor.close();
		return values;
	}

	private Value queryOne(String selection, String[] selectionArgs, String order) {
		Vector<Value> values = query(selection, selectionArgs, order, "1");
		return values.isEmpty() ? null : values.firstElement();
	}

	/**
	 * Recomputes the trend of every entry from the given date on, each from the one before it.
	 */
	private void recalculateTrends(MyDate from) {
		SQLiteDatabase db = getWritableDatabase();
		// The entry just before from seeds the chain; it is null when from comes before every
		// entry.
		Value previous = getValueBefore(from);
		// All trend updates go into one transaction, so they are committed together or not at all.
		db.beginTransaction();
		try {
			// Ascending order matters, as each trend uses the one computed just before it in this
			// loop. With entries on 10 and 13 March and 2 April, a recalculation from 13 March
			// starts from the 10 March entry and updates 13 March, then 2 April.
			for (Value value : query("date >= ?", args(from), "ASC", null)) {
				value.setTrend(Util.calculateTrend(previous, value));
				ContentValues row = new ContentValues();
				row.put("trend", value.getTrend());
				db.update(TABLE, row, "date = ?", args(value.getDate()));
				previous = value;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Adds the row, unsynched and without its trend, unless that day already has one.
	 */
	private boolean insertRow(Value value) {
		ContentValues row = new ContentValues();
		row.put("date", value.getDate().toInt());
		row.put("weight", value.getWeight());
		// Fills the NOT NULL trend column until recalculateTrends replaces it.
		row.put("trend", 0);
		// With CONFLICT_IGNORE an existing date leaves that row untouched and the call returns -1,
		// which becomes false.
		return getWritableDatabase().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1;
	}

	/**
	 * False when that day already has an entry. The value's own trend is not used.
	 */
	public boolean insertValue(Value value) {
		if (!insertRow(value)) {
			return false;
		}
		// A new day changes the trend of every later entry, so all of them from this date on are
		// recomputed.
		recalculateTrends(value.getDate());
		notifyChange();
		return true;
	}

	/**
	 * Sets the weight of the entry on the value's day; false when there is none.
	 */
	public boolean updateValue(Value value) {
		ContentValues row = new ContentValues();
		row.put("weight", value.getWeight());
		// A count above 0 means the day had an entry.
		boolean updated = getWritableDatabase().update(TABLE, row, "date = ?", args(value.getDate())) > 0;
		if (updated) {
			recalculateTrends(value.getDate());
			notifyChange();
		}
		return updated;
	}

	public void deleteValue(Value value) {
		getWritableDatabase().delete(TABLE, "date = ?", args(value.getDate()));
		// Recomputing from the deleted day reaches every later entry, which now follows the entry
		// before the deleted one.
		recalculateTrends(value.getDate());
		notifyChange();
	}

	/**
	 * Deletes every entry.
	 */
	public void deleteDatabase() {
		// No trends are recomputed, as no rows remain.
		getWritableDatabase().delete(TABLE, null, null);
		notifyChange();
	}

	public Value getValueByDate(MyDate date) {
		return queryOne("date = ?", args(date), "ASC");
	}

	public Value getFirstValue() {
		return queryOne(null, null, "ASC");
	}

	public Value getLatestValue() {
		return queryOne(null, null, "DESC");
	}

	public boolean isEmpty() {
		return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE) == 0;
	}

	public Vector<Value> getAllValues(String order) {
		return query(null, null, order, null);
	}

	/**
	 * Both ends included.
	 */
	public Vector<Value> getPeriod(MyDate start, MyDate end, String order) {
		return query("date BETWEEN ? AND ?", args(start, end), order, null);
	}

	/**
	 * The 7 days from the given date on.
	 */
	public Vector<Value> getWeek(MyDate date, String order) {
		MyDate end = new MyDate(date);
		// Six days after the start gives seven days with both ends included, such as 1 to 7 March.
		end.addDays(6);
		return getPeriod(date, end, order);
	}

	public Vector<Value> getMonth(MyDate date, String order) {
		MyDate start = new MyDate(date.getYear(), date.getMonth(), 1);
		// getDaysInMonth gives the last day, so February 2012 ends on the 29th.
		MyDate end = new MyDate(date.getYear(), date.getMonth(), date.getDaysInMonth());
		return getPeriod(start, end, order);
	}

	public Vector<Value> getYear(MyDate date, String order) {
		return getPeriod(new MyDate(date.getYear(), 1, 1), new MyDate(date.getYear(), 12, 31), order);
	}

	/**
	 * The nearest entry strictly before the date, or null.
	 */
	public Value getValueBefore(MyDate date) {
		return queryOne("date < ?", args(date), "DESC");
	}

	/**
	 * The nearest entry strictly after the date, or null.
	 */
	public Value getValueAfter(MyDate date) {
		return queryOne("date > ?", args(date), "ASC");
	}

	/**
	 * A value at that date carrying the trend of that day: the entry's own, the line between the
	 * entries around it, or the nearest entry's outside them. Null only when there is no entry.
	 */
	public Value getTrendAtDate(MyDate date) {
		Value value = getValueByDate(date);
		if (value != null) {
			return value;
		}
		Value before = getValueBefore(date);
		Value after = getValueAfter(date);
		float trend;
		if (before == null && after == null) {
			return null;
		} else if (before == null) {
			trend = after.getTrend();
		} else if (after == null) {
			trend = before.getTrend();
		} else {
			// For example, trends 80 and 78 four days apart give 79.5 one day after the first.
			float days = before.getDate().differenceInDays(after.getDate());
			trend = before.getTrend() + (after.getTrend() - before.getTrend()) * before.getDate().differenceInDays(date) / days;
		}
		return new Value(new MyDate(date), trend, trend);
	}

	/**
	 * When the goal is set and the latest trend moves towards it (judged by its change over the
	 * day before), the day it is reached at that rate, with the goal as weight and trend. Null
	 * otherwise.
	 */
	public Value getGoalValue() {
		float goal = PreferenceManager.getDefaultSharedPreferences(context).getFloat("goalWeightPreference", 0);
		Value latest = getLatestValue();
		if (goal <= 0 || latest == null) {
			return null;
		}
		MyDate dayBefore = new MyDate(latest.getDate());
		dayBefore.addDays(-1);
		// latest exists, so getTrendAtDate cannot return null here. The change is the trend's
		// movement over one day.
		float change = latest.getTrend() - getTrendAtDate(dayBefore).getTrend();
		// Example: latest trend 80, the day before 80.2, goal 78: change is -0.2 and days is (78 -
		// 80) / -0.2 = 10, so the goal is dated ten days after latest. A goal of 82 with the same
		// change gives -10 and null.
		float days = (goal - latest.getTrend()) / change;
		// No change gives an infinite or NaN day count; a negative one means moving away.
		if (change == 0 || days < 0) {
			return null;
		}
		MyDate date = new MyDate(latest.getDate());
		// Math.round turns fractional days into the nearest whole day: 2.5 becomes 3.
		date.addDays(Math.round(days));
		return new Value(date, goal, goal);
	}

	public Vector<Value> getUnsynchedValues() {
		return query("synched = 0", null, "ASC", null);
	}

	public int getSizeUnsynchedValues() {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "synched = 0");
	}

	public void setSynched(Value value) {
		ContentValues row = new ContentValues();
		row.put("synched", 1);
		getWritableDatabase().update(TABLE, row, "date = ?", args(value.getDate()));
	}

	/**
	 * Writes a line per entry, oldest first: "2010-03-15,80.5".
	 */
	public void exportToFile(String path) throws IOException {
		FileWriter writer = new FileWriter(path);
		try {
			for (Value value : getAllValues("ASC")) {
				// The weight is written as stored, in Float's text form, so importFromFile can
				// read it back with Float.parseFloat.
				writer.write(value.getDate().toStandardString() + "," + value.getWeight() + "\n");
			}
		} finally {
			writer.close();
		}
	}

	/**
	 * Reads a file that exportToFile wrote and inserts the entries whose days are still free.
	 * Nothing is inserted when a line can't be read.
	 * 
	 * @return How many entries were inserted
	 */
	public int importFromFile(String path) throws FileNotFoundException {
		Vector<Value> values = new Vector<Value>();
		// A missing file throws FileNotFoundException here, before anything is read.
		BufferedReader reader = new BufferedReader(new FileReader(path));
		try {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (line.trim().length() == 0) {
					continue;
				}
				// "2010-03-15,80.5" splits into the date and the weight; a line with no comma or
				// with a third field fails the length check.
				String[] fields = line.split(",");
				try {
					if (fields.length != 2) {
						throw new IllegalArgumentException();
					}
					values.add(new Value(new MyDate(fields[0].trim()), Float.parseFloat(fields[1])));
				} catch (RuntimeException e) {
					throw new IllegalArgumentException("Line " + lineNumber + " of " + path + " can't be read: \"" + line + "\"");
				}
			}
		} catch (IOException e) {
			throw new IllegalArgumentException("Error reading " + path + ": " + e.getLocalizedMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int imported = 0;
		MyDate earliest = null;
		// Days already stored, or repeated in the file, are skipped by insertRow and not counted.
		for (Value value : values) {
			if (insertRow(value)) {
				imported++;
				if (earliest == null || value.getDate().isBefore(earliest)) {
					earliest = value.getDate();
				}
			}
		}
		if (imported > 0) {
			// One recalculation from the earliest inserted day covers all later entries, instead
			// of one per row.
			recalculateTrends(earliest);
			notifyChange();
		}
		return imported;
	}
}
