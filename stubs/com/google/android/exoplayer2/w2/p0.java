// Stand-in for the media engine's utility methods (obfuscated name kept as the callers use it).
package com.google.android.exoplayer2.w2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class p0 {
	/** ISO 639-2 codes (terminology and bibliographic) to the two-letter code of the language. */
	private static final Map<String, String> LANGUAGE_3_TO_2 = new HashMap<>();

	static {
		for (String code : Locale.getISOLanguages()) {
			try {
				LANGUAGE_3_TO_2.put(new Locale(code).getISO3Language(), code);
			} catch (java.util.MissingResourceException ignored) {
				// no three-letter code known for it
			}
		}
		String[] bibliographic = {"alb", "sq", "arm", "hy", "baq", "eu", "bur", "my", "chi", "zh", "cze", "cs",
				"dut", "nl", "fre", "fr", "geo", "ka", "ger", "de", "gre", "el", "ice", "is", "mac", "mk", "mao", "mi",
				"may", "ms", "per", "fa", "rum", "ro", "slo", "sk", "tib", "bo", "wel", "cy"};
		for (int k = 0; k < bibliographic.length; k += 2) {
			LANGUAGE_3_TO_2.put(bibliographic[k], bibliographic[k + 1]);
		}
	}

	/** "app/version (Linux;Android release)". */
	public static String i0(Context context, String applicationName) {
		String versionName;
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "?";
		}
		// ExoPlayer's user agent adds a space and its library version after the parenthesis, while
		// this stub ends at the parenthesis.
		return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
	}

	/** A handler on the calling thread's looper, or on the main looper when it has none. */
	public static Handler B() {
		Looper looper = Looper.myLooper();
		return new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	/** Throws NullPointerException for null, else returns the reference. */
	public static <T> T l(T reference) {
		if (reference == null) {
			throw new NullPointerException();
		}
		return reference;
	}

	/**
	 * Lower case, '-' as separator, and a three-letter language code replaced by the two-letter one
	 * ("ger-DE" -> "de-de"). Null stays null.
	 */
	public static String y0(String language) {
		if (language == null) {
			return null;
		}
		String normalized = language.replace('_', '-').toLowerCase(Locale.US);
		int dash = normalized.indexOf('-');
		String main = dash < 0 ? normalized : normalized.substring(0, dash);
		String two = LANGUAGE_3_TO_2.get(main);
		return two == null ? normalized : two + normalized.substring(main.length());
	}
}
