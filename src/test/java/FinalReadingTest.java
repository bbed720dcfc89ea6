/*
 * Answers choices 2, 3 and 4, plays to stage 215 and wins its river crossing, then checks the
 * reading typed at stage 300 in state 16, which joins fragments of those choices. Leaving to the
 * menu and continuing brings the same reading back, and SOFT1 on it restarts at stage 100 with the
 * flags cleared.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinalReadingTest extends Phone {

	@Test
	public void theReadingJoinsTheFragmentsOfTheChoicesAndLeadsOnOrToTheMenu() throws Exception {
		SmsSender.setPaid(true);
		newJourney();
		answer(2);
		press('0');
		loaded();
		answer(3);
		press('0');
		loaded();
		playTo(205);
		answer(4);
		press('0');
		loaded();
		playTo(215);
		press('0');
		press(SOFT1);
		winRiver(game.rightBank.clone());
		press(SELECT);
		assertEquals(16, game.state);
		assertEquals(300, game.stageId);
		String reading = " 你推开木门，看到前世的自己。 那一世你遇到了睿智慈祥的引路人，你信任别人，常为未来担忧，爱情来去匆匆，"
				+ " 你处处留有余地，不信天命，心事藏得很深，前世是一位领袖，清高孤傲，把感情看得很重，行事光明磊落，朴实勤劳，"
				+ "一生拿得起放得下。**异度空间的入口处有两扇门，分别通往不同的境地，你选择了木门，"
				+ "别忘了让与你最亲密的异性从石门通过，看看对方前世是什么人，与你是否合拍哦!";
		assertEquals(reading, game.textToType);
		while (game.typing) {
			step();
		}
		// The typed text is wrapped with newlines, so they are removed before matching a sentence
		// that spans lines.
		assertTrue(text().replace("\n", "").contains("你选择了木门，别忘了让与你最亲密的异性从石门通过，看看对方前世是什么人"));
		assertTrue(text().contains("重新探寻"));

		press(SOFT2);
		assertEquals(2, game.state);
		menu(1);
		loaded();
		assertEquals(16, game.state);
		assertEquals(reading, game.textToType);
		while (game.typing) {
			step();
		}
		press(SOFT1);
		loaded();
		assertEquals(3, game.state);
		assertEquals(100, game.stageId);
		assertEquals(0, game.flags[1][0]);
	}
}
