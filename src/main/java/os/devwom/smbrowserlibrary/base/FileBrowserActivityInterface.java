package os.devwom.smbrowserlibrary.base;

/**
 * The browser screen that hands a selected item to a plugin (PluginInterface.onSelectedItem). The
 * library's caller implements it.
 */
public interface FileBrowserActivityInterface {
}
