package os.devwom.smbrowserlibrary.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * What the library needs from its caller. The caller sets cmds and pref before it uses the
 * library.
 */
public class StaticInterface {
	public interface Commands {
		/** True when the files can be reached as the browser needs them. */
		public boolean initFilerrot(Activity ac);

		/** The icon of a folder. */
		public Bitmap gitDirBitmap();

		public Context getContext();

		/** The path as the shell sees it, for a path as the external storage API gives it. */
		public String convertExternalStorageToShell(String path);

		public boolean getDebug();

		/** Asks the user to report that su is not fully compatible. */
		public void askReportNoFullCompatible(Activity a);
	}

	public interface Preferences {
		public boolean getBookmarksOnNewBrowse();

		public void setBookmarksOnNewBrowse(boolean onNewBrowse);

		public String getBaseDir();
	}

	public static Commands cmds;
	public static Preferences pref;
}
