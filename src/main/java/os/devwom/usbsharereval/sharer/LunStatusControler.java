package os.devwom.usbsharereval.sharer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What each LUN is doing while a folder image is made for it, and the user's wish to cancel it.
 */
public class LunStatusControler {
	private static enum Status {
		UNUSED, COMPUTING_FOLDER_SIZE, CREATING_FOLDER_IMAGE, CREATED_FOLDER_IMAGE
	}

	private static class LunStatus {
		Status status = Status.UNUSED;
		String text = "";
		int max = 100;
		int progress = 0;
		ArrayList<String> errors;
		boolean cancel = false;
	}

	private static final HashMap<Integer, LunStatus> luns = new HashMap<Integer, LunStatus>();

	private static LunStatus get(int n) {
		LunStatus s = luns.get(n);
		if (s == null) {
			s = new LunStatus();
			luns.put(n, s);
		}
		return s;
	}

	/**
	 * The first step of a new image, which starts uncancelled.
	 */
	public static synchronized void setLunStatus_COMPUTING_FOLDER_SIZE(int n, String name) {
		LunStatus s = new LunStatus();
		s.status = Status.COMPUTING_FOLDER_SIZE;
		s.text = name;
		luns.put(n, s);
	}

	public static synchronized void setLunStatus_CREATING_FOLDER_IMAGE(int n, int max, int progress, String text) {
		LunStatus s = get(n);
		s.status = Status.CREATING_FOLDER_IMAGE;
		s.max = max;
		s.progress = progress;
		s.text = text;
	}

	/**
	 * The errors the image was made with are kept with the status.
	 */
	public static synchronized void setLunStatus_CREATED_FOLDER_IMAGE(int n, ArrayList<String> errors, String name) {
		LunStatus s = get(n);
		s.status = Status.CREATED_FOLDER_IMAGE;
		s.progress = s.max;
		s.errors = errors;
		s.text = name;
	}

	public static synchronized void setLunStatus_UNUSED(int n) {
		luns.remove(n);
	}

	public static synchronized boolean isUsed(int n) {
		return get(n).status != Status.UNUSED;
	}

	/**
	 * Computing the folder's size or making its image.
	 */
	public static synchronized boolean isIntermediateStatus(int n) {
		Status s = get(n).status;
		return s == Status.COMPUTING_FOLDER_SIZE || s == Status.CREATING_FOLDER_IMAGE;
	}

	public static synchronized void triggerCancel(int n) {
		get(n).cancel = true;
	}

	public static synchronized boolean getTriggeredCancel(int n) {
		return get(n).cancel;
	}

	/**
	 * The status text, followed by the errors, one a line.
	 */
	public static synchronized String getText(int n) {
		LunStatus s = get(n);
		StringBuilder b = new StringBuilder(s.text);
		if (s.errors != null) {
			for (String e : s.errors) {
				b.append('\n').append(e);
			}
		}
		return b.toString();
	}

	public static synchronized int getPercent(int n) {
		LunStatus s = get(n);
		return s.max > 0 ? s.progress * 100 / s.max : 0;
	}
}
