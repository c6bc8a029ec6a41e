package os.devwom.smbrowserlibrary.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginManager;

/**
 * Shows the plugin's properties view of a file. The view gets the dialog's OK button, which only
 * exists once the dialog is shown, so it is put in a holder then.
 */
public class propertiesDialog extends FloatingDialogBuilder {
	private final Activity activity;
	private final SMBFileroot file;
	private final FrameLayout holder;

	public propertiesDialog(Activity activity, SMBFileroot file) {
		super(activity);
		this.activity = activity;
		this.file = file;
		holder = new FrameLayout(activity);
		setView(holder);
		setPositiveButton(android.R.string.ok, null);
	}

	@Override
	public AlertDialog show() {
		AlertDialog d = super.show();
		View v = PluginManager.getPropertiesView(activity, file,
				d.getButton(DialogInterface.BUTTON_POSITIVE));
		if (v != null)
			holder.addView(v);
		return d;
	}
}
