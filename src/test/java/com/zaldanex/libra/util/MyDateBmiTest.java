/*
 * Checks MyDate's day arithmetic and week rounding, then Bmi's formulas in metric and imperial
 * units and its level names, which read string resources through the application that Robolectric
 * supplies. Two tests change the default time zone or locale, and restore puts back the values
 * captured when JUnit built the test instance, so no test leaks them into the next.
 */
package com.zaldanex.libra.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zaldanex.libra.AppTest;
import com.zaldanex.libra.R;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MyDateBmiTest extends AppTest {
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
	}

	@Test
	public void differenceInDaysCountsCalendarDays() {
		// A zone with daylight saving: 28 March 2010 has 23 hours there
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		assertEquals(1, new MyDate(2010, 1, 31).differenceInDays(new MyDate(2010, 2, 1)));
		assertEquals(1, new MyDate(2009, 12, 31).differenceInDays(new MyDate(2010, 1, 1)));
		// 27 to 29 March spans the 23-hour day, 47 hours in all, so dividing elapsed time by 24
		// hours would give 1; expecting 2 demands calendar days.
		assertEquals(2, new MyDate(2010, 3, 27).differenceInDays(new MyDate(2010, 3, 29)));
		// A later receiver gives a negative count, and 2012 is a leap year, so 1 March back to 28
		// February is two days.
		assertEquals(-2, new MyDate(2012, 3, 1).differenceInDays(new MyDate(2012, 2, 28)));
		// 2012 holds 29 February, hence 366 rather than 365.
		assertEquals(366, new MyDate(2012, 1, 1).differenceInDays(new MyDate(2013, 1, 1)));
		MyDate date = new MyDate(2012, 2, 28);
		date.addDays(2);
		assertEquals(new MyDate(2012, 3, 1), date);
	}

	@Test
	public void backToFirstDayOfWeekFollowsTheLocale() {
		Locale.setDefault(Locale.GERMANY);
		// German weeks start on Monday: Thursday 18 March 2010 goes back to Monday 15, and Sunday
		// 14 goes back a whole week to Monday 8.
		assertEquals(new MyDate(2010, 3, 15), back(new MyDate(2010, 3, 18)));
		assertEquals(new MyDate(2010, 3, 8), back(new MyDate(2010, 3, 14)));
		Locale.setDefault(Locale.US);
		// US weeks start on Sunday, so Thursday 18 goes back to Sunday 14 and that Sunday stays
		// put.
		assertEquals(new MyDate(2010, 3, 14), back(new MyDate(2010, 3, 18)));
		assertEquals(new MyDate(2010, 3, 14), back(new MyDate(2010, 3, 14)));
	}

	/**
	 * backToFirstDayOfWeek changes the date in place, so the helper hands back the same object for
	 * assertEquals.
	 */
	private static MyDate back(MyDate date) {
		date.backToFirstDayOfWeek();
		return date;
	}

	@Test
	public void bmiInBothUnitSystems() {
		// Metric: 80 kg over 2 m squared is 20.
		assertEquals(20, Bmi.calculateBMI(80, 2, true, true), 0.001);
		// Imperial: 703 times 140 lb over 70 in squared, about 20.09.
		assertEquals(703 * 140 / 4900f, Bmi.calculateBMI(140, 70, false, false), 0.01);
		assertEquals(80, Bmi.getWeight(20, 2, true, true), 0.001);
		assertEquals(140, Bmi.getWeight(Bmi.calculateBMI(140, 70, false, false), 70, false, false), 0.001);
		Context context = RuntimeEnvironment.getApplication();
		// 25 is the first overweight value, so 24.9 must still be normal.
		assertEquals(context.getString(R.string.bmi_overweight), Bmi.getLevelName(25, context));
		assertEquals(context.getString(R.string.bmi_normal), Bmi.getLevelName(24.9, context));
	}
}
