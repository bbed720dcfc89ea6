/*
 * A game screen base that runs a fixed-rate update and repaint loop and draws the shared front-end
 * screens: main menu, help pages, sound settings, scrolling intro and a restart prompt. Key events
 * from the UI thread are collected into bit masks, and each tick latches them so update code can
 * test them with isKeyDown. Subclasses supply update, render and loadGame, and the integer state
 * field picks which draw and update pair they call. Work is shared with a static GameCanvas
 * reference and with GameMIDlet.current.saveStore, which hold save data and game flags.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas {
    /**
     * Set from outside; the menu, ending and intro code call into it to reset, save and show the
     * game's own intro.
     */
    public static GameCanvas game;
    public static long frameCount;
    public static boolean debugMode;
    public boolean quit;
    /**
     * Cleared while paint runs so run does not start a tick in the middle of a paint. It is
     * volatile because paint and run run on different threads.
     */
    public volatile boolean canTick;
    public static final Font font;
    public static final int lineHeight;
    /**
     * The four key bit sets are static, so every screen instance shares one keyboard state.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Keys pressed since the previous tick, copied from pressedKeys by latchKeys. isKeyDown reads
     * only this set, so it reports new presses, not keys held down.
     */
    private static int frameKeys;
    /**
     * 1 puts the confirm button on the right and maps one set of key codes in keyToMask. Any other
     * value puts it on the left and uses the other set.
     */
    public static int softKeyLayout;
    public static boolean soundOn;
    public int frameDelay;
    public boolean introDone;
    public Image faceImage;
    public boolean hasSave;
    public Image bgImage;
    public int selectedItem;
    public Image menuImage;
    public Image menuHighlightImage;
    /**
     * Working copy of the sound option while the settings screen is open. It is copied into
     * soundOn only on confirm.
     */
    private boolean soundToggle;
    private int itemWidth;
    private int itemHeight;
    /**
     * Screen positions of the five menu items. The same index picks the item's slice of the menu
     * image strip.
     */
    private int[] itemX;
    private int[] itemY;
    public Image backgroundImage;
    public String[] helpLines;
    public int helpPage;
    public int helpPageCount;
    public boolean helpReady;
    public Image buttonImage;
    /**
     * Button sprite strip layout: entry i gives the width and the x offset of button i inside
     * buttonImage. For example, button 3 is 37 pixels wide and starts at x 104.
     */
    public byte[] buttonWidths;
    public byte[] buttonOffsets;
    public int state;
    /**
     * State restored when the menu's second item is chosen after enterMenu(true).
     */
    public int returnState;
    public int scrollSpeed;
    public MusicPlayer musicPlayer;
    private String errorMessage;
    public String[] introLines;
    /**
     * Current top y of the first intro line. It moves up by scrollSpeed each tick until it reaches
     * introEndY.
     */
    public int introY;
    public int introEndY;
    
    public GameScreen() {
        scrollSpeed = 1;
        quit = false;
        canTick = true;
        introDone = false;
        hasSave = false;
        bgImage = null;
        selectedItem = 0;
        // itemHeight is not set here. enterMenu takes it from the menu image height, so drawMenu
        // needs enterMenu to run first.
        itemWidth = 34;
        itemX = new int[] { 0, 43, 85, 104, 141 };
        itemY = new int[] { 133, 155, 171, 143, 166 };
        helpPage = 0;
        buttonImage = loadImage("/button");
        buttonWidths = new byte[] { 26, 26, 52, 37 };
        buttonOffsets = new byte[] { 0, 26, 52, 104 };
        state = 1;
    }
    
    public final void loadFaceImage() {
        faceImage = loadImage("/face");
    }
    
    /**
     * Opens the main menu. The starting selection is item 1 when hasSave is true, otherwise item
     * 0. The menu strip images are loaded only if clearImages has dropped them, while the face
     * image is reloaded every time. setState also clears any pending keys.
     */
    public final void enterMenu(final boolean hasSave) {
        this.hasSave = hasSave;
        if (hasSave) {
            selectedItem = 1;
        }
        else {
            selectedItem = 0;
        }
        bgImage = loadImage("/face");
        if (menuImage == null) {
            menuImage = loadImage("/menustringb");
        }
        if (menuHighlightImage == null) {
            menuHighlightImage = loadImage("/menustringf");
        }
        frameDelay = 0;
        itemHeight = menuImage.getHeight();
        setState(2);
        if (musicPlayer != null) {
            musicPlayer.stopMusic();
        }
    }
    
    /**
     * Moves the selection with the four direction masks and wraps it around the range 0 to 4, so
     * stepping below 0 gives 4. A confirm mask then acts on the selected item. Some branches
     * assign state directly instead of calling setState, so those branches do not clear the key
     * sets.
     */
    public final void updateMenu() {
        if (isKeyDown(2048) || isKeyDown(8192)) {
            --selectedItem;
        }
        else if (isKeyDown(4096) || isKeyDown(16384)) {
            ++selectedItem;
        }
        if (selectedItem < 0) {
            selectedItem = 4;
        }
        else if (selectedItem > 4) {
            selectedItem = 0;
        }
        if (isKeyDown(32768) || isKeyDown(262144)) {
            switch (selectedItem) {
                case 0: {
                    // Case 0 with a stored save: when the sent flag is set and smsSent is below
                    // smsCount, it saves the record, shows the game intro and jumps to state 41.
                    // Otherwise it goes to state 0, where the shown code draws the restart prompt.
                    // With no save it plays this class's own intro.
                    if (GameMIDlet.current.saveStore.hasSavedGame()) {
                        if (GameCanvas.sentFlag && game.smsSent < game.smsCount) {
                            GameCanvas.continueAllowed = true;
                            GameCanvas.finalStage = false;
                            game.saveRecord();
                            game.showIntro();
                            game.choiceIndex = 0;
                            game.scrollIndex = 0;
                            state = 41;
                        }
                        else {
                            setState(0);
                        }
                    }
                    else {
                        showIntro();
                    }
                    break;
                }
                case 1: {
                    // When the menu was not entered with hasSave, item 1 either takes the same
                    // state 41 route, this time with finalStage true, or loads the stored game and
                    // starts loading. With no save it plays the intro.
                    if (!hasSave) {
                        if (GameMIDlet.current.saveStore.hasSavedGame()) {
                            if (GameCanvas.sentFlag && game.smsSent < game.smsCount) {
                                GameCanvas.continueAllowed = true;
                                GameCanvas.finalStage = true;
                                game.saveRecord();
                                game.showIntro();
                                game.choiceIndex = 0;
                                game.scrollIndex = 0;
                                state = 41;
                            }
                            else {
                                GameMIDlet.current.saveStore.loadGame();
                                startLoading();
                            }
                        }
                        else {
                            showIntro();
                        }
                    }
                    else {
                        // Returns to the saved state and resumes music, except when that state is
                        // 14.
                        setState(returnState);
                        if (musicPlayer != null && state != 14) {
                            musicPlayer.resumeMusic();
                        }
                    }
                    // Runs in both branches of item 1, so the menu images are freed before
                    // gameplay and reloaded by the next enterMenu.
                    clearImages();
                    break;
                }
                case 2: {
                    // The help text is one modified-UTF string. A read failure shows a fixed error
                    // message in the help view instead.
                    final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/help.dat"));
                    helpReady = false;
                    try {
                        showMessage(dataInputStream.readUTF());
                        dataInputStream.close();
                    }
                    catch (IOException ex) {
                        showMessage("读帮助文件出错!");
                    }
                    break;
                }
                case 3: {
                    if (backgroundImage == null) {
                        backgroundImage = loadImage("/bakall");
                    }
                    // Starts the settings screen from the current sound option.
                    soundToggle = soundOn;
                    state = 5;
                    break;
                }
                case 4: {
                    // Ends the while loop in run, which then calls GameMIDlet.quit.
                    quit = true;
                    break;
                }
            }
        }
    }
    
    /**
     * Reuses the help view for any text and loads the shared background only if it is not already
     * cached.
     */
    public final void showMessage(final String text) {
        if (backgroundImage == null) {
            backgroundImage = loadImage("/bakall");
        }
        showHelp(text);
        state = 6;
    }
    
    /**
     * menuImage holds all five items side by side, each itemWidth wide. For item i the code clips
     * to the item's box and shifts the strip left by i*itemWidth so only slice i shows. For
     * example, item 2 draws the strip at 85-68=17, and the clip at x 85 shows strip columns 68 to
     * 101. The selected item gets the highlight strip drawn over it the same way.
     */
    public final void drawMenu(final Graphics graphics) {
        graphics.drawImage(bgImage, 0, 0, 0);
        for (int i = 0; i < 5; ++i) {
            graphics.setClip(itemX[i], itemY[i], itemWidth, itemHeight);
            graphics.drawImage(menuImage, itemX[i] - i * itemWidth, itemY[i], 0);
            if (selectedItem == i) {
                graphics.drawImage(menuHighlightImage, itemX[i] - i * itemWidth, itemY[i], 0);
            }
        }
    }
    
    /**
     * Wraps text to 150 pixels and splits it into pages of 7 lines. helpPageCount is the last page
     * index, not the number of pages: 15 lines give 15/7=2, so there are pages 0, 1 and 2.
     */
    public final void showHelp(final String text) {
        helpLines = wrapText(text, 150);
        helpPageCount = helpLines.length / 7;
        helpPage = 0;
        setState(6);
    }
    
    public final void drawHelp(final Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawOutlinedString(graphics, "帮助", 88, 15, Graphics.BASELINE | Graphics.HCENTER, 16771590, 255);
        final int n = helpPage * 7;
        for (int i = 0; i < 7; ++i) {
            if (n + i < helpLines.length) {
                // While helpReady is false, lines exactly 5 characters long are drawn in the
                // accent colour and other lines in white.
                if (helpLines[i + n].length() == 5 && !helpReady) {
                    graphics.setColor(16771590);
                }
                else {
                    graphics.setColor(255, 255, 255);
                }
                graphics.drawString(helpLines[i + n], 15, 20 + GameScreen.lineHeight * i, 0);
            }
        }
        // Page counter shown beside the button. It is 1-based, so page 0 of 3 reads 1/3.
        drawSoftKeys(graphics, (byte)0, new StringBuffer(String.valueOf(helpPage + 1)).append("/").append(helpPageCount + 1).toString());
    }
    
    public final void updateHelp() {
        // The page index is clamped to the range 0 to helpPageCount rather than wrapping around.
        if (isKeyDown(4096)) {
            ++helpPage;
            if (helpPage >= helpPageCount + 1) {
                helpPage = helpPageCount;
            }
        }
        else if (isKeyDown(2048)) {
            --helpPage;
            if (helpPage <= 0) {
                helpPage = 0;
            }
        }
        else if (isKeyDown(32768) || isKeyDown(262144) || isKeyDown(524288) || isKeyDown(64)) {
            enterMenu(hasSave);
            backgroundImage = null;
            helpPage = 0;
            helpLines = null;
            System.gc();
        }
    }
    
    public final void drawSettings(final Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        drawOutlinedString(graphics, "设置", 88, 15, Graphics.BASELINE | Graphics.HCENTER, 16771590, 255);
        graphics.setColor(255);
        graphics.drawString("背景音乐:", 73, 110, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16771590);
        graphics.drawString(soundToggle ? "开" : "关", 118, 110, Graphics.TOP | Graphics.HCENTER);
        drawSoftKeyPair(graphics, (byte)0, (byte)1);
    }
    
    public final void updateSettings() {
        // Any of the four direction masks flips the working value.
        if (isKeyDown(8192) || isKeyDown(16384) || isKeyDown(2048) || isKeyDown(4096)) {
            soundToggle = !soundToggle;
        }
        else if (isKeyDown(32768) || isKeyDown(262144)) {
            soundOn = soundToggle;
            GameMIDlet.current.saveStore.setOption(soundOn);
            state = 2;
            backgroundImage = null;
            System.gc();
        }
        else if (isKeyDown(524288)) {
            state = 2;
            backgroundImage = null;
            System.gc();
        }
    }
    
    /**
     * Draws one button and an optional label on the bottom row of the 176x220 screen with a
     * 5-pixel margin. Layout 1 puts the button on the right and the label on the left, and other
     * layouts swap the sides. A button of -1 draws no button.
     */
    public final void drawSoftKeys(final Graphics graphics, final byte button, final String label) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16771590);
        // The button's width must be read before drawButton is called, because indexing
        // buttonWidths with -1 would throw. The -1 check guards that.
        if (softKeyLayout == 1) {
            if (button != -1) {
                drawButton(graphics, button, 171 - buttonWidths[button]);
            }
            if (label != null) {
                graphics.drawString(label, 5, 220 - GameScreen.lineHeight, 0);
            }
        }
        else {
            if (button != -1) {
                drawButton(graphics, button, 5);
            }
            if (label != null) {
                graphics.drawString(label, 171 - GameScreen.font.stringWidth(label), 220 - GameScreen.lineHeight, 0);
            }
        }
    }
    
    /**
     * Places the two text labels on opposite sides, matching the layout rules of drawSoftKeys and
     * drawSoftKeyPair.
     */
    public static void drawLabels(final Graphics graphics, final String confirmLabel, final String backLabel) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(16771590);
        if (GameScreen.softKeyLayout == 1) {
            graphics.drawString(confirmLabel, 171 - GameScreen.font.stringWidth(confirmLabel), 220 - GameScreen.lineHeight, 0);
            graphics.drawString(backLabel, 5, 220 - GameScreen.lineHeight, 0);
        }
        else {
            graphics.drawString(confirmLabel, 5, 220 - GameScreen.lineHeight, 0);
            graphics.drawString(backLabel, 171 - GameScreen.font.stringWidth(backLabel), 220 - GameScreen.lineHeight, 0);
        }
    }
    
    /**
     * Cuts one button out of the sprite strip by clipping to its width and shifting the strip left
     * by its offset. The button sits 2 pixels above the bottom edge, and the full-screen clip is
     * restored afterwards.
     */
    private void drawButton(final Graphics graphics, final byte button, final int x) {
        if (button == -1) {
            return;
        }
        final int height = buttonImage.getHeight();
        final int y = 220 - height;
        graphics.setClip(x, y - 2, buttonWidths[button], height);
        graphics.drawImage(buttonImage, x - buttonOffsets[button], y - 2, 0);
        graphics.setClip(0, 0, 176, 220);
    }
    
    public final void drawSoftKeyPair(final Graphics graphics, final byte confirmButton, final byte backButton) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setGrayScale(0);
        if (softKeyLayout == 1) {
            // On the right side, buttonWidths must be indexed, so -1 is checked first. On the left
            // side, drawButton's own check covers -1.
            if (confirmButton != -1) {
                drawButton(graphics, confirmButton, 171 - buttonWidths[confirmButton]);
            }
            drawButton(graphics, backButton, 5);
        }
        else {
            drawButton(graphics, confirmButton, 5);
            if (backButton != -1) {
                drawButton(graphics, backButton, 171 - buttonWidths[backButton]);
            }
        }
    }
    
    public final void drawEnding(final Graphics graphics) {
        graphics.setGrayScale(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setGrayScale(255);
        // Three lines are centred on the screen middle: half a line above y 110, half a line below
        // it, and one more line further down.
        graphics.drawString("之前探寻前世已留", 88, 110 - (GameScreen.lineHeight >> 1), Graphics.BASELINE | Graphics.HCENTER);
        graphics.drawString("存档重新开始则之", 88, 110 + (GameScreen.lineHeight >> 1), Graphics.BASELINE | Graphics.HCENTER);
        graphics.drawString("前记录不再保留!", 88, 110 + (GameScreen.lineHeight >> 1) + GameScreen.lineHeight, Graphics.BASELINE | Graphics.HCENTER);
        drawLabels(graphics, "新的旅程", "看存档");
    }
    
    /**
     * Confirm starts a new journey through the intro. Mask 524288 instead clears quizReader, loads
     * the stored game and starts loading it.
     */
    public final void updateEnding() {
        if (isKeyDown(262144) || isKeyDown(32768) || isKeyDown(64)) {
            showIntro();
        }
        else if (isKeyDown(524288)) {
            game.quizReader = null;
            GameMIDlet.current.saveStore.loadGame();
            startLoading();
        }
    }
    
    /**
     * Runs on the UI thread. The press is kept in pressedKeys until the next latchKeys, so a quick
     * press-and-release between ticks is still seen.
     */
    public void keyPressed(final int keyCode) {
        final int mask = keyToMask(keyCode);
        GameScreen.pressedKeys |= mask;
        GameScreen.heldKeys |= mask;
    }
    
    public void keyReleased(final int keyCode) {
        final int mask = keyToMask(keyCode);
        GameScreen.releasedKeys |= mask;
        GameScreen.heldKeys &= ~mask;
    }
    
    public static final boolean isKeyDown(final int mask) {
        return (GameScreen.frameKeys & mask) != 0x0;
    }
    
    /**
     * Called once per tick before update, so a key reads as down for exactly one update. Presses
     * that arrive after this call wait for the next tick.
     */
    public static final void latchKeys() {
        GameScreen.frameKeys = GameScreen.pressedKeys;
        GameScreen.pressedKeys = 0;
        GameScreen.releasedKeys = 0;
    }
    
    /**
     * Changing state clears every key set, so the press that caused the change does not also act
     * on the new screen.
     */
    public final void setState(final int state) {
        this.state = state;
        clearKeys();
    }
    
    public static final void clearKeys() {
        GameScreen.heldKeys = 0;
        GameScreen.pressedKeys = 0;
        GameScreen.releasedKeys = 0;
        GameScreen.frameKeys = 0;
    }
    
    /**
     * Turns a key code into one bit. Codes are taken by absolute value. Code 35 becomes 131072, 42
     * becomes 65536, and digits become 1 shifted by digit+1, because + binds tighter than <<. For
     * example, '5' (53) gives 1<<6 = 64, and '0' gives 2. Any other code is looked up in the table
     * for the current softKeyLayout, and an unknown code gives 0, which isKeyDown never matches.
     */
    public static final int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        int mask = 0;
        if (keyCode == 35) {
            mask = 131072;
        }
        else if (keyCode == 42) {
            mask = 65536;
        }
        else if (keyCode >= 48 && keyCode <= 57) {
            mask = 1 << keyCode - 48 + 1;
        }
        else {
            // Layouts 0 and 2 share one table, and layout 1 uses different codes for the same
            // seven masks.
            switch (GameScreen.softKeyLayout) {
                case 0:
                case 2: {
                    if (keyCode == 5) {
                        mask = 32768;
                        break;
                    }
                    if (keyCode == 6) {
                        mask = 262144;
                        break;
                    }
                    if (keyCode == 7) {
                        mask = 524288;
                        break;
                    }
                    if (keyCode == 1) {
                        mask = 2048;
                        break;
                    }
                    if (keyCode == 2) {
                        mask = 4096;
                        break;
                    }
                    if (keyCode == 3) {
                        mask = 8192;
                        break;
                    }
                    if (keyCode == 4) {
                        mask = 16384;
                        break;
                    }
                    break;
                }
                case 1: {
                    if (keyCode == 20) {
                        mask = 32768;
                        break;
                    }
                    if (keyCode == 22) {
                        mask = 262144;
                        break;
                    }
                    if (keyCode == 21) {
                        mask = 524288;
                        break;
                    }
                    if (keyCode == 1) {
                        mask = 2048;
                        break;
                    }
                    if (keyCode == 6) {
                        mask = 4096;
                        break;
                    }
                    if (keyCode == 2) {
                        mask = 8192;
                        break;
                    }
                    if (keyCode == 5) {
                        mask = 16384;
                        break;
                    }
                    break;
                }
            }
        }
        return mask;
    }
    
    public static void fillBackground(final Graphics graphics, final int color) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }
    
    /**
     * Clears the whole screen to black before each render. A render exception is caught and stored
     * so that painting continues, and the stored message is drawn in the top-left corner only in
     * debug mode.
     */
    public void paint(final Graphics graphics) {
        canTick = false;
        graphics.setFont(GameScreen.font);
        fillBackground(graphics, 0);
        try {
            render(graphics);
        }
        catch (Exception ex) {
            errorMessage = new StringBuffer("draw:").append(ex.toString()).toString();
            ex.printStackTrace();
        }
        if (GameScreen.debugMode && errorMessage != null) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setGrayScale(255);
            graphics.drawString(errorMessage, 0, 0, 0);
        }
        canTick = true;
    }
    
    /**
     * Game loop, meant to run on its own thread. Each tick latches keys, updates, repaints, and
     * then waits until at least 50 ms have passed since the tick began, so the loop runs at no
     * more than about 20 ticks per second. While canTick is false the loop keeps checking without
     * updating.
     */
    public void run() {
        while (!quit) {
            final long currentTimeMillis = System.currentTimeMillis();
            if (canTick) {
                ++GameScreen.frameCount;
                latchKeys();
                try {
                    update();
                }
                catch (Exception ex) {
                    errorMessage = new StringBuffer("run:").append(ex.toString()).toString();
                    ex.printStackTrace();
                }
                repaint();
                // Blocks until paint has finished, so the next update does not overlap drawing of
                // this tick.
                serviceRepaints();
                while (System.currentTimeMillis() - currentTimeMillis < 50L) {
                    Thread.yield();
                }
            }
        }
        GameMIDlet.quit();
    }
    
    /**
     * Appends .png to the resource name and returns null on any failure, so callers get null
     * rather than an exception for a missing image.
     */
    public static Image loadImage(final String name) {
        try {
            return Image.createImage(new StringBuffer(String.valueOf(name)).append(".png").toString());
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Greedy wrap: characters are added to the current line until the next one would make it wider
     * than width pixels, and then the line is closed. A '|' closes the line and is dropped. The
     * last buffer is always added, so empty text yields one empty line and a trailing '|' yields
     * an empty last line.
     */
    public static String[] wrapText(final String text, final int width) {
        final Vector<String> vector = new Vector<String>();
        final StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            // '|' forces a line break
            if (GameScreen.font.stringWidth(new StringBuffer(String.valueOf(sb.toString())).append(text.charAt(i)).toString()) > width || text.charAt(i) == '|') {
                vector.addElement(sb.toString());
                sb.delete(0, sb.toString().length());
                if (text.charAt(i) != '|') {
                    sb.append(text.charAt(i));
                }
            }
            else {
                sb.append(text.charAt(i));
            }
        }
        vector.addElement(sb.toString());
        final String[] array = new String[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    /**
     * Frees the menu images. enterMenu reloads them when needed.
     */
    public final void clearImages() {
        bgImage = null;
        menuImage = null;
        menuHighlightImage = null;
        System.gc();
    }
    
    public abstract void loadGame() throws Exception;
    
    public abstract void update();
    
    public abstract void render(final Graphics p0);
    
    public void hideNotify() {
    }
    
    /**
     * Draws the text four times, one pixel off in each direction, in the outline colour, and then
     * once on top in the text colour. This gives a 1-pixel outline.
     */
    public static void drawOutlinedString(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int outlineColor, final int textColor) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }
    
    /**
     * Resets the game and then wraps the intro text. The text starts with its first line just
     * above the 20-pixel bottom strip. It stops when the last line reaches that same spot, because
     * introEndY = 200 - lines*lineHeight. For example, with lineHeight 14 and 20 lines, introY
     * runs from 186 down to -80, which is 266 ticks at speed 1.
     */
    private void showIntro() {
        game.reset();
        final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/intr.dat"));
        try {
            introLines = wrapText(dataInputStream.readUTF(), 150);
            dataInputStream.close();
        }
        catch (IOException ex) {
            introLines = new String[] { "读intr.dat出错了!" };
        }
        introY = 200 - GameScreen.lineHeight;
        introEndY = -introLines.length * GameScreen.lineHeight + 220 - 20;
        setState(9);
    }
    
    public final void drawIntro(final Graphics graphics) {
        graphics.setColor(16777215);
        for (int i = 0; i < introLines.length; ++i) {
            graphics.drawString(introLines[i], 13, i * GameScreen.lineHeight + introY, 0);
        }
        graphics.setColor(0);
        // Black strip over the bottom 20 pixels, so scrolling text never overlaps the skip label.
        graphics.fillRect(0, 200, 176, 20);
        drawLabels(graphics, "跳过", "");
    }
    
    public final void updateIntro() {
        introY -= scrollSpeed;
        // The intro ends when the scroll reaches its end or when mask 262144 is pressed. If
        // introDone is already set, the method returns without loading.
        if (introY <= introEndY || isKeyDown(262144)) {
            if (!introDone) {
                introDone = true;
            }
            else {
                return;
            }
            startLoading();
            introLines = null;
            System.gc();
        }
    }
    
    /**
     * Switches to state 8 and runs clearImages and loadGame on a new thread, so the game loop
     * keeps ticking while loading. Any load exception is swallowed. The repaint and
     * serviceRepaints calls paint a state 8 frame before this method returns.
     */
    public final void startLoading() {
        setState(8);
        new Thread() {
            public final void run() {
                clearImages();
                try {
                    loadGame();
                }
                catch (Exception ex) {}
            }
        }.start();
        repaint();
        serviceRepaints();
    }
    
    /**
     * Returns 1 to 9 for the lowest digit key 1 to 9 latched this tick, or -1 if none. Bit 1,
     * digit 0, is not checked. For example, '3' sets bit 4, found at i=4, which gives 3.
     */
    public static byte getPressedIndex() {
        byte index = -1;
        for (int i = 2; i < 11; ++i) {
            if (isKeyDown(1 << i)) {
                index = (byte)(i - 1);
                break;
            }
        }
        return index;
    }
    
    static {
        GameScreen.debugMode = false;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Two pixels of spacing are added to the font height for every line step used in layout.
        lineHeight = GameScreen.font.getHeight() + 2;
        GameScreen.heldKeys = 0;
        GameScreen.pressedKeys = 0;
        GameScreen.releasedKeys = 0;
        GameScreen.frameKeys = 0;
        // The default layout 2 behaves like layout 0, both in key mapping and in button placement.
        GameScreen.softKeyLayout = 2;
        GameScreen.soundOn = true;
    }
}
