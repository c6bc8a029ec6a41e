/*
 * Defines the contract each storage plugin fulfils, whether built in or loaded from another
 * package. Through it the plugin manager turns intents and URIs into file roots, lists, creates,
 * edits and removes saved connections, and gets icons, descriptions and views for them. The nested
 * exceptions and listener types are shared by the manager and the URI selector dialog.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import java.io.IOException;

import os.devwom.smbrowserlibrary.base.FileBrowserActivityInterface;
import os.devwom.smbrowserlibrary.base.SMBFileroot;

public interface PluginInterface {
	/**
	 * Checked exception a plugin's parseIntent may throw; the manager unwraps it from the
	 * reflective call and rethrows it unchanged.
	 */
	public class MalformedUri extends Exception {
        private static final long serialVersionUID = 1L;

        public MalformedUri() {
            super();
        }

        public MalformedUri(String message) {
            super(message);
        }
    }

    public class UnparseableUri extends Exception {
        private static final long serialVersionUID = 1L;

        public UnparseableUri() {
            super();
        }

        public UnparseableUri(String message) {
            super(message);
        }
    }

    /**
     * The manager runs this callback with the root a plugin produced, before it returns that same
     * root to its own caller.
     */
    public interface OnSubFileroot {
        public void run(SMBFileroot back);
    }

    /**
     * Called with the URI of a connection that was just created or edited.
     */
    public interface onCreateConectionListener {
        public void onCreateConnection(Uri connection);
    }

    /**
     * The manager calls this reflectively on each plugin in registration order. A null result
     * passes the intent on to the next plugin, so a plugin has to return null for URIs it does not
     * handle.
     */
    public abstract SMBFileroot parseIntent(FileBrowserExecutor browser,
            Intent inte, OnSubFileroot onSubFile) throws MalformedUri,
            IOException, UnparseableUri;

    public abstract Bitmap getIcon(Context ac);

    /**
     * The manager rejects plugins loaded from other packages when this is below 3.
     */
    public abstract int getVersion();

    public abstract void createConnection(FileBrowserExecutor browser,
            onCreateConectionListener listener);

    /**
     * When false, picking this plugin in the new-connection dialog opens the market for
     * getPackageName instead of calling createConnection.
     */
    public abstract boolean isUpdated();

    public abstract String getPackageName();

    public abstract String getSortDescription(Context c);

    public abstract String getUriDescriptionSort(Context c, Uri u);

    public abstract String getUriDescription(Context c, Uri u);

    public abstract boolean editConnections(Activity a);

    /**
     * Feeds the selector dialog's list, while getConnections feeds the result bundle handed back
     * to another activity.
     */
    public abstract Uri[] getPreferredConnections(Context c);

    public abstract View getUriDescriptionView(Context c, Uri u);

    public abstract Uri[] getConnections(Context c);

    public abstract String getDescription(Context c);

    public abstract void removeConnection(FileBrowserExecutor browser, Uri u);

    public boolean parsesUri(Uri uri);

    public void editConnection(FileBrowserExecutor browser, Uri toedit,
            onCreateConectionListener listener);

    public void onSelectedItem(FileBrowserActivityInterface browser,
            SMBFileroot seleccionado, int posicion);

    public View getPropertiesView(Activity context, SMBFileroot file,
            Button ok_button);

    public CharSequence[] getOnLongPressOptions(Context c, SMBFileroot f);

    public View getUriView(Context c, Uri u);

    /**
     * Return null so that the manager asks the next plugin for this URI.
     */
    public abstract Bitmap getFolderIcon(Uri uri);

}
