/*
 * Unpaid, the gate at stage 202 offers to send messages: SOFT2 opens a quit prompt, sending fails
 * and comes back to it, and quitting ends in the menu. Continuing then meets the gate again with
 * no message counted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SmsGateTest extends Phone {

	@Test
	public void unpaidTheGateEndsOnTheQuitPromptAndStaysInForce() throws Exception {
		newJourney();
		answer(2);
		press('0');
		loaded();
		playTo(201);
		answer(1);
		press('0');
		assertEquals(41, game.state);
		assertEquals(202, game.stageId);
		assertTrue(text().contains("尊敬的用户："));
		press(SOFT2);
		assertEquals(42, game.state);
		press(SOFT2);
		assertEquals(41, game.state);
		press(SOFT1);
		assertEquals(1, game.choiceIndex);
		assertTrue(text().contains("开通将发送2条短信，"));
		assertFalse(text().contains("尊敬的用户："));
		press(SOFT1);
		loaded();
		assertEquals(42, game.state);
		step();
		assertTrue(text().contains("您是否放弃游"));
		press(SOFT2);
		assertEquals(41, game.state);
		assertEquals(0, game.choiceIndex);
		press(SOFT1);
		press(SOFT1);
		loaded();
		press(SOFT1);
		assertEquals(2, game.state);

		menu(1);
		assertEquals(41, game.state);
		assertEquals(0, game.smsSent);
		assertTrue(GameCanvas.sentFlag);
	}
}
