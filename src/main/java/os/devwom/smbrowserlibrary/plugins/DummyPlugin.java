/*
 * Implements PluginInterface with empty answers throughout: null for icons, views, URI
 * descriptions and parsed intents, empty arrays for connections and long-press options, and
 * version 0. Only the package name and description given at construction come back out.
 * createConnection is the one method with an effect: it passes the browser's activity and the
 * package name to Misc.launchMarket.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.utils.Misc;

/**
 * Holds the slot of a network module that is not installed. It is never updated, so picking it
 * opens the market page of its package; it parses no URI and has no connections or icons.
 */
public class DummyPlugin implements PluginInterface {
    /**
     * Returned by getPackageName, and the package whose market page createConnection opens.
     */
    private final String packageName;
    /**
     * Returned by both getSortDescription and getDescription.
     */
    private final String description;

    public DummyPlugin(String packageName, String description) {
        this.packageName = packageName;
        this.description = description;
    }

    @Override
    public SMBFileroot parseIntent(FileBrowserExecutor browser, Intent inte,
            OnSubFileroot onSubFile) {
        // Null for every intent, whatever its data, so callers get no item from this plugin.
        return null;
    }

    @Override
    public Bitmap getIcon(Context ac) {
        return null;
    }

    @Override
    public int getVersion() {
        // Version 0, the lowest a version can report.
        return 0;
    }

    @Override
    public void createConnection(FileBrowserExecutor browser,
            onCreateConectionListener listener) {
        // The listener is never called, so a caller waiting for a new URI gets none; the browser's
        // activity starts the market intent.
        Misc.launchMarket(browser.getActivity(), packageName);
    }

    @Override
    public boolean isUpdated() {
        return false;
    }

    @Override
    public String getPackageName() {
        return packageName;
    }

    @Override
    public String getSortDescription(Context c) {
        return description;
    }

    @Override
    public String getUriDescriptionSort(Context c, Uri u) {
        // Null, not a string, so callers must handle a missing description.
        return null;
    }

    @Override
    public String getUriDescription(Context c, Uri u) {
        return null;
    }

    @Override
    public boolean editConnections(Activity a) {
        return false;
    }

    @Override
    public Uri[] getPreferredConnections(Context c) {
        // An empty array rather than null, so loops over the connections simply do nothing.
        return new Uri[0];
    }

    @Override
    public View getUriDescriptionView(Context c, Uri u) {
        return null;
    }

    @Override
    public Uri[] getConnections(Context c) {
        return new Uri[0];
    }

    @Override
    public String getDescription(Context c) {
        return description;
    }

    @Override
    public void removeConnection(FileBrowserExecutor browser, Uri u) {
        // it has no connections
    }

    @Override
    public boolean parsesUri(Uri uri) {
        // No URI is ever claimed, so intents never reach parseIntent through this plugin.
        return false;
    }

    @Override
    public void editConnection(FileBrowserExecutor browser, Uri toedit,
            onCreateConectionListener listener) {
        // it has no connections
    }

    @Override
    public void onSelectedItem(FileBrowserActivityInterface browser,
            SMBFileroot seleccionado, int posicion) {
        // it parses no URI, so it has no items
    }

    @Override
    public View getPropertiesView(Activity context, SMBFileroot file,
            Button ok_button) {
        return null;
    }

    @Override
    public CharSequence[] getOnLongPressOptions(Context c, SMBFileroot f) {
        // No options, as an empty array rather than null.
        return new CharSequence[0];
    }

    @Override
    public View getUriView(Context c, Uri u) {
        return null;
    }

    @Override
    public Bitmap getFolderIcon(Uri uri) {
        return null;
    }
}
