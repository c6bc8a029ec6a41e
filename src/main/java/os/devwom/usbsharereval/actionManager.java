package os.devwom.usbsharereval;

public class actionManager {
	/**
	 * Told when an action has changed what the screen shows.
	 */
	public interface ActionDoneListener {
		public void updateContent();
	}
}
