/*
 * Robolectric tests that drive MainActivity's list, its AlertDialogs and the AdvancedOptions menu,
 * then check the LUN attribute files the sharing code writes under StandIns.GADGET. Each test
 * starts from StandIns.setUp and ends by unsharing everything and stopping FUSE, so no share or
 * server carries over into the next test. The helpers work in layers: open builds the activity and
 * keeps its list, row and tap read and click list rows, and item and button click inside whichever
 * dialog opened last. item and button then idle the main looper so that posted work has run before
 * the next assertion. In these tests the LUN rows come first, and with two LUNs the first image
 * record is row 2.
 */
package os.devwom.usbsharereval;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import os.devwom.usbsharereval.databases.configImage;
import os.devwom.usbsharereval.kerneldrivers.KernelDriver;
import os.devwom.usbsharereval.sharer.AdvancedOptions;
import os.devwom.usbsharereval.sharer.ConfigImageSharer;
import os.devwom.usbsharereval.sharer.LunStatusControler;
import os.devwom.usbsharereval.sharer.sysManager;
import os.devwom.widget.DialogActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static os.devwom.usbsharereval.Support.*;
import static os.devwom.usbsharereval.databases.configImage.KIND_DIRECTORY;
import static os.devwom.usbsharereval.databases.configImage.KIND_FILE;
import static os.devwom.usbsharereval.databases.configImage.ShareMode.RO;
import static os.devwom.usbsharereval.databases.configImage.ShareMode.RW;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	/**
	 * Set by open(); every helper below reads these fields, so open must run before them.
	 */
	private MainActivity screen;
	private ListView list;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before each test so every test sees the same environment, including the gadget
		// folder that lun() reads.
		StandIns.setUp(app);
	}

	@After
	public void tearDown() {
		// Frees every LUN and stops the FUSE server, so that a shared image or a running server
		// does not change the next test's results.
		ConfigImageSharer.unShareAll(app, true);
		KernelDriver.stopFUSE();
	}

	private void open() {
		screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Takes the first child of the content frame, so this cast holds only while MainActivity's
		// root view is a ListView.
		list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	private String row(int i) {
		// Rows are plain Strings such as "LUN 1: free", so tests compare the text the user sees.
		return (String) list.getAdapter().getItem(i);
	}

	private void tap(int i) {
		// Clicks row i with no view and with i as both position and id, which reaches the list's
		// item click listener as a user tap would.
		list.performItemClick(null, i, i);
	}

	private AlertDialog dialog() {
		// Always the most recently shown dialog, so each helper acts on whatever the previous step
		// opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void item(int i) {
		shadowOf(dialog()).clickOnItem(i);
		// Idles so tasks posted by the click have run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void button(int which) {
		dialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void option(int lun, int i) {
		// Opens the per-LUN menu and picks entry i; in these tests entry 0 leads to
		// read-only/read-write, 1 to cable autoshare and 2 to the default USB function.
		new AdvancedOptions(screen, lun).show();
		item(i);
	}

	@Test
	public void launcherListsAndTapsShareUnshareAndCancel() throws Exception {
		File img = file("l.img");
		add("disk", img.getPath(), KIND_FILE, RO, false);
		open();
		// "(to use)" marks the LUN that the next image tap shares onto; it starts on LUN 0.
		assertEquals("LUN 0 (to use): free", row(0));
		assertEquals("LUN 1: free", row(1));
		assertEquals("Image disk: " + img.getPath(), row(2));
		// Tapping a free LUN moves the mark there, and tapping the image row then shares onto LUN
		// 1; a RO record writes "1" to its ro file.
		tap(1);
		assertEquals("LUN 1 (to use): free", row(1));
		tap(2);
		assertEquals(img.getPath(), lun(1, "file"));
		assertEquals("1", lun(1, "ro"));
		assertEquals("LUN 1 (to use): " + img.getPath(), row(1));
		// Tapping a used LUN unshares it, which leaves its file attribute empty.
		tap(1);
		assertEquals("", lun(1, "file"));

		// Total 100 and done 40 give the row text "making 40%"; a tap in this status sets the
		// cancel flag instead of sharing or unsharing.
		LunStatusControler.setLunStatus_CREATING_FOLDER_IMAGE(0, 100, 40, "making");
		screen.updateContent();
		assertEquals("LUN 0: making 40%", row(0));
		tap(0);
		assertTrue(LunStatusControler.getTriggeredCancel(0));
		LunStatusControler.setLunStatus_UNUSED(0);

		// A long click on a LUN row opens a menu with three entries.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals(3, dialog().getListView().getCount());
	}

	@Test
	public void readWriteFolderAsksDangerThenUnconfiguredLunAsksKind() throws Exception {
		File dir = file("rw/a").getParentFile();
		add("rw", dir.getPath(), KIND_DIRECTORY, RW, false);
		open();
		tap(2);
		// A read-write folder first shows the rw_experimental warning, and LUN 0 has no kind set
		// yet, so choosing the neutral answer leads on to the kind list.
		assertEquals(app.getString(R.string.rw_experimental), shadowOf(dialog()).getMessage());
		button(DialogInterface.BUTTON_NEUTRAL);
		// Kind entry 2 stores emulation type 3 for LUN 0; the share then builds the folder image
		// in the background, so the test waits for it.
		item(2);
		assertEquals(3, Preferences.getEmulationType(0));
		waitFor(() -> sysManager.isLunUsed(0));
		assertTrue(read(new File(lun(0, "file"))).startsWith("base\n"));

		tap(0);
		waitFor(() -> !sysManager.isLunUsed(0));
		// The kind is now stored, so only the warning appears; the positive answer gives an image
		// whose first line is "base,rw" instead of "base".
		tap(2);
		button(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> sysManager.isLunUsed(0));
		assertTrue(read(new File(lun(0, "file"))).startsWith("base,rw\n"));
	}

	@Test
	public void advancedOptionsSetLunReadOnlyOrReadWriteWhileFree() throws Exception {
		open();
		option(0, 0);
		item(0);
		// Entry 0 writes "1" to the ro file and entry 1 writes "0", both while the LUN is free.
		assertEquals("1", lun(0, "ro"));
		option(0, 0);
		item(1);
		assertEquals("0", lun(0, "ro"));
		ConfigImageSharer.shareImage(false, app, 0, file("ro.img").getPath(), true, false, "ro");
		new AdvancedOptions(screen, 0).show();
		// Once LUN 0 holds an image, entry 0 is disabled and entry 1 is still enabled.
		assertFalse(dialog().getListView().getAdapter().isEnabled(0));
		assertTrue(dialog().getListView().getAdapter().isEnabled(1));
	}

	@Test
	public void defaultUsbFunctionSwitchesUnlessLunUsed() throws Exception {
		File functions = new File(StandIns.GADGET, "functions");
		open();
		option(0, 2);
		View v = shadowOf(dialog()).getView();
		((RadioButton) v.findViewById(R.id.ums)).setChecked(true);
		button(DialogInterface.BUTTON_POSITIVE);
		// The ums button writes "mass_storage,adb" to the gadget's functions file, and defecto
		// writes "mtp,adb".
		assertEquals("mass_storage,adb\n", read(functions));
		option(0, 2);
		((RadioButton) shadowOf(dialog()).getView().findViewById(R.id.defecto)).setChecked(true);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("mtp,adb\n", read(functions));

		ConfigImageSharer.shareImage(false, app, 0, file("f.img").getPath(), true, false, "f");
		option(0, 2);
		// When the LUN is in use, a toast shows instead of the chooser, so the latest dialog has
		// no custom view.
		assertEquals(app.getString(R.string.unshareimagefirst), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(dialog()).getView());
	}

	@Test
	public void cableAutoshareChoiceSharesOnPowerAndAutoUnshares() throws Exception {
		File img = file("c.img"), kept = file("k.img");
		configImage cable = add("cable", img.getPath(), KIND_FILE, RO, true);
		open();
		option(0, 1);
		// Entry 1 stores the cable record's id as the autoshare choice.
		item(1);
		assertEquals(cable.getId(), Preferences.getCableAutoshare());
		ConfigImageSharer.shareImage(false, app, 1, kept.getPath(), true, false, "kept");
		// Power connected shares the chosen record on LUN 0; power disconnected unshares only that
		// record and keeps the manual share on LUN 1.
		broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		assertEquals(img.getPath(), lun(0, "file"));
		broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertEquals("", lun(0, "file"));
		assertEquals(kept.getPath(), lun(1, "file"));
	}

	@Test
	public void dialogActivityShowsMessageAndTitleAndFinishes() {
		// The extras carry the message and the title resource, and the positive button ends the
		// activity.
		Intent i = DialogActivity.launchIntent(new Intent(app, DialogActivity.class), "p: broken\n", R.string.followingerrorsdetedted);
		DialogActivity a = Robolectric.buildActivity(DialogActivity.class, i).setup().get();
		assertEquals(app.getString(R.string.followingerrorsdetedted), shadowOf(dialog()).getTitle());
		assertEquals("p: broken\n", shadowOf(dialog()).getMessage());
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}
}
