package os.devwom.usbsharereval;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import os.devwom.usbsharereval.databases.configImage;
import os.devwom.usbsharereval.databases.configImageDB;
import os.devwom.usbsharereval.sharer.ConfigImageSharer;
import os.devwom.usbsharereval.sharer.LunControler;
import os.devwom.usbsharereval.sharer.sysManager;

/**
 * Shares and unshares by broadcast, and follows the cable: when power connects, the cable
 * autoshare image goes on LUN 0; when it disconnects, every LUN shared with autoUnshare is
 * unshared.
 */
public class ShareReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context ctx, Intent intent) {
		String action = intent.getAction();
		if (ConfigImageSharer.INTENT_SHARE.equals(action)) {
			ConfigImageSharer.shareBroadcastIntent(ctx, intent);
		} else if (ConfigImageSharer.INTENT_UNSHARE.equals(action)) {
			ConfigImageSharer.unshareBroadcastIntent(ctx, intent);
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			long id = Preferences.getCableAutoshare();
			for (configImage image : configImageDB.getRecords(ctx)) {
				if (image.getId() == id) {
					ConfigImageSharer.shareConfigImage(ctx, null, image, 0, false,
							image.getShareMode() != configImage.ShareMode.RW, -1, -1, null);
				}
			}
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			int i = 0;
			for (LunControler c : sysManager.getLuns()) {
				if (c.isUsed() && Preferences.getAutoUnshare(i)) {
					ConfigImageSharer.unShare(ctx, i, true);
				}
				i++;
			}
		}
	}
}
