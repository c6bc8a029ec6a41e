package os.devwom.smbrowserlibrary.base;

import os.devwom.smbrowserlibrary.plugins.PluginInterface;

/**
 * A file or folder reached through a plugin. The plugins make them, each answering which plugin
 * it belongs to.
 */
public abstract class SMBFileroot {
	public abstract PluginInterface getPluginInstance();
}
