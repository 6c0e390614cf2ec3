/*
 * Holds a date as year, month and day. Arithmetic, weekdays and names build a UTC
 * GregorianCalendar from these fields and, after a change, read them back. The yyyymmdd number
 * from toInt is how Database stores and compares dates, and equals and hashCode rest on it as
 * well. toStandardString and the String constructor form the text round trip that exports use.
 */
package com.zaldanex.libra.util;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar day without a time. Months are 1-12. Arithmetic runs on a UTC calendar, so daylight
 * saving never shortens or stretches a day.
 */
public class MyDate {
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * 86,400,000, small enough for int arithmetic.
	 */
	private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

	private int year;

	private int month;

	private int day;

	/**
	 * Today, in the device's time zone.
	 */
	public MyDate() {
		// The day is read in the device's zone, so just after local midnight it is already the new
		// day; all later arithmetic runs in UTC.
		Calendar today = Calendar.getInstance();
		set(today);
	}

	public MyDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public MyDate(MyDate date) {
		this(date.year, date.month, date.day);
	}

	/**
	 * Reads the form toStandardString writes: "2010-03-15".
	 */
	public MyDate(String date) {
		String[] parts = date.split("-");
		year = Integer.parseInt(parts[0]);
		month = Integer.parseInt(parts[1]);
		// A string without two dashes, or with non-digits, throws an
		// ArrayIndexOutOfBoundsException or a NumberFormatException.
		day = Integer.parseInt(parts[2]);
	}

	/**
	 * Reads a yyyymmdd number: 20100315 is 15 March 2010.
	 */
	public MyDate(int date) {
		// 20100315 / 10000 = 2010, 20100315 / 100 % 100 = 3 and 20100315 % 100 = 15.
		this(date / 10000, date / 100 % 100, date % 100);
	}

	private void set(Calendar calendar) {
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * This day at midnight UTC.
	 */
	private Calendar toCalendar() {
		Calendar calendar = new GregorianCalendar(UTC);
		// clear drops the current time of day, leaving midnight.
		calendar.clear();
		// Calendar months start at 0, hence the minus one.
		calendar.set(year, month - 1, day);
		return calendar;
	}

	/**
	 * The date as a yyyymmdd number, which sorts like the dates do.
	 */
	public int toInt() {
		// Example: 2010 * 10000 + 3 * 100 + 15 = 20100315. A month and day below 100 keep the
		// digit groups apart, so the numbers sort like the dates.
		return year * 10000 + month * 100 + day;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setDay(int day) {
		this.day = day;
	}

	/**
	 * Negative days go back; month and year ends roll over.
	 */
	public void addDays(int days) {
		Calendar calendar = toCalendar();
		calendar.add(Calendar.DAY_OF_MONTH, days);
		set(calendar);
	}

	/**
	 * The day is kept, or cut to the new month's last day: 31 January goes to 28 or 29 February.
	 */
	public void goForwardOneMonth() {
		Calendar calendar = toCalendar();
		calendar.add(Calendar.MONTH, 1);
		set(calendar);
	}

	/**
	 * Moves back, if needed, to the first day of the week of the default locale (Monday or Sunday,
	 * for example).
	 */
	public void backToFirstDayOfWeek() {
		// Example: on a Wednesday (4) with Monday (2) first, it moves back (4 - 2 + 7) % 7 = 2
		// days; on the first day itself it moves 0. Adding 7 keeps the remainder from going
		// negative.
		addDays(-((getDayOfWeek() - getFirstDayOfWeek() + 7) % 7));
	}

	/**
	 * Whole days from this date to the other: 1 from 31 December to 1 January, negative when the
	 * other date is earlier.
	 */
	public int differenceInDays(MyDate other) {
		// Both ends are midnight UTC, so the gap in milliseconds is an exact multiple of a day.
		return (int) ((other.toCalendar().getTimeInMillis() - toCalendar().getTimeInMillis()) / MILLIS_PER_DAY);
	}

	public boolean isBefore(MyDate other) {
		return toInt() < other.toInt();
	}

	public int getDaysInMonth() {
		return getDaysInMonth(month, year);
	}

	public static int getDaysInMonth(int month, int year) {
		// From day 1 of the month, getActualMaximum gives 28 to 31.
		return new MyDate(year, month, 1).toCalendar().getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Calendar.SUNDAY (1) to Calendar.SATURDAY (7).
	 */
	public int getDayOfWeek() {
		return toCalendar().get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * The default locale's first day of the week, in Calendar's numbering.
	 */
	public int getFirstDayOfWeek() {
		return Calendar.getInstance().getFirstDayOfWeek();
	}

	/**
	 * The full month name in the default locale: "March".
	 */
	public String getMonthName() {
		return toCalendar().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
	}

	/**
	 * The short name of a month 1-12 in the default locale: "Jan".
	 */
	public static String getShortMonthName(int month) {
		// The year and day only serve to build a calendar in that month.
		return new MyDate(2000, month, 1).toCalendar().getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
	}

	/**
	 * "2010-03-15", the form MyDate(String) reads.
	 */
	public String toStandardString() {
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}

	/**
	 * The default locale's medium date, such as "Mar 15, 2010".
	 */
	public String toMediumString() {
		DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
		// The date sits at midnight UTC, so formatting in UTC keeps zones behind UTC from showing
		// the day before.
		format.setTimeZone(UTC);
		return format.format(toCalendar().getTime());
	}

	@Override
	public String toString() {
		return toMediumString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MyDate && ((MyDate) o).toInt() == toInt();
	}

	@Override
	public int hashCode() {
		return toInt();
	}
}
