package os.devwom.smbrowserlibrary.widgets;

import android.app.AlertDialog;
import android.content.Context;

/**
 * A dialog builder that remembers the dialog it showed, so that it can dismiss it.
 */
public class FloatingDialogBuilder extends AlertDialog.Builder {
	private AlertDialog dialog;

	public FloatingDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog show() {
		dialog = super.show();
		return dialog;
	}

	public void dismiss() {
		if (dialog != null)
			dialog.dismiss();
	}
}
