/*
 * SQLite helper for configimages.db, version 1, with an images table and a folders table linked by
 * image_id. getRecords reads every image row in id order and, for KIND_MULTIDIR rows only, runs a
 * second query for that id's folders. It builds configImage objects from the columns and closes
 * its cursors and the helper in finally blocks.
 */
package os.devwom.usbsharereval.databases;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The configured images. A multi-folder record keeps its folders in a table of their own.
 */
public class configImageDB extends SQLiteOpenHelper {
	public static final String TABLE_IMAGES = "images";
	public static final String TABLE_FOLDERS = "multidir_folders";
	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String PATH = "path";
	public static final String KIND = "kind";
	public static final String SHARE_MODE = "share_mode";
	public static final String AUTO_UNSHARE = "auto_unshare";
	public static final String ENCRYPTED_PARTITIONED = "encrypted_partitioned";
	public static final String IMAGE_ID = "image_id";
	public static final String FOLDER = "folder";
	
	public configImageDB(Context ctx) {
		super(ctx, "configimages.db", null, 1);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Ids autoincrement; share_mode holds the ShareMode ordinal, the flags hold integers where
		// any nonzero value reads as true, and path may be null.
		db.execSQL("CREATE TABLE " + TABLE_IMAGES + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			   + NAME + " TEXT NOT NULL, " + PATH + " TEXT, " + KIND + " INTEGER NOT NULL, "
			   + SHARE_MODE + " INTEGER NOT NULL, " + AUTO_UNSHARE + " INTEGER NOT NULL, "
			   + ENCRYPTED_PARTITIONED + " INTEGER NOT NULL)");
		// No key or index: folders belong to an image only through a matching image_id.
		db.execSQL("CREATE TABLE " + TABLE_FOLDERS + " (" + IMAGE_ID + " INTEGER NOT NULL, "
			   + FOLDER + " TEXT NOT NULL)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// one version so far
	}
	
	/**
	 * Gives an empty array when there are no rows.
	 */
	public static configImage[] getRecords(Context ctx) {
		ArrayList<configImage> records = new ArrayList<configImage>();
		configImageDB helper = new configImageDB(ctx);
		SQLiteDatabase db = helper.getReadableDatabase();
		try {
			// This column order fixes indices 0 to 6 in the getters below, so the two must change
			// together.
			Cursor c = db.query(TABLE_IMAGES, new String[] { ID, NAME, PATH, KIND, SHARE_MODE,
							AUTO_UNSHARE, ENCRYPTED_PARTITIONED }, null, null, null, null, ID);
			try {
				while (c.moveToNext()) {
					long id = c.getLong(0);
					String[] folders = null;
					// Only multi-folder records get folders; the others keep null.
					if (c.getInt(3) == configImage.KIND_MULTIDIR) {
						ArrayList<String> f = new ArrayList<String>();
						Cursor fc = db.query(TABLE_FOLDERS, new String[] { FOLDER }, IMAGE_ID + " = ?",
								     new String[] { String.valueOf(id) }, null, null, null);
						while (fc.moveToNext()) {
							f.add(fc.getString(0));
						}
						fc.close();
						folders = f.toArray(new String[f.size()]);
					}
					// Column 4 indexes ShareMode.values(), so 0 is RO and 1 is RW; any other value
					// throws ArrayIndexOutOfBoundsException.
					records.add(new configImage(id, c.getString(1), c.getString(2), c.getInt(3),
								    configImage.ShareMode.values()[c.getInt(4)],
								    c.getInt(5) != 0, c.getInt(6) != 0, folders));
				}
			} finally {
				c.close();
			}
		} finally {
			// Closing the helper also closes the database it opened.
			helper.close();
		}
		return records.toArray(new configImage[records.size()]);
	}
}
