package os.devwom.utils;

/**
 * Special files made as root. Each call gives 0, or the failed command's exit status.
 */
public class Commands {
	/**
	 * Makes the FIFO and its missing parent folders; one already there is kept.
	 */
	public static int createfifo(String path, int mode) {
		String p= Fileroot.validNameForShell(path);
		return Fileroot.run("mkdir -p \"$(dirname " + p + ")\" && { test -p " + p + " || mkfifo -m "
				+ Integer.toOctalString(mode) + " " + p + "; }");
	}
	
	/**
	 * Makes an empty file whose mode is exactly the given bits, and its missing parent folders.
	 */
	public static int createEmptyFile(String path, int mode) {
		String p= Fileroot.validNameForShell(path);
		return Fileroot.run("mkdir -p \"$(dirname " + p + ")\" && : > " + p + " && chmod "
				+ Integer.toOctalString(mode) + " " + p);
	}
}
