/*
 * Static helpers read the device's secure Android ID, the installed app's version name, and a
 * readable maker-and-model name that capitalize builds from the Build constants.
 */
package eu.pelnemex.conversations.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the device and the installed app.
 */
public class DeviceInfo {

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package gives an empty version name instead of an exception.
			return "";
		}
	}

	/** The maker and model, e.g. "Google Pixel 7". */
	public static String getDeviceName(Context context) {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// A model that already begins with the maker, compared ignoring case, is returned alone so
		// the maker is not named twice.
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return capitalize(model);
		}
		return capitalize(manufacturer) + " " + model;
	}

	private static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return "";
		}
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}
}
