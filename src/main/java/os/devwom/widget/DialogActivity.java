/*
 * launchIntent packs a message and a title resource id into an intent's extras. onCreate reads
 * them back into an AlertDialog with a single OK button.
 */
package os.devwom.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a message in a dialog, also when it comes from outside an Activity, and finishes when
 * the dialog closes.
 */
public class DialogActivity extends Activity {
	private static final String EXTRA_MESSAGE= "os.devwom.widget.MESSAGE";
	private static final String EXTRA_TITLE= "os.devwom.widget.TITLE";
	
	/**
	 * Returns the same intent it was given, so the caller still chooses its target; titleId is
	 * read back as a title resource id, 0 when absent.
	 */
	public static Intent launchIntent(Intent intent, String message, int titleId) {
		return intent.putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_TITLE, titleId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AlertDialog.Builder b= new AlertDialog.Builder(this);
		b.setTitle(getIntent().getIntExtra(EXTRA_TITLE, 0));
		b.setMessage(getIntent().getStringExtra(EXTRA_MESSAGE));
		b.setPositiveButton(android.R.string.ok, null);
		// OK has no listener of its own, so closing by OK or back both reach this dismiss listener
		// and end the activity.
		b.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		b.show();
	}
}
