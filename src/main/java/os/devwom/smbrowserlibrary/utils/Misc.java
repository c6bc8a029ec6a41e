/*
 * Static helpers: one opens the market details page for a package name through the given activity
 * and logs through SMsg when no app handles the intent; the other returns a Throwable's printed
 * stack trace as a String.
 */
package os.devwom.smbrowserlibrary.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Misc {
	/**
	 * Opens the market page of the package; without a market app it only logs.
	 */
	public static void launchMarket(Activity ac, String packageName) {
		try {
			ac.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			SMsg.e("Market", "No market for " + packageName, e);
		}
	}

	public static String getExceptionStackTraceToString(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
