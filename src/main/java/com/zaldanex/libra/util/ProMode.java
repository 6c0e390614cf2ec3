/*
 * Asks the package manager whether the two named packages carry matching signing certificates.
 */
package com.zaldanex.libra.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class ProMode {
	public final static String LIBRA = "net.cachapa.libra";
	public final static String PRO_PLUGIN = "net.cachapa.libra.plugin.pro";
	
	public static boolean isInProMode(Context context) {
		// Any other result, including either package not being installed, gives false.
		return context.getPackageManager().checkSignatures(LIBRA, PRO_PLUGIN) == PackageManager.SIGNATURE_MATCH;
	}
}
