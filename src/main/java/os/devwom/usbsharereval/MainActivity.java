/*
 * Shows one list: its first numLuns rows are the LUNs and the rows after them are the configured
 * images, rebuilt by updateContent. onResume starts a loop on the main handler that rebuilds the
 * list every second while isShowing() holds. A tap on a LUN row cancels an intermediate status,
 * unshares a used LUN, or picks a free LUN as usingLun. A tap on an image row shares that image on
 * usingLun, read-only unless its mode is RW.
 */
package os.devwom.usbsharereval;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import os.devwom.usbsharereval.databases.configImage;
import os.devwom.usbsharereval.databases.configImageDB;
import os.devwom.usbsharereval.sharer.AdvancedOptions;
import os.devwom.usbsharereval.sharer.ConfigImageSharer;
import os.devwom.usbsharereval.sharer.LunControler;
import os.devwom.usbsharereval.sharer.LunStatusControler;
import os.devwom.usbsharereval.sharer.sysManager;
import os.devwom.utils.AuxClass;

/**
 * The LUNs, then the configured images. Tapping an image shares it on the LUN to use.
 */
public class MainActivity extends AuxClass.ActivityL implements actionManager.ActionDoneListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * The refresh period, in milliseconds.
	 */
	private static final long REFRESH_MS= 1000;
	
	private final Handler handler= new Handler();
	/**
	 * Posts itself again only while the screen is showing, so the loop ends by itself and onResume
	 * restarts it.
	 */
	private final Runnable refresher= new Runnable() {
		public void run() {
			if (isShowing()) {
				updateContent();
				handler.postDelayed(this, REFRESH_MS);
			}
		}
	};
	private ArrayAdapter<String> adapter;
	private int numLuns;
	private configImage[] images= new configImage[0];
	/**
	 * The LUN that image taps share to; it starts at 0 and changes only when a free LUN row is
	 * tapped.
	 */
	private int usingLun= 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list= new ListView(this);
		adapter= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		setContentView(list);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Drops any pending post first, so that resuming twice doesn't run two loops.
		handler.removeCallbacks(refresher);
		refresher.run();
	}
	
	public void updateContent() {
		ArrayList<LunControler> luns= sysManager.getLuns();
		// numLuns and images are saved so onItemClick can map positions back; with 2 LUNs,
		// position 3 is images[1].
		numLuns= luns.size();
		images= configImageDB.getRecords(this);
		adapter.clear();
		for (int i= 0; i < numLuns; i++) {
			String image= luns.get(i).getSharedImage();
			String state;
			if (image != null) {
				state= image;
			} else if (LunStatusControler.isIntermediateStatus(i)) {
				state= getString(R.string.lunstatus, LunStatusControler.getText(i), LunStatusControler.getPercent(i));
			} else {
				state= getString(R.string.free);
			}
			// The usingLun row gets the lunrowusing string, and the other rows get lunrow.
			adapter.add(getString(i == usingLun ? R.string.lunrowusing : R.string.lunrow, i, state));
		}
		for (configImage image : images) {
			adapter.add(getString(R.string.imagerow, image.getName(), image.getEmulatedPath()));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < numLuns) {
			if (LunStatusControler.isIntermediateStatus(position)) {
				LunStatusControler.triggerCancel(position);
			} else if (sysManager.isLunUsed(position)) {
				ConfigImageSharer.unShare(this, position, false);
			} else {
				usingLun= position;
			}
		} else {
			// With numLuns 2, position 2 maps to images[0].
			configImage image= images[position - numLuns];
			ConfigImageSharer.shareConfigImage(this, this, image, usingLun, false,
					image.getShareMode() != configImage.ShareMode.RW, -1, -1, null);
		}
		updateContent();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position >= numLuns) {
			// Image rows return false, so the long press is not consumed there.
			return false;
		}
		new AdvancedOptions(this, position).show();
		return true;
	}
}
