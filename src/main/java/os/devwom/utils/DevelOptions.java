package os.devwom.utils;

import android.os.Build;
import android.util.Log;

public class DevelOptions {
	/** True only on the Android emulator, whose hardware is goldfish or ranchu. */
	public static final boolean IS_EMULATOR= "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	
	public static void l(String tag, String message) {
		Log.d(tag, message);
	}
}
