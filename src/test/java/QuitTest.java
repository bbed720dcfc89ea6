import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/** The game loop keeps ticking here: it is the loop that sees quit and ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest extends Phone {

	/**
	 * Hides Phone.start, so this class gets its own emulator and no hold; name order runs the
	 * paint test before the quit, which destroys the MIDlet.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
		game = GameScreen.game;
	}

	static void tap(int key) throws InterruptedException {
		game.keyPressed(key);
		game.keyReleased(key);
		Thread.sleep(150);
	}

	/** the emulator's window and the SMS thread's startLoading repaint from threads of their own */
	@Test
	public void aPaintFromAnotherThreadLeavesTheLoopTicking() throws Exception {
		game.enterMenu(false);
		// Two seconds of repaints from this thread; the loop must still count frames afterwards.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
			game.repaint();
			game.serviceRepaints();
		}
		long frames = GameScreen.frameCount;
		Thread.sleep(300);
		assertTrue(GameScreen.frameCount > frames);
	}

	@Test
	public void menuItem4EndsTheLoopAndDestroysTheMidlet() throws Exception {
		game.enterMenu(false);
		// At most 20 taps, each given 150 ms for the running loop to take it.
		for (int i = 0; i < 20 && game.selectedItem != 4; i++) {
			tap(UP);
		}
		assertEquals(4, game.selectedItem);
		// Select is tapped until the loop, on a later tick, clears current.
		for (int i = 0; i < 20 && GameMIDlet.current != null; i++) {
			tap(SELECT);
		}
		assertTrue(game.quit);
		assertNull(GameMIDlet.current);
	}
}
