/*
 * Routes a request to share a saved configuration on a numbered LUN into one of three paths: a
 * folder built into a virtual image, a multi-folder set first assembled into one folder, or an
 * image file handed to SharerFactory. Broadcast intents with a file or multidir scheme pick the
 * configuration by comparing their normalized URI path with each record's emulated path, then
 * reuse the same share and unshare methods. Before sharing, the LUN must be free and the VFolder
 * driver ensured. Folder sharing may stop to ask the user for RW confirmation or an emulation
 * type, and it resumes by calling itself again with the answer.
 */
package os.devwom.usbsharereval.sharer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import os.devwom.smbrowserlibrary.utils.SMsg;
import os.devwom.usbsharereval.Preferences;
import os.devwom.usbsharereval.R;
import os.devwom.usbsharereval.USApp;
import os.devwom.usbsharereval.actionManager;
import os.devwom.usbsharereval.databases.configImage;
import os.devwom.usbsharereval.databases.configImageDB;
import os.devwom.usbsharereval.dialogs.QuickLunKindDialog;
import os.devwom.usbsharereval.kerneldrivers.KernelDriver;
import os.devwom.utils.AuxClass;
import os.devwom.utils.Fileroot;

public class ConfigImageSharer {
	public static final String INTENT_SHARE = "os.devwom.usbsharereval.sharer.ACTION_SHARE";
	public static final String INTENT_UNSHARE = "os.devwom.usbsharereval.sharer.ACTION_UNSHARE";

	/**
	 * Returns silently when the driver is absent; otherwise takes the same path as the Context
	 * overload, which ensures the driver once more.
	 */
	public static void shareConfigImage(final AuxClass.ActivityL ac, final actionManager.ActionDoneListener lst,
					    final configImage Image,final int nLun, final boolean force_share, final boolean ro, final long sizeRec, long numFilesRec, String pass){
		if (!KernelDriver.hasVFolderDriver(ac)) {
			return;
		}
		shareConfigImage((Context) ac, lst, Image, nLun, force_share, ro, sizeRec,
				 numFilesRec, pass);
	}
	/**
	 * Checks, in order, that the LUN is free and that the driver can be ensured. pass reaches only
	 * the image-file branch, while sizeRec and numFilesRec reach only the folder branches. A
	 * directory share always starts with showExperimental true, so an RW folder share from a
	 * non-Activity context ends with a toast.
	 */
	public static void shareConfigImage(final Context ac, final actionManager.ActionDoneListener lst,
					    final configImage Image,final int nLun, final boolean force_share, final boolean ro, final long sizeRec, long numFilesRec, String pass) {
		if (isUsed(nLun)) {
			return;
		}
		if (!KernelDriver.ensureVFolderDriver(ac)) {
			return;
		}
		// isDirectory is tested before isMultiDir, so a record reporting both is shared as a plain
		// folder.
		if (Image.isDirectory()) {
			shareFolder(ac, lst, Image.getAutoUnshare(), nLun, Image.getUnEmulatedPath(), ro,
				    force_share, Image.getEncryptedPartitionedShare(),
				    Preferences.getEmulationType(nLun),sizeRec, numFilesRec,Image.getName(),true);
		} else if (Image.isMultiDir()) {
			shareMultiFolder(ac, lst, nLun, Image, ro, force_share,sizeRec, numFilesRec,Image.getName());
		} else {
			SharerFactory.shareImage(Image.getAutoUnshare(), ac, nLun, Image.getUnEmulatedPath(),
						 ro, force_share, pass, Image.getName());
		}
	}
	private final static String MULTIDIR_SCHEME = "multidir";
	public static void shareBroadcastIntent(final Context ctx, final Intent intent) {
		final String _TAG = "UsbShare Broadcast";
		final configImage[] images = configImageDB.getRecords(USApp.getContext());
		// A missing "device" extra means LUN 0. An extra that getIntExtra cannot read yields -1,
		// which the range check rejects.
		int nlun = 0;
		if (intent.hasExtra("device")) {
			nlun = intent.getIntExtra("device", -1);
		}
		ArrayList<LunControler> luns = sysManager.getLuns();
		// With two LUNs only 0 and 1 pass, and 2 is logged as "Invalid device 2 max=1".
		if (nlun >= luns.size() || nlun < 0) {
			SMsg.e(_TAG, "Invalid device " + nlun + " max=" + (luns.size() - 1));
			return;
		}
		// An occupied LUN is refused before the scheme is even looked at.
		if (luns.get(nlun).getSharedImage() != null) {
			SMsg.e(_TAG, ctx.getString(R.string.deviceoccupied, nlun));	
			USApp.toastShowInMain(ctx.getString(R.string.deviceoccupied, nlun), Toast.LENGTH_SHORT);
			return;
		}
		String scheme = intent.getScheme();
		if (scheme == null || !(scheme.equals("file") || scheme.equals(MULTIDIR_SCHEME))) {
			SMsg.e(_TAG, "Invalid scheme " + scheme + " allowed file or "+MULTIDIR_SCHEME);
			return;
		}
		boolean isMultidir = scheme.equals(MULTIDIR_SCHEME);
		String path = intent.getData().getPath();
		String p = path;
		// Collapses runs of slashes until nothing changes: "/a///b" becomes "/a//b" and then
		// "/a/b".
		do {
			path = p;
			p = path.replaceAll("//", "/");
		} while (!p.equals(path));
		if (isMultidir) {
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			SMsg.d(_TAG, "To share multidir " + path + " using device " + nlun);
		} else {
			SMsg.d(_TAG, "To share path " + path + " using device " + nlun);
		}
		// The first record whose kind matches the scheme and whose emulated path matches wins. It
		// is shared forced, with unknown size and file count (-1) and no password.
		for (int j = 0; j < images.length; j++) {
			if (isMultidir == images[j].isMultiDir() && images[j].getEmulatedPath().equals(path)) {
				SMsg.d(_TAG, ctx.getString(R.string.autosharing, images[j].getName()));
				USApp.toastShowInMain(ctx.getString(R.string.autosharing, images[j].getName()), Toast.LENGTH_SHORT);
				// Any share mode other than RW is shared read-only.
				boolean ro = images[j].getShareMode() != configImage.ShareMode.RW;
				shareConfigImage(ctx, null, images[j], nlun, true, ro,-1,-1,null);
				return;
			}
		}
		// With no match, every record is logged in the URI form an intent would need in order to
		// select it.
		SMsg.d(_TAG, "Image to share not found\nAvailable data intent:");
		for (int j = 0; j < images.length; j++) {
			if (images[j].isMultiDir()) {
				SMsg.d(_TAG, "multidir:///" + images[j].getEmulatedPath());
			} else {
				SMsg.d(_TAG,"file://" + images[j].getEmulatedPath());
			}
		}
	}
	/**
	 * Uses the same scheme check and path normalization as sharing, but it takes no device extra.
	 * The LUN comes from the matched record, and a negative value means the record is not shared.
	 * The unshare is always forced.
	 */
	public static void unshareBroadcastIntent(final Context ctx, final Intent intent) {
		final String _TAG = "UsbUnSharer Broadcast";
		final configImage[] images = configImageDB.getRecords(USApp.getContext());
		String scheme = intent.getScheme();
		if (scheme == null || !(scheme.equals("file") || scheme.equals(MULTIDIR_SCHEME))) {
			SMsg.e(_TAG, "Invalid scheme " + scheme + " allowed file or multidir");
			return;
		}
		boolean isMultidir = scheme.equals(MULTIDIR_SCHEME);
		String path = intent.getData().getPath();
		String p = path;
		do {
			path = p;
			p = path.replaceAll("//", "/");
		} while (!p.equals(path));
		if (isMultidir) {
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			SMsg.d(_TAG, "To unshare multidir " + path);
		} else {
			SMsg.d(_TAG, "To unshare path " + path);
		}
		for (int j = 0; j < images.length; j++) {
			if (isMultidir == images[j].isMultiDir() && images[j].getEmulatedPath().equals(path)) {
				int nLun = images[j].getSharerImage();
				if (nLun < 0) {
					SMsg.d(_TAG, ctx.getString(R.string.notshared, images[j].getName()));
					USApp.toastShowInMain(ctx.getString(R.string.notshared, images[j].getName()), Toast.LENGTH_SHORT);
					return;
				}
				SMsg.d(_TAG, "To unshare device " + nLun);
				unShare(ctx, nLun, true); 
				SMsg.d(_TAG, ctx.getString(R.string.autounsharing, images[j].getName()));
				USApp.toastShowInMain(ctx.getString(R.string.autounsharing, images[j].getName()), Toast.LENGTH_SHORT);
					return;
			}
		}
		SMsg.d(_TAG, "Image to unshare not found\nAvailable data intent:");
		for (int j = 0; j < images.length; j++) {
			if (images[j].isMultiDir()) {
				SMsg.d(_TAG, "multidir:///" + images[j].getEmulatedPath());
			} else {
				SMsg.d(_TAG,"file://" + images[j].getEmulatedPath());
			}

		}
	}
	/**
	 * When the share is RW and showExperimental is set, it only opens a confirmation dialog and
	 * returns. Choosing RW calls again with showExperimental false so the dialog is skipped, and
	 * choosing RO calls again read-only. An unset emulation type likewise asks for one and calls
	 * again. Only when both are settled does it build the image.
	 */
	private static void shareFolder(final Context ac, final actionManager.ActionDoneListener lst,
					final boolean autoUnshare,
					final int nLun, final String folderR, final boolean ro,
					final boolean force, final boolean doSharePartitioned,
					final int emulationType,final long sizeRec, final long numFilesRec, final String configName,
					final boolean showExperimental) {
			if (!KernelDriver.ensureVFolderDriver(ac)) {
				return;
			}
			if (showExperimental && !ro) {
				// A dialog needs an Activity, so an automatic RW share from another context is
				// refused instead.
				if (!(ac instanceof Activity)) {
					USApp.toastShowInMain(ac.getString(R.string.rwunableshareautomatically),
							      Toast.LENGTH_LONG);
					return;
				}
				{
					AlertDialog.Builder dlg = new AlertDialog.Builder(ac);
					dlg.setTitle(R.string.danger);
					dlg.setMessage(ac.getString(R.string.rw_experimental));
					DialogInterface.OnClickListener accion = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int which ){
							switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								shareFolder(ac, lst, autoUnshare, 
									    nLun, folderR, false/*RW*/, 
									    force, doSharePartitioned,
									    emulationType, sizeRec, numFilesRec,configName,false);
								return;
							case DialogInterface.BUTTON_NEUTRAL:
								shareFolder(ac, lst, autoUnshare, 
									    nLun, folderR, true/*RO*/, 
									    force, doSharePartitioned,
									    emulationType, sizeRec, numFilesRec,configName,true);
								return;
							case DialogInterface.BUTTON_NEGATIVE:
								return;
							}
						}
					};
					dlg.setPositiveButton(ac.getString(R.string.share)
							      + " " +ac.getString(R.string.rw), accion);
					// Cancel has no listener and just dismisses the dialog.
					dlg.setNegativeButton(R.string.cancel, null);
					dlg.setNeutralButton(ac.getString(R.string.share)
							      + " " +ac.getString(R.string.ro), accion);
					dlg.show();
				}
				return;
			}
			// The configured path is mapped through sysManager before it is handed to the image
			// creator.
			final String folder = sysManager.getUnemulatedPath(folderR);
			long size,numFiles;
			// Size and file count travel as a pair. If either is negative, both become -1; for
			// example, 4096 with -1 gives -1 and -1.
			if (sizeRec < 0 || numFilesRec < 0) {
				size = -1;
				numFiles = -1;
			} else {
				size = sizeRec;
				numFiles = numFilesRec;
			}
			// The LUN is checked again because dialogs may have delayed this call since the first
			// check.
			if (isUsed(nLun)) {
				return;
			}
			if (emulationType <= 0) { // unconfigured
				if (!(ac instanceof Activity)) {
					// The LUN number is added to the message only when more than one LUN exists.
					USApp.toastShowInMain(ac.getString(R.string.deviceunconfiguredautoshare, (sysManager.getLuns().size() > 1) ? " " + nLun : ""), Toast.LENGTH_LONG);
					return;
				}
				// Final copies are needed for capture by the anonymous callback.
				final long fSize = size, fNumFiles = numFiles;
				new QuickLunKindDialog(ac, false, nLun, new QuickLunKindDialog.OnOk() {
						public void onOk(int emulationT) {
							shareFolder(ac, lst, autoUnshare, 
								    nLun, folderR, ro, 
								    force, doSharePartitioned,
								    emulationT, fSize, fNumFiles,configName,showExperimental);
							// After the chosen type is applied, the listener is told to refresh
							// its content.
							if (lst != null) {
								lst.updateContent();
							}
						}
					}).show();
				return;
			}
			// 1: CD-ROM emulation, 2: CD-ROM emulation with 512 byte sectors
			final boolean shareAsCD =  (emulationType == 1);
			final boolean shareAsCD512 =  (emulationType == 2);
			// Partitioning applies only to non-CD emulation. A partitioned request with a CD type
			// still shares, unpartitioned, after a toast.
			final boolean sharePartitioned = !shareAsCD && ! shareAsCD512 && doSharePartitioned;
			if (doSharePartitioned && (shareAsCD || shareAsCD512)) {
				USApp.toastShowInMain(R.string.cdnopartition, Toast.LENGTH_LONG);
			}
                        FolderImageCreator.createShareFolderImage(ac, autoUnshare,nLun ,folder,ro
				, force, sharePartitioned, shareAsCD,size, numFiles,configName);
	}
	/**
	 * Assembles the configuration's folders into one folder for the LUN and stops if none is
	 * returned. It then shares that folder's real path using the record's auto-unshare and
	 * partition settings and the LUN's emulation type.
	 */
	private static void shareMultiFolder(final Context ac, final actionManager.ActionDoneListener lst,
					     final int nLun, final configImage image,
					     final boolean ro, final boolean force, final long size,
					     long numFiles,final String configName) {

		if (!KernelDriver.ensureVFolderDriver(ac)) {
			return;
		}
		if (isUsed(nLun)) {
			return;
		}
		Fileroot folderFile = sysManager.createMultiFolderFolder(ac, nLun, image, ro, force);
		if (folderFile == null) {
			return;
		}
		shareFolder(ac, lst, image.getAutoUnshare(), nLun, folderFile.getRealPath(), ro, force, 
			    image.getEncryptedPartitionedShare(), Preferences.getEmulationType(nLun),size,
			    numFiles,configName,true);
	}
	/**
	 * A LUN counts as used if either sysManager or the status controller says so. The toast is
	 * shown here, so callers just return.
	 */
	private static boolean isUsed(int nLun){
		if(sysManager.isLunUsed(nLun)|| LunStatusControler.isUsed(nLun)) {
			USApp.toastShowInMain(R.string.usboccupied, Toast.LENGTH_SHORT);
			return true;
		}
		return false;
	}
	/**
	 * Checks only that the LUN is free and does no driver check, unlike the config-image path.
	 */
	public static void shareImage(boolean autoUnshare, Context ctx, int lun, String image, boolean ro, boolean force, String configName) {
		if (isUsed(lun)) {
			return;
		}
		SharerFactory.shareImage(autoUnshare, ctx, lun, image, ro, force, configName);
	}
	public static void unShare(final Context ctx, final int lun, boolean force) {
		SharerFactory.unShare(ctx, lun, force);
	}
	public static final void forceExecuteUnshare(final Context ctx, final int nLun, final String imageFile) {
		SharerFactory.forceExecuteUnshare(ctx, nLun, imageFile);
	}
	/**
	 * i follows the position in the LUN list, so it serves as the LUN number. Only LUNs reporting
	 * use are unshared.
	 */
	public static void unShareAll(final Context ctx, boolean force) {
		int i = 0;
		for (LunControler c : sysManager.getLuns()) {
			if (c.isUsed()) {
				unShare(ctx, i, force);
			}
			i++;
		}
	}
	public static void unShare(final Context ctx, final String unshareImage, boolean force) {
		SharerFactory.unShare(ctx, unshareImage, force);
	}
	
	/**
	 * A LUN is between states if either status controller says so.
	 */
	public static boolean isIntermediateStatus(int nLun) {
		return UMSStatusControler.isIntermediateStatus(nLun)
			|| LunStatusControler.isIntermediateStatus(nLun);
	}
}
