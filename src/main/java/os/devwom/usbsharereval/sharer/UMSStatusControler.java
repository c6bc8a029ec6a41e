package os.devwom.usbsharereval.sharer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The USB functions of the gadget, and the LUNs that SharerFactory is changing now.
 */
public class UMSStatusControler {
	private static final HashSet<Integer> changing = new HashSet<Integer>();

	static synchronized void setChanging(int lun, boolean isChanging) {
		if (isChanging) {
			changing.add(lun);
		} else {
			changing.remove(lun);
		}
	}

	public static synchronized boolean isIntermediateStatus(int lun) {
		return changing.contains(lun);
	}

	/**
	 * The default function, mtp, keeping adb where it was.
	 */
	public static boolean setFunctionsDefault() {
		return setFunctions("mtp", false);
	}

	/**
	 * Mass storage, with adb where it was or where withAdb asks for it.
	 */
	public static boolean setFunctionsMassStorage(boolean withAdb) {
		return setFunctions("mass_storage", withAdb);
	}

	private static boolean setFunctions(String function, boolean withAdb) {
		File functions = new File(sysManager.getLunsFolder().getParentFile(), "functions");
		boolean adb = withAdb || Arrays.asList(sysManager.readLine(functions).split(",")).contains("adb");
		return sysManager.writeRoot(functions, function + (adb ? ",adb" : ""));
	}
}
