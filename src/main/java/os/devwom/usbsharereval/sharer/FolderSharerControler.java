/*
 * Follows the building of a folder image through the lines its builder reports, then shares the
 * finished image. The expected order is onStart, which sets the LUN status to computing size, then
 * onLine for each line, then onFinished, then onCreated with the image path or null. The object's
 * own monitor is notified on a "CREATED" line and in onFinished, which wakes any thread waiting on
 * it. "ERROR: " lines are collected and shown if creation fails, while "PERROR: " lines are shown
 * once reading finishes.
 */
package os.devwom.usbsharereval.sharer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;

import os.devwom.usbsharereval.R;
import os.devwom.usbsharereval.USApp;
import os.devwom.usbsharereval.kerneldrivers.KernelDriver;
import os.devwom.widget.DialogActivity;

public class FolderSharerControler {
	/**
	 * Fixed at construction; while it is false, isCancelled always returns false.
	 */
	private final boolean isCancelable = KernelDriver.hasFUSERunning();
	private long processed = 0;
	/**
	 * Stays true until a DUNF total arrives, and from then on each line counts as one processed
	 * file.
	 */
	private boolean computingDu = true;
	private long total = 0;
	private String configName;
	private ArrayList <String> errors;
	private ArrayList <String> processing_errors;
	/**
	 * The last whole percent sent to the status, used to skip redundant updates.
	 */
	private int processed100 = 0;
	private boolean isCanceled = false;
	private final long numFiles;
	private final boolean force;
	private final int nLun;
	private final boolean autoUnshare;
	private final boolean ro;

	FolderSharerControler(long numFiles, boolean autoUnshare, int nLun, boolean ro, boolean force) {
		this.numFiles = numFiles;
		this.force = force;
		this.nLun = nLun;
		this.autoUnshare = autoUnshare;
		this.ro = ro;
	}
	
	void onStart(String configName) {
		this.configName =configName;
		LunStatusControler.setLunStatus_COMPUTING_FOLDER_SIZE(this.nLun, configName);
	}
	/**
	 * ERROR lines are recorded before any rewriting, so they are kept even during the size phase.
	 */
	public void onLine(String v) {
		if (v.startsWith("ERROR: ")) {
			errors = handleError("ERROR: ", v,errors);
		}
		if (computingDu) {
			// When the file count is already known, the first line is replaced by a synthetic
			// total and counted. With numFiles 40, the status becomes "name: 1/40" right away.
			if (this.numFiles >= 0) {
				v = "DUNF:\t"+this.numFiles;
				processed++;
			}
			// The line is split at its first tab only. A line without a tab yields one element and
			// is ignored here.
			String[] data = v.split("\t", 2);
			if (data[0].equals("DUNF:")) {
				total = Long.parseLong(data[1]);
				computingDu = false;
				processed100 = 0;
				LunStatusControler.setLunStatus_CREATING_FOLDER_IMAGE(this.nLun,100,0,
										    this.configName + ": " +
										    processed + "/" + total);
			}
		} else {
			processed += 1;
			if (total > 0) {
				// For example, with total 200 and processed 50, percent is 25. Status is updated
				// only when the whole percent changes.
				long cien = processed * 100;
				int percent = (int) (cien/ total);
				if (percent != processed100) {
					processed100 = percent;
					LunStatusControler.setLunStatus_CREATING_FOLDER_IMAGE(this.nLun,100,processed100,
											    this.configName + ": " +
											    processed + "/" + total);
				}
			}
		}
		if (v.startsWith("PERROR: ")) {
			this.processing_errors = handleError("PERROR: ", v,processing_errors);
			
		} else if (v.equals("CREATED")) {
			synchronized(this) {
				this.notifyAll();
			}
		}
	}
	/**
	 * Takes the text after the tag and rebuilds bytes from its chars, one per char, then decodes
	 * them as UTF-8. On any failure it keeps the raw text. The list is created lazily, so callers
	 * must keep the list that is returned.
	 */
	private ArrayList<String> handleError(String tag, String v, ArrayList<String> errors) {
		if (errors == null) {
			errors = new ArrayList<String>();
		}
		String err;
		try {
			char[] tc = v.substring(tag.length()).toCharArray();
			byte[] utf8 = new byte[tc.length];
			for (int i = 0; i < utf8.length; i++) {
				utf8[i] = (byte) tc[i];
			}
			err = new String(utf8, "utf-8");
		} catch(Exception e) {
			err = v.substring(tag.length());
		}
		errors.add(err);
		return errors;
	}
	/**
	 * A null image resets the LUN to unused. The failure toast and error dialog are skipped if the
	 * user cancelled. The dialog is posted to the main looper because this runs on a worker
	 * thread. On success, the errors are stored in the status and the image is shared through the
	 * application context.
	 */
	final void onCreated(final Context ctx, final String imageFile) {
		boolean wasCancelled = this.isCancelled();
		if (imageFile == null) {
			if (! wasCancelled) {
				USApp.toastShowInMain(R.string.unablecreatevirtualimage, Toast.LENGTH_LONG);
				if (hasErrors()) {
					Handler mHandler = new Handler(Looper.getMainLooper());
					mHandler.post(new Runnable() {
							public void run() {
								showErrors(ctx,errors);
							}
						}); 
				}
			}
			LunStatusControler.setLunStatus_UNUSED(nLun);
			return;
		} else {
			LunStatusControler.setLunStatus_CREATED_FOLDER_IMAGE(this.nLun,errors, this.configName);
		}
		SharerFactory.shareImage(this.autoUnshare,USApp.getContext(),nLun,imageFile,ro,force,this.configName);
	}
	/**
	 * Notifies even when processing errors exist, so a thread waiting on this controller is
	 * released.
	 */
	final void onFinished(final Context ctx) {
		if (this.processing_errors != null) {
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable() {
					public void run() {
						showErrors(ctx,processing_errors);
					}
				});
		}
		synchronized(this) {
			this.notifyAll();
		}
	}
	/**
	 * Polls the status controller until a cancel is seen, and after that it stays cancelled.
	 */
	public boolean isCancelled() {
		if (! isCancelable) {
			return false;
		}
		if (! this.isCanceled) {
			this.isCanceled = LunStatusControler.getTriggeredCancel(nLun);
		}
		return this.isCanceled;
	}
	public boolean hasErrors()  {
		return this.errors != null &&  this.errors.size() > 0;
	}
	public static void showErrors(Context ctx, ArrayList<String> errors) {
		StringBuilder msg = new StringBuilder();
		for (int i = 0; i < errors.size(); i++) {
			msg.append(errors.get(i));
			msg.append('\n');
		}
		Intent i = new Intent(ctx,DialogActivity.class);
		// A new-task flag is needed because ctx need not be an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i = DialogActivity.launchIntent(i,msg.toString(),R.string.followingerrorsdetedted);
		ctx.startActivity(i);
	}
}
