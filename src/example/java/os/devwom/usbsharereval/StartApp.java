package os.devwom.usbsharereval;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: the launcher screen on the stand-in device, under Robolectric; prints what it shows.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		StandIns.setUp(RuntimeEnvironment.getApplication());
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView rows = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("== " + screen.getTitle() + " ==");
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			System.out.println(rows.getAdapter().getItem(i));
		}
	}
}
