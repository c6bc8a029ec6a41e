package os.devwom.utils;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A file reached as root. Each command runs in a root shell, its status read back from the line
 * that "echo '*'$?" prints.
 */
public class Fileroot {
	private static final String[] COMMANDS= { "ls", "cat", "rm", "mkdir" };
	private static boolean rootChecked= false;
	
	public interface CallableString {
		public void call(String line);
	}
	
	private final String path;
	private boolean exists;
	private boolean directory;
	
	public Fileroot(String path) {
		this.path= path;
		reload();
	}
	
	/**
	 * True when the root shell answers as uid 0. Once it has, it is not asked again.
	 */
	public static synchronized boolean initFilerrot(Context ctx) {
		if (!rootChecked) {
			ArrayList<String> lines= new ArrayList<String>();
			rootChecked= run("id -u", lines) == 0 && lines.size() > 0 && lines.get(0).trim().equals("0");
		}
		return rootChecked;
	}
	
	public static String getDATA_FILE_PATH(Context ctx) {
		return ctx.getFilesDir().getParent();
	}
	
	public static String getCommand(int n) {
		return COMMANDS[n];
	}
	
	/**
	 * Escapes every character the shell treats specially with a backslash.
	 */
	public static String validNameForShell(String name) {
		return name.replaceAll("([^A-Za-z0-9_./+,:@%=-])", "\\\\$1");
	}
	
	public static int run(String command) {
		return run(command, null);
	}
	
	/**
	 * Runs the command in a root shell and returns its exit status, or -1 when no shell could
	 * be had. The lines it prints go to lines, when it is not null.
	 */
	private static int run(String command, ArrayList<String> lines) {
		try {
			androidSH sh= new androidSH(true);
			sh.write(command + "\necho '*'$?\n");
			String res;
			while (!(res= sh.readLineOut()).startsWith("*")) {
				if (lines != null) {
					lines.add(res);
				}
			}
			sh.write("exit\n");
			return Integer.parseInt(res.substring(1));
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	private String quoted() {
		return validNameForShell(path);
	}
	
	/**
	 * Reads the file's kind again, following links as test -e and test -d do.
	 */
	public void reload() {
		ArrayList<String> lines= new ArrayList<String>();
		exists= run("stat -L -c %F " + quoted(), lines) == 0;
		directory= exists && lines.get(0).equals("directory");
	}
	
	public boolean exists() {
		return exists;
	}
	
	public boolean isDirectory() {
		return directory;
	}
	
	/**
	 * Makes the folder, with its missing parents when parents is true.
	 */
	public boolean mkdirs(boolean parents) {
		boolean result= run(getCommand(3) + (parents ? " -p " : " ") + quoted()) == 0;
		reload();
		return result;
	}
	
	public ArrayList<String> dump() throws IOException {
		ArrayList<String> lines= new ArrayList<String>();
		if (run(getCommand(1) + " " + quoted(), lines) != 0) {
			throw new IOException("Unable read " + path);
		}
		return lines;
	}
	
	public String getRealPath() {
		ArrayList<String> lines= new ArrayList<String>();
		if (run("readlink -f " + quoted(), lines) != 0 || lines.isEmpty()) {
			return path;
		}
		return lines.get(0);
	}
	
	public boolean rm() {
		boolean result= run(getCommand(2) + " -rf " + quoted()) == 0;
		reload();
		return result;
	}
}
