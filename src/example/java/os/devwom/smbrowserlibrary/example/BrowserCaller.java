/*
 * Implements the browser and both caller interfaces that the library reads from static fields.
 * install() stores this one object in StaticInterface.cmds and StaticInterface.pref, so it must
 * run before the library uses them. Bookmark requests only raise a public counter, and each report
 * request only records the activity's class name, so a caller can read both afterwards.
 */
package os.devwom.smbrowserlibrary.example;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;

/**
 * The caller's part: the browser (FileBrowserExecutor) and what StaticInterface's cmds and pref
 * ask for. install() hands them to the library.
 */
public class BrowserCaller implements FileBrowserExecutor, StaticInterface.Commands, StaticInterface.Preferences {
	private final Activity activity;
	/**
	 * Starts true, and only setBookmarksOnNewBrowse changes it.
	 */
	private boolean bookmarksOnNewBrowse = true;
	public final ArrayList<String> reportsAsked = new ArrayList<String>();
	public int bookmarked = 0;

	public BrowserCaller(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns this so that construction and install chain in one expression.
	 */
	public BrowserCaller install() {
		StaticInterface.cmds = this;
		StaticInterface.pref = this;
		return this;
	}

	public Activity getActivity() {
		return activity;
	}

	public void bookmarkCurrent() {
		bookmarked++;
	}

	public boolean initFilerrot(Activity ac) {
		return true;
	}

	public Bitmap gitDirBitmap() {
		// The same 16x16 yellow bitmap that FilePlugin.getFolderIcon gives for URIs it parses.
		return FilePlugin.icon(Color.YELLOW);
	}

	public Context getContext() {
		return activity;
	}

	public String convertExternalStorageToShell(String path) {
		// Paths pass through unchanged.
		return path;
	}

	public boolean getDebug() {
		return false;
	}

	public void askReportNoFullCompatible(Activity a) {
		reportsAsked.add(a.getLocalClassName());
	}

	public boolean getBookmarksOnNewBrowse() {
		return bookmarksOnNewBrowse;
	}

	public void setBookmarksOnNewBrowse(boolean onNewBrowse) {
		bookmarksOnNewBrowse = onNewBrowse;
	}

	public String getBaseDir() {
		return "/";
	}
}
