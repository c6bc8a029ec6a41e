package os.devwom.usbsharereval.sharer;

import android.content.Context;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import os.devwom.usbsharereval.R;
import os.devwom.usbsharereval.USApp;
import os.devwom.usbsharereval.kerneldrivers.KernelDriver;
import os.devwom.utils.Commands;
import os.devwom.utils.DevelOptions;
import os.devwom.utils.Fileroot;
import os.devwom.utils.Misc;

/** This class encapsulates
 * the code to create a virtual image of type vvfat.
 *
 * */
class FolderImageCreator {
    private static final String LOG_TAG = FolderImageCreator.class.getName();
	
    /* Creates a fifo and launches a thread that reads it, monitoring results
       and errors, while the vvfat image file is created. The size is written
       first to the fifo, then lines are read back from it, like:
       <ul> 
       <li> DUNF: Num Files
       <li> CREATED
       <li> ERROR: error processing
       <li> PERROR: error execution
       </ul>
    */
    static void createShareFolderImage(final Context ctx, final boolean autoUnshare,
				       final int nLun, final String folder, final boolean ro, 
				       final boolean force, final boolean sharePartitioned, 
				       final boolean shareAsCD, final long size,final long numFiles
				       ,final String configName) {

        if (sysManager.isLunUsed(nLun)) { //unprobable by race conditions
            Toast.makeText(ctx,R.string.usboccupied, Toast.LENGTH_LONG).show();
            return;
        }
    // Runs on its own thread because creation blocks on the fifo and on callable.wait().
    final Thread t = new Thread("Share Thread") {  public void run() {
	    Thread.yield();
	    final FolderSharerControler callable = new FolderSharerControler(numFiles,autoUnshare,nLun,ro,force);
	    final boolean useFuse = KernelDriver.hasFUSERunning();
	    String imageName = null;
	    if (!useFuse) {
		// Only the FUSE path is implemented. Without it the share thread ends with this exception.
		throw new RuntimeException("UX");
	    }
	    Thread thd = new Thread("Pipe Reader") {
		    public void run() {
			FileInputStream fstream = null;
			DataInputStream in = null;
			try {
			    String name;
			    int ret;
			    name = KernelDriver.getPipeName(folder);
			    ret= Commands.createfifo(name, 0666);
			    if (ret != 0) {
				throw new RuntimeException("UX errno="+ret);
			    }
			    // Open the fifo
			    FileOutputStream oStream = new FileOutputStream(name);
			    byte[] buff = new byte[8];
			    // The size goes first, as 8 big-endian bytes, and is -1 when unknown. For example,
			    // 4096 is sent as 00 00 00 00 00 00 10 00.
			    Misc.putBigEndianLong(buff, 0, size);
			    try {
				oStream.write(buff);
			    } finally {
				try {
				    oStream.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			    }
			    // Create our DataInputStream and FileInputStream objects.  We use a DataInputStream because it has
			    // the readLine() method that we want to use.
			    fstream = new FileInputStream(name);
			    in = new DataInputStream(fstream);
			    String line = null;
			    //Read File Line By Line
			    while ((line = in.readLine()) != null) {
				if(callable.isCancelled()) {
				    break;
				}
				callable.onLine(line);
			    }
			    in.close();
			    in = null;
			    fstream.close();
			    fstream = null;
			} catch (Exception e) {//Catch exception if any
			    e.printStackTrace();
			    if (in != null) {
				try {
				    in.close();
				} catch (IOException e2) {
				    e2.printStackTrace();
				}
				in = null;
			    }
			    if (fstream != null) {
				try {
				    fstream.close();
				} catch (IOException e1) {
				    e1.printStackTrace();
				}
				fstream = null;
			    }
			    // IOExceptions only end the reading. Any other exception is rethrown, after
			    // onFinished has woken the creator.
			    if (!(e instanceof IOException)) {
				callable.onFinished(ctx);
				throw new RuntimeException(e);
			    }
			}
			// Wakes the creator even if "CREATED" never arrives.
			callable.onFinished(ctx);
		    }
		};
	    Exception excep= null;
	    // The monitor is held until wait(), so a notifyAll from the reader cannot happen before
	    // the creator waits.
	    synchronized(callable) { //In order to stablish order
		thd.start();
		Thread.yield();
		String frameText = null;
		callable.onStart(configName);
		int i = 0;
		// Wait until the pipe reader blocks opening the fifo
		for (i=0;i<100;i++) {
		    // Opening a FIFO for writing blocks until a reader opens it. A native open frame on
		    // the reader shows it is ready. The loop tries up to 100 × 100 ms, about 10 s.
		    if (thd.isAlive() && thd.getStackTrace().length > 0) {
			StackTraceElement frame = thd.getStackTrace()[0];
			if (frame != null) {
			    frameText = frame.toString().toLowerCase();
			    if (frame != null && frameText.contains("native") && frameText.contains("open")) {
				break;
			    }
			}
		    }
		        USApp.sleep(100);
		    
		}
		if (i >= 100) {
		    throw new RuntimeException("No listen pipe " + frameText
					       +" ppsize=" +thd.getStackTrace().length);
		}
		try {
		    Thread.sleep(100); //hope no more...
		} catch (InterruptedException e4) {  }
		try {
		    File vvfat = new File(KernelDriver.getVvfatName(folder));
		    // vvfat flags: 0x100 base, 0x80 read-write, 0x40 partitioned, 0x200 CD
		    int flags = 0x100;
		    if (! ro) {
			flags |= 0x80;
		    }
		    if (sharePartitioned) {
			flags |= 0x40;
		    }
		    if (shareAsCD) {
			flags |= 0x200;
		    }
		    String path = vvfat.getAbsolutePath();
		    // Any old image is removed first. The path is escaped for the shell.
		    Fileroot.run("rm -f " + Fileroot.validNameForShell(path));
		    int res = Commands.createEmptyFile(path,flags);
		    if (res != 0) {
			throw new IOException("Unable create empty file "
					      + "X" + path + "X errno=" +res);
		    }
		    imageName = vvfat.getAbsolutePath();
		} catch (IOException e) {
		    DevelOptions.l(LOG_TAG,os.devwom.smbrowserlibrary.utils.Misc.getExceptionStackTraceToString(e));
		    e.printStackTrace();
		    excep = e;
		    try {
			Thread.sleep(100);
		    } catch (InterruptedException e3) {

		    }
		}
		try {
		    callable.wait();
		} catch (InterruptedException e1) {
		    e1.printStackTrace();
		}
	    }
	    // A missing image is only fatal when it was neither cancelled nor reported with errors. An
	    // image that exists but was cancelled is deleted.
	    if (imageName == null) {
		if (! callable.isCancelled() && ! callable.hasErrors()) {
		    throw new RuntimeException("Image still null", excep);
		}
	    } else if (callable.isCancelled()) {
		Fileroot.run("rm -f " + Fileroot.validNameForShell(imageName));
		imageName = null;
	    }
	    callable.onCreated(ctx,imageName);
	} };
    t.start();
    return;
    }

}
