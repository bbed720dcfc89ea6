/*
 * Runs a branching story game on a fixed 176x220 canvas as a state machine: render and update
 * switch on the inherited state value every frame and hand off to one paint/update pair per
 * screen. Story stages are numbered group*100+index. loadGame reads each stage's text from a group
 * question file, a numbered key press stores the answer as a negative flag, and the stage advances
 * through startLoading. Fixed stages detour into a grid path puzzle (state 13) or a river-crossing
 * game (state 14). Answers can be queried from a list, which turns their flags positive and shows
 * meaning text, and beginStory joins every picked segment into the closing text. A paid-access
 * path shows pages from first.bin and then sends the counted SMS messages on a background thread,
 * keeping progress in record store "sms5".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends GameScreen implements Runnable {
	/**
	 * Sequential reader over the current group's question file. loadGame takes the next record
	 * from it, so stages must be visited in file order unless the reader is reopened.
	 */
	public DataInputStream quizReader;
	public Image moneyImages[];
	/**
	 * Sends the paid messages. The total comes from getMessageCount(100), and the worker thread
	 * calls send(100, n, true) for message n.
	 */
	public SmsSender imageBank;
	public int smsCount;
	/**
	 * Number of messages already sent. It is stored in the record store after each one, so sending
	 * resumes from here.
	 */
	public int smsSent;
	/**
	 * Checked by the sending loop before each message; once set, the loop ends and state falls
	 * back to 1.
	 */
	public boolean stopped = false;

	private int frameTick;

	public static final Font smallFont = Font.getFont(
			Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	/**
	 * Width of one wide CJK glyph in the small font, used to position fixed Chinese text, e.g. 88
	 * - cellWidth*3 starts a six-glyph line near the centre.
	 */
	public static final int cellWidth = smallFont.stringWidth("田");

	/**
	 * Intro page text: every entry of first.bin after its 13 header fields.
	 */
	public String[] lines;

	public int textRed;

	public int textGreen;

	public int textBlue;

	public int textX;

	public int textY;

	public int lineSpacing;

	public int highlightRed;

	public int highlightGreen;

	public int highlightBlue;

	public int shadowRed;

	public int shadowGreen;

	public int shadowBlue;

	private Font lineFont;

	public int indentWidth;

	/**
	 * Reused as the current intro page, indexing lineEnds.
	 */
	public int choiceIndex = 0;

	/**
	 * Last line of each intro page, relative to lines. The final entry is negative, which
	 * paintLines reads as "to the end of lines".
	 */
	private int[] lineEnds;

	/**
	 * Indices, relative to lines, of lines drawn with an extra indent.
	 */
	private int[] indentLines;

	/**
	 * First line shown on the current intro page.
	 */
	public int scrollIndex = 0;

	public Image firstImage;

	/**
	 * Current stage as group*100+index. 300 marks the final meaning screen.
	 */
	public int stageId = 100;

	public Image pageImage;
	
	public Image extImage;
	
	public Image diaImage;

	/**
	 * Answers per group and stage index: 0 means unanswered, -n means choice n picked but not yet
	 * queried, n means choice n queried. flags[0][0] holds the door choice, which also decides the
	 * group.
	 */
	public byte flags[][] = new byte[][] { new byte[20], new byte[20] };

	/**
	 * Attempts left for puzzle level 1, puzzle level 2 and the boat game. A value of 3 means first
	 * play and shows the game intro.
	 */
	public byte counts[] = new byte[] { 3, 3, 3 };

	public static int linesPerPage = 8;

	/**
	 * Sub-state of the query result screen: 0 blank, 1 sending text, 2 outcome shown.
	 */
	private byte state2;

	/**
	 * Outcome of the last query. Only true is ever assigned here.
	 */
	private boolean flag;

	public String[] answerLines;

	private int answerPage;

	private int answerPageCount;

	/**
	 * State restored after a failed query or after closing an answer.
	 */
	private int returnScreen;

	public String[] choiceLines;

	public int choiceTop;

	public int choiceCursor;

	public int lineY = 20;

	/**
	 * State that was active when the chosen-answers list opened.
	 */
	private int returnFrom = 0;

	private Image holeImage;

	private Image cellImage;

	private Image peoImage;

	private Image appleImage;

	private Image grapeImage;

	private Image flowerImage;

	private Image skeletonImage;

	/**
	 * Player position in pixels: horizontal centre of the sprite and its bottom edge.
	 */
	private int pieceX;

	private int pieceY;

	/**
	 * Top-left of the card tray below the board, which has five 24-pixel columns per row.
	 */
	private int boxX;

	private int boxY;

	/**
	 * Selected card, as an index into pieceIds.
	 */
	private int cursor;

	/**
	 * Sprite sheet row, equal to the last direction moved. animStep modulo 3 picks the column.
	 */
	private int animFrame;

	private int animStep;

	/**
	 * Path being walked (index into movePaths) and the next step within it.
	 */
	private int moveGroup;

	private int moveStep;

	private int level;

	private int blinkTick;

	/**
	 * Cards for the level. Card id n walks movePaths[n-1]; a used card is negated, so it stays in
	 * place but no longer draws or can be picked.
	 */
	private byte pieceIds[];

	public Image pieceImages[];

	/**
	 * Result of the last puzzle or boat round, read by the result phases.
	 */
	private boolean lost;

	private boolean flip = true;

	/**
	 * Shared flag: in the puzzle the player is walking, in the boat game the boat is sailing.
	 */
	public boolean moving = false;

	// each path is a list of directions: 0 up, 1 down, 2 left, 3 right
	private byte movePaths[][] = { new byte[] { 3, 3, 3, 3, 0, 0 },
			new byte[] { 1, 1, 3, 3 }, new byte[] { 0, 0, 2, 2, 2, 2 },
			new byte[] { 2, 2, 2, 2 }, new byte[] { 2, 2, 0, 0, 0, 0 },
			new byte[] { 0, 0, 0, 0 }, new byte[] { 3, 3, 3, 3 },
			new byte[] { 3, 3, 1, 1, 3, 3, 1, 1 }, new byte[] { 1, 1, 1, 1 },
			new byte[] { 1, 1, 2, 2, 2, 2 } };

	private int introPageCount;

	private int introPage;

	/**
	 * 6x6 puzzle board: -1 wall, -2 blinking ghost, 0 empty, 1 apple, 2 grape, 3 flower. Cells are
	 * 16 pixels.
	 */
	private byte[][] boardGrid;

	private int boardX;

	private int boardY;

	/**
	 * Puzzle sub-state: 0 playing, 1 result, 2 intro pages.
	 */
	private int phase;

	private String[] gameIntroLines;

	/**
	 * While true, applyAnswer leaves the flags unchanged.
	 */
	public boolean pending = false;

	/**
	 * Boat game time remaining. One unit is removed each time boatTick passes 40.
	 */
	public int timeLeft = 0;

	public int bankY = 40;

	/**
	 * Boat sub-state: 0 playing, 1 result, 2 after a ghost attack, 3 intro pages.
	 */
	public int boatPhase = 0;

	private int boatTick;

	/**
	 * Boat position. It docks at 48 on the left bank and 84 on the right bank.
	 */
	public int boatX;

	public int boatY = 117;

	/**
	 * Sailing direction: 0 moves toward x 48, 1 moves toward x 84.
	 */
	public int boatDir = 0;

	public Image riverImage;

	public Image boatImage;

	public Image mainImage;

	public Image ghostImage;

	/**
	 * Actors by place: six slots per bank and two boat seats. An actor sits in at most one array
	 * at a time.
	 */
	public Runner[] leftBank;

	public Runner[] boat;

	public Runner[] rightBank;

	public Runner[] actorTemp;

	/**
	 * Cursor position 0..5 in the combined left-bank, boat, right-bank order built by
	 * rebuildOrder.
	 */
	public int selected;

	public int countdown;

	public Runner selectedActor;

	/**
	 * Horizontal scroll offset of the river view, kept between 0 and 48.
	 */
	public int boatAnim;

	/**
	 * Pixel width at which typed text wraps to a new line.
	 */
	public int lineWidth = 108;

	/**
	 * Typewriter state: text is revealed one character at a time from textToType into
	 * typedLines[lineIndex].
	 */
	public boolean typing;

	public String textToType;

	public StringBuffer[] typedLines;

	public int charIndex;

	public int lineIndex;

	public int firstLine;

	public int lastLine;

	public int lineCount;

	public int charsPerLine = 12;

	public int visibleLines = 2;

	/**
	 * Number of options for the current stage; 1 means the stage has no numbered choice.
	 */
	public int choiceCount;

	public int group;

	public int index;

	/**
	 * Group whose question file quizReader has open.
	 */
	public int prevGroup = 1;

	public String choices[];

	/**
	 * Option labels of group 1, one row per stage index. Row 0 is also the door choice used by
	 * both groups, and single empty rows carry no choice.
	 */
	private String[][] choicesA = {
			{ "石门", "木门" },
			{ "去下一站", "去阿里巴巴" },
			{ "进山洞", "去下一站" },
			{ "冷峻猎人", "逃犯", "善良山里人" },
			{ "古典大桌", "古典小桌", "现代大桌", "现代小桌" },
			{ "酒", "水", "牛奶" },
			{ "一点不碎", "摔得粉碎", "摔破但可修补" },
			{ "" },
			{ "只是离开", "将饮料砸了", "火烧茅屋" },
			{ "翻过山去", "绕道过去" },
			{ "五小时", "十小时", "十五小时" },
			{ "不管,继续赶路", "送到家离开", "照料至康复" }, { "扔了", "带着上路" }, { "较矮", "不高不矮", "很高" },
			{ "1", "2", "3", "4", "5", "6", "7", "8", "9" },
			{ "去目的地", "有水的方向" }, { "躲着他走", "站在一边", "与他搭话" }, { "" },
			{ "普通布衣", "零星嵌着玉片", "纯金丝制成" }, { "" } };

	/**
	 * Option labels of group 2, one row per stage index.
	 */
	private String[][] choicesB = {
			{ "青年", "中年", "老年" },
			{ "由他引路上船", "自己上船" }, { "危险的", "安全的" }, { "三天", "一年", "永远" }, { "" },
			{ "不喝", "一口喝光", "预知一年", "需要再用" },
			{ "不进寺庙", "观察一会", "进寺庙" },
			{ "没窗户", "窗户小而少", "窗户大而多" },
			{ "1", "2", "3", "4", "5", "6", "7", "8", "9" },
			{ "广陵散", "后宫野史", "易筋经" }, { "拒绝对方", "接受对方留下" }, { "" },
			{ "大道", "小路" }, { "草鞋", "绣花布鞋", "金鞋" }, { "扔了", "包好带着" },
			{ "" }, };

	 /**
	  * Answer being queried (group*100+index), or 300, 301 or 302, which updateLevel and
	  * updateBoat set on every update.
	  */
	 private int pendingId;

	/**
	 * Stored with smsSent. Once true, the paid intro is skipped on reaching stage 104 or 202.
	 */
	public static boolean sentFlag = false;

	/**
	 * Chooses where the story goes after all messages are sent: true goes to state 0 or the stored
	 * game, false resumes loading.
	 */
	public static boolean continueAllowed = true;

	public static boolean finalStage = false;

	/**
	 * The canvas registers itself as GameScreen.game and starts its own thread before the music
	 * player and message sender exist. loadRecord then restores smsSent and sentFlag.
	 */
	public GameCanvas() {
		setFullScreenMode(true);
		loadFaceImage();
		Thread t = new Thread(this);
		t.start();
		GameScreen.game = this;
		super.musicPlayer = new MusicPlayer();
		moneyImages=new Image[2];
		moneyImages[0]=GameScreen.loadImage("/money0");
		moneyImages[1]=GameScreen.loadImage("/money1");
		imageBank=new SmsSender(GameMIDlet.current,"/game.png");
		smsCount=imageBank.getMessageCount(100);
		System.out.println("smsNum="+smsCount);
		 loadRecord();
	}

	
	/**
	 * Uses fixed 176x220 coordinates. The first answer is drawn at bottom left and the second at
	 * bottom right; update case 42 maps key 262144 to leaving and key 524288 to restarting the
	 * pages.
	 */
	private static void paintQuitPrompt(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 220);
		g.setColor(0xffffff);
		g.drawString("您是否放弃游", 88 - cellWidth * 3, 100, 0);
		g.drawString("戏使用权？", 88 - cellWidth * 3, 120,0);
		g.drawString("是", 0, 220 - GameScreen.lineHeight, 0);
		g.drawString("否", 176 - cellWidth, 220 - GameScreen.lineHeight, 0);
	}

	
	/**
	 * Draws the lines from scrollIndex through the end of the current page, lineSpacing pixels
	 * apart. Lines listed in indentLines are shifted right by two glyph widths.
	 */
	private void paintLines(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(firstImage, 0, 0, 0);
		g.setFont(lineFont);
		g.setColor(textRed, textGreen, textBlue);
		int limit;
		// A negative page end marks the last page, which then runs to the last line.
		if (lineEnds[choiceIndex] < 0) {
			limit=lines.length;
		} else {
			limit = lineEnds[choiceIndex] + 1;
		}
		for (int i = scrollIndex; i < limit; i++) {
			if (isIndented(i)) {
				g.drawString(lines[i], textX + indentWidth * 2, textY
						+ lineSpacing * (i - scrollIndex), 0);
			} else {
				g.drawString(lines[i], textX, textY
						+ lineSpacing * (i - scrollIndex), 0);
			}
		}
		// Any shadow component above 255 means no outline, so the continue label is drawn in the
		// highlight colour only.
		if (shadowRed > 255 || shadowGreen > 255 || shadowBlue > 255) {
			g.setColor(highlightRed, highlightGreen, highlightBlue);
			g.drawString("继续", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			drawOutlinedText(g, "继续", 0, 220, Graphics.BOTTOM | Graphics.LEFT, highlightRed,
					highlightGreen, highlightBlue, shadowRed, shadowGreen,
					shadowBlue);
		}
	}

	
	/**
	 * Must run before state 41 is entered, because paintLines and update case 41 rely on
	 * firstImage, lines, lineEnds and indentLines set here. A missing image only prints a stack
	 * trace.
	 */
	public final void showIntro() {
		try {
			firstImage = Image.createImage("/first.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		DataInputStream in = new DataInputStream(getClass()
				.getResourceAsStream("/first.bin"));
		try {
			// The first 13 entries are settings: text RGB, x, y, line spacing, font index,
			// highlight RGB and shadow RGB. Every later entry is a text line.
			String[] record = splitLines(in.readUTF());
			textRed = Integer.parseInt(record[0]);
			textGreen = Integer.parseInt(record[1]);
			textBlue = Integer.parseInt(record[2]);
			textX = Integer.parseInt(record[3]);
			textY = Integer.parseInt(record[4]);
			lineSpacing = Integer.parseInt(record[5]);
			int fontIndex = Integer.parseInt(record[6]);
			highlightRed = Integer.parseInt(record[7]);
			highlightGreen = Integer.parseInt(record[8]);
			highlightBlue = Integer.parseInt(record[9]);
			shadowRed = Integer.parseInt(record[10]);
			shadowGreen = Integer.parseInt(record[11]);
			shadowBlue = Integer.parseInt(record[12]);
			// Font index 2 gives medium, 3 gives large, and any other value gives small.
			switch (fontIndex) {
			case 2:
				lineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_MEDIUM);
				break;
			case 3:
				lineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_LARGE);
				break;
			default:
				lineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						Font.SIZE_SMALL);
				break;
			}
			indentWidth = lineFont.stringWidth("一");
			lines = new String[record.length - 13];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = record[i + 13];
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	// '|' separates entries, '&' marks a page end, '@' marks an indented line
	private String[] splitLines(String text) {
		// Builds a list of entries over the whole first.bin string, header included. That is why
		// the recorded page ends and indents are shifted by 13 to index lines.
		int i;
		int[] ends = new int[10];
		int[] indents = new int[10];
		int endCount = 0;
		int indentCount = 0;
		Vector lines = new Vector();
		StringBuffer buf = new StringBuffer();
		for (i=0;i<text.length();i++) {
			if (text.charAt(i) == '|') {
				lines.addElement(buf.toString());
				// Clears the buffer for the next entry. A '&' or '@' only records a position and
				// adds no character.
				buf.delete(0, buf.toString().length());
			} else if (text.charAt(i) == '&') {
				ends[endCount] = lines.size() - 1;
				endCount++;
			} else if (text.charAt(i) == '@') {
				// An '@' marks the entry still being built, i.e. the next entry to be completed.
				indents[indentCount] = lines.size();
				indentCount++;
			} else {
				buf.append(text.charAt(i));
			}
		}
		// The text after the last '|' becomes the final entry even when it is empty.
		lines.addElement(buf.toString());
		String[] s = new String[lines.size()];
		lines.copyInto(s);
		// One more slot than the number of '&' marks. The last slot keeps ends' default 0 and so
		// becomes -13, the "to the end" marker.
		lineEnds = new int[endCount + 1];
		for (i = 0; i < lineEnds.length; i++) {
			lineEnds[i] = ends[i] - 13;
		}
		indentLines = new int[indentCount];
		for (i = 0; i < indentLines.length; i++) {
			indentLines[i] = indents[i] - 13;
		}
		return s;
	}

	
	/**
	 * Paints the text in the second colour at four one-pixel offsets, then in the first colour on
	 * top, giving a one-pixel outline.
	 */
	private static void drawOutlinedText(Graphics g, String s, int x, int y,
			int a, int r1, int g1, int b1, int r2, int g2, int b2) {
		g.setColor(r2, g2, b2);
		g.drawString(s, x - 1, y, a);
		g.drawString(s, x, y - 1, a);
		g.drawString(s, x + 1, y, a);
		g.drawString(s, x, y + 1, a);
		g.setColor(r1, g1, b1);
		g.drawString(s, x, y, a);
	}

	
	private boolean isIndented(int index) {
		for (int i = 0; i < indentLines.length; i++) {
			if (index == indentLines[i]) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * frameTick counts from 0 to 60 and wraps. Only the face image is drawn.
	 */
	private void paintLoading(Graphics g) {
		if (frameTick < 60) {
			frameTick++;
		} else {
			frameTick = 0;
		}
		g.drawImage(faceImage, 0, 0, 0);
	}

	
	/**
	 * Returns without reading keys when totalMemory shifted right by 20 (whole MiB) is above 6.
	 * Otherwise key 32768 or 262144 opens the menu and key 524288 sets quit.
	 */
	private void checkMemory() {
		long freeMem = Runtime.getRuntime().totalMemory();
		if ((freeMem >> 20) > 6) {
			return;
		}
		if (isKeyDown(32768) || isKeyDown(262144)) {
			enterMenu(false);
		} else if (isKeyDown(524288)) {
			quit = true;
		}
	}

	
	/**
	 * States 0, 1, 2, 5, 6 and 9 use inherited screens. The rest are drawn here: 3 and 10 story,
	 * 11 chosen answers, 12 answer text, 13 puzzle, 14 boat, 15 query result, 16 final meaning, 41
	 * and 43 paid intro, 42 quit prompt, 90 message notice.
	 */
	public final void render(Graphics g) {
		switch (state) {
		case 0:
			drawEnding(g);
			break;
		case 1:
			paintLoading(g);
			break;
		case 2:
			drawMenu(g);
			break;
		case 3:
		case 10:
			paintStory(g);
			break;
		case 5:
			drawSettings(g);
			break;
		case 6:
			drawHelp(g);
			break;
		case 9:
			drawIntro(g);
			break;
		case 11:
			paintChoices(g);
			break;
		case 12:
			paintAnswer(g);
			break;
		case 13:
			paintLevel(g);
			break;
		case 14:
			paintBoat(g);
			break;
		case 15:
			paintResult(g);
			break;
		case 16:
			paintMeaning(g);
			break;
		case 41:
		case 43:
			paintLines(g);
			break;
		case 42:
			paintQuitPrompt(g);
			break;
		case 90:
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xffffff);
			g.drawString("系统将" + smsCount + "次发送文", 88, 30, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("字短信，请连续按", 88, 50, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("确定键，即可开始", 88, 70, Graphics.HCENTER
					| Graphics.TOP);
			g.drawString("精彩游戏！", 88, 90, Graphics.HCENTER | Graphics.TOP);
			
			// This screen changes state from inside render: key 524288 moves it to state 1.
			if(isKeyDown(524288)){
				state=1;
			}
			break;
		}
	}

	
	/**
	 * Dispatches to the per-state update. States 41 to 43 drive the paid intro here.
	 */
	public final void update() {
		switch (state) {
		case 0:
			this.updateEnding();
			break;
		case 1:
			checkMemory();
			break;
		case 2:
			this.updateMenu();
			break;
		case 3:
		case 10:
			updateStory();
			break;
		case 5:
			updateSettings();
			break;
		case 6:
			updateHelp();
			break;
		case 9:
			updateIntro();
			break;
		case 11:
			updateChoices();
			break;
		case 12:
			updateAnswer();
			break;
		case 13:
			updateLevel();
			break;
		case 14:
			updateBoat();
			break;
		case 15:
			updateResult();
			break;
		case 16:
			updateMeaning();
			break;
		case 41:
			if (isKeyDown(262144)) {
				// Moves to the next page by starting one line after the current page's end. On the
				// last page it sends the messages instead.
				if (choiceIndex < lineEnds.length - 1) {
					scrollIndex = lineEnds[choiceIndex] + 1;
					choiceIndex++;
				} else {
					state = 43;
					frameTick = 0;
					// sends the messages in the background, saving progress after each one
					Thread g = new Thread() {
						public synchronized void run() {
							try {
								int i=0;
								while(smsSent<smsCount&&!stopped){
									// Message numbers are 1-based. A false return throws into the
									// empty catch, which ends the loop with smsSent short of
									// smsCount.
									if(!imageBank.send(100,smsSent+1,true))
										throw new Exception();
									smsSent++;
									saveRecord();
								} 
							} catch (Exception ex) {
							}
							// Outcomes: stopped goes back to state 1, all sent continues the game,
							// and anything else shows the quit prompt.
							if(stopped){
								state=1;
								return;
							}
							if (smsSent>=smsCount) {
								firstImage=null;
								if (continueAllowed) {
									if (finalStage) {
										GameMIDlet.current.saveStore.loadGame();
										startLoading();
										return;
									}
									setState(0);
								} else {
									startLoading();
								}
							} else {
								state = 42;
							}
						}
					};
					g.start();
				}
			}
			if (isKeyDown(524288)) {
				state = 42;
				return;
			}
			break;
		case 42:
			if (isKeyDown(262144)) {
				firstImage = null;
				enterMenu(false);
			}
			if (isKeyDown(524288)) {
				// Restarts the paid pages from the first line.
				choiceIndex = 0;
				scrollIndex = 0;
				state = 41;
			}
			break;
		case 43:
			break;
		}
	}

	
	/**
	 * Draws up to linesPerPage typed lines below the title, clipped under it. They are centred by
	 * (176 - 108) >> 1 = 34 pixels.
	 */
	private void paintMeaning(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 0);
		drawOutlinedString(g, "寓意", 88, 15, Graphics.BASELINE | Graphics.HCENTER, 0xffea06,
				255);
		g.setClip(0, 25, 176, backgroundImage.getHeight() - 25);
		g.setColor(0xffffff);
		for (int i = firstLine, n = 0; n < linesPerPage && i < typedLines.length; n++, i++) {
			if (typedLines[i] != null && typedLines[i].length() > 0) {
				g.drawString(typedLines[i].toString(), (176 - lineWidth) >> 1,
						25 + lineHeight * (i - firstLine), 0);
			}
		}
		if(!typing){
		drawLabels(g, "重新探寻", "返回");
		}
	}

	
	/**
	 * Types one character every second update, because frameDelay alternates 0 and 1. A '*' is
	 * consumed but never shown.
	 */
	private void updateMeaning() {
		if (typing) {
			if (frameDelay++ > 0) {
				frameDelay = 0;
				char ch = 0;
				if (charIndex < textToType.length()) {
					ch = textToType.charAt(charIndex++);
					if (ch != '*') {
						typedLines[lineIndex].append(ch);
					}
				} else {
					typing = false;
					lastLine = lineIndex;
					// When typing ends, the view scrolls so the last typed line is at the bottom,
					// e.g. lastLine 10 with 8 lines per page gives firstLine 3.
					if (lastLine > linesPerPage - 1) {
						firstLine = lastLine - (linesPerPage - 1);
					}
				}
				// '*' forces a line break
				if (ch == '*'
						|| smallFont.stringWidth(typedLines[lineIndex]
								.toString()) >= lineWidth) {
					lineIndex++;
					if (lineIndex > linesPerPage - 1) {
						firstLine++;
					}
				}
			}
		} else {
			if (isKeyDown(2048)) {
				if (firstLine > 0) {
					firstLine--;
				}
			}
			else if(isKeyDown(4096)){
				// Scrolling down stops when the last page of lineCount lines is in view.
				if(firstLine<lineCount-linesPerPage){
					firstLine++;
				}
			}
			else if (isKeyDown(262144)||isKeyDown(32768)||isKeyDown(2)) {
				// Restarting clears all progress through reset, then reloads from stage 100.
				reset();
				textToType=null;				
				typedLines=null;
				backgroundImage=null;				
				startLoading();
			} 
			else if (isKeyDown(524288)) {
				selectedItem = 0;
				enterMenu(false);
				textToType=null;				
				typedLines=null;				
				backgroundImage=null;
				System.gc();
			}
			
		}
	}

	
	/**
	 * Builds the closing text: the door segment from the first record of r1.dat, then one segment
	 * for each answered stage of the chosen group. Group 2 reads r2.dat from stage 0, and group 1
	 * continues r1.dat from stage 1, since flags[0][0] was already used. It then types the text on
	 * state 16 with stageId 300 saved, so a later loadGame returns here.
	 */
	private void beginStory() {
		helpReady=true;
		backgroundImage=GameScreen.loadImage("/bakall");
		StringBuffer text = new StringBuffer();
		DataInputStream in = new DataInputStream(getClass()
				.getResourceAsStream("/r1.dat"));
		int groupIndex=0;
		int group = Math.abs(flags[0][0]);
		String first = null;
		try {
			first = in.readUTF();
		} catch (IOException ex) {
		}
		// A door flag of 0 passes segment -1, which pickSegment treats like segment 0.
		text.append(pickSegment(first + "|", group-1));
		if(group==2){
			in = new DataInputStream(getClass().getResourceAsStream("/r2.dat"));
			groupIndex=1;
		}
		for (int i =(groupIndex==0?1:0) ; i < flags[groupIndex].length; i++) {
			try {
				String str = in.readUTF();
				int choice = Math.abs(flags[groupIndex][i] );
				if (choice != 0) {
					text.append(pickSegment(str + "|", choice - 1));
				}
			} catch (IOException ex) {
			}
		}
		// The two '*' force two line breaks before the door note. setupText(true) adds two lines
		// for them.
		text.append("*");
		text.append("*");
		text.append("异度空间的入口处有两扇门，分别通往不同的境地，你选择了");
		text.append(group==1 ? "石门" : "木门");
		text.append("，别忘了让与你最亲密的异性从");
		text.append(group==2 ? "石门" : "木门");
		text.append("通过，看看对方前世是什么人，与你是否合拍哦!");
		// Segment separators become spaces so they never reach the typed text.
		textToType=text.toString().replace('|',' ');
		setupText(true);
		stageId = 300;
		GameMIDlet.current.saveStore.saveGame();
		state=16;
		try {
			in.close();
		} catch (IOException ex1) {
			
		}
	}

	
	private void paintResult(Graphics g) {
		g.setGrayScale(0xff);
		switch (state2) {
		case 0:
			break;
		case 1:
			g.drawString("正在发送", 88, 110, Graphics.BASELINE | Graphics.HCENTER);
			break;
		case 2:
			if (flag) {
				if (pendingId < 300) {
					g.drawString("查询成功!", 88, 110 - (lineHeight >> 1),
							Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("按确定可看到寓意", 88, 110 + (lineHeight >> 1),
							Graphics.BASELINE | Graphics.HCENTER);
				} else {
					g.drawString("过关成功!", 88, 110 - (lineHeight >> 1),
							Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("点确定即可继续探", 88, 110 + (lineHeight >> 1),
							Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("寻前世之谜!", 88, 110 + (lineHeight >> 1)
							+ lineHeight, Graphics.BASELINE | Graphics.HCENTER);
				}
				drawSoftKeys(g, (byte) 0, null);
			} else {
				g.drawString("发送失败!", 88, 110, Graphics.BASELINE | Graphics.HCENTER);
				drawSoftKeys(g, (byte) 1, null);
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * Waits for confirm on the outcome. A success below 300 reopens the answer, 300 or 301
	 * advances past the puzzle and frees its images, and 302 goes to the closing text. A failure
	 * returns to returnScreen.
	 */
	private void updateResult() {
		switch (state2) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			if (isKeyDown(262144) || isKeyDown(32768)) {
				if (flag) {
					if (pendingId < 300) {
						// Splits the id back into group and index, e.g. 215 gives flags[1][15].
						int g = pendingId / 100;
						int i = pendingId % 100;
						byte v = flags[g - 1][i];
						flags[g - 1][i] = (byte)Math.abs(v);
						loadAnswer(g, i, Math.abs(v));
					} else if (pendingId == 300 || pendingId == 301) {
						stageId++;
						startLoading();
						boardGrid = null;
						pieceIds = null;
						holeImage = null;
						cellImage = null;
						peoImage = null;
						appleImage = null;
						grapeImage = null;
						flowerImage = null;
						pieceImages = null;
						skeletonImage = null;
						System.gc();
					} else if (pendingId == 302) {
						beginStory();
					}
				} else {
					setState(returnScreen);
					if (returnScreen == 13 && musicPlayer != null) {
						musicPlayer.playTrack(2);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	
	/**
	 * Shows seven wrapped lines per page, with a page counter such as 2/3.
	 */
	private void paintAnswer(Graphics g) {
		g.setGrayScale(0xff);
		g.drawString("答案寓意", 88, 15, Graphics.BASELINE | Graphics.HCENTER);
		for (int i = answerPage * 7, n = 0; n < 7 && i < answerLines.length; n++, i++) {
			g.drawString(answerLines[i], 8, lineY + (i - answerPage * 7)
					* lineHeight, 0);
		}
		drawSoftKeys(g, (byte) 1, new StringBuffer(String
				.valueOf(answerPage + 1)).append("/").append(answerPageCount)
				.toString());
	}

	
	/**
	 * Does nothing while answerLines is null. Key 4096 and key 2048 page down and up within
	 * 0..answerPageCount-1.
	 */
	private void updateAnswer() {
		if (answerLines == null) {
			return;
		}
		if (isKeyDown(4096)) {
			if (answerPage < answerPageCount - 1) {
				answerPage++;
			}
		} else if (isKeyDown(2048)) {
			if (answerPage > 0) {
				answerPage--;
			}
		} else if (isKeyDown(262144)) {
			setState(returnScreen);
			answerLines = null;
			System.gc();
		}
	}

	// already queried answers are grey, the others are offered for query
	private void paintChoices(Graphics g) {
		// Entries start with a three-digit stage id. Only the text after it is drawn, and the id
		// picks the flag that decides grey or white.
		g.setGrayScale(0xff);
		g.drawString("已选答案如下", 88, 15, Graphics.BASELINE | Graphics.HCENTER);
		if (choiceLines == null) {
			g.drawString("您还未选择答案", 88, 110, Graphics.BASELINE | Graphics.HCENTER);
		} else {
			for (int i = choiceTop, n = 0; n < 7 && choiceLines != null && i < choiceLines.length; n++, i++) {
				if (choiceCursor == i) {
					g.setColor(0, 0, 0xff);
					g.drawString(choiceLines[i].substring(3), 5, lineY + (i - choiceTop)
							* lineHeight, 0);
				} else {
					int id = Integer.parseInt(choiceLines[i].substring(0, 3));
					int row = id / 100 - 1;
					int col = id % 100;
					if (flags[row][col] > 0) {
						g.setGrayScale(127);
						g.drawString(choiceLines[i].substring(3), 5, lineY + (i - choiceTop)
								* lineHeight, 0);
					} else {
						g.setColor(255, 255, 255);
						g.drawString(new StringBuffer("查询").append(choiceLines[i].substring(3)).toString(), 5,
								lineY + (i - choiceTop) * lineHeight, 0);
					}
				}
			}
			g.setGrayScale(0xff);
			g.drawString("翻页2上8下", 88, 220, Graphics.BOTTOM | Graphics.HCENTER);
		}
		drawSoftKeyPair(g, (byte) 0, (byte) 1);
	}

	
	/**
	 * Moves the cursor, leaves the list, or queries the entry under the cursor. choiceTop then
	 * snaps to the seven-entry page holding the cursor, e.g. cursor 9 gives top 7.
	 */
	private void updateChoices() {
		if (((isKeyDown(2048) || isKeyDown(8)) && choiceLines != null)) {
			if (choiceCursor > 0) {
				choiceCursor--;
			}
		} else if (((isKeyDown(4096) || isKeyDown(512)) && choiceLines != null)) {
			if (choiceCursor < choiceLines.length - 1) {
				choiceCursor++;
			}
		} else if (isKeyDown(524288)
				|| (choiceLines == null && isKeyDown(262144))) {
			setState(returnFrom);
			choiceLines = null;
			System.gc();
		} else if ((isKeyDown(262144) || isKeyDown(32768))
				&& choiceLines != null) {
			returnScreen = 11;
			chooseOption(Integer.parseInt(choiceLines[choiceCursor].substring(
					0, 3)));
		}
		if (choiceLines == null || choiceLines.length <= 7) {
			return;
		}
		choiceTop = choiceCursor / 7;
		choiceTop *= 7;
	}

	// each entry starts with its three-digit stage id
	private void openChoices() {
		// Builds one entry per answered stage as stage id, running number, ':' and the quoted
		// option. The door answer comes first as "1001:'…'", i.e. id 100 and number 1.
		returnFrom = state;
		choiceTop = 0;
		choiceCursor = 0;
		Vector v = new Vector();
		StringBuffer s = new StringBuffer();
		int seq = 1;
		s.append(100);
		seq++;
		s.append(1);
		s.append(":'");
		int by = Math.abs(flags[0][0]);
		if (by != 0) {
			s.append(choicesA[0][by - 1]);
			s.append("'寓意");
			v.addElement(s.toString());
			s.delete(0, s.length());
		}
		// In group 1, index 0 is the door entry already added above, so the loop starts at 1.
		int i = group==1?1:0;
		for (; i < flags[group - 1].length; i++) {
			by = Math.abs(flags[group - 1][i]);
			if (by != 0) {
				// group*100+i always has three digits for indices below 100, which keeps
				// substring(0, 3) valid.
				s.append(group * 100 + i);
				s.append(seq++);
				s.append(":'");
				s.append(group == 1 ? choicesA[i][by - 1] : choicesB[i][by - 1]);
				s.append("'寓意");
				v.addElement(s.toString());
				s.delete(0, s.length());
			}
		}
		if (v.size() > 0) {
			choiceLines = new String[v.size()];
			v.copyInto(choiceLines);
			// Places the cursor on the current stage's entry when present; otherwise it stays on
			// 0.
			for (i = 0; i < choiceLines.length; i++) {
				int id = Integer.parseInt(choiceLines[i].substring(0, 3));
				if (id == stageId) {
					choiceCursor = i;
					break;
				}
			}
		}
		setState(11);
		System.gc();
	}

	
	/**
	 * With attempts left, it lays out the board and cards for level 1 or 2 and starts at the intro
	 * when counts is 3. With none left, it shows the loss screen directly.
	 */
	private void startLevel(int level) {
		int x = 0;
		int y = 0;
		this.level = level;
		if (counts[this.level - 1] > 0) {
			phase = 0;
			moveGroup = 0;
			moveStep = 0;
			cursor = 0;
			moving = false;
			if (this.level == 1) {
				boardGrid = new byte[][] { new byte[] { -1, -1, -1, -1, -1, -1 },
						new byte[] { -1, 0, 0, 0, 0, -1 },
						new byte[] { -1, 0, -2, 3, 0, -1 },
						new byte[] { -1, 0, 0, 2, 0, -1 },
						new byte[] { -1, 0, 0, 0, 0, -1 },
						new byte[] { -1, -1, -1, -1, -1, -1 } };
				pieceIds = new byte[] { 1, 2, 3 };
				x = 3;
				y = 4;
			} else if (this.level == 2) {
				// Level 2 has no wall border. Walking off the board is caught in updateLevel and
				// treated as a wall.
				boardGrid = new byte[][] { new byte[] { 0,0, 0, 0, 0, 0 },
						new byte[] { 0, 0, 1, 0, 0, 0 },
						new byte[] { 0, 0, 0, 0, 0, 0 },
						new byte[] { 0, 0, -2, 0, 0, 0 },
						new byte[] { 0, 1, 0, 0, 0, 0 },
						new byte[] { 2, 0, 0, 0, 3, 0 } };
				pieceIds = new byte[] { 3, 4, 5, 6, 7, 7, 8, 9, 10 };
				x=6;
				y=6;
			}
			if (holeImage == null) {
				holeImage = GameScreen.loadImage("/hole");
			}
			if (cellImage == null) {
				cellImage = GameScreen.loadImage("/cell");
			}
			if (peoImage == null) {
				peoImage = GameScreen.loadImage("/peo");
			}
			if (appleImage == null) {
				appleImage = GameScreen.loadImage("/apple");
			}
			if (grapeImage == null) {
				grapeImage = GameScreen.loadImage("/grape");
			}
			if (flowerImage == null) {
				flowerImage = GameScreen.loadImage("/flower");
			}
			if (skeletonImage == null) {
				skeletonImage = GameScreen.loadImage("/skeleton");
			}
			boardX = 40;
			boardY = 0;
			if (pieceImages == null) {
				pieceImages = new Image[pieceIds.length];
				for (int i = 0; i < pieceImages.length; i++) {
					pieceImages[i] = GameScreen.loadImage(new StringBuffer("/a")
							.append(pieceIds[i]).toString());
				}
			}
			boxX = 28;
			boxY = boardY + 96;
			// Converts a cell index to the player point, e.g. level 1 x 3, y 4 gives pieceX 80 and
			// pieceY 63. That is the centre of column 2 at the bottom of row 3.
			pieceX = boardX + x * (16) - 8;
			pieceY = boardY + y * (16) - 1;
			if (counts[this.level - 1] == 3) {
				gameIntroLines=GameScreen.wrapText("游戏中你是那个男孩，给出的箭头是你要行走的路线，你要避开中间闪烁的小鬼，去解救那个小公主，并获得所有物品，即可胜利！", 160);
				
				// Pages of seven lines, rounded up: 15 lines gives 3 pages.
				introPageCount=(gameIntroLines.length % 7 == 0 ? gameIntroLines.length/ 7: (gameIntroLines.length / 7) + 1);
				introPage=0;
				phase=2;
			} else {
				phase=0;
				if (musicPlayer != null) {
					musicPlayer.playTrack(2);
				}
			}
		} else {
			phase = 1;
			lost = true;
		}
		setState(13);
	}

	
	/**
	 * Phase 0 draws the board, the unused cards in a five-column tray, a cursor box and the
	 * player. Phase 1 shows the result, and phase 2 the intro pages.
	 */
	private void paintLevel(Graphics g) {
		int a;
		int b;
		switch (phase) {
		case 0:
			g.setGrayScale(0xff);
			for (int i = 0; i < 6; i++) {
				for (int j = 0; j < 6; j++) {
					int xx = boardX + (j << 4);
					int yy = boardY + (i << 4);
					byte by = boardGrid[i][j];
					if (by != -1) {
						g.drawImage(cellImage, xx, yy, 0);
					}
					if (by == 0) {
						continue;
					} else if (by == -2) {
						// blinkTick advances once per ghost cell drawn, so the ghost flips between
						// images every nine ghost draws.
						if (blinkTick++ > 8) {
							blinkTick = 0;
							flip = !flip;
						}
						if (flip) {
							g.drawImage(holeImage, xx, yy, 0);
						} else {
							g.drawImage(skeletonImage, xx, yy, 0);
						}
					} else if (by == 1) {
						g.drawImage(appleImage, xx, yy, 0);
					} else if (by == 2) {
						g.drawImage(grapeImage, xx, yy, 0);
					} else if (by == 3) {
						g.drawImage(flowerImage, xx, yy, 0);
					}
				}
			}
			for (int i = 0; i < pieceIds.length; i++) {
				if (pieceIds[i] > 0) {
					int xx = boxX + (((i % 5)) * 24);
					int yy = boxY + ((i / 5) * 24);
					g.drawImage(pieceImages[i], xx, yy, 0);
				}
			}
			// Cursor box position for card index cursor, e.g. cursor 7 sits in column 2 of the
			// second tray row.
			a = boxX + ((cursor % 5) * 24) - 1;
			b = boxY + ((cursor / 5) * 24) - 1;
			g.setColor(0, 0, 0xff);
			g.drawRect(a, b, 24, 24);
			paintPlayerFrame(g);
			break;
		case 1:
			g.setGrayScale(0xff);
			if (lost) {
				if (counts[level - 1] > 0) {
					g.drawString("游戏失败", 88, 110, Graphics.BASELINE
							| Graphics.HCENTER);
					drawLabels(g, "", "返回");
				} else {
					g.drawString("您的机会已用完，", 88, 110 - (lineHeight >> 1)
							- lineHeight,Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("将退回前世门外！", 88, 110 - (lineHeight >> 1),
							Graphics.BASELINE | Graphics.HCENTER);
					drawLabels(g, "", "返回");
				}
			} else {
				g.drawString("过关成功", 88, 110 - (lineHeight >> 1),
						Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("点确定继续探寻", 88, 110 + (lineHeight >> 1),
						Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("前世之谜!", 88, 110 + (lineHeight >> 1) + lineHeight,
						Graphics.BASELINE | Graphics.HCENTER);
				drawSoftKeys(g, (byte) 0, null);
			}
			break;
		case 2:
			g.setGrayScale(0xff);
			g.drawString("游戏介绍", 88, 15, Graphics.BASELINE | Graphics.HCENTER);
			for (int i = introPage * 7, n = 0; n < 7 && i < gameIntroLines.length; n++, i++) {
				g.drawString(gameIntroLines[i], 10, 20 + (i - introPage * 7)
						* lineHeight, 0);
			}
			g.setColor(0xffea06);
			drawLabels(g, "进入游戏",new StringBuffer("第").append(introPage+1).append("页/共").append(introPageCount).append("页").toString());
			break;
		}
	}

	// the sprite sheet holds 17x24 frames: columns are steps, rows are directions
	private void paintPlayerFrame(Graphics g) {
		// Clips to one 17x24 frame above the player point and offsets the sheet so column
		// animStep%3 and row animFrame fall inside it.
		g.setClip(pieceX-8, pieceY-(16+8), 17, (16+8));
		g.drawImage(peoImage, pieceX-8 - (animStep % 3) * 17, pieceY-(16+8) -
				animFrame * (16+8), 0);
	}

	
	/**
	 * While walking, every fourth update moves the player half a cell along the chosen path. Walls
	 * and ghosts end the round as a loss, and the flower ends it as a win only if no item is left.
	 */
	private void updateLevel() {
		pendingId = 300 + (level == 1 ? 0 : 1);
		switch (phase) {
		case 0:
			if (moving) {
				if (frameDelay++ > 2) {
					frameDelay = 0;
					animStep++;
					if (moveStep < movePaths[moveGroup].length) {
						byte v = movePaths[moveGroup][moveStep++];
						animFrame = v;
						if (v == 0) {
							pieceY -= 8;
						} else if (v == 1) {
							pieceY += 8;
						} else if (v == 2) {
							pieceX -= 8;
						} else if (v == 3) {
							pieceX += 8;
						}
						// every two half-steps the player reaches a new cell
						if (moveStep % 2 == 0) {
							// Example: card 1 moves right twice from pieceX 80 to 96, and (96 -
							// 40) >> 4 = 3, so level 1's grape at row 3, column 3 is collected.
							int x = (pieceX - boardX) >> 4;
							int y = (pieceY - boardY) >> 4;
							int b = 0;
							try {
								b = boardGrid[y][x];
							} catch (Exception ex1) {
								b = -1;
							}
							if (b < 0) {
								lost = true;
								phase = 1;
								GameMIDlet.current.saveStore.saveGame();
								break;
							}
							// the flower ends the level; it is won only if nothing else is left
							if (b == 3) {
								// The flower is cleared before counting, so it never counts
								// against the win.
								boardGrid[y][x] = 0;
								int n = 0;
								for (int yy = 0; yy < boardGrid.length; yy++) {
									for (int xx = 0; xx < boardGrid[0].length; xx++) {
										if (boardGrid[yy][xx] > 0) {
											n++;
										}
									}
								}
								if (n == 0) {
									lost = false;
								} else {
									lost = true;
								}
								phase = 1;
								if (lost) {
									GameMIDlet.current.saveStore.saveGame();
								}
								break;
							}
							boardGrid[y][x] = 0;
						}
					} else {
						// Once the path is finished, the player stops and waits for the next card.
						moveStep = 0;
						moving = false;
					}
				}
			} else {
				if (isKeyDown(2048)) {
					// The tray is five wide, so up and down move by five. The result is clamped to
					// the card range below.
					cursor -= 5;
				} else if (isKeyDown(4096)) {
					cursor += 5;
				} else if (isKeyDown(8192)) {
					cursor--;
				} else if (isKeyDown(16384)) {
					cursor++;
				} else if ((isKeyDown(32768) || isKeyDown(64))
						&& pieceIds[cursor] > 0) {
					moveGroup = pieceIds[cursor] - 1;
					moving = true;
					moveStep = 0;
					// Negating marks the card used. A second confirm on it fails the > 0 test.
					pieceIds[cursor] = (byte)-pieceIds[cursor];
				}
				if (cursor < 0) {
					cursor = 0;
				} else if (cursor > pieceIds.length - 1) {
					cursor = pieceIds.length - 1;
				}
			}
			break;
		case 1:
			if (musicPlayer != null) {
				musicPlayer.stopMusic();
			}
			if (lost) {
				if (isKeyDown(524288)) {
					returnState = 13;
					enterMenu(true);
				}
				if (isKeyDown(262144)) {
					// Retrying rebuilds the level, then sets the remaining attempts of that level
					// to 2.
					startLevel(level);
					counts[level - 1] = 2;
				}
			} else {
				if (isKeyDown(32768) || isKeyDown(262144)
						|| isKeyDown(64)) {
					stageId++;
					startLoading();
					clearLevel();
					System.gc();
				}
			}
			break;
		case 2:
			if (gameIntroLines == null) {
				break;
			}
			if (isKeyDown(262144) || isKeyDown(32768)
					|| isKeyDown(64)) {
				phase = 0;
				gameIntroLines = null;
				if (musicPlayer != null) {
					musicPlayer.playTrack(2);
				}
			} else if (isKeyDown(4096)) {
				if (introPage < introPageCount - 1) {
					introPage++;
				}
			} else if (isKeyDown(2048)) {
				if (introPage > 0) {
					introPage--;
				}
			}
			break;
		}
	}

	
	/**
	 * Drops the board, cards and every puzzle image so the next startLevel reloads them.
	 */
	private void clearLevel() {
		boardGrid = null;
		pieceIds = null;
		holeImage = null;
		cellImage = null;
		peoImage = null;
		appleImage = null;
		grapeImage = null;
		flowerImage = null;
		pieceImages = null;
		skeletonImage = null;
		System.gc();
	}

	
	/**
	 * With boat attempts left, it creates six actors on the right bank, selects the first, loads
	 * the images and sets 60 time units. Otherwise it shows the loss screen.
	 */
	private void startBoat() {
		if (counts[2] > 0) {
			boatAnim = (3 << 4);
			Runner.loadImages();
			countdown = 3;
			selected = 0;
			selectedActor = null;
			leftBank = new Runner[6];
			boat = new Runner[2];
			rightBank = new Runner[6];
			for (int i = 0; i < rightBank.length; i++) {
				rightBank[i] = new Runner(i);
			}
			selectedActor = rightBank[0];
			selectedActor.selected = true;
			boatTick = 0;
			if (riverImage == null) {
				riverImage = GameScreen.loadImage("/gameb");
			}
			if (boatImage == null) {
				boatImage = GameScreen.loadImage("/boat");
			}
			if (mainImage == null) {
				mainImage = GameScreen.loadImage("/main");
			}
			if (ghostImage == null) {
				ghostImage = GameScreen.loadImage("/ghost");
			}
			timeLeft = 60;
			// The river image sits at the bottom of the 220-pixel screen, with the boat one pixel
			// below its top.
			bankY = 220 - riverImage.getHeight();
			boatY = bankY + 1;
			boatX = 84;
			boatDir = 0;
			moving = false;
			if (counts[2] == 3) {
				gameIntroLines=GameScreen.wrapText("你需要将所有的鬼和人都渡过河去，你只有60秒的时间哦！注意，在河岸同一侧鬼的数量如果大于人，鬼就会把人吃了。", 160);
				
				introPageCount=(gameIntroLines.length % 7 == 0 ? gameIntroLines.length / 7: (gameIntroLines.length / 7) + 1);
				introPage=0;				
				boatPhase=3;
			} else {
				boatPhase = 0;
			}
		} else {
			boatPhase = 1;
			lost = true;
		}
		setState(14);
	}

	// scrolls the view after the boat
	private void animateBoat() {
		// Eases the scroll a quarter of the remaining distance per call toward the boat, then
		// clamps to 0..48. Example: boatAnim 48 with boatX 84 moving left gives 48 - (52 >> 2) =
		// 35.
		switch (boatDir) {
		case 0:
			if (boatAnim > boatX - 88) {
				boatAnim -= (boatAnim - (boatX - 88)) >> 2;
			}
			break;
		case 1:
			if (boatAnim < boatX - 40 + 38) {
				boatAnim += (boatX - 40 - boatAnim + 38) >> 2;
			}
			break;
		default:
			break;
		}
		if (boatAnim <= 0) {
			boatAnim = 0;
		} else if (boatAnim >= (3 << 4)) {
			boatAnim = 3 << 4;
		}
	}

	
	/**
	 * The river, boat and actors are drawn shifted left by boatAnim. Heading right, the boat image
	 * is mirrored.
	 */
	private void paintBoat(Graphics g) {
		g.setGrayScale(0xff);
		if (boatPhase == 0 || boatPhase == 2) {
			g.drawString(new StringBuffer("时间:").append(timeLeft).toString(), 88, 20,
					Graphics.BASELINE | Graphics.HCENTER);
			g.drawString("0键开船", 88, 20 + lineHeight, Graphics.BASELINE
					| Graphics.HCENTER);
			g.drawImage(riverImage, -boatAnim, bankY, 0);
			if (boatDir == 1) {
				g.drawRegion(boatImage, 0, 0, boatImage.getWidth(), boatImage
						.getHeight(), Sprite.TRANS_MIRROR, boatX - boatAnim,
						boatY, 0);
			} else {
				g.drawImage(boatImage, boatX - boatAnim, boatY, 0);
			}
			for (int i = 0; i < rightBank.length; i++) {
				if (rightBank[i] != null) {
					rightBank[i].draw(g);
				}
			}
			for (int i = 0; i < leftBank.length; i++) {
				if (leftBank[i] != null) {
					leftBank[i].draw(g);
				}
			}
			for (int i = 0; i < boat.length; i++) {
				if (boat[i] != null) {
					boat[i].draw(g);
				}
			}
			g.setGrayScale(0xff);
			g.setClip(0, 0, 176, 220);
		} 
		else if (boatPhase == 1) {
			if (lost) {
				if (counts[2] > 0) {
					g.drawString("游戏失败", 88, 110, Graphics.BASELINE
							| Graphics.HCENTER);
					drawLabels(g, "", "返回");
				} else {
					g.drawString("您的机会已用完，", 88, 110 - (lineHeight >> 1)
							- lineHeight, Graphics.BASELINE | Graphics.HCENTER);
					g.drawString("将退回前世门外！", 88, 110 - (lineHeight >> 1),
							Graphics.BASELINE | Graphics.HCENTER);
					drawLabels(g, "", "返回");
				}
			} else {
				g.drawString("过关成功", 88, 110 - (lineHeight >> 1),
						Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("点确定继续探寻", 88, 110 + (lineHeight >> 1),
						Graphics.BASELINE | Graphics.HCENTER);
				g.drawString("前世之谜!", 88, 110 + (lineHeight >> 1) + lineHeight,
						Graphics.BASELINE | Graphics.HCENTER);
				drawSoftKeys(g, (byte) 0, null);
			}
		}
		else if(boatPhase==3){
			g.setGrayScale(0xff);
			g.drawString("游戏介绍", 88, 15, Graphics.BASELINE | Graphics.HCENTER);
			for (int i = introPage * 7, n = 0; n < 7 && i < gameIntroLines.length; n++, i++) {
				g.drawString(gameIntroLines[i], 10, 20 + (i - introPage * 7)
						* lineHeight, 0);
			}
			g.setColor(0xffea06);
			drawLabels(g, "进入游戏",new StringBuffer("第").append(introPage+1).append("页/共").append(introPageCount).append("页").toString());
		}
	}

	// the boat rests at x 48 on the left bank and x 84 on the right bank
	private void updateBoat() {
		// In play, the timer, selection, boarding, sailing and actor updates run each frame. The
		// win check needs all six actors on the left bank.
		pendingId = 302;
		if (boatPhase == 0) {
			// Time drops once every 42 updates. Reaching 0 loses the round and saves.
			if (boatTick++ > 40) {
				boatTick = 0;
				timeLeft--;
				if (timeLeft <= 0) {
					boatPhase = 1;
					lost = true;
					GameMIDlet.current.saveStore.saveGame();
				}
			}
			if (!moving) {
				if (isKeyDown(8192) || isKeyDown(32)) {
					if (selected > 0) {
						selected--;
					}
					rebuildOrder();
				} else if (isKeyDown(16384) || isKeyDown(128)) {
					if (selected < 5) {
						selected++;
					}
					rebuildOrder();
				} else if (isKeyDown(32768) || isKeyDown(64)||isKeyDown(262144)) {
					if (selectedActor != null) {
						// Only an idle actor on the bank where the boat is docked may board, and
						// only if a seat is free. It walks toward the seat with direction 1 on the
						// left bank and 0 on the right.
						if (selectedActor.state == 0
								&& ((selectedActor.onLeftBank && boatX == 48) || (!selectedActor.onLeftBank && boatX == 84))) {
							int s = freeBoatSlot();
							if (s != -1) {
								if (boatX == 48) {
									selectedActor.direction = 1;
								} else {
									selectedActor.direction = 0;
								}
								selectedActor.state = 1;
								selectedActor.slot = s;
							}
						} else if (selectedActor.state == 2) {
							if (boatX == 48) {
								selectedActor.direction = 0;
							} else {
								selectedActor.direction = 1;
							}
							selectedActor.state = 3;
						}
					}
				} else if (isKeyDown(2)) {
					// Sailing needs at least one passenger and no actor walking. Leaving checks
					// the bank left behind without the boat.
					if ((boat[0] != null || boat[1] != null)&&
							isBoatClear()) {
						moving = true;
						if (boatX <= 48) {
							boatDir = 1;
							settleBank(leftBank,false);
						} else {
							boatDir = 0;
							settleBank(rightBank,false);
						}
					}
				}
				for (int i = 0; i < rightBank.length; i++) {
					if (rightBank[i] != null) {
						rightBank[i].update();
					}
				}
				for (int i = 0; i < leftBank.length; i++) {
					if (leftBank[i] != null) {
						leftBank[i].update();
					}
				}
				for (int i = 0; i < boat.length; i++) {
					if (boat[i] != null) {
						boat[i].update();
					}
				}
				if (countPresent(leftBank) == 6) {
					boatPhase = 1;
					lost = false;
					leftBank = null;
					boat = null;
					rightBank = null;
					selectedActor = null;
					riverImage = null;
					boatImage = null;
					mainImage = null;
					ghostImage = null;
					System.gc();
				}
			} else {
				animateBoat();
				if (frameDelay++ > 2) {
					frameDelay = 0;
					Runner.tick++;
					if (boatDir == 0) {
						setBoatDirection(0);
						// The boat moves 4 pixels every fourth update: 9 moves cover 84 to 48.
						// Arrival checks that bank together with the passengers.
						boatX -= 4;
						if (boatX <= 48) {
							moving = false;
							boatX = 48;
							settleBank(leftBank,true);
						}
					} else if (boatDir == 1) {
						boatX += 4;
						setBoatDirection(1);
						if (boatX >= 84) {
							moving = false;
							boatX = 84;
							settleBank(rightBank,true);
						}
					}
				}
			}
		} else if (boatPhase == 1) {
			if (lost) {
				if (isKeyDown(524288)) {
					returnState = 14;
					enterMenu(true);
				}
			} else if (isKeyDown(32768) || isKeyDown(262144)
					|| isKeyDown(64)) {
				beginStory();
				clearBoat();
			}
		} else if (boatPhase == 2) {
			// failBoat sets countdown to 0, so this phase lasts one update before the loss screen.
			// The actor updates still run in it.
			if (countdown <= 0) {
				boatPhase = 1;
				lost = true;
				GameMIDlet.current.saveStore.saveGame();
			}
			for (int i = 0; i < rightBank.length; i++) {
				if (rightBank[i] != null) {
					rightBank[i].update();
				}
			}
			for (int i = 0; i < leftBank.length; i++) {
				if (leftBank[i] != null) {
					leftBank[i].update();
				}
			}
			for (int i = 0; i < boat.length; i++) {
				if (boat[i] != null) {
					boat[i].update();
				}
			}
		}
		else if(boatPhase==3){
			if (gameIntroLines == null) {
				return;
			}
			if (isKeyDown(262144) || isKeyDown(32768)
					|| isKeyDown(64)) {
				boatPhase=0;
				gameIntroLines = null;
			} else if (isKeyDown(4096)) {
				if (introPage < introPageCount - 1) {
					introPage++;
				}
			} else if (isKeyDown(2048)) {
				if (introPage > 0) {
					introPage--;
				}
			}
		}
	}

	
	/**
	 * True when every bank actor is idle (state 0) and no boat actor is in state 3, so the boat
	 * cannot leave mid-walk.
	 */
	private boolean isBoatClear() {
		for (int i = 0; i < leftBank.length; i++) {
			if (leftBank[i] != null && leftBank[i].state != 0) {
				return false;
			}
		}
		for (int i = 0; i < rightBank.length; i++) {
			if (rightBank[i] != null && rightBank[i].state != 0) {
				return false;
			}
		}
		for (int i = 0; i < boat.length; i++) {
			if (boat[i] != null && boat[i].state == 3) {
				return false;
			}
		}
		return true;
	}

	
	private void clearBoat() {
		leftBank = null;
		boat = null;
		rightBank = null;
		selectedActor = null;
		riverImage = null;
		boatImage = null;
		mainImage = null;
		ghostImage = null;
		System.gc();
	}

	// the round is lost when ghosts outnumber the people on one side
	private void settleBank(Runner a[],boolean moved) {
		// Counts variant 0 actors as people and any other variant as ghosts. With moved, the boat
		// passengers join the count. A bank with no people never fails, e.g. 2 ghosts and 0 people
		// pass.
		int i,p,g;
		p=g=0;
		if(a!=null){
		for (i = 0; i < a.length; i++) {
			if (a[i] != null) {
				if (a[i].variant == 0) {
					p++;
				} else {
					g++;
				}
			}
		}
		}
		if(moved){
			for(i=0;i<boat.length;i++){
				if (boat[i] != null) {
					if (boat[i].variant == 0) {
						p++;
					} else {
						g++;
					}
				}
			}
			if (g > p && p>0) {
				failBoat();
			}
			return;
		}
		
		if (g > p && p>0) {
			failBoat();
			return;
		}
	}

	
	/**
	 * Sets countdown to 0, resolves every group of actors, and moves to phase 2 for its final
	 * update.
	 */
	private void failBoat() {
		countdown = 0;
		resolvePairs(leftBank);
		resolvePairs(rightBank);
		resolvePairs(boat);
		boatPhase = 2;
	}

	
	private static void resolvePairs(Runner[] a) {
		int i;
		// The bank arrays have six slots. There, a variant 1 actor removes the actor at index lane
		// - 3 of the same array.
		if (a.length != 2) {
			for (i = 0; i < a.length; i++) {
				if (a[i] != null && a[i].variant == 1
						&& a[a[i].lane - 3] != null) {
					a[i].beginEating();
					a[a[i].lane - 3] = null;
				}
			}
		} else {
			// In the two-seat boat, a ghost sitting next to a person removes that person.
			if (a[0] != null && a[0].variant == 1 && a[1] != null
					&& a[1].variant == 0) {
				a[0].beginEating();
				a[1] = null;
			} else if (a[1] != null && a[1].variant == 1 && a[0] != null
					&& a[0].variant == 0) {
				a[1].beginEating();
				a[0] = null;
			}
		}
	}

	
	private void setBoatDirection(int dir) {
		if (boat[0] != null) {
			boat[0].direction = dir;
		}
		if (boat[1] != null) {
			boat[1].direction = dir;
		}
	}

	
	private static int countPresent(Runner[] a) {
		int x = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != null) {
				x++;
			}
		}
		return x;
	}

	
	/**
	 * Seat 0 is preferred. A seat is taken if occupied or already claimed by an actor walking to
	 * it, and -1 means the boat is full.
	 */
	private int freeBoatSlot() {
		int slot = -1;
		if (boat[0] == null && !isBoarding(0)) {
			slot = 0;
		} else if (boat[1] == null && !isBoarding(1)) {
			slot = 1;
		}
		return slot;
	}

	// an actor still walking to the boat holds its seat
	private boolean isBoarding(int slot) {
		// Both bank arrays have six slots, so one index walks both.
		for (int i = 0; i < leftBank.length; i++) {
			if ((leftBank[i] != null && leftBank[i].state == 1 && leftBank[i].slot == slot)
					|| (rightBank[i] != null && rightBank[i].state == 1 && rightBank[i].slot == slot)) {
				return true;
			}
		}
		return false;
	}

	// orders all actors left bank, boat, right bank and selects the one at the cursor
	private void rebuildOrder() {
		// Needs the six actors to fit actorTemp and selected to point at a filled entry. All
		// selection marks are cleared first, so exactly one actor is marked afterwards.
		actorTemp = new Runner[6];
		int seq = 0;
		for (int i = 0; i < leftBank.length; i++) {
			if (leftBank[i] != null) {
				actorTemp[seq++] = leftBank[i];
				leftBank[i].selected = false;
			}
		}
		for (int i = 0; i < boat.length; i++) {
			if (boat[i] != null) {
				actorTemp[seq++] = boat[i];
				boat[i].selected = false;
			}
		}
		for (int i = 0; i < rightBank.length; i++) {
			if (rightBank[i] != null) {
				actorTemp[seq++] = rightBank[i];
				rightBank[i].selected = false;
			}
		}
		selectedActor = actorTemp[selected];
		selectedActor.selected = true;
		actorTemp = null;
	}

	
	/**
	 * Draws the stage picture with the dialog strip below it and visibleLines typed lines from y
	 * 140. Stage 108 adds a centred extra image.
	 */
	private void paintStory(Graphics g) {
		if (pageImage != null) {
			g.drawImage(pageImage, 0, 0, 0);
			g.drawImage(diaImage, 0, pageImage.getHeight(), 0);
		}
		g.setGrayScale(0xff);
		for (int i = firstLine, n = 0; n < visibleLines
				&& i < typedLines.length; n++, i++) {
			if (typedLines[i] != null && typedLines[i].length() > 0) {
				g.drawString(typedLines[i].toString(), 10, 140 + lineHeight
						* (i - firstLine), 0);
			}
		}
		if (stageId == 108) {
			g.drawImage(extImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (!typing) {
			drawSoftKeys(g, (byte) 2, null);
		}
	}

	
	/**
	 * Types like updateMeaning but never past the last allocated line. After typing, keys scroll,
	 * open the menu or the answer list, take a numbered answer in state 3, or advance the stage in
	 * state 10.
	 */
	private void updateStory() {
		if (typing) {
			if (frameDelay++ > 0) {
				frameDelay = 0;
				if (charIndex < textToType.length()) {
					typedLines[lineIndex].append(textToType.charAt(charIndex++));
				} else {
					typing = false;
					lastLine = lineIndex;
					if (lastLine > 1) {
						firstLine = lastLine - 1;
					}
				}
				
				// lineIndex stops at lineCount - 1, so any overflow text stays on the last line.
				if (lineIndex < lineCount - 1 && smallFont.stringWidth(typedLines[lineIndex].toString()) >= lineWidth) {
					lineIndex++;
					if (lineIndex > visibleLines - 1) {
						firstLine++;
					}
				}
			}
		} else {
			if (isKeyDown(2048)){
				if (firstLine > 0) {
					firstLine--;
				}
			}
			else if( isKeyDown(4096)){
				if(firstLine<lineCount-visibleLines){
				firstLine++;
				}
			}
			else if (isKeyDown(524288) ) {
				returnState = state;
				enterMenu(true);
			} 
			else if (isKeyDown(262144) ) {
				openChoices();
			} 
			else if (state == 3) {
				if (choiceCount > 1) {
					// Pressed number b from 1 to choiceCount is stored as -b, which marks the
					// answer chosen but not queried.
					byte b = GameScreen.getPressedIndex();
					if (b > 0 && b <= choiceCount) {
						flags[group - 1][index] = (byte)-b;
						textToType = new StringBuffer("你选择了").append(
								choices[b - 1]).append(
								"，按5键或方向中键立刻查看你的选择意味着什么,按0键继续行程").toString();
						setupText(false);
						setState(10);
					}
				} else if (((stageId == 107 || stageId == 117)||(stageId == 204 || stageId == 211)) && isKeyDown(2)) {
					if (stageId == 117||stageId==211) {
						startLevel(2);
					} else {
						startLevel(1);
					}
					if (musicPlayer != null) {
						musicPlayer.stopMusic();
					}
					quizReader=null;
					pageImage =null;
					typedLines=null;
					System.gc();
				}
				else if(((stageId == 119||stageId==215)) && isKeyDown(2)) {
					if (musicPlayer != null) {
						musicPlayer.stopMusic();
					}
					startBoat();
					quizReader=null;
					pageImage =null;
					typedLines=null;
					System.gc();
				}
			} else if (state == 10) {
				if (isKeyDown(2)) {
					// Choosing option 2 at the door stage switches to group 2 at stage 200.
					if (stageId == 100 && Math.abs(flags[group - 1][index])==2) {
						stageId = 200;
					} 
					else if(stageId==101 && Math.abs(flags[group - 1][index])==1){
						stageId=103;
						try{
						quizReader.readUTF();
						}
						catch(IOException ex){}
					}
					else{
						stageId++;
					}
					
					GameMIDlet.current.saveStore.saveGame();
					// First arrival at 104 or 202 without the stored flag shows the paid intro.
					// The flag is saved before the pages start.
					if ((stageId == 104||stageId==202) && !sentFlag) {
						sentFlag=true;
						continueAllowed = false;
						saveRecord();
						showIntro();
						choiceIndex = 0;
						scrollIndex = 0;
						state = 41;
					} else {
						super.startLoading();
					}
				} else if (isKeyDown(32768) || isKeyDown(64)) {
					returnScreen = 10;
					chooseOption(stageId);
				}
			}
		}
	}

	
	/**
	 * Several stages share one picture, e.g. 105 to 107 all use /105. Any stage not listed loads
	 * the image named after its own id.
	 */
	private void loadScreenImage() {
		if (stageId == 103 || stageId == 104) {
			pageImage = GameScreen.loadImage("/103");
		} else if (stageId == 105 || stageId == 106 || stageId == 107) {
			pageImage = GameScreen.loadImage("/105");
		}else if (stageId == 108 || stageId == 204) {
			pageImage = GameScreen.loadImage("/107");
		} else if (stageId == 109 || stageId == 110 || stageId == 111) {
			pageImage = GameScreen.loadImage("/109");
		} else if (stageId == 113 || stageId == 114) {
			pageImage = GameScreen.loadImage("/113");
		} else if (stageId == 116 || stageId == 117) {
			pageImage = GameScreen.loadImage("/116");
		} else if (stageId == 207 || stageId == 208) {
			pageImage = GameScreen.loadImage("/207");
		} else if (stageId == 206 || stageId == 212) {
			pageImage = GameScreen.loadImage("/206");
		} else if (stageId == 214 || stageId == 213) {
			pageImage = GameScreen.loadImage("/213");
		} else if (stageId == 119 || stageId == 215) {
			pageImage = GameScreen.loadImage("/119");
		} else {
			pageImage = GameScreen.loadImage(new StringBuffer("/").append(
					stageId).toString());
		}
	}

	
	/**
	 * Resets story progress and minigame attempts. Message counters and flags stored in "sms5" are
	 * untouched.
	 */
	public final void reset() {
		stageId = 100;
		quizReader = null;
		flags = new byte[][] { new byte[20], new byte[20] };
		counts = new byte[] { 3, 3, 3 };
	}

	
	/**
	 * Stage 300 goes straight to the closing text. Otherwise it loads the pictures and choices for
	 * stageId, then types the stage's question text in state 3.
	 */
	public final void loadGame()  throws Exception{
		if (this.stageId == 300) {
			beginStory();
			return;
		}
		extImage=null;
		pageImage=null;
		if (diaImage == null) {
			diaImage = GameScreen.loadImage("/dia");
		}
		if(this.stageId==108){
			extImage = GameScreen.loadImage("/ext");
		}
		System.gc();
		group = stageId / 100;
		index = stageId % 100;
		choices = group == 1 ? choicesA[index] : choicesB[index];
		choiceCount = choices.length;
		
		loadScreenImage();
		
		// A new or different group reopens q<group>.dat and skips index records, e.g. resuming at
		// 205 skips 5 records and reads the sixth. Otherwise the next record is read in order.
		if (quizReader == null || group != prevGroup) {
			quizReader = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer("/q").append(group).append(".dat").toString()));
			int n = stageId % 100;
			for (int i = 0; i < n; i++) {
				quizReader.readUTF();
			}
		}
		prevGroup = group;
		textToType = quizReader.readUTF();
		setupText(false);
		introDone = false;
		musicPlayer.playTrack(0);
		this.setState(3);
	}

	
	/**
	 * Allocates ceil(text width / lineWidth) lines, e.g. width 250 with 108 gives 3. With clear,
	 * two more lines are added for forced breaks. Typing then restarts from the first character.
	 */
	private void setupText(boolean clear) {
		int totalWidth = smallFont.stringWidth(textToType);
		lineCount = totalWidth % lineWidth == 0 ? totalWidth
				/ lineWidth : (totalWidth / lineWidth) + 1;
		if(clear)
			lineCount+=2;
		typedLines = new StringBuffer[lineCount];
		for (int i = 0; i < lineCount; i++) {
			typedLines[i] = new StringBuffer(charsPerLine);
		}
		firstLine = 0;
		charIndex = 0;
		lineIndex = 0;
		typing = true;
	}

	/**
	 * Turns the pending answer's flag positive and saves, unless pending is set.
	 */
	private void applyAnswer() {
		if(pending) return;
		int g = pendingId/100;
		int i=pendingId%100;
		byte v=flags[g-1][i];
		flags[g-1][i] = (byte)Math.abs(v);
		
		GameMIDlet.current.saveStore.saveGame();
	}
	
    /**
     * Creates "sms5" when absent. An empty store zeroes smsSent and clears sentFlag; otherwise
     * record 1 is read as an int and a boolean. Failures only print a stack trace.
     */
    private void loadRecord()  
    {
        try
        {
            ByteArrayInputStream byteInputStream=null;
            DataInputStream dataInputStream=null;
            RecordStore rs = RecordStore.openRecordStore("sms5", true);
            byte[] data=null;
            if(rs.getNumRecords()==0){
            	smsSent=0;
            	sentFlag=false;
            }
            else{
	            data=new byte[rs.getRecordSize(1)];
	            rs.getRecord(1,data,0);
	            byteInputStream=new ByteArrayInputStream(data);
	            dataInputStream=new DataInputStream(byteInputStream);
	            smsSent=dataInputStream.readInt();
	            sentFlag = dataInputStream.readBoolean();
	            dataInputStream.close();
	            byteInputStream.close();
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    
    /**
     * Opens the store without creating it, so it relies on loadRecord having made it. The write
     * order, int then boolean, must match loadRecord's reads.
     */
    public final void saveRecord(){
    	try
        {
            RecordStore rs = RecordStore.openRecordStore("sms5", false);
            ByteArrayOutputStream byteOutputStream=new ByteArrayOutputStream();
            DataOutputStream dataOutputStream=new DataOutputStream(byteOutputStream);

            //写入数据
            dataOutputStream.writeInt(smsSent);
            dataOutputStream.writeBoolean(sentFlag);

            byte[] data=byteOutputStream.toByteArray();

            // The first save adds record 1, and later saves overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
                            
            dataOutputStream.close();
            byteOutputStream.close();
            
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

	// a negative flag marks an answer that has not been queried yet
	private void chooseOption(int choice) {
		// Splits the stage id into flag coordinates. A flag of 0 does nothing.
		int g = choice / 100;
		int i=choice%100;
		byte v=flags[g-1][i];
		if(v<0){
			pendingId=choice;
			state2 = 0;
			pending = false;
				// The query path has no wait: the thread marks success, applies the answer and
				// sets the outcome, while state 15 shows the result.
				Thread t = new Thread() {
					public synchronized void run() {
						flag = true;					
						applyAnswer();
						state2 = 2;//成功
					}
				};
				t.start();
				setState(15);
				return;
		}
		else if(v>0){
			loadAnswer(g,i,v);
		}
	}

	
	/**
	 * Skips index records of a<group>.dat, wraps the one read in '|' so each option is one
	 * segment, then picks segment choice-1. The text is wrapped to 160 pixels in seven-line pages.
	 * If reading fails, the screen stays as it was.
	 */
	private void loadAnswer(int group, int index, int choice) {
		InputStream in = getClass().getResourceAsStream(
				new StringBuffer().append("/a").append(group).append(".dat")
						.toString());
		DataInputStream answerReader = new DataInputStream(in);
		StringBuffer buf = new StringBuffer("|");
		String str = null;
		try {
			for (int i = 0; i < index; i++) {
				answerReader.readUTF();
			}
			str = answerReader.readUTF();
			buf.append(str).append("|");
			str = buf.toString();
			answerReader.close();
		} catch (IOException ex) {
		}
		
		if (str != null) {
			String prefix=null;
			// The two stages offering choices 1 to 9 get a fixed lead-in before the answer.
			if((group==2&&index==8)||(group==1&&index==14)){
				prefix="出生年月日相加的最终数字预示你前世的职业和身份，这是个大秘密哦，等你走到本游戏的最终，就能知道所有答案；在这里先透漏一点；";
			}
			answerLines = GameScreen.wrapText(new StringBuffer(prefix==null?"":prefix).append(pickSegment(str, choice - 1).replace('|', ' ')).toString(), 160);
			answerPageCount = (answerLines.length % 7 == 0 ? answerLines.length
					/ 7 : (answerLines.length / 7) + 1);
			answerPage = 0;
			setState(12);
		}
	}

	// returns the segment after the given number of '|' separators, starting at its separator
	private static String pickSegment(String str, int segment) {
		 // Returns the text from the segment-th '|' up to the next one, including that leading
		 // '|'. Example: "|x|y|" with 1 gives "|y", and with 0 gives "|x". A negative segment acts
		 // like 0, and there must be a '|' after the chosen segment.
		 int n = 0, j = 0;
		 while (n++ < segment) {
		     j = str.indexOf("|", j + 1);
		 }
		 return str.substring(j, str.indexOf("|", j + 1));
	}
}
