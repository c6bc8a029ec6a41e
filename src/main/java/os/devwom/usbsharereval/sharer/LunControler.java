package os.devwom.usbsharereval.sharer;

import java.io.File;

/**
 * One LUN of the mass storage gadget: a folder holding its "file" and "ro".
 */
public class LunControler {
	private final File dir;

	LunControler(File dir) {
		this.dir = dir;
	}

	/**
	 * The image the LUN shares now, null when its file is empty.
	 */
	public String getSharedImage() {
		String image = sysManager.readLine(getFile("file"));
		return image.length() == 0 ? null : image;
	}

	public boolean isUsed() {
		return getSharedImage() != null;
	}

	File getFile(String name) {
		return new File(dir, name);
	}
}
