package os.devwom.smbrowserlibrary.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.plugins.PluginManager.connectionInfo;
import os.devwom.smbrowserlibrary.plugins.newUriSelectorDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example: registers the file plugin, opens the bookmark dialog, prints its rows
 * and the URI a tap on the first row selects. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserExample {
	/** The bookmark dialog's list: the first child of its view. */
	public static ListView rows(AlertDialog dialog) {
		return (ListView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
	}

	@Test
	public void example() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BrowserCaller caller = new BrowserCaller(activity).install();
		PluginManager.registerAddOns(activity, true,
				new FilePlugin("file", "Local files", "file:///", "file:///tmp/"));
		System.out.println("Plugins: " + PluginManager.getPlugins().size());
		new newUriSelectorDialog(caller) {
			@Override
			public void onUriSelected(Uri uri, boolean openIn) {
				System.out.println("Selected " + uri + (openIn ? " (new tab)" : ""));
			}
		}.show();
		ListView list = rows(ShadowAlertDialog.getLatestAlertDialog());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			connectionInfo c = (connectionInfo) list.getAdapter().getItem(i);
			System.out.println(c.name + "  " + c.uri + (c.bmp != null ? "  [icon]" : ""));
		}
		list.getAdapter().getView(0, null, list).performClick();
	}
}
