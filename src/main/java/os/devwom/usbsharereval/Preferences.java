package os.devwom.usbsharereval;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, in its default SharedPreferences.
 */
public class Preferences {
	private static SharedPreferences get() {
		return USApp.getContext().getSharedPreferences("usbsharer", Context.MODE_PRIVATE);
	}
	
	/** Commands run through "usbsharer rc" when on; off unless set. */
	public static boolean getEnableMountHack() {
		return get().getBoolean("mounthack", false);
	}
	
	/** 0: not configured, 1: CD-ROM, 2: CD-ROM with 512-byte sectors, 3: disk. */
	public static int getEmulationType(int lun) {
		return get().getInt("emulation" + lun, 0);
	}
	
	public static void setEmulationType(int lun, int type) {
		get().edit().putInt("emulation" + lun, type).commit();
	}
	
	/** The id of the configured image shared when power connects, -1 for none. */
	public static long getCableAutoshare() {
		return get().getLong("cableautoshare", -1);
	}
	
	public static void setCableAutoshare(long imageId) {
		get().edit().putLong("cableautoshare", imageId).commit();
	}
	
	/** Whether the LUN's share ends when power disconnects. */
	public static boolean getAutoUnshare(int lun) {
		return get().getBoolean("autounshare" + lun, false);
	}
	
	public static void setAutoUnshare(int lun, boolean autoUnshare) {
		get().edit().putBoolean("autounshare" + lun, autoUnshare).commit();
	}
}
