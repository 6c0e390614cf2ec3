/*
 * Renders a weight-history chart into a new bitmap. generateChart builds every paint from the
 * scale factor and then runs a fixed pipeline. determineMinMax fixes the weight range and
 * computePaddings sizes the margins from the label text. drawAxis draws the stripes, labels,
 * guides and axes, then clips the canvas to the plot area, and the goal line, BMI lines and data
 * are drawn inside that clip. xCoord and yCoord depend on horizontalStep and verticalStep, which
 * are set while the axes are drawn, so the steps must run in this order.
 */
package com.zaldanex.libra.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.preference.PreferenceManager;

import com.zaldanex.libra.R;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.Bmi;
import com.zaldanex.libra.util.MyDate;
import com.zaldanex.libra.util.UnitManager;

import java.util.Vector;

public class Chart {
	private static final int DARK_BACKGROUND_COLOUR = 0x666666;
	private static final int LIGHT_BACKGROUND_COLOUR = 0x22999999;
	private static final int AXIS_COLOUR = 0xFFEEEEEE;
	private static final int TICK_COLOUR = 0xFF999999;
	private static final int GUIDE_COLOUR = 0x66AAAAAA;
	private static final int LIGHT_GUIDE_COLOUR = 0x66666666;
	private static final int BMI_LINE_COLOUR = 0xFFFF9900;
	private static final int BMI_TEXT_COLOUR = 0xFFFFCC00;
	private static final int FLOATER_FILL_COLOUR = 0xFFFF3300;
	private static final int FLOATER_COLOUR = AXIS_COLOUR;
	private static final int FLOATER_LINE_COLOUR = 0xAAFFFFFF;
	private static final int TREND_COLOUR = FLOATER_FILL_COLOUR;
	private static final int GOAL_LINE_COLOUR = 0xFF0033DD;
	private static final int GOAL_TEXT_COLOUR = 0xFF0088EE;
	private static final int AXIS_TEXT_COLOUR = Color.WHITE;
	private static final int FLOATER_SIZE = 2;
	private static final int FLOATER_LINE_WIDTH = 2;
	private static final float TREND_WIDTH = 2.3f;
	private static final int TICK_SIZE = 3;
	private static final int TEXT_SIZE = 15;
	private static final float AXIS_WIDTH = 1;
	
	private Bitmap image;
	private Context context;
	private Canvas canvas;
	private int width;
	private int height;
	private int topPadding;
	private int xAxisY;
	private int leftPadding;
	private int rightPadding;
	/**
	 * Gap in pixels between text and nearby lines or edges; multiplied by the scale in
	 * generateChart.
	 */
	private int stringPadding = 5;
	private int textHeight;
	private int textWidth;
	/**
	 * Margin in weight units added below the lowest and above the highest value so points do not
	 * sit on the plot edge; also multiplied by the scale.
	 */
	private float minMaxLabelPadding = 0.2f;
	/**
	 * Pixels per day, set in drawXAxis.
	 */
	private float horizontalStep;
	/**
	 * Pixels per weight unit, set in drawYAxis.
	 */
	private float verticalStep;
	private float maxValue;
	/**
	 * Lower end of the weight range mapped onto the plot; determineMinMax makes it a whole number.
	 */
	private float minValue;
	private float scale;
	
	private Paint axisPaint;
	private Paint tickPaint;
	private Paint guidePaint;
	private Paint lightGuidePaint;
	private Paint floaterPaint;
	private Paint floaterFillPaint;
	private Paint floaterLinePaint;
	private Paint trendPaint;
	private Paint expectedPaint;
	private Paint goalLinePaint;
	private Paint goalTextPaint;
	private Paint lightBackgroundPaint;
	private Paint darkBackgroundPaint;
	private Paint bmiLinePaint;
	private Paint bmiTextPaint;
	private Paint xAxisTextPaint;
	private Paint yAxisTextPaint;
	
	private MyDate startDate;
	private MyDate endDate;
	private Vector<Value> entries;
	
	/**
	 * Returns a width by height bitmap covering startDate to endDate. The scale multiplies every
	 * pixel size: strokes, text, padding and dash lengths. Entries dated before startDate still
	 * shape the trend line.
	 */
	public Bitmap generateChart(int width, int height, Vector<Value> entries, MyDate startDate, MyDate endDate, Context context, float scale) {
		this.width = width;
		this.height = height;
		this.entries = entries;
		this.startDate = startDate;
		this.endDate = endDate;
		this.context = context;
		this.scale = scale;
		
		stringPadding *= scale;
		minMaxLabelPadding *= scale;
		
		image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(image);
		
		axisPaint = new Paint();
		axisPaint.setColor(AXIS_COLOUR);
		axisPaint.setStrokeWidth(AXIS_WIDTH * scale);
		axisPaint.setStyle(Style.STROKE);
		axisPaint.setStrokeCap(Cap.ROUND);

		xAxisTextPaint = new Paint();
		xAxisTextPaint.setAntiAlias(true);
		xAxisTextPaint.setColor(AXIS_TEXT_COLOUR);
		xAxisTextPaint.setTextAlign(Align.CENTER);
		xAxisTextPaint.setTextSize(TEXT_SIZE * scale);
		
		yAxisTextPaint = new Paint();
		yAxisTextPaint.setAntiAlias(true);
		yAxisTextPaint.setColor(AXIS_TEXT_COLOUR);
		yAxisTextPaint.setTextAlign(Align.RIGHT);
		yAxisTextPaint.setTextSize(TEXT_SIZE * scale);
		
		tickPaint = new Paint();
		tickPaint.setColor(TICK_COLOUR);
		tickPaint.setStyle(Style.STROKE);
		
		guidePaint = new Paint();
		guidePaint.setColor(GUIDE_COLOUR);
		
		lightGuidePaint = new Paint();
		lightGuidePaint.setColor(LIGHT_GUIDE_COLOUR);
		
		lightBackgroundPaint = new Paint();
		lightBackgroundPaint.setColor(LIGHT_BACKGROUND_COLOUR);
		
		darkBackgroundPaint = new Paint();
		darkBackgroundPaint.setColor(DARK_BACKGROUND_COLOUR);
		
		floaterPaint = new Paint();
		floaterPaint.setAntiAlias(true);
		floaterPaint.setColor(FLOATER_COLOUR);
		floaterPaint.setStrokeWidth(1.5f * scale);
		floaterPaint.setStyle(Style.STROKE);
		
		floaterFillPaint = new Paint();
		floaterFillPaint.setAntiAlias(true);
		floaterFillPaint.setColor(FLOATER_FILL_COLOUR);
		floaterFillPaint.setStrokeWidth(1.5f * scale);
		floaterFillPaint.setStyle(Style.FILL);
		
		floaterLinePaint = new Paint();
		floaterLinePaint.setAntiAlias(true);
		floaterLinePaint.setColor(FLOATER_LINE_COLOUR);
		floaterLinePaint.setStrokeWidth(FLOATER_LINE_WIDTH * scale);
		
		trendPaint = new Paint();
		trendPaint.setAntiAlias(true);
		trendPaint.setStrokeWidth(TREND_WIDTH * scale);
		trendPaint.setStrokeCap(Cap.ROUND);
		trendPaint.setColor(TREND_COLOUR);
		trendPaint.setStyle(Style.STROKE);
		trendPaint.setPathEffect(new CornerPathEffect(10 * scale));
		
		expectedPaint = new Paint();
		expectedPaint.setAntiAlias(true);
		expectedPaint.setStrokeWidth(TREND_WIDTH * scale);
		expectedPaint.setColor(TREND_COLOUR);
		expectedPaint.setStyle(Style.STROKE);
		expectedPaint.setPathEffect(new DashPathEffect(new float[]{5 * scale, 5* scale} , 1 * scale));
		
		goalLinePaint = new Paint();
		goalLinePaint.setColor(GOAL_LINE_COLOUR);

		goalTextPaint = new Paint();
		goalTextPaint.setColor(GOAL_TEXT_COLOUR);
		goalTextPaint.setAntiAlias(true);
		goalTextPaint.setTextSkewX(-0.25f);
		goalTextPaint.setFakeBoldText(true);
		goalTextPaint.setTextAlign(Align.RIGHT);
		goalTextPaint.setTextSize(TEXT_SIZE * scale);
		
		bmiLinePaint = new Paint();
		bmiLinePaint.setColor(BMI_LINE_COLOUR);
		bmiLinePaint.setPathEffect(new DashPathEffect(new float[]{5 * scale, 5* scale} , 1 * scale));
		
		bmiTextPaint = new Paint();
		bmiTextPaint.setColor(BMI_TEXT_COLOUR);
		bmiTextPaint.setAntiAlias(true);
		bmiTextPaint.setTextSkewX(-0.25f);
		bmiTextPaint.setTextAlign(Align.RIGHT);
		bmiTextPaint.setTextSize(TEXT_SIZE * scale);
		
		// Order matters: computePaddings needs maxValue, and drawAxis needs the paddings and sets
		// the steps and the clip that every later drawing call relies on.
		determineMinMax();
		computePaddings();
		drawAxis();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// The default of 0 means no goal, so no goal line is drawn.
		float goal = sp.getFloat("goalWeightPreference", 0);
		if (goal > 0 && sp.getBoolean("showGoalPreference", true))
			drawGoal(goal);
		// BMI lines need a positive height, because their weights are computed from it.
		float userHeight = sp.getFloat("heightPreference", 0);
		boolean showBmiLines = sp.getBoolean("showBmiLinesPreference", true);
		if (userHeight > 0 && showBmiLines)
			drawBmiLines(userHeight);
		// Drawn last so the floaters and trend sit on top of the stripes and guides.
		drawChart();
		
		return image;
	}
	
	private void drawAxis() {
		drawXAxis();
		drawYAxis();
		
		// L-shaped axis running down the left edge of the plot and along its bottom.
		Path path = new Path();
		path.moveTo(leftPadding, 1);
		path.lineTo(leftPadding, xAxisY);
		path.lineTo(width - 2, xAxisY);
		canvas.drawPath(path, axisPaint);

		// Everything drawn after this is cut to the area inside the axes, so goal lines, BMI lines
		// and points outside the range do not spill into the labels.
		canvas.clipRect(leftPadding + 1, 0, width, xAxisY - 1);
	}
	
	private void drawXAxis() {
		// Inclusive day count. Example: width 400, leftPadding 40, rightPadding 5 and 31 days give
		// 355 / 31 ≈ 11.45 pixels per day.
		int numberOfDays = startDate.differenceInDays(endDate)+ 1;
		horizontalStep = (float) (width - leftPadding - rightPadding) / numberOfDays;
		// Under 60 days, each day gets a tick and its day number, and the stripes change every
		// week. Otherwise only month names are shown, and the stripes change every month.
		boolean ticks = numberOfDays < 60;
		// Half the width of a typical label, used for the overlap and right-edge checks; this
		// local shadows the textWidth field.
		int textWidth = ticks ? (int) xAxisTextPaint.measureText("00") / 2 : (int) xAxisTextPaint.measureText("mmm") / 2;
		int lastStart = 0; //position of the last day of month / week that was shown... to prevent overlap
		
		int startDay = startDate.getDay();
		int startDayOfWeek = startDate.getDayOfWeek();
		int firstDayOfWeek = startDate.getFirstDayOfWeek();
		int startMonth = startDate.getMonth();
		int startYear = startDate.getYear();
		float lastX = leftPadding;
		Paint alternatePaint = darkBackgroundPaint;
		// The first day's column is one step right of the y axis, matching xCoord(0).
		float x = leftPadding + horizontalStep;
		int ty = xAxisY + textHeight + stringPadding;
		// day is the day of the month for column i, because startDay is lowered by a month's
		// length at each wrap.
		for (int i = 1; i <= numberOfDays; i++) {
			int day = startDay + i - 1;
			if (ticks) {
				// Wraps using the current month's length. The label is built from day before the
				// wrap, so the last day still prints, e.g. 31, and the next column shows 1.
				if (day >= MyDate.getDaysInMonth(startMonth, startYear)) {
					startDay -= MyDate.getDaysInMonth(startMonth, startYear);
					startMonth++;
					if (startMonth > 12) {
						startMonth = 1;
						startYear++;
					}
				}
				if ((x - textWidth) >  (stringPadding + lastStart) 
					&& ((x + textWidth) < (width - stringPadding)))
				{
					String text = String.valueOf(day);
					canvas.drawText(text, x, ty, xAxisTextPaint);
					lastStart = (int) (x + textWidth);
				}

				// A stripe boundary falls where a column lands on the first day of the week; the
				// rectangle fills from the previous boundary to here, and the paints alternate.
				if ((startDayOfWeek + i - 1) % 7 == firstDayOfWeek) {
					canvas.drawRect(lastX, 0, x, xAxisY, alternatePaint);
					lastX = x;
					
					if (alternatePaint == lightBackgroundPaint)
						alternatePaint = darkBackgroundPaint;
					else
						alternatePaint = lightBackgroundPaint;
				}
				canvas.drawLine((int)x, xAxisY, (int)x, xAxisY - TICK_SIZE, tickPaint);
			}
			else {
				// In month mode the wrap happens only after day passes the month length. Example:
				// starting on day 30 of a 31-day month, at i = 3 day is 32, so startDay becomes -1
				// and the month advances; then -1 + 3 - 1 = 1 triggers the month label and a
				// stripe boundary.
				if (day > MyDate.getDaysInMonth(startMonth, startYear)) {
					startDay -= MyDate.getDaysInMonth(startMonth, startYear);
					startMonth++;
					if (startMonth > 12) {
						startMonth = 1;
						startYear++;
					}
				}
				if (startDay + i - 1 == 1) {
					String text = String.valueOf(MyDate.getShortMonthName(startMonth));
					// Month labels are only checked against the previous label, not the right
					// edge.
					if ((x - textWidth) > (stringPadding + lastStart)) {
						canvas.drawText(text, x, ty, xAxisTextPaint);
						lastStart = (int) (x + textWidth);
					}
					
					canvas.drawRect(lastX, 0, x, xAxisY, alternatePaint);
					lastX = x;
					
					//switch!
					if (alternatePaint == lightBackgroundPaint)
						alternatePaint = darkBackgroundPaint;
					else
						alternatePaint = lightBackgroundPaint;
				}
			}
			x += horizontalStep;
		}
		// Closes the last stripe, up to one step past the last day.
		canvas.drawRect(lastX, 0, x, xAxisY, alternatePaint);
	}

	private void drawYAxis() {
		// Half the label height, using integer division; added to the guide's y so that the
		// label's baseline sits roughly centred on its guide.
		double textHeight = this.textHeight / 2;
		// determineMinMax keeps the range at least 1, so this is finite, and yCoord(minValue)
		// lands exactly on xAxisY.
		verticalStep = ((float)(xAxisY - topPadding)) / (maxValue - minValue);
		
		boolean isStones = UnitManager.getInstance(context).isStones();
		
		// Smallest label interval, in whole units, that keeps labels at least one text height plus
		// padding apart. Example: verticalStep 8, text height 15 and padding 5 give step 3, since
		// 24 ≥ 20.
		int step = 1;
		while(verticalStep * step < this.textHeight + stringPadding)
			step++;
		
		double y = xAxisY;
		
		// One guide per whole unit from minValue upward; the final iteration reaches past
		// maxValue.
		for (int i = 0; i <= maxValue - minValue + 1; i++) {
			String text = null;
			int ty = (int) y;
			canvas.drawLine(leftPadding, ty, width, ty, guidePaint);
			
			// Only every step-th guide gets a label, and only if the label fits below the top
			// edge.
			if (i % step == 0 && (y - textHeight) > 0) {
				if (isStones) {
					// Values are pounds here, shown as stones and pounds at 14 pounds per stone;
					// for example, 170 gives 12s2.
					text = (int) ((minValue + i) / 14f) + "s" + (int) ((minValue + i) % 14f);
				}
				else {
					text = String.valueOf((int)minValue + i);
				}
				canvas.drawText(text, leftPadding - stringPadding, (int) (y + textHeight), yAxisTextPaint);
			}
			// When units are more than 40 pixels apart, a lighter guide marks each half unit.
			if (verticalStep > 40)
				canvas.drawLine(leftPadding, (int) (y - verticalStep/2), width, (int) (y - verticalStep/2), lightGuidePaint);

			y -= verticalStep;
		}
	}
	
	/**
	 * For each entry, draws a floater: a ringed circle at the weight, joined by a line to its
	 * trend value. It then strokes a path through all trend values, and optionally a dashed
	 * expected line from the last trend point toward the goal.
	 */
	private void drawChart() {
		Path path = new Path();
		int size = this.entries.size();
		float x = 0;
		float trendY = 0;
		float floaterSize = FLOATER_SIZE * scale;
		float floaterFillSize = 1.7f * scale;
		Value v = null;
		
		// Returning on no entries also guarantees that v holds the last entry after the loop.
		if (size == 0)
			return;
		
		// When a day column is narrower than the default floater size, the markers shrink to the
		// column width and the strokes thin to fixed widths.
		if (horizontalStep < FLOATER_SIZE)
		{
			floaterSize = floaterFillSize = horizontalStep;
			floaterPaint.setStrokeWidth(1);
			floaterLinePaint.setStrokeWidth(1);
			trendPaint.setStrokeWidth(2);
			expectedPaint.setStrokeWidth(2);
		}
		
		for (int i=0; i < size; i++) {
			v = entries.elementAt(i);
			// Entries before startDate get negative offsets, so their x lies left of the plot and
			// is clipped.
			x = xCoord(startDate.differenceInDays(v.getDate()));
			float y = yCoord(v.getWeight());
			trendY = yCoord(v.getTrend());
						
			//if the datapoint is before startDate, don't draw it,
			//just draw the part of the trend that goes through it
			if (!v.getDate().isBefore(startDate)) {
				//draw the line first so it's behind everything
				canvas.drawLine(x, y, x, trendY, floaterLinePaint);
				canvas.drawCircle(x, y, floaterSize, floaterPaint);
				//fill the floaters with a colour
				canvas.drawCircle(x, y, floaterFillSize, floaterFillPaint);
			}
			
			// The first entry starts the path; the lineTo that follows adds a zero-length segment.
			if (i == 0)
				path.moveTo(x, trendY);
			path.lineTo(x, trendY);
		}
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		boolean showExpected = sp.getBoolean("showExpectedLinePreference", true);
		Value goalValue = null;
		if (showExpected) {
			Database db = Database.getInstance(context);
			goalValue = db.getGoalValue();
			// The expected line is drawn only when the last entry falls before endDate and a goal
			// value exists.
			if (v.getDate().isBefore(endDate) && goalValue != null) {
				int days;
				if (goalValue.getDate().getYear() - v.getDate().getYear() > 5) {
					//if more than 5 years in future, draw an entry for 31st Dec and pretend
					//that's the final goal date we're drawing
					int goalDays = v.getDate().differenceInDays(goalValue.getDate());
					goalValue.setDate(new MyDate(v.getDate().getYear(), 12, 31));
					days = startDate.differenceInDays(goalValue.getDate());
					float expectedWeight = v.getTrend() + (goalValue.getTrend() - v.getTrend())
							* v.getDate().differenceInDays(goalValue.getDate()) / goalDays;
					goalValue.setTrend(expectedWeight);

				} else {
					days = startDate.differenceInDays(goalValue.getDate());
				}
				float expectedX = xCoord(days);
				float expectedY = yCoord(goalValue.getTrend());
				canvas.drawLine(x, trendY, expectedX, expectedY, expectedPaint);
			}	
		}

		path.lineTo(x, trendY);  //need to complete the trend line, 'coz it looks poo if it isn't
		canvas.drawPath(path, trendPaint);
		
		//also draw the square line part at the end beyond the last point
		canvas.drawLine(x, trendY, x, trendY, trendPaint);
	}
	
	/**
	 * Draws the goal line across the plot, with a right-aligned label just above it; nothing is
	 * drawn when the goal lies above the bitmap top or below the x axis.
	 */
	private void drawGoal(float goal) {
		float y = yCoord(goal);
		
		if (y < 0 || y > xAxisY)
			return;

		canvas.drawLine(leftPadding, y, width, y, goalLinePaint);
		
		String text = context.getString(R.string.goal);
		int x = width - stringPadding;
		canvas.drawText(text, x, y - 2, goalTextPaint);
	}
	
	/**
	 * Each BMI value is converted and drawn by drawBmiLine, which skips any that fall outside the
	 * plot.
	 */
	private void drawBmiLines(float height) {
		drawBmiLine(16, height);
		drawBmiLine(17, height);
		drawBmiLine(18.5, height);
		drawBmiLine(25, height);
		drawBmiLine(30, height);
		drawBmiLine(35, height);
		drawBmiLine(40, height);
	}
	
	/**
	 * Converts bmi to a weight for the given height, using the unit flags. It then draws a dashed
	 * line with the level name for bmi above it and the name for bmi - 1 below it.
	 */
	private void drawBmiLine(double bmi, float height) {
		float w;
		UnitManager um = UnitManager.getInstance(context);
		w = Bmi.getWeight(bmi, height,um.isMetricHeight(), um.isMetricWeight());
		float y = yCoord(w);
		
		// ascent is negative, so a line slightly above the top is still drawn, which lets its
		// lower label show.
		if (y < bmiTextPaint.ascent() || y > xAxisY)
			return;
		
		String text = Bmi.getLevelName(bmi, context);
		int x = width - stringPadding;
		canvas.drawText(text, x, y - 4, bmiTextPaint);
		canvas.drawLine(leftPadding, y, width, y, bmiLinePaint);
		
		text = Bmi.getLevelName(bmi - 1, context);
		// Baseline at y minus ascent plus 1 puts the top of the text just under the line.
		canvas.drawText(text, x, y - bmiTextPaint.ascent() + 1, bmiTextPaint);
	}
	
	/**
	 * The range covers every weight and trend, plus the goal when it is shown. With no entries it
	 * falls back to 77 to 80, or to the goal alone.
	 */
	private void determineMinMax() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		float goal = sp.getFloat("goalWeightPreference", 0);
		if (entries.isEmpty()) {
			if (goal == 0) {
				minValue = 77;
				maxValue = 80;
			}
			else {
				maxValue = goal;
				minValue = goal;
			}
		}
		else {
			Value v = entries.firstElement();
			maxValue = minValue = v.getWeight();			
			if (sp.getBoolean("showGoalPreference", true) && goal > 0) {
				minValue = Math.min(minValue, goal);
				maxValue = Math.max(maxValue, goal);
			}
			
			int size = entries.size();
			for (int i = 0; i < size; i++) {
				v = entries.elementAt(i);
				minValue = Math.min(minValue, v.getWeight());
				minValue = Math.min(minValue, v.getTrend());
				maxValue = Math.max(maxValue, v.getWeight());
				maxValue = Math.max(maxValue, v.getTrend());
			}
		}
		//add a bit of padding
		minValue = (int) Math.floor(minValue - minMaxLabelPadding);
		maxValue += minMaxLabelPadding;
		
		// Keeps at least one unit of range so that verticalStep in drawYAxis is finite.
		if (maxValue - minValue <1)
			maxValue = minValue + 1;
	}
	
	/**
	 * The left margin fits the widest y label, the top margin is one text height, and the space
	 * below xAxisY holds the x labels.
	 */
	private void computePaddings() {
		boolean isStones = UnitManager.getInstance(context).isStones();
		if (isStones) {
			// Stones label width: one stone digit, a second if the max reaches 10 stones, "s0",
			// and another digit when the range spans stones or the pounds part may reach 10.
			float tw = yAxisTextPaint.measureText("0");
			if (maxValue / 14f >= 10)
				tw += yAxisTextPaint.measureText("0");
			tw += yAxisTextPaint.measureText("s0"); //for the 's8'
			if ((int)(maxValue / 14f) != (int)(minValue / 14f) || maxValue%14 >= 10 || minValue%14 >= 10)
				tw += yAxisTextPaint.measureText("0");
			
			textWidth = (int) tw;
		}
		else {
			textWidth = (int) yAxisTextPaint.measureText(String.valueOf((int) maxValue));
		}
		// ascent is negative, so negating it gives a positive height.
		textHeight = (int) -yAxisTextPaint.ascent();
		
		topPadding = textHeight;
		xAxisY = height - textHeight - stringPadding * 2;
		leftPadding = textWidth + stringPadding * 2 + 1;
		rightPadding = stringPadding;
	}
	
	/**
	 * Day offset to pixel x. Day 0 is one step right of the y axis; e.g., step 11.45 and
	 * leftPadding 40 give 51.45.
	 */
	private float xCoord(int num) {
		return this.horizontalStep * (num + 1) + this.leftPadding;
	}
	
	/**
	 * Higher values sit toward the top: maxValue maps to topPadding and minValue to xAxisY.
	 */
	private float yCoord(float val) {
		return this.verticalStep * (this.maxValue - val) + this.topPadding;
	}
}
