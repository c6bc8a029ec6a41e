package os.devwom.usbsharereval.sharer;

import android.content.Context;
import android.widget.Toast;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharereval.Preferences;
import os.devwom.usbsharereval.R;
import os.devwom.usbsharereval.USApp;
import os.devwom.usbsharereval.kerneldrivers.KernelDriver;

/**
 * Puts images on LUNs and takes them off, writing the LUN's files as root.
 */
public class SharerFactory {
	private static final String LOG_TAG = SharerFactory.class.getName();

	public static void shareImage(boolean autoUnshare, Context ctx, int lun, String image, boolean ro, boolean force, String configName) {
		shareImage(autoUnshare, ctx, lun, image, ro, force, null, configName);
	}

	/**
	 * A used LUN is refused unless force, which empties it first. The LUN's "ro" is written
	 * before its "file". pass is for an image that needs one; every caller here passes null.
	 */
	public static void shareImage(boolean autoUnshare, Context ctx, int lun, String image, boolean ro, boolean force, String pass, String configName) {
		LunControler c = sysManager.getLuns().get(lun);
		String old = c.getSharedImage();
		if (old != null) {
			if (!force) {
				USApp.toastShowInMain(R.string.usboccupied, Toast.LENGTH_SHORT);
				return;
			}
			forceExecuteUnshare(ctx, lun, old);
		}
		UMSStatusControler.setChanging(lun, true);
		try {
			if (sysManager.writeRoot(c.getFile("ro"), ro ? "1" : "0") && sysManager.writeRoot(c.getFile("file"), image)) {
				Preferences.setAutoUnshare(lun, autoUnshare);
				SMsg.d(LOG_TAG, configName + " shared on " + lun);
			} else {
				USApp.toastShowInMain(R.string.unableshare, Toast.LENGTH_LONG);
				release(lun, image);
			}
		} finally {
			UMSStatusControler.setChanging(lun, false);
		}
	}

	/**
	 * Without force, an eject the gadget refuses leaves the LUN shared; with force it goes on as
	 * forceExecuteUnshare.
	 */
	public static void unShare(Context ctx, int lun, boolean force) {
		String image = sysManager.getLuns().get(lun).getSharedImage();
		if (eject(lun) || force) {
			release(lun, image);
		} else {
			USApp.toastShowInMain(R.string.unableunshare, Toast.LENGTH_LONG);
		}
	}

	public static void unShare(Context ctx, String image, boolean force) {
		int i = 0;
		for (LunControler c : sysManager.getLuns()) {
			if (image.equals(c.getSharedImage())) {
				unShare(ctx, i, force);
			}
			i++;
		}
	}

	/**
	 * Empties the LUN and removes the image whatever happens.
	 */
	public static void forceExecuteUnshare(Context ctx, int lun, String image) {
		eject(lun);
		release(lun, image);
	}

	private static boolean eject(int lun) {
		UMSStatusControler.setChanging(lun, true);
		try {
			return sysManager.writeRoot(sysManager.getLuns().get(lun).getFile("file"), "");
		} finally {
			UMSStatusControler.setChanging(lun, false);
		}
	}

	/**
	 * Removes a virtual image and marks the LUN unused.
	 */
	private static void release(int lun, String image) {
		if (image != null && KernelDriver.isVirtualImage(image)) {
			KernelDriver.killServer(image);
		}
		LunStatusControler.setLunStatus_UNUSED(lun);
	}
}
