/*
 * Draws charts straight into a Chart object and inspects the drawing Robolectric recorded, reading
 * day labels and line slopes rather than pixels. The legacy graphics mode gives the canvas shadow
 * that keeps each line and text call, which lets the last lines be picked out by index.
 */
package com.zaldanex.libra.chart;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Canvas;
import android.graphics.Paint.Align;
import android.preference.PreferenceManager;

import com.zaldanex.libra.AppTest;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Charts drawn on Robolectric's recording canvas, which keeps each line and text drawn. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ChartTest extends AppTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private ShadowLegacyCanvas draw(Vector<Value> entries, MyDate start, MyDate end) throws Exception {
		// The Chart is made without any view; generateChart draws into its private canvas field,
		// which is read back by reflection.
		Chart chart = new Chart();
		chart.generateChart(2000, 300, entries, start, end, app, 1);
		Field canvas = Chart.class.getDeclaredField("canvas");
		canvas.setAccessible(true);
		return Shadow.extract((Canvas) canvas.get(chart));
	}

	@Test
	public void dayLabelsFollowEachMonthsLength() throws Exception {
		ShadowLegacyCanvas canvas = draw(new Vector<Value>(), new MyDate(2021, 1, 31), new MyDate(2021, 3, 2));
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			// Centred texts are taken as the day labels, which separates them from the other text
			// drawn.
			if (canvas.getDrawnTextEvent(i).paint.getTextAlign() == Align.CENTER) {
				labels.add(canvas.getDrawnTextEvent(i).text);
			}
		}
		// The range crosses from a 31-day month into February, so the labels start 31, 1, 2 and
		// end 27, 28, 1, where March begins after a 28-day February.
		assertEquals("[31, 1, 2]", labels.subList(0, 3).toString());
		assertEquals("[27, 28, 1]", labels.subList(labels.size() - 3, labels.size()).toString());
	}

	/**
	 * Trend 80 then 79.99: going down 0.01 a day, the goal of 50 is eight years away, so the
	 * expected line stops at the year's end, still going down as the trend does.
	 */
	@Test
	public void expectedLineFollowsTheTrendToAFarGoal() throws Exception {
		// Turning the goal off keeps the goal line out of the drawing, so the last four lines are
		// the ones listed below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putFloat("goalWeightPreference", 50)
				.putBoolean("showGoalPreference", false).commit();
		Database database = Database.getInstance(app);
		database.insertValue(new Value(new MyDate(2020, 7, 1), 80));
		database.insertValue(new Value(new MyDate(2020, 7, 2), 79.9f));
		ShadowLegacyCanvas canvas = draw(database.getAllValues("ASC"), new MyDate(2020, 1, 1),
				new MyDate(2020, 12, 31));
		// The last lines drawn: each entry's line to its trend, the expected line, the trend's end
		int n = canvas.getLinePaintHistoryCount();
		LinePaintHistoryEvent first = canvas.getDrawnLine(n - 4);
		LinePaintHistoryEvent last = canvas.getDrawnLine(n - 3);
		LinePaintHistoryEvent expected = canvas.getDrawnLine(n - 2);
		// Each entry's line to its trend is vertical, so its startX is the entry's x and its stopY
		// is the trend's y. The trend goes from 80 to 80 + 0.1 × (79.9 − 80) = 79.99, down 0.01 in
		// one day.
		float trendSlope = (last.stopY - first.stopY) / (last.startX - first.startX);
		float expectedSlope = (expected.stopY - expected.startY) / (expected.stopX - expected.startX);
		// The two slopes must agree to within 1% of the trend slope.
		assertEquals(trendSlope, expectedSlope, trendSlope * 0.01);
	}
}
