/*
 * Implements PluginInterface over an in-memory list of URIs. The constructor parses each given
 * string into the list, createConnection appends one, removeConnection deletes one, and both
 * connection getters return a new array of it. parsesUri accepts a URI only when its scheme equals
 * the configured one, and parseIntent and getFolderIcon both build on that test. Items come back
 * as LocalFile holding the URI's path. onSelectedItem and getPropertiesView cast the item they get
 * to LocalFile, so they expect items this plugin made.
 */
package os.devwom.smbrowserlibrary.example;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.plugins.FileBrowserExecutor;
import os.devwom.smbrowserlibrary.plugins.PluginInterface;

/**
 * The caller's part: a plugin for file:// URIs, with bookmarks kept in memory. Another scheme can
 * be given, for a plugin that stands for a network module.
 */
public class FilePlugin implements PluginInterface {
    /**
     * An item that remembers the plugin that made it, so getPluginInstance leads back to that
     * plugin, and the path it was parsed from.
     */
    public static class LocalFile extends SMBFilerootFile {
        private final PluginInterface plugin;
        public final String path;

        LocalFile(PluginInterface plugin, String path) {
            this.plugin = plugin;
            this.path = path;
        }

        @Override
        public PluginInterface getPluginInstance() {
            return plugin;
        }
    }

    private final String scheme;
    private final String description;
    public final ArrayList<Uri> bookmarks = new ArrayList<Uri>();

    public FilePlugin(String scheme, String description, String... bookmarks) {
        this.scheme = scheme;
        this.description = description;
        for (String b : bookmarks)
            this.bookmarks.add(Uri.parse(b));
    }

    /**
     * Each call makes a new 16x16 ARGB bitmap filled with one colour.
     */
    static Bitmap icon(int color) {
        Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    public SMBFileroot parseIntent(FileBrowserExecutor browser, Intent inte, OnSubFileroot onSubFile) throws MalformedUri {
        return parsesUri(inte.getData()) ? new LocalFile(this, inte.getData().getPath()) : null;
    }

    public Bitmap getIcon(Context ac) {
        return icon(Color.BLUE);
    }

    public int getVersion() {
        return 3;
    }

    public void createConnection(FileBrowserExecutor browser, onCreateConectionListener listener) {
        Uri u = Uri.parse(scheme + ":///new");
        bookmarks.add(u);
        listener.onCreateConnection(u);
    }

    public boolean isUpdated() {
        return true;
    }

    public String getPackageName() {
        // Derived from the scheme: "file" gives "os.devwom.example.file".
        return "os.devwom.example." + scheme;
    }

    public String getSortDescription(Context c) {
        return description;
    }

    public String getUriDescriptionSort(Context c, Uri u) {
        return u.getLastPathSegment() == null ? "/" : u.getLastPathSegment();
    }

    public String getUriDescription(Context c, Uri u) {
        return u.toString();
    }

    public boolean editConnections(Activity a) {
        return false;
    }

    public Uri[] getPreferredConnections(Context c) {
        // A new array each call, so later changes to bookmarks don't change an array already
        // handed out.
        return bookmarks.toArray(new Uri[bookmarks.size()]);
    }

    public View getUriDescriptionView(Context c, Uri u) {
        return getUriView(c, u);
    }

    public Uri[] getConnections(Context c) {
        return getPreferredConnections(c);
    }

    public String getDescription(Context c) {
        return description;
    }

    public void removeConnection(FileBrowserExecutor browser, Uri u) {
        // Removes the first equal URI, and does nothing when it is absent.
        bookmarks.remove(u);
    }

    public boolean parsesUri(Uri uri) {
        // A null URI or a URI without a scheme gives false, and the comparison is case-sensitive.
        return uri != null && scheme.equals(uri.getScheme());
    }

    public void editConnection(FileBrowserExecutor browser, Uri toedit, onCreateConectionListener listener) {
        // Reports the URI unchanged and leaves bookmarks as they are.
        listener.onCreateConnection(toedit);
    }

    public void onSelectedItem(FileBrowserActivityInterface browser, SMBFileroot seleccionado, int posicion) {
        // The cast requires a LocalFile; another SMBFileroot type throws ClassCastException.
        System.out.println("Selected " + ((LocalFile) seleccionado).path);
    }

    public View getPropertiesView(Activity context, SMBFileroot file, Button ok_button) {
        TextView v = new TextView(context);
        v.setText(((LocalFile) file).path);
        return v;
    }

    public CharSequence[] getOnLongPressOptions(Context c, SMBFileroot f) {
        return new CharSequence[0];
    }

    public View getUriView(Context c, Uri u) {
        TextView v = new TextView(c);
        v.setText(u.toString());
        return v;
    }

    public Bitmap getFolderIcon(Uri uri) {
        return parsesUri(uri) ? icon(Color.YELLOW) : null;
    }
}
