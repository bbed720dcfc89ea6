import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator headless, holds its loop and steps the frames itself:
 * each step latches the keys, updates and draws the screen, as the game loop does.
 */
public abstract class Phone {

	/**
	 * Key codes of the soft keys, select and arrows; digits are pressed as their characters, so
	 * '0' is 48.
	 */
	static final int SOFT1 = -6, SOFT2 = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameCanvas game;

	static Screen screen;

	@BeforeClass
	public static void start() throws Exception {
		// The emulator starts once per JVM and later test classes reuse its game, so state carries
		// over between them.
		if (game == null) {
			Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
			game = GameScreen.game;
		}
		hold();
	}

	/** stops the loop from ticking; a paint (startLoading repaints) lets it tick again */
	static void hold() throws InterruptedException {
		// Repeats whenever the loop or a paint set canTick again during the 120 ms wait.
		do {
			game.canTick = false;
			Thread.sleep(120);
		} while (game.canTick);
	}

	static void step() throws InterruptedException {
		GameScreen.latchKeys();
		game.update();
		// If this update let the loop tick, as startLoading's repaint does, it is held again
		// before drawing.
		if (game.canTick) {
			hold();
		}
		// A fresh Screen each step, so text() holds only this frame's strings.
		screen = new Screen();
		// state 43: the sending thread may be clearing the picture, so no frame is drawn
		if (game.state != 43) {
			game.render(screen);
		}
	}

	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		game.keyReleased(key);
		step();
	}

	static void steps(int frames) throws InterruptedException {
		for (int i = 0; i < frames; i++) {
			step();
		}
	}

	/** the text on the screen after the last step */
	static String text() {
		return screen.text.toString();
	}

	/** the menu as the splash leaves it, and one of its items chosen */
	static void menu(int item) throws InterruptedException {
		// Enters the menu directly, whatever screen the last test left.
		game.enterMenu(false);
		while (game.selectedItem != item) {
			press(DOWN);
		}
		press(SELECT);
	}

	/** menu item 0, past the warning of a saved journey and the intro, to stage 100 */
	static void newJourney() throws Exception {
		menu(0);
		// State 0 is the warning over a saved journey; soft 1 drops the save.
		if (game.state == 0) {
			press(SOFT1);
		}
		press(SOFT1);
		loaded();
	}

	/** waits for startLoading's thread, then for the text to finish typing */
	static void loaded() throws Exception {
		// Waits while states 8 or 43 last, up to 200 × 20 ms = 4 s.
		for (int i = 0; i < 200 && (game.state == 8 || game.state == 43); i++) {
			Thread.sleep(20);
		}
		hold();
		while (game.typing) {
			step();
		}
	}

	static void answer(int choice) throws Exception {
		// The digit key of the answer, 49 for answer 1.
		press('0' + choice);
		while (game.typing) {
			step();
		}
	}

	/** pages through the SMS screen to the end, where the messages are sent */
	static void sendSms() throws Exception {
		while (game.state == 41) {
			press(SOFT1);
		}
		loaded();
	}

	/** answers 1 at each stage and wins each mini-game until the stage is reached */
	static void playTo(int stage) throws Exception {
		while (game.stageId != stage) {
			// With more than one choice, answer 1 and '0' go on; otherwise the stage is played as
			// an arrow puzzle.
			if (game.choiceCount > 1) {
				answer(1);
				press('0');
			} else {
				winArrows();
			}
			// Some answers lead to the SMS screen, state 41, before the next stage.
			if (game.state == 41) {
				sendSms();
			}
			loaded();
		}
	}

	/** opens the arrow puzzle of this stage and plays its winning order of pieces */
	static void winArrows() throws Exception {
		press('0');
		press(SOFT1);
		// Stages 117 and 211 have the nine-piece puzzle, the others three pieces.
		boolean second = game.stageId == 117 || game.stageId == 211;
		int[] order = second ? new int[] { 0, 1, 4, 8, 2, 3, 5, 6, 7 } : new int[] { 1, 2, 0 };
		for (int i = 0; i < order.length; i++) {
			movePiece(order[i]);
		}
		press(SELECT);
	}

	static void movePiece(int piece) throws Exception {
		// Nine lefts put the cursor on piece 0, then one right per index; 40 frames let the move
		// finish.
		for (int i = 0; i < 9; i++) {
			press(LEFT);
		}
		for (int i = 0; i < piece; i++) {
			press(RIGHT);
		}
		press(SELECT);
		steps(40);
	}

	/** selects an actor of the river crossing and presses select on it */
	static void select(Runner actor) throws Exception {
		for (int i = 0; i < 6; i++) {
			press(LEFT);
		}
		while (game.selectedActor != actor) {
			press(RIGHT);
		}
		press(SELECT);
	}

	/** makes an actor board or leave the boat */
	static void walk(Runner actor) throws Exception {
		int from = actor.state;
		select(actor);
		// States 1 and 3 are a walk in progress; the actor must end in another state than it
		// began.
		while (actor.state == 1 || actor.state == 3) {
			step();
		}
		org.junit.Assert.assertNotEquals(from, actor.state);
	}

	/** boards the actors, sails the boat across and lands them */
	static void cross(Runner a, Runner b) throws Exception {
		walk(a);
		if (b != null) {
			walk(b);
		}
		sail(a, b);
	}

	/** sails the boat with the actors on board across and lands them, unless the crossing is lost */
	static void sail(Runner a, Runner b) throws Exception {
		press('0');
		// A nonzero boatPhase ends the crossing, so nobody is walked off.
		while (game.moving && game.boatPhase == 0) {
			step();
		}
		if (game.boatPhase == 0) {
			walk(a);
			if (b != null) {
				walk(b);
			}
		}
	}

	/** the eleven crossings that bring the men and ghosts (actors 0 to 2 and 3 to 5) over */
	static void winRiver(Runner[] a) throws Exception {
		// Actors 0 to 2 are the men, 3 to 5 the ghosts.
		int[][] crossings = { { 3, 4 }, { 3 }, { 3, 5 }, { 3 }, { 0, 1 }, { 0, 4 }, { 0, 2 }, { 5 }, { 3, 4 }, { 3 },
				{ 3, 5 } };
		for (int i = 0; i < crossings.length; i++) {
			cross(a[crossings[i][0]], crossings[i].length > 1 ? a[crossings[i][1]] : null);
		}
		// One more step draws the result after the last landing.
		step();
	}

	/** draws on a real screen image, keeping the strings drawn; a missing image fails it */
	static final class Screen extends Graphics {
		final Graphics real = Image.createImage(176, 220).getGraphics();
		final StringBuffer text = new StringBuffer();

		public void drawString(String s, int x, int y, int anchor) {
			// One line per string, which is why a sentence spanning lines is checked with '\n'
			// removed.
			text.append(s).append('\n');
			real.drawString(s, x, y, anchor);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			real.drawImage(present(image), x, y, anchor);
		}

		public void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y,
				int anchor) {
			real.drawRegion(present(image), sx, sy, w, h, transform, x, y, anchor);
		}

		private static Image present(Image image) {
			if (image == null) {
				throw new NullPointerException("an image is missing");
			}
			return image;
		}

		public void setColor(int rgb) {
			real.setColor(rgb);
		}

		public void setFont(Font font) {
			real.setFont(font);
		}

		public void setClip(int x, int y, int w, int h) {
			real.setClip(x, y, w, h);
		}

		public void fillRect(int x, int y, int w, int h) {
			real.fillRect(x, y, w, h);
		}

		public void drawRect(int x, int y, int w, int h) {
			real.drawRect(x, y, w, h);
		}
	}
}
