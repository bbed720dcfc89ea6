/*
 * MIDlet entry point: construction records itself in the static current, reads the saved sound
 * option into GameScreen.soundOn and shows a new GameCanvas, while the lifecycle callbacks do
 * nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

	public static GameMIDlet current;

	public SaveData saveStore;

	public GameMIDlet() {
		current = this;
		saveStore = new SaveData();
		GameScreen.soundOn = saveStore.getOption();
		Display.getDisplay(this).setCurrent(new GameCanvas());
	}

	public void startApp() throws MIDletStateChangeException {

	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {

	}

	public static void quit() {
		try {
			current.destroyApp(true);
		} catch (MIDletStateChangeException ex) {
		}
		// destroyApp runs first for the lifecycle, then the platform is told the MIDlet is gone
		// and current is cleared.
		current.notifyDestroyed();
		current = null;
	}

}
