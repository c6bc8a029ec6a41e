package os.devwom.smbrowserlibrary.base;

/**
 * A local file, as the caller's "file" plugin (index 0) makes it for file:// URIs.
 */
public abstract class SMBFilerootFile extends SMBFileroot {
}
