/*
 * Dialog that lists the places a user can open and hands the chosen URI to the subclass's
 * onUriSelected, together with the state of an open-in-new-tab checkbox. The list starts as the
 * plugins' preferred connections, sorted, and then gets secondary storage, the app data directory
 * and public media folders appended, skipping duplicate URIs. Buttons add a connection, bookmark
 * the current folder, or go to the base directory. A long press opens a delete, edit, open or
 * properties menu; delete and edit rebuild the dialog through relaunch, so the list reflects the
 * changed configuration.
 */
package os.devwom.smbrowserlibrary.plugins;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import os.devwom.smbrowserlibrary.R;
import os.devwom.smbrowserlibrary.base.StaticInterface;
import os.devwom.smbrowserlibrary.plugins.PluginManager.connectionInfo;
import os.devwom.smbrowserlibrary.widgets.FloatingDialogBuilder;
import os.devwom.smbrowserlibrary.widgets.ViewsFactory;
import os.devwom.smbrowserlibrary.widgets.propertiesDialog;

public abstract class newUriSelectorDialog extends FloatingDialogBuilder {

    private final FileBrowserExecutor mBrowser;
    final boolean allowAdd;
    final boolean allowNewBrowse;
    /**
     * Checkbox whose state is passed as the open-in-new-tab flag and is saved to preferences on
     * every change.
     */
    CheckBox newBrowse;

    public newUriSelectorDialog(final FileBrowserExecutor browser) {
        this(browser, true, true);
    }

    /**
     * Hook for subclasses. It is applied before the layout is chosen, so the empty-list checks see
     * the filtered adapter.
     */
    protected UrisAdapter filterUris(final UrisAdapter adapter) {
        /* override to filter uris provided to UrisAdapter from plugins */
        return adapter;
    }

    /**
     * Compares the URIs as strings, so the same place with and without a trailing slash would
     * count as different; callers add the slash first.
     */
    private boolean containsUri(Uri which, ArrayList<connectionInfo> where) {
        for (connectionInfo c : where) {
            if (c.uri.toString().equals(which.toString()))
                return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void addSystemDirs(ArrayList<connectionInfo> pluginUris) {
        // SECONDARY_STORAGE is read from the process environment; it is skipped when the variable
        // is unset.
        if (System.getenv("SECONDARY_STORAGE") != null) {
            // The variable may list several mount points, separated by ':'.
            for (String storage : System.getenv("SECONDARY_STORAGE").split(":")) {
                Uri uri = Uri.parse("file://" + storage);
                if (!uri.toString().endsWith("/"))
                    uri = Uri.parse(uri.toString() + '/');
                if (!containsUri(uri, pluginUris))
                    pluginUris.add(new connectionInfo("Sec. Storage", uri,
                            StaticInterface.cmds.gitDirBitmap()));
            }
        }

        // Parallel to namesPackages by index; the single entry is the parent of the app's files
        // directory.
        String packagesToAdd[] = new String[] { StaticInterface.cmds.getContext().getFilesDir().getParent() };

        String namesPackages[] = new String[] { "DATA home" };

        for (int i = 0; i < packagesToAdd.length; i++) {
            File f = new File(packagesToAdd[i]);
            if (f.exists()) {
                // The path goes through convertExternalStorageToShell before it becomes a URI, so
                // the URI uses the converted path rather than the raw absolute path.
                Uri uri = Uri.fromFile(new File( StaticInterface.cmds.convertExternalStorageToShell(f.getAbsolutePath())));
                if (!uri.toString().endsWith("/"))
                    uri = Uri.parse(uri.toString() + '/');
                if (!containsUri(uri, pluginUris))
                    pluginUris.add(new connectionInfo(namesPackages[i], uri,
                            StaticInterface.cmds.gitDirBitmap()));
            }
        }

        // Guards that the directory and label arrays stay the same length.
        if (packagesToAdd.length != namesPackages.length)
            throw new RuntimeException("Bad implementation");

        // The public directory constants and getExternalStoragePublicDirectory are used only from
        // API 8 onward; below that, no media folders are added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            String Dirs[] = new String[] { Environment.DIRECTORY_ALARMS,
                    Environment.DIRECTORY_DCIM, Environment.DIRECTORY_DOWNLOADS,
                    Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_MUSIC,
                    Environment.DIRECTORY_NOTIFICATIONS,
                    Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_PODCASTS,
                    Environment.DIRECTORY_RINGTONES };
            for (int i = 0; i < Dirs.length; i++) {
                // A folder that does not exist on this device is left out of the list.
                File f = Environment.getExternalStoragePublicDirectory(Dirs[i]);
                if (f.exists()) {
                    Uri uri = Uri.fromFile(new File( StaticInterface.cmds.convertExternalStorageToShell(f.getAbsolutePath())));
                    if (!uri.toString().endsWith("/"))
                        uri = Uri.parse(uri.toString() + '/');
                    if (!containsUri(uri, pluginUris))
                        pluginUris.add(new connectionInfo(Dirs[i], uri,
                                StaticInterface.cmds.gitDirBitmap()));
                }
            }
        }

    }

    public newUriSelectorDialog(final FileBrowserExecutor browser,
            boolean allowAdd, boolean allowNewBrowse) {
        super(browser.getActivity());
        mBrowser = browser;
        Activity ac = mBrowser.getActivity();
        // Sorting happens before addSystemDirs, so system folders follow the plugin entries in the
        // order they were added, unsorted.
        final ArrayList<connectionInfo> pluginUris = PluginManager.getUris(ac);
        Collections.sort(pluginUris);
        addSystemDirs(pluginUris);
        newBrowse = ViewsFactory.createCheckBox(ac);
        newBrowse.setText(R.string.openinnewtab);
        newBrowse.measure(0, 0);
        // Checked only when the caller allows new tabs and the saved preference is on.
        newBrowse.setChecked(allowNewBrowse
                && StaticInterface.pref.getBookmarksOnNewBrowse());
        this.allowAdd = allowAdd;
        this.allowNewBrowse = allowNewBrowse;
        newBrowse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                StaticInterface.pref.setBookmarksOnNewBrowse(isChecked);
            }
        });

        UrisAdapter adapter = new UrisAdapter(ac, pluginUris) {
            @Override
            public void onClick(connectionInfo item) {
                // A normal tap passes the checkbox state along and closes the dialog.
                newUriSelectorDialog.this.onUriSelected(item.uri, newBrowse.isChecked());
                newUriSelectorDialog.this.dismiss();
            }

            @Override
            public boolean onLongClick(connectionInfo item) {
                return longClickItem(item);
            }
        };

        adapter = filterUris(adapter);

        DialogInterface.OnClickListener buttonClicker = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    addConnection();
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    browser.bookmarkCurrent();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    onUriSelected(Uri.parse("file://"
                            + StaticInterface.pref.getBaseDir()),
                            newBrowse.isChecked());
                    break;
                }
            }
        };
        // On API levels above M, with a non-empty list and new tabs allowed, the list and checkbox
        // share one vertical layout. The list's weight of 1 keeps the checkbox below it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && adapter.getCount() > 0
                && allowNewBrowse) {
            LinearLayout v = new LinearLayout(ac);
            v.setOrientation(LinearLayout.VERTICAL);
            ListView lv = new ListView(ac);
            lv.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            lv.setAdapter(adapter);
            v.addView(lv);
            v.addView(newBrowse);
            setView(v);
        } else {
            // Otherwise the list goes through setAdapter only when it has entries, and the
            // checkbox alone becomes the view.
            if (adapter.getCount() > 0)
                setAdapter(adapter, null);

            if (allowNewBrowse)
                setView(newBrowse);
        }

        // The add and bookmark buttons exist only when allowAdd is set; HOME is always present.
        if (allowAdd) {
            setPositiveButton(R.string.addconnection, buttonClicker);
            setNeutralButton(R.string.addthisfolder, buttonClicker);
        }
        setNegativeButton("HOME", buttonClicker);

    }

    /**
     * Replaces this dialog with a freshly built one so that the list reloads. The new dialog
     * forwards its selection to this one's onUriSelected, using its own checkbox state.
     */
    private void relaunch() {
        final newUriSelectorDialog outer = this;
        // The new dialog uses the one-argument constructor, so it is built with both allowAdd and
        // allowNewBrowse set to true.
        newUriSelectorDialog d = new newUriSelectorDialog(mBrowser) {
            @Override
            public void onUriSelected(Uri uri, boolean dummy) {
                outer.onUriSelected(uri, newBrowse.isChecked());
            }
        };
        dismiss();
        d.show();
    }

    public abstract void onUriSelected(Uri uri, boolean openIn);

    /**
     * Shows the per-item menu, with option indexes 0 delete, 1 edit, 2 open and 3 properties, and
     * always reports the long press as handled.
     */
    protected boolean longClickItem(final connectionInfo item) {
        Context ac = mBrowser.getActivity();
        final String options[] = new String[] { ac.getString(R.string.delete),
                ac.getString(R.string.edit), ac.getString(R.string.open),
                ac.getString(R.string.properties) };
        FloatingDialogBuilder viewDialog = new FloatingDialogBuilder(ac);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int pos) {

                if (pos == 0) {
                    PluginManager.removeConfig(mBrowser, item.uri);
                    // The dialog is rebuilt right after removal, so the deleted entry disappears.
                    relaunch();
                } else if (pos == 1) {
                    PluginManager.editConfig(mBrowser, item.uri,
                            new PluginInterface.onCreateConectionListener() {

                                @Override
                                public void onCreateConnection(Uri newConnection) {
                                    // The rebuild waits until the plugin reports the edited
                                    // connection.
                                    relaunch();
                                }
                            });
                } else if (pos == 2) {
                    onUriSelected(item.uri, newBrowse.isChecked());
                    dismiss();
                } else {
                    try {
                        // The item URI is parsed to a file root, which is shown in a properties
                        // dialog; parse failures are only printed.
                        propertiesDialog f = new propertiesDialog(
                                mBrowser.getActivity(), PluginManager.parseUri(mBrowser,
                                        item.uri, null));
                        f.show();
                    } catch (PluginInterface.MalformedUri e) {
                        e.printStackTrace();
                    } catch (PluginInterface.UnparseableUri e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Every option ends by dismissing this selector dialog; for open, that call
                // follows the one above.
                dismiss();
            }
        };
        viewDialog.setItems(options, l);
        viewDialog.show();

        return true;
    }

    /**
     * Opens the add-connection menu; a newly created connection is selected right away with the
     * current checkbox state.
     */
    private void addConnection() {
        PluginManager.newConnectionDialog d = new PluginManager.newConnectionDialog(mBrowser) {
            @Override
            public void onCreateConnection(Uri newConnection) {
                onUriSelected(newConnection, newBrowse.isChecked());
            }
        };
        d.show();
    }

}
