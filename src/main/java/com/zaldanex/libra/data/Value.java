/*
 * Carries one day's entry between Database and the screens: a MyDate, the weight and the trend.
 * Database fills in the trend. The two toString forms serve display in the user's units and plain
 * debugging text.
 */
package com.zaldanex.libra.data;

import android.content.Context;

import com.zaldanex.libra.util.MyDate;
import com.zaldanex.libra.util.UnitManager;

/**
 * One day's entry: the weight in the user's unit and its trend.
 */
public class Value {
	private MyDate date;

	private float weight;

	private float trend;

	/**
	 * The trend is left to Database, which computes it on insert.
	 */
	public Value(MyDate date, float weight) {
		this(date, weight, 0);
	}

	public Value(MyDate date, float weight, float trend) {
		this.date = date;
		this.weight = weight;
		this.trend = trend;
	}

	public MyDate getDate() {
		return date;
	}

	public float getWeight() {
		return weight;
	}

	public float getTrend() {
		return trend;
	}

	/**
	 * The MyDate is held by reference, so later changes to that object show up here.
	 */
	public void setDate(MyDate date) {
		this.date = date;
	}

	public void setTrend(float trend) {
		this.trend = trend;
	}

	/**
	 * The date and the weight in the user's unit: "Mar 15, 2010 - 80.5 Kg".
	 */
	public String toString(Context context) {
		return date.toMediumString() + " - " + UnitManager.getInstance(context).toWeightUnit(weight);
	}

	@Override
	public String toString() {
		return date.toStandardString() + " " + weight + " (trend " + trend + ")";
	}
}
