/*
 * Runs a root-started FUSE daemon that exposes folders as virtual FAT images under a fixed mount
 * directory, and converts between folder paths and the image, loop and FIFO names inside it.
 * Kernel support is checked by reading /proc/filesystems and /proc/modules through Fileroot, after
 * root access is confirmed. checkFUSE starts the daemon only when its pid file can't be read,
 * first unmounting any stale instance and creating the mount directory. A daemon counts as running
 * whenever the first line of that pid file can be read. Image removal retries the delete through a
 * root shell and repairs the image with fsck_msdos when the delete reports status 1.
 */
package os.devwom.usbsharereval.kerneldrivers;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharereval.Preferences;
import os.devwom.usbsharereval.USApp;
import os.devwom.utils.DevelOptions;
import os.devwom.utils.Fileroot;
import os.devwom.utils.androidSH;

public class KernelDriver {

	private static String LOG_TAG = KernelDriver.class.toString();

	private static final String FUSE_DRIVER_NAME = "fuse";
	private static final String USB_BASE_FUSE_MNT = "/dev/SMdir" + "/" + FUSE_DRIVER_NAME;
	/**
	 * The daemon writes its pid here, and readFUSEPid takes the first line of this file as the
	 * pid.
	 */
	private static final String USB_BASE_FUSE_PID_FILE = USB_BASE_FUSE_MNT + "/.mypid";
	/**
	 * This is evaluated when the class loads, so USApp's context must already exist before
	 * KernelDriver is first used; the trailing slash lets names be appended directly.
	 */
	private static final String FIFO_DIR= USApp.getContext().getFilesDir().getAbsolutePath() + "/";
	
	public static enum Driver {
		FUSE,
	}
	
	/**
	 * Returns false when root can't be obtained, after showing a toast and finishing the caller if
	 * it is an Activity; a plain Context only gets the toast. It is synchronized on the class, so
	 * concurrent checks run one at a time.
	 */
	private synchronized static boolean checkFilerootOrFinish(Context ac) {
		boolean result;
		
		result= true;
		if (!Fileroot.initFilerrot(ac)) {
			Toast.makeText(ac, "No root access, abortig", Toast.LENGTH_LONG).show();
			if (ac instanceof Activity) {
				((Activity) ac).finish();
			}
			result= false;
		}
		
		return result;
	}
	
	/**
	 * Throws when the filesystem is absent from /proc/filesystems; otherwise a driver that isn't
	 * listed as a module in /proc/modules is taken as built in.
	 */
	protected static boolean isBultinInKernel(Activity ac, Driver type)  throws IOException {
		if (!hasKernelSupport(ac, type)) {
			throw new IOException("Not loaded");
		}
		return !hasModuleLoaded(ac, type);
	}
	
	/**
	 * Matches lines ending in a tab plus the name, e.g. "nodev\tfuse" matches "fuse". It returns
	 * false without reading when root is unavailable, and a missing file or a read failure becomes
	 * a RuntimeException.
	 */
	private static boolean hasFilesystem(Context ac, String driver) {
		boolean result;
		result= false;
		if (checkFilerootOrFinish(ac)) {
			Fileroot f;
			f= new Fileroot("/proc/filesystems");
			if (!f.exists()) {
				throw new RuntimeException("Unexpected inexistent file /proc/filesystems");
			}
			ArrayList<String> entries;
			try {
				entries= f.dump();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			for (String line : entries) {
				if (line.endsWith("\t" + driver)) {
					result= true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Requires the name followed by a space at the start of a line, so "fuse" doesn't match a
	 * "fuseblk ..." entry; a missing /proc/modules yields false.
	 */
	private static boolean hasModuleLoaded(Activity ac, String module) {
		boolean result;
		
		result= false;
		if (checkFilerootOrFinish(ac)) {
			Fileroot lsmod;
			lsmod= new Fileroot("/proc/modules");
			if (lsmod.exists()) {
				ArrayList<String> entries;
				try {
					entries= lsmod.dump();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
				for (String line : entries) {
					if (line.startsWith(module + " ")) {
						result= true; 
						break;
					}
				}
			} 
		}
		
		return result;
	}
	
	/**
	 * Returns the first line of the pid file, or null when the file is missing, unreadable or
	 * empty; the streams are closed on both paths.
	 */
	private static String readFUSEPid() {
		FileInputStream fstream= null;
		DataInputStream in= null;
		String pid= null;
		try {
			fstream= new FileInputStream(USB_BASE_FUSE_PID_FILE);
			// Get the object of DataInputStream
			in= new DataInputStream(fstream);
			pid= in.readLine();
			in.close();
			fstream.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    	if (in != null) {
		    		try {
		    			in.close();
				    } catch (IOException e1) {
				    	e1.printStackTrace();
				    }
		    	}
		    	if (fstream != null) {
		    		try {
		    			fstream.close();
				    } catch (IOException e1) {
				    	e1.printStackTrace();
				    }
		    	}
		    }
		
		return pid;
	} 
	
	public static boolean stopFUSE() {
		boolean result;
		String Command;
		int ret;
		
		String DATA_FILE_PATH_REL;
		
		// With an absolute data path, the "/../.." prefix resolves back to the same location,
		// because .. at the root stays at the root.
		DATA_FILE_PATH_REL= "/../.." + Fileroot.getDATA_FILE_PATH(USApp.getContext());
		
		// Asks the bundled usbsharer helper to unmount the FUSE mount point; success means exit
		// status 0.
		Command= DATA_FILE_PATH_REL + "/bin/usbsharer um " + USB_BASE_FUSE_MNT;   
		ret= Fileroot.run(getDoRemote() + Command);
		
		result= (ret == 0);
		
		return result;
	}
	
	private static String getFuseVvfatBin() {
		String result;
		String DATA_FILE_PATH_REL;
		
		DATA_FILE_PATH_REL= "/../.." + Fileroot.getDATA_FILE_PATH(USApp.getContext());
		
		result= DATA_FILE_PATH_REL + "/bin/fuse_vvfat";
		
		return result;
	}
	
	/**
	 * When the mount-hack preference is set, each command runs as "usbsharer rc <cmd>"; otherwise
	 * it runs directly.
	 */
	private static String getDoRemote() {
		return Preferences.getEnableMountHack() ? "usbsharer rc " : "";
	}
	
	/**
	 * Returns false without starting anything if FUSE isn't listed as a filesystem, and otherwise
	 * returns true only once a pid is readable.
	 */
	private static boolean checkFUSE(Context ac) {
		boolean result;
		
		result= false;
		
		if (hasFilesystem(ac, FUSE_DRIVER_NAME)) {
			String pid;
			pid= readFUSEPid();
			if (pid == null) {
				String Command;
				int ret;
				
				stopFUSE(); /* delete old to avoid dump of corpses */
				{
					// The mount point must exist as a directory before fuse_vvfat is started on
					// it.
					Fileroot d;
					d= new Fileroot(USB_BASE_FUSE_MNT);
					if (!d.isDirectory()) {
						d.mkdirs(true);
					}
				}
				
				// fuse_vvfat takes the mount point and the FIFO directory, with the latter escaped
				// and single-quoted for the shell.
				Command= getFuseVvfatBin() + " " + USB_BASE_FUSE_MNT + " '" + Fileroot.validNameForShell(FIFO_DIR) + "'";
				ret= Fileroot.run(getDoRemote() + Command);
				// The pid is reread only on exit status 0, so a failed start leaves pid null and
				// the method returns false.
				if (ret == 0) {
					pid= readFUSEPid();
				}
			}
			result= (pid != null);
		}
		
		return result;
	}
	
	/**
	 * Everything under the mount directory except .loop entries counts as a FUSE image.
	 */
	private static boolean isFUSEImage(String imageFile) {
		return (imageFile.startsWith(USB_BASE_FUSE_MNT)) && (!imageFile.endsWith(".loop"));
	}
	
	/**
	 * Strips the mount prefix and the .loop suffix, e.g. "/dev/SMdir/fuse/sdcard/x.loop" gives
	 * "/sdcard/x"; any other path gives null.
	 */
	public static String getRealLoopName(String imageFile) {
		String result;
		if ((imageFile.startsWith(USB_BASE_FUSE_MNT) && (imageFile.endsWith(".loop")))) {
			result= imageFile.substring(USB_BASE_FUSE_MNT.length(), 
					imageFile.length() - ".loop".length());
		} else {
			result= null;
		}
		return result;
	}
	
	public static boolean hasFUSERunning() {
		return readFUSEPid() != null;
	}
	
	/**
	 * Trailing slashes are removed first, so "/sdcard/x/" and "/sdcard/x" map alike. The FIFO name
	 * is read from the daemon's "<mount><folder>.rp" file, with each line restored to UTF-8 and
	 * the lines joined by newlines. A missing or unreadable file falls back to the folder with
	 * slashes turned into underscores, e.g. "/sdcard/x" gives FIFO_DIR + "_sdcard_x.fifo".
	 */
	public static String getPipeName(String folder) {
		while (folder.endsWith("/")) {
			folder= folder.substring(0, folder.length() - 1);
		}
		
		String pipeName;
		pipeName= "";
		{
			FileInputStream fstream;
			
			DataInputStream in;
		
			String physicalPath;
			
			try {
				// Open the file
				physicalPath= USB_BASE_FUSE_MNT + folder + ".rp";
				fstream= new FileInputStream(physicalPath);
				// Get the object of DataInputStream
				in= new DataInputStream(fstream);
				String line;
				String decoded;
				//Read File Line By Line
				try {
					while ((line= in.readLine()) != null)   {
						// readLine yields one char per byte; rebuild the bytes and decode them as UTF-8
						char[] chars= line.toCharArray();
						byte bytes[]= new byte[chars.length];
						for (int i= 0; i < bytes.length; i++) {
							bytes[i]= (byte)chars[i];
						}
						
						decoded= new String(bytes, "utf-8");
						pipeName+= decoded + "\n";
					}
				} catch (IOException e) {
					try { in.close(); } catch (IOException e2) { }
					try { fstream.close(); } catch (IOException e2) { }
					return FIFO_DIR + folder.replaceAll("/", "_") + ".fifo";
				}
				// Drops the newline appended after the last line.
				if (pipeName.length() > 0) {
					pipeName= pipeName.substring(0, pipeName.length() - 1);
				}
				//Close the input stream
				try { in.close(); } catch (IOException e2) { }
				try { fstream.close(); } catch (IOException e2) { }
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return FIFO_DIR +folder.replaceAll("/", "_") + ".fifo";
			}
		}
	
		
		return FIFO_DIR + pipeName + ".fifo";
	}
	
	/**
	 * Trailing slashes are dropped, e.g. "/sdcard/x/" gives "/dev/SMdir/fuse/sdcard/x.vvfat".
	 */
	public static String getVvfatName(String folder) {
		while (folder.endsWith("/")) {
			folder= folder.substring(0, folder.length() - 1);
		}
		
		return USB_BASE_FUSE_MNT + folder + ".vvfat";
	}
	
	/**
	 * Reverses getVvfatName, e.g. "/dev/SMdir/fuse/sdcard/x.vvfat" gives "/sdcard/x". Null input
	 * or a non-FUSE path gives null, and a FUSE path without .vvfat throws.
	 */
	public static String getDirname(String imageFile) {
		String result;
		
		result= null;
		if (imageFile != null) {
			if (isFUSEImage(imageFile)) {
				if (imageFile.endsWith(".vvfat")) {
					result= imageFile.substring(USB_BASE_FUSE_MNT.length(), imageFile.length() - ".vvfat".length());
				} else {
					throw new RuntimeException(imageFile + " should end .vvfat");
				}
			}
		}

		return result;
	}
	
	public static boolean isVirtualImage(String imageFile) {
		return isFUSEImage(imageFile);
	}
	
	/**
	 * On an emulator the check is skipped; elsewhere a failed FUSE start throws rather than
	 * returning false, so callers only ever receive true.
	 */
	public static boolean hasVFolderDriver(Activity parent) {
		if (!DevelOptions.IS_EMULATOR) {
			if (!checkFUSE(parent)) {
				throw new RuntimeException("UX");
			}
		}
		return true;
	}
	
	/**
	 * Same check with no emulator exemption: the method returns true or throws.
	 */
	public static boolean ensureVFolderDriver(Context ctx) {
		if (!checkFUSE(ctx)) {
			throw new RuntimeException("UX");
		}
		return true;
	}
	
	protected static boolean hasKernelSupport(Context ac, Driver type) {
		switch (type) {
		case FUSE:
			return hasFilesystem(ac, getModuleDriverName(type));
		default: throw new RuntimeException("Unexpected");
		}
	}
	
	/**
	 * Non-FUSE paths, and FUSE paths without .vvfat, throw. The method returns true if the file is
	 * already gone, or as soon as a delete succeeds or the file disappears. It tries up to 30
	 * times, one second apart, and runs fsck_msdos before the wait whenever the delete reports
	 * status 1. After the last attempt it falls back to Fileroot.rm.
	 */
	public static boolean killServer(String sharedImage) {
		boolean result;
		
		result= true;
		
		if (!isFUSEImage(sharedImage)) {
			throw new RuntimeException("UX");	
		}
		
		if (sharedImage.endsWith(".vvfat")) {
			Fileroot f;
			
			f= new Fileroot(sharedImage);
			if (f.exists()) {
				int errno;
				for (int i= 0; i < 30; i++) {
					errno= rmFile(f.getRealPath());
					if (errno == 0) {
						return result;
					}
					if (errno == 1) {
						fsck_msdos(sharedImage);
					}
					USApp.sleep(1000);
					f.reload();
					if (!f.exists()) {
						return result;
					}
				}
				result= f.rm();
			}
		} else {
			throw new RuntimeException("never should happen");
		}
		
		return result;
	}
	
	protected static String getModuleDriverName(Driver type) {
		switch (type) {
		case FUSE: return FUSE_DRIVER_NAME;
		default: throw new RuntimeException("Unexpected");
		}
	}
	
	protected static boolean hasModuleLoaded(Activity ac, Driver type) {
		return hasModuleLoaded(ac, getModuleDriverName(type));
	}
	
	/**
	 * Returns true only when rmmod exits with status 0.
	 */
	public static boolean rmmod(Driver type) {
		String moduleName= getModuleDriverName(type);
		return Fileroot.run("rmmod " + moduleName) == 0;
	}
	
	/**
	 * "echo '*'$?" sends the exit status back as a line starting with "*", e.g. "*0" gives 0;
	 * other output is ignored. The path is escaped for the shell.
	 */
	private static int rmFile(String file) {
		try {
			int rc= 0;
			String cmd;
			androidSH sh;
			ArrayList<String> lines= null;
			Fileroot.CallableString onLine= null;
			boolean save= false;
			boolean notify= false;
			
			sh= new androidSH(true);
			
			cmd= Fileroot.getCommand(2) + " -f " + Fileroot.validNameForShell(file) + ";echo '*'$?\n";
			sh.write(cmd);
			if (save) {
				lines.clear();
			}
			String res;
			// The loop ends only when the "*" status line arrives; other output is dropped, since
			// save and notify are false.
			while (true) {
				res= sh.readLineOut();
				if (res != null) {
					if (res.startsWith("*")) {
						sh.write("exit\n");
						rc= Integer.parseInt(res.substring(1));
						break;
					}
					if (save) {
						lines.add(res);
					}
					if (notify) {
						onLine.call(res);
					}
				}
			}
			
			return rc;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Runs usbsharer fsck_msdos -y on the image in a root shell and logs each output line until
	 * the "*"-prefixed status line, returning true when that status is 0.
	 */
	private static boolean fsck_msdos(String image) {
		try {
			int rc;
			String cmd;
			androidSH sh;
			ArrayList<String> lines= null;
			Fileroot.CallableString onLine= null;
			boolean save= false;
			boolean notify= false;
			
			sh= new androidSH(true);
			
			String DATA_FILE_PATH;
			DATA_FILE_PATH= USApp.getContext().getFilesDir().getParent(); 
			cmd= DATA_FILE_PATH + "/bin/usbsharer fsck_msdos -y " + Fileroot.validNameForShell(image) + ";echo '*'$?\n";
	
			SMsg.d("fsck_msdos", cmd);
			sh.write(cmd);
			if (save) {
				lines.clear();
			}
			String res;
			while (true) {
				res= sh.readLineOut();
				SMsg.d("fsck_fat", res);
				if (res != null) {
					if (res.startsWith("*")) {
						sh.write("exit\n");
						rc= Integer.parseInt(res.substring(1));
						break;
					}
					if (save) {
						lines.add(res);
					}
					if (notify) {
						onLine.call(res);
					}
				}
			}
			
			return rc == 0;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
	}
	
}
