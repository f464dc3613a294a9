/*
 * Runs the whole game on one canvas. It covers a logo phase that fills the record store, the menus
 * and score tables, the race and pit-stop screens, sound, and the saving of scores and settings.
 * Each frame works the same way: paint draws, then queues this object with Display.callSerially,
 * so run() does the next update and calls repaint. Key presses go to handleKey while a menu is
 * shown, or set the keyState bitmask during a race. Most of the state is static and shared with
 * RaceState and EnemyManager. paintLocked and canDraw keep images from being swapped while a frame
 * is being painted.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The Runnable side (run) advances the game, and the Canvas side (paint) draws it and schedules
 * the next run, so the two take turns on the display thread.
 */
public class GameEngine extends Canvas implements Runnable {

    public static Font smallFont, textFont;
    public static int menuLineHeight = 0;
    /**
     * Digit strips hold the glyphs side by side, each digitSize pixels wide. Digit n is drawn by
     * clipping to one cell and shifting the image left by n*digitSize, so 7 shifts it 84 pixels.
     */
    public static byte digitSize = 12;//velikost cifer - |{|0|1|2|3|4|5|6|7|8|9|}| imege
    public static byte timeY = 5;//y za cifarne vrednosti v igri
    /**
     * Indexed by finishing position: first place is worth 10 points and third is worth 6. Index 11
     * is the marker stored for a championship race that ran out of time, and it is worth 0.
     */
    public static final byte pointsTable[] =
            {0, 10, 8, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0}; //pointi po rezultatu
    public static boolean showAbout = false;
    public static boolean showHelp = false;
    public static boolean showPrompt = false;
    public static byte lapInfoFrames = 0;
    public static boolean showLapInfo = false;
    public static boolean showBestLap = false;
    /**
     * Rows are chosen by key code minus the code of '2'. Key '2' picks row 0 (a, b, c) and key '9'
     * picks row 7 (w, x, y, z).
     */
    public final char[][] keyLetters = {{'a', 'b', 'c'}, {'d', 'e', 'f'},
        {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'},
        {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
    /**
     * Counts run() ticks since the last letter key during name entry. Above 100, the pending
     * letter is added to the name.
     */
    public byte nameCursorTick = 0;
    public byte nameLetterIndex = 0;
    public static String currentLetter = "_";
    public static boolean enteringName = false;
    public static boolean showPoints = false;
    public static boolean isFinalResult = false;
    public static Image pitAnimImage = null;
    public static Image pitAnimFrameImage = null;
    public static int pitAnimFrame = 0;
    public static Image pitImage = null;//pit image
    public static boolean canEnterPit = false;
    public static boolean pitPaused = false; //set while the pit images are being swapped
    public static boolean isChampionship = false;
    /**
     * The logo screen stays until logoTimer passes this many painted frames. keyPressed can cut
     * the wait by setting logoTimer to 71.
     */
    public static byte startDelay = 60;
    public static byte listOffset = 0;
    public static byte selectedIndex = 0;
    public static byte soloLevel = 1;
    public static byte raceLevel = 2;
    public static Image imageIcon = null;
    public final byte invalidIndex = -1;
    public static int fuel;
    public static boolean showResultsTable = false;
    public static String playerName = "Plyr ";
    public static byte gridSlot = 9;
    public static Game gameHost = null;
    public static Display display = null;
    public static boolean canDraw = true;
    public boolean showMap = true;
    /**
     * Bitmask handed to EnemyManager.update. 1 means released, 2 up, 4 down, 8 left and 16 right.
     * Diagonals are sums, so key 7 gives 8+4 = 12.
     */
    private byte keyState = 0;
    public static int sceneryTopY = 0;
    public static int sceneryHeight = 0;
    public static Image skyImage = null;
    /**
     * screenHeight is fixed at 220 by the constructor instead of read from the device, and every
     * hard-coded y position in paint assumes it.
     */
    public static int screenHeight, screenWidth, centerX = 0, centerY = 0;
    public EnemyManager enemies;
    private RaceState track;

    //numbers parameters
    public static Image numbersImage = null;
    //scroll strip image holds the sky and the background that scroll sideways
    public static Image scrollStripImage = null;
    //speed slag controlls
    public static Image speedImage = null;
    /**
     * The speed bar is 38 pixels tall at full speed. drawScenery scales it from
     * RaceState.throttle, which fills the bar when it reaches 87.
     */
    public static int barWidth = 10;
    public static int speedBarFullHeight = 38;
    public final short barX = 161;
    public final byte barBaseY = 44;
    public final byte markerSize = 5;
    public final byte speedBarBaseY = 44, speedBarHeight = 38, speedBarWidth = 10;
    public static Image positionImage = null;
    //semaphore image
    public static Image semaphoreImage = null;
    //Light manipulation
    public static byte lightHeight = 20, lightWidth = 15;
    /**
     * Time of the last start-light step. paint advances one light each time lightInterval
     * milliseconds pass.
     */
    public long lightTimer = 0;
    public long lightInterval = 500;//how often to advance light
    /**
     * 0 means the countdown has not been set up yet. Steps 1 to 6 light the lamps, and any value
     * above 6 ends the countdown.
     */
    public static byte lightStep = 0;
    public static Image bannerImage = null;
    public static Image cupImage = null;
    public static boolean countdownActive = true;
    public static boolean inMenu = true;
    public static boolean isQualifying = false;
    public static boolean isRace = false;
    public static boolean showLogo;
    /**
     * Number of laps for the current race. It is set in resetRound as the selected level plus one.
     */
    public static byte totalLaps;
    public static Image introImage;
    public static Image logoImage;
    /**
     * Counts painted logo frames. Above 30 the intro image replaces the logo, and above startDelay
     * run() may leave the logo phase.
     */
    public static byte logoTimer = 0;
    public static boolean raceFinished;
    public static boolean soundOn = true;
    public static boolean selectingTrack = false;
    public static Image grassImage = null;
    private static int lastTrackIndex = -1;
    public static int currentMidiIndex = -1;
    private static Player midiPlayer;

    /**
     * Used only to split a millisecond count into minutes, seconds and milliseconds for the digit
     * displays and formatTime.
     */
    public static Calendar clock;
    public static boolean inPitStop = false;
    public static long pitStartTime = 0;
    public static long pitEndTime = 0;
    public static boolean pitMusicPlayed = false;
    public boolean nameEntered;
    public boolean initialized;
    public static byte scoreRank = 0; //polozaj igralca na lestvici
    public int scrollOffset = 0;
    public long elapsedTime = 0;
    public boolean blinkState = false;
    public boolean hasRecords = false;
    public boolean drawingScores = false;
    public int listScrollY = 0;
    /**
     * True while paint is drawing. togglePitStop and enterMenu spin on it so that images are not
     * released under a running paint.
     */
    public static boolean paintLocked = false;
    public static boolean introTextShown = false;
    /**
     * Each entry is both the string index of its label and the action code that confirmSelection
     * switches on.
     */
    public static final byte menuMain[] = {16, 1, 17, 2, 25, 7, 8};//beseda/niz za menu
    /**
     * Entries are track numbers 0 to 15. confirmSelection copies the chosen entry into
     * RaceState.currentTrack.
     */
    public static final byte menuTracks[] = {0, 1, 2, 3, 4, 5, 6,
        7, 8, 9,
        10, 11,
        12, 13,
        14, 15};
    public final byte menuRaceModes[] = {39, 24, 35, 14};
    public final byte menuOptions[] = {3, 26, 31, 32, 37};
    public final byte menuChampionship[] = {29, 30, 54, 36, 14};
    public final byte menuRecords[] = {41, 36, 14};
    public final byte menuSingle[] = {20};
    public final byte menuBack[] = {14};
    public final byte menuStart = 0;
    public final byte menuResume = 1;
    public byte menuState = 0;
    /**
     * Compared by reference in goBack, confirmSelection and paint to tell which menu is open. It
     * must always point at one of the menu arrays.
     */
    public static byte currentMenu[] = menuMain;
    public int pendingIndex = 0;
    public boolean canHandleInput = true;
    public static Image menuBackgroundImage = null;
    public byte markerHeight = 6;
    public static boolean menuLoaded;
    public int lastKeyDigit = -1;
    public static String loadStatus = "a";
    public int nextMenuAction = 0;

    public static boolean isPractice = false;
    public static boolean pendingSelect = false;
    public static boolean showConfirm = false;

    /**
     * Loaded by loadLanguage, and read by index through getText.
     */
    public static String strings[];
    public static StringBuffer timeText;
    private static byte textAlign = 0;
    private static String[] midiFiles;
    public static int soundLevel = 80;
    public static byte soundSlot = 0;
    public static byte countdownSound = 0;
    public static long soundTime = 0;
    /**
     * Whole MIDI files read at start-up, in the same order as midiFiles, so that playMusic can
     * build players from memory.
     */
    public static byte[][] midiData;
    public static boolean soundReady = true;
    public static byte currentMusic = -1;
    public static boolean isWaiting = false;
    public static byte playerCount = 2;
    public static boolean showTitle = true;

    /**
     * Shared buffer that holds whichever table was loaded last. For a score table these are six
     * times, with 999999 marking an empty slot. For a championship table these are 16 finishing
     * positions, with -1 marking a track not raced yet.
     */
    public static long[] lapTimes;
    /**
     * Names that go with lapTimes in six-entry tables. Championship tables leave the entries null.
     */
    public static String[] playerNames;
    public static RecordStore recordStore;

    //snemalni del igre
    public byte[] recordData;
    /**
     * Becomes true once the store holds all 37 records or any store operation fails. After that
     * saveRecord adds nothing and the logo phase may end.
     */
    public boolean storeSetupDone = false;
    /**
     * Id of the next record saveRecord creates. It counts up from 1 so that it matches the ids
     * RecordStore.addRecord hands out in a new store.
     */
    public int recordIndex = 1;
    public static String statusText;

    //pavza
    public static boolean paused = false;
    /**
     * The pause fields keep the race clocks as they were at pause time, so resumeRace can shift
     * them forward by the pause length.
     */
    public static long pauseStart = 0;
    public static long savedLightTime = 0;
    public static long savedCarTime = 0;
    public static long savedRaceTime = 0;
    public static boolean flagL = false;
    public static boolean flagE = false;
    public static boolean wasHidden = false;
    public static long pauseDuration = 0;

    /**
     * Loading errors in the language or music data only set loadStatus, so construction always
     * finishes and the canvas starts in the logo phase.
     */
    public GameEngine(Game gameParent) {

        try {
            loadLanguage();
            loadMidiNames();
        } catch (Exception e) {
            loadStatus = "excp";
        }

        gameHost = gameParent;
        this.setFullScreenMode(true);//fills the screen with our GUI
        display = Display.getDisplay(gameHost);
        screenWidth = getWidth();
        // Fixed layout height. With 220, the road horizon below is at 160, and loadRaceImages
        // later puts the 68-pixel scroll strip at 92.
        screenHeight = 220;
        // Horizon line: grass is drawn from here down, and the scenery strip sits just above it.
        RaceState.horizonY = screenHeight - 60;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        logoTimer = 0;
        setMenu(menuMain);
        showLogo = true;
        inMenu = true;
        isQualifying = false;
        isRace = false;
        // 23 is the default difficulty. getText(26) shows text 33 for it and text 34 for any other
        // value.
        EnemyManager.difficulty = 23;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menuLineHeight = 16;
        // Opens the store here, so that run() can add the missing records one per frame while the
        // logo is shown.
        openStore();

    }

    /**
     * Second stage of start-up, run once after the logo phase. It creates the race and enemy
     * state, loads the images the menus and race share, and enters the main menu.
     */
    public void initGame() {
        System.gc();
        // Releases the handle openStore kept for saveRecord. From now on, accessRecord opens and
        // closes the store for each call.
        closeStore();
        // Saved settings are read only when the store setup reached its end state.
        if (storeSetupDone) {
            loadOrSaveSettings(false);
        }

        track = new RaceState();
        enemies = new EnemyManager();
        // Starts with keys released, so that no stale direction carries into the first update.
        keyState = 1;//release keys
        clock = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        countdownActive = true;
        inMenu = true;
        imageIcon = loadImage("mosticek.png");
        numbersImage = loadImage("nums.png");
        positionImage = loadImage("numpos.png");

        // enterMenu loads the menu background and starts the theme music, so the images above must
        // already be loaded.
        enterMenu();
        System.out.println("GameCanvas");

    }

    /**
     * Loads the race artwork and builds two images from gore.png. The first is a 68-pixel
     * scrolling scenery strip. The second is a 32-pixel banner with text 0 centred on it.
     */
    public static void loadRaceImages() {
        Image backItem = loadImage("gore.png");
        skyImage = loadImage("sky1.png");
        positionImage = loadImage("numpos.png");
        speedImage = loadImage("speed.png");
        // The strip is as wide as gore.png, so drawScenery's wrap-around needs that width to be at
        // least screenWidth.
        scrollStripImage = Image.createImage(backItem.getWidth(), 68);
        sceneryHeight = 68;
        sceneryTopY = RaceState.horizonY - sceneryHeight;
        Graphics stripGraphics = scrollStripImage.getGraphics();
        stripGraphics.setClip(0, 0, scrollStripImage.getWidth(), 68);
        // Sky shifted up by sceneryTopY, so that the strip's sky lines up with the full sky drawn
        // at y 0 behind it.
        stripGraphics.drawImage(skyImage, 0, -sceneryTopY, Graphics.LEFT | Graphics.TOP);
        stripGraphics.setClip(0, 0, backItem.getWidth(), 34);
        stripGraphics.drawImage(backItem, 0, 0, Graphics.LEFT | Graphics.TOP);
        stripGraphics.setClip(0, 34, backItem.getWidth(), 34);
        // The lower half comes from one of three 34-pixel bands chosen by currentTrack % 3. Track
        // 4 gives band 1, drawn from y -34, so rows 68 to 101 of the source appear.
        stripGraphics.drawImage(backItem, 0, -((byte) (RaceState.currentTrack % 3) * 34), Graphics.LEFT | Graphics.TOP);
        stripGraphics = null;
        bannerImage = Image.createImage(backItem.getWidth(), 32);
        Graphics imageGraphics = bannerImage.getGraphics();
        // The banner is the 32 rows starting at row 135 of gore.png.
        imageGraphics.drawImage(backItem, 0, -135, Graphics.LEFT | Graphics.TOP);//lame solution for background champions image
        backItem = null;
        textAlign = 3;
        // textAlign 3 with x 0 centres the text across the banner width.
        drawText(imageGraphics, getText(0), 0, (bannerImage.getHeight() >> 1) - 9, bannerImage.getWidth(), bannerImage.getHeight(), -1);
        speedImage = loadImage("speed.png");
        semaphoreImage = loadImage("semafor.png");
        cupImage = loadImage("cup.png");
        grassImage = loadImage("grass.png");
        pitImage = loadImage("pit.png");
    }

    /**
     * Drops every race image so they can be garbage-collected while the menus are shown.
     */
    public static void releaseRaceImages() {
        skyImage = null;
        scrollStripImage = null;
        speedImage = null;
        semaphoreImage = null;
        bannerImage = null;
        cupImage = null;
        grassImage = null;
        pitImage = null;

    }

    /**
     * Switches between normal racing and the pit-stop animation. Drawing is stopped while images
     * are swapped, and the frame loop is restarted at the end.
     */
    public void togglePitStop() {
        canDraw = false;
        // Waits for any paint in progress to finish before the images it uses are replaced.
        while (paintLocked) {
        }
        // Leaving the pit: the pit frames are freed, race images are rebuilt, and the fuel is
        // refilled to 3000 with speed at zero.
        if (inPitStop) {

            pitPaused = true;
            pitAnimImage = null;
            pitAnimFrameImage = null;
            loadRaceImages();
            fuel = 3000;
            RaceState.throttleMax = 87;
            RaceState.throttle = 0;
            inPitStop = false;
            stopMusic();
            pitPaused = false;

        } else {

            inPitStop = true;
            pitPaused = true;
            pitAnimFrameImage = loadImage("pitanim.png");
            pitAnimImage = loadImage("pitanim1.png");
            pitStartTime = System.currentTimeMillis();
            // nextInt() % 5000 lies between -4999 and 4999. After the sign is flipped it lies
            // between 0 and 4999.
            int randomTime = EnemyManager.random.nextInt() % 5000;
            if (randomTime < 0) {
                randomTime = -randomTime;
            }
            // The pit stop lasts 7 to about 12 seconds. A drawn value of -2345 becomes 2345, so
            // the stop ends 9345 ms after it began.
            pitEndTime = pitStartTime + 7000 + randomTime;
            pitAnimFrame = 0;
            pitMusicPlayed = false;
            pitPaused = false;
        }
        canDraw = true;
        // Needed because paint stops rescheduling itself while canDraw is false.
        display.callSerially(gameHost.screen);

    }

    /**
     * Loads the two logo-phase images and runs one frame to start the loop.
     */
    public void showIntro() {
        logoImage = loadImage("logo.png");

        introImage = loadImage("intro.png");

        canDraw = true;
        run();

    }

    /**
     * Settings are saved before drawing stops, so values changed in the options menu are kept.
     */
    public void shutdown() {
        //stop sound,save score
        stopMusic();
        loadOrSaveSettings(true);
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        canDraw = false;


    }

    /**
     * One tick of game logic. Drawing happens in paint, which queues this method again.
     */
    public void run() {
        if (showLogo) {
            // show logo while the record store is being filled
            saveRecord();
            // Logo phase ends only when both the timer has passed startDelay and every record
            // exists. A key press can shorten only the first condition.
            if (logoTimer > startDelay && storeSetupDone) {
                showLogo = false;
                logoImage = null;
                introImage = null;
                if (!initialized) {
                    initGame();
                    initialized = true;
                }

            }

        } else if (canDraw && !paused) {

            // Track and enemies are updated every unpaused tick, also in menus.
            track.update();
            enemies.update(keyState);
            if (!inMenu && !inPitStop) {
                doNothing();
            }

            // After 100 ticks without a letter key, the pending letter is added to the name. The
            // first letter of an empty name is upper-cased.
            if (enteringName) {
                nameCursorTick++;
                if (nameCursorTick > 100) {
                    if (!nameEntered) {
                        if (currentLetter != "_") {
                            if (playerName == "") {
                                playerName = playerName + currentLetter.toUpperCase();
                            } else {
                                playerName = playerName + currentLetter;
                            }
                        }
                        currentLetter = "_";
                        nameCursorTick = 0;
                        nameLetterIndex = 0;
                        nameEntered = true;

                        //close name entry
                        if (playerName.length() > 4) {
                            // Names are limited to five characters. Reaching that ends name entry.
                            enteringName = false;
                        }
                    }
                }
            }
        }
        // Always asks for a repaint, so paint runs and queues the next tick.
        this.repaint();
    }

    /**
     * Any release clears the whole bitmask, so releasing one of two held keys stops both.
     */
    public void keyReleased(int keyCode) {
        keyState = 1;
    }

    /**
     * Sets up a race. It frees the menu background, loads race images, starts the track and
     * enemies, and resets lights, fuel and finish state. isFrozen selects the solo level
     * and hides the position display.
     */
    public static void resetRound(boolean isFrozen, int difficulty) {
        stopMusic();
        lapInfoFrames = 0;
        showBestLap = false;
        showLapInfo = false;
        canDraw = false;
        countdownActive = true;
        inMenu = false;
        // Menu and race images are never held at the same time, which keeps memory use down.
        releaseMenuBackground();
        loadRaceImages();
        lapTimes = null;
        playerNames = null;
        RaceState.startRace();
        EnemyManager.frozen = isFrozen;
        EnemyManager.placeOnGrid(difficulty);
        // Laps are level plus one, so level 1 gives 2 laps and level 20 gives 21.
        if (isFrozen) {
            totalLaps = (byte) (soloLevel + 1);
        } else {
            totalLaps = (byte) (raceLevel + 1);
        }
        // 0 makes paint restart the start-light countdown on the next frame.
        lightStep = 0;
        canDraw = true;
        raceFinished = false;
        fuel = 3000;
        EnemyManager.explosionFrame = 4;
        EnemyManager.dying = false;
        RaceState.throttleMax = 87;
        EnemyManager.tilt = 4;

    }

    /**
     * Returns to the menus after a race or at start-up. It swaps images, records the result for
     * the mode that was played, and picks the right screen.
     */
    public static void enterMenu() {
        // Same wait as togglePitStop, so that paint does not draw race images being freed here.
        while (paintLocked) {
        }
        paused = false;
        positionImage = null;
        isFinalResult = false;
        canDraw = false;
        countdownActive = true;
        inPitStop = false;
        releaseRaceImages();
        RaceState.releaseImages();
        loadMenuBackground();
        inMenu = true;
        selectingTrack = false;
        // Qualifying shows the table built by EnemyManager.buildScoreTable. The result list
        // is scrolled to the returned row.
        if (isQualifying) {
            gridSlot = EnemyManager.buildScoreTable(RaceState.bestLapTime);
            selectedIndex = gridSlot;
        } else if (isRace) {
            scoreRank = insertScore(RaceState.bestLapTime, RaceState.currentTrack, playerName);
        }
        // Practice goes straight back to track selection with the last track selected.
        if (isPractice) {
            selectingTrack = true;
            setMenu(menuTracks);
            selectedIndex = RaceState.currentTrack;
        }
        stopMusic();
        playMusic((byte) 3);
        canDraw = true;
        // Restarts the frame loop, which paint stops while canDraw is false.
        display.callSerially(gameHost.screen);

    }

    /**
     * Maps device keys to menu actions or race controls.
     */
    public void keyPressed(int keyCode) {


        // Negative codes other than the two soft keys (-6 and -7) are device-specific, so they are
        // turned into game actions.
        if (keyCode != -6 && keyCode != -7 && keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        if (inMenu) {
            // During the logo, any key jumps the timer past startDelay. The logo still stays until
            // the record store is complete.
            if (showLogo) {
                logoTimer = 71;
            } else {
                handleKey(keyCode);
            }
        } else {
            // The race keys replace keyState rather than adding to it, so only the last key held
            // counts.
            switch (keyCode) {

                case -3:
                case Canvas.LEFT:
                case Canvas.KEY_NUM4:
                    keyState = 8;
                    break;

                case Canvas.UP:
                case Canvas.KEY_NUM2:
                    keyState = 2;
                    break;

                case Canvas.RIGHT:
                case Canvas.KEY_NUM6:
                    keyState = 16;
                    break;

                case Canvas.DOWN:
                case Canvas.KEY_NUM8:
                    keyState = 4;
                    break;


                // Corner keys set two directions at once, for example 7 gives 12, which is left
                // plus down.
                case Canvas.KEY_NUM7:
                    keyState = 12;
                    break;

                case Canvas.KEY_NUM9:
                    keyState = 20;
                    break;

                case Canvas.KEY_NUM1:
                    keyState = 10;
                    break;

                case Canvas.KEY_NUM3:
                    keyState = 18;
                    break;

                // The right soft key leaves the race at once. The result for the current mode is
                // recorded in enterMenu.
                case -7:
                    enterMenu();
                    break;
                // Enters the pit only when the race allows it and no pit stop is already
                // running.
                case Canvas.FIRE:
                case 20:
                case Canvas.KEY_NUM5:
                    if (canEnterPit && !inPitStop) {
                        //start the pit stop animation
                        togglePitStop();
                    }
                    break;

                // The '*' key toggles the track map.
                case Canvas.KEY_STAR:
                    showMap = !showMap;
                    break;
                // The left soft key toggles pause.
                case -6:
                    if (!paused) {
                        pauseRace();
                    } else {
                        resumeRace();
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the sky, the scrolling scenery strip, the grass, and the speed and time bars that go
     * with them.
     */
    private void drawScenery(Graphics graphics) {
        graphics.drawImage(skyImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        if (RaceState.throttle > 0 && !paused) {
            // The scenery moves by a quarter of the lean, and only while the car is moving and the
            // game is not paused.
            scrollOffset -= RaceState.currentLean / 4;
        }
        // Keeps the offset strictly between -screenWidth and screenWidth, so one extra copy always
        // fills the gap.
        scrollOffset %= screenWidth;
        graphics.setClip(scrollOffset, sceneryTopY, screenWidth, sceneryHeight);
        graphics.drawImage(scrollStripImage, scrollOffset, sceneryTopY,
                Graphics.LEFT | Graphics.TOP);
        // With a width of 176 and an offset of -50, the first copy covers x 0 to 125 and the
        // second copy starts at 126.
        if (scrollOffset < 0) {
            //draw another scroller
            int pixFrom = screenWidth + scrollOffset;
            graphics.setClip(pixFrom, sceneryTopY,
                    screenWidth, sceneryHeight);
            graphics.drawImage(scrollStripImage, pixFrom, sceneryTopY,
                    Graphics.LEFT | Graphics.TOP);
        } else {
            // With an offset of 30, the second copy is drawn at -146 and clipped to x 0 to 29,
            // which fills the gap on the left.
            int pixFrom = screenWidth - scrollOffset;
            graphics.setClip(0, sceneryTopY, scrollOffset, sceneryHeight);
            graphics.drawImage(scrollStripImage, -pixFrom, sceneryTopY,
                    Graphics.LEFT | Graphics.TOP);
        }

        //draw grass'n'all
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(grassImage, 0, RaceState.horizonY,
                Graphics.LEFT | Graphics.TOP);
        // Bar height is throttle*38/87, so 43 gives 18 pixels. The clip reveals that much
        // of the bar image from the bottom up.
        int speedHeight = ((RaceState.throttle * speedBarFullHeight) / 87);
        graphics.setClip(barX, speedBarBaseY - speedHeight, barWidth, speedHeight);
        graphics.drawImage(speedImage, barX, speedBarBaseY - speedBarFullHeight, Graphics.LEFT | Graphics.TOP);
        // A full tank of 3000 gives 3000/30*38/100 = 38 pixels, and 1500 gives 19.
        int timeLeftBar = fuel / 30 * speedBarFullHeight / 100;
        graphics.setClip(5, speedBarBaseY - timeLeftBar, barWidth, timeLeftBar);
        graphics.drawImage(speedImage, -5, 6, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Draws the screen for the current mode (logo, menus, pit stop or race) and ends by queueing
     * run() for the next tick.
     */
    public void paint(Graphics graphics) {
        // When canDraw is false, nothing is drawn and no next frame is queued. The loop stays
        // stopped until some code calls callSerially again.
        if (canDraw) {

            graphics.setFont(smallFont);
            paintLocked = true;
            if (inMenu) {
                if (showLogo) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    try {
                        // The logo is shown for the first 30 frames, then the intro image.
                        if (logoTimer > 30) {
                            introTextShown = true;
                            if (introImage != null) {
                                graphics.drawImage(introImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                            }
                        } else {
                            if (logoImage != null) {
                                graphics.drawImage(logoImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        if (!introTextShown) {
                            graphics.setColor(0x888888);
                        }

                        if (statusText != null) {
                            graphics.drawString(statusText, 5, 180, Graphics.LEFT | Graphics.TOP);
                        }
                    } catch (Exception ex) {
                    }
                    // The logo timer counts paints, so the logo delay depends on the frame rate.
                    logoTimer++;

                    // The logo branch schedules its own next frame and releases the lock before
                    // leaving.
                    paintLocked = false;
                    display.callSerially(this);
                } else {

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(menuBackgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                    // Championship results. There is one row per track: its position, the points
                    // for that position, or text 58 when time ran out. Rows are 15 pixels apart,
                    // clipped to the area below the header, and scrolled by listScrollY.
                    if (showResultsTable) {/*championship results table*/
                        textAlign = 1;
                        drawText(graphics, getText(55), 17, 40, screenWidth, screenHeight, -1);
                        drawText(graphics, getText(56), 100, 40, screenWidth, screenHeight, -1);
                        drawText(graphics, getText(57), 135, 40, screenWidth, screenHeight, -1);

                        graphics.setColor(0, 200, 200);
                        graphics.drawLine(12, 60, screenWidth - 12, 60);
                        graphics.setClip(0, 65, screenWidth, 112);
                        int totalPoints = 0;
                        int drawLine = 0;
                        // Tracks never raced (-1) show only the track name and add no points.
                        for (byte txt = 0; txt < lapTimes.length; txt++) {
                            textAlign = 1;
                            drawLine = 65 + (txt * 15) + 1 + listScrollY;
                            drawText(graphics, RaceState.countryNames[txt], 17, drawLine, screenWidth, screenHeight, -1);
                            if (lapTimes[txt] != -1) {
                                textAlign = 2;
                                // 11 marks a race that ran out of time, and it is worth 0 points.
                                if (lapTimes[txt] != 11) {
                                    drawText(graphics, ((byte) lapTimes[txt]) + " ", 100, drawLine, 14, screenHeight, -1);
                                    drawText(graphics, "" + pointsTable[(byte) lapTimes[txt]], 130, drawLine, 14, screenHeight, -1);
                                } else {
                                    drawText(graphics, getText(58), 110, drawLine, 25, screenHeight, -1);
                                }
                                totalPoints += (pointsTable[(byte) lapTimes[txt]]);
                            }
                            graphics.drawLine(90, drawLine + 16, 160, drawLine + 16);
                        }
                        //vse todel (celotna tabela)
                        textAlign = 2;
                        // The total follows the last row drawn, so it moves with the scrolled
                        // list.
                        drawText(graphics, getText(57) + ":" + totalPoints, 62, drawLine + 12, 80, screenHeight, -1);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        textAlign = 1;
                        drawText(graphics, getText(14), 10, 202, 60, screenHeight - 202, -1);
                    } else if (showAbout) {/*here we draw the about info*/
                        textAlign = 3;
                        drawText(graphics, "MobileGP ver 1.2", 0, 42, screenWidth, screenHeight, -1);
                        drawText(graphics, "(c)2004 Example Studio", 0, 60, screenWidth, screenHeight, -1);
                        drawText(graphics, "web:", 0, 85, screenWidth, screenHeight, -1);
                        drawText(graphics, "GAMES.STUDIO.EXAMPLE", 0, 95, screenWidth, screenHeight, -1);
                        drawText(graphics, "email:", 0, 120, screenWidth, screenHeight, -1);
                        drawText(graphics, "GAMES@STUDIO.EXAMPLE", 0, 130, screenWidth, screenHeight, -1);
                        drawText(graphics, getText(14), 0, 202, 60, screenHeight - 202, -1);

                    } else if (showHelp) {/*here we draw the key legend*/
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        int offsetX = 30;
                        textAlign = 1;
                        drawText(graphics, "1      2      3", 17 + offsetX, 65, screenWidth, screenHeight, -1);
                        drawText(graphics, "4              6", 17 + offsetX, 85, screenWidth, screenHeight, -1);
                        drawText(graphics, "7      8      9", 17 + offsetX, 105, screenWidth, screenHeight, -1);

                        drawText(graphics, getText(49), 85 + offsetX, 65, screenWidth - 20, screenHeight, -1);
                        drawText(graphics, getText(50), 85 + offsetX, 105, screenWidth - 20, screenHeight, -1);

                        textAlign = 1;
                        drawText(graphics, getText(51), 12 + offsetX, 43, 100, screenHeight, -1);
                        drawText(graphics, getText(52), 55 + offsetX, 43, 100, screenHeight, -1);
                        drawText(graphics, getText(53), 40 + offsetX, 125, 100, screenHeight, -1);
                        textAlign = 3;
                        drawText(graphics, getText(14), 0, 202, 50, screenHeight - 202, -1);

                        graphics.setColor(100, 100, 200);
                        graphics.drawLine(17 + offsetX, 84, 90 + offsetX, 84);
                        graphics.drawLine(17 + offsetX, 104, 90 + offsetX, 104);
                        graphics.drawLine(33 + offsetX, 64, 33 + offsetX, 118);
                        graphics.drawLine(53 + offsetX, 64, 53 + offsetX, 118);
                    } else {
                        // Normal menu list. It shows up to nine items from y 50, moves down and
                        // shows six items when a track map or a score header is shown.
                        int offsetAmount = 50;
                        byte menuStartingItem = 0;
                        byte amtOfMenuWeCanDisplay = (byte) Math.min(currentMenu.length, 9);
                        if (selectingTrack) {
                            offsetAmount += menuLineHeight + 2;
                            amtOfMenuWeCanDisplay = 6;
                        }
                        if (isQualifying || isFinalResult) {
                            offsetAmount += 16;
                            amtOfMenuWeCanDisplay = 6;
                        }
                        // Scrolls so that the selected item is the last visible row. With six rows
                        // and selectedIndex 8, rows 3 to 8 are shown.
                        if (selectedIndex >= amtOfMenuWeCanDisplay) {
                            menuStartingItem = (byte) (selectedIndex - amtOfMenuWeCanDisplay + 1);
                        }
                        // In championship the track is not chosen. The first track with position -1
                        // is forced, or 15 if tracks 0 to 14 are all raced.
                        if (isChampionship && selectingTrack) { //can't select anything when championship is on..
                            amtOfMenuWeCanDisplay = 1;
                            offsetAmount = 97;
                            byte i;
                            for (i = 0; i < lapTimes.length - 1; i++) {
                                if (lapTimes[i] == -1) {
                                    break;
                                }
                            }
                            menuStartingItem = i;
                            selectedIndex = i;

                        }

                        int drawPosition = 0;

                        textAlign = 3;
                        for (byte f = 0; f < amtOfMenuWeCanDisplay; f++) {
                            byte currentItem = (byte) (f + menuStartingItem);
                            drawPosition = offsetAmount;
                            boolean isCurrentlySelecting = false;
                            // Track-selection rows also show a map of the selected track. The map
                            // is rebuilt only when the selection changed or no map exists.
                            if (selectingTrack) {
                                // A failed load leaves miniMap null. Drawing it then throws, which
                                // is caught, so the row text still appears.
                                if (RaceState.currentTrack != selectedIndex || isChampionship || RaceState.miniMap == null) {
                                    RaceState.currentTrack = selectedIndex;

                                    try {
                                        RaceState.loadSegments(selectedIndex);
                                        RaceState.buildMiniMap();
                                    } catch (Exception e) {
                                        RaceState.miniMap = null;
                                    }
                                }
                                try {
                                    int drawTrackMapY = 38;
                                    if (isChampionship) {
                                        drawTrackMapY = 40;

                                    }
                                    int centerMapX = 70;
                                    graphics.drawImage(RaceState.miniMap, centerMapX, drawTrackMapY, Graphics.LEFT | Graphics.TOP);
                                } catch (Exception ex) {
                                }
                                gridSlot = 9;
                                drawText(graphics, RaceState.countryNames[currentItem], 0, drawPosition, screenWidth, screenHeight, -1);
                            } else if (!isQualifying && !isFinalResult) {
                                // Result screen after a race that counts for a score table. Text
                                // 45 is used when the race was finished, text 46 when it was not.
                                // It then shows the best lap and the name prompt.
                                if (isRace) { //result of the finished race
                                    drawingScores = true;
                                    textAlign = 3;
                                    if (raceFinished) {
                                        drawText(graphics, getText(45), 0, 80, screenWidth, 30, -1);
                                    } else {
                                        // An unfinished race is ranked 9 before the position text
                                        // is built.
                                        EnemyManager.playerPlace = 9;
                                        drawText(graphics, getText(46), 0, 80, screenWidth, 30, -1);
                                    }
                                    drawText(graphics, getText(44) + ":" + formatTime(RaceState.bestLapTime), 0, 97, screenWidth, 30, -1);
                                    if (isChampionship) {
                                        drawText(graphics, getText(48), 0, 126, screenWidth, 30, -1);
                                        drawText(graphics, getText(37), 0, 143, screenWidth, 30, -1);
                                    } else {
                                        drawText(graphics, getText(37), 0, 126, screenWidth, 30, -1);
                                    }
                                    textAlign = 1;
                                    if (!enteringName) {
                                        drawText(graphics, getText(47), 0, 202, screenWidth, screenHeight - 202, -1);
                                    }
                                    // Suppresses the empty-table message text 40 for this frame.
                                    hasRecords = true;
                                } else {
                                    drawText(graphics, getText(currentMenu[currentItem]), 0, drawPosition, screenWidth, screenHeight, -1);
                                }
                            } else { //you get to see all higscorers
                                // High-score rows start at listOffset. Slots still holding 999999
                                // are empty, and only their cursor is drawn.
                                byte itemInQuestion = (byte) (f + listOffset);
                                textAlign = 1;
                                graphics.setFont(textFont);
                                drawingScores = true;
                                if (lapTimes[itemInQuestion] != 999999) {
                                    hasRecords = true;
                                    String nameAndScore;
                                    // Point totals are stored negated, so that insertScore's
                                    // smaller-is-better order also ranks points. A total of 52 is
                                    // stored as -52 and shown as 52.
                                    if (showPoints) {
                                        nameAndScore = Integer.toString((int) -lapTimes[itemInQuestion]);
                                    } else {
                                        nameAndScore = formatTime(lapTimes[itemInQuestion]);
                                    }
                                    drawText(graphics, (itemInQuestion + 1) + "." + playerNames[itemInQuestion],
                                            20, drawPosition, screenWidth - 30, screenHeight, -1);
                                    textAlign = 1;
                                    drawText(graphics, nameAndScore, 110, drawPosition, screenWidth, screenHeight, -1);
                                }
                                if (itemInQuestion == selectedIndex && !isFinalResult) {
                                    isCurrentlySelecting = true;
                                }
                            }
                            // Plain menus put a marker at both screen edges on the selected row.
                            // Score lists put a single marker on the left.
                            if ((currentItem == selectedIndex && !isQualifying && !isRace && !isFinalResult) || isCurrentlySelecting) {
                                int drawCursorX = 0;
                                int drawCursorY = 0;

                                // Score rows put the marker one line higher than plain menu rows.
                                drawCursorY = isCurrentlySelecting ? drawPosition + 7 - (menuLineHeight + 1) : drawPosition + 1;
                                graphics.setClip(drawCursorX, drawCursorY + 4, markerHeight, markerHeight);
                                graphics.drawImage(imageIcon, drawCursorX - 10, drawCursorY - 10, Graphics.LEFT | Graphics.TOP);
                                if (!isQualifying && !isRace) {
                                    graphics.setClip(screenWidth - markerHeight, drawCursorY + 4, markerHeight, markerHeight);
                                    graphics.drawImage(imageIcon, screenWidth - markerHeight - markerHeight - 10, drawCursorY - 10, Graphics.LEFT | Graphics.TOP);
                                }
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                            }
                            offsetAmount += menuLineHeight;
                        }



                        // Plain menus show text 28 at the bottom left and a soft-key label at the
                        // bottom right: text 14 in submenus, text 9 in the main menu.
                        if (!isQualifying && !isRace && !isFinalResult && !enteringName) {
                            textAlign = 1;
                            drawText(graphics, getText(28), 4, 202, screenWidth - 11, screenHeight - 202, -1);

                            //softkeys
                            if (currentMenu != menuMain) {
                                textAlign = 2;
                                drawText(graphics, getText(14), 0, 202, screenWidth, screenHeight - 202, -1);
                            } else {
                                textAlign = 2;
                                drawText(graphics, getText(9), 0, 202, screenWidth, screenHeight - 202, -1);
                            }

                        } else {
                            // List and result screens share one bottom label and a header that
                            // depends on the list type.
                            textAlign = 2;
                            drawText(graphics, getText(21), 0, 202, screenWidth, screenHeight - 202, -1);
                            if (drawingScores) {
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                textAlign = 3;
                                String message = null;
                                if (isQualifying || isFinalResult) {
                                    message = getText(35);
                                } else {
                                    message = getText(38);
                                }
                                if (showPoints) {
                                    message = getText(43);
                                }
                                drawText(graphics, message, 0, 40, screenWidth, screenHeight, -1);

                            }
                            // hasRecords is set while rows are drawn. If no row had data, text 40
                            // is shown instead.
                            if (!hasRecords && !enteringName) {
                                textAlign = 3;
                                drawText(graphics, getText(40), 0, 90, screenWidth, screenHeight, -1);
                            }
                        }
                    }
                    // Cleared every frame, so that the header test starts fresh on the next frame.
                    drawingScores = false;
                }
                // Menus wait 20 ms a frame, where the race waits 100 ms. Counted frames then last
                // as on a phone: name entry commits a letter after 2 s, the podium shows for 2 s.
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
                display.callSerially(this);
            } else {
                // Pit stop: the car sprite slides in, the elapsed pit time is shown with the digit
                // strip, and the stop ends on its own after the random end time.
                if (inPitStop) {
                    if (!pitPaused) {
                        RaceState.throttle = 0;
                        int offsetX = 0;
                        // pitAnimFrame grows by 2 per frame, so the sprite moves 2 pixels left per
                        // frame and stops after 25 pixels. Music 4 is requested once at that
                        // point.
                        if (pitAnimFrame > 25) {
                            if (!pitMusicPlayed) {
                                pitMusicPlayed = true;
                                playMusic((byte) 4);
                            }
                            offsetX = 25;
                        } else {
                            offsetX = pitAnimFrame;
                        }
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(pitAnimFrameImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                        graphics.drawImage(pitAnimImage, screenWidth - 15 - pitAnimImage.getWidth() - offsetX, 105, Graphics.LEFT | Graphics.TOP);
                        pitAnimFrame++;
                        pitAnimFrame++;
                        //draw the race again on bottom
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        // The track map is drawn 15 pixels right of its race position.
                        graphics.drawImage(RaceState.miniMap, RaceState.mapX + 15, RaceState.mapY, Graphics.LEFT | Graphics.TOP);
                        enemies.drawTrack(graphics, RaceState.mapX + 15, RaceState.mapY);
                        ///time
                        long tt = System.currentTimeMillis() - pitStartTime;
                        // Elapsed pit time stops at pitEndTime, and the music stops from then on.
                        if (System.currentTimeMillis() > pitEndTime) {
                            tt = pitEndTime - pitStartTime;
                            stopMusic();
                        }

                        // Only seconds and milliseconds are shown. 9345 ms shows as 9, 3, 4, and
                        // the tens-of-seconds digit is left out when it is 0.
                        clock.setTime(new Date(tt));
                        int nums = clock.get(Calendar.SECOND);
                        nums /= 10;
                        if (nums > 0) {
                            graphics.setClip(30 - 2, 13 + 2, digitSize, digitSize);
                            graphics.drawImage(numbersImage, 30 - 2 - (nums * digitSize), 13 + 2, Graphics.LEFT | Graphics.TOP);
                        }
                        nums = clock.get(Calendar.SECOND);
                        nums %= 10;
                        graphics.setClip(40 - 2, 13 + 2, digitSize, digitSize);
                        graphics.drawImage(numbersImage, 40 - 2 - (nums * digitSize), 13 + 2, Graphics.LEFT | Graphics.TOP);
                        nums = clock.get(Calendar.MILLISECOND);
                        graphics.setClip(55 - 2, 13 + 2, digitSize, digitSize);
                        graphics.drawImage(numbersImage, 55 - 2 - ((nums / 100) * digitSize), 13 + 2, Graphics.LEFT | Graphics.TOP);
                        graphics.setClip(65 - 2, 13 + 2, digitSize, digitSize);
                        graphics.drawImage(numbersImage, 65 - 2 - ((nums / 10) % 10 * digitSize), 13 + 2, Graphics.LEFT | Graphics.TOP);
                        // The position indicator shows only in races that are not frozen.
                        // playerPlace selects a 20-pixel cell of positionImage.
                        if (!EnemyManager.frozen) { // draw position stuff
                            graphics.setClip(3, 16, 20, 20);
                            graphics.drawImage(positionImage, 3 - EnemyManager.playerPlace * 20, 16, Graphics.LEFT | Graphics.TOP);
                        }



                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0, 0, 0);


                        graphics.drawRect(49, 13 + 2 + 8, 2, 2);

                        // The pit stop ends after at least 25 frames and 1 s past the end time.
                        // The lock is released first because togglePitStop waits for it.
                        if (pitAnimFrame > 50 && System.currentTimeMillis() > pitEndTime + 1000) //after its finished exit the animations and recover
                        {
                            paintLocked = false;
                            togglePitStop();
                        }


                    }
                } else {

                    // Normal race frame: scenery, road, enemies, car, position, finish banner, lap
                    // and time digits, start lights, and the pit and pause indicators.
                    drawScenery(graphics);

                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    track.drawRoad(graphics);
                    enemies.drawEnemies(graphics, RaceState.totalDistance, RaceState.currentLean);
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    //draw the track map
                    if (showMap) {
                        // The '*' key hides only the track map.
                        graphics.drawImage(RaceState.miniMap, RaceState.mapX, RaceState.mapY, Graphics.LEFT | Graphics.TOP);
                        enemies.drawTrack(graphics, RaceState.mapX, RaceState.mapY);
                    }
                    //draw position
                    if (!EnemyManager.frozen) {
                        graphics.setClip(20, 20, 20, 20);
                        graphics.drawImage(positionImage, 20 - EnemyManager.playerPlace * 20, 20, Graphics.LEFT | Graphics.TOP);
                    }

                    //hud stuff
                    if (RaceState.lapCount >= totalLaps && !isPractice) {
                        // Reaching the lap count marks the race finished and shows the banner. In
                        // practice it is never shown.
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(bannerImage, 0, 40, Graphics.LEFT | Graphics.TOP);
                        // Places 1 to 3 show a cup at both ends of the banner. The cup frame is
                        // 17*(playerPlace-1), so second place shifts by 17.
                        if (EnemyManager.playerPlace < 4) {
                            graphics.setClip(2, 42, 17, 26);
                            graphics.drawImage(cupImage, 2 - 17 * (EnemyManager.playerPlace - 1), 42, Graphics.LEFT | Graphics.TOP);
                            graphics.setClip(bannerImage.getWidth() - 2 - 17, 42, 17, 26);
                            graphics.drawImage(cupImage, bannerImage.getWidth() - 2 - 17 - 17 * (EnemyManager.playerPlace - 1), 42, Graphics.LEFT | Graphics.TOP);
                        }

                        raceFinished = true;
                    }

                    //lap info
                    if (!raceFinished) {
                        // Race time comes from RaceState's clock. It stops being refreshed once
                        // the race is finished, so the last value stays shown.
                        elapsedTime = RaceState.now - RaceState.startTime;
                        if (showBestLap) {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            textAlign = 3;
                            drawText(graphics, getText(44), 0, 50, bannerImage.getWidth(), 30, -1);
                        }
                        // For 30 frames after a lap, the best lap replaces the running time and
                        // the lap count is shown as current/(totalLaps-1). Practice shows only the
                        // current count.
                        if (showLapInfo) {

                            elapsedTime = RaceState.bestLapTime;

                            int lapDigitX = 32;
                            if (RaceState.lapCount > 9) {
                                graphics.setClip(lapDigitX, 20, digitSize, digitSize);
                                graphics.drawImage(numbersImage, lapDigitX - ((RaceState.lapCount / 10) * digitSize), 20, Graphics.LEFT | Graphics.TOP);
                            }
                            lapDigitX += digitSize;
                            graphics.setClip(lapDigitX, 20, digitSize, digitSize);
                            graphics.drawImage(numbersImage, lapDigitX - ((RaceState.lapCount) % 10 * digitSize), 20, Graphics.LEFT | Graphics.TOP);
                            if (!isPractice) {
                                lapDigitX += (1 + 1 + digitSize);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setColor(0, 0, 0);
                                graphics.drawLine(lapDigitX + 2, 20 - 2, lapDigitX + 0, 20 + digitSize + 2);
                                lapDigitX++;
                                graphics.drawLine(lapDigitX + 2, 20 - 2, lapDigitX + 0, 20 + digitSize + 2);
                                byte amountLeft = (byte) (totalLaps - 1);
                                lapDigitX += (2 + 1 + 1);
                                if (amountLeft > 9) {
                                    graphics.setClip(lapDigitX, 20, digitSize, digitSize);
                                    graphics.drawImage(numbersImage, lapDigitX - ((amountLeft / 10) * digitSize), 20, Graphics.LEFT | Graphics.TOP);
                                    lapDigitX += digitSize;
                                    graphics.setClip(lapDigitX, 20, digitSize, digitSize);
                                    graphics.drawImage(numbersImage, lapDigitX - ((amountLeft % 10) * digitSize), 20, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    graphics.setClip(lapDigitX, 20, digitSize, digitSize);
                                    graphics.drawImage(numbersImage, lapDigitX - (amountLeft * digitSize), 20, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                            // Counts lap-info frames. Past 30, the lap info and the best-lap label
                            // turn off.
                            lapInfoFrames++;
                            if (lapInfoFrames > 30) {//end the lap info
                                lapInfoFrames = 0;
                                showBestLap = false;
                                showLapInfo = false;
                            }
                        }
                    }
                    // Time as mm ss and two millisecond digits. 83456 ms gives 0 1, 2 3, 4 5, and
                    // a finished race adds the units digit 6.
                    clock.setTime(new Date(elapsedTime));
                    int nums = clock.get(Calendar.MINUTE);

                    graphics.setClip(26, timeY, digitSize, digitSize);
                    graphics.drawImage(numbersImage, 26 - ((nums / 10) * digitSize), timeY, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(37, timeY, digitSize, digitSize); // minute number
                    graphics.drawImage(numbersImage, 37 - ((nums % 10) * digitSize), timeY, Graphics.LEFT | Graphics.TOP);

                    //now seconds
                    nums = clock.get(Calendar.SECOND);
                    graphics.setClip(56, timeY, digitSize, digitSize); //3rd number
                    graphics.drawImage(numbersImage, 56 - ((nums / 10) * digitSize), timeY, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(67, timeY, digitSize, digitSize); // 4thnumber
                    graphics.drawImage(numbersImage, 67 - ((nums % 10) * digitSize), timeY, Graphics.LEFT | Graphics.TOP);
                    //lastly milliseconds
                    nums = clock.get(Calendar.MILLISECOND);
                    graphics.setClip(81, timeY, digitSize, digitSize); //5ththnumber
                    graphics.drawImage(numbersImage, 81 - ((nums / 100) * digitSize), timeY, Graphics.LEFT | Graphics.TOP);
                    graphics.setClip(93, timeY, digitSize, digitSize); //6thnumber
                    graphics.drawImage(numbersImage, 93 - ((nums / 10) % 10 * digitSize), timeY, Graphics.LEFT | Graphics.TOP);
                    if (raceFinished) {
                        graphics.setClip(105, timeY, digitSize, digitSize); //7thnumber
                        graphics.drawImage(numbersImage, 105 - ((nums) % 10 * digitSize), timeY, Graphics.LEFT | Graphics.TOP);


                    }

                    //update and draw the start lights
                    if (countdownActive) {
                        // Step 0 only records the start time. After that a new step comes every
                        // lightInterval ms.
                        if (lightStep == 0) {
                            lightTimer = System.currentTimeMillis();
                            lightStep++;
                        }//initialize
                        long sysDiff = System.currentTimeMillis();
                        // While paused, the timer is pushed forward every frame, so the lights
                        // hold.
                        if (paused) {
                            lightTimer = sysDiff;//recal timer
                        }
                        if (lightTimer + lightInterval < sysDiff) {
                            lightStep++;
                            lightTimer = sysDiff;
                            // Step 6 plays the start sound and the next step ends the countdown.
                            // The race clocks are reset then, so race time starts when the lights
                            // go out.
                            if (lightStep > 6) {
                                countdownActive = false;
                                RaceState.resetTimers();
                            } else if (lightStep >= 6) {
                                playMusic(countdownSound);
                            }
                        }
                        // Lamp i is drawn lit when i < lightStep-1, using the frame one lightWidth
                        // to the left. At step 3, lamps 0 and 1 are lit.
                        for (int i = 0; i < 5; i++) {
                            graphics.setClip(50 + (i * lightWidth), 60, lightWidth, lightHeight);
                            if (i < lightStep - 1) {
                                graphics.drawImage(semaphoreImage, 50 + (i * lightWidth) - lightWidth, 60, Graphics.LEFT | Graphics.TOP);
                            } else {
                                graphics.drawImage(semaphoreImage, 50 + (i * lightWidth), 60, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                    // Pit indicator that moves up and down by one pixel each frame while the pit
                    // may be entered.
                    if (canEnterPit) {
                        blinkState = !blinkState;
                        int pitY = blinkState ? 1 : 0; //blink animation
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.drawImage(pitImage, screenWidth - pitImage.getWidth(), 50 + pitY, Graphics.LEFT | Graphics.TOP);
                    }
                    if (paused) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        textAlign = 3;
                        drawText(graphics, getText(59), 0, 50, bannerImage.getWidth(), 30, -1);
                    }
                }
                // The lock is released before the 100 ms sleep, which limits the race to about ten
                // frames a second.
                paintLocked = false;
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                display.callSerially(this);
            }
        }
    }

    /**
     * menuLoaded gates handleKey, so keys are ignored until the menu image is in place.
     */
    public static void loadMenuBackground() {
        menuBackgroundImage = loadImage("menu.png");
        menuLoaded = true;
    }

    public static void releaseMenuBackground() {
        menuBackgroundImage = null;
        menuLoaded = false;
    }

    /* called on user input*/
    public void handleKey(int key) {

        // Menu key handling. Name entry is handled first, then navigation, select and back.
        if (!menuLoaded) {
            return;
        }
        // Name entry ends on either soft key or once the name is longer than four characters. The
        // pending letter is added and short names are padded to four characters.
        if (enteringName) {
            if (key == -7 || key == -6 || playerName.length() > 4) {
                enteringName = false;
                if (currentLetter != "_") {
                    if (playerName == "") {
                        playerName = playerName + currentLetter.toUpperCase();
                    } else {
                        playerName = playerName + currentLetter;
                    }
                }
                while (playerName.length() < 4) {
                    playerName = playerName + " ";
                }

                currentLetter = "_";
                nameLetterIndex = 0;
                nameEntered = true;
                lastKeyDigit = -1;
                return;
            }
            // Only the codes for '2' to '9' enter letters. Subtracting the code of '2' gives the
            // keyLetters row.
            if (key > Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9) {
                nameCursorTick = 0;
                nameEntered = false;
                key -= Canvas.KEY_NUM2;
                // A different key commits the previous letter and restarts letter cycling on the
                // new row.
                if (key != lastKeyDigit) { //we pressed different key
                    /*finish last charater by adding to name*/
                    if (currentLetter != "_") {
                        if (playerName.length() < 5) {
                            if (playerName == "") {
                                playerName = playerName + currentLetter.toUpperCase();
                            } else {
                                playerName = playerName + currentLetter;
                            }
                        }
                    }
                    // Once the name reaches five characters, entry ends without showing the new
                    // letter.
                    if (playerName.length() > 4) {
                        currentLetter = "_";
                        enteringName = false;
                        lastKeyDigit = -1;
                        return;
                    } else {
                        currentLetter = "_";
                    }
                    nameLetterIndex = 0;

                }
                // Repeated presses cycle the row. Pressing 2 three times gives a, b, c, and the
                // fourth press wraps back to a.
                currentLetter = String.valueOf(keyLetters[key][nameLetterIndex]);
                nameLetterIndex = (byte) ((nameLetterIndex + 1) % keyLetters[key].length);
                System.out.println("nCounter :" + nameLetterIndex);
                lastKeyDigit = key;
            }
            return;
        }

        // Up and down are locked during championship track selection, because the track is forced
        // there.
        switch (key) {
            case Canvas.KEY_NUM2:
            case Canvas.UP:
                if (isChampionship && selectingTrack) {
                    return;
                }
                moveSelectionUp();
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (isChampionship && selectingTrack) {
                    return;
                }
                moveSelectionDown();
                break;

            case -6:
            case Canvas.KEY_NUM5:
            case Canvas.FIRE:
                // On the race result screen, select starts name entry, with an empty name.
                if (isRace) {
                    playerName = "";
                    enteringName = true;

                } else {
                    confirmSelection();
                }
                break;

            // On result and list screens, the back key acts like select, so those screens close
            // through confirmSelection.
            case -7:
                if (isQualifying || isRace || isFinalResult) {
                    confirmSelection();
                } else {
                    goBack();
                }
                break;
        }
    }

    /**
     * Scrolls a score list, scrolls the results table by 16 pixels up to 0, or moves the menu
     * selection up with wrap-around.
     */
    public void moveSelectionUp() {
        if (isQualifying || isRace || isFinalResult) {
            if (listOffset > 0) {
                listOffset--;
            }
        } else if (showResultsTable) {

            if (listScrollY < 0) {
                listScrollY += 16;
            }
        } else {
            // Java's % keeps the sign, so 0-1 gives -1, which wraps to the last item.
            selectedIndex = (byte) ((selectedIndex - 1) % currentMenu.length);

            if (selectedIndex < 0) {
                selectedIndex = (byte) (currentMenu.length - 1);
            }
        }
    }

    /**
     * Scrolls the list down, scrolls the results table by 16 pixels down to -144, or moves the
     * menu selection down with wrap-around.
     */
    public void moveSelectionDown() {
        if (isQualifying || isRace || isFinalResult) {
            // With six names the offset stays at 0. A 16-entry list allows an offset of up to 10.
            if (listOffset < playerNames.length - 9 + 3) {
                listOffset++;
            }
        } else if (showResultsTable) {
            if (listScrollY > -140) {
                listScrollY -= 16;
            }
        } else {
            selectedIndex = (byte) ((selectedIndex + 1) % currentMenu.length);
        }
    }

    /**
     * Back navigation. Submenus and track selection return to the main menu, the race-mode
     * menu returns to track selection, and the plain main menu quits.
     */
    public void goBack() {
        if (currentMenu == menuOptions || selectingTrack || currentMenu == menuChampionship || currentMenu == menuRecords) {
            isQualifying = false;
            isRace = false;
            selectingTrack = false;
            isPractice = false;
            if (currentMenu == menuOptions) {
                // Leaving the options menu saves the settings.
                loadOrSaveSettings(true);
            }
            setMenu(menuMain);
        } else if (currentMenu == menuRaceModes) {
            // Going back from the race-mode menu reopens track selection. In championship the
            // results are loaded first, so the next unraced track is forced.
            isQualifying = false;
            isRace = false;
            selectingTrack = true;
            setMenu(menuTracks);
            if (!isChampionship) {
                selectedIndex = RaceState.currentTrack;
            } else {
                // Loads the championship table into lapTimes, which paint reads to find the first
                // unraced track.
                loadOrSaveScores(false, 36);
            }
            RaceState.buildMiniMap();
        } else {
            // Overlays such as about and help are closed by confirmSelection, not here.
            if (currentMenu == menuMain && !showAbout && !showHelp) {
                gameHost.quit();
            }
        }

    }

    /**
     * Starts a new championship series: 16 unraced tracks are saved as table 36, then track
     * selection opens.
     */
    public void startNewGame() {
        lapTimes = new long[16];
        for (byte i = 0; i < 16; i++) {
            lapTimes[i] = -1;
        }
        // Assigned directly instead of through setMenu, so isChampionship stays set. Entry 1 of
        // menuMain is action 1, which opens track selection.
        currentMenu = menuMain;
        selectedIndex = 1;
        loadOrSaveScores(true, 36);
        confirmSelection();
    }

    /**
     * Select key. Open overlays and result screens are closed first. Otherwise the action code of
     * the selected entry is run.
     */
    public void confirmSelection() {
        if (showResultsTable) {
            showResultsTable = false;
            return;
        } else if (showConfirm) {
            showConfirm = false;
            showPoints = false;
            isFinalResult = false;
            isChampionship = false;
            currentMenu = menuMain;
            return;
        } else if (showAbout) {
            showAbout = false;
            return;
        } else if (showHelp) {
            showHelp = false;
            return;
        } else if (isQualifying) {
            isQualifying = false;
            setMenu(menuRaceModes);
            selectedIndex = 1;
            return;
        } else if (isRace) {
            // Race result: the best lap is inserted into this track's table, which is saved only
            // if it ranked.
            isRace = false;
            scoreRank = insertScore(RaceState.bestLapTime, RaceState.currentTrack, playerName);
            if (scoreRank != -1) {
                loadOrSaveScores(true, (RaceState.currentTrack + 1));
            }
            // In championship, the race position is stored in table 36, or 11 when the fuel ran
            // out.
            if (isChampionship) {
                raceFinished = true;
                if (raceFinished) {
                    loadOrSaveScores(false, 36);
                    if (fuel < 0) {
                        lapTimes[RaceState.currentTrack] = 11;
                    } else {
                        lapTimes[RaceState.currentTrack] = EnemyManager.playerPlace;
                    }

                    loadOrSaveScores(true, 36);
                    // Once track 15 has a result, the series is over. Points are summed as a
                    // negative total, so they sort with the smaller-is-better order, and go into
                    // table 34. Sixteen wins give -160.
                    if (lapTimes[15] != -1) {
                        long pointCount = 0;
                        for (byte i = 0; i < lapTimes.length; i++) {
                            pointCount -= (pointsTable[(byte) lapTimes[i]]);
                        }
                        byte pts = insertScore(pointCount, (byte) 34, playerName);

                        if (pts != -1) {
                            loadOrSaveScores(true, 34);
                        }
                        showConfirm = true;
                        showPoints = true;
                        isFinalResult = true;
                        return;
                    }
                }
                goBack();
                return;
            } else {
                setMenu(menuRaceModes);
                selectedIndex = 2;
            }
            return;
        } else if (isFinalResult) {
            isFinalResult = false;
            showPoints = false;
            // Closing a list opened from the championship or records menu keeps that menu. Other
            // lists return to the race-mode menu.
            if (currentMenu != menuRecords && currentMenu != menuChampionship) {
                setMenu(menuRaceModes);
            }
            return;
        }

        // The selected menu entry is the action code. In track selection it is the track number
        // instead.
        int currentAction = currentMenu[selectedIndex];
        // The chosen track is stored, and the action then comes from what opened the selection.
        if (selectingTrack) {
            RaceState.currentTrack = (byte) currentAction;
            currentAction = nextMenuAction;
            if (isPractice) {
                selectingTrack = false;
                resetRound(true, 0);
                return;
            }
            // Selection opened by action 41 shows the high scores of the chosen track.
            if (pendingSelect) {
                selectingTrack = false;
                setMenu(menuRecords);
                currentAction = 35;
                pendingSelect = false;
            }
        }


        switch (currentAction) {
            case 8:
                /*draw in the about */
                showAbout = true;
                break;
            case 7:
                /*draw the help screen*/
                showHelp = true;
                break;
            // Shows the championship points table as a list of negated totals.
            case 36: // championship points table
                loadOrSaveScores(false, 34);
                hasRecords = false;
                isFinalResult = true;
                showPoints = true;
                break;
            case 35:
                //load the high scores of the track and show them
                loadOrSaveScores(false, RaceState.currentTrack + 1);
                if (playerNames == null) {
                    return;
                }
                hasRecords = false;
                isFinalResult = true;
                break;
            case 37: //ENTER YOUR NAME
                enteringName = true;
                playerName = "";
                break;
            // Action 1 toggles between track selection and the race-mode menu.
            case 1://select track
                if (selectingTrack) {
                    selectingTrack = false;
                    setMenu(menuRaceModes);
                } else {
                    selectingTrack = true;
                    nextMenuAction = 1;
                    RaceState.currentTrack = -1;
                    setMenu(menuTracks);
                }
                break;
            case 2:
                setMenu(menuRecords);
                break;
            case 16: //practice
                isPractice = true;
                selectingTrack = true;
                setMenu(menuTracks);
                break;
            case 17://championship mode
                isChampionship = true;
                loadOrSaveScores(false, 36);
                if (lapTimes != null) {
                    // A table with track 0 raced but track 15 not yet raced means a series is in
                    // progress, so the continue or restart menu is offered.
                    if (lapTimes[15] == -1 && lapTimes[0] != -1) {
                        setMenu(menuChampionship); //championship already in progress
                    } else {
                        startNewGame();
                    }
                } else {
                    startNewGame();
                }
                break;
            case 24:
                isRace = true;
                resetRound(false, gridSlot);
                break;
            case 39:
                isQualifying = true;
                resetRound(true, 0);
                break;
            case 25: // options
                setMenu(menuOptions);
                break;
            case 54: // championship results table
                listScrollY = 0;
                loadOrSaveScores(false, 36);
                showResultsTable = true;
                break;
            // Levels cycle from 1 to 20 and wrap back to 1.
            case 31: //solo level
                if (soloLevel < 20) {
                    soloLevel++;
                } else {
                    soloLevel = 1;
                }
                break;
            case 32: //race level
                if (raceLevel < 20) {
                    raceLevel++;
                } else {
                    raceLevel = 1;
                }
                break;
            // Toggles between the two difficulty values. loadOrSaveScores uses them to pick
            // separate record sets.
            case 26://difficulty
                if (EnemyManager.difficulty == 33) {
                    EnemyManager.difficulty = 23;
                } else {
                    EnemyManager.difficulty = 33;
                }
                break;
            // Continue: opens track selection as startNewGame does, but keeps the stored series.
            case 29:
                currentMenu = menuMain;
                selectedIndex = 1;
                confirmSelection();
                break;
            case 30:
                startNewGame();
                break;
            case 41:
                selectingTrack = true;
                pendingSelect = true;
                setMenu(menuTracks);
                break;
            case 3: //sound
                soundOn = !soundOn;
                if (!soundOn) {
                    stopMusic();
                } else {
                    playMusic((byte) 3);
                }
                break;
            case 9: //quit
                gameHost.quit();
                break;
            case 14: //back out
                goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Every menu change resets the selection and scroll. Track selection and the main menu also
     * set their mode flags here.
     */
    private static void setMenu(byte[] menu) {
        currentMenu = menu;
        selectedIndex = 0;
        listOffset = 0;
        if (currentMenu == menuTracks) {
            selectingTrack = true;
        }
        if (currentMenu == menuMain) {
            isChampionship = false;
        }
    }

    /**
     * Reads the UI strings from a resource chosen by the device locale. English is the fallback,
     * and an exception is thrown when neither resource exists.
     */
    public static void loadLanguage() throws Exception {
        // get language name:
        String loc = System.getProperty("microedition.locale");
        if (loc == null) {
            loc = "en";
        } else {
            // Only the language part is used, so "de-DE" loads "/lang_de.dat".
            loc = loc.toLowerCase().substring(0, 2);
        }
        String file_lang = "/lang_" + loc + ".dat";
        InputStream is = new Object().getClass().getResourceAsStream(file_lang);
        if (is == null) {
            is = new Object().getClass().getResourceAsStream("/lang_" + "en" + ".dat");

            if (is==null){
                throw new Exception();
            }
        }
        DataInputStream dis = new DataInputStream(is);
        if (dis == null) {
            throw new Exception();
        }
        // The format is an int count followed by that many UTF strings.
        int count = dis.readInt();
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            strings[i] = dis.readUTF();
        }
        dis.close();

        dis = null;
        is = null;
    }

    /**
     * Some labels get a live value appended. For example text 31 with level 3 becomes strings[31]
     * + "3".
     */
    public static String getText(int i) {
        if (i == 31) {
            return strings[i] + soloLevel;
        } else if (i == 32) {
            return strings[i] + raceLevel;
        } else if (i == 26) {
            return strings[i] + ((EnemyManager.difficulty == 23) ? getText(33) : getText(34));
        } else if (i == 37) {
            if (enteringName) {
                return strings[i] + playerName + currentLetter;
            } else {
                return strings[i] + playerName;
            }

        } else if (i == 3) {
            return strings[i] + ((soundOn) ? getText(4) : getText(6));
        } else if (i == 45) {
            if (EnemyManager.playerPlace == 11) {
                return strings[i] + getText(58);
            } else {
                return strings[i] + EnemyManager.playerPlace;
            }
        } else if (i == 46) {
            return strings[i] + EnemyManager.playerPlace;
        } else if (i == 48) {
            return strings[i] + pointsTable[EnemyManager.playerPlace];
        }
        return strings[i];
    }

    /**
     * Resources are read from the jar root. null is returned on failure, and callers draw nothing
     * or fail at draw time.
     */
    public static Image loadImage(String sourceStr) {
        try {
            return Image.createImage("/" + sourceStr);
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Formats milliseconds as m:ss.mmm, so 62005 gives "1:02.005". The empty markers -1 and 999999
     * show text 42 instead.
     */
    public static String formatTime(long data) {
        if (data != -1 && data != 999999) {
            if (clock == null) {
                clock = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            }
            if (timeText == null) {
                timeText = new StringBuffer();
            }

            clock.setTime(new Date(data));
            timeText.delete(0, timeText.length());

            timeText.append(clock.get(Calendar.MINUTE));
            timeText.append(":");
            String digits = Integer.toString(clock.get(Calendar.SECOND));

            // Pads seconds to two digits and milliseconds to three.
            if (digits.length() == 1) {
                digits = "0" + digits; //add zero if needed
            }

            timeText.append(digits);
            timeText.append(".");
            digits = Integer.toString(clock.get(Calendar.MILLISECOND));
            if (digits.length() == 1) {
                digits = "00" + digits; //add two zeros if needed
            }
            if (digits.length() == 2) {
                digits = "0" + digits; //add one zero if needed
            }
            timeText.append(digits);
            return timeText.toString();
        } else {
            return getText(42);
        }

    }

    /**
     * Draws white text at the top of the area. textAlign picks the x: 1 is left at x, 2 is the
     * right edge at x+xspa, 3 is centred.
     */
    public static int drawText(Graphics g, String text, int x, int y, int xspa, int yspa, int backgroundHex) {
        g.setColor(0xFFFFFF);
        int anchor = 0;
        // 1: left at x, 2: right edge of the area, 3: centred in the area
        switch (textAlign) {
            case 1:
                anchor = Graphics.LEFT;
                break;
            case 2:
                x += xspa;
                anchor = Graphics.RIGHT;
                break;
            case 3:
                // Centring uses (xspa - x)/2, so x 0 with xspa 176 centres on 88.
                x = (xspa - x) / 2;
                anchor = Graphics.HCENTER;
                break;
            default:
                System.out.println("bugbugbug:" + text);
                anchor = Graphics.HCENTER;
        }
        g.drawString(text, x, y, anchor | Graphics.TOP);
        return 0;

    }

    public static void doNothing() {
    }

    /**
     * All five sound files are read into memory at start-up, so playing a sound never touches the
     * jar later.
     */
    public static void loadMidiNames() {
        try {
            midiFiles = new String[5];
            midiFiles[0] = "/beep_2.mid";
            midiFiles[1] = "/crash.mid";
            midiFiles[2] = "/explode.mid";
            midiFiles[3] = "/theme_music.mid";
            midiFiles[4] = "/pitstop.mid";
            midiData = new byte[5][];
            for (int i = 0; i < 5; i++) {
                midiData[i] = readMidiFile(i);
            }
        } catch (Exception e) {
            System.out.println("-----> Load MIDI File Names Exception: " + e);
        }
    }

    /**
     * Reads a resource in 256-byte chunks while available() reports data, and returns the
     * collected bytes.
     */
    public static byte[] readMidiFile(int id) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Object o = new Object();
        InputStream is = o.getClass().getResourceAsStream(midiFiles[id]);
        byte[] data = new byte[256];
        try {
            while (is.available() > 0) {
                baos.write(data, 0, is.read(data));
            }
            data = baos.toByteArray();
        } catch (Exception err) {
        } finally {
            try {
                baos.close();
                baos = null;
            } catch (Exception e) {
            }
            try {
                is.close();
                is = null;
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Stops and frees the current player. If no player exists yet, the exception is caught and
     * ignored.
     */
    public static void stopMusic() {
        try {
            if (midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
            }
            midiPlayer.deallocate();
        } catch (Exception e) {
        }
    }

    /**
     * Plays sound by index: 0 beep, 1 crash, 2 explode, 3 theme, 4 pit stop. Nothing plays when
     * sound is off.
     */
    public static void playMusic(byte newMusicID) {
        if (newMusicID == 4) {
            return;
        }
        if (!soundOn) {
            return;
        }
        try {
            // A new player is built only when the sound changes. Repeating the same id restarts
            // the existing player.
            if (newMusicID != currentMidiIndex) {
                if (currentMidiIndex != -1) {
                    midiPlayer.close();
                }

                int mimeIndex = 0;
                String[] mime = {"audio/midi", "audio/mimeIndex"};
                ByteArrayInputStream midi;

                midi = new ByteArrayInputStream(midiData[newMusicID]);
                // The MIME type is chosen by file extension.
                if (midiFiles[newMusicID].endsWith("mid")) {
                    mimeIndex = 0;
                } else if (midiFiles[newMusicID].endsWith("mimeIndex")) {
                    mimeIndex = 1;
                }
                midiPlayer = Manager.createPlayer(midi, mime[mimeIndex]);
                midiPlayer.realize();
                // Plays once, at volume 60.
                midiPlayer.setLoopCount(1);
                VolumeControl volume = (VolumeControl) midiPlayer.getControl("VolumeControl");
                if (newMusicID == 4) {
                    midiPlayer.setLoopCount(-1);
                    volume.setLevel(40);
                }
                volume.setLevel(60);
            }

            // currentMidiIndex changes only after a successful start, so a failed sound is tried
            // again on the next call.
            midiPlayer.start();
            currentMidiIndex = newMusicID;
        } catch (Exception o) {
            System.out.println("Play error: " + o);
        }
    }

    /**
     * Inserts a value into a six-entry table where smaller is better. It returns the row it took,
     * or -1 if the value did not rank. The table stays in lapTimes and playerNames for the caller
     * to save.
     */
    public static byte insertScore(long points, byte table, String name) {
        byte recordId = 0;
        String carriedName = "";
        long carriedTime = 0;
        byte result = -1;
        // Track tables are stored one id above the track number. Table 34 is used as given.
        if (table != 34) {
            recordId = (byte) (table + 1);
        } else {
            recordId = table;
        }
        loadOrSaveScores(false, recordId);
        // After the insertion point, each entry moves down one row and the last entry is dropped.
        for (byte i = 0; i < 6; i++) {
            if (result != -1) {
                //shift the remaining entries one place down
                String nextName = playerNames[i];
                long nextTime = lapTimes[i];
                playerNames[i] = carriedName;
                lapTimes[i] = carriedTime;
                carriedName = nextName;
                carriedTime = nextTime;
            } else {
                // Strictly greater, so a tie goes below the existing entry. Inserting 65 into 50,
                // 60, 70 takes row 2.
                if (lapTimes[i] > points) {
                    result = i;
                    carriedName = playerNames[i];
                    carriedTime = lapTimes[i];
                    playerNames[i] = name;
                    lapTimes[i] = points;
                }
            }
        }
        return result;
    }

    /**
     * Reads or writes one score table between the store and lapTimes and playerNames. The record
     * id chooses the table.
     */
    public static boolean loadOrSaveScores(boolean save, int what) {
        //loads or saves scores what scores? must pass what special scoreboard to load
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        boolean result = false;
        // The harder difficulty uses its own records. Track ids 1 to 16 become 17 to 32, and 34
        // and 36 become 35 and 37.
        if (EnemyManager.difficulty == 33) {
            //hard difficulty keeps its own records
            if (what < 17) {
                what += 16;
            }
            if (what == 34 || what == 36) {
                what++;
            }

        }

        // Tables 36 and 37 hold 16 longs. All other tables hold six long-and-name pairs.
        int maxRecords = 6; //if 16 it's championship

        if (what == 36 || what == 37) {
            maxRecords = 16;
        }
        // Saving writes from lapTimes and playerNames, so both must hold a table of the right
        // size.
        if (save) {//we are saving record
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            try {
                for (int i = 0; i < maxRecords; i++) {
                    dos.writeLong(lapTimes[i]);
                    if (what == 36 || what == 37) {
                        //championship table has no names
                        continue;
                    }
                    dos.writeUTF(playerNames[i]);
                }
                accessRecord(true, what, baos.toByteArray());
                dos.close();
                baos.close();
                result = true;
            } catch (Exception e) {
            }

        } else {
            // Loading first clears both arrays. They stay null if the record cannot be read.
            lapTimes = null;
            playerNames = null;
            byte[] dataLoaded = accessRecord(false, what, null);
            if (dataLoaded == null) {
                return false;
            }
            bais = new ByteArrayInputStream(dataLoaded);
            dis = new DataInputStream(bais);
            try {
                lapTimes = new long[maxRecords];
                playerNames = new String[maxRecords];
                for (int i = 0; i < maxRecords; i++) {
                    lapTimes[i] = dis.readLong();
                    if (what == 36 || what == 37) {
                        //championship table has no names
                        continue;
                    }
                    playerNames[i] = dis.readUTF();
                }
                dis.close();
                bais.close();
                result = true;
            } catch (Exception e) {
                // Data that cannot be parsed leaves both arrays null, and the method returns
                // false.
                playerNames = null;
                lapTimes = null;
            }
        }
        return result;
    }

    /**
     * Saves or loads the settings in record 33.
     */
    public void loadOrSaveSettings(boolean save) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] dataLoaded = null;
        boolean sound_backup = false;
        byte difficulty_backup = 0;
        byte player_1_level_backup = 0;
        byte player_2_level_backup = 0;
        String name_backup = "";

        // Settings layout: sound flag, difficulty, solo level, race level, player
        // name.
        if (save) {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            try {
                dos.writeBoolean(soundOn);
                dos.writeByte(EnemyManager.difficulty);//difficulty
                dos.writeByte(soloLevel);
                dos.writeByte(raceLevel);
                dos.writeUTF(playerName);
                accessRecord(true, 33, baos.toByteArray());
                dos.close();
                baos.close();
            } catch (Exception e) {
            }
        } else {
            dataLoaded = accessRecord(false, 33, null);
            if (dataLoaded == null) {
                return;
            }
            bais = new ByteArrayInputStream(dataLoaded);
            dis = new DataInputStream(bais);
            // The current values are kept, so a partial read can be undone.
            sound_backup = soundOn;
            difficulty_backup = EnemyManager.difficulty;
            player_1_level_backup = soloLevel;
            player_2_level_backup = raceLevel;
            name_backup = playerName;

            try {
                soundOn = dis.readBoolean();
                EnemyManager.difficulty = dis.readByte();
                soloLevel = dis.readByte();
                raceLevel = dis.readByte();
                playerName = dis.readUTF();
                dis.close();
                bais.close();
            } catch (Exception e) {
                // The one-byte placeholder saveRecord writes fails at the second field. All values
                // are then restored to what they were.
                soundOn = sound_backup;
                EnemyManager.difficulty = difficulty_backup;
                soloLevel = player_1_level_backup;
                raceLevel = player_2_level_backup;
                playerName = name_backup;
            }
        }
    }

    /**
     * Reads or replaces a single record. It returns null for a save or on any error.
     */
    public static byte[] accessRecord(boolean save, int recordId, byte[] data) {

        byte[] dataLoaded = null;
        try {
            if (recordStore == null) {
                recordStore = RecordStore.openRecordStore("EveryThing", true);
            }
            if (save) {
                recordStore.setRecord(recordId, data, 0, data.length);
            } else {
                dataLoaded = recordStore.getRecord(recordId);
            }
            // The store is closed after each access, so no handle stays open between calls.
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        recordStore = null;
        return dataLoaded;
    }

    /**
     * Builds an empty table: six entries of 999999 and a blank name, or 16 of 999999 for ids 36
     * and 37.
     */
    public byte[] buildEmptyRecord(int recordId) {
        byte[] result = null;
        int maxRecords = 6;
        String defaultPlayerName = " ";
        long defaultTime = 999999;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            maxRecords = (recordId == 36 || recordId == 37) ? 16 : 6;
            for (int i = 0; i < maxRecords; i++) {
                dos.writeLong(defaultTime);
                if (recordId == 36 || recordId == 37) {
                    //championship table has no names
                    continue;
                }
                dos.writeUTF(defaultPlayerName);
            }

            result = baos.toByteArray();
            dos.close();
            baos.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Clears the handle even if closing fails, and clears the logo status text.
     */
    public void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
            recordStore = null;
        }
        statusText = "";
    }

    /**
     * Opens the store. A store with more or fewer than 37 records, as an interrupted start-up leaves
     * it, is deleted and created again. Exactly 37 records means setup is already done.
     */
    public void openStore() {
        try {
            recordStore = RecordStore.openRecordStore("EveryThing", true);

            if (recordStore.getNumRecords() != 37) {

                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("EveryThing");
                recordStore = RecordStore.openRecordStore("EveryThing", true);
            }
            if (recordStore.getNumRecords() == 37) {
                storeSetupDone = true;
            }
        } catch (Exception exception) {
            storeSetupDone = true;
        }
        statusText = "";
    }

    /* insert a standard record into the phones storage:*/
    public void saveRecord() {
        // Adds one record per logo frame until ids 1 to 37 exist.
        if (storeSetupDone) {
            return;
        }
        //other records reuse the data of the previous one
        if (recordIndex == 1 || recordIndex == 34) {
            // Empty tables are built at ids 1, 34 and 36. The other ids reuse the previous data,
            // so 2 to 32 and 35 get six entries and 37 gets sixteen.
            recordData = buildEmptyRecord(1);
        } else if (recordIndex == 33) {
            // Settings start as a single zero byte. loadOrSaveSettings fails to parse it and keeps
            // the defaults.
            recordData = new byte[1];
            recordData[0] = 0;
        } else if (recordIndex == 36) {
            recordData = buildEmptyRecord(36);
        }
        try {
            // In a new store, addRecord assigns ids from 1 upward, which keeps recordIndex equal
            // to the new record's id.
            recordStore.addRecord(recordData, 0, recordData.length);

            int c = recordStore.getNumRecords();
            if (c == 37) {
                storeSetupDone = true; //all records are in place
            }
            // Adds a progress dot to the logo status text every second record.
            if (c % 2 == 0) {
                statusText = statusText + ".";
            }

        } catch (Exception exception) {

            storeSetupDone = true;
        }
        recordIndex++;
    }

    /**
     * Freezes the race. It ignores repeated calls and menus, and saves the race clocks and the
     * shown time.
     */
    public void pauseRace() {
        if (paused) {
            return;
        }
        if (inMenu) {
            return;
        }
        paused = true;
        pauseStart = System.currentTimeMillis();
        stopMusic();
        savedLightTime = RaceState.startTime;
        savedCarTime = RaceState.lapStartTime;
        savedRaceTime = elapsedTime;
    }

    /**
     * Shifts the saved race clocks forward by the pause length, so a 4000 ms pause adds 4000 to
     * both and the race time is unchanged. During the countdown nothing is shifted, because paint
     * already held the lights.
     */
    public void resumeRace() {
        paused = false;
        if (!inMenu) {
            if (!countdownActive) {
                pauseDuration = System.currentTimeMillis() - pauseStart;
                RaceState.startTime = savedLightTime + pauseDuration;
                RaceState.lapStartTime = savedCarTime + pauseDuration;
                RaceState.now = System.currentTimeMillis();
                RaceState.lastFrameTime = System.currentTimeMillis();
                pauseStart = 0;
            }
        } else {
            playMusic((byte) 3);
        }
        display.callSerially(this);
    }

    /**
     * Any loss of the screen pauses a running race, and the flag lets showNotify restart the menu
     * music.
     */
    public void hideNotify() {
        pauseRace();
        wasHidden = true;
    }

    /**
     * On return to a menu, it waits 400 ms, restarts the theme once if the screen was hidden, and
     * then runs a tick to restart the loop.
     */
    public void showNotify() {
        if (inMenu) {
            try {
                Thread.sleep(400);
            } catch (Exception e) {
            }
            if (wasHidden) {

                playMusic((byte) 3);
                wasHidden = false;
            }
        }
        run();
    }
}
