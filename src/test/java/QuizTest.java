/*
 * Drives the story stages: the intro from menu item 0, digit answers and 0 to go on, the stage
 * saved to the record store, a story text that fills its lines exactly, querying and listing
 * answers' meanings, pausing to the menu, and the warning when a new journey would replace a save.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class QuizTest extends Phone {

	/**
	 * Record 3 begins with an int that the test below expects to equal the stage reached.
	 */
	static int savedStage() throws Exception {
		byte[] record = RecordStore.openRecordStore("rwyljnsamsara", false).getRecord(3);
		return new DataInputStream(new ByteArrayInputStream(record)).readInt();
	}

	/** waits on the query screen for its thread, then opens the meaning */
	static void query() throws Exception {
		assertEquals(15, game.state);
		// At most 100 rounds of a 10 ms sleep and a step, about a second; SELECT is pressed either
		// way, and the caller's state check fails if the query never finished.
		for (int i = 0; i < 100 && !text().contains("查询成功"); i++) {
			Thread.sleep(10);
			step();
		}
		press(SELECT);
	}

	@Test
	public void menuItem0OpensTheIntroAndSkippingItOpensStage100() throws Exception {
		menu(0);
		// State 0 is the warning shown only when a saved journey exists.
		if (game.state == 0) {
			press(SOFT1);
		}
		assertEquals(9, game.state);
		assertTrue(game.introLines[0].startsWith("传说人死后"));
		press(SOFT1);
		loaded();
		assertEquals(3, game.state);
		assertEquals(100, game.stageId);
		assertTrue(game.textToType.startsWith("异度空间的入口处有两扇门"));
	}

	@Test
	public void aDigitChoosesZeroGoesOnAlongTheBranchesAndProgressIsSaved() throws Exception {
		newJourney();
		press('3');
		assertEquals(3, game.state);
		assertEquals(0, game.flags[0][0]);
		// Choice 2 is kept as -2 in the first flag, and 0 then follows its branch to stage 200.
		answer(2);
		assertEquals(10, game.state);
		assertEquals(-2, game.flags[0][0]);
		press('0');
		loaded();
		assertEquals(200, game.stageId);
		assertTrue(game.textToType.startsWith("木门后站着一位摆渡人"));
		// Going on saves progress: record 3 holds the stage and record 4 starts with the choice's
		// flag.
		assertEquals(200, savedStage());
		assertEquals(-2, RecordStore.openRecordStore("rwyljnsamsara", false).getRecord(4)[0]);

		newJourney();
		answer(1);
		press('0');
		loaded();
		assertEquals(101, game.stageId);
		answer(1);
		press('0');
		loaded();
		assertEquals(103, game.stageId);
		assertTrue(game.textToType.startsWith("山脚下有一间小屋"));
	}

	@Test
	public void aStoryTextWhoseLastCharacterFillsItsLastLineEndsTyping() throws Exception {
		// Grows the story one character at a time until its width reaches two line widths, and the
		// assert checks it lands exactly there, so its last character ends the second line.
		StringBuffer story = new StringBuffer();
		while (GameCanvas.smallFont.stringWidth(story.toString()) < 2 * game.lineWidth) {
			story.append('1');
		}
		assertEquals(2 * game.lineWidth, GameCanvas.smallFont.stringWidth(story.toString()));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF(story.toString());
		newJourney();
		answer(1);
		// Replaces the quiz reader with this text in writeUTF form, so stage 101 reads it as its
		// story.
		game.quizReader = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		press('0');
		loaded();
		assertEquals(101, game.stageId);
		assertEquals(1, game.lastLine);
		assertEquals(story.toString(), game.typedLines[0].toString() + game.typedLines[1]);
	}

	@Test
	public void selectAfterAChoiceQueriesAndShowsItsMeaningWithPages() throws Exception {
		newJourney();
		answer(1);
		press(SELECT);
		query();
		assertEquals(12, game.state);
		assertEquals(1, game.flags[0][0]);
		assertTrue(game.answerLines[0].contains("选石门"));
		assertTrue(text().contains("答案寓意\n" + game.answerLines[0]));
		assertTrue(text().contains("1/"));
		press(DOWN);
		assertTrue(text().contains("2/"));
		press(UP);
		assertTrue(text().contains("1/"));
		press(SOFT1);
		assertEquals(10, game.state);
	}

	@Test
	public void soft1InAStageListsTheChosenAnswersAndOpensTheirMeanings() throws Exception {
		newJourney();
		press(SOFT1);
		assertEquals(11, game.state);
		assertTrue(text().contains("您还未选择答案"));
		press(SOFT1);
		assertEquals(3, game.state);

		playTo(101);
		press(SOFT1);
		assertEquals(11, game.state);
		assertArrayEquals(new String[] { "1001:'石门'寓意" }, game.choiceLines);
		press(SELECT);
		query();
		assertEquals(12, game.state);
		assertTrue(game.answerLines[0].contains("选石门"));
		press(SOFT1);
		assertEquals(11, game.state);
		// SELECT in the list now reaches state 12 at once, without the query screen.
		press(SELECT);
		assertEquals(12, game.state);
		press(SOFT1);
		press(SOFT2);
		assertEquals(3, game.state);
		assertEquals(101, game.stageId);
	}

	@Test
	public void soft2PausesToTheMenuAndASavedJourneyContinues() throws Exception {
		newJourney();
		playTo(101);
		press(SOFT2);
		assertEquals(2, game.state);
		assertEquals(1, game.selectedItem);
		press(SELECT);
		assertEquals(3, game.state);
		assertEquals(101, game.stageId);

		game.reset();
		menu(1);
		loaded();
		assertEquals(3, game.state);
		assertEquals(101, game.stageId);
		assertEquals(-1, game.flags[0][0]);
		assertTrue(game.textToType.startsWith("你走进一片沙漠"));
	}

	@Test
	public void aNewJourneyOverASaveWarnsAndLeadsToEitherJourney() throws Exception {
		newJourney();
		playTo(101);
		menu(0);
		assertEquals(0, game.state);
		assertTrue(text().contains("前记录不再保留!"));
		press(SOFT2);
		loaded();
		assertEquals(3, game.state);
		assertEquals(101, game.stageId);

		menu(0);
		press(SOFT1);
		assertEquals(9, game.state);
		assertEquals(100, game.stageId);
		assertEquals(0, game.flags[0][0]);
		// The intro is left to run here; it leaves state 9 by itself and the stage then loads.
		while (game.state == 9) {
			step();
		}
		loaded();
		assertEquals(3, game.state);
	}
}
