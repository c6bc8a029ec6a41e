/*
 * Exercises the library's plugin registry, its bookmark and new-connection dialogs, and its su and
 * trace helpers under Robolectric. Before each test, setUp installs a BrowserCaller on a fresh
 * Activity and registers a file plugin with two bookmarks and an ftp plugin with one. Dialogs are
 * reached through ShadowAlertDialog's latest dialog. Button taps are followed by idling the main
 * looper before results are checked. URIs chosen in dialogs opened by openBookmarks collect in one
 * list that later asserts read by index.
 */
package os.devwom.smbrowserlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;

import os.devwom.smbrowserlibrary.example.BrowserCaller;
import os.devwom.smbrowserlibrary.example.BrowserExample;
import os.devwom.smbrowserlibrary.example.FilePlugin;
import os.devwom.smbrowserlibrary.plugins.DummyPlugin;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager;
import os.devwom.smbrowserlibrary.plugins.PluginManager.connectionInfo;
import os.devwom.smbrowserlibrary.plugins.newUriSelectorDialog;
import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.smbrowserlibrary.utils.SuperUser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /** Stands for a network module: parses ftp:// URIs. */
    public static class FtpPlugin extends FilePlugin {
        public FtpPlugin(String... bookmarks) {
            super("ftp", "FTP", bookmarks);
        }
    }

    /** Answers file:// too, after the first plugin. */
    public static class SecondFilePlugin extends FilePlugin {
        public SecondFilePlugin() {
            super("file", "Second");
        }
    }

    /**
     * Registered after two file plugins in one test, where it is the only parser of ftp URIs, so
     * its MalformedUri must reach parseUri's caller.
     */
    public static class BadPlugin extends FtpPlugin {
        @Override
        public os.devwom.smbrowserlibrary.base.SMBFileroot parseIntent(FileBrowserExecutor b, Intent i, OnSubFileroot s) throws PluginInterface.MalformedUri {
            throw new PluginInterface.MalformedUri("bad");
        }
    }

    private Activity activity;
    private BrowserCaller caller;
    private FilePlugin files;
    private FtpPlugin ftp;
    /**
     * Filled in order of selection by dialogs from openBookmarks; JUnit makes a new instance per
     * test, so each test starts empty.
     */
    private final ArrayList<Uri> selected = new ArrayList<Uri>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        caller = new BrowserCaller(activity).install();
        // Bookmarks are given b before a, so the dialog test can show that rows come out sorted.
        files = new FilePlugin("file", "Local", "file:///b/", "file:///a/");
        ftp = new FtpPlugin("ftp://host/c");
        PluginManager.registerAddOns(activity, true, files, ftp);
    }

    /**
     * Shows the bookmark dialog with a callback that records each chosen URI, then returns that
     * dialog's list view.
     */
    private ListView openBookmarks() {
        new newUriSelectorDialog(caller) {
            @Override
            public void onUriSelected(Uri uri, boolean openIn) {
                selected.add(uri);
            }
        }.show();
        return BrowserExample.rows(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Idling the main looper runs what the click posted, so its effects can be asserted right
     * after.
     */
    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private connectionInfo row(ListView list, int i) {
        return (connectionInfo) list.getAdapter().getItem(i);
    }

    @Test
    public void registerAddOnsNeedsFileFirstAndFillsNetworkSlots() {
        // Registering ftp before file must throw. With file alone and true, slot 0 is the file
        // plugin and slots 1 to 4 are DummyPlugin entries, the first for the ssh package. With
        // false, only the file plugin remains.
        try {
            PluginManager.registerAddOns(activity, true, ftp, files);
            fail("ftp first must be refused");
        } catch (RuntimeException expected) {
        }
        PluginManager.registerAddOns(activity, true, files);
        ArrayList<PluginInterface> plugins = PluginManager.getPlugins();
        assertEquals(5, plugins.size());
        assertSame(files, plugins.get(0));
        for (int i = 1; i < 5; i++)
            assertTrue(plugins.get(i) instanceof DummyPlugin);
        assertEquals("os.devwom.smanager.ssh", plugins.get(1).getPackageName());
        PluginManager.registerAddOns(activity, false, files);
        assertEquals(1, PluginManager.getPlugins().size());
    }

    @Test
    public void bookmarkDialogListsSortedConnectionsThenSystemFoldersAndTapSelects() {
        ListView list = openBookmarks();
        assertEquals("file:///a/", row(list, 0).uri.toString());
        assertEquals("file:///b/", row(list, 1).uri.toString());
        assertEquals("ftp://host/c", row(list, 2).uri.toString());
        assertEquals("DATA home", row(list, 3).name);
        assertNotNull(row(list, 0).bmp);
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals(Arrays.asList(Uri.parse("ftp://host/c")), selected);

        openBookmarks();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Uri.parse("file:///"), selected.get(1));
        openBookmarks();
        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, caller.bookmarked);
    }

    @Test
    public void placeholderInNewConnectionDialogOpensMarket() {
        openBookmarks();
        // Positive opens a four-row new-connection list; row 1 is a placeholder, so tapping it
        // opens the market page of the ftp package.
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, add.getListView().getCount());
        shadowOf(add).clickOnItem(1);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=os.devwom.smanager.ftp", market.getDataString());
    }

    @Test
    public void longPressDeletesThroughParsingPluginsAndShowsProperties() {
        ListView list = openBookmarks();
        list.getAdapter().getView(0, null, list).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList(Uri.parse("file:///b/")), files.bookmarks);
        list = BrowserExample.rows(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("file:///b/", row(list, 0).uri.toString());

        // Item 3 shows properties whose first text is the path; item 2 selects the URI.
        list.getAdapter().getView(0, null, list).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        TextView props = (TextView) ((android.view.ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals("/b/", props.getText().toString());

        list.getAdapter().getView(0, null, list).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(Uri.parse("file:///b/"), selected.get(0));
    }

    @Test
    public void parseUriTakesFirstAnswerAndPassesExceptionsThrough() throws Exception {
        // Both file plugins parse file URIs and the first registered wins. After re-registering
        // file alone, an smb URI finds no plugin and the exception names the scheme.
        PluginManager.registerAddOns(activity, true, files, new SecondFilePlugin(), new BadPlugin());
        assertSame(files, PluginManager.parseUri(caller, Uri.parse("file:///x"), null).getPluginInstance());
        assertSame(files, PluginManager.getNewSMBFilerootFile("/x").getPluginInstance());
        try {
            PluginManager.parseUri(caller, Uri.parse("ftp://h/"), null);
            fail();
        } catch (PluginInterface.MalformedUri expected) {
        }
        PluginManager.registerAddOns(activity, true, files);
        try {
            PluginManager.parseUri(caller, Uri.parse("smb://h/"), null);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("smb"));
        }
    }

    @Test
    public void returnConnectionsLaysOutTheBundle() {
        // With the ftp bookmark present, the result is OK and the bundle lists plugin FTP with
        // bytes, name c and its URI; clearing the bookmarks makes the result cancelled.
        PluginManager.returnConnections(activity);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle b = result.getBundleExtra("data");
        assertEquals(Arrays.asList("FTP"), b.getStringArrayList("PLUGINS"));
        assertTrue(b.getByteArray("FTP").length > 0);
        assertEquals(Arrays.asList("c"), b.getStringArrayList("FTP_NAMES"));
        assertEquals(Arrays.asList("ftp://host/c"), b.getStringArrayList("FTP_URIS"));

        ftp.bookmarks.clear();
        PluginManager.returnConnections(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void parsesUriAndFolderIconSkipPlaceholders() {
        // Placeholder slots neither parse smb nor give it a folder icon; getUris gives three
        // entries, matching setUp's three bookmarks.
        assertTrue(PluginManager.parsesUri(Uri.parse("ftp://h/")));
        assertFalse(PluginManager.parsesUri(Uri.parse("smb://h/")));
        assertNotNull(PluginManager.getFolderIcon(Uri.parse("ftp://h/")));
        assertNull(PluginManager.getFolderIcon(Uri.parse("smb://h/")));
        assertEquals(3, PluginManager.getUris(activity).size());
    }

    @Test
    public void unknownSuIsReportedAndLaunchedPlain() {
        // No known su is found here, so it launches as plain su, is reported incompatible, and
        // checkCompatible asks the caller for one report.
        assertArrayEquals(new String[] { "su" }, SuperUser.getSuLaunchArgs());
        assertTrue(SuperUser.getName().startsWith("UNKNOWN"));
        assertFalse(SuperUser.compatibleSu());
        SuperUser.checkCompatible(activity);
        assertEquals(1, caller.reportsAsked.size());
    }

    @Test
    public void traceLogsOnlyInDebug() {
        // Trace logs nothing until a caller whose getDebug is true is installed; after that the
        // message is logged at INFO.
        ShadowLog.clear();
        SMsg.Trace.trace("quiet");
        assertTrue(ShadowLog.getLogs().isEmpty());
        BrowserCaller debug = new BrowserCaller(activity) {
            @Override
            public boolean getDebug() {
                return true;
            }
        }.install();
        SMsg.Trace.trace("loud");
        assertEquals(Log.INFO, ShadowLog.getLogs().get(0).type);
        assertTrue(ShadowLog.getLogs().get(0).msg.contains("loud"));
    }
}
