/*
 * The MIDlet's display shows the game, the first step is in state 1, and record 1 of six holds -1
 * with sound on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends Phone {

	@Test
	public void theMidletOpensTheSplashWithTheSoundSettingFromRms() throws Exception {
		assertSame(game, Display.getDisplay(GameMIDlet.current).getCurrent());
		step();
		assertEquals(1, game.state);
		RecordStore store = RecordStore.openRecordStore("rwyljnsamsara", false);
		assertEquals(6, store.getNumRecords());
		assertEquals(-1, store.getRecord(1)[0]);
		assertTrue(GameScreen.soundOn);
	}
}
