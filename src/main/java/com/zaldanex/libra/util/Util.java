package com.zaldanex.libra.util;

import com.zaldanex.libra.data.Value;

public class Util {
	
	/**
	 * Rounds to decimalPlaces decimal places: Round(72.456f, 1) gives 72.5, still a float.
	 */
	public static float Round(float value, int decimalPlaces) {
		  float p = (float)Math.pow(10,decimalPlaces);
		  value = value * p;
		  float tmp = Math.round(value);
		  return tmp/p;
		}

	/**
	 * Computes the trend value for the given value, based on the previous
	 * value.
	 * 
	 * @param prevValue
	 *            The previous value, including the previous trend value
	 * @param value
	 *            The current value without a trend value
	 * @return The trend value
	 */
	public static float calculateTrend(Value prevValue, Value value) {
		// Set initial trend value if there are no previous values
		float trendValue;
		if (prevValue == null) {
			trendValue = value.getWeight();
		} else {
			// Compute the current value's trend
			float prevTrend = prevValue.getTrend();
			int days = prevValue.getDate().differenceInDays(value.getDate());
			// Smoothing weight grows 0.1 per day between entries and caps at 1: after 3 days,
			// trend 80 and weight 78 give 79.4.
			float factor = Math.min(0.1f * days, 1.0f);
			trendValue = prevTrend + factor * (value.getWeight() - prevTrend);
		}
		return trendValue;
	}
}
