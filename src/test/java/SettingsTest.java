/*
 * Menu item 3 opens the music setting: RIGHT then SELECT turns it off, writing 0 to record 1 and
 * the saved option; LEFT then SOFT2 leaves it off.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends Phone {

	@Test
	public void menuItem3TogglesTheMusicAndSavesItToRms() throws Exception {
		menu(3);
		assertEquals(5, game.state);
		press(RIGHT);
		assertTrue(text().contains("关"));
		press(SELECT);
		assertEquals(2, game.state);
		assertFalse(GameScreen.soundOn);
		assertEquals(0, RecordStore.openRecordStore("rwyljnsamsara", false).getRecord(1)[0]);
		assertFalse(GameMIDlet.current.saveStore.getOption());

		menu(3);
		press(LEFT);
		assertTrue(text().contains("开"));
		press(SOFT2);
		assertEquals(2, game.state);
		assertFalse(GameScreen.soundOn);
		assertFalse(GameMIDlet.current.saveStore.getOption());
	}
}
