package os.devwom.usbsharereval;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import os.devwom.usbsharereval.kerneldrivers.KernelDriver;
import os.devwom.usbsharereval.sharer.LunStatusControler;
import os.devwom.utils.Fileroot;

/**
 * Sets up the stand-in device of stubs/ (see the README) for the start and the tests: a new
 * gadget in target/gadget, which usbsharer.luns points at, and the stand-in programs in the app's
 * data bin folder. A server left from an earlier run is stopped, and the LUNs' statuses cleared.
 */
public class StandIns {
	public static final File GADGET = new File("target/gadget").getAbsoluteFile();

	public static void setUp(Context ctx) {
		try {
			run("rm", "-rf", GADGET.getPath());
			run("sh", "stubs/gadget", GADGET.getPath());
			System.setProperty("usbsharer.luns", new File(GADGET, "f_mass_storage").getPath());
			File bin = new File(Fileroot.getDATA_FILE_PATH(ctx), "bin");
			bin.mkdirs();
			for (String name : new String[] { "fuse_vvfat", "usbsharer" }) {
				File to = new File(bin, name);
				Files.copy(new File("stubs/bin", name).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				to.setExecutable(true);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		KernelDriver.stopFUSE();
		for (int i = 0; i < 2; i++) {
			LunStatusControler.setLunStatus_UNUSED(i);
		}
	}

	private static void run(String... command) throws IOException {
		try {
			if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
				throw new IOException("Failed: " + String.join(" ", command));
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}
}
