/*
 * Checks Database's trend arithmetic, goal prediction, and CSV export and import, all on entries
 * within one month. The worked values follow one rule: an entry's trend is the previous trend plus
 * 0.1 per day of gap times (weight − previous trend), and the first entry's trend is its weight.
 * Every insert, update or delete recomputes the later trends.
 */
package com.zaldanex.libra.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceManager;

import com.zaldanex.libra.AppTest;
import com.zaldanex.libra.util.MyDate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DatabaseTest extends AppTest {
	private Application app;
	private Database db;

	@Before
	public void open() {
		app = RuntimeEnvironment.getApplication();
		db = Database.getInstance(app);
	}

	private static Value value(int day, float weight) {
		return new Value(new MyDate(2010, 3, day), weight);
	}

	private float trend(int day) {
		return db.getValueByDate(new MyDate(2010, 3, day)).getTrend();
	}

	@Test
	public void trendsFollowInsertUpdateAndDelete() {
		db.insertValue(value(10, 80));
		db.insertValue(value(13, 78));
		// A three-day gap: 80 + 0.3 × (78 − 80) = 79.4.
		assertEquals(79.4f, trend(13), 0.001);
		db.insertValue(value(9, 82));
		// The earlier entry becomes the first: 82 + 0.1 × (80 − 82) = 81.8, then 81.8 + 0.3 × (78
		// − 81.8) = 80.66.
		assertEquals(81.8f, trend(10), 0.001);
		assertEquals(80.66f, trend(13), 0.001);
		// A second entry for a day that already has one is refused, and insertValue returns false.
		assertFalse(db.insertValue(value(9, 70)));
		db.updateValue(value(10, 84));
		// Day 10 is now 84, giving a trend of 82 + 0.1 × 2 = 82.2 there, then 82.2 + 0.3 × (78 −
		// 82.2) = 80.94.
		assertEquals(80.94f, trend(13), 0.001);
		db.deleteValue(value(9, 0));
		// The Value passed carries weight 0, so deletion goes by day. Day 10 is first again and
		// its trend is its weight, 84; day 13 gets 84 + 0.3 × (78 − 84) = 82.2.
		assertEquals(84f, trend(10), 0.001);
		assertEquals(82.2f, trend(13), 0.001);
		List<android.content.Intent> sent = shadowOf(app).getBroadcastIntents();
		// Changes end with a broadcast, and the latest one carries this action.
		assertEquals("net.cachapa.libra.DATABASE_CHANGED", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void trendAtDateAndGoal() {
		assertNull(db.getTrendAtDate(new MyDate(2010, 3, 11)));
		db.insertValue(value(10, 80));
		db.insertValue(value(13, 78));
		// Between entries the trend is interpolated: a third of the way from 80 to 79.4 is 79.8.
		// Before the first entry or after the last, the nearest trend is returned.
		assertEquals(79.8f, db.getTrendAtDate(new MyDate(2010, 3, 11)).getTrend(), 0.001);
		assertEquals(80f, db.getTrendAtDate(new MyDate(2010, 3, 1)).getTrend(), 0.001);
		assertEquals(79.4f, db.getTrendAtDate(new MyDate(2010, 3, 20)).getTrend(), 0.001);
		assertNull(db.getGoalValue());
		// The trend falls 0.2 a day: 9.4 more to lose takes 47 days
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("goalWeightPreference", 70).commit();
		// The trend falls 0.2 a day from day 13, so the goal day lands 47 days later, with a trend
		// of exactly the goal.
		Value goal = db.getGoalValue();
		assertEquals(new MyDate(2010, 4, 29), goal.getDate());
		assertEquals(70f, goal.getTrend(), 0);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("goalWeightPreference", 90).commit();
		// A goal above a falling trend is never reached, so there is none.
		assertNull(db.getGoalValue());
	}

	@Test
	public void exportThenImport() throws Exception {
		db.insertValue(value(10, 80.5f));
		db.insertValue(value(13, 78));
		String path = new File(app.getCacheDir(), "export.csv").getPath();
		db.exportToFile(path);
		db.deleteDatabase();
		// Both rows come back into the wiped database; importing again brings none, since both
		// days already have entries.
		assertEquals(2, db.importFromFile(path));
		assertEquals(0, db.importFromFile(path));
		assertEquals(80.5f, db.getFirstValue().getWeight(), 0);
		// 80.5 + 0.3 × (78 − 80.5) = 79.75, so import recomputes the trends.
		assertEquals(79.75f, db.getLatestValue().getTrend(), 0.001);
		FileWriter writer = new FileWriter(path);
		// The second line has its weight and date swapped.
		writer.write("2010-03-20,77\n80,2010-03-21\n");
		writer.close();
		try {
			db.importFromFile(path);
			fail();
		} catch (IllegalArgumentException e) {
			// The error message names the bad line.
			assertTrue(e.getMessage(), e.getMessage().contains("80,2010-03-21"));
		}
		// Still two entries: the valid first line of the failed file was not kept either.
		assertEquals(2, db.getAllValues("ASC").size());
		try {
			// A missing file raises FileNotFoundException instead of returning a count.
			db.importFromFile(path + ".missing");
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
