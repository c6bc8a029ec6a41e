package os.devwom.usbsharereval.databases;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import os.devwom.usbsharereval.USApp;
import os.devwom.usbsharereval.kerneldrivers.KernelDriver;
import os.devwom.usbsharereval.sharer.LunControler;
import os.devwom.usbsharereval.sharer.sysManager;

/**
 * A configured image: an image file, a folder, or several folders shared as one (multi-folder).
 */
public class configImage {
	public static enum ShareMode {
		RO, RW
	}
	
	public static final int KIND_FILE = 0;
	public static final int KIND_DIRECTORY = 1;
	public static final int KIND_MULTIDIR = 2;
	
	private final long id;
	private final String name;
	private final String path;
	private final int kind;
	private final ShareMode shareMode;
	private final boolean autoUnshare;
	private final boolean encryptedPartitionedShare;
	private final String[] folders;
	
	configImage(long id, String name, String path, int kind, ShareMode shareMode,
		    boolean autoUnshare, boolean encryptedPartitionedShare, String[] folders) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.kind = kind;
		this.shareMode = shareMode;
		this.autoUnshare = autoUnshare;
		this.encryptedPartitionedShare = encryptedPartitionedShare;
		this.folders = folders;
	}
	
	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public boolean isDirectory() {
		return kind == KIND_DIRECTORY;
	}
	
	public boolean isMultiDir() {
		return kind == KIND_MULTIDIR;
	}
	
	/**
	 * The path as the user sees it; a multi-folder record has none, so its id stands for it.
	 */
	public String getEmulatedPath() {
		return isMultiDir() ? String.valueOf(id) : path;
	}
	
	public String getUnEmulatedPath() {
		return sysManager.getUnemulatedPath(getEmulatedPath());
	}
	
	public ShareMode getShareMode() {
		return shareMode;
	}
	
	public boolean getAutoUnshare() {
		return autoUnshare;
	}
	
	public boolean getEncryptedPartitionedShare() {
		return encryptedPartitionedShare;
	}
	
	/** The folders of a multi-folder record. */
	public String[] getFolders() {
		return folders;
	}
	
	/**
	 * The LUN whose file is this record's image now, else -1. A folder is shared through its
	 * vvfat image.
	 */
	public int getSharerImage() {
		String image;
		if (isMultiDir()) {
			try {
				image = KernelDriver.getVvfatName(new File(sysManager.getMultiFolderPath(USApp.getContext(), this)).getCanonicalPath());
			} catch (IOException e) {
				return -1;
			}
		} else if (isDirectory()) {
			image = KernelDriver.getVvfatName(getUnEmulatedPath());
		} else {
			image = getUnEmulatedPath();
		}
		ArrayList<LunControler> luns = sysManager.getLuns();
		for (int i = 0; i < luns.size(); i++) {
			if (image.equals(luns.get(i).getSharedImage())) {
				return i;
			}
		}
		return -1;
	}
}
