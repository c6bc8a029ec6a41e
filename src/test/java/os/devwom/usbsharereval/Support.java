/*
 * Static helpers shared by the app's tests. add writes a record straight into configImageDB's
 * tables and returns it as getRecords builds it; file makes files under the app's files folder;
 * lun and read read text files. broadcast sends intents to the manifest receivers, and waitFor
 * polls a condition while running the main looper.
 */
package os.devwom.usbsharereval;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import os.devwom.usbsharereval.databases.configImage;
import os.devwom.usbsharereval.databases.configImageDB;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Records, LUN files and waiting, for the app's tests. */
public class Support {
	/**
	 * Inserts the image row with the share mode as its ordinal and autoUnshare as 1 or 0, then one
	 * folders row per folder linked by the new id; with no folders only the image row is written.
	 */
	public static configImage add(String name, String path, int kind, configImage.ShareMode mode, boolean autoUnshare, String... folders) {
		configImageDB helper = new configImageDB(RuntimeEnvironment.getApplication());
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = new ContentValues();
		v.put(configImageDB.NAME, name);
		v.put(configImageDB.PATH, path);
		v.put(configImageDB.KIND, kind);
		v.put(configImageDB.SHARE_MODE, mode.ordinal());
		v.put(configImageDB.AUTO_UNSHARE, autoUnshare ? 1 : 0);
		v.put(configImageDB.ENCRYPTED_PARTITIONED, 0);
		long id = db.insert(configImageDB.TABLE_IMAGES, null, v);
		for (String f : folders) {
			ContentValues fv = new ContentValues();
			fv.put(configImageDB.IMAGE_ID, id);
			fv.put(configImageDB.FOLDER, f);
			db.insert(configImageDB.TABLE_FOLDERS, null, fv);
		}
		helper.close();
		// Reads the record back through the app's own loader; if insert failed it returned -1, no
		// record matches, and the AssertionError below is thrown.
		for (configImage c : configImageDB.getRecords(RuntimeEnvironment.getApplication()))
			if (c.getId() == id)
				return c;
		throw new AssertionError("not stored");
	}

	/** A file under the app's files folder, made with its parents. */
	public static File file(String path) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
		f.getParentFile().mkdirs();
		// createNewFile leaves an existing file untouched, so file("x/a").getParentFile() gives a
		// folder that holds one empty file "a".
		f.createNewFile();
		return f;
	}

	public static String lun(int n, String name) throws Exception {
		// For example, lun(1, "file") reads GADGET/f_mass_storage/lun1/file; trim drops the
		// newline, so a free LUN reads "".
		return read(new File(StandIns.GADGET, "f_mass_storage/lun" + n + "/" + name)).trim();
	}

	public static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Delivers the broadcast to each receiver that the manifest's filters give for it, as the
	 * system does. (Robolectric's sendBroadcast drops the filters' data schemes.)
	 */
	public static void broadcast(Intent intent) throws Exception {
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0))
			((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(RuntimeEnvironment.getApplication(), intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 400 rounds of 50 ms give the 20 s limit; the condition is checked before each sleep, so
		// one that already holds returns without waiting.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// One last idle lets work posted in the final round count before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.call());
	}
}
