/*
 * Runs a four-piece music ordering puzzle on a Nokia full-screen canvas. A 70 ms loop in run
 * repaints and advances tick, paint and keyPressed both dispatch on the screen field, and every
 * path reads and changes the same shared fields. On stages 1-4 one tune is split into four tone
 * parts: the game screen plays them in order, then the player moves shuffled tray cards onto a 2x2
 * board and replays them in board order, and checkSolution compares the resulting durations with
 * the right-order table. On stage 5 each piece is a whole tune and the board must read 1, 2, 3, 4.
 * startStage must run before a stage is drawn, since it fills sounds, the tray and the flags; high
 * scores and the reached stage persist in one record-store record through loadRecords and
 * saveRecords.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends the Nokia FullCanvas, so the whole screen, soft keys included, is drawn and reported
 * here. The class is its own Runnable for the frame loop and its own SoundListener, so tone state
 * changes come back to soundStateChanged.
 */
class MusicPuzzleCanvas extends FullCanvas implements Runnable, SoundListener {

    /**
     * Built around run in the constructor; frames only begin once it is started.
     */
    Thread gameThread;
    /**
     * The owning MIDlet, used only by the exit item of the menu.
     */
    MusicJigsaw midlet;
    Random random;
    /**
     * paint and keyPressed switch on this raw value, so it must always equal one of the SCREEN_
     * numbers below.
     */
    private int screen;
    /**
     * Instance finals assigned in the constructor. keyPressed has no case for the splash value 15,
     * so keys do nothing until run moves to the title.
     */
    public final int SCREEN_TITLE;
    public final int SCREEN_PLAY;
    public final int SCREEN_HELP;
    public final int SCREEN_CONFIRM;
    public final int SCREEN_GAME;
    public final int SCREEN_RANKING;
    public final int SCREEN_SPLASH;
    /**
     * Small italic system font, created in the static block, used for hints, prompts and dialog
     * text.
     */
    private static final Font smallFont;
    // tone sequences (hex encoded) for the four parts of each tune
    static String hexSoundsA[];
    static String hexSoundsB[];
    static String hexSoundsC[];
    static String hexSoundsD[];
    /**
     * The four tone parts of the tune now in use, rebuilt by startStage and loadStageSounds; index
     * i holds part i+1 of that tune.
     */
    public Sound sounds[];
    /**
     * Frame counter, raised once per 70 ms pass of run. Animations read it modulo 3, 4, 6 or 8,
     * and startStage and the stage changes reset it to 0.
     */
    int tick;
    /**
     * 1-based tray cursor, 1 to 4, wrapping at both ends under the left and right keys.
     */
    int selectedSlot;
    /**
     * Tray contents by tray slot: a piece value 1 to 4, or 0 once that piece has gone to the
     * board.
     */
    int placedSlots[];
    /**
     * Board contents by cell, with the same values as the tray. On stages 1-4 this order is the
     * order in which the judged playback plays the parts.
     */
    int slotContents[];
    /**
     * Result of shuffleSlots, always a permutation of 1 to 4, copied into the tray.
     */
    int shuffledSlots[];
    /**
     * For each board cell, the 1-based tray slot its card came from, or 0. It is used to send a
     * card back and to pick the card3Image quadrant drawn for it.
     */
    int slotSources[];
    /**
     * Five scores, highest first; saveScore keeps that order.
     */
    int highScores[];
    int menuIndex;
    /**
     * Confirm dialog answer: 0 is the left one, which quits to the title, and 1 is the right one,
     * which resumes play.
     */
    int dialogChoice;
    /**
     * Index 0 to 3 into sounds, or into slotContents when playback follows the board. It also
     * picks the thresholdTimes entry that updateTimer checks.
     */
    int currentSoundIndex;
    int score;
    /**
     * Points for the stage just passed, set by checkSolution and added to score on the next key
     * press.
     */
    int bonus;
    /**
     * Stage 1 to 5. It is stored with the scores, so the second menu item resumes at it.
     */
    int level;
    /**
     * The blue bar at x 121 is 1 + timer pixels tall; it grows on tick steps and fails the stage
     * past a limit that differs per screen.
     */
    int timer;
    int helpIndex;
    /**
     * How far the two black wipe bars have opened, 3 px per frame until it passes 65.
     */
    int wipeOffset;
    /**
     * Failed checks in the current game. After the third, the next key press ends the game.
     */
    int failCount;
    /**
     * 1-based board cell of the piece held on the fifth stage.
     */
    int cursorPos;
    /**
     * Set from System.currentTimeMillis when a playback starts; updateTimer measures every end
     * time from it.
     */
    long startTime;
    long nowTime;
    long limitTime;
    /**
     * Durations in ms of the four parts of one tune, in right order. Each table is paired with one
     * tone set everywhere in the class: timesSetD with hexSoundsB, timesSetB with hexSoundsA,
     * timesSetC with hexSoundsC and timesSetA with hexSoundsD.
     */
    public static long timesSetD[] = {
	10390L, 8735L, 6890L, 10876L
    };
    public static long timesSetB[] = {
	10875L, 13661L, 8401L, 13391L
    };
    public static long timesSetC[] = {
	9500L, 12390L, 11251L, 11172L
    };
    public static long timesSetA[] = {
	10750L, 10828L, 13156L, 8391L
    };
    /**
     * Durations of the parts in board order. computeThresholds fills it on the play screen and
     * checkSolution compares it with the right-order table.
     */
    public static long currentTimes[] = {
	0L, 0L, 0L, 0L
    };
    /**
     * Copy of the stage's duration table, indexed by part value minus one, used only to build
     * currentTimes.
     */
    public static long targetTimes[] = {
	0L, 0L, 0L, 0L
    };
    /**
     * Cumulative end times of the four parts, measured from startTime. The last entry adds 10000
     * ms, so on stages 1-4 the run limit in updateTimer comes before it is crossed.
     */
    public static long thresholdTimes[] = {
	0L, 0L, 0L, 0L
    };
    /**
     * Splash images: drawSplash loads them and run drops them when the splash ends.
     */
    Image monternetImage;
    Image sloganImage;
    Image blackBoxImage;
    Image logoImage;
    Image mdImage;
    Image mdlImage;
    Image adornBlueImage;
    Image adornRedImage;
    Image card1Image;
    Image winPicImage;
    Image numberImage;
    Image counterImage;
    Image girlImage;
    Image card3Image;
    Image card4Image;
    Image backgroundImage;
    Image card5Image;
    Image selectorImage;
    Image winnerImage;
    Image fiveBackgroundImage;
    Image fiveImage;
    Image menuImage;
    Image rankingImage;
    Image menuNameImage;
    Image menuMarkImage;
    Image winImage;
    Image failImage;
    Image gateNameImage;
    /**
     * Tile repeated in a 4 by 4 grid behind the help and ranking screens.
     */
    Image bgImage;
    Image helpImage;
    Image buttonImage;
    boolean flagS;
    /**
     * True only while the splash runs; run clears it on moving to the title, so the exit check
     * fires once.
     */
    boolean introRunning;
    /**
     * Set once all four board cells hold a card. The next 5 press starts the judged playback on
     * stages 1-4, or the check on stage 5, and clears it.
     */
    boolean allPlaced;
    /**
     * A tray card is picked up. On stages 1-4 its part is previewed and a number key places it; on
     * stage 5 the piece sits at cursorPos and blinks until 5 or the right soft key.
     */
    boolean selecting;
    /**
     * A preview of one part is playing; updateTimer clears this flag after that part's duration.
     */
    boolean soundPlaying;
    /**
     * Playback timed by thresholdTimes is running: the stage demo, the judged board playback or a
     * fifth-stage piece's tune.
     */
    boolean timedPlaying;
    /**
     * The star-key run through the board cards; soundStateChanged starts each next card.
     */
    boolean cardsPlaying;
    /**
     * The stage intro, with closing bars and the stage name, is running in drawGame.
     */
    boolean levelIntro;
    /**
     * Set by updateTimer when a part's end time has passed, so that playNextSound moves to the
     * next index.
     */
    boolean soundAdvance;
    boolean stagePassed;
    boolean stageFailed;
    /**
     * Opening wipe drawn by drawPlay and drawRanking; wipeOut is the same effect drawn by
     * drawGame.
     */
    boolean wipeActive;
    boolean wipeOut;
    /**
     * Each slotNDone marks a card placed on board cell N. drawPlay draws only a 5 px slice of it
     * for one frame and then clears the flag.
     */
    boolean slot1Done;
    boolean slot2Done;
    boolean slot3Done;
    boolean slot4Done;
    /**
     * Set with stageFailed when the bar runs out on the play screen. The next key then ends the
     * game instead of retrying.
     */
    boolean timeOut;
    /**
     * Fifth-stage win display: false shows the banner, true shows the final picture.
     */
    boolean pictureShown;
    boolean ready;

    public MusicPuzzleCanvas(MusicJigsaw jigsaw)
    {
        screen = 0;
        SCREEN_TITLE = 0;
        SCREEN_PLAY = 1;
        SCREEN_HELP = 2;
        SCREEN_CONFIRM = 3;
        SCREEN_GAME = 4;
        SCREEN_RANKING = 5;
        SCREEN_SPLASH = 15;
        // Starts as four null entries; startStage fills them before any stage is played.
        sounds = new Sound[4];
        selectedSlot = 1;
        placedSlots = (new int[] {
            0, 0, 0, 0
        });
        slotContents = (new int[] {
            0, 0, 0, 0
        });
        shuffledSlots = (new int[] {
            0, 0, 0, 0
        });
        slotSources = (new int[] {
            0, 0, 0, 0
        });
        highScores = new int[5];
        flagS = false;
        introRunning = true;
        ready = true;
        midlet = jigsaw;
        screen = SCREEN_SPLASH;
        // Loads the saved scores and stage before the menu can show them; run loads them again
        // when the splash ends.
        loadRecords();
        random = new Random();
        gameThread = new Thread(this);
    }

    protected void showNotify()
    {
        // When the canvas is shown again on the play screen, a part still playing (state 0,
        // Sound.SOUND_PLAYING) is stopped. Any exception, such as a sound not yet built, is
        // ignored.
        if (screen == SCREEN_PLAY) {
            try {
                if (sounds[currentSoundIndex].getState() == 0) {
                    sounds[currentSoundIndex].stop();
                }
            } catch (Exception exception) {
            }
        }
    }

    public void run()
    {
        do {
            // Each pass repaints, runs the garbage collector and sleeps 70 ms, so one tick is
            // about 70 ms.
            repaint();
            System.gc();
            try {
                Thread.sleep(70L);
                // tick rises before the splash check. Until drawSplash has loaded the images,
                // mdImage is null, the size lookups throw, and the catch moves on to the next
                // pass.
                tick++;
                // leave the splash once the logo animation has finished
                if (introRunning && tick > 25 + (mdImage.getWidth() + (getWidth() - mdImage.getWidth() - logoImage.getWidth()) / 2) / 10 + (getWidth() - (getWidth() - mdlImage.getWidth()) / 2) / 10 + 5) {
                    // The limit is the 25 ticks of the slogan, plus the ticks mdImage takes to
                    // slide in at 10 px each, the ticks mdlImage takes, and 5 more. On a 128 px
                    // screen with mdImage 40, logoImage 30 and mdlImage 60 wide, that is 25 +
                    // 69/10 + 94/10 + 5 = 25 + 6 + 9 + 5 = 45 ticks, about 3 s.
                    monternetImage = null;
                    sloganImage = null;
                    blackBoxImage = null;
                    logoImage = null;
                    mdImage = null;
                    mdlImage = null;
                    loadRecords();
                    loadMenuImages();
                    screen = SCREEN_TITLE;
                    introRunning = false;
                }
            } catch (Exception exception) {
            }
        } while (true);
    }

    public void paint(Graphics g)
    {
	 // Case labels repeat the SCREEN_ values; any other value draws nothing.
	 switch(screen) {
	 case 0:
		 drawMenu(g);
		 break;
	 case 1:
		 drawPlay(g);
		 break;
	 case 2:
		 drawHelp(g);
		 break;
	 case 3:
		 drawConfirm(g);
		 break;
	 case 4:
		 drawGame(g);
		 break;
	 case 5:
		 drawRanking(g);
		 break;
	 case 15:
		 drawSplash(g);
		 break;
	 }
    }

    public void drawSplash(Graphics g)
    {
        // All six images are loaded again if any one of them is null, so a failed load is retried
        // on every frame.
        if (monternetImage == null || sloganImage == null || blackBoxImage == null || logoImage == null || mdImage == null || mdlImage == null) {
            try {
                monternetImage = Image.createImage("/monternet.png");
                sloganImage = Image.createImage("/slogan.png");
                blackBoxImage = Image.createImage("/bbox50.png");
                logoImage = Image.createImage("/m.png");
                mdImage = Image.createImage("/md.png");
                mdlImage = Image.createImage("/mdl.png");
            } catch (Exception exception) {
            }
        }
        // First 25 ticks: a white screen. Up to tick 12 the slogan is revealed through a clip 10
        // px wider each tick; after that the logo and the slogan are drawn whole.
        if (tick < 25) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (tick > 12) {
                	g.drawImage(monternetImage, (getWidth() - monternetImage.getWidth()) / 2, (getHeight() - monternetImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                g.drawImage(sloganImage, (getWidth() - monternetImage.getWidth()) / 2, ((getHeight() - monternetImage.getHeight()) / 2 + monternetImage.getHeight()), Graphics.TOP | Graphics.LEFT);
            } else {
                drawClippedImage(g, sloganImage, (getWidth() - monternetImage.getWidth()) / 2, ((getHeight() - monternetImage.getHeight()) / 2 + monternetImage.getHeight()), 0, 0, tick * 10, 20);
            }
        } else {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            	g.drawImage(blackBoxImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            
            // mdImage is anchored by its right edge and moves 10 px per tick from tick 25. It
            // stops at its own width plus half the space that mdImage and logoImage leave on the
            // screen.
            if ((tick - 25) * 10 < mdImage.getWidth() + (getWidth() - mdImage.getWidth() - logoImage.getWidth()) / 2) {
                	g.drawImage(mdImage, (tick - 25) * 10, (getHeight() - mdImage.getHeight()) / 2 + 5, Graphics.TOP | Graphics.RIGHT);
            } else {
                	g.drawImage(mdImage, mdImage.getWidth() + (getWidth() - mdImage.getWidth() - logoImage.getWidth()) / 2, (getHeight() - mdImage.getHeight()) / 2 + 5, Graphics.TOP | Graphics.RIGHT);
            }
            // Once mdImage has stopped, mdlImage enters from the right edge at 10 px per tick.
            // When its left edge reaches the centred position it is drawn centred, and logoImage
            // appears beside mdImage.
            if ((tick - 25) * 10 > mdImage.getWidth() + (getWidth() - mdImage.getWidth() - logoImage.getWidth()) / 2) {
                if (getWidth() - (tick - 25 - (mdImage.getWidth() + (getWidth() - mdImage.getWidth() - logoImage.getWidth()) / 2) / 10) * 10 > (getWidth() - mdlImage.getWidth()) / 2) {
                	g.drawImage(mdlImage, getWidth() - (tick - 25 - (mdImage.getWidth() + (getWidth() - mdImage.getWidth() - logoImage.getWidth()) / 2) / 10) * 10, (getHeight() - mdImage.getHeight()) / 2 + mdImage.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
                } else {
                    	g.drawImage(mdlImage, mdlImage.getWidth() + (getWidth() - mdlImage.getWidth()) / 2, ((getHeight() - mdImage.getHeight()) / 2 + mdImage.getHeight() + 10), Graphics.TOP | Graphics.RIGHT);
                    	g.drawImage(logoImage, (getWidth() - mdImage.getWidth() - logoImage.getWidth()) / 2 + mdImage.getWidth(), (getHeight() - mdImage.getHeight()) / 2 - 20 + 5, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void drawMenu(Graphics g)
    {
        // The loader only creates images that are still null, so calling it on every frame costs
        // little after the first.
        loadMenuImages();
        	g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The five labels are 14 px tall cells of one strip, in rows 17 px apart from y 32. Strip
        // row 0 holds the plain labels; the row at y 14 holds the highlighted label, drawn over
        // the current item below.
        drawClippedImage(g, menuNameImage, 81, 32, 0, 0, 34, 14);
        drawClippedImage(g, menuNameImage, 82, 49, 35, 0, 32, 14);
        drawClippedImage(g, menuNameImage, 74, 66, 133, 0, 45, 14);
        drawClippedImage(g, menuNameImage, 79, 83, 66, 0, 34, 14);
        drawClippedImage(g, menuNameImage, 80, 100, 100, 0, 34, 14);
        	// The marker uses the same 17 px rows: item 2 puts it at 32 + 34 = 66.
        	g.drawImage(menuMarkImage, 57, 32 + menuIndex * 17, Graphics.TOP | Graphics.LEFT);
        switch (menuIndex) {
        case 0:
            drawClippedImage(g, menuNameImage, 81, 32, 0, 14, 34, 14);
            break;

        case 1:
            drawClippedImage(g, menuNameImage, 82, 49, 35, 14, 32, 14);
            break;

        case 2:
            drawClippedImage(g, menuNameImage, 74, 66, 133, 14, 45, 14);
            break;

        case 3:
            drawClippedImage(g, menuNameImage, 79, 83, 66, 14, 34, 14);
            break;

        case 4:
            drawClippedImage(g, menuNameImage, 80, 100, 100, 14, 34, 14);
            break;

        default:
            break;
        }
    }

    public void drawConfirm(Graphics g)
    {
        // Stops every part still playing (state 0) before the dialog is drawn; this runs on every
        // frame while the dialog is up.
        for (int i = 0; i < 4; i++) {
            if (sounds[i].getState() == 0) {
                sounds[i].stop();
            }
        }

        g.setFont(smallFont);
        g.setColor(12303291);
        // Two offset rectangles give a border and a drop shadow behind the 100 x 50 panel.
        g.fillRect(13, 38, 102, 52);
        g.setColor(3355443);
        g.fillRect(15, 40, 102, 52);
        g.setColor(177,212,244);
        g.fillRect(15, 40, 100, 50);
        // The question is drawn twice, first white and then black one pixel up and left, so it
        // looks shadowed.
        g.setColor(255, 255, 255);
        g.drawString("\u786E\u5B9A\u8FD4\u56DE\u83DC\u5355?", 30, 49, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString("\u786E\u5B9A\u8FD4\u56DE\u83DC\u5355?", 29, 48, Graphics.TOP | Graphics.LEFT);
        g.setColor(255);
        // Highlight box: choice 0 frames the left answer at x 20, and choice 1 frames the right
        // one at x 65.
        if (dialogChoice == 0) {
            g.drawRect(20, 66, 45, 18);
        } else {
            g.drawRect(65, 66, 45, 18);
        }
        g.setColor(0);
        g.drawString("\u662F", 36, 68, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u5426", 82, 68, Graphics.TOP | Graphics.LEFT);
    }

    public void drawHelp(Graphics g)
    {
        // Three pages by helpIndex: 0 is the key list over the tiled background, 1 is the full
        // help picture, and any other value is a page of fixed text lines.
        if (helpIndex == 0) {
            for (int l = 0; l < 4; l++) {
                for (int l1 = 0; l1 < 4; l1++) {
                    	g.drawImage(bgImage, l * bgImage.getWidth(), l1 * bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setColor(255, 0, 0);
            g.drawString("\u6309\u952E\u8BF4\u660E", 30, 8, Graphics.LEFT | Graphics.TOP);
            g.setFont(smallFont);
            g.setColor(255, 255, 0);
            	g.drawString("\u5DE6\u8F6F\u952E---\u786E\u5B9A/\u9009\u62E9", 16, 30, Graphics.LEFT | Graphics.TOP);
            	g.drawString("\u53F3\u8F6F\u952E---\u8FD4\u56DE", 16, 45, Graphics.LEFT | Graphics.TOP);
            	g.drawString("\u65B9\u5411\u952E---\u79FB\u52A8/\u5207\u6362", 16, 60, Graphics.LEFT | Graphics.TOP);
            	g.drawString("  5    \u952E ---\u786E\u5B9A", 16, 75, Graphics.LEFT | Graphics.TOP);
            	g.drawString("  *    \u952E ---\u8BD5\u542C", 16, 90, Graphics.LEFT | Graphics.TOP);
            	g.drawString("  #   \u952E ---\u505C\u6B62\u8BD5\u542C", 16, 105, Graphics.LEFT | Graphics.TOP);
        } else if (helpIndex == 1) {
        	g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            for (int i1 = 0; i1 < 4; i1++) {
                for (int i2 = 0; i2 < 4; i2++) {
                	g.drawImage(bgImage, i1 * bgImage.getWidth(), i2 * bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
            }

            g.setColor(255, 0, 0);
            g.drawString("Puzzlesoft", 30, 8, Graphics.LEFT | Graphics.TOP);
            g.setColor(255, 255, 0);
            g.drawString("0000-00000000", 13, 80, Graphics.LEFT | Graphics.TOP);
            g.setFont(smallFont);
            g.drawString("www.puzzlesoft.example", 6, 37, Graphics.LEFT | Graphics.TOP);
            g.drawString("cs@puzzlesoft.example", 1, 59, Graphics.LEFT | Graphics.TOP);
            g.drawString("\u8FD4\u56DE", 100, 110, Graphics.LEFT | Graphics.TOP);
        }
    }

    public void drawRanking(Graphics g)
    {
        // Tiles bgImage in a 4 by 4 grid, stepping by the tile's own size.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
            		g.drawImage(bgImage, i * bgImage.getWidth(), j * bgImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }

        	g.drawImage(rankingImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 0);
        // Scores are drawn in yellow at y 37 + 18 per rank, so the third rank lands at 37 + 36 =
        // 73.
        for (int k = 0; k < 5; k++) {
            g.drawString(" " + highScores[k], 75, 37 + k * 18, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(0, 0, 0);
        // blink the entry matching the last score
        for (int l = 4; l >= 0; l--) {
            // Scanning from the bottom finds the lowest rank that holds this score. Every third
            // tick that rank is redrawn in black over the yellow, so it flickers; a score of 0
            // never blinks.
            if (score != 0 && score == highScores[l]) {
                if (tick % 3 == 0) {
                    g.drawString(" " + highScores[l], 75, 37 + l * 18, Graphics.LEFT | Graphics.TOP);
                }
                break;
            }
        }

        g.setFont(smallFont);
        g.setColor(255, 0, 0);
        g.drawString("\u7B2C\u4E00\u540D", 23, 38, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u7B2C\u4E8C\u540D", 23, 56, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u7B2C\u4E09\u540D", 23, 74, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u7B2C\u56DB\u540D", 23, 92, Graphics.LEFT | Graphics.TOP);
        g.drawString("\u7B2C\u4E94\u540D", 23, 110, Graphics.LEFT | Graphics.TOP);
        // At wipeOffset 0 the bars cover x 0-64 and 63-127, and they shrink by 3 px per frame. At
        // 66 the wipe stops and wipeOffset returns to 0, after 22 frames or about 1.5 s.
        if (wipeActive) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 65 - wipeOffset, 128);
            g.fillRect(63 + wipeOffset, 0, 65 - wipeOffset, 128);
            wipeOffset += 3;
            if (wipeOffset > 65) {
                wipeActive = false;
                wipeOffset = 0;
            }
        }
    }

    public void drawGame(Graphics g)
    {
        // Intro while tick < 20: black bars grow 4 px per tick from both sides. From tick 17 (68
        // px) the stage name is drawn from three 22 x 20 cells, the middle cell taken at x 22 *
        // level.
        if (levelIntro) {
            if (tick < 20) {
                g.fillRect(0, 0, tick * 4, 128);
                g.fillRect(128 - tick * 4, 0, tick * 4, 128);
                if (tick * 4 > 66) {
                    drawClippedImage(g, gateNameImage, 25, 50, 0, 0, 22, 20);
                    drawClippedImage(g, gateNameImage, 55, 50, 22 * level, 0, 22, 20);
                    drawClippedImage(g, gateNameImage, 85, 50, 132, 0, 22, 20);
                }
                // This runs on every intro frame, but the loaders skip images already loaded. On
                // this screen computeThresholds gives the right-order end times for the demo.
                releaseMenuImages();
                if (level == 5) {
                    releasePlayImages();
                    loadFiveImages();
                } else {
                    loadGameImages();
                    computeThresholds();
                }
            } else if (level < 5) {
                wipeOut = true;
                timedPlaying = true;
                levelIntro = false;
                if (timedPlaying) {
                    playNextSound();
                }
            } else if (level == 5) {
                wipeOut = true;
                levelIntro = false;
                wipeActive = true;
            }
        } else if (level == 5 && !stagePassed && !stageFailed) {
            loadFiveImages();
            g.setFont(smallFont);
            	g.drawImage(fiveBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (placedSlots[0] == 0) {
                drawClippedImage(g, fiveImage, 59, 113, 0, 0, 15, 15);
            }
            if (placedSlots[1] == 0) {
                drawClippedImage(g, fiveImage, 76, 113, 0, 0, 15, 15);
            }
            if (placedSlots[2] == 0) {
                drawClippedImage(g, fiveImage, 93, 113, 0, 0, 15, 15);
            }
            if (placedSlots[3] == 0) {
                drawClippedImage(g, fiveImage, 110, 113, 0, 0, 15, 15);
            }
        } else if (level < 5 && !stagePassed && !stageFailed)
         {
            // Fills 125 x 130 px with a 5 by 5 grid of 25 x 26 cells, taken from x 28 of
            // backgroundImage.
            for (int i = 0; i < 5; i++) {
                for (int l = 0; l < 5; l++) {
                    drawClippedImage(g, backgroundImage, i * 25, l * 26, 28, 0, 25, 26);
                }

            }

            for (int j = 0; j < 5; j++) {
                for (int i1 = 0; i1 < 5; i1++) {
                    drawClippedImage(g, backgroundImage, j * 25, i1 * 26, 28, 0, 25, 26);
                }

            }

            // While anything plays, the background cycles every 8 ticks: cells from x 0 on ticks
            // 1-2, x 28 on ticks 3-4 and x 56 on ticks 5-6, with the plain fill left on 7 and 0.
            if (soundPlaying || timedPlaying) {
                if (tick % 8 == 1 || tick % 8 == 2) {
                    for (int k = 0; k < 5; k++) {
                        for (int j1 = 0; j1 < 5; j1++) {
                            drawClippedImage(g, backgroundImage, k * 25, j1 * 26, 0, 0, 25, 26);
                        }

                    }

                }
                if (tick % 8 == 3 || tick % 8 == 4) {
                    for (int l1 = 0; l1 < 5; l1++) {
                        for (int k1 = 0; k1 < 5; k1++) {
                            drawClippedImage(g, backgroundImage, l1 * 25, k1 * 26, 28, 0, 25, 26);
                        }

                    }

                }
                if (tick % 8 == 5 || tick % 8 == 6) {
                    for (int i2 = 0; i2 < 5; i2++) {
                        for (int l2 = 0; l2 < 5; l2++) {
                            drawClippedImage(g, backgroundImage, i2 * 25, l2 * 26, 56, 0, 25, 26);
                        }

                    }

                }
            }
            g.setColor(255, 255, 0);
            g.setFont(smallFont);
            // One counter icon per stage number, stacked 10 px apart from y 6.
            if (level == 1) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
            } else if (level == 2) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 16, Graphics.TOP | Graphics.LEFT);
            } else if (level == 3) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 16, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 26, Graphics.TOP | Graphics.LEFT);
            } else if (level == 4) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 16, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 26, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 36, Graphics.TOP | Graphics.LEFT);
            }
            	// The four board cards in their 2x2 places, each numbered 1 to 4 with digits cut
            	// from numberImage in 6 px steps.
            	g.drawImage(card1Image, 33, 12, Graphics.TOP | Graphics.LEFT);
            drawClippedImage(g, numberImage, 46, 26, 0, 0, 6, 11);
            	g.drawImage(card1Image, 66, 12, Graphics.TOP | Graphics.LEFT);
            drawClippedImage(g, numberImage, 79, 26, 6, 0, 6, 11);
            	g.drawImage(card1Image, 33, 50, Graphics.TOP | Graphics.LEFT);
            drawClippedImage(g, numberImage, 46, 64, 12, 0, 6, 11);
            	g.drawImage(card1Image, 66, 50, Graphics.TOP | Graphics.LEFT);
            drawClippedImage(g, numberImage, 79, 64, 18, 0, 6, 11);
            	g.drawImage(adornRedImage, 120, 0, Graphics.TOP | Graphics.LEFT);
            	g.drawImage(adornRedImage, 120, 50, Graphics.TOP | Graphics.LEFT);
            	g.drawImage(adornBlueImage, 0, 112, Graphics.TOP | Graphics.LEFT);
            drawClippedImage(g, card4Image, 57, 91, 19, 0, 18, 20);
            drawClippedImage(g, card4Image, 78, 91, 38, 0, 18, 20);
            drawClippedImage(g, card4Image, 97, 91, 55, 0, 18, 20);
            drawClippedImage(g, card4Image, 36, 91, 0, 0, 18, 20);
            // The girl sprite cycles through three 39 px frames over 6 ticks, two ticks each.
            if (tick % 6 == 1 || tick % 6 == 2) {
                drawClippedImage(g, girlImage, 3, 75, 0, 76, 29, 39);
            }
            if (tick % 6 == 3 || tick % 6 == 4) {
                drawClippedImage(g, girlImage, 3, 74, 0, 38, 29, 39);
            }
            if (tick % 6 == 5 || tick % 6 == 0) {
                drawClippedImage(g, girlImage, 2, 72, 0, 0, 29, 39);
            }
            // The bar grows one step on each drawn frame whose tick is a multiple of 25, and
            // reaching 70 fails the stage. At about 70 ms per tick that is 70 x 25 = 1750 ticks,
            // about two minutes, longer than any demo, which ends within about 50 s.
            if (tick % 25 == 0 && timer < 70) {
                timer++;
                if (timer > 69) {
                    if (soundPlaying) {
                        soundPlaying = false;
                        sounds[currentSoundIndex].stop();
                    }
                    stageFailed = true;
                }
            }
            g.setColor(0, 0, 180);
            g.fillRect(121, 0, 4, 1 + timer);
            // Moves the demo through its parts, and at the stage's limit hands over to the play
            // screen.
            updateTimer();
            g.drawString("\u8BD5\u542C\u4E2D!        \u4EFB\u610F\u952E\u505C\u6B62", 3, 114, Graphics.TOP | Graphics.LEFT);
        }
        // Opening wipe after the intro. On stage 5 its end moves to the play screen; on stages 1-4
        // the demo stays on this screen until updateTimer or a key leaves it.
        if (wipeOut) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 65 - wipeOffset, 128);
            g.fillRect(63 + wipeOffset, 0, 65 - wipeOffset, 128);
            wipeOffset += 3;
            if (wipeOffset > 65) {
                wipeOut = false;
                if (level == 5) {
                    screen = SCREEN_PLAY;
                }
            }
        }
    }

    public void drawPlay(Graphics g)
    {
        // Fifth stage: board cells at x 8, 40, 72 and 102 near the top, and the tray along the
        // bottom with 15 px per slot.
        if (level == 5 && !stagePassed && !stageFailed) {
            g.setFont(smallFont);
            	g.drawImage(fiveBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The tray cursor frame blinks every third tick, and is drawn on every frame while a
            // piece is held.
            if (tick % 3 == 0) {
                drawClippedImage(g, fiveImage, 66 + (selectedSlot - 1) * 15, 112, 15, 0, 17, 15);
            }
            if (selecting) {
                drawClippedImage(g, fiveImage, 66 + (selectedSlot - 1) * 15, 112, 15, 0, 17, 15);
            }
            // Each filled board cell shows a frame and its piece. The held piece (selecting, at
            // cursorPos, board not yet full) shows its alternate sprite only every third tick, so
            // it blinks.
            if (slotContents[0] != 0) {
                if (selecting && cursorPos == 1 && !allPlaced) {
                    if (tick % 3 == 0) {
                        drawClippedImage(g, fiveImage, 8, 13, 35, 0, 19, 20);
                        drawClippedImage(g, fiveImage, 10, 15, 53, 0, 15, 15);
                    }
                } else {
                    drawClippedImage(g, fiveImage, 8, 13, 35, 0, 19, 20);
                    drawClippedImage(g, fiveImage, 10, 15, 68, 0, 15, 15);
                }
            }
            if (slotContents[1] != 0) {
                if (selecting && cursorPos == 2 && !allPlaced) {
                    if (tick % 3 == 0) {
                        drawClippedImage(g, fiveImage, 40, 13, 35, 0, 19, 20);
                        drawClippedImage(g, fiveImage, 42, 15, 53, 0, 15, 15);
                    }
                } else {
                    drawClippedImage(g, fiveImage, 40, 13, 35, 0, 19, 20);
                    drawClippedImage(g, fiveImage, 42, 15, 68, 0, 15, 15);
                }
            }
            if (slotContents[2] != 0) {
                if (selecting && cursorPos == 3 && !allPlaced) {
                    if (tick % 3 == 0) {
                        drawClippedImage(g, fiveImage, 72, 13, 35, 0, 19, 20);
                        drawClippedImage(g, fiveImage, 74, 15, 53, 0, 15, 15);
                    }
                } else {
                    drawClippedImage(g, fiveImage, 72, 13, 35, 0, 19, 20);
                    drawClippedImage(g, fiveImage, 74, 15, 68, 0, 15, 15);
                }
            }
            if (slotContents[3] != 0) {
                if (selecting && cursorPos == 4 && !allPlaced) {
                    if (tick % 3 == 0) {
                        drawClippedImage(g, fiveImage, 102, 13, 35, 0, 19, 20);
                        drawClippedImage(g, fiveImage, 104, 15, 53, 0, 15, 15);
                    }
                } else {
                    drawClippedImage(g, fiveImage, 102, 13, 35, 0, 19, 20);
                    drawClippedImage(g, fiveImage, 104, 15, 68, 0, 15, 15);
                }
            }
            // While a piece's tune plays, the tray slot under the cursor shows a blinking marker
            // if it still holds its piece.
            if (selectedSlot == 1 && timedPlaying && placedSlots[0] != 0) {
                if (tick % 3 == 0) {
                    drawClippedImage(g, fiveImage, 68, 113, 83, 0, 15, 15);
                }
            } else if (selectedSlot == 2 && timedPlaying && placedSlots[1] != 0) {
                if (tick % 3 == 0) {
                    drawClippedImage(g, fiveImage, 83, 113, 83, 0, 15, 15);
                }
            } else if (selectedSlot == 3 && timedPlaying && placedSlots[2] != 0) {
                if (tick % 3 == 0) {
                    drawClippedImage(g, fiveImage, 98, 113, 83, 0, 15, 15);
                }
            } else if (selectedSlot == 4 && timedPlaying && placedSlots[3] != 0) {
                if (tick % 3 == 0) {
                    drawClippedImage(g, fiveImage, 113, 113, 83, 0, 15, 15);
                }
            }
            // Empty tray slots get the cover sprite, except the cursor slot while a tune plays.
            if (placedSlots[0] == 0 && (!timedPlaying || selectedSlot != 1)) {
                drawClippedImage(g, fiveImage, 68, 113, 0, 0, 15, 15);
            }
            if (placedSlots[1] == 0 && (!timedPlaying || selectedSlot != 2)) {
                drawClippedImage(g, fiveImage, 83, 113, 0, 0, 15, 15);
            }
            if (placedSlots[2] == 0 && (!timedPlaying || selectedSlot != 3)) {
                drawClippedImage(g, fiveImage, 98, 113, 0, 0, 15, 15);
            }
            if (placedSlots[3] == 0 && (!timedPlaying || selectedSlot != 4)) {
                drawClippedImage(g, fiveImage, 113, 113, 0, 0, 15, 15);
            }
        } else if (level < 5 && !stagePassed && !stageFailed) {
            // Stages 1-4: the board background, flashing as in drawGame while any playback runs,
            // the star-key run included.
            for (int i = 0; i < 5; i++) {
                for (int j1 = 0; j1 < 5; j1++) {
                    drawClippedImage(g, backgroundImage, i * 25, j1 * 26, 28, 0, 25, 26);
                }

            }

            if (soundPlaying || timedPlaying || cardsPlaying) {
                if (tick % 8 == 1 || tick % 8 == 2) {
                    for (int j = 0; j < 5; j++) {
                        for (int k1 = 0; k1 < 5; k1++) {
                            drawClippedImage(g, backgroundImage, j * 25, k1 * 26, 0, 0, 25, 26);
                        }

                    }

                }
                if (tick % 8 == 3 || tick % 8 == 4) {
                    for (int k = 0; k < 5; k++) {
                        for (int l1 = 0; l1 < 5; l1++) {
                            drawClippedImage(g, backgroundImage, k * 25, l1 * 26, 28, 0, 25, 26);
                        }

                    }

                }
                if (tick % 8 == 5 || tick % 8 == 6) {
                    for (int l = 0; l < 5; l++) {
                        for (int i2 = 0; i2 < 5; i2++) {
                            drawClippedImage(g, backgroundImage, l * 25, i2 * 26, 56, 0, 25, 26);
                        }

                    }

                }
            }
            g.setColor(255, 255, 0);
            g.setFont(smallFont);
            if (level == 1) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
            } else if (level == 2) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 16, Graphics.TOP | Graphics.LEFT);
            } else if (level == 3) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 16, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 26, Graphics.TOP | Graphics.LEFT);
            } else if (level == 4) {
                	g.drawImage(counterImage, 4, 6, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 16, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 26, Graphics.TOP | Graphics.LEFT);
                	g.drawImage(counterImage, 4, 36, Graphics.TOP | Graphics.LEFT);
            }
            // Card backs numbered 1 to 4, skipped on the frame a card lands on that cell.
            if (!slot1Done) {
                	g.drawImage(card1Image, 33, 12, Graphics.TOP | Graphics.LEFT);
                drawClippedImage(g, numberImage, 46, 26, 0, 0, 6, 11);
            }
            if (!slot2Done) {
                	g.drawImage(card1Image, 66, 12, Graphics.TOP | Graphics.LEFT);
                drawClippedImage(g, numberImage, 79, 26, 6, 0, 6, 11);
            }
            if (!slot3Done) {
                	g.drawImage(card1Image, 33, 50, Graphics.TOP | Graphics.LEFT);
                drawClippedImage(g, numberImage, 46, 64, 12, 0, 6, 11);
            }
            if (!slot4Done) {
                	g.drawImage(card1Image, 66, 50, Graphics.TOP | Graphics.LEFT);
                drawClippedImage(g, numberImage, 79, 64, 18, 0, 6, 11);
            }
            	g.drawImage(adornRedImage, 120, 0, Graphics.TOP | Graphics.LEFT);
            	g.drawImage(adornRedImage, 120, 50, Graphics.TOP | Graphics.LEFT);
            	g.drawImage(adornBlueImage, 0, 112, Graphics.TOP | Graphics.LEFT);
            if (tick % 6 == 1 || tick % 6 == 2) {
                drawClippedImage(g, girlImage, 3, 75, 0, 76, 29, 39);
            }
            if (tick % 6 == 3 || tick % 6 == 4) {
                drawClippedImage(g, girlImage, 3, 74, 0, 38, 29, 39);
            }
            if (tick % 6 == 5 || tick % 6 == 0) {
                drawClippedImage(g, girlImage, 2, 72, 0, 0, 29, 39);
            }
            // A placed card shows the card3Image quadrant of the tray slot it came from: 1 top
            // left, 2 top right (x 35), 3 bottom left (y 40), 4 bottom right.
            if (slotSources[0] == 1 && !slot1Done) {
                drawClippedImage(g, card3Image, 33, 12, 0, 0, 34, 39);
            } else if (slotSources[0] == 2 && !slot1Done) {
                drawClippedImage(g, card3Image, 33, 12, 35, 0, 34, 39);
            } else if (slotSources[0] == 3 && !slot1Done) {
                drawClippedImage(g, card3Image, 33, 12, 0, 40, 34, 39);
            } else if (slotSources[0] == 4 && !slot1Done) {
                drawClippedImage(g, card3Image, 33, 12, 35, 40, 34, 39);
            }
            if (slotSources[1] == 1 && !slot2Done) {
                drawClippedImage(g, card3Image, 66, 12, 0, 0, 34, 39);
            } else if (slotSources[1] == 2 && !slot2Done) {
                drawClippedImage(g, card3Image, 66, 12, 35, 0, 34, 39);
            } else if (slotSources[1] == 3 && !slot2Done) {
                drawClippedImage(g, card3Image, 66, 12, 0, 40, 34, 39);
            } else if (slotSources[1] == 4 && !slot2Done) {
                drawClippedImage(g, card3Image, 66, 12, 35, 40, 34, 39);
            }
            if (slotSources[2] == 1 && !slot3Done) {
                drawClippedImage(g, card3Image, 33, 50, 0, 0, 34, 39);
            } else if (slotSources[2] == 2 && !slot3Done) {
                drawClippedImage(g, card3Image, 33, 50, 35, 0, 34, 39);
            } else if (slotSources[2] == 3 && !slot3Done) {
                drawClippedImage(g, card3Image, 33, 50, 0, 40, 34, 39);
            } else if (slotSources[2] == 4 && !slot3Done) {
                drawClippedImage(g, card3Image, 33, 50, 35, 40, 34, 39);
            }
            if (slotSources[3] == 1 && !slot4Done) {
                drawClippedImage(g, card3Image, 66, 50, 0, 0, 34, 39);
            } else if (slotSources[3] == 2 && !slot4Done) {
                drawClippedImage(g, card3Image, 66, 50, 35, 0, 34, 39);
            } else if (slotSources[3] == 3 && !slot4Done) {
                drawClippedImage(g, card3Image, 66, 50, 0, 40, 34, 39);
            } else if (slotSources[3] == 4 && !slot4Done) {
                drawClippedImage(g, card3Image, 66, 50, 35, 40, 34, 39);
            }
            // One-frame placement flash: only a 5 px strip of the card is drawn, and clearing the
            // flag makes the next frame show it whole.
            if (slot1Done) {
                drawClippedImage(g, card3Image, 47, 12, 0, 0, 5, 39);
                slot1Done = false;
            }
            if (slot2Done) {
                drawClippedImage(g, card3Image, 80, 12, 0, 0, 5, 39);
                slot2Done = false;
            }
            if (slot3Done) {
                drawClippedImage(g, card3Image, 47, 50, 0, 0, 5, 39);
                slot3Done = false;
            }
            if (slot4Done) {
                drawClippedImage(g, card3Image, 80, 50, 0, 0, 5, 39);
                slot4Done = false;
            }
            // The bar carries over from the game screen and grows one step per 38 ticks, paused
            // during the judged playback. Past 112 the stage fails with timeOut, which stops any
            // preview or card run. From 0, 113 steps of 38 ticks at about 70 ms each take about
            // five minutes.
            if (tick % 38 == 0 && timer < 120) {
                if (!timedPlaying) {
                    timer++;
                }
                if (timer > 112) {
                    if (soundPlaying || cardsPlaying) {
                        soundPlaying = false;
                        cardsPlaying = false;
                        sounds[currentSoundIndex].stop();
                    }
                    stageFailed = true;
                    timeOut = true;
                    if (allPlaced) {
                        allPlaced = false;
                    }
                }
            }
            g.setColor(0, 0, 180);
            g.fillRect(121, 0, 4, 1 + timer);
            // Tray: the unselected cards are drawn plainly, and the selected one, while held,
            // narrows to a 3 px slice every fourth tick.
            if (selectedSlot == 1) {
                drawClippedImage(g, card4Image, 57, 91, 19, 0, 18, 20);
                drawClippedImage(g, card4Image, 78, 91, 38, 0, 18, 20);
                drawClippedImage(g, card4Image, 97, 91, 55, 0, 18, 20);
                if (selecting) {
                    if (tick % 4 != 0) {
                        drawClippedImage(g, card4Image, 36, 91, 0, 0, 18, 20);
                    } else {
                        drawClippedImage(g, card4Image, 41, 91, 1, 0, 3, 20);
                    }
                } else {
                    drawClippedImage(g, card4Image, 36, 91, 0, 0, 18, 20);
                }
            } else if (selectedSlot == 2) {
                drawClippedImage(g, card4Image, 36, 91, 0, 0, 18, 20);
                drawClippedImage(g, card4Image, 78, 91, 38, 0, 18, 20);
                drawClippedImage(g, card4Image, 97, 91, 55, 0, 18, 20);
                if (selecting) {
                    if (tick % 4 != 0) {
                        drawClippedImage(g, card4Image, 57, 91, 19, 0, 18, 20);
                    } else {
                        drawClippedImage(g, card4Image, 66, 91, 1, 0, 3, 20);
                    }
                } else {
                    drawClippedImage(g, card4Image, 57, 91, 19, 0, 18, 20);
                }
            } else if (selectedSlot == 3) {
                drawClippedImage(g, card4Image, 36, 91, 0, 0, 18, 20);
                drawClippedImage(g, card4Image, 57, 91, 19, 0, 18, 20);
                drawClippedImage(g, card4Image, 97, 91, 55, 0, 18, 20);
                if (selecting) {
                    if (tick % 4 != 0) {
                        drawClippedImage(g, card4Image, 78, 91, 38, 0, 18, 20);
                    } else {
                        drawClippedImage(g, card4Image, 88, 91, 1, 0, 3, 20);
                    }
                } else {
                    drawClippedImage(g, card4Image, 78, 91, 38, 0, 18, 20);
                }
            } else if (selectedSlot == 4) {
                drawClippedImage(g, card4Image, 36, 91, 0, 0, 18, 20);
                drawClippedImage(g, card4Image, 57, 91, 19, 0, 18, 20);
                drawClippedImage(g, card4Image, 78, 91, 38, 0, 18, 20);
                if (selecting) {
                    if (tick % 4 != 0) {
                        drawClippedImage(g, card4Image, 97, 91, 55, 0, 18, 20);
                    } else {
                        drawClippedImage(g, card4Image, 108, 91, 1, 0, 3, 20);
                    }
                } else {
                    drawClippedImage(g, card4Image, 97, 91, 55, 0, 18, 20);
                }
            }
            	// The selector frame steps 21 px per tray slot from x 34.
            	g.drawImage(selectorImage, 34 + 21 * (selectedSlot - 1), 89, Graphics.TOP | Graphics.LEFT);
            // Cover over each empty tray slot, unless it is the selected slot while a card is
            // held.
            if ((selectedSlot != 1 || !selecting) && placedSlots[0] == 0) {
                drawClippedImage(g, card5Image, 36, 91, 0, 0, 18, 20);
            }
            if ((selectedSlot != 2 || !selecting) && placedSlots[1] == 0) {
                drawClippedImage(g, card5Image, 57, 91, 19, 0, 18, 20);
            }
            if ((selectedSlot != 3 || !selecting) && placedSlots[2] == 0) {
                drawClippedImage(g, card5Image, 78, 91, 38, 0, 18, 20);
            }
            if ((selectedSlot != 4 || !selecting) && placedSlots[3] == 0) {
                drawClippedImage(g, card5Image, 97, 91, 55, 0, 18, 20);
            }
            // The bottom hint is chosen by state: idle, holding a card, or the star-key run.
            // Nothing is drawn while only the judged playback runs.
            if (!selecting && !timedPlaying && !cardsPlaying) {
                	g.drawImage(adornBlueImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                	g.drawString("\u65B9\u5411\u952E\u79FB\u52A8   5\u9009\u62E9\u8BD5\u542C", 3, 114, Graphics.TOP | Graphics.LEFT);
            } else if (selecting && !cardsPlaying) {
                	g.drawImage(adornBlueImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                	g.drawString("\u6570\u5B57\u952E\u5B9A\u4F4D   #\u505C\u6B62\u8BD5\u542C", 3, 114, Graphics.TOP | Graphics.LEFT);
            } else if (cardsPlaying) {
                	g.drawImage(adornBlueImage, 0, 112, Graphics.TOP | Graphics.LEFT);
                	g.drawString("\u9009\u4E2D\u7684\u8BD5\u542C   #\u505C\u6B62\u8BD5\u542C", 3, 114, Graphics.TOP | Graphics.LEFT);
            }
            // Marks the board full once all four cells hold a card and no result is showing;
            // currentSoundIndex 0 readies the judged playback.
            if (slotContents[0] != 0 && slotContents[1] != 0 && slotContents[2] != 0 && slotContents[3] != 0 && !allPlaced && !stageFailed && !stagePassed) {
                allPlaced = true;
                currentSoundIndex = 0;
            }
        }
        g.setFont(smallFont);
        // Runs for both kinds of stage: it ends previews and advances or ends the timed playback.
        updateTimer();
        // Once the board is full and no timed playback runs, the prompt to press 5 is drawn over
        // the hint.
        if (allPlaced && !timedPlaying) {
            if (level < 5) {
                	g.drawImage(adornBlueImage, 0, 112, Graphics.TOP | Graphics.LEFT);
            }
            g.setFont(smallFont);
            g.setColor(0, 0, 255);
            g.drawString("5\u786E\u5B9A\u62FC\u56FE\u5B8C\u6210", 3, 114, Graphics.TOP | Graphics.LEFT);
        }
        // Win overlays. On stages 1-4 the winner banner stays until a key starts the next stage.
        if (stagePassed) {
            if (level == 5) {
                // On the fifth stage, pictureShown false shows the win banner. After the first key
                // press it is true, and the picture replaces the banner.
                if (!pictureShown) {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 128, 128);
                    	g.drawImage(winImage, 26, 16, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Frees the fifth-stage sprites and loads the final picture the first time it
                    // is needed.
                    releaseFiveImages();
                    		
                    try {    
                        if (winPicImage == null) {
                            winPicImage = Image.createImage("/pic.png");
                        }
                    } catch (Exception exception) {
                        System.out.println(exception);
                    }
                    	g.drawImage(winPicImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 0, 0);
                    g.setFont(smallFont);
                    g.drawString("\u606D\u559C\u901A\u5173!", 35, 110, Graphics.TOP | Graphics.LEFT);
                }
            } else if (level < 5) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 128, 128);
                	g.drawImage(winnerImage, 26, 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Fail overlay. On the third failure or a timeout an extra line shakes, its x moving
        // through 33, 35 and 37 with tick modulo 3.
        if (stageFailed) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 128, 128);
            	g.drawImage(failImage, 26, 10, Graphics.TOP | Graphics.LEFT);
            g.setColor(255, 255, 255);
            if (failCount == 3) {
                g.setColor(255, 255, 255);
                if (tick % 3 == 1) {
                    g.drawString("\u5DF2\u7ECF\u7B2C\u4E09\u6B21", 33, 110, Graphics.TOP | Graphics.LEFT);
                } else if (tick % 3 == 2) {
                    g.drawString("\u5DF2\u7ECF\u7B2C\u4E09\u6B21", 35, 110, Graphics.TOP | Graphics.LEFT);
                } else if (tick % 3 == 0) {
                    g.drawString("\u5DF2\u7ECF\u7B2C\u4E09\u6B21", 37, 110, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (timeOut) {
                g.setColor(255, 255, 255);
                if (tick % 3 == 1) {
                    g.drawString("\u4F60\u5DF2\u7ECF\u8D85\u65F6", 33, 110, Graphics.TOP | Graphics.LEFT);
                } else if (tick % 3 == 2) {
                    g.drawString("\u4F60\u5DF2\u7ECF\u8D85\u65F6", 35, 110, Graphics.TOP | Graphics.LEFT);
                } else if (tick % 3 == 0) {
                    g.drawString("\u4F60\u5DF2\u7ECF\u8D85\u65F6", 37, 110, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Opening wipe after a retry or on entering the fifth stage.
        if (wipeActive) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 65 - wipeOffset, 128);
            g.fillRect(63 + wipeOffset, 0, 65 - wipeOffset, 128);
            wipeOffset += 3;
            if (wipeOffset > 65) {
                wipeActive = false;
                wipeOffset = 0;
            }
        }
    }

    public void keyPressed(int key)
    {
	 // The splash screen (15) has no case, so keys are ignored until the menu shows.
	 switch(screen) {
	 case 0:
		 handleMenuKey(key);
		 break;
	 case 1:
		 handlePlayKey(key);
		 break;
	 case 2:
		 handleHelpKey(key);
		 break;
	 case 3:
		 handleConfirmKey(key);
		 break;
	 case 4:
		 handleGameKey(key);
		 break;
	 case 5:
		 handleRankingKey(key);
		 break;
	 }
    }
    public void handleMenuKey(int key) {
    	switch (key) {
		// -6 is the left soft key. Right and down (-4, -2) wrap from the last item
		// to the first, while left and up stop at the first.
		case -6:
		case KEY_NUM5:
			activateMenuItem();
			break;
		case -4:
		case -2:
			if (menuIndex == 4)
				menuIndex = 0;
			else
				menuIndex++;
			break;
		case -3:
		case -1:
			if (menuIndex == 0)
				menuIndex = 0;
			else
				menuIndex--;
		}
    
    }
    public void handleGameKey(int key)
    {
		// During the demo on stages 1-4, any key stops it and opens the play screen, or the
		// confirm dialog for the left soft key (-6). Keys are ignored on stage 5 here and during
		// the intro and the wipe.
		if (level < 5 && !wipeOut && !levelIntro) {
			// During the demo currentSoundIndex is 0 to 3, so this stops the part now playing.
			sounds[currentSoundIndex].stop();
			timedPlaying = false;
			soundPlaying = false;
			wipeOut = false;
			if (key == -6) {
				try {
					if (sounds[currentSoundIndex].getState() == 0) {
						sounds[currentSoundIndex].stop();
					}
				} catch (Exception exception1) {
				}
				screen = SCREEN_CONFIRM;
			} else {
				screen = SCREEN_PLAY;
			}
		}
    }

    public void handleRankingKey(int key)
    {
	// Only the right soft key (-7) leaves the ranking.
	switch (key) {
	case -7:
		screen = SCREEN_TITLE;
		break;
	}

    }

    public void handleHelpKey(int key)
    {
		switch (key) {
		// Left or up turns back a page and right or down turns forward, clamped to pages 0 to 2.
		case -3:
		case -1:
			if (helpIndex > 0) {
				helpIndex--;
			} else {
				helpIndex = 0;
			}
			break;
	
		case -4:
		case -2:
			if (helpIndex < 2) {
				helpIndex++;
			} else {
				helpIndex = 2;
			}
			break;
	
		// Right soft key: the help picture is freed, and the menu sprites freed on entering help
		// are loaded again.
		case -7:
			helpImage = null;
			loadMenuImages();
			screen = SCREEN_TITLE;
			break;
		}
    }

    public void handleConfirmKey(int key)
    {
    	// Every key in the dialog first stops the part at currentSoundIndex.
    	sounds[currentSoundIndex].stop();
		switch (key) {
		// With only two answers, both direction pairs just swap dialogChoice.
		case -3:
		case -1:
			if (dialogChoice == 1) {
				dialogChoice = 0;
			} else {
				dialogChoice = 1;
			}
			break;
	
		case -4:
		case -2:
			if (dialogChoice == 0) {
				dialogChoice = 1;
			} else {
				dialogChoice = 0;
			}
			break;
	
		case -6:
		case KEY_NUM5:
			// Choice 0 quits to the title: stage images are freed, playback stops, and the current
			// score is entered into the table, even in the middle of a game.
			if (dialogChoice == 0) {
				releaseFiveImages();
				releasePlayImages();
				loadMenuImages();
				if (soundPlaying || timedPlaying || cardsPlaying) {
					soundPlaying = false;
					timedPlaying = false;
					cardsPlaying = false;
					sounds[currentSoundIndex].stop();
				}
				saveScore();
				screen = SCREEN_TITLE;
			} else {
				screen = SCREEN_PLAY;
			}
			break;
	
		// Right soft key resumes play without quitting.
		case -7:
			screen = SCREEN_PLAY;
			break;
		// Prints the pending stage bonus to the console.
		case KEY_NUM3:
			System.out.println("gatescore==" + bonus);
		}
    }

    public void handlePlayKey(int key)
    {
	// Keys are ignored while the opening wipe of drawGame runs.
	if (!wipeOut) {
	    if (stagePassed) {
		if (level >= 5) {
				// On the fifth stage the first key press shows the picture by setting pictureShown,
				// and the second ends the game.
				if (pictureShown) {
					// Second press after the fifth stage. level returns to 1 before saveScore, so
					// the stored stage makes the next resumed game start at stage 1. The bonus
					// joins the score, and the ranking opens with its wipe.
					level = 1;
					releaseFiveImages();
					winPicImage = null;
					loadMenuImages();
					score += bonus;
					saveScore();
					stagePassed = false;
					try {
					if (rankingImage == null)
						rankingImage = Image.createImage("/src.png");
					} catch (Exception e) {
						System.out.println(e);
					}
					wipeActive = true;
					screen = SCREEN_RANKING;
				} else {
					if (!pictureShown) {
						pictureShown = true;
						try {
							if (winPicImage == null) {
								winPicImage = Image.createImage("/pic.png");
							}
						} catch (Exception ex) {
							System.out.println(ex);
						}
					}
				}
			} else {
				// Any key after a win on stages 1-4 adds the bonus and builds the next stage's
				// sounds and tray through startStage. tick and timer restart, and the intro shows
				// on the game screen.
				level++;
				score += bonus;
				stagePassed = false;
				levelIntro = true;
				// For level 5 startStage loads one piece's tune. loadStageSounds loads each on a pick.
				if (level == 5) {
						releasePlayImages();
						loadFiveImages();
				}
				startStage();
				tick = 0;
				timer = 0;
			screen = SCREEN_GAME;
			}
		return;
	    }
	    // After a failure, a retry restarts the same stage directly on the play screen, with no
	    // demo and with timer kept. A third failure or a timeout saves the score and returns to
	    // the title.
	    if (stageFailed) {
		if (failCount != 3 && !timeOut) {
		    stageFailed = false;
		    wipeActive = true;
		    startStage();
		    tick = 0;
		} else {
			releaseFiveImages();
			releasePlayImages();
			loadMenuImages();
			saveScore();
			screen = SCREEN_TITLE;
		}
		return;
	    }
	    switch (key) {
	    default:
	    	break;
	    // Right soft key on the fifth stage puts the held piece back in the tray slot under the
	    // cursor and empties its board cell.
	    case -7:
		if (selecting && level == 5) {
		    placedSlots[selectedSlot - 1] = slotContents[cursorPos - 1];
		    slotContents[cursorPos - 1] = 0;
		    selecting = false;
		}
		break;
		// Star plays the board's cards in board order from the first filled cell;
		// soundStateChanged starts each next card when the previous one stops.
		case KEY_STAR:
			if (!selecting && level < 5 && !allPlaced) {
				cardsPlaying = true;
				currentSoundIndex = 0;
				advanceSoundIndex();
			}
			break;	
	    // Pound stops playback. On stages 1-4, stopping the judged playback judges the board at
	    // once, using the durations computeThresholds stored when the playback began.
	    case KEY_POUND:
		if (level == 5) {
		    timedPlaying = false;
		    currentSoundIndex = 0;
		} else {
		    if (timedPlaying) {
			timedPlaying = false;
			checkSolution();
		    }
		    soundPlaying = false;
		    cardsPlaying = false;
		}
		for (int i = 0; i < 4; i++) {
		    if (sounds[i].getState() == 0) {
			sounds[i].stop();
		    }
		}

		break;

	    // The left soft key opens the confirm dialog except during the intro; errors from the
	    // sounds are ignored.
	    case -6:
	    	if (!levelIntro){
				try {
					for (int i = 0; i < 4; i++) {
						if (sounds[i].getState() == 0)
							sounds[i].stop();
					}
			
				} catch (Exception excep) {
				}
				cardsPlaying = false;
				screen = SCREEN_CONFIRM;
		    }
		break;

	    case -4:
		// on the fifth stage the held piece moves right to the next free slot
		if (selecting && level == 5) {
		    // cursorPos is 1-based, so slotContents[cursorPos] is the cell to the right. The piece
		    // jumps to the nearest free cell up to three places right: with cells [held, x, 0, y]
		    // and cursorPos 1 it lands in the third cell and cursorPos becomes 3. With no free
		    // cell to the right nothing moves.
		    if (cursorPos < 4) {
			if (slotContents[cursorPos] == 0) {
			    slotContents[cursorPos] = slotContents[cursorPos - 1];
			    slotContents[cursorPos - 1] = 0;
			    cursorPos++;
			} else if (cursorPos < 3 && slotContents[cursorPos + 1] == 0) {
			    slotContents[cursorPos + 1] = slotContents[cursorPos - 1];
			    slotContents[cursorPos - 1] = 0;
			    cursorPos += 2;
			} else if (cursorPos < 2 && slotContents[cursorPos + 2] == 0) {
			    slotContents[cursorPos + 2] = slotContents[cursorPos - 1];
			    slotContents[cursorPos - 1] = 0;
			    cursorPos += 3;
			}
		    }
		} else if (selectedSlot <= 4 && !timedPlaying && !soundPlaying && !selecting) {
		    if (selectedSlot == 4) {
			selectedSlot = 1;
		    } else {
			selectedSlot++;
		    }
		}
		break;

	    case -3: 
		// Mirror of the right key: the held piece jumps to the nearest free cell on the left;
		// otherwise the tray cursor moves left, wrapping from 1 to 4.
		if (selecting && level == 5)
		{
		    if (cursorPos > 1)
		    {
			if (slotContents[cursorPos - 2] == 0)
			{
			    slotContents[cursorPos - 2] = slotContents[cursorPos - 1];
			    slotContents[cursorPos - 1] = 0;
			    cursorPos--;
			}
			else
			if (cursorPos > 2 && slotContents[cursorPos - 3] == 0)
			{
			    slotContents[cursorPos - 3] = slotContents[cursorPos - 1];
			    slotContents[cursorPos - 1] = 0;
			    cursorPos -= 2;
			}
			else
			if (cursorPos > 3 && slotContents[cursorPos - 4] == 0)
			{
			    slotContents[cursorPos - 4] = slotContents[cursorPos - 1];
			    slotContents[cursorPos - 1] = 0;
			    cursorPos -= 3;
			}
		    }
		}
		else
		if (selectedSlot >= 1 && !timedPlaying && !soundPlaying && !selecting)
		    if (selectedSlot == 1)
			selectedSlot = 4;
		    else
			selectedSlot--;
		break;

	    case KEY_NUM1:
		// Keys 1 to 4 place the held card on board cell N on stages 1-4. A card already there goes
		// back to the tray slot it came from, which is empty since that card left it. The held
		// card then moves in, its source is recorded and its tray slot is emptied.
		if (selecting && level < 5)
		{
		    if (slotSources[0] != 0)
		    {
			placedSlots[slotSources[0] - 1] = slotContents[0];
			slotContents[0] = 0;
		    }
		    // Unlike keys 2 to 4, this case does not set allPlaced; drawPlay sets it on the next
		    // frame once the board is full.
		    if (slotContents[0] == 0)
		    {
			selecting = false;
			timedPlaying = false;
			soundPlaying = false;
			slot1Done = true;
			slotContents[0] = placedSlots[selectedSlot - 1];
			slotSources[0] = selectedSlot;
			placedSlots[selectedSlot - 1] = 0;
			// Stops the preview of the card just placed.
			sounds[currentSoundIndex].stop();
		    }
		}
		break;

	    case KEY_NUM2:
		if (selecting && level < 5)
		{
		    if (slotSources[1] != 0)
		    {
			placedSlots[slotSources[1] - 1] = slotContents[1];
			slotContents[1] = 0;
		    }
		    if (slotContents[1] == 0)
		    {
			selecting = false;
			timedPlaying = false;
			soundPlaying = false;
			slot2Done = true;
			slotContents[1] = placedSlots[selectedSlot - 1];
			slotSources[1] = selectedSlot;
			placedSlots[selectedSlot - 1] = 0;
			sounds[currentSoundIndex].stop();
			// Marks the board full at once, as drawPlay would on its next frame.
			if (slotContents[0] != 0 && slotContents[1] != 0 && slotContents[2] != 0 && slotContents[3] != 0 && !allPlaced)
			{
			    allPlaced = true;
			    currentSoundIndex = 0;
			}
		    }
		}
		break;

	    case KEY_NUM3:
		if (selecting && level < 5)
		{
		    if (slotSources[2] != 0)
		    {
			placedSlots[slotSources[2] - 1] = slotContents[2];
			slotContents[2] = 0;
		    }
		    if (slotContents[2] == 0)
		    {
			selecting = false;
			timedPlaying = false;
			soundPlaying = false;
			slot3Done = true;
			slotContents[2] = placedSlots[selectedSlot - 1];
			slotSources[2] = selectedSlot;
			placedSlots[selectedSlot - 1] = 0;
			sounds[currentSoundIndex].stop();
			if (slotContents[0] != 0 && slotContents[1] != 0 && slotContents[2] != 0 && slotContents[3] != 0 && !allPlaced)
			{
			    allPlaced = true;
			    currentSoundIndex = 0;
			}
		    }
		}
		break;

	    case KEY_NUM4:
		if (selecting && level < 5)
		{
		    if (slotSources[3] != 0)
		    {
			placedSlots[slotSources[3] - 1] = slotContents[3];
			slotContents[3] = 0;
		    }
		    if (slotContents[3] == 0)
		    {
			selecting = false;
			timedPlaying = false;
			soundPlaying = false;
			slot4Done = true;
			slotContents[3] = placedSlots[selectedSlot - 1];
			slotSources[3] = selectedSlot;
			placedSlots[selectedSlot - 1] = 0;
			sounds[currentSoundIndex].stop();
			if (slotContents[0] != 0 && slotContents[1] != 0 && slotContents[2] != 0 && slotContents[3] != 0 && !allPlaced)
			{
			    allPlaced = true;
			    currentSoundIndex = 0;
			}
		    }
		}
		break;

	    case KEY_NUM5:
		// 5 is ignored during the star-key run.
		if (screen == SCREEN_PLAY && !cardsPlaying) {
		    // While a card is held, 5 lets it go. On the fifth stage this commits the piece at
		    // cursorPos: its source is recorded, its tray slot emptied and its tune stopped, and
		    // once the tray is empty the board is checked. On stages 1-4 it only ends the preview,
		    // and the card stays in the tray.
		    if (selecting)
		    {
		    	selecting = false;
		    	sounds[currentSoundIndex].stop();
		    	if (level == 5)
		    	    {
		    			slotSources[cursorPos - 1] = selectedSlot;
		    			placedSlots[selectedSlot - 1] = 0;
		    		if (timedPlaying)
		    		{
		    		    sounds[currentSoundIndex].stop();
		    		    timedPlaying = false;
		    		    currentSoundIndex = 0;
		    		}
		    		if (placedSlots[0] == 0 && placedSlots[1] == 0 && placedSlots[2] == 0 && placedSlots[3] == 0)
		    		    checkSolution();
		    	    }
		    	else
		    	if (soundPlaying && level < 5)
		    	    soundPlaying = false;
		    }
		    else
		    if (!selecting && !soundPlaying && !timedPlaying && !levelIntro)
		    {
		    	// Full board: the fifth stage is checked at once. Stages 1-4 compute end times in
		    	// board order, since this is the play screen, and start the judged playback.
		    	// allPlaced is cleared so the prompt disappears.
		    	if (allPlaced)
		    	{
		    	    if (level == 5)
		    		checkSolution();
		    	    else
		    	    {
		    		computeThresholds();
		    		timedPlaying = true;
		    		playNextSound();
		    	    }
		    	    allPlaced = false;
		    	    selecting = false;
		    		return;
		    	}
		    	// The tray slot holds a card, so it is picked up. Stages 1-4 preview its part. The
		    	// fifth stage loads that piece's tune, plays it, and puts the piece in the first
		    	// empty board cell, setting cursorPos.
		    	if (placedSlots[selectedSlot - 1] != 0)
		    	{
		    	    selecting = true;
		    	    if (level < 5 && !soundPlaying)
		    	    {
		    		soundPlaying = true;
		    		startTime = 0L;
		    		playCurrentSound();
		    	    } else
		    	    if (level == 5)
		    	    {
		    		loadStageSounds();
		    		timedPlaying = true;
		    		playNextSound();
		    		if (slotContents[0] == 0)
		    		{
		    		    slotContents[0] = placedSlots[selectedSlot - 1];
		    		    cursorPos = 1;
		    			return;
		    		}
		    		if (slotContents[1] == 0)
		    		{
		    		    slotContents[1] = placedSlots[selectedSlot - 1];
		    		    cursorPos = 2;
		    			return;
		    		}
		    		if (slotContents[2] == 0)
		    		{
		    		    slotContents[2] = placedSlots[selectedSlot - 1];
		    		    cursorPos = 3;
		    			return;
		    		}
		    		if (slotContents[3] == 0)
		    		{
		    		    slotContents[3] = placedSlots[selectedSlot - 1];
		    		    cursorPos = 4;
		    		}
		    	    	    }
		    	} else
		    	if (placedSlots[selectedSlot - 1] == 0)
		    	    if (level < 5)
		    	    {
		    		for (int i = 0; i < 4; i++)
		    		    if (slotSources[i] == selectedSlot)
		    		    {
		    			placedSlots[selectedSlot - 1] = slotContents[i];
		    			slotContents[i] = 0;
		    			slotSources[i] = 0;
		    		    }

		    	    }
		    	    else
		    	    if (level == 5)
		    	    {
		    		for (int i = 0; i < 4; i++)
		    		    if (slotSources[i] == selectedSlot)
		    		    {
		    			placedSlots[selectedSlot - 1] = slotContents[i];
		    			slotContents[i] = 0;
		    			slotSources[i] = 0;
		    		    }

		    	    }
		    }
		    }
		    break;

	    }
	}
    }

    public void activateMenuItem()
    {
	// Stops a part still playing. Before the first stage, sounds holds nulls and the exception is
	// ignored.
	try {
	    if (sounds[currentSoundIndex].getState() == 0) {
		sounds[currentSoundIndex].stop();
	    }
	} catch (Exception exception) {
	}
	switch (menuIndex) {
	// New game: score 0, stage 1, failures and bar cleared, then the intro on the game screen.
	case 0:
	    score = 0;
	    level = 1;
	    startStage();
	    timer = 0;
	    failCount = 0;
	    screen = SCREEN_GAME;
	    levelIntro = true;
	    tick = 0;
	    return;
	// Ranking: its picture is loaded on first use.
	case 2:
	    screen = SCREEN_RANKING;
	    try {
		if (rankingImage == null) {
		    rankingImage = Image.createImage("/src.png");
		}
	    } catch (Exception exception2) {
		System.out.println(exception2);
	    }
		return;	    
	// Resume: loadRecords puts the saved stage in level (1 for an empty store), and play starts
	// there with score 0.
	case 1:
	    score = 0;
	    loadRecords();
	    if (level == 0) {
		level = 1;
	    }
	    startStage();
	    timer = 0;
	    failCount = 0;
	    screen = SCREEN_GAME;
	    levelIntro = true;
	    tick = 0;
	    return;
	// Help: the menu sprites are freed while help shows, and handleHelpKey loads them back.
	case 3:
		releaseMenuImages();
		helpIndex = 0;
		try {
		    if (helpImage == null) {
			helpImage = Image.createImage("/help.png");
		    }
		} catch (Exception exception1) {
		    System.out.println(exception1);
		}
		screen = SCREEN_HELP;
		return;
	// Exit tells the MIDlet it is destroyed, then runs its destroyApp.
	case 4:
	    midlet.notifyDestroyed();
	    midlet.destroyApp(false);
	    return;
	}
    }

    public void drawClippedImage(Graphics g, Image image, int destX, int destY, int clipX, int clipY, int clipW, int clipH)
    {
	// Draws the clipW x clipH region at (clipX, clipY) of a sprite sheet at (destX, destY) by
	// clipping to the target rectangle and shifting the image back by the source offset. For digit
	// 2, numberImage is drawn at x 46 - 6 = 40, so only its columns 6 to 11 show at x 46. A null
	// image or context draws nothing.
	if (g == null || image == null) {
	    return;
	}
	// The saved clip keeps its x and y, but width and height are restored as 128 x 128, the screen
	// size these layouts use.
	int defX = g.getClipX();
	int defY = g.getClipY();
	int defW = 128;
	int defH = 128;
	g.setClip(destX, destY, clipW, clipH);
	g.drawImage(image, destX - clipX, destY - clipY,Graphics.TOP | Graphics.LEFT);
	g.setClip(defX, defY, defW, defH);
    }

    public void loadGameImages()
    {
	// Only null fields are loaded. One try covers them all, so a failed load prints the exception
	// and skips the images after it.
	try {
	    if (adornBlueImage == null) {
		adornBlueImage = Image.createImage("/adornB.png");
	    }
	    if (adornRedImage == null) {
		adornRedImage = Image.createImage("/adornR.png");
	    }
	    if (card1Image == null) {
		card1Image = Image.createImage("/card1.png");
	    }
	    if (numberImage == null) {
		numberImage = Image.createImage("/num.png");
	    }
	    if (counterImage == null) {
		counterImage = Image.createImage("/cd.png");
	    }
	    if (backgroundImage == null) {
		backgroundImage = Image.createImage("/bg1.png");
	    }
	    if (girlImage == null) {
		girlImage = Image.createImage("/girl.png");
	    }
	    if (card3Image == null) {
		card3Image = Image.createImage("/card3.png");
	    }
	    if (card4Image == null) {
		card4Image = Image.createImage("/card4.png");
	    }
	    if (card5Image == null) {
		card5Image = Image.createImage("/card5.png");
	    }
	    if (selectorImage == null) {
		selectorImage = Image.createImage("/sel.png");
	    }
	} catch (Exception exception) {
	    System.out.println(exception);
	}
    }

    public void releasePlayImages()
    {
	// Drops the stage sprites for the garbage collector. adornBlueImage, backgroundImage and
	// selectorImage stay loaded, and loadGameImages refills the rest.
	adornRedImage = null;
	card1Image = null;
	numberImage = null;
	counterImage = null;
	winPicImage = null;
	card3Image = null;
	card4Image = null;
		card5Image = null;
	girlImage = null;
    }

    public void loadFiveImages()
    {
			// Fifth-stage background and sprite sheet, loaded once and kept until
			// releaseFiveImages.
			try {
			    if (fiveBackgroundImage == null)
				fiveBackgroundImage = Image.createImage("/fivebg.png");
			    if (fiveImage == null)
				fiveImage = Image.createImage("/fiveimg.png");
			}
			catch (Exception exception2)
			{
		    System.out.println(exception2);
	    }
    }

    public void releaseFiveImages()
    {
	fiveBackgroundImage = null;
	fiveImage = null;
    }

    public void loadMenuImages()
    {
	// Also loads the win, fail and stage-name images used on the stage screens, so this must have
	// run before a stage is drawn.
	try {
	    if (bgImage == null) {
		bgImage = Image.createImage("/bg.png");
	    }
	    if (menuImage == null) {
		menuImage = Image.createImage("/menu.png");
	    }
	    if (menuNameImage == null) {
		menuNameImage = Image.createImage("/menuname.png");
	    }
	    if (menuMarkImage == null) {
		menuMarkImage = Image.createImage("/menumark.png");
	    }
	    if (failImage == null) {
		failImage = Image.createImage("/fail.png");
	    }
	    if (winImage == null) {
		winImage = Image.createImage("/win.png");
	    }
	    if (gateNameImage == null) {
		gateNameImage = Image.createImage("/gatename.png");
	    }
	    if (buttonImage == null) {
		buttonImage = Image.createImage("/bt.png");
	    }
	    if (winnerImage == null) {
		winnerImage = Image.createImage("/winer.png");
	    }
	} catch (Exception exception) {
	    System.out.println(exception);
	}
    }

    public void releaseMenuImages()
    {
	// Frees only the three menu sprites; the banners loaded with them stay.
	menuImage = null;
	menuNameImage = null;
	menuMarkImage = null;
    }

    /**
     * Shuffles the tray and builds the level's four parts. Level 5 loads the tune of the piece
     * under the tray cursor. It clears the board and every play flag, but not timer, score or
     * failCount.
     */
    public void startStage()
    {
	// The tray is shuffled first. On the fifth stage, loadStageSounds then reads the tray at the
	// current selectedSlot, which is reset to 1 only afterwards.
	shuffleSlots();
	// Stages 1-4 each rebuild the four parts from one tone set. Sound type 1 is the Nokia tone
	// format, and the canvas listens for their state changes.
	if (level == 2) {
	    for (int i = 0; i < hexSoundsB.length; i++) {
		byte soundData[] = hexToBytes(hexSoundsB[i]);
		sounds[i] = new Sound(soundData, 1);
		sounds[i].setSoundListener(this);
	    }

	}
	if (level == 1) {
	    for (int j = 0; j < hexSoundsA.length; j++) {
		byte soundData[] = hexToBytes(hexSoundsA[j]);
		sounds[j] = new Sound(soundData, 1);
		sounds[j].setSoundListener(this);
	    }

	}
	if (level == 3) {
	    for (int k = 0; k < hexSoundsC.length; k++) {
		byte soundData[] = hexToBytes(hexSoundsC[k]);
		sounds[k] = new Sound(soundData, 1);
		sounds[k].setSoundListener(this);
	    }

	}
	if (level == 4) {
	    for (int l = 0; l < hexSoundsD.length; l++) {
		byte soundData[] = hexToBytes(hexSoundsD[l]);
		sounds[l] = new Sound(soundData, 1);
		sounds[l].setSoundListener(this);
	    }

	}
	if (level == 5) {
	    loadStageSounds();
	}
	// Clears the board and its sources; the tray keeps the shuffle.
	selectedSlot = 1;
	for (int i1 = 0; i1 < 4; i1++) {
	    slotContents[i1] = 0;
	    slotSources[i1] = 0;
	}

	menuIndex = 0;
	dialogChoice = 0;
	currentSoundIndex = 0;
	allPlaced = false;
	selecting = false;
	soundPlaying = false;
	timedPlaying = false;
	cardsPlaying = false;
	slot1Done = false;
	slot2Done = false;
	slot3Done = false;
	slot4Done = false;
	pictureShown = false;
	stagePassed = false;
	stageFailed = false;
	soundAdvance = false;
	timeOut = false;
	// tick 0 restarts the frame-based animations, including the intro in drawGame.
	tick = 0;
	wipeOffset = 0;
	bonus = 0;
    }

    public int randomInt(int min, int max)
    {
	// Takes the absolute value of nextInt and reduces it modulo the range size. For (1, 4) the
	// size is 4, so results run from 1 to 4; a draw of 11 gives 11 % 4 + 1 = 4.
	int value = random.nextInt();
	if (value < 0) {
	    value *= -1;
	}
	return value % (max + 1 - min) + min;
    }

    public void shuffleSlots()
    {
	// Draws four values in 1 to 4 and redraws all four until they differ, which yields a
	// permutation. A round succeeds with chance 24/256, so about 11 rounds are needed on average.
	int index1 = randomInt(1, 4);
	int index2 = randomInt(1, 4);
	int index3 = randomInt(1, 4);
	int index4 = randomInt(1, 4);
	// draw again until all four values differ
	do {
	    if (index1 != index2 && index1 != index3 && index1 != index4 && index2 != index3 && index2 != index4 && index3 != index4) {
		break;
	    }
	    index1 = randomInt(1, 4);
	    index2 = randomInt(1, 4);
	    index3 = randomInt(1, 4);
	    index4 = randomInt(1, 4);
	} while (true);
	// The permutation becomes the tray; startStage clears the board separately.
	shuffledSlots[0] = index1;
	shuffledSlots[1] = index2;
	shuffledSlots[2] = index3;
	shuffledSlots[3] = index4;
	placedSlots[0] = shuffledSlots[0];
	placedSlots[1] = shuffledSlots[1];
	placedSlots[2] = shuffledSlots[2];
	placedSlots[3] = shuffledSlots[3];
	System.out.println(placedSlots[0]);
	System.out.println(placedSlots[1]);
	System.out.println(placedSlots[2]);
	System.out.println(placedSlots[3]);
    }

    public static byte[] hexToBytes(String s)
    {
	// Converts pairs of hex digits to bytes, high digit first.
	return hexCharsToBytes(s.toCharArray());
    }

    public static byte[] hexCharsToBytes(char chars[])
    {
	int byteIndex = 0;
	int charIndex = 0;
	int length = chars.length;
	// The output is half the character count. Each pair gives digit << 4 | digit, so "7f" becomes
	// 7 * 16 + 15 = 127. An odd count makes the second read step past the array and throw.
	// Character.digit returns -1 for a non-hex character, and the 0xff mask keeps the value within
	// a byte.
	byte bytes[] = new byte[length >> 1];
	while (charIndex < length) {
	    int value = Character.digit(chars[charIndex++], 16);
	    value = (value << 4 | Character.digit(chars[charIndex++], 16)) & 0xff;
	    bytes[byteIndex++] = (byte) value;
	}
	return bytes;
    }

    public void computeThresholds()
    {
	// On the game screen the end times follow the right order of the stage's parts. Stage 1 gives
	// 10875, 24536, 32937 and 46328 + 10000 = 56328 ms.
	if (screen == SCREEN_GAME) {
	    if (level == 3) {
		thresholdTimes[0] = timesSetC[0];
		thresholdTimes[1] = timesSetC[0] + timesSetC[1];
		thresholdTimes[2] = (timesSetC[0] + timesSetC[1]) + timesSetC[2];
		thresholdTimes[3] = ((timesSetC[0] + timesSetC[1]) + timesSetC[2]) + timesSetC[3]+10000;
	    } else if (level == 1) {
		thresholdTimes[0] = timesSetB[0];
		thresholdTimes[1] = timesSetB[0] + timesSetB[1];
		thresholdTimes[2] = (timesSetB[0] + timesSetB[1]) + timesSetB[2];
		thresholdTimes[3] = ((timesSetB[0] + timesSetB[1]) + timesSetB[2]) + timesSetB[3]+10000;
	    } else if (level == 4) {
		thresholdTimes[0] = timesSetA[0];
		thresholdTimes[1] = timesSetA[0] + timesSetA[1];
		thresholdTimes[2] = (timesSetA[0] + timesSetA[1]) + timesSetA[2];
		thresholdTimes[3] = ((timesSetA[0] + timesSetA[1]) + timesSetA[2]) + timesSetA[3]+10000;
	    } else if (level == 2) {
		thresholdTimes[0] = timesSetD[0];
		thresholdTimes[1] = timesSetD[0] + timesSetD[1];
		thresholdTimes[2] = (timesSetD[0] + timesSetD[1]) + timesSetD[2];
		thresholdTimes[3] = ((timesSetD[0] + timesSetD[1]) + timesSetD[2]) + timesSetD[3]+10000;
	    }
	} else if (screen == SCREEN_PLAY) {
	    // On the play screen the durations follow the board: currentTimes[i] is the duration of
	    // the part in cell i. With board [2, 1, 3, 4] on stage 1 that is 13661, 10875, 8401 and
	    // 13391, and the end times are 13661, 24536, 32937 and 56328. Every cell must hold a card,
	    // or the index becomes -1.
	    if (level == 2) {
		for (int i = 0; i < 4; i++) {
		    targetTimes[i] = timesSetD[i];
		}

	    } else if (level == 1) {
		for (int i = 0; i < 4; i++) {
		    targetTimes[i] = timesSetB[i];
		}

	    } else if (level == 3) {
		for (int i = 0; i < 4; i++) {
		    targetTimes[i] = timesSetC[i];
		}

	    } else if (level == 4) {
		for (int i = 0; i < 4; i++) {
		    targetTimes[i] = timesSetA[i];
		}

	    }
	    for (int i = 0; i < 4; i++) {
		currentTimes[i] = targetTimes[slotContents[i] - 1];
	    }

	    thresholdTimes[0] = currentTimes[0];
	    thresholdTimes[1] = currentTimes[0] + currentTimes[1];
	    thresholdTimes[2] = (currentTimes[0] + currentTimes[1]) + currentTimes[2];
	    thresholdTimes[3] = ((currentTimes[0] + currentTimes[1]) + currentTimes[2]) + currentTimes[3]+10000;
	}
    }

    public void updateTimer()
    {
	// During timed playback, once the time since startTime passes the current part's end time, the
	// next part starts. On stage 1 in right order the parts start at 0, about 10.9 s, 24.5 s and
	// 32.9 s.
	if (timedPlaying) {
	    nowTime = System.currentTimeMillis();
	    if (nowTime - startTime > thresholdTimes[currentSoundIndex]) {
		soundAdvance = true;
		playNextSound();
	    }
	    // Stages 1-4 end playback at the sum of the stage's four durations plus 4000 ms: stage 1
	    // is 46328 + 4000 = 50328. The demo then hands over to the play screen, and a board
	    // playback is judged.
	    if (level != 5) {
		if (level == 2) {
		    limitTime = 40891L;
		} else if (level == 1) {
		    limitTime = 50328L;
		} else if (level == 3) {
		    limitTime = 48313L;
		} else if (level == 4) {
		    limitTime = 49125L;
		}
		if (nowTime - startTime > limitTime) {
		    timedPlaying = false;
		    if (screen == SCREEN_GAME) {
			screen = SCREEN_PLAY;
		    } else {
			checkSolution();
		    }
		}
	    }
	} else if (soundPlaying) {
	    nowTime = System.currentTimeMillis();
	    if (level == 2) {
		if (nowTime - startTime > timesSetD[currentSoundIndex]) {
		    soundPlaying = false;
		}
	    } else if (level == 1) {
		if (nowTime - startTime > timesSetB[currentSoundIndex]) {
		    soundPlaying = false;
		}
	    } else if (level == 3) {
		if (nowTime - startTime > timesSetC[currentSoundIndex]) {
		    soundPlaying = false;
		}
	    } else if (level == 4 && nowTime - startTime > timesSetA[currentSoundIndex]) {
		soundPlaying = false;
	    }
	}
    }

    public void checkSolution()
    {
	// Stages 1-4 compare the board-order durations with the right-order table. The four durations
	// in each table differ, so a match means the board holds parts 1 to 4 in order. The bonus
	// drops 2.5 points per bar step: timer 40 gives 300 - (80 + 20) = 200.
	if (level == 2) {
	    if (currentTimes[0] == timesSetD[0] && currentTimes[1] == timesSetD[1] && currentTimes[2] == timesSetD[2] && currentTimes[3] == timesSetD[3]) {
		stagePassed = true;
		bonus = 300 - (2 * timer + timer / 2);
	    } else {
		// A wrong board stops a preview, marks the stage failed and counts the failure.
		if (soundPlaying) {
		    soundPlaying = false;
		    sounds[currentSoundIndex].stop();
		}
		stageFailed = true;
		failCount++;
	    }
	} else if (level == 1) {
	    if (currentTimes[0] == timesSetB[0] && currentTimes[1] == timesSetB[1] && currentTimes[2] == timesSetB[2] && currentTimes[3] == timesSetB[3]) {
		stagePassed = true;
		bonus = 300 - (2 * timer + timer / 2);
	    } else {
		if (soundPlaying) {
		    soundPlaying = false;
		    sounds[currentSoundIndex].stop();
		}
		stageFailed = true;
		failCount++;
	    }
	} else if (level == 3) {
	    if (currentTimes[0] == timesSetC[0] && currentTimes[1] == timesSetC[1] && currentTimes[2] == timesSetC[2] && currentTimes[3] == timesSetC[3]) {
		stagePassed = true;
		bonus = 300 - (2 * timer + timer / 2);
	    } else {
		if (soundPlaying) {
		    soundPlaying = false;
		    sounds[currentSoundIndex].stop();
		}
		stageFailed = true;
		failCount++;
	    }
	} else if (level == 4) {
	    if (currentTimes[0] == timesSetA[0] && currentTimes[1] == timesSetA[1] && currentTimes[2] == timesSetA[2] && currentTimes[3] == timesSetA[3]) {
		stagePassed = true;
		bonus = 300 - (2 * timer + timer / 2);
	    } else {
		if (soundPlaying) {
		    soundPlaying = false;
		    sounds[currentSoundIndex].stop();
		}
		stageFailed = true;
		failCount++;
	    }
	} else if (level == 5) {
	    if (slotContents[0] == 1 && slotContents[1] == 2 && slotContents[2] == 3 && slotContents[3] == 4) {
		stagePassed = true;
		if (failCount == 0) {
		    bonus = 100;
		}
	    } else {
		stageFailed = true;
		failCount++;
	    }
	}
    }

    public void playCurrentSound()
    {
	// The held tray card's value picks the part, so the preview plays that card. It plays once at
	// gain 160 on the 0-255 scale, and startTime marks its start.
	currentSoundIndex = placedSlots[selectedSlot - 1] - 1;
	sounds[currentSoundIndex].setGain(160);
	startTime = System.currentTimeMillis();
	sounds[currentSoundIndex].play(1);
    }

    public void loadStageSounds()
    {
	// The piece under the tray cursor picks a whole tune and its end times, with the same tone and
	// duration pairs as stages 1-4: piece 1 takes the stage 3 tune, 2 stage 1, 3 stage 4 and 4
	// stage 2. An empty slot (0) changes nothing.
	if (placedSlots[selectedSlot - 1] == 1) {
	    for (int i = 0; i < hexSoundsC.length; i++) {
		byte soundData[] = hexToBytes(hexSoundsC[i]);
		sounds[i] = new Sound(soundData, 1);
		sounds[i].setSoundListener(this);
	    }

	    thresholdTimes[0] = timesSetC[0];
	    thresholdTimes[1] = timesSetC[0] + timesSetC[1];
	    thresholdTimes[2] = (timesSetC[0] + timesSetC[1]) + timesSetC[2];
	    thresholdTimes[3] = ((timesSetC[0] + timesSetC[1]) + timesSetC[2]) + timesSetC[3] + 10000;
	} else if (placedSlots[selectedSlot - 1] == 2) {
	    for (int j = 0; j < hexSoundsA.length; j++) {
		byte soundData[] = hexToBytes(hexSoundsA[j]);
		sounds[j] = new Sound(soundData, 1);
		sounds[j].setSoundListener(this);
	    }

	    thresholdTimes[0] = timesSetB[0];
	    thresholdTimes[1] = timesSetB[0] + timesSetB[1];
	    thresholdTimes[2] = (timesSetB[0] + timesSetB[1]) + timesSetB[2];
	    thresholdTimes[3] = ((timesSetB[0] + timesSetB[1]) + timesSetB[2]) + timesSetB[3] + 10000;
	} else if (placedSlots[selectedSlot - 1] == 3) {
	    for (int k = 0; k < hexSoundsD.length; k++) {
		byte soundData[] = hexToBytes(hexSoundsD[k]);
		sounds[k] = new Sound(soundData, 1);
		sounds[k].setSoundListener(this);
	    }

	    thresholdTimes[0] = timesSetA[0];
	    thresholdTimes[1] = timesSetA[0] + timesSetA[1];
	    thresholdTimes[2] = (timesSetA[0] + timesSetA[1]) + timesSetA[2];
	    thresholdTimes[3] = ((timesSetA[0] + timesSetA[1]) + timesSetA[2]) + timesSetA[3] + 10000;
	} else if (placedSlots[selectedSlot - 1] == 4) {
	    for (int l = 0; l < hexSoundsB.length; l++) {
		byte soundData[] = hexToBytes(hexSoundsB[l]);
		sounds[l] = new Sound(soundData, 1);
		sounds[l].setSoundListener(this);
	    }

	    thresholdTimes[0] = timesSetD[0];
	    thresholdTimes[1] = timesSetD[0] + timesSetD[1];
	    thresholdTimes[2] = (timesSetD[0] + timesSetD[1]) + timesSetD[2];
	    thresholdTimes[3] = ((timesSetD[0] + timesSetD[1]) + timesSetD[2]) + timesSetD[3] + 10000;
	}
    }

    public void playNextSound()
    {
		// Moves to the next part only when updateTimer has flagged it, and never past index 3.
		if (currentSoundIndex < 3 && soundAdvance) {
		    currentSoundIndex++;
		    soundAdvance = false;
		}
		// Starting at index 0 resets startTime, so end times count from the start of this
		// playback.
		if (currentSoundIndex == 0) {
		    startTime = System.currentTimeMillis();   
	    }
	// On the play screen of stages 1-4, index i plays the part in board cell i; on the game screen
	// and on the fifth stage it plays part i in order. With board [3, 1, 4, 2], index 0 plays
	// sounds[2].
	if (level != 5 && screen == SCREEN_PLAY) {
	    sounds[slotContents[currentSoundIndex] - 1].setGain(160);
	    sounds[slotContents[currentSoundIndex] - 1].play(1);
	} else {
	    sounds[currentSoundIndex].setGain(160);
	    sounds[currentSoundIndex].play(1);
	}
    }

    public void advanceSoundIndex()
    {
	// Skips empty board cells from currentSoundIndex on. With board [0, 3, 0, 0] and index 0 the
	// scan stops at index 1 and plays sounds[2]. When that part stops, soundStateChanged moves to
	// index 2, the scan reaches index 3, finds it empty and ends the run.
	if (slotContents[currentSoundIndex] == 0) {
	    cardsPlaying = false;
	    do {
		if (slotContents[currentSoundIndex] != 0 || currentSoundIndex >= 3) {
		    break;
		}
		cardsPlaying = true;
		if (!allPlaced) {
		    currentSoundIndex++;
		}
	    } while (true);
	    if (currentSoundIndex == 3 && slotContents[currentSoundIndex] == 0) {
		cardsPlaying = false;
	    }
	}
	// A filled cell is played only while the run is on.
	if (cardsPlaying && slotContents[currentSoundIndex] != 0) {
	    sounds[slotContents[currentSoundIndex] - 1].setGain(160);
	    sounds[slotContents[currentSoundIndex] - 1].play(1);
	}
    }

    public void saveScore()
    {
	// Copies the old table so that entries can be shifted down from it.
	int[] oldScores = new int[10];
	for (int i = 0; i < 5; i++) {
	    oldScores[i] = highScores[i];
	}

	// insert the score and shift the lower entries down
	int j;
	// The score goes above the first entry it equals or beats. With [500, 300, 200, 100, 0] and
	// 250, j stops at 2 and the next loop fills ranks 4 and 5 from old ranks 3 and 4, giving [500,
	// 300, 250, 200, 100]. A score below all five changes nothing.
	for(j =0;j < 5; j ++)
	{
		if (score >= oldScores[j]) {
		    highScores[j] = score;
		    j++;
		    break;
		}
	}
	for (; j  < 5; j++) {
		highScores[j] = oldScores[j - 1];
	}

	// Writes the table and the current stage to the record store.
	saveRecords();
    }

    public synchronized void soundStateChanged(Sound sound, int state)
    {
		// State 3 is Sound.SOUND_UNINITIALIZED and state 1 is SOUND_STOPPED; the logic below
		// reacts when a part finishes.
		if(state == 3)sound.stop();
		if (state == 1) {
		    // On the fifth stage the tune's playback ends when its last part stops.
		    if (level == 5) {
				if (currentSoundIndex >= 3) {
				    timedPlaying = false;
				    currentSoundIndex = 0;
				}
		    } else if (!cardsPlaying) {
				if (currentSoundIndex > 3) {
				    timedPlaying = false;
				    currentSoundIndex = 0;
				    checkSolution();
				}
		    } else if (currentSoundIndex == 3) {
				cardsPlaying = false;
				currentSoundIndex = 0;
		    } else if (currentSoundIndex < 3) {
				currentSoundIndex++;
				advanceSoundIndex();
		    }
		}
    }

    public final void loadRecords()
    {
	RecordStore recordstore = null;
	DataInputStream datainputstream = null;
	try {
	    // Record 1 holds five big-endian ints for the table, then one byte for the stage: 21
	    // bytes. An empty store gives zeros and stage 1. An exception is printed, and whatever was
	    // read before it stays in the fields.
	    recordstore = RecordStore.openRecordStore("gatescore", true);
	    if (recordstore.getNumRecords() == 0) {
		for (int i = 0; i < 5; i++) {
		    highScores[i] = 0;
		}

		level = 1;
	    } else {
		byte record[] = recordstore.getRecord(1);
		datainputstream = new DataInputStream(new ByteArrayInputStream(record));
		for (int j = 0; j < 5; j++) {
		    highScores[j] = datainputstream.readInt();
		}

		level = datainputstream.readByte();
		datainputstream.close();
	    }
	    recordstore.closeRecordStore();
	} catch (Exception e) {
	    System.out.println(e.getMessage());
	}
	recordstore = null;
	datainputstream = null;
    }

    public final void saveRecords()
    {
	RecordStore recordstore = null;
	ByteArrayOutputStream bytearrayoutputstream = null;
	DataOutputStream dataoutputstream = null;
	try {
	    bytearrayoutputstream = new ByteArrayOutputStream();
	    dataoutputstream = new DataOutputStream(bytearrayoutputstream);
	    // Uses the same 21-byte layout that loadRecords reads. The first save adds record 1, and
	    // later saves overwrite it.
	    for (int i = 0; i < 5; i++) {
		dataoutputstream.writeInt(highScores[i]);
	    }

	    dataoutputstream.writeByte(level);
	    recordstore = RecordStore.openRecordStore("gatescore", true);
	    if (recordstore.getNumRecords() == 0) {
		recordstore.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
	    } else {
		recordstore.setRecord(1, bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
	    }
	    dataoutputstream.close();
	    recordstore.closeRecordStore();
	} catch (Exception e) {
	    System.out.println(e.getMessage());
	}
	recordstore = null;
	bytearrayoutputstream = null;
	dataoutputstream = null;
    }

    static 
    {
		// Font and tone tables are built once for the class. Each tone table holds the four parts
		// of one tune in order, as hex text that hexToBytes turns into Sound data.
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
		hexSoundsA = (new String[] {
		    "024a3a400400391682ac2ac2cc30c34c308491620c20b309b0b30aa08308b08b09b0ab0b30c209a0b30ab09b0aa400", "024a3a400400431682ac2ac2cc30c34c3882a82ac26822920c22c34c38c491620e30d24c24d30c40d40c20830ab0ab0b30c30d30c20000", "024a3a400400291645883082cc26c2cc2a820c22c22c26c2ac2cc3082682d12ac26c2a9000", "024a3a400400391682ac2ac2cc30c34c3882a82ac3884916a0e40d34840d30c30d30c30d30c249948108309a08b400"
		});
		hexSoundsB = (new String[] {
		    "024a3a400400311a618558598612838c3494986164a0d30c2525985524d85404185584584d855200", "024a3a400400251a458838934c30934c38c4912136956916130186156166184800", "024a3a4004001f1a838c3494986164a0d30c2525985524d8540000", "024a3a4004002f1a618558598612838c34949c61a491210613615611613010411420e212448000"
		});
		hexSoundsC = (new String[] {
		    "024a3a4004002f145184e0510420830c3303652104916118116a0db0cb12458836c2d0305000", "024a3a4004002f14832936c36930c3694916112a0cb124584585105205a04d84584588365000", "024a3a400400311451852051a518830c32c364491620db0cb0c30ca4cc0cc0e30e34dc0cc0e40d8000", "024a3a4004002f14822c26c28c28c28c2cc30930c32c30c2cc28c2c92302302682712912d12cd28500"
		});
		hexSoundsD = (new String[] {
		    "024a3a400400271682e82ec2ac2682a82ec34c2ec2ac2e42e82ec2ac2683482e82a500", "024a3a40040033165d86984d8838c34938c493420e3124d8548550558838c493420e30d30d0000", "024a3a40040031166905485d05505584d8838834849741761561341a41741529761a613620e30d2400", "024a3a4004002916838c493420e3124d8548550558838c493420e30d30d00000"
		});
    }

}
