/*
 * Converts between weight, height and body mass index and names the band a value falls in.
 * calculateBMI and getWeight both turn imperial inputs into kilograms and meters first, so they
 * share one formula and are each other's inverse.
 */
package com.zaldanex.libra.util;

import android.content.Context;

import com.zaldanex.libra.R;

/**
 * Body mass index in the units UnitManager uses: height in meters or inches, weight in kilograms
 * or pounds (stones are kept as pounds).
 */
public class Bmi {
	private static final float KILOGRAMS_PER_POUND = 0.45359237f;

	private static final float METERS_PER_INCH = 0.0254f;

	/**
	 * Kilograms over squared meters; in pounds and inches this is about 703 * lbs / in^2.
	 */
	public static float calculateBMI(float weight, float height, boolean metricHeight, boolean metricWeight) {
		float kilograms = metricWeight ? weight : weight * KILOGRAMS_PER_POUND;
		float meters = metricHeight ? height : height * METERS_PER_INCH;
		// Example: 80 kg at 1.80 m gives 80 / 3.24, about 24.7, in the normal band. A height of 0
		// gives infinity or NaN.
		return kilograms / (meters * meters);
	}

	/**
	 * The weight that gives this BMI at this height, the inverse of calculateBMI.
	 */
	public static float getWeight(double bmi, float height, boolean metricHeight, boolean metricWeight) {
		float meters = metricHeight ? height : height * METERS_PER_INCH;
		float kilograms = (float) bmi * meters * meters;
		// Example: a BMI of 25 at 1.80 m gives 25 * 3.24 = 81 kg, or about 178.6 lb when the
		// weight is not metric.
		return metricWeight ? kilograms : kilograms / KILOGRAMS_PER_POUND;
	}

	/**
	 * Each band starts at its threshold: 25 is overweight, 24.9 normal.
	 */
	public static String getLevelName(double bmi, Context context) {
		int level;
		if (bmi < 16) {
			level = R.string.bmi_severe_thinness;
		} else if (bmi < 17) {
			level = R.string.bmi_moderate_thinness;
		} else if (bmi < 18.5) {
			level = R.string.bmi_mild_thinness;
		} else if (bmi < 25) {
			level = R.string.bmi_normal;
		} else if (bmi < 30) {
			level = R.string.bmi_overweight;
		} else if (bmi < 35) {
			level = R.string.bmi_obese_class_1;
		} else if (bmi < 40) {
			level = R.string.bmi_obese_class_2;
		} else {
			level = R.string.bmi_obese_class_3;
		}
		return context.getString(level);
	}
}
