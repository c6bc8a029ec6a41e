package os.devwom.usbsharereval.sharer;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

import os.devwom.usbsharereval.R;
import os.devwom.usbsharereval.databases.configImage;
import os.devwom.utils.Fileroot;

public class sysManager {
	private static final String DEFAULT_LUNS = "/sys/class/android_usb/android0/f_mass_storage";

	/**
	 * The folder that holds the LUN folders: the system property usbsharer.luns, else the
	 * gadget's own.
	 */
	static File getLunsFolder() {
		return new File(System.getProperty("usbsharer.luns", DEFAULT_LUNS));
	}

	/**
	 * LUN n is the n-th subfolder named "lun" or "lunN", "lun" first, then by N.
	 */
	public static ArrayList<LunControler> getLuns() {
		ArrayList<LunControler> luns = new ArrayList<LunControler>();
		File[] dirs = getLunsFolder().listFiles();
		if (dirs == null) {
			return luns;
		}
		ArrayList<File> found = new ArrayList<File>();
		for (File d : dirs) {
			if (d.isDirectory() && d.getName().matches("lun[0-9]*")) {
				found.add(d);
			}
		}
		File[] sorted = found.toArray(new File[found.size()]);
		Arrays.sort(sorted, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(lunNumber(a), lunNumber(b));
			}
		});
		for (File d : sorted) {
			luns.add(new LunControler(d));
		}
		return luns;
	}

	private static long lunNumber(File d) {
		String n = d.getName().substring("lun".length());
		return n.length() == 0 ? -1 : Long.parseLong(n);
	}

	/**
	 * The first line of the file, "" when it is missing or empty.
	 */
	static String readLine(File f) {
		try {
			BufferedReader r = new BufferedReader(new FileReader(f));
			try {
				String line = r.readLine();
				return line == null ? "" : line.trim();
			} finally {
				r.close();
			}
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Writes the value to the file as root; true when it was written.
	 */
	static boolean writeRoot(File f, String value) {
		return Fileroot.run("echo " + Fileroot.validNameForShell(value) + " > "
				    + Fileroot.validNameForShell(f.getPath())) == 0;
	}

	public static boolean isLunUsed(int n) {
		return getLuns().get(n).isUsed();
	}

	public static boolean isLunRO(int n) {
		return readLine(getLuns().get(n).getFile("ro")).equals("1");
	}

	public static void setLunRO(Activity ac, int n, boolean ro) {
		if (!writeRoot(getLuns().get(n).getFile("ro"), ro ? "1" : "0")) {
			Toast.makeText(ac, R.string.unablesetro, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * /storage/emulated/N/... is /data/media/N/... underneath; other paths stay as they are.
	 */
	public static String getUnemulatedPath(String path) {
		return path.replaceFirst("^/storage/emulated/([0-9]+)(/|$)", "/data/media/$1$2");
	}

	/**
	 * The app's own folder that gathers the folders of a multi-folder record.
	 */
	public static String getMultiFolderPath(Context ctx, configImage image) {
		return Fileroot.getDATA_FILE_PATH(ctx) + "/multidir/" + image.getId();
	}

	/**
	 * Makes the record's folder anew, with one symbolic link per folder of the record, named
	 * after it. Null when it could not be made.
	 */
	public static Fileroot createMultiFolderFolder(Context ctx, int nLun, configImage image, boolean ro, boolean force) {
		String path = getMultiFolderPath(ctx, image);
		Fileroot dir = new Fileroot(path);
		if (dir.exists()) {
			dir.rm();
		}
		if (!dir.mkdirs(true)) {
			return null;
		}
		HashSet<String> names = new HashSet<String>();
		for (String folder : image.getFolders()) {
			String target = new File(getUnemulatedPath(folder)).getPath();
			String name = new File(target).getName();
			while (!names.add(name)) {
				name += "_";
			}
			if (Fileroot.run("ln -s " + Fileroot.validNameForShell(target) + " "
					 + Fileroot.validNameForShell(path + "/" + name)) != 0) {
				return null;
			}
		}
		return dir;
	}
}
