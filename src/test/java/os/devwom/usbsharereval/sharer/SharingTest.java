/*
 * Tests ConfigImageSharer end to end. Records are added with Support, shared directly or through
 * the share and unshare broadcasts, and checked through the gadget's LUN files,
 * LunStatusControler, toasts and started activities. Folder shares run in the background and end
 * in a .vvfat image under the FUSE mount whose lines list "base" and then the relative paths of
 * its entries, so those tests wait for the share to finish. setUp gives LUNs 0 and 1 emulation
 * type 3 so that sharing does not stop to ask for a kind, and tearDown frees all LUNs and stops
 * FUSE.
 */
package os.devwom.usbsharereval.sharer;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import os.devwom.usbsharereval.Preferences;
import os.devwom.usbsharereval.StandIns;
import os.devwom.usbsharereval.databases.configImage;
import os.devwom.usbsharereval.kerneldrivers.KernelDriver;
import os.devwom.widget.DialogActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static os.devwom.usbsharereval.Support.*;
import static os.devwom.usbsharereval.databases.configImage.KIND_DIRECTORY;
import static os.devwom.usbsharereval.databases.configImage.KIND_FILE;
import static os.devwom.usbsharereval.databases.configImage.KIND_MULTIDIR;
import static os.devwom.usbsharereval.databases.configImage.ShareMode.RO;
import static os.devwom.usbsharereval.databases.configImage.ShareMode.RW;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		StandIns.setUp(app);
		Preferences.setEmulationType(0, 3);
		Preferences.setEmulationType(1, 3);
	}

	@After
	public void tearDown() throws Exception {
		ConfigImageSharer.unShareAll(app, true);
		KernelDriver.stopFUSE();
	}

	private void share(configImage c, int lun) {
		// Shares as read-only for every mode except RW; the null and -1 arguments are the same in
		// every call here.
		ConfigImageSharer.shareConfigImage(app, null, c, lun, false, c.getShareMode() != RW, -1, -1, null);
	}

	/** Shares the record and waits for its image on the LUN; gives the image's lines. */
	private List<String> shareFolder(final configImage c, final int lun) throws Exception {
		share(c, lun);
		// The LUN is used as soon as sharing begins, so the test also waits for the status to
		// leave its intermediate steps before reading the image.
		waitFor(() -> sysManager.isLunUsed(lun) && !LunStatusControler.isIntermediateStatus(lun));
		// For example, a folder holding "a" and "sub/b" gives the lines "base", "a", "sub",
		// "sub/b".
		return Arrays.asList(read(new File(lun(lun, "file"))).split("\n"));
	}

	private void broadcast(String action, String uri, Integer device) throws Exception {
		Intent i = new Intent(action, Uri.parse(uri));
		// The device extra picks the LUN; without it these tests see the share land on LUN 0.
		if (device != null)
			i.putExtra("device", device);
		os.devwom.usbsharereval.Support.broadcast(i);
	}

	@Test
	public void imageFileSharedAndUnshared() throws Exception {
		File img = file("disk.img"), img2 = file("disk2.img");
		configImage ro = add("disk", img.getPath(), KIND_FILE, RO, false);
		configImage rw = add("disk2", img2.getPath(), KIND_FILE, RW, false);
		share(ro, 0);
		assertEquals("1", lun(0, "ro"));
		assertEquals(img.getPath(), lun(0, "file"));
		// getSharerImage gives the LUN that holds the record, or -1 when it is not shared.
		assertEquals(0, ro.getSharerImage());
		// LUN 0 is taken, so this share shows usboccupied once the looper idles and leaves LUN 0's
		// file unchanged.
		share(rw, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(os.devwom.usbsharereval.R.string.usboccupied), ShadowToast.getTextOfLatestToast());
		assertEquals(img.getPath(), lun(0, "file"));
		share(rw, 1);
		assertEquals("0", lun(1, "ro"));
		ConfigImageSharer.unShareAll(app, false);
		assertEquals("", lun(0, "file") + lun(1, "file"));
		assertEquals(-1, ro.getSharerImage());
		share(ro, 0);
		// Unshares by path here, and below by LUN and path, each time leaving the LUN empty.
		ConfigImageSharer.unShare(app, img.getPath(), false);
		assertEquals("", lun(0, "file"));
		share(ro, 0);
		ConfigImageSharer.forceExecuteUnshare(app, 0, img.getPath());
		assertEquals("", lun(0, "file"));
	}

	@Test
	public void folderSharedThroughItsVvfatImageAndUnshared() throws Exception {
		File dir = file("music/a").getParentFile();
		file("music/sub/b");
		List<String> image = shareFolder(add("music", dir.getPath(), KIND_DIRECTORY, RO, false), 0);
		String vvfat = KernelDriver.getVvfatName(dir.getPath());
		assertEquals(vvfat, lun(0, "file"));
		assertEquals(Arrays.asList("base", "a", "sub", "sub/b"), image);
		ConfigImageSharer.unShare(app, 0, false);
		assertEquals("", lun(0, "file"));
		// Unsharing also removes the .vvfat image and clears the used flag in LunStatusControler.
		assertFalse(new File(vvfat).exists());
		assertFalse(LunStatusControler.isUsed(0));
	}

	@Test
	public void multiFolderRecordSharedAsOneFolder() throws Exception {
		File f1 = file("one/x").getParentFile(), f2 = file("two/y").getParentFile();
		// Each folder shows up under its last name, and the trailing slash on the second folder
		// still gives "two".
		configImage multi = add("multi", null, KIND_MULTIDIR, RO, false, f1.getPath(), f2.getPath() + "/");
		assertEquals(Arrays.asList("base", "one", "one/x", "two", "two/y"), shareFolder(multi, 1));
		assertEquals(1, multi.getSharerImage());
	}

	@Test
	public void cancelLeavesNoImageAndAFreeLun() throws Exception {
		File dir = file("cancel/a").getParentFile();
		share(add("cancel", dir.getPath(), KIND_DIRECTORY, RO, false), 0);
		// Cancels only once the share is in an intermediate status, so the cancel hits work in
		// progress; it ends with a free LUN and no .vvfat.
		waitFor(() -> LunStatusControler.isIntermediateStatus(0));
		LunStatusControler.triggerCancel(0);
		waitFor(() -> !LunStatusControler.isUsed(0));
		assertEquals("", lun(0, "file"));
		assertFalse(new File(KernelDriver.getVvfatName(dir.getPath())).exists());
	}

	@Test
	public void malformedCountLineStillEndsTheShare() throws Exception {
		File dir = file("bad/a").getParentFile();
		// The test answers in the server's place; stopFUSE ends the process named in the pid file.
		Process server = new ProcessBuilder("sleep", "60").start();
		Files.createDirectories(Paths.get("/dev/SMdir/fuse"));
		Files.write(Paths.get("/dev/SMdir/fuse/.mypid"), (server.pid() + "\n").getBytes());
		share(add("bad", dir.getPath(), KIND_DIRECTORY, RO, false), 0);
		// The FIFO name is worked out before waiting, because the test reads the request from it
		// and writes the reply into it.
		File fifo = new File(KernelDriver.getPipeName(dir.getPath()));
		waitFor(new File(KernelDriver.getVvfatName(dir.getPath()))::exists);
		try (DataInputStream in = new DataInputStream(new FileInputStream(fifo))) {
			// Reads the 8-byte request, then replies with a line whose count field is not a
			// number; the share must still put the .vvfat on LUN 0.
			in.readFully(new byte[8]);
		}
		try (FileOutputStream out = new FileOutputStream(fifo)) {
			out.write("DUNF:\tmany\n".getBytes());
		}
		waitFor(() -> sysManager.isLunUsed(0) && !LunStatusControler.isIntermediateStatus(0));
		assertEquals(KernelDriver.getVvfatName(dir.getPath()), lun(0, "file"));
	}

	@Test
	public void errorsOpenDialogActivityOrStayWithTheStatus() throws Exception {
		File dir = file("special/a").getParentFile();
		// mkfifo makes a named pipe inside the folder, an entry that is neither a regular file nor
		// a folder.
		assertEquals(0, new ProcessBuilder("mkfifo", dir + "/p").start().waitFor());
		shareFolder(add("special", dir.getPath(), KIND_DIRECTORY, RO, false), 0);
		// That entry's error opens DialogActivity, and its text travels in the intent's extras.
		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(DialogActivity.class.getName(), shown.getComponent().getClassName());
		assertTrue(shown.getExtras().toString().contains("p: not a regular file or folder"));

		// A missing folder opens no dialog; its error stays in the LUN's status text.
		shareFolder(add("missing", dir.getPath() + "/none", KIND_DIRECTORY, RO, false), 1);
		assertTrue(LunStatusControler.getText(1).contains("no such folder"));
	}

	@Test
	public void shareBroadcastSharesOrRefuses() throws Exception {
		File img = file("b.img"), img2 = file("b2.img");
		add("b", img.getPath(), KIND_FILE, RO, false);
		add("b2", img2.getPath(), KIND_FILE, RW, false);
		// Without a device the share lands on LUN 0; asking for the taken LUN 0 shows
		// deviceoccupied.
		broadcast(ConfigImageSharer.INTENT_SHARE, "file://" + img.getPath(), null);
		assertEquals(img.getPath(), lun(0, "file"));
		broadcast(ConfigImageSharer.INTENT_SHARE, "file://" + img2.getPath(), 0);
		assertEquals(app.getString(os.devwom.usbsharereval.R.string.deviceoccupied, 0), ShadowToast.getTextOfLatestToast());
		// Device 2, a missing file and an http URI all leave LUN 1 empty; only the valid file
		// share below fills it.
		broadcast(ConfigImageSharer.INTENT_SHARE, "file://" + img2.getPath(), 2);
		broadcast(ConfigImageSharer.INTENT_SHARE, "file:///nothing/here", 1);
		broadcast(ConfigImageSharer.INTENT_SHARE, "http://" + img2.getPath(), 1);
		assertEquals("", lun(1, "file"));
		broadcast(ConfigImageSharer.INTENT_SHARE, "file://" + img2.getPath(), 1);
		assertEquals("0", lun(1, "ro"));
		assertEquals(img2.getPath(), lun(1, "file"));

		ConfigImageSharer.unShareAll(app, false);
		File f1 = file("bm/x").getParentFile();
		configImage multi = add("bm", null, KIND_MULTIDIR, RO, false, f1.getPath());
		// A multidir URI names the record by its id, and the share is done once the record reports
		// LUN 0.
		broadcast(ConfigImageSharer.INTENT_SHARE, "multidir:///" + multi.getId(), null);
		waitFor(() -> multi.getSharerImage() == 0);
	}

	@Test
	public void unshareBroadcastUnsharesOrSaysNotShared() throws Exception {
		File img = file("u.img");
		share(add("u", img.getPath(), KIND_FILE, RO, false), 1);
		broadcast(ConfigImageSharer.INTENT_UNSHARE, "file://" + img.getPath(), null);
		assertEquals("", lun(1, "file"));
		// The first unshare toasts autounsharing with the record's name; the second finds nothing
		// shared and toasts notshared.
		assertEquals(app.getString(os.devwom.usbsharereval.R.string.autounsharing, "u"), ShadowToast.getTextOfLatestToast());
		broadcast(ConfigImageSharer.INTENT_UNSHARE, "file://" + img.getPath(), null);
		assertEquals(app.getString(os.devwom.usbsharereval.R.string.notshared, "u"), ShadowToast.getTextOfLatestToast());
	}
}
