package os.devwom.utils;

import android.app.Activity;

public class AuxClass {
	/**
	 * An Activity that knows whether it is showing, between onResume and onPause.
	 */
	public static class ActivityL extends Activity {
		private boolean showing= false;
		
		@Override
		protected void onResume() {
			super.onResume();
			showing= true;
		}
		
		@Override
		protected void onPause() {
			showing= false;
			super.onPause();
		}
		
		public boolean isShowing() {
			return showing;
		}
	}
}
