/*
 * Plays the arrow puzzles of stages 107 and 117 with paid SMS: a wrong piece shows the failure
 * text, two SOFT1 presses start the puzzle again, and the winning order passes into the next
 * stage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ArrowPuzzleTest extends Phone {

	@Test
	public void theWinningOrderPassesTheLevelAndALosingPieceCanBeRetried() throws Exception {
		SmsSender.setPaid(true);
		newJourney();
		playTo(107);
		press('0');
		assertEquals(13, game.state);
		assertTrue(text().startsWith("游戏介绍"));
		press(SOFT1);
		movePiece(2);
		assertTrue(text().contains("游戏失败"));
		press(SOFT1);
		press(SOFT1);
		movePiece(1);
		movePiece(2);
		// Pieces 1 and 2 of the winning order 1, 2, 0 are placed, but the level only passes once
		// the last piece moves.
		assertFalse(text().contains("过关成功"));
		movePiece(0);
		assertTrue(text().contains("过关成功"));
		press(SELECT);
		loaded();
		assertEquals(108, game.stageId);

		playTo(117);
		press('0');
		press(SOFT1);
		for (int i = 0; i < 9; i++) {
			press(LEFT);
		}
		press(DOWN);
		press(SELECT);
		steps(40);
		assertTrue(text().contains("游戏失败"));
		press(SOFT1);
		press(SOFT1);
		movePiece(1);
		assertTrue(text().contains("游戏失败"));
		press(SOFT1);
		winArrows();
		loaded();
		assertEquals(118, game.stageId);
	}
}
