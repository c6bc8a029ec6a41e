package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;

/**
 * The browser that uses the plugins; the library's caller hands it in.
 */
public interface FileBrowserExecutor {
	public Activity getActivity();

	/** Saves the folder shown now as a bookmark. */
	public void bookmarkCurrent();
}
