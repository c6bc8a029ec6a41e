/*
 * Builds the advanced-options menu for one LUN: set its read-only mode, configure cable autoshare
 * and, on Android 4.0 and later, switch the default USB function. onClick receives the choice by
 * position, so the order in which the constructor fills items must match its cases.
 */
package os.devwom.usbsharereval.sharer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import os.devwom.usbsharereval.R;
import os.devwom.utils.CableAutoshare;

public class AdvancedOptions extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	@SuppressWarnings("unused")
	private static String LOG_TAG= AdvancedOptions.class.getName();
	/**
	 * Number of entries present on every API level; a third entry is added on ICE_CREAM_SANDWICH
	 * and later.
	 */
	private static int COMMON_OPTIONS= 2; 
	
	private final String[] items;
	private final Activity ac;
	private final int usingLun;
	
	
	
	public AdvancedOptions(Activity ac, int usingLun) {
		super(ac);
		
		this.ac= ac;
		this.usingLun= usingLun;
		int n= 0;
		items= new String[COMMON_OPTIONS + (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 0 : 1)];
		items[n++]= ac.getString(R.string.setlunshare, usingLun);
		items[n++]= ac.getString(R.string.configcableautoshare, usingLun);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			items[n++]= ac.getString(R.string.switchdefaultums);
		}
		
		boolean[] enabled= new boolean[items.length];
		for (int i= 1; i < enabled.length; i++) {
			enabled[i]= true;
		}
		// Only the first entry can be disabled: the read-only setting is greyed out while the LUN
		// is in use.
		enabled[0]= !sysManager.isLunUsed(usingLun);
		this.setAdapter(new ArrayAdapter<String>(ac, android.R.layout.select_dialog_item, items) {
			@Override
			public boolean isEnabled(int position) {
				return enabled[position];
			}
		}, this);
	}

	@Override
	public void onClick(DialogInterface dialog, final int which) {
		switch(which) {
		case 0:
			{
				AlertDialog.Builder ads = new AlertDialog.Builder(ac);  
				String title= ac.getString(R.string.selectsystemsareforlun, usingLun);
				// The title shows the current mode, e.g. "Curr: RO".
				title+= "\nCurr: " + (sysManager.isLunRO(usingLun) ? "RO" : "RW");
		
			   	ads.setTitle(title);  
			  
			   	String[] items = {"RO: " + ac.getString(R.string.readonly), "RW: " + ac.getString(R.string.write)}; 

				ads.setNegativeButton(android.R.string.cancel,  
			            null);  
			    
				ads.setItems(items, new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int item) {  
			    		// Index 0 is RO and 1 is RW, so any choice other than 1 sets read-only.
			    		sysManager.setLunRO(ac, usingLun, item != 1);
			        }
				});  
					
			   	ads.show();
			}
			
			break;
		case 1:
			new CableAutoshare(ac).show();
			break;
		// This entry exists only on ICE_CREAM_SANDWICH and later, and it is refused with a toast
		// while the LUN is in use.
		case 2: 
			if (sysManager.isLunUsed(usingLun)) {
				Toast.makeText(ac, R.string.unshareimagefirst, Toast.LENGTH_LONG).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ac);    
				final LinearLayout view = (LinearLayout)ac.getLayoutInflater().inflate(R.layout.umsmtpdialog, null);
				builder.setView(view);
	
				builder.setTitle(items[which]); 
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
				        public void onClick(DialogInterface dialog, int whichButton){
				        	// If neither radio button is checked, the USB functions stay
				        	// unchanged.
				        	if (whichButton == DialogInterface.BUTTON_POSITIVE) {
					    		if (((RadioButton)view.findViewById(R.id.defecto)).isChecked()) {
					    			UMSStatusControler.setFunctionsDefault();
					    		} else if (((RadioButton)view.findViewById(R.id.ums)).isChecked()) {
					    			UMSStatusControler.setFunctionsMassStorage(false);
					    		}
				        	}
				        }
				    });
	
				builder.setNegativeButton(R.string.cancel, null);
				builder.show();
			}
			break;	
		default:
			throw new RuntimeException("Unexpected");
		}
	}

}
