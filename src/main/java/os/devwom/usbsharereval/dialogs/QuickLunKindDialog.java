package os.devwom.usbsharereval.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import os.devwom.usbsharereval.Preferences;
import os.devwom.usbsharereval.R;

/**
 * Asks how an unconfigured LUN is to show a folder; the choice is saved for the LUN.
 */
public class QuickLunKindDialog extends AlertDialog.Builder {
	public interface OnOk {
		/** kind: 1 CD-ROM, 2 CD-ROM with 512-byte sectors, 3 disk. */
		public void onOk(int kind);
	}
	
	public QuickLunKindDialog(Context ctx, boolean cancelable, final int lun, final OnOk onOk) {
		super(ctx);
		setCancelable(cancelable);
		setTitle(ctx.getString(R.string.lunkind, lun));
		setItems(R.array.lunkinds, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Preferences.setEmulationType(lun, which + 1);
				onOk.onOk(which + 1);
			}
		});
	}
}
