/*
 * Reads the stored image records and offers them as single-choice rows, with the saved cable
 * autoshare id pre-checked; a tap saves the choice and closes the dialog.
 */
package os.devwom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import os.devwom.usbsharereval.Preferences;
import os.devwom.usbsharereval.R;
import os.devwom.usbsharereval.databases.configImage;
import os.devwom.usbsharereval.databases.configImageDB;

/**
 * Chooses the configured image that is shared on LUN 0 when power connects, or none.
 */
public class CableAutoshare extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private final configImage[] images;
	
	public CableAutoshare(Activity ac) {
		super(ac);
		images= configImageDB.getRecords(ac);
		// Row 0 is "none" and row i+1 is images[i]. checked stays 0 when no record id matches the
		// saved preference.
		String[] names= new String[images.length + 1];
		int checked= 0;
		names[0]= ac.getString(R.string.none);
		for (int i= 0; i < images.length; i++) {
			names[i + 1]= images[i].getName();
			if (images[i].getId() == Preferences.getCableAutoshare()) {
				checked= i + 1;
			}
		}
		setTitle(ac.getString(R.string.configcableautoshare, 0));
		setSingleChoiceItems(names, checked, this);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Row 0 saves -1; for example, row 2 saves the id of images[1].
		Preferences.setCableAutoshare(which == 0 ? -1 : images[which - 1].getId());
		dialog.dismiss();
	}
}
