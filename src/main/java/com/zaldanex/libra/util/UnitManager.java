/*
 * Holds the user's height and weight unit choices and formats, bounds and converts values to match
 * them. One shared instance reads the default shared preferences once, when first created. After
 * that, only the setters change the flags, and they never write back to the preferences. Every
 * formatting method and range getter branches on those flags, so non-metric heights are handled as
 * whole inches and non-metric weights as pounds.
 */
package com.zaldanex.libra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class UnitManager {
	/**
	 * getKCal picks one of these depending on the weight unit.
	 */
	private static final int KCAL_PER_KILOGRAM = 7716;
	private static final int KCAL_PER_POUND = 3500;

	private static final int METRIC_DEFAULT_WEIGHT = 80;
	private static final int METRIC_MIN_WEIGHT = 0;
	private static final int METRIC_MAX_WEIGHT = 200;
	private static final float METRIC_DEFAULT_HEIGHT = 1.70f;
	private static final int METRIC_MIN_HEIGHT = 1;
	private static final int METRIC_MAX_HEIGHT = 3;

	private static final int IMPERIAL_DEFAULT_WEIGHT = 180;
	private static final int IMPERIAL_MIN_WEIGHT = 0;
	private static final int IMPERIAL_MAX_WEIGHT = 440;
	/**
	 * Imperial heights are counted in inches: 5 * 12 + 6 = 66.
	 */
	private static final int IMPERIAL_DEFAULT_HEIGHT = 5 * 12 + 6;
	private static final int IMPERIAL_MIN_HEIGHT = 3 * 12;
	private static final int IMPERIAL_MAX_HEIGHT = 10 * 12;

	/**
	 * Created on the first getInstance call, so that call's Context decides which preferences are
	 * read.
	 */
	private static UnitManager instance = null;
	private SharedPreferences prefs;

	private boolean isMetricHeight;
	private boolean isMetricWeight;
	private boolean isStones;

	protected UnitManager(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// A missing preference counts as metric.
		isMetricHeight = prefs.getString("heightUnitsPreference", "meters").equals("meters");
		isMetricWeight = prefs.getString("weightUnitsPreference", "kilograms").equals("kilograms");
		// Uses an empty default, so stones is set only when the stored choice is exactly "stones",
		// and in that case isMetricWeight is false.
		isStones = prefs.getString("weightUnitsPreference", "").equals("stones");
	}

	public static UnitManager getInstance(Context context) {
		if (instance == null) {
			instance = new UnitManager(context);
		}
		return instance;
	}

	public void setMetricHeight(boolean isMetricHeight) {
		this.isMetricHeight = isMetricHeight;
	}

	public void setMetricWeight(boolean isMetricWeight) {
		this.isMetricWeight = isMetricWeight;
	}

	public void setStones(boolean isStones) {
		this.isStones = isStones;
	}

	public String toHeightUnit(float height) {
		height = Util.Round(height, 2);
		// Imperial input is in inches: 66 gives 66 / 12 = 5 and 66 % 12 = 6, so "5ft 6in".
		// Fractions of an inch are dropped by the int cast.
		return isMetricHeight ? height + " m" : (int) height / 12 + "ft " + (int) height % 12 + "in";
	}

	public String toWeightUnit(float weight) {
		weight = Util.Round(weight, 1);
		// Stones still read the input as pounds: 200 gives 200 / 14 = 14 and 200 % 14 = 4.0, so
		// "14 st 4.0".
		return isMetricWeight ? weight + " Kg" : isStones ? (int) weight / 14 + " st "
				+ Util.Round(weight % 14, 1) : weight + " lbs";
	}
	
	public String getHeightUnit() {
		return isMetricHeight ? "m" : "in";
	}
	
	public String getWeightUnit() {
		// In stones mode this still reports "lbs", since isMetricWeight is false.
		return isMetricWeight ? "Kg" : "lbs";
	}

	public String convertHeightToImperial(float heightInMeters) {
		// For 1.70 m: 1.70 / 0.3048 = 5.577 ft, so feet is 5 and inches is round(0.577 * 12) = 7.
		double heightInFeet = heightInMeters / 0.3048;
		int feet = (int) Math.floor(heightInFeet);
		// Fractional part of a foot converted to inches
		int inches = (int) Math.round((heightInFeet - feet) * 12);
		// Rounding can reach a full foot: 1.82 m gives 5.971 ft, and 0.971 * 12 rounds to 12, so
		// the result becomes 6 ft 0 in.
		if (inches == 12) {
			feet++;
			inches = 0;
		}
		return feet + " ft " + inches + " in";
	}

	/**
	 * 66 inches gives {5, 6}; feetInchesToInches reverses this.
	 */
	public int[] inchesToFeetInches(int inches) {
		int[] res = { inches / 12, inches % 12 };
		return res;
	}

	public int feetInchesToInches(int feet, int inches) {
		return feet * 12 + inches;
	}

	public boolean isMetricHeight() {
		return isMetricHeight;
	}

	public boolean isMetricWeight() {
		return isMetricWeight;
	}
	
	public boolean isStones() {
		return isStones;
	}

	public int getMinWeight() {
		return isMetricWeight ? METRIC_MIN_WEIGHT : IMPERIAL_MIN_WEIGHT;
	}

	public int getMaxWeight() {
		return isMetricWeight ? METRIC_MAX_WEIGHT : IMPERIAL_MAX_WEIGHT;
	}

	public int getDefaultWeight() {
		return isMetricWeight ? METRIC_DEFAULT_WEIGHT : IMPERIAL_DEFAULT_WEIGHT;
	}

	public int getMinHeight() {
		return isMetricHeight ? METRIC_MIN_HEIGHT : IMPERIAL_MIN_HEIGHT;
	}

	public int getMaxHeight() {
		return isMetricHeight ? METRIC_MAX_HEIGHT : IMPERIAL_MAX_HEIGHT;
	}

	/**
	 * The imperial default of 66 inches is widened to 66.0f.
	 */
	public float getDefaultHeight() {
		return isMetricHeight ? METRIC_DEFAULT_HEIGHT : IMPERIAL_DEFAULT_HEIGHT;
	}

	/**
	 * Does not look at isStones, so stones mode returns the per-pound figure.
	 */
	public float getKCal() {
		return isMetricWeight ? KCAL_PER_KILOGRAM : KCAL_PER_POUND;
	}
}
