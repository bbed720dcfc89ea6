/*
 * Plays the river crossing of stage 119 with paid SMS: men left outnumbered lose, running out of
 * time loses, and the eleven crossings of winRiver pass to the reading at stage 300. Each loss is
 * retried through the saved journey.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RiverCrossingTest extends Phone {

	/** from a lost crossing back to stage 119 through the saved journey, then into the game */
	static Runner[] retry() throws Exception {
		press(SOFT2);
		assertEquals(2, game.state);
		menu(0);
		// SOFT2 on the save warning keeps the journey, so it reloads at 119.
		press(SOFT2);
		loaded();
		assertEquals(119, game.stageId);
		press('0');
		press(SOFT1);
		return game.rightBank.clone();
	}

	static void lose() throws Exception {
		// Waits at most 200 steps for boat phase 2 to end, then expects phase 1 and the failure
		// text.
		for (int i = 0; i < 200 && game.boatPhase == 2; i++) {
			step();
		}
		assertEquals(1, game.boatPhase);
		assertTrue(text().contains("游戏失败"));
	}

	@Test
	public void elevenCrossingsWinWhileOutnumberedMenAreEatenAndTimeRunsOut() throws Exception {
		SmsSender.setPaid(true);
		newJourney();
		playTo(119);
		press('0');
		assertEquals(14, game.state);
		assertTrue(text().startsWith("游戏介绍"));
		press(SOFT1);
		press('0');
		assertFalse(game.moving);
		Runner[] a = game.rightBank.clone();
		cross(a[0], a[1]);
		assertEquals(2, game.boatPhase);
		lose();
		assertNull(game.rightBank[2]);

		a = retry();
		select(a[3]);
		select(a[4]);
		while (a[3].state == 1 || a[4].state == 1) {
			step();
		}
		assertArrayEquals(new Runner[] { a[3], a[4] }, game.boat);
		sail(a[3], a[4]);
		select(a[0]);
		step();
		assertEquals(0, a[0].state);
		cross(a[3], null);
		cross(a[0], a[3]);
		assertEquals(2, game.boatPhase);
		lose();
		assertNull(game.boat[0]);

		retry();
		// Left idle, phase 0 still holds after 59 times 42 steps and the game is lost by 61 times
		// 42.
		steps(59 * 42);
		assertEquals(0, game.boatPhase);
		steps(2 * 42);
		assertEquals(1, game.boatPhase);
		assertTrue(text().contains("游戏失败"));

		winRiver(retry());
		assertEquals(1, game.boatPhase);
		assertTrue(text().contains("过关成功"));
		press(SELECT);
		assertEquals(16, game.state);
		assertEquals(300, game.stageId);
		assertTrue(game.textToType.startsWith("你推开石门，看到前世的自己。那一世你志向远大，"));
	}
}
