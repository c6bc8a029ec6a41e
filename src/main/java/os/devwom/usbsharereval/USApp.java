/*
 * Stores the running Application in a static field at onCreate, so getContext and the toast
 * helpers reach it without a Context; before onCreate, getContext returns null.
 */
package os.devwom.usbsharereval;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class USApp extends Application {
	private static USApp instance;
	
	@Override
	public void onCreate() {
		super.onCreate();
		instance= this;
	}
	
	public static Context getContext() {
		return instance;
	}
	
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so callers can still see it; the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}
	
	/**
	 * Toasts can only be shown from the main thread: the toast is posted there.
	 */
	public static void toastShowInMain(final String text, final int duration) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(instance, text, duration).show();
			}
		});
	}
	
	public static void toastShowInMain(int textId, int duration) {
		// The string is resolved on the calling thread and then posted.
		toastShowInMain(instance.getString(textId), duration);
	}
}
