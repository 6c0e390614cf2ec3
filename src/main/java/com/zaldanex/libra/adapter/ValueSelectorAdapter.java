/*
 * Supplies the tick views for a scrolling number picker that runs from minValue in steps of
 * 10^-decimalPlaces. getPosition and getValue convert between a number and its tick index. Each
 * tick is drawn according to type: as a plain number, as feet and inches, or as stones and pounds.
 */
package com.zaldanex.libra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.zaldanex.libra.R;
import com.zaldanex.libra.util.Util;

public class ValueSelectorAdapter extends BaseAdapter {
	public static final int TYPE_GENERIC = 0;
	public static final int TYPE_HEIGHT_IMPERIAL = 1;
	public static final int TYPE_WEIGHT_STONES = 2;
	
	private Context context;
	private int minValue;
	private int maxValue;
	private int multiplyer;
	private int type;
	
	public ValueSelectorAdapter (Context c, int min, int max, int decimalPlaces, int type) {
		context = c;
		minValue = min;
		maxValue = max;
		// Ticks per whole unit; decimalPlaces 1 gives 10.
		multiplyer = (int) Math.pow(10, decimalPlaces);
		this.type = type;
	}
	
	public ValueSelectorAdapter (Context c, int min, int max, int decimalPlaces) {
		this(c, min, max, decimalPlaces, TYPE_GENERIC);
	}
	
	@Override
	public int getCount() {
		// With min 40, max 200 and one decimal there are 160 * 10 = 1600 ticks, from 40.0 to
		// 199.9, so max itself has no tick.
		return (maxValue - minValue) * multiplyer;
	}

	public int getPosition (float value) {
		// Rounding puts float error on the nearest tick: 72.3 with min 40 and multiplyer 10 gives
		// 323.
		return (int) Util.Round((value - minValue) * multiplyer, 0);
	}
	
	public float getValue (long position) {
		// Inverse of getPosition: position 323 gives (400 + 323) / 10 = 72.3.
		return ((float)(minValue * multiplyer + position))/multiplyer;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		switch (type) {
		case TYPE_GENERIC:
			view = generateTick(position);
			break;
		case TYPE_HEIGHT_IMPERIAL:
			view = generateImperialHeightTick(position);
			break;
		case TYPE_WEIGHT_STONES:
			view = generateStonesTick(position);
			break;
		default:
			view = generateTick(position);
			break;
		}
		
		ViewGroup.LayoutParams params = new Gallery.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		return view;
	}
	
	private View generateTick (int position) {
		float output = (float) ((minValue * multiplyer) + position) / multiplyer;
		View view;
		// Whole numbers use the large layout without decimals, and other ticks use the medium
		// layout with the decimal value.
		if (position % multiplyer == 0) {
			// large
			view = LayoutInflater.from(context).inflate(R.layout.valueselectoritem_large, null);
			
			TextView tv = (TextView) view.findViewById(R.id.Value);
			tv.setText("" + ((int) output));
		} else {
			// medium
			view = LayoutInflater.from(context).inflate(R.layout.valueselectoritem_medium, null);
			
			TextView tv = (TextView) view.findViewById(R.id.Value);
			tv.setText("" + output);
		}
		return view;
	}
	
	private View generateImperialHeightTick (int position) {
		// Each position is one inch and multiplyer is not applied: min 60 and position 5 give 65
		// inches, shown as 5'5''.
		int foot = (minValue + position)/12;
		int inches = (minValue + position)%12;
		
		View view = LayoutInflater.from(context).inflate(R.layout.valueselectoritem_medium, null);
		TextView tv = (TextView) view.findViewById(R.id.Value);
		tv.setText(foot + "'" + inches + "''");
		
		return view;		
	}
	
	private View generateStonesTick (int position) {
		float value = getValue(position);
		// Splits pounds into stones and remaining pounds: 200.5 gives 14 st and 4.5.
		int stones = (int) (value / 14);
		float pounds = Util.Round(value % 14, 1);
		
		View view = LayoutInflater.from(context).inflate(R.layout.valueselectoritem_stones, null);
		TextView tv = (TextView) view.findViewById(R.id.ValueStones);
		tv.setText("" + stones + "st");
		
		tv = (TextView) view.findViewById(R.id.ValuePounds);
		tv.setText("" + pounds);
		
		return view;
	}
}
