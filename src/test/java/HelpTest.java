/*
 * Opens help from menu item 2 in state 6; DOWN turns to the next page and SELECT returns to the
 * menu in state 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest extends Phone {

	@Test
	public void menuItem2PagesThroughHelpAndReturns() throws Exception {
		menu(2);
		assertEquals(6, game.state);
		assertEquals("游戏玩法：", game.helpLines[0]);
		step();
		assertTrue(text().startsWith("帮助"));
		assertTrue(text().contains("游戏玩法：\n"));
		press(DOWN);
		assertEquals(1, game.helpPage);
		assertFalse(text().contains("游戏玩法：\n"));
		press(SELECT);
		assertEquals(2, game.state);
	}
}
