/*
 * Keeps one static, lock-guarded list of plugins and routes URI and intent work to them.
 * registerAddOns has to run first: it stores the caller's local plugins, the first of which has to
 * parse file: URIs. It can then load each known network package through a DexClassLoader, using a
 * placeholder when loading fails. The other static methods walk that list in order. parseIntent
 * takes the first plugin that returns a root. Config edits and removals go to every real plugin
 * that parses the URI. The icon lookup takes the first non-null answer. The nested dialog and
 * connectionInfo build the connection list and the add-connection menu from the same list.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.SMBFileroot;
import os.devwom.smbrowserlibrary.base.SMBFilerootFile;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.MalformedUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.OnSubFileroot;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.UnparseableUri;
import os.devwom.smbrowserlibrary.plugins.PluginInterface.onCreateConectionListener;
import os.devwom.smbrowserlibrary.utils.Misc;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;

public class PluginManager {
    /**
     * Add-connection menu listing only the plugins registered after the local ones; subclasses
     * receive the new URI through onCreateConnection.
     */
    public abstract static class newConnectionDialog extends
            FloatingDialogBuilder implements onCreateConectionListener {

        public abstract void onCreateConnection(Uri connection);

        public newConnectionDialog(final FileBrowserExecutor browser) {
            super(browser.getActivity());
            setNegativeButton(android.R.string.cancel, null);
            String[] names;
            final PluginInterface[] fPlugins;
            int i;
            // Names and plugins are copied under the lock, so the click handler uses a snapshot
            // rather than the live list.
            synchronized (PluginManager.plugins) {
                names = new String[plugins.size()];
                fPlugins = new PluginInterface[plugins.size()];
                
                i = 0;
                // i indexes the compacted arrays, while pn walks the list from the first non-local
                // plugin. With 2 local and 4 network entries the arrays have 6 slots, and only i =
                // 4 of them are filled.
                for (int pn = PluginManager.numLocalPlugins; pn < plugins.size(); i++,pn++) {
                    PluginInterface p = plugins.get(pn);
                    names[i] = p.getSortDescription(browser.getActivity());
                    fPlugins[i] = p;
                    if (names[i] == null)
                        names[i] = "<NULL>";
                }
            }
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int idx) {
                    // idx lines up with fPlugins because both arrays were filled at the same index
                    // i.
                    PluginInterface p = fPlugins[idx];
                    if (p.isUpdated())
                        p.createConnection(browser, newConnectionDialog.this);
                    else {
                        Misc.launchMarket(browser.getActivity(),
                                p.getPackageName());
                    }
                }
            };
            // Trims the oversized names array to the i filled entries, so the menu shows no
            // trailing null rows.
            String[] fNames=new String[i];
            System.arraycopy(names, 0, fNames, 0, i);
            setItems(fNames, clickListener);
            setTitle(R.string.addconnection);
        }
    }

    /**
     * A list row for one connection. Its ordering puts file: URIs first, then other schemes
     * alphabetically; within a scheme it sorts by name, and equal names fall back to the URI.
     */
    public static class connectionInfo implements Comparable<connectionInfo> {
        public final String name;
        public final Uri uri;
        public final Bitmap bmp;

        public connectionInfo(String namet, Uri urit, Bitmap bmpt) {
            // A null name becomes empty so compareTo can call equals and compareTo on it without a
            // null check.
            name = namet == null ? "" : namet;
            uri = urit;
            bmp = bmpt;
        }

        @Override
        public int compareTo(connectionInfo another) {
            String s = uri.getScheme();
            String so = another.uri.getScheme();
            if (s.equals(so)) {
                if (name.equals(another.name))
                    return uri.compareTo(another.uri);
                else
                    return name.compareTo(another.name);
            } else {
                // Example: a file: row against an ftp: row returns -1, so local entries sort
                // before every network scheme. Two non-file schemes such as ftp and sftp use plain
                // string order.
                if (s.equals("file"))
                    return -1;
                else if (so.equals("file"))
                    return 1;
                return s.compareTo(so);
            }
        }

    }

    /**
     * Shared registry, and also the lock object for every access here. Local plugins come first,
     * followed by one entry per package in packages order.
     */
    private static ArrayList<PluginInterface> plugins = new ArrayList<PluginInterface>();

    /**
     * Parallel to packages_description by index; registerAddOns refuses to run if their lengths
     * differ.
     */
    private static String[] packages = new String[] {
            "os.devwom.smanager.ssh", "os.devwom.smanager.ftp",
            "os.devwom.smanager.cifs", "os.devwom.smanager.dropbox" };

    private static String[] packages_description = new String[] {
            "Install ssh/sftp module", "Install ftp module",
            "Install Windows/cifs/samba module", "Install Dropbox module" };
    /**
     * Count of caller-supplied plugins at the head of the list; newConnectionDialog skips exactly
     * these.
     */
    private static int numLocalPlugins;

    public static void registerAddOns(final Context ctx,
            boolean registerNetworkPlugins, PluginInterface... localInterfaces) {
        if (packages.length != packages_description.length)
            throw new RuntimeException("Unexpected");
        if (localInterfaces == null || localInterfaces.length < 1
                || !localInterfaces[0].parsesUri(Uri.parse("file:///")))
            throw new RuntimeException(
                    "First localInterface must parse \"file\"");

        final String prefixpackage = "os.devwom.smbrowserlibrary.plugins.";
        final String classe_leer = prefixpackage + "Plugin";
        synchronized (plugins) {
            // Clearing before re-adding makes repeated registration replace the list instead of
            // appending duplicates.
            plugins.clear();
            numLocalPlugins = localInterfaces.length;
            int i;
            for (i = 0; i < localInterfaces.length; i++)
                plugins.add(localInterfaces[i]);
            if (registerNetworkPlugins) {
                for (i = 0; i < packages.length; i++) {
                    try {
                        // The package manager throws if the package is not installed, and the
                        // catch below turns that into a placeholder entry.
                        String apkName = ctx.getPackageManager()
                                .getApplicationInfo(packages[i], 0).sourceDir;
                        // A package signed differently from this app is not loaded and gets a
                        // placeholder instead.
                        if (ctx.getPackageManager().checkSignatures(
                                ctx.getPackageName(), packages[i]) != PackageManager.SIGNATURE_MATCH)
                            throw new Exception("Signature mismatch "
                                    + packages[i]);
                        // Per-package directory under the app's files dir, passed to the
                        // DexClassLoader as its optimized-dex output directory.
                        final File f = new File(ctx.getFilesDir()
                                .getAbsoluteFile(), packages[i]);
                        if (f.exists() || f.mkdir()) {
                            DexClassLoader classLoader = new DexClassLoader(
                                    apkName, f.getAbsolutePath(), null,
                                    ctx.getClassLoader());

                            // Each package is expected to expose the same class name,
                            // os.devwom.smbrowserlibrary.plugins.Plugin, whose static check method
                            // returns the plugin.
                            Class<?> clase = classLoader.loadClass(classe_leer);
                            parseClass(clase, ctx, packages[i]);
                        } else {
                            throw new Exception("Unable mkdir"
                                    + f.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        // Any failure keeps a DummyPlugin in this package's slot, so the list
                        // still has one entry per known package.
                        plugins.add(new DummyPlugin(packages[i],
                                packages_description[i]));
                    }
                }
            }
        }
    }

    /**
     * Invokes the loaded class's static check(Context, String) and adds the returned plugin. It
     * runs inside registerAddOns' lock, and it throws when the result is null or the version is
     * below 3.
     */
    private static void parseClass(Class<?> clazz, Context ctx,
            String packagename) throws Exception {
        Method method = clazz.getMethod("check",
                new Class<?>[] { Context.class, String.class });
        if (method == null)
            throw new Exception("Unable found check");
        PluginInterface res = (PluginInterface) method.invoke(null,
                new Object[] { ctx, packagename });
        if (res == null)
            throw new Exception("Unable invoque check");
        else if (res.getVersion() < 3)
            throw new Exception("Out of version " + res.getVersion());
        plugins.add(res);
    }

    /**
     * Collects every plugin's preferred connections with their short description and icon, in
     * plugin order; callers sort the result themselves.
     */
    public static ArrayList<connectionInfo> getUris(Context ctx) {
        ArrayList<connectionInfo> ret = new ArrayList<PluginManager.connectionInfo>();
        synchronized (plugins) {
            for (PluginInterface p : plugins) {
                Uri[] uris = p.getPreferredConnections(ctx);
                if (uris != null && uris.length > 0) {
                    for (int i = 0; i < uris.length; i++)
                        ret.add(new connectionInfo(p.getUriDescriptionSort(ctx,
                                uris[i]), uris[i], getFolderIcon(uris[i])));
                }
            }
        }
        return ret;
    }

    public static void removeConfig(FileBrowserExecutor browser, Uri uri) {
        if (uri == null)
            return;

        synchronized (plugins) {
            // Every real plugin that parses the URI is asked to remove it, so if two plugins
            // accept the same URI, both act.
            for (PluginInterface m : plugins) {
                if (!(m instanceof DummyPlugin)) {
                    if (m.parsesUri(uri)) {
                        m.removeConnection(browser, uri);
                    }
                }
            }
        }
    }

    public static void editConfig(FileBrowserExecutor browser, Uri uri,
            onCreateConectionListener listener) {
        if (uri == null)
            return;
        synchronized (plugins) {
            // As with removal, each matching non-placeholder plugin gets the edit request along
            // with the same listener.
            for (PluginInterface m : plugins) {
                if (!(m instanceof DummyPlugin)) {
                    if (m.parsesUri(uri)) {
                        m.editConnection(browser, uri, listener);
                    }
                }
            }
        }
    }

    /**
     * True if any registered plugin, other than a placeholder, accepts the URI.
     */
    public static boolean parsesUri(Uri uri) {
        if (uri == null)
            return false;

        synchronized (plugins) {
            for (PluginInterface m : plugins) {
                if (!(m instanceof DummyPlugin)) {
                    if (m.parsesUri(uri)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static View getPropertiesView(Activity context, SMBFileroot file,
            Button apply) {
        // Delegates to whichever plugin the root reports as its owner rather than searching the
        // list.
        return file.getPluginInstance().getPropertiesView(context, file, apply);
    }

    /**
     * Fills the activity result with saved connections grouped by plugin. It starts from
     * RESULT_CANCELED, so the result stays cancelled when no plugin has connections.
     */
    public static void returnConnections(Activity ac) {
        ac.setResult(Activity.RESULT_CANCELED);

        if (!StaticInterface.cmds.initFilerrot(ac))
            throw new RuntimeException("Unable reinit");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        ArrayList<String> namesConex = new ArrayList<String>();
        String name;
        synchronized (plugins) {
            // Starts at index 1, skipping the first registered plugin, which registerAddOns
            // requires to be the file: plugin.
            for (int p = 1; p < plugins.size(); p++) {
                PluginInterface m = plugins.get(p);
                ArrayList<String> conexName = new ArrayList<String>();
                ArrayList<String> conexUri = new ArrayList<String>();
                if (!(m instanceof DummyPlugin)) {
                    Uri[] uris;
                    if ((uris = m.getConnections(ac)) != null && uris.length > 0) {

                        // The plugin's short description names its entries. For a description D,
                        // the bundle gets the PNG icon under D, and parallel lists under D_NAMES
                        // and D_URIS.
                        namesConex.add(name = m.getSortDescription(ac));
                        Bitmap icon = m.getIcon(ac);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The icon is PNG-encoded into bytes because the bundle carries a byte
                        // array, not a Bitmap.
                        icon.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        byte[] b = baos.toByteArray();
                        bundle.putByteArray(name, b);

                        for (int i = 0; i < uris.length; i++) {
                            conexName.add(m.getUriDescriptionSort(ac, uris[i]));
                            conexUri.add(uris[i].toString());
                        }
                        bundle.putStringArrayList(name + "_NAMES", conexName);
                        bundle.putStringArrayList(name + "_URIS", conexUri);
                    }
                }
            }
        }
        // RESULT_OK and the data extra are set only when at least one plugin contributed;
        // "PLUGINS" lists the descriptions in order, so the reader can find the per-plugin keys.
        if (namesConex.size() > 0) {
            bundle.putStringArrayList("PLUGINS", namesConex);
            intent.putExtra("data", bundle);
            ac.setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Returns the shared list itself, not a copy.
     */
    public static ArrayList<PluginInterface> getPlugins() {
        return plugins;
    }

    public static SMBFileroot parseUri(FileBrowserExecutor browser, Uri uri,
            OnSubFileroot onSubFile) throws MalformedUri, IOException,
            UnparseableUri {
        // Wraps the URI as an intent's data so that URI and intent parsing follow one path.
        return parseIntent(browser, new Intent().setData(uri), onSubFile);
    }

    public static Bitmap getFolderIcon(Uri uri) {

        Bitmap folderIcon;

        synchronized (plugins) {
            // The first plugin to return a non-null icon wins, so registration order decides
            // between plugins.
            for (int i = 0; i < plugins.size(); i++) {
                PluginInterface m = plugins.get(i);
                folderIcon =  m.getFolderIcon(uri);
                if(folderIcon!=null)
                return folderIcon;
            }
        }
        
        return null;
    }

    public static SMBFileroot parseIntent(FileBrowserExecutor browser,
            Intent inte, OnSubFileroot onSubFile) throws MalformedUri,
            IOException, UnparseableUri {
        if (inte != null) {
            SMBFileroot ret;
            ArrayList<PluginInterface> list;
            synchronized (plugins) {
                // The list is copied under the lock and the plugins are called outside it, so a
                // slow parse does not hold the registry lock.
                list = new ArrayList<PluginInterface>(plugins);
            }
            for (int i = 0; i < list.size(); i++) {
                PluginInterface m = list.get(i);
                try {
                    // Each plugin's parseIntent is looked up on its runtime class and invoked by
                    // reflection, not through the interface type.
                    Method meth = m.getClass().getMethod(
                            "parseIntent",
                            new Class<?>[] { FileBrowserExecutor.class,
                                    Intent.class, OnSubFileroot.class });
                    if ((ret = (SMBFileroot) meth.invoke(m, new Object[] {
                            browser, inte, onSubFile })) != null) {
                        if (onSubFile != null)
                            onSubFile.run(ret);
                        return ret;
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    throw new RuntimeException("UX", e);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    throw new RuntimeException("UX", e);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getTargetException();
                    // The plugin's declared checked exceptions are unwrapped from the reflection
                    // wrapper and rethrown as themselves; anything else becomes a RuntimeException
                    // carrying the cause.
                    if (cause instanceof IOException)
                        throw (IOException) cause;
                    else if (cause instanceof MalformedUri)
                        throw (MalformedUri) cause;
                    else if (cause instanceof UnparseableUri)
                        throw (UnparseableUri) cause;
                    else {
                        e.printStackTrace();
                        throw new RuntimeException("Unexpected throwable",
                                cause);
                    }
                }
            }
            // Reached only when every plugin returned null for this intent.
            throw new RuntimeException("Unexpected scheme "
                    + inte.getData().getScheme());
        } else {
            return null;
        }
    }

    public static SMBFilerootFile getNewSMBFilerootFile(String path) {
        try {
            return (SMBFilerootFile) parseUri(null,
                    Uri.parse("file://" + path), null);
        } catch (MalformedUri e) {
            throw new RuntimeException("UX ", e);
        } catch (UnparseableUri e) {
            throw new RuntimeException("UX ", e);
        } catch (IOException e) {
            throw new RuntimeException("UX ", e);
        }
    }


}
