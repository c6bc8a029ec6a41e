/*
 * Tests KernelDriver in three parts: the FUSE server's start and stop, seen through the .mypid
 * file under MNT; killServer on .vvfat images; and the string rules that map folders to .vvfat,
 * .loop and FIFO names. Each test prepares the environment through StandIns and stops FUSE
 * afterwards, so a server started by one test is not found running by the next.
 */
package os.devwom.usbsharereval.kerneldrivers;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import os.devwom.usbsharereval.StandIns;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class KernelDriverTest {
	/**
	 * The mount root; only paths under it count as virtual images.
	 */
	private static final String MNT = "/dev/SMdir/fuse";

	@Before
	public void setUp() {
		StandIns.setUp(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		KernelDriver.stopFUSE();
	}

	@Test
	public void serverStartsAndStops() {
		assertFalse(KernelDriver.hasFUSERunning());
		// Starting the driver writes .mypid under MNT; stopFUSE returns true when it stopped a
		// server and false when none was running.
		assertTrue(KernelDriver.ensureVFolderDriver(RuntimeEnvironment.getApplication()));
		assertTrue(new File(MNT + "/.mypid").exists());
		assertTrue(KernelDriver.hasFUSERunning());
		assertTrue(KernelDriver.stopFUSE());
		assertFalse(KernelDriver.hasFUSERunning());
		assertFalse(KernelDriver.stopFUSE());
	}

	@Test
	public void killServerRemovesVvfatImage() throws Exception {
		File image = new File(MNT + "/tmp/kill/me.vvfat");
		image.getParentFile().mkdirs();
		image.createNewFile();
		assertTrue(KernelDriver.killServer(image.getPath()));
		assertFalse(image.exists());
		// A name with apostrophes checks that paths containing quotes are still handled; a path
		// outside MNT throws.
		File quoted = new File(MNT + "/tmp/kill/Jo's and Al's.vvfat");
		quoted.createNewFile();
		assertTrue(KernelDriver.killServer(quoted.getPath()));
		assertFalse(quoted.exists());
		try {
			KernelDriver.killServer("/sdcard/me.img");
			fail("not virtual");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void namesFollowTheirRules() throws Exception {
		// Trailing slashes, doubled ones too, are dropped and the name becomes MNT + path +
		// ".vvfat"; getDirname reverses this, gives null outside MNT or for null, and throws for
		// an MNT path without .vvfat.
		assertEquals(MNT + "/sdcard/Music.vvfat", KernelDriver.getVvfatName("/sdcard/Music//"));
		assertEquals("/sdcard/Music", KernelDriver.getDirname(MNT + "/sdcard/Music.vvfat"));
		assertNull(KernelDriver.getDirname("/sdcard/a.img"));
		assertNull(KernelDriver.getDirname(null));
		try {
			KernelDriver.getDirname(MNT + "/sdcard/a.img");
			fail("virtual without .vvfat");
		} catch (RuntimeException expected) {
		}
		// Strips MNT and ".loop" the same way, and gives null outside MNT.
		assertEquals("/sdcard/a.img", KernelDriver.getRealLoopName(MNT + "/sdcard/a.img.loop"));
		assertNull(KernelDriver.getRealLoopName("/sdcard/a.img.loop"));
		assertTrue(KernelDriver.isVirtualImage(MNT + "/x.vvfat"));
		assertFalse(KernelDriver.isVirtualImage(MNT + "/x.loop"));

		String dir = RuntimeEnvironment.getApplication().getFilesDir().getName();
		// With no .rp file, the FIFO is named after the folder with slashes turned into
		// underscores: "/sdcard/NoRp/" gives "_sdcard_NoRp.fifo" in the files folder.
		assertTrue(KernelDriver.getPipeName("/sdcard/NoRp/").endsWith("/" + dir + "/_sdcard_NoRp.fifo"));
		File rp = new File(MNT + "/sdcard/Rp.rp");
		rp.getParentFile().mkdirs();
		FileWriter w = new FileWriter(rp);
		w.write("named\n");
		w.close();
		try {
			// A .rp file under MNT for the folder supplies the name from its line instead, so
			// "named" gives "named.fifo".
			assertTrue(KernelDriver.getPipeName("/sdcard/Rp/").endsWith("/" + dir + "/named.fifo"));
		} finally {
			// Deleted in finally so the name file cannot leak into other tests even when the
			// assertion fails.
			rp.delete();
		}
	}

	@Test
	public void fuseIsBuiltInWithoutProcModules() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// In the test environment FUSE counts as built into the kernel, and therefore as
		// supported.
		assertTrue(KernelDriver.isBultinInKernel(a, KernelDriver.Driver.FUSE));
		assertTrue(KernelDriver.hasKernelSupport(a, KernelDriver.Driver.FUSE));
	}
}
