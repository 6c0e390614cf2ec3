/*
 * Stand-in for the ad SDK, which can't be had here. Main's static block calls init; this
 * stand-in records nothing and shows no ads.
 */
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode,
			String version) {
	}
}
