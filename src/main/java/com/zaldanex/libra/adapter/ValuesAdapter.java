/*
 * Feeds a ListView from a Vector of Value that it holds by reference, so refreshValues swaps in a
 * new list and the delete methods change the caller's Vector too. Each change calls
 * notifyDataSetChanged so the list redraws, and getView reuses recycled rows of the platform's
 * two-line layout.
 */
package com.zaldanex.libra.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldanex.libra.data.Value;
import com.zaldanex.libra.util.UnitManager;

import java.util.Vector;

/**
 * The entries of DatabaseList, a row each: the date above, the weight in the user's unit below.
 */
public class ValuesAdapter extends BaseAdapter {
	private Context context;

	private Vector<Value> values;

	public ValuesAdapter(Context context, Vector<Value> values) {
		this.context = context;
		this.values = values;
	}

	public void refreshValues(Vector<Value> values) {
		this.values = values;
		notifyDataSetChanged();
	}

	/**
	 * Removes the row only from this list; deleting the database entry is left to the caller.
	 */
	public void deleteValue(int position) {
		values.remove(position);
		notifyDataSetChanged();
	}

	public void deleteAllValues() {
		values.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Value getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift after a delete.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// A new row is inflated only when the ListView has none to recycle.
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Value value = values.get(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(value.getDate().toMediumString());
		((TextView) row.findViewById(android.R.id.text2)).setText(UnitManager.getInstance(context).toWeightUnit(value.getWeight()));
		return row;
	}
}
