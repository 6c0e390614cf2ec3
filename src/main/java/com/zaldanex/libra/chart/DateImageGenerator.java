/*
 * Builds small bitmaps of date text: a month name over a year, a year alone, or a start-to-end
 * range on one line. The three text paints are static, created on first use and shared by every
 * call. Because they are shared, each generator sets the text size from its scale before
 * measuring. Each bitmap is sized from the measured text, with the text centred horizontally.
 */
package com.zaldanex.libra.chart;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import com.zaldanex.libra.util.MyDate;

public class DateImageGenerator {

	private static final int DAY_TEXT_SIZE = 18;
	private static final int MONTH_TEXT_SIZE = 18;
	private static final int YEAR_TEXT_SIZE = 30;
	private static final int DAY_TEXT_COLOUR = Color.WHITE;
	private static final int MONTH_TEXT_COLOUR = Color.WHITE;
	private static final int YEAR_TEXT_COLOUR = 0xFFAAAAAA;
	
	public static final int TYPE_WEEK_YEAR = 0;
	public static final int TYPE_MONTH_YEAR = 1;
	public static final int TYPE_YEAR = 2;
	
	/**
	 * A null paintDay marks that the painters have not been created yet.
	 */
	private static Paint paintDay = null, paintMonth, paintYear;
	
	private static void createPainters() {
		paintDay = new Paint();
		paintDay.setAntiAlias(true);
		paintDay.setColor(DAY_TEXT_COLOUR);
		paintDay.setTextAlign(Align.CENTER);
		paintDay.setTextSize(DAY_TEXT_SIZE);

		paintMonth = new Paint();
		paintMonth.setAntiAlias(true);
		paintMonth.setColor(MONTH_TEXT_COLOUR);
		paintMonth.setTextAlign(Align.CENTER);
		paintMonth.setTextSize(MONTH_TEXT_SIZE);

		paintYear = new Paint();
		paintYear.setAntiAlias(true);
		paintYear.setColor(YEAR_TEXT_COLOUR);
		paintYear.setTextAlign(Align.CENTER);
		paintYear.setTextSize(YEAR_TEXT_SIZE);
		paintYear.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	
	/**
	 * The week and month types both produce the month-over-year image; a type outside the three
	 * constants leaves image null.
	 */
	public static Bitmap GenerateImage(MyDate date, int type, float scale) {
		if (paintDay == null)
			createPainters();
		
		Bitmap image = null;
		switch (type) {
		case TYPE_WEEK_YEAR:
			image = generateMonthYear(date, scale);
			break;
		case TYPE_MONTH_YEAR:
			image = generateMonthYear(date, scale);
			break;
		case TYPE_YEAR:
			image = generateYear(date, scale);
			break;
		}
		return image;
	}
	
	/**
	 * Single line of the two medium date strings. The width is the measured text and the height is
	 * ascent plus descent, with the baseline at -ascent so the text fits from the top.
	 */
	public static Bitmap GenerateImage(MyDate startDate, MyDate endDate, float scale) {
		if (paintDay == null)
			createPainters();
		
		Bitmap image = null;
		paintDay.setTextSize(DAY_TEXT_SIZE * scale);
		String text = startDate.toMediumString() + " - " + endDate.toMediumString();
		int width = (int) paintDay.measureText(text);
		int x = width / 2;
		int y = (int) (-paintDay.ascent() + paintDay.descent());
		image = Bitmap.createBitmap(width, y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(text, x, -paintDay.ascent(), paintDay);
		
		return image;
	}
	
	/**
	 * yMonth is the month baseline, one line height down. The year baseline lies one month ascent
	 * plus a 10 * scale gap below it, and that value also sets the bitmap height.
	 */
	private static Bitmap generateMonthYear(MyDate date, float scale) {
		if (paintDay == null)
			createPainters();

		paintMonth.setTextSize(MONTH_TEXT_SIZE * scale);
		paintYear.setTextSize(YEAR_TEXT_SIZE * scale);
		String monthText = date.getMonthName();
		String yearText = String.valueOf(date.getYear());
		
		int width = (int) Math.max(paintMonth.measureText(monthText), paintYear.measureText(yearText));
		int x = width / 2;
		int yMonth = (int) (-paintMonth.ascent() + paintMonth.descent());
		int yYear = (int) (yMonth - paintMonth.ascent() + 10 * scale);
		
		Bitmap image = Bitmap.createBitmap(width, yYear, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(monthText, x, yMonth, paintMonth);
		canvas.drawText(yearText, x, yYear, paintYear);
		
		return image;
	}
	
	/**
	 * The bitmap is as wide as the year text and one line tall, with the year drawn on a baseline
	 * at its bottom edge.
	 */
	private static Bitmap generateYear(MyDate date, float scale) {
		if (paintDay == null)
			createPainters();

		paintYear.setTextSize(YEAR_TEXT_SIZE * scale);
		
		String yearText = String.valueOf(date.getYear());
		int width = (int) paintYear.measureText(yearText);
		int x = width / 2;
		int yYear = (int) (-paintYear.ascent() + paintYear.descent());
		
		Bitmap image = Bitmap.createBitmap(width, yYear, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawText(yearText, x, yYear, paintYear);
		
		return image;
	}
}
