/*
 * A Gallery that passes each new size to its Main owner before applying it, then drops its
 * laid-out children so the next layout pass rebuilds them from the adapter.
 */
package com.zaldanex.libra.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.zaldanex.libra.Main;

public class ChartGallery extends Gallery {
	private Main parent;

	public ChartGallery(Context context) {
		super(context);
	}

	public ChartGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChartGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setParent(Main parent) {
		this.parent = parent;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// setParent must have been called before the first layout, because parent is used here
		// without a null check.
		parent.onGallerySizeChanged(w, h);
		super.onSizeChanged(w, h, oldw, oldh);
		removeAllViewsInLayout();
	}
}
