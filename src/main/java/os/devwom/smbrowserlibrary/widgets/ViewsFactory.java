/*
 * Makes a plain CheckBox for the given context, with nothing set.
 */
package os.devwom.smbrowserlibrary.widgets;

import android.content.Context;
import android.widget.CheckBox;

public class ViewsFactory {
	public static CheckBox createCheckBox(Context context) {
		return new CheckBox(context);
	}
}
