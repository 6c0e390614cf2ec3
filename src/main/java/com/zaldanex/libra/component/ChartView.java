/*
 * Draws a rounded rectangle in a fixed colour that fills the view, with a number at its centre
 * counting how many times this view has been drawn.
 */
package com.zaldanex.libra.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class ChartView extends View {
	private int counter = 0;
	
	public ChartView(Context context) {
		super(context);
	}
	
	protected void onDraw(Canvas canvas) {
		RectF rect = new RectF(0, 0, getWidth(), getHeight());
		Paint rectPaint = new Paint();
		rectPaint.setColor(0xFFFF6666);
		rectPaint.setAntiAlias(true);
		canvas.drawRoundRect(rect, 10, 10, rectPaint);
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The post-increment shows the count before this draw, so the first draw shows 0.
		canvas.drawText((counter++) + "", getWidth() / 2, getHeight() / 2, paint);
	}
}
