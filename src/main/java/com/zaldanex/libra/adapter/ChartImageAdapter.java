/*
 * Supplies a gallery with one chart image per registered date. Callers add dates with addChart,
 * and getView returns a cached ImageView for each position. The first request for a position shows
 * a loading picture and starts a background task. That task calls generateLabeledChart, which
 * stacks a DateImageGenerator label over a chart that generateChart builds from database values,
 * then paints the result into the view's bitmap. The dates and chartViews vectors are
 * index-aligned and are grown and cleared together.
 */
package com.zaldanex.libra.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zaldanex.libra.Main;
import com.zaldanex.libra.R;
import com.zaldanex.libra.chart.Chart;
import com.zaldanex.libra.chart.DateImageGenerator;
import com.zaldanex.libra.data.Database;
import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.MyDate;

import java.util.Vector;

public class ChartImageAdapter extends BaseAdapter {
	/**
	 * Vertical gap in pixels between the label and the chart, also taken out of the chart's
	 * height.
	 */
	private static final int SEPARATOR = 10;
	
	private Context context;
	private int width;
	private int height;
	private int chartType;
	/**
	 * A null entry means no view has been built for that position yet.
	 */
	private Vector<ImageView> chartViews;
	private Vector<MyDate> dates;
	private Bitmap loadingBitmap;
	
	public ChartImageAdapter (Context c, int width, int height, int chartType) {
		this.context = c;
		this.width = width;
		this.height = height;
		this.chartType = chartType;
		chartViews = new Vector<ImageView>();
		dates = new Vector<MyDate>();
		
		// prepare loading bitmap
		loadingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		// The loading text is drawn centred on a transparent bitmap of the full item size, and
		// serves as the placeholder until a chart is ready.
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setAntiAlias(true);
		p.setTextSize(20);
		p.setTextAlign(Paint.Align.CENTER);
		
		Canvas canvas = new Canvas (loadingBitmap);
		canvas.drawText(c.getString(R.string.loading), width/2, height/2, p);
	}
	
	/**
	 * A null view is appended alongside the date so both vectors keep the same length and index.
	 */
	public void addChart (MyDate date) {
		chartViews.add(null);
		if (date == null) dates.add(null);
		else dates.add(new MyDate(date));
	}

	/**
	 * Draws the label centred at the top and the chart beneath it. With fullSize the background is
	 * filled black by the default Paint and density stays 1. Otherwise the background stays
	 * transparent and the screen density scales the drawing.
	 */
	public Bitmap generateLabeledChart (MyDate date, boolean fullSize) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Bitmap labelBitmap = null;
		float density = 1;
		if (fullSize) {
			canvas.drawRect(0, 0, width, height, new Paint());
		} else {
			density = context.getResources().getDisplayMetrics().density;
		}
		
		switch (chartType) {
		case Main.CHART_TYPE_WEEK:
			labelBitmap = DateImageGenerator.GenerateImage(date, DateImageGenerator.TYPE_WEEK_YEAR, density); 
			break;
		case Main.CHART_TYPE_MONTH:
			labelBitmap = DateImageGenerator.GenerateImage(date, DateImageGenerator.TYPE_MONTH_YEAR, density);
			break;
		// The 30-day label ignores date and always spans the 30 days ending today.
		case Main.CHART_TYPE_30_DAY:
			MyDate dateEnd =new MyDate();			
			MyDate dateStart = new MyDate(dateEnd);
			dateStart.addDays(-30);
			labelBitmap = DateImageGenerator.GenerateImage(dateStart, dateEnd, density);
			break;
		case Main.CHART_TYPE_YEAR:
			labelBitmap = DateImageGenerator.GenerateImage(date, DateImageGenerator.TYPE_YEAR, density);
			break;
		case Main.CHART_TYPE_COMPLETE:
			Database db = Database.getInstance(context);
			MyDate minDate;
			MyDate maxDate;
			// With no stored values the label range collapses to today.
			if(db.isEmpty()){
				minDate = new MyDate();
				maxDate = new MyDate();
			}
			else{
				minDate=db.getFirstValue().getDate();
				maxDate=db.getLatestValue().getDate();
			}			
			labelBitmap =DateImageGenerator.GenerateImage(minDate, maxDate, density);
			break;
		}
		
		// The chart gets the space left below the label: height 400 and a 40-pixel label leave 400
		// - 50 = 350 pixels.
		Bitmap chartBitmap = generateChart(date, labelBitmap.getHeight() + SEPARATOR, density);
		
		// put them together
		canvas.drawBitmap(labelBitmap, (width / 2) - (labelBitmap.getWidth() / 2), 0, null);
		canvas.drawBitmap(chartBitmap, 0, labelBitmap.getHeight() + SEPARATOR, null);
		
		return bitmap;
	}
	
	/**
	 * Picks the date range for the chart type, loads the values inside it in ascending order and
	 * hands them to Chart. labelHeight is the space already used above the chart.
	 */
	private Bitmap generateChart (MyDate date, int labelHeight, float density) {
		Database db = Database.getInstance(context);
		
		Vector<Value> values = null;
		MyDate dateStart = null;
		MyDate dateEnd =null;
		switch (chartType) {
		case Main.CHART_TYPE_WEEK:
			dateStart = new MyDate(date);
			// A week runs from its first day to seven days later.
			dateStart.backToFirstDayOfWeek();
			dateEnd=new MyDate(dateStart);
			dateEnd.addDays(7);
			values = db.getPeriod(dateStart, dateEnd, "ASC");
			break;
		case Main.CHART_TYPE_MONTH:
			values = db.getMonth(date, "ASC");
			dateStart =new MyDate(date.getYear(), date.getMonth(), 1);
			dateEnd=new MyDate(date.getYear(), date.getMonth(), date.getDaysInMonth());
			break;
		case Main.CHART_TYPE_30_DAY:
			dateEnd = new MyDate();			
			dateStart = new MyDate(dateEnd);
			dateStart.addDays(-30);
			values = db.getPeriod(dateStart, dateEnd, "ASC");
			break;
		case Main.CHART_TYPE_YEAR:
			values = db.getYear(date, "ASC");
			dateStart =new MyDate(date.getYear(), 1, 1);
			dateEnd=new MyDate(date.getYear(), 12, 31);
			break;
		case Main.CHART_TYPE_COMPLETE:
			values = db.getAllValues("ASC");
			if (values.isEmpty()) {
				dateStart =new MyDate();			
				dateEnd=new MyDate();				
			}
			else {dateStart = new MyDate(values.firstElement().getDate());			
			dateEnd = new MyDate(values.lastElement().getDate());
			}			
			break;
		}
		
		
		
		// add the item before and after them, if they exist.
		Value v;
		// The nearest value on each side of the range is added so the chart has points beyond its
		// edges. The earlier one is inserted at index 0 to keep ascending order.
		v = db.getValueBefore(dateStart);
		if (v!= null) {
			values.insertElementAt(v, 0);
		}
		
		v = db.getValueAfter(dateEnd);
		if (v != null) {
			values.add(v);
		}
		
		// generate
		Chart chart = new Chart ();
		return chart.generateChart(width, height-labelHeight, values, dateStart, dateEnd, context, density);
	}

	@Override
	public int getCount() {
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored because each position keeps its own ImageView in chartViews.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getChartView(position);
	}
	
	/**
	 * On the first request for a position, creates the view with the placeholder, caches it and
	 * starts one background generation. Later requests reuse the cached view.
	 */
	private ImageView getChartView (int position) {
		ImageView chart;
		if (chartViews.get(position) != null) {
			chart = chartViews.get(position);
		} else {
			chart = new ImageView (context);
			// The view is 50 pixels wider than the chart, and CENTER leaves the bitmap unscaled in
			// the middle.
			chart.setLayoutParams(new Gallery.LayoutParams(width + 50, height));
			chart.setScaleType(ImageView.ScaleType.CENTER);
			chart.setImageBitmap(Bitmap.createBitmap(loadingBitmap));
			chartViews.setElementAt(chart, position);
			
			ChartGenerator cg = new ChartGenerator ();
			cg.execute(position);
		}
		return chart;
	}
	
	public MyDate getDate (int position) {
		return dates.get(position);							 
	}

	/**
	 * For week charts, a date whose week has no entry matches the first entry in the same month,
	 * and failing that the same year. Returns 0 when nothing matches or the type is not week,
	 * month or year.
	 */
	public int getPosition(MyDate item) {
		int count = dates.size();
		int i;
		
		// a week that is not found falls back to its month, a month to its year
		switch(chartType){
		case Main.CHART_TYPE_WEEK:
			MyDate weekStart=new MyDate(item);
			weekStart.backToFirstDayOfWeek();
			for (i=0; i<count; i++) {
				if (dates.get(i).equals(weekStart)) return i;
			}
			// fall through
		case Main.CHART_TYPE_MONTH:
			for (i=0; i<count; i++) {
				if ((dates.get(i).getMonth() == item.getMonth()) && dates.get(i).getYear() == item.getYear()) return i;
			}
			// fall through
		case Main.CHART_TYPE_YEAR:
			for (i=0; i<count; i++) {
				if (dates.get(i).getYear()==(item.getYear())) return i;
			}
			break;
		}
		return 0;
	}
	
	public void clear() {
		chartViews.clear();
		dates.clear();
	}
	
	/**
	 * Renders one item's chart off the UI thread and copies it into that view's bitmap on the UI
	 * thread.
	 */
	private class ChartGenerator extends AsyncTask<Integer, Object, Bitmap> {
		private int position;

		@Override
		protected Bitmap doInBackground(Integer... params) {
			// Kept in a field because onPostExecute receives only the bitmap.
			position = params[0];
			return generateLabeledChart(dates.get(position), false);
		}
		
		@Override
		protected void onPostExecute (Bitmap result) {
			ImageView chart = chartViews.get(position);
			
			Bitmap bitmap = ((BitmapDrawable)chart.getDrawable()).getBitmap();
			Canvas canvas = new Canvas(bitmap);
			// Clearing first removes the loading text, which would otherwise show through the
			// chart's transparent background.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.drawBitmap(result, 0, 0, null);
						
			// The bitmap was changed in place, so the view must be redrawn.
			chart.invalidate();
		}
	}
}
