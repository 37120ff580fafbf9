/*
 * Runs a maze game on a MIDP canvas: start() launches a thread whose run loop repeats about every
 * 80 ms, latching key state, performing any queued screen change, calling handleScreen(4) for the
 * current screen and requesting a repaint. paint then draws whatever the current screen id in
 * screenState[0] calls for. Screens live on a stack of up to four int frames; changeScreen, driven
 * by pendingScreen and pendingMode, replaces, pushes, pops or unwinds them and calls handleScreen
 * with enter, exit, suspend, resume or update commands. Game data comes from a packed resource
 * file that resourceCommand reads into byte blobs and int tables, and images load in slots through
 * small incremental load jobs that feed the loading bar. updateGame holds the rules of a round
 * (bit-packed board cells, fixed-point movement, enemy targeting, scoring, round states), paint
 * redraws only dirty board cells plus the layers the round state selects, and one 32-byte record
 * store record keeps the language and the high score.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Runnable {

    /**
     * Set by start. hideNotify and showNotify do nothing while it is null, so system show and hide
     * events that arrive before start are ignored.
     */
    private static GameCanvas instance;
    private AppMain app;
    /**
     * Set when the extra main-menu item is chosen. The game thread clears it after the frame
     * sleep, drops held keys and then shows the Popup, so the popup is opened from the loop and
     * not from inside handleScreen.
     */
    private boolean reloadPending;
    /**
     * Index 0 counts handleScreen calls since the last changeScreen. Index 1 holds the
     * milliseconds the last loop iteration took before sleeping. Index 2 holds the fill color that
     * paint passes to layoutScreen(2) after a resume.
     */
    private int[] frameTimes = new int[4];
    private Random random = new Random();
    private Thread gameThread;
    /**
     * Milliseconds between the starts of two loop iterations, capped at 160 so that one long stall
     * cannot push round timers or the cutscene clock forward by a large step.
     */
    private int frameDelta;
    /**
     * Becomes true only after run has set up fonts, data tables and the save record. paint and
     * resume return at once while it is false.
     */
    private boolean running;
    private static SoundPlayer sound;
    private String language;
    private Localization text;
    private String[] languages;
    private String[] listItems = null;
    private int listFont;
    private int listViewHeight;
    private int listScroll;
    private int listScrollMax;
    /**
     * The four font arrays are indexed 0 small, 1 medium, 2 large and are filled once in run.
     * ascent falls back to the full height when the reported baseline looks unusable, which makes
     * descent 0.
     */
    private int[] ascent = new int[3];
    private int[] descent = new int[3];
    private int[] hashWidth = new int[3];
    private int[] fontHeight = new int[3];
    private Font[] fonts = new Font[3];
    /**
     * Canvas size with the soft-key bar, ascent[0] + 2 pixels high, taken off the height. The loop
     * calls layoutScreen(0) again whenever the canvas height no longer matches.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * The play area is a fixed 224 by 240 pixels centered on the screen by offsetX and offsetY. On
     * a screen smaller than that, the offsets are negative.
     */
    private int gameWidth;
    private int gameHeight;
    private int offsetX;
    private int offsetY;
    private int mapWidth;
    private int mapHeight;
    private Graphics currentGraphics;
    /**
     * savedClip is filled by saveClip and put back by restoreClip. clipRect mirrors the last
     * rectangle this class passed to setClip.
     */
    private int[] savedClip = new int[4];
    private int[] clipRect = new int[4];
    /**
     * Added to an image index before the lookup in imagePaths[1], which chooses the plain or the
     * underscore-prefixed file set. With 43, index 7 (/bg0.png) resolves to entry 50, /_bg0.png.
     */
    private int imageBase;
    private int saveSize;
    /**
     * The 32-byte save record. Bytes 16 to 19 hold the high score big-endian, and byte 20 holds
     * the chosen language index.
     */
    private byte[] saveData;
    private int recordId;
    /**
     * Indexes into softKeyLabels for the left and right soft keys. 0 means that key shows no
     * label; if both are 0, paint fills the bar with plain color.
     */
    private int[] softKeyIds = new int[2];
    private String[] softKeyLabels = new String[11];
    /**
     * Asks paint to redraw the soft-key bar after the screen content. setSoftKeys and
     * drawWipeStrips set it, and paint clears it when it draws the bar.
     */
    private boolean needsRepaint;
    /**
     * Key bit masks built by runCommand(2) each frame. Digits 0 to 9 use bits 1 to 0x200, star is
     * 0x400, pound 0x800, up 0x1000, left 0x2000, right 0x4000, down 0x8000, fire 0x10000, left
     * soft key 0x20000 and right soft key 0x40000. A mask such as 0x1004 therefore means up or 2,
     * and 0x8100 means down or 8.
     */
    private int keysHeld;
    private int keysPressed;
    private int keysRepeated;
    private int keyFrameReset;
    /**
     * Bits collected by keyPressed and keyReleased between frames. runCommand(2) turns the downs
     * into keysHeld first and only then removes the released bits, so a tap inside one frame still
     * counts for that frame.
     */
    private int keysDownPending;
    private int keysUpPending;
    /**
     * Frames each key bit has been held. This drives the auto-repeat mask in keysRepeated.
     */
    private int[] keyHoldFrames = new int[32];
    private InputStream resStream;
    private DataInputStream dataStream;
    private ByteArrayInputStream byteStream;
    private String resName;
    /**
     * Filled per blob by resourceCommand(2): the raw file bytes, two header ints, the section
     * count, the item count of each section, and each item's offset and length in the file.
     */
    private byte[][] blobs = new byte[3][];
    private int[] blobFlags = new int[3];
    private int[] blobHeaders = new int[3];
    private int[] sectionCounts = new int[3];
    private int[][] sectionSizes = new int[3][];
    private int[][][] sectionOffsets = new int[3][][];
    private int[][][] sectionLengths = new int[3][][];
    /**
     * One int array per load target. Each entry packs a step kind in its top byte and an image
     * index in its low 16 bits, and only kind 1 (load the image, or free it on unload) does
     * anything.
     */
    private int[][] loadSteps;
    private Image[] images = new Image[256];
    /**
     * The load target resident in each of eight slots, or -1 for an empty slot. stepLoadJob
     * finishes at once when its target is already in its slot, and otherwise first unloads
     * whatever the slot holds.
     */
    private int[] imageSlots = new int[8];
    /**
     * State of the single incremental load job: 0 prepare the slot, 1 loading, -1 done. loadIndex
     * walks loadSteps[loadTarget], and loadStep is added to loadProgress for each step.
     */
    private int loadState;
    private int loadIndex;
    private int loadTarget;
    private int loadSlot;
    private int loadStep;
    /**
     * options[0] is the language index kept in the save record. options[1] is 1 when sound is off
     * and 0 when it is on; it is not written to the record.
     */
    private int[] options = new int[2];
    /**
     * Rows read from the data file. Each row gives image index, source x, source y, frame width
     * and frame height, and drawSprite, drawText and drawSplashSprites look sprites up by row
     * number.
     */
    private int[][] spriteTable;
    /**
     * Software clip box that drawSprite uses to cut a frame before calling setClip. Callers save
     * it in the savedClip fields and restore it around each drawing group that needs a different
     * box.
     */
    private int clipLeft;
    private int clipTop;
    private int clipRight;
    private int clipBottom;
    private int savedClipLeft;
    private int savedClipTop;
    private int savedClipRight;
    private int savedClipBottom;
    /**
     * 65535 is the value used for no selection. changeScreen saves this value with the soft keys
     * on a push and restores it on a pop.
     */
    private int selection;
    /**
     * The visible rectangle and source offsets from the last drawSprite or drawSpriteFull call.
     */
    private int spriteX;
    private int spriteY;
    private int spriteWidth;
    private int spriteHeight;
    private int drawX;
    private int drawY;
    /**
     * Bit flags shared by the game thread and paint. 1 means loading overlay, 4 hidden, 0x40
     * content drawing enabled, 0x80 clear the screen on the next paint, 0x20 saving disabled,
     * 0x20000 one-frame input block and 0x80000 skip the next paint. The top bits are round state:
     * 0x80000000 round in progress, 0x40000000 round cleared, 0x20000000 retry after a lost life,
     * 0x10000000 player caught, 0x8000000 game over.
     */
    private int flags;
    /**
     * Animation frame counter, incremented on every update call. Screen 14 resets it when a
     * round's loading finishes, and enemy sprites use its low bit.
     */
    private int animTick;
    /**
     * A screen change queued by handleScreen. The loop calls changeScreen(pendingScreen) once
     * pendingDelay has counted down, and pendingMode picks replace (0), push (1), pop (-1) or
     * unwind to a fresh stack (-2). -1 in pendingScreen means nothing is queued.
     */
    private int pendingScreen;
    private int pendingDelay;
    private int pendingMode;
    private int stackDepth;
    /**
     * Four frames of 32 ints, with screenState pointing at the frame for stackDepth. Index 0 is
     * the screen id, 2 counts update frames, and 3 and 4 are sub-states. 6 to 8 hold saved soft
     * keys and selection, and 16 to 19 are screen-specific, such as the menu selection, item
     * count, sound setting or elapsed cutscene milliseconds.
     */
    private int[][] screenStack;
    private int[] screenState;
    /**
     * One row per level, read from the data file. Column 0 is the level's load target, 2 its
     * background image and 4 its bonusItems row. 5 and 6 are sprite offsets, 7 the autoPlay flag
     * and 8 the cutscene id. 9 and 10 are spawn thresholds, 11 the eventTable row, and 12 and 13
     * the player and enemy speed.
     */
    private int[][] levelInfo;
    /**
     * Cell codes that updateGame(1,4) unpacks into board, two codes per column plus a further row
     * of 26 per board row.
     */
    private int[] tileCodes;
    /**
     * bonusItems holds three item numbers per monster per table row. The spawn arrays pack a
     * column in the low byte with the row and kind bits above it, and eventTable rows list timed
     * enemy releases ending in 0.
     */
    private int[][] bonusItems;
    private int[] monsterSpawns;
    private int[] fruitSpawns;
    private int[] ghostSpawns;
    private int[] doorSpawns;
    private int[][] eventTable;
    /**
     * Items still to be taken from the board. Index 0 of each array is also set up, but its board
     * field of 0 reads as empty, so the counts start at length minus one.
     */
    private int ghostCount;
    private int doorCount;
    /**
     * Lives including the one in play. The side panel shows lives minus 1 icons.
     */
    private int lives;
    /**
     * Records which image set the main menu last chose: 1 with imageBase 43, 0 with imageBase 0,
     * and -1 before either. When it is 1, cutscene actors using sprite 21 are placed one
     * fixed-point unit higher.
     */
    private int musicState;
    private int menuSelection;
    private int level; // 0..15
    private int displayLevel; // 0..15
    /**
     * stage counts up to 98 and is shown as displayStage + 1. displayStage and displayLevel are
     * copied from stage and level when a round is set up, so the screen keeps showing the finished
     * round after updateGame(1,6) has already advanced them.
     */
    private int stage;
    private int displayStage;
    private int highScore;
    private int score;
    /**
     * Score at which an extra life is given: 30000, then 100000, then 0 for no more.
     */
    private int bonusThreshold;
    /**
     * Points added for each board item taken from ghosts. It starts at 10 and rises by 10 per
     * stage to at most 160, and the intro screen shows it beside the points label.
     */
    private int timeLimit;
    /**
     * 1 on levels whose levelInfo column 7 is 1. On those levels enemies are not updated, the
     * player stays powered all round, and powerLeft counts down as the time limit.
     */
    private int autoPlay;
    private int extraFlag;
    private int endStage;
    private int introDone;
    /**
     * powerLeft starts at 20000 on autoPlay levels and drops by 100 every second frame. Whatever
     * remains when the board is cleared is paid out as points in round state 6.
     */
    private int powerLeft;
    /**
     * frightTimer counts frames that enemies stay frightened (enemy flag 4) after a kind-0 door.
     * frightCountdown counts frames of the player's powered state after a kind-1 door; in that
     * state the player moves faster, pushes items, and enemies with flag 8 cannot catch the
     * player.
     */
    private int frightTimer;
    private int frightCountdown;
    /**
     * Frames left of a freeze. While it is positive, updateGame(1,8) only decrements it, so
     * nothing moves and no timer runs.
     */
    private int pauseTicks;
    /**
     * Board items still to take before the center reels start; it is 15 at each level start and -1
     * once the reels have started. phase is 0 while waiting, 1 while the reels spin and 2 when
     * they are done, and phaseTicks counts the spin's frames.
     */
    private int cooldown;
    private int phase;
    private int phaseTicks;
    /**
     * Reel positions 0 to 7 shown at the board center. Each is added to displayLevel to pick the
     * fruit sprite drawn for that reel.
     */
    private int randomTargetX;
    private int randomTargetY;
    /**
     * wonFlag is set when the player reaches the center cell during a spin. slideFlag is 1 while
     * the reels are on screen.
     */
    private int wonFlag;
    private int slideFlag;
    /**
     * Set when board item 25 is taken. On the next spin this fixes the first reel at 6.
     */
    private int bonusRound;
    /**
     * Set by the first enemy that eats or catches in a frame, so no other enemy checks contact for
     * the rest of that frame.
     */
    private int ghostTouched;
    /**
     * ghostsEaten counts enemies eaten in the current fright and doubles their value each time.
     * eatScoreIndex picks the score sprite 70 + index drawn at eatX, eatY, and is -1 when no score
     * is shown.
     */
    private int ghostsEaten;
    private int eatScoreIndex;
    private int eatX;
    private int eatY;
    /**
     * Release schedule. eventRow picks the eventTable row, eventIndex the entry, and eventTick
     * counts frames toward that entry's delay.
     */
    private int eventTick;
    private int eventIndex;
    private int eventRow;
    /**
     * How many of the two item thresholds have been passed, 0 to 2. Each one adds an eighth of its
     * base speed to every enemy and changes the background music.
     */
    private int comboCount;
    private int nextGhostSpawn;
    private int nextDoorSpawn;
    /**
     * Sound id currently used as background music, or -1 for none, so sound.play is called only
     * when the choice changes.
     */
    private int currentMusic;
    /**
     * Each board[row][col] packs one cell. Bits 0 to 2 and 3 to 5 are wall codes for the two axes,
     * 0x40 marks the center prize and 0x80 a slow cell. Bits 8 to 13 and 14 to 19 hold fruit
     * indexes for the two orientations, 20 to 24 a ghosts index, 25 to 28 a monsters index and 29
     * to 31 a doors index.
     */
    private int[][] board;
    /**
     * ghosts and monsters rows are present flag, cell column, cell row, pixel x, pixel y and
     * sprite. Doors add kind at 3 and a blink phase at 7. Fruits use 3 as the pushed flag (also
     * the frame offset), 4 and 5 as pixels, 6 as the sprite base and 7 for vertical orientation.
     */
    private int[][] ghosts;
    private int[][] fruits;
    private int[][] monsters;
    private int[][] doors;
    /**
     * For both player and enemies, [1] and [2] are the position in 1/4096 pixel, [3] and [4] the
     * drawing position (x shifted 18 left), [5] the direction (0 down, 1 right, 2 up, 3 left) and
     * [6] the speed per frame. The player also uses [16] (0 alive, 1 dying), [19] (animation
     * frame) and [20] (last non-zero input).
     */
    private int[] player;
    /**
     * Enemy rows also use [16] as sprite base, [19] == 1 to be updated, [20] as state flags and
     * [21] as frames of start delay. The flags are 1 returning as eyes, 2 just eaten, 4
     * frightened, 8 harmless, 0x10 waiting at home, 0x20 heading for the exit, 0x40 release
     * request, 0x80 scatter and 0x200 just reversed.
     */
    private int[][] enemies;
    /**
     * Index 0 is the level background and index 1 is images[12]. paint copies board cells back
     * from index 0 to erase anything drawn over them.
     */
    private Image[] overlayImages = new Image[2];
    /**
     * menuLayout and listLayout are nine-int layouts read by drawMenu: selected item, last
     * selected, first visible, item count, font, x, top, width and height.
     */
    private int[] menuLayout;
    private String[] menuItems;
    private int[] listLayout;
    private String[] languageNames;
    /**
     * Set by input and by screen code so paint draws full screens again. paint clears it after a
     * content frame, except while the menu wipe is still running.
     */
    private int redraw;
    /**
     * Reset at the start of each handleScreen call and set by screens that accept the star key as
     * a mute toggle. paint shows the sound icon only while it is set and sound is on.
     */
    private boolean inputActive = false;
    /**
     * A value of 2 or 3 makes the loading overlay print the loading text above the bar.
     */
    private int overlayMode;
    /**
     * Loading bar fill in 4096ths of its width.
     */
    private int loadProgress;
    /**
     * Which of updateGame(1,5)'s four load stages is running. Stage 4 means everything is loaded.
     */
    private int loadStage;
    /**
     * Round states: 0 intro, 1 ready, 2 play, 3 cleared, 4 caught, 5 game over and 6 paying out
     * power left. stateTime (milliseconds) and stateFrames reset whenever the state changes.
     */
    private int roundState;
    /**
     * Layers drawn once since the last full redraw: 4 overlay, 0x10 items, 0x400 side panels and
     * 0x800 score header. Clearing a bit makes paint draw that layer again on the next frame.
     */
    private int drawnMask;
    private int stateFrames;
    private int stateTime;
    /**
     * One bit per column for each of the 13 rows. markDirtyCell sets the bits, and paint clears a
     * row after redrawing its cells.
     */
    private int[] dirtyRows;
    /**
     * levelId indexes CutsceneData.scripts, scriptPos is the read position (-1 after the end), and
     * scriptTicks counts steps.
     */
    private int levelId;
    private int scriptPos;
    private int scriptTicks;
    /**
     * 36 cutscene actors of 15 ints: active, sprite, x, y, target x, target y, step x, step y,
     * ticks left, animation, animation index, frame countdown, frame, eyes frame and parent actor.
     */
    private int[][] actors = new int[36][15];
    /**
     * imagePaths[1] lists image files by index. imageCommand(2) falls back to it when the data
     * file holds no bytes for an index.
     */
    private static String[][] imagePaths = {{"dummy", "/Obj.bin"},
            {null, "/arrow.png", "/sndon.png", "/splash1.png", "/splash2.png", "/splash3.png", "/namco.png", "/bg0.png",
            "/bg1.png", "/bg2.png", "/bg3.png", "/bg4.png", "/bg5.png", "/door.png", "/font.png", "/fruits00.png",
            "/fruits01.png", "/fruits02.png", "/fruits03.png", "/fruits04.png", "/fruits05.png", "/fruits06.png",
            "/fruits07.png", "/fruits08.png", "/fruits09.png", "/fruits10.png", "/fruits11.png", "/fruits12.png",
            "/fruits13.png", "/fruits14.png", "/fruits15.png", "/star.png", "/key.png", "/monAka.png", "/monDai.png",
            "/monEye.png", "/monMizu.png", "/monMomo.png", "/monBlue.png", "/pacD.png", "/pacN.png", "/pacS0.png",
            "/pacS1.png", "/pacY.png", "/powerEsa.png", "/superEsa.png", "/title.png", "/score.png", "/monD.png",
            "/monD2.png", "/_bg0.png", "/_bg1.png", "/_bg2.png", "/_bg3.png", "/_bg4.png", "/_bg5.png", "/_door.png",
            "/font.png", "/_fruits00.png", "/_fruits01.png", "/_fruits02.png", "/_fruits03.png", "/_fruits04.png",
            "/_fruits05.png", "/_fruits06.png", "/_fruits07.png", "/_fruits08.png", "/_fruits09.png", "/_fruits10.png",
            "/_fruits11.png", "/_fruits12.png", "/_fruits13.png", "/_fruits14.png", "/_fruits15.png", "/_star.png",
            "/_key.png", "/_monAka.png", "/_monDai.png", "/_monEye.png", "/_monMizu.png", "/_monMomo.png",
            "/_monBlue.png", "/_pacD.png", "/_pacN.png", "/_pacS0.png", "/_pacS1.png", "/_pacY.png", "/_powerEsa.png",
            "/_superEsa.png", "/title.png", "/_score.png", "/_monD.png", "/_monD2.png"}};
    /**
     * Direction d moves by dirOffsets[d] in x and dirOffsets[d + 1] in y, so 0 is down, 1 right, 2
     * up and 3 left.
     */
    private final int[] dirOffsets = {0, 1, 0, -1, 0};
    private int canvasHeight;
    /**
     * Colors used by index throughout paint.
     */
    private static int[] palette = {0, 255, 16711680, 16711935, 65280, 65535, 16776960, 16777215, 4210752, 128, 8388608,
            8388736, 32768, 32896, 8421376, 8421504};
    /**
     * fxEnabled turns off for good once the wipe image cannot be built or runs out of memory.
     * wipeOffset slides the strips, wipeSegments sets how many strips there are, wipeCenterX and
     * wipeCenterY are the drift center, and wipePhase is the current drift leg.
     */
    private boolean fxEnabled = true;
    private int wipeOffset = 0;
    private boolean wipeDone = true;
    /**
     * Pixels the wipe strips move per frame. drawWipe can replace the default with the
     * fx-WipeSpeed application property.
     */
    private static int wipeSpeed = 500;
    private int wipeSegments = 100;
    private Image wipeImage;
    private int wipeCenterX;
    private int wipeCenterY;
    private int wipePhase = 0;
    /**
     * Four menu ghosts of four ints each: sprite row, x, y and direction. It is null until
     * updateSplash builds it and again after releaseSplash.
     */
    private int[] splashSlots;
    private long wipeLastTime;
    private long wipeNow;
    private long wipeDelta;
    /**
     * Two lanes of three ints each: ghost index (or -1 when idle), direction and lane x.
     * updateSplash fills the x values from the menu box.
     */
    private int[] splashSpawn = {-1, 0, 0, -1, 3, 0};

    @Override
    public final void hideNotify() {
        // Marks the canvas hidden only while the game runs. paint then draws nothing until resume
        // clears flag 4.
        if (instance != null) {
            if (running) {
                flags |= 4;
            }
        }
    }

    @Override
    public final void showNotify() {
        // Resumes only after start has set instance.
        if (instance != null) {
            resume();
        }
    }

    public final void resume() {
        if (running) {
            // Flag 0x80 makes the next paint fill the whole screen with frameTimes[2] before
            // drawing, erasing whatever the system left there.
            flags |= 0x80;
            // Drops any keys that were down while hidden, so none of them stays held after
            // returning.
            runCommand(5);
            flags &= ~4;
            // A round in progress on the game or cutscene screen is paused by pushing pause screen
            // 15 over it.
            if ((flags & 0x80000000) != 0 && (screenState[0] == 14 || screenState[0] == 18)) {
                pendingScreen = 15;
                pendingDelay = 0;
                pendingMode = 1;
            }
            redraw = 1;
            needsRepaint = true;
        }
    }

    public final void start(AppMain app) {
        this.app = app;
        instance = this;
        currentGraphics = null;
        redraw = 0;
        // The height before full-screen mode is kept in canvasHeight so run can wait until the
        // switch has actually changed the canvas.
        getWidth();
        canvasHeight = getHeight();
        setFullScreenMode(true);
        getWidth();
        getHeight();
        clearFrame(0);
        running = false;
        // Starts run on its own thread. running stays false until run finishes its setup.
        gameThread = new Thread(this);
        gameThread.start();
    }

    @Override
    protected final void sizeChanged(int width, int height) {
        // Only queues a blank frame. The loop notices the new height itself and calls
        // layoutScreen(0).
        clearFrame(0);
    }

    @Override
    protected final void paint(Graphics graphics) {
        try {
            if (!running) {
                return;
            }
            currentGraphics = graphics;
            // clearFrame sets this bit so the paint its repaint triggers returns at once, once.
            if ((flags & 0x80000) != 0) {
                flags &= ~0x80000;
                return;
            }
            if (instance == null || gameThread == null) {
                return;
            }
            // Hidden by hideNotify, so nothing is drawn until resume.
            if ((flags & 4) != 0) {
                return;
            }
            // After a resume, the whole screen is filled with the stored background color before
            // anything else is drawn.
            if ((flags & 0x80) != 0) {
                layoutScreen(2, frameTimes[2]);
                flags &= ~0x80;
            }
            graphics.setFont(fonts[1]);
            // Moves the origin to the play area by the difference from the current translation,
            // because Graphics.translate adds to the existing offset.
            graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
            // Content is drawn only once flag 0x40 has been set. The loop and the loaders set it
            // before every repaint.
            if ((flags & 0x40) != 0) {
                clipRect[0] = 0;
                clipRect[1] = 0;
                clipRect[2] = gameWidth;
                clipRect[3] = gameHeight;
                graphics.setClip(0, 0, gameWidth, gameHeight);
                // Labeled so the menu can leave the whole content block while the wipe is still
                // running; that also skips clearing redraw.
                drawFrame: {
                    try {
                        int drawBorder = 0;
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        resetClip(graphics);
                        // Language list, drawn only when something changed.
                        if (screenState[0] == 2 && redraw != 0) {
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            drawMenu(graphics, listLayout, languageNames);
                        }
                        // Splash screen. The banner image sits on a strip, and the picture above
                        // it cycles through images 3 to 5 by frame count: frame 7 shows image 3 +
                        // 7 % 3 = 4.
                        if (screenState[0] == 4) {
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            resetClip(graphics);
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            if (images[6] != null) {
                                graphics.setColor(palette[7]);
                                graphics.fillRect(0, 130, screenWidth, 26);
                                graphics.drawImage(images[6], screenWidth / 2, 143, Graphics.HCENTER | Graphics.VCENTER);
                                graphics.drawImage(images[3 + screenState[2] % 3], screenWidth / 2, 60, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        if (screenState[0] == 10) {
                            // The main menu is redrawn every frame because the wipe and the
                            // background drift animate even without input.
                            redraw = 1;
                            if (redraw != 0) {
                                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                                resetClip(graphics);
                                graphics.setColor(palette[0]);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                if (fxEnabled) {
                                    drawWipe(graphics);
                                    if (!wipeDone) {
                                        break drawFrame;
                                    }
                                }
                                // Rows that fit in the menu height, capped at the item count. For
                                // example, a height of 186 with 20-pixel rows gives 9, capped at 5
                                // items, so boxHeight is 5 * 20 + 12 = 112 and boxY is
                                // menuLayout[6] + 37.
                                int visibleRows = menuLayout[8] / fontHeight[menuLayout[4]] < menuLayout[3]
                                        ? menuLayout[8] / fontHeight[menuLayout[4]]
                                        : menuLayout[3];
                                int boxHeight = visibleRows * fontHeight[menuLayout[4]] + 12;
                                int boxY = menuLayout[6] + (menuLayout[8] - boxHeight) / 2;
                                int boxWidth = screenWidth * 3 / 4;
                                int boxX = (screenWidth - boxWidth) / 2;
                                int arc = fontHeight[menuLayout[4]];
                                int maxTextWidth = 0;
                                for (int i = 0; i < menuItems.length; i++) {
                                    if (fonts[2].stringWidth(menuItems[i]) > maxTextWidth) {
                                        maxTextWidth = fonts[2].stringWidth(menuItems[i]);
                                    }
                                }
                                int neededWidth;
                                // The box widens when the longest item plus three widths of sprite
                                // 27 plus 9 pixels would not fit in three quarters of the screen,
                                // and it stays centered.
                                if ((neededWidth = maxTextWidth + spriteTable[27][3] * 3) + 9 > boxWidth) {
                                    boxWidth = neededWidth + 9;
                                    boxX = (screenWidth - boxWidth) / 2;
                                }
                                // Three rounded rectangles, each inset 3 pixels with a smaller
                                // arc, give the box two borders around a filled center.
                                graphics.setColor(palette[6]);
                                graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arc, arc);
                                boxX += 3;
                                boxWidth -= 6;
                                boxY += 3;
                                boxHeight -= 6;
                                arc -= 3;
                                graphics.setColor(palette[1]);
                                graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arc, arc);
                                boxX += 3;
                                boxWidth -= 6;
                                boxY += 3;
                                boxHeight -= 6;
                                arc -= 3;
                                graphics.setColor(palette[0]);
                                graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arc, arc);
                                // The menu ghosts move along the inner box, and drawMenu runs
                                // after them so the item text stays on top.
                                drawSplashSprites(graphics, boxX, boxY, boxWidth, boxHeight);
                                resetClip(graphics);
                                drawMenu(graphics, menuLayout, menuItems);
                                // The clip box is opened to 1024 so the title image and sprite 45
                                // are not cut by the board clip, then put back.
                                savedClipLeft = clipLeft;
                                savedClipTop = clipTop;
                                savedClipRight = clipRight;
                                savedClipBottom = clipBottom;
                                clipLeft = 0;
                                clipTop = 0;
                                clipRight = 1024;
                                clipBottom = 1024;
                                graphics.drawImage(images[46], screenWidth / 2,
                                        (menuLayout[6] - images[46].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
                                // Sprite 45 is drawn centered on the bottom edge of the screen;
                                // menuLayout[6] leaves its height free.
                                drawSprite(graphics, screenWidth / 2, screenHeight - 1, 45, 0, 0, 5);
                                clipLeft = savedClipLeft;
                                clipTop = savedClipTop;
                                clipRight = savedClipRight;
                                clipBottom = savedClipBottom;
                            }
                        }
                        if (screenState[0] == 16) {
                            graphics.setFont(fonts[2]);
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(palette[7]);
                            // Sound prompt shown before loading. Its soft keys choose whether
                            // sound starts on.
                            graphics.drawString(text.soundPromptLines[0], screenWidth / 2, screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                        }
                        if (screenState[0] == 8) {
                            graphics.setFont(fonts[2]);
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(palette[7]);
                            // Exit confirmation. Empty or null lines are skipped without taking
                            // space, although the block's starting y counts every line.
                            String[] lines = text.exitConfirmLines;
                            int lineY = (screenHeight - fontHeight[2] * lines.length) / 2;
                            for (int i = 0; i < lines.length; i++) {
                                String line;
                                if ((line = lines[i]) != null && line.length() > 0) {
                                    graphics.drawString(line, screenWidth / 2, lineY, Graphics.BOTTOM | Graphics.HCENTER);
                                    lineY += fontHeight[2];
                                }
                            }
                        }
                        if (screenState[0] == 20) {
                            graphics.setFont(fonts[2]);
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            graphics.setColor(palette[7]);
                            // Quit-game confirmation, laid out like the exit text.
                            String[] lines = text.quitConfirmLines;
                            int lineY = (screenHeight - fontHeight[2] * lines.length) / 2;
                            for (int i = 0; i < lines.length; i++) {
                                String line;
                                if ((line = lines[i]) != null && line.length() > 0) {
                                    graphics.drawString(line, screenWidth / 2, lineY, Graphics.BOTTOM | Graphics.HCENTER);
                                    lineY += fontHeight[2];
                                }
                            }
                        }
                        // Help and about pages. Only the background is cleared here; the list
                        // block further down draws the text.
                        if ((screenState[0] == 11 || screenState[0] == 17) && redraw != 0) {
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                        }
                        // Options screen with one row: the sound label on the left and its on or
                        // off value on the right.
                        if (screenState[0] == 12) {
                            graphics.setFont(fonts[2]);
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int titleY = screenHeight * 20 / 100;
                            graphics.setColor(palette[7]);
                            graphics.drawString(text.optionsTitle, screenWidth / 2, titleY, Graphics.BOTTOM | Graphics.HCENTER);
                            int rowY = screenHeight / 2;
                            drawOption(graphics, screenState[16] == 0, text.soundLabel, screenWidth * 10 / 100, rowY, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.setColor(palette[7]);
                            graphics.drawString(screenState[18] == 0 ? text.soundOn : text.soundOff,
                                    screenWidth * 80 / 100, rowY, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                        // Game screen, drawn only once loading is over (flag 1 clear).
                        if (screenState[0] == 14 && (flags & 1) == 0) {
                            int savedTranslateX = graphics.getTranslateX();
                            int savedTranslateY = graphics.getTranslateY();
                            // The board is 201 by 219 pixels, centered across and aligned 2 pixels
                            // above the bottom. With the 224 by 240 play area the offsets are 11
                            // and 19.
                            int boardOffsetX = (mapWidth - 201) / 2;
                            int boardOffsetY = mapHeight - 219 - 2;
                            int boardLeft = offsetX + boardOffsetX;
                            int boardTop = offsetY + boardOffsetY;
                            graphics.translate(-savedTranslateX + boardLeft, -savedTranslateY + boardTop);
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = gameWidth;
                            clipRect[3] = gameHeight;
                            graphics.setClip(0, 0, gameWidth, gameHeight);
                            // Bit set of the layers to draw this frame, chosen by round state
                            int layers = 35840;
                            // A full redraw makes every once-only layer draw again.
                            if (redraw != 0) {
                                drawnMask = 0;
                            }
                            // Intro: 0x80 clears the board, and bit 1 shows the stage intro text
                            // while 0x200 shows the bonus intro text instead. Bit 0x8000 is
                            // removed so the dirty-cell repair does not paint over the text.
                            if (roundState == 0) {
                                int introLayers;
                                if (autoPlay == 0) {
                                    introLayers = layers | 0x81;
                                } else {
                                    introLayers = layers | 0x280;
                                }
                                layers = introLayers & ~0x8000;
                            }
                            if (roundState == 1) {
                                // Ready: adds ready text (2), overlay (4), items (0x10) and
                                // enemies (0x40).
                                layers |= 0x56;
                            }
                            if (roundState == 2) {
                                // Play: adds overlay, items, player (0x20) and enemies. While a
                                // score popup shows, the player is hidden.
                                layers |= 0x74;
                                if (autoPlay == 1) {
                                    layers |= 0x1000;
                                }
                                if (slideFlag == 1) {
                                    layers |= 0x4000;
                                }
                                if (eatScoreIndex != -1) {
                                    layers &= ~0x20;
                                }
                            }
                            if (roundState == 3) {
                                // Cleared: the player shows for the first 4 frames. Frames 4 to 7
                                // and 12 to 15 show overlay 1 and the others overlay 0, and
                                // clearing drawnMask bit 4 makes overlay 0 draw again each frame.
                                if (stateFrames < 4) {
                                    layers |= 0x20;
                                }
                                if ((stateFrames >> 2 & 1) != 0 && stateFrames < 20) {
                                    layers |= 8;
                                } else {
                                    layers |= 4;
                                }
                                if (autoPlay == 1) {
                                    layers |= 0x1000;
                                    if (extraFlag == 1) {
                                        layers |= 0x2000;
                                    }
                                }
                                drawnMask &= ~4;
                            }
                            if (roundState == 6) {
                                // Power payout: the power counter and bonus-clear text are added
                                // to overlay, items and player.
                                layers |= 0x3034;
                            }
                            if (roundState == 4) {
                                // Caught: overlay, items and player, with enemies only during the
                                // freeze.
                                layers |= 0x34;
                                if (pauseTicks > 0) {
                                    layers |= 0x40;
                                }
                            }
                            if (roundState == 5) {
                                // Game over: overlay, items and the game-over text.
                                layers |= 0x114;
                            }
                            if (autoPlay == 1) {
                                // Enemies never move on autoPlay levels, so they are not drawn
                                // there.
                                layers &= ~0x40;
                            }
                            // Blanks the whole board, used by the intro.
                            if ((layers & 0x80) != 0) {
                                graphics.setColor(palette[0]);
                                graphics.fillRect(0, 0, 201, 219);
                            }
                            // Intro panel: stage number (displayStage + 1) in a 3-digit field, the
                            // level's ghost sprite, and the points value per item.
                            if ((layers & 0x201) != 0) {
                                if ((layers & 1) != 0) {
                                    drawText(graphics, 64, 96, text.stageLabel, 1, 0);
                                    drawNumber(graphics, 112, 96, displayStage + 1, 8, 46, 3, 32, 0);
                                } else {
                                    drawText(graphics, 56, 96, text.bonusStageLabel, 1, 0);
                                }
                                drawSprite(graphics, 50, 117, 1 + levelInfo[displayLevel][5], 0, 0, 0);
                                drawNumber(graphics, 104, 120, timeLimit, 8, 46, 3, 32, 2);
                                drawText(graphics, 112, 120, text.pointsLabel, 1, 0);
                                clipRect[0] = 0;
                                clipRect[1] = 0;
                                clipRect[2] = gameWidth;
                                clipRect[3] = gameHeight;
                                graphics.setClip(0, 0, gameWidth, gameHeight);
                            }
                            if ((layers & 0x8000) != 0) {
                                // Redraw the background of every cell marked dirty, then what lies on it
                                for (int row = 0; row < 13; row++) {
                                    // Only rows with dirty bits are walked, and each dirty cell
                                    // gets its background piece and any items on it redrawn.
                                    if (dirtyRows[row] != 0) {
                                        int bit = 1;
                                        for (int col = 0; col < 13; col++) {
                                            if ((dirtyRows[row] & bit) != 0) {
                                                Image tiles = overlayImages[0];
                                                int height = 18;
                                                int width = 18;
                                                int srcY = row * 18;
                                                // Board column 0 lies 18 pixels left of the drawn
                                                // area, so column c starts at (c - 1) * 18. For
                                                // column 0, dstX is -18; the clamp moves srcX to 0
                                                // and cuts the width to 0, so nothing is drawn.
                                                int srcX = (col - 1) * 18;
                                                int dstY = row * 18;
                                                int dstX = (col - 1) * 18;
                                                if (dstX < 0) {
                                                    srcX -= dstX;
                                                    width = 18 - -dstX;
                                                    dstX = 0;
                                                }
                                                if (dstX + width > mapWidth) {
                                                    width -= dstX + width - mapWidth;
                                                }
                                                if (dstY < 0) {
                                                    srcY -= dstY;
                                                    height = 18 - -dstY;
                                                    dstY = 0;
                                                }
                                                if (dstY + height > mapHeight) {
                                                    height -= dstY + height - mapHeight;
                                                }
                                                if (width > 0 && height > 0) {
                                                    clipRect[0] = dstX;
                                                    clipRect[1] = dstY;
                                                    clipRect[2] = width;
                                                    clipRect[3] = height;
                                                    graphics.setClip(dstX, dstY, width, height);
                                                    // The clip limits drawing to the cell, and the
                                                    // background is placed at dstX - srcX, which is its
                                                    // origin, so the cell shows the matching piece.
                                                    graphics.drawImage(tiles, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
                                                }
                                                int fruit;
                                                // Mode 1 also returns pushed fruit, so fruit that
                                                // was pushed is redrawn too.
                                                if ((fruit = getFruitAt(col, row, 1)) != 0) {
                                                    int frame = fruits[fruit][6] + fruits[fruit][3];
                                                    drawSprite(graphics, fruits[fruit][4], fruits[fruit][5], frame, 0, 0, 0);
                                                }
                                                int secondFruit;
                                                if ((secondFruit = getSecondFruitAt(col, row, 1)) != 0) {
                                                    int frame = fruits[secondFruit][6] + fruits[secondFruit][3];
                                                    drawSprite(graphics, fruits[secondFruit][4], fruits[secondFruit][5], frame,
                                                            0, 0, 0);
                                                }
                                                int ghost;
                                                if ((ghost = board[row][col] >> 20 & 0x1f) != 0) {
                                                    drawSprite(graphics, ghosts[ghost][3], ghosts[ghost][4], ghosts[ghost][5],
                                                            0, 0, 0);
                                                }
                                                int monster;
                                                if ((monster = board[row][col] >> 25 & 0xf) != 0) {
                                                    drawSprite(graphics, monsters[monster][3], monsters[monster][4],
                                                            monsters[monster][5], 0, 0, 0);
                                                }
                                            }
                                            bit <<= 1;
                                        }
                                        dirtyRows[row] = 0;
                                    }
                                }
                                // Fruit entry 0, which no board cell indexes, is drawn after every
                                // repair.
                                drawSprite(graphics, fruits[0][4], fruits[0][5], fruits[0][6] + fruits[0][3], 0, 0, 0);
                                clipRect[0] = 0;
                                clipRect[1] = 0;
                                clipRect[2] = gameWidth;
                                clipRect[3] = gameHeight;
                                graphics.setClip(0, 0, gameWidth, gameHeight);
                            }
                            // Overlay 0 is drawn once until something clears drawnMask bit 4.
                            if ((layers & 4) != 0 && (drawnMask & 4) == 0) {
                                drawOverlay(graphics, 0, 0, 0);
                                drawnMask |= 4;
                            }
                            if ((layers & 8) != 0) {
                                drawOverlay(graphics, 0, 0, 1);
                            }
                            // Items are drawn in full once per full redraw. After that, only the
                            // dirty-cell repair redraws them.
                            if ((layers & 0x10) != 0 && (drawnMask & 0x10) == 0) {
                                drawnMask |= 0x10;
                                for (int i = 0; i < fruitSpawns.length; i++) {
                                    if (fruits[i][0] != 0) {
                                        int frame = fruits[i][6] + fruits[i][3];
                                        drawSprite(graphics, fruits[i][4], fruits[i][5], frame, 0, 0, 0);
                                    }
                                }
                                for (int i = 1; i < ghostSpawns.length; i++) {
                                    if (ghosts[i][0] != 0) {
                                        drawSprite(graphics, ghosts[i][3], ghosts[i][4], ghosts[i][5], 0, 0, 0);
                                    }
                                }
                                for (int i = 1; i < monsterSpawns.length; i++) {
                                    if (monsters[i][0] != 0) {
                                        drawSprite(graphics, monsters[i][3], monsters[i][4], monsters[i][5], 0, 0, 0);
                                    }
                                }
                            }
                            // Doors are drawn every frame and marked dirty, so their cell is
                            // repaired on the next frame before they draw again.
                            if ((layers & 0x10) != 0) {
                                for (int i = 1; i < doorSpawns.length; i++) {
                                    if (doors[i][0] != 0) {
                                        markDirtyArea(doors[i][4], doors[i][5], 1);
                                        // Kind 1 cycles frames 0, 1, 2, 1. Kind 0 is skipped when
                                        // the phase is 3, so it blinks once every four frames.
                                        if (doors[i][3] == 1) {
                                            int[] blink = new int[]{0, 1, 2, 1};
                                            int frame = blink[doors[i][7] & 3];
                                            drawSprite(graphics, doors[i][4], doors[i][5], doors[i][6], frame, 0, 0);
                                        } else if ((doors[i][7] & 3) != 3) {
                                            drawSprite(graphics, doors[i][4], doors[i][5], doors[i][6], 0, 0, 0);
                                        }
                                        // The blink phase stops while the game is frozen.
                                        if (pauseTicks == 0) {
                                            doors[i][7]++;
                                            doors[i][7] %= 4;
                                        }
                                    }
                                }
                            }
                            // Mode 0 marks rows 3 to 5, columns 4 to 9 dirty, so the text is
                            // erased on the next frame unless it is drawn again.
                            if ((layers & 2) != 0) {
                                drawText(graphics, 100, 97, text.readyLabel, 1, 4);
                                markDirtyArea(0, 0, 0);
                            }
                            if ((layers & 0x100) != 0) {
                                drawText(graphics, 100, 97, text.gameOverLabel, 1, 4);
                                markDirtyArea(0, 0, 0);
                            }
                            if ((layers & 0x1000) != 0) {
                                drawNumber(graphics, 100, 65, powerLeft, 8, 46, 5, 32, 4);
                                markDirtyArea(0, 0, 0);
                            }
                            if ((layers & 0x2000) != 0) {
                                drawText(graphics, 100, 73, text.bonusClearLabel, 1, 4);
                                markDirtyArea(0, 0, 0);
                            }
                            if ((layers & 0x4000) != 0) {
                                // Reel sprites are 1 + ((displayLevel + reel) & 15). For example,
                                // level 3 with a reel at 6 shows sprite 10. The center sprite
                                // blinks every second frame while the reels spin.
                                drawSprite(graphics, 76, 112, 1 + (displayLevel + randomTargetX & 0xf), 0, 0, 0);
                                drawSprite(graphics, 112, 112, 1 + (displayLevel + randomTargetY & 0xf), 0, 0, 0);
                                if (wonFlag == 0 && (stateFrames >> 1 & 1) == 0) {
                                    drawSprite(graphics, 94, 111, 17, 0, 0, 0);
                                }
                            }
                            // The board translation is kept so it can be restored after the
                            // panels, which are drawn in screen coordinates.
                            int boardTranslateX = graphics.getTranslateX();
                            int boardTranslateY = graphics.getTranslateY();
                            graphics.translate(-boardTranslateX, -boardTranslateY);
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = screenWidth;
                            clipRect[3] = screenHeight;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            int left = offsetX + boardOffsetX;
                            int top = offsetY + boardOffsetY;
                            // right mirrors left, so both side gaps are the same width.
                            int right = screenWidth - left - 1;
                            int bottom = boardTop + 219;
                            int below;
                            // Fills the strip below the board so old pixels there do not show.
                            if ((below = screenHeight - bottom) > 0) {
                                graphics.setColor(palette[0]);
                                graphics.fillRect(0, bottom, screenWidth, below);
                            }
                            // Side panels are drawn once until drawnMask bit 0x400 is cleared by a
                            // lost or gained life.
                            if ((layers & 0x400) != 0 && (drawnMask & 0x400) == 0) {
                                graphics.setColor(palette[0]);
                                graphics.fillRect(0, top, left, gameHeight);
                                graphics.fillRect(right, top, left + 1, gameHeight);
                                int panelTranslateX = graphics.getTranslateX();
                                int panelTranslateY = graphics.getTranslateY();
                                savedClipLeft = clipLeft;
                                savedClipTop = clipTop;
                                savedClipRight = clipRight;
                                savedClipBottom = clipBottom;
                                clipLeft = 0;
                                clipTop = 0;
                                clipRight = 0 + mapWidth;
                                clipBottom = 0 + mapHeight;
                                graphics.translate(-panelTranslateX + (left - 14), -panelTranslateY + offsetY);
                                clipRect[0] = 0;
                                clipRect[1] = 0;
                                clipRect[2] = screenWidth;
                                clipRect[3] = screenHeight;
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                // Life icons stack upward from the panel bottom, 16 pixels apart:
                                // with 3 lives, icons are drawn at mapHeight - 16 and mapHeight -
                                // 32.
                                int lifeY = mapHeight;
                                for (int life = lives - 1; life > 0; life--) {
                                    lifeY -= 16;
                                    drawSprite(graphics, 0, lifeY, 22, 0, 0, 0);
                                }
                                int rightPanelX;
                                // The right panel starts at the mirror of the left gap, but never
                                // closer than 14 pixels to the screen's right edge.
                                if ((rightPanelX = screenWidth - left) + 14 > screenWidth) {
                                    rightPanelX = screenWidth - 14;
                                }
                                graphics.translate(-graphics.getTranslateX() + rightPanelX,
                                        -graphics.getTranslateY() + offsetY);
                                clipRect[0] = 0;
                                clipRect[1] = 0;
                                clipRect[2] = screenWidth;
                                clipRect[3] = screenHeight;
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                int fruitY = mapHeight;
                                // Fruits of up to the last six levels stack upward. With
                                // displayLevel 2, only levels 0, 1 and 2 appear, since negative
                                // ones are skipped.
                                for (int shown = displayLevel - 5; shown <= displayLevel; shown++) {
                                    if (shown >= 0) {
                                        fruitY -= 16;
                                        drawSprite(graphics, 0, fruitY, 1 + shown, 0, 0, 0);
                                    }
                                }
                                graphics.translate(-graphics.getTranslateX() + panelTranslateX,
                                        -graphics.getTranslateY() + panelTranslateY);
                                clipRect[0] = 0;
                                clipRect[1] = 0;
                                clipRect[2] = screenWidth;
                                clipRect[3] = screenHeight;
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                clipLeft = savedClipLeft;
                                clipTop = savedClipTop;
                                clipRight = savedClipRight;
                                clipBottom = savedClipBottom;
                                drawnMask |= 0x400;
                            }
                            // Score header, drawn once until a score change clears drawnMask bit
                            // 0x800. The clip box is set to the whole screen in the current
                            // coordinates.
                            if ((layers & 0x800) != 0 && (drawnMask & 0x800) == 0) {
                                graphics.setColor(palette[0]);
                                graphics.fillRect(0, 0, screenWidth, top);
                                savedClipLeft = clipLeft;
                                savedClipTop = clipTop;
                                savedClipRight = clipRight;
                                savedClipBottom = clipBottom;
                                clipLeft = -graphics.getTranslateX();
                                clipTop = -graphics.getTranslateY();
                                clipRight = -graphics.getTranslateX() + screenWidth;
                                clipBottom = -graphics.getTranslateY() + screenHeight;
                                drawText(graphics, left + 64, boardTop - 16, text.scoreLabel, 0, 2);
                                drawNumber(graphics, left + 72, boardTop - 8, score, 8, 46, 10, 32, 2);
                                drawText(graphics, left + 168, boardTop - 16, text.highScoreLabel, 0, 2);
                                drawNumber(graphics, left + 144, boardTop - 8, highScore, 8, 46, 10, 32, 2);
                                clipLeft = savedClipLeft;
                                clipTop = savedClipTop;
                                clipRight = savedClipRight;
                                clipBottom = savedClipBottom;
                                drawnMask |= 0x800;
                            }
                            graphics.translate(-graphics.getTranslateX() + boardTranslateX,
                                    -graphics.getTranslateY() + boardTranslateY);
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = gameWidth;
                            clipRect[3] = gameHeight;
                            graphics.setClip(0, 0, gameWidth, gameHeight);
                            drawBorder = 0;
                            // Enemies are cut to the board width by the software clip box.
                            if ((layers & 0x40) != 0) {
                                savedClipLeft = clipLeft;
                                savedClipTop = clipTop;
                                savedClipRight = clipRight;
                                savedClipBottom = clipBottom;
                                clipLeft = 0;
                                clipTop = 0;
                                clipRight = 201;
                                clipBottom = 0 + mapHeight;
                                for (int n = 0; n < 4; n++) {
                                    // An enemy just eaten is skipped while the freeze lasts, and
                                    // is drawn again after its flag is cleared.
                                    if ((enemies[n][20] & 2) != 0) {
                                        if (pauseTicks > 0) {
                                            continue;
                                        }
                                        enemies[n][20] &= ~2;
                                    }
                                    // The body is drawn unless the enemy is returning as eyes.
                                    if ((enemies[n][20] & 1) == 0) {
                                        int sprite;
                                        int frame;
                                        // A frightened body uses sprite 39 and alternates frames 0
                                        // and 1. In the last 10 frames it shows frame 3 instead of
                                        // 1, so it flashes.
                                        if ((enemies[n][20] & 4) != 0) {
                                            sprite = 39;
                                            frame = frightTimer & 1;
                                            if (frightTimer < 10 && (frightTimer & 1) != 0) {
                                                frame += 2;
                                            }
                                        } else if (frightCountdown > 0) {
                                            sprite = enemies[n][16];
                                            if ((enemies[n][5] & 1) == 0) {
                                                sprite++;
                                            } else {
                                                sprite += 2;
                                            }
                                            frame = frightCountdown & 1;
                                        } else {
                                            sprite = enemies[n][16];
                                            frame = animTick & 1;
                                        }
                                        drawSprite(graphics, enemies[n][3], enemies[n][4] + 8 - 1, sprite, frame, 0, 5);
                                        markDirtyArea(enemies[n][3], enemies[n][4], 3);
                                    }
                                    // Eyes are drawn over normal bodies and over returning
                                    // enemies, but not over frightened bodies. While the player is
                                    // powered, eye frames 4 to 7 are used.
                                    if ((enemies[n][20] & 4) == 0 || (enemies[n][20] & 1) != 0) {
                                        int eyeFrame;
                                        if (frightCountdown != 0 && (enemies[n][20] & 1) == 0) {
                                            eyeFrame = 4 + enemies[n][5];
                                        } else {
                                            eyeFrame = enemies[n][5];
                                        }
                                        int shake = 0;
                                        // During the start delay the eyes shake one pixel left and
                                        // right on alternate frames.
                                        if (enemies[n][21] != 0) {
                                            shake = 0 + ((animTick & 1) == 0 ? 1 : -1);
                                        }
                                        drawSprite(graphics, enemies[n][3] + shake, enemies[n][4] + 8 - 1, 40, eyeFrame,
                                                0, 5);
                                        markDirtyArea(enemies[n][3], enemies[n][4], 3);
                                    }
                                }
                                clipLeft = savedClipLeft;
                                clipTop = savedClipTop;
                                clipRight = savedClipRight;
                                clipBottom = savedClipBottom;
                            }
                            // The player is clipped to the screen area from the board's left edge
                            // to its mirror on the right.
                            if ((layers & 0x20) != 0) {
                                clipRect[0] = -graphics.getTranslateX();
                                clipRect[1] = -graphics.getTranslateY();
                                clipRect[2] = screenWidth;
                                clipRect[3] = screenHeight;
                                graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), screenWidth,
                                        screenHeight);
                                int viewLeft = -graphics.getTranslateX() + left;
                                int viewTop = -graphics.getTranslateY() + top;
                                int viewWidth = right - left;
                                int viewHeight = screenHeight - graphics.getTranslateY() - viewTop;
                                savedClipLeft = clipLeft;
                                savedClipTop = clipTop;
                                savedClipRight = clipRight;
                                savedClipBottom = clipBottom;
                                clipLeft = viewLeft;
                                clipTop = viewTop;
                                clipRight = viewLeft + viewWidth;
                                clipBottom = viewTop + viewHeight;
                                switch (player[16]) {
                                    case 0: {
                                        int[] walkCycle = {0, 1, 2, 1};
                                        int sprite;
                                        if (frightCountdown == 0) {
                                            sprite = 21;
                                        } else {
                                            sprite = 23;
                                            if (frightCountdown < 10) {
                                                sprite = 23 + (frightCountdown & 1);
                                            }
                                        }
                                        // Frame is direction * 3 plus the walk cycle step. For
                                        // example, facing right (1) at step 1 gives frame 4. In
                                        // the cleared and payout states the walk cycle is not
                                        // added.
                                        int frame = player[5] * 3;
                                        if (roundState != 3 && roundState != 6) {
                                            frame += walkCycle[player[19]];
                                        }
                                        drawSprite(graphics, player[3], player[4], sprite, frame, 0, 12);
                                        // The walk cycle does not advance during a freeze.
                                        if (pauseTicks == 0) {
                                            player[19]++;
                                            player[19] %= 4;
                                        }
                                        break;
                                    }
                                    case 1:
                                        // Dying plays frames 0 to 10 once and then stays on frame
                                        // 10.
                                        drawSprite(graphics, player[3], player[4], 26, player[19], 0, 12);
                                        if (player[19] < 10 && pauseTicks == 0) {
                                            player[19]++;
                                            player[19] %= 11;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Mode 3 marks the cell and its four neighbours. While powered,
                                // mode 7 adds the diagonals.
                                if (frightCountdown == 0) {
                                    markDirtyArea(player[3], player[4], 3);
                                } else {
                                    markDirtyArea(player[3], player[4], 7);
                                }
                                clipLeft = savedClipLeft;
                                clipTop = savedClipTop;
                                clipRight = savedClipRight;
                                clipBottom = savedClipBottom;
                            }
                            // The score popup stays while pauseTicks is above 1. Then its area is
                            // marked dirty (cell, neighbours and the column two to the left) so it
                            // is erased, and the popup ends.
                            if (eatScoreIndex >= 0) {
                                drawSprite(graphics, eatX, eatY, 70 + eatScoreIndex, 0, 0, 12);
                                if (pauseTicks <= 1) {
                                    markDirtyArea(eatX + 10, eatY, 11);
                                    eatScoreIndex = -1;
                                }
                            }
                        }
                        if (screenState[0] == 15 && redraw != 0) {
                            graphics.setFont(fonts[2]);
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, screenHeight);
                            int titleY = screenHeight * 20 / 100;
                            graphics.setColor(palette[7]);
                            // The pause title depends on whether a round is in progress.
                            if ((flags & 0x80000000) != 0) {
                                graphics.drawString(text.pauseTitle, screenWidth / 2, titleY, Graphics.BOTTOM | Graphics.HCENTER);
                            } else {
                                graphics.drawString(text.pauseTitleIdle, screenWidth / 2, titleY, Graphics.BOTTOM | Graphics.HCENTER);
                            }
                            drawMenu(graphics, menuLayout, menuItems);
                        }
                        if (screenState[0] == 18) {
                            graphics.translate(-graphics.getTranslateX() + offsetX, -graphics.getTranslateY() + offsetY);
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = gameWidth;
                            clipRect[3] = gameHeight;
                            graphics.setClip(0, 0, gameWidth, gameHeight);
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, gameWidth, gameHeight);
                            // Cutscene actors are drawn from fixed-point positions, with the eyes
                            // sprite on top when an eyes frame is set.
                            for (int i = 0; i < 36; i++) {
                                int[] actor;
                                if ((actor = actors[i])[0] != 0) {
                                    drawSprite(graphics, actor[2] >> 12, (actor[3] >> 12) + 7, actor[1], actor[12], 0, 5);
                                    if (actor[13] != -1) {
                                        drawSprite(graphics, actor[2] >> 12, (actor[3] >> 12) + 7, 40, actor[13], 0, 5);
                                    }
                                }
                            }
                            // The cutscene leaves the area outside the play field to the border
                            // fill below.
                            drawBorder = 1;
                        }
                        if (listItems != null) {
                            if (listScrollMax > 0) {
                                // The list scrolls one line per frame while up or down is held,
                                // clamped to 0 and listScrollMax.
                                if ((keysHeld & 0x1004) != 0) {
                                    listScroll -= fontHeight[listFont];
                                    if (listScroll < 0) {
                                        listScroll = 0;
                                    }
                                }
                                if ((keysHeld & 0x8100) != 0) {
                                    listScroll += fontHeight[listFont];
                                    if (listScroll > listScrollMax) {
                                        listScroll = listScrollMax;
                                    }
                                }
                                if (redraw != 0) {
                                    int thumbHeight;
                                    // The thumb height is the view height scaled by view / (view +
                                    // scroll range). For example, a 300-pixel view with 300 of
                                    // range gives 150, and it moves over the remaining 150 pixels
                                    // as listScroll goes from 0 to the maximum.
                                    if ((thumbHeight = listViewHeight * listViewHeight / (listViewHeight + listScrollMax)) < 1) {
                                        thumbHeight = 1;
                                    }
                                    int thumbY = (listViewHeight - thumbHeight) * listScroll / listScrollMax;
                                    graphics.setColor(palette[12]);
                                    graphics.drawRect(screenWidth - 4, 0, 3, screenHeight);
                                    graphics.setColor(palette[4]);
                                    graphics.fillRect(screenWidth - 4 + 1, thumbY, 2, thumbHeight);
                                }
                            }
                            if (redraw != 0) {
                                drawWrappedText(graphics, listItems, palette[7], listFont, listViewHeight, listScroll);
                            }
                        }
                        // Fills the four margins around the play area.
                        if (drawBorder != 0) {
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = screenWidth;
                            clipRect[3] = screenHeight;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            int borderLeft = offsetX;
                            int borderTop = offsetY;
                            int borderRight = screenWidth - borderLeft - 1;
                            int borderBottom = screenHeight - borderTop;
                            graphics.setColor(palette[0]);
                            graphics.fillRect(0, 0, screenWidth, borderTop);
                            graphics.fillRect(0, borderTop, borderLeft, gameHeight);
                            graphics.fillRect(borderRight, borderTop, borderLeft + 1, gameHeight);
                            graphics.fillRect(0, borderBottom, screenWidth, borderTop);
                        }
                        // The sound icon shows at the top left on screens that take the mute key,
                        // and only while sound is on.
                        if (inputActive && images[2] != null) {
                            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                            clipRect[0] = 0;
                            clipRect[1] = 0;
                            clipRect[2] = screenWidth;
                            clipRect[3] = screenHeight;
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            if (options[1] == 0) {
                                graphics.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } catch (Exception e) {}
                    // Not reached when the menu breaks out early, so redraw stays set while the
                    // wipe runs.
                    redraw = 0;
                }
                if ((flags & 1) != 0) {
                    // Loading screen with progress bar
                    if (overlayMode == 3 || overlayMode == 2) {
                        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                        resetClip(graphics);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                        graphics.setColor(16711422);
                        String message = text.loadingText;
                        int centerX = screenWidth / 2;
                        int baseline = screenHeight * 55 / 100;
                        int textX = centerX - (fonts[1].stringWidth(message) >> 1);
                        int textY = baseline - fontHeight[1];
                        graphics.setColor(palette[7]);
                        graphics.drawString(message, textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                    int barX = screenWidth * 10 / 100;
                    int barY = screenHeight * 60 / 100;
                    int barWidth = screenWidth * 80 / 100;
                    int barHeight = screenHeight * 6 / 100;
                    int fillWidth;
                    // Fill is progress * width / 4096, capped at the full width. For example, 2048
                    // on a 192-pixel bar fills 96 pixels.
                    if ((fillWidth = loadProgress * barWidth / 4096) > barWidth) {
                        fillWidth = barWidth;
                    }
                    resetClip(graphics);
                    graphics.setColor(1317185);
                    graphics.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
                    graphics.setColor(6553410);
                    graphics.fillRect(barX, barY, fillWidth, barHeight);
                    graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
                    clipRect[0] = 0;
                    clipRect[1] = 0;
                    clipRect[2] = gameWidth;
                    clipRect[3] = gameHeight;
                    graphics.setClip(0, 0, gameWidth, gameHeight);
                }
            }
            // The soft-key bar is drawn only when setSoftKeys or the wipe asked for it.
            if (!needsRepaint) {
                return;
            }
            needsRepaint = false;
            int height = getHeight();
            int width = getWidth();
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, width, height);
            graphics.setFont(fonts[0]);
            // The bar is one small-font ascent plus 2 pixels high, which matches what
            // layoutScreen(0) takes off screenHeight.
            int barHeight = ascent[0] + 2;
            int barTop = height - barHeight;
            if (softKeyIds[0] != 0 || softKeyIds[1] != 0) {
                graphics.setColor(8947848);
                graphics.fillRect(0, barTop, width, barHeight);
                graphics.setColor(palette[0]);
                barTop++;
                if (softKeyIds[0] != 0) {
                    graphics.drawString(softKeyLabels[softKeyIds[0]], 1, barTop, Graphics.TOP | Graphics.LEFT);
                }
                if (softKeyIds[1] != 0) {
                    graphics.drawString(softKeyLabels[softKeyIds[1]], width - 1, barTop, Graphics.TOP | Graphics.RIGHT);
                }
                // With no labels, the bar is filled plain instead.
                return;
            }
            graphics.setColor(palette[0]);
            graphics.fillRect(0, barTop, width, barHeight);
        } catch (Exception e) {}
    }

    @Override
    public final void run() {
        long startTime = System.currentTimeMillis();
        long lastTime = System.currentTimeMillis() - 1L;
        // Wait up to ten seconds for the full-screen switch to change the canvas height
        while (canvasHeight == getHeight() && System.currentTimeMillis() - startTime <= 10000L) {}
        // Starts with no pending change, all flags clear, and the bottom stack frame holding
        // screen id -1.
        pendingScreen = -1;
        flags = 0;
        animTick = 0;
        pendingMode = 0;
        screenStack = new int[4][32];
        stackDepth = 0;
        screenState = screenStack[stackDepth];
        screenState[0] = -1;
        screenState[2] = 0;
        screenState[3] = 0;
        screenState[4] = 0;
        screenState[5] = 0;
        int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        for (int i = 0; i < 3; i++) {
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSizes[i]);
            fontHeight[i] = fonts[i].getHeight();
            hashWidth[i] = fonts[i].stringWidth("#");
            ascent[i] = fonts[i].getBaselinePosition();
            // When the baseline is above the height, or leaves more than half the height below it,
            // ascent becomes the full height. For example, height 16 with baseline 5 gives ascent
            // 16 and descent 0.
            if (fontHeight[i] < ascent[i] || fontHeight[i] - ascent[i] > fontHeight[i] / 2) {
                ascent[i] = fontHeight[i];
            }
            descent[i] = fontHeight[i] - ascent[i];
        }
        // Layout comes first, because clearFrame and the screens use the screen size.
        layoutScreen(0, 0);
        setSoftKeys(0, 0, 0);
        clearFrame(0);
        // Clears input and blocks it for the first frame.
        runCommand(0);
        // Clears the stream fields, then reads blob 0 from resource D into memory.
        resourceCommand(0, 0);
        resourceCommand(2, 0);
        saveSize = 32;
        // The buffer exists before the store is opened, so a failed open leaves a zeroed record in
        // use.
        saveData = new byte[saveSize];
        RecordStore store = null;
        try {
            // One 32-byte record in store REC. A new store gets a zeroed record. On failure the
            // zeroed buffer stays in use and the store is closed.
            if ((store = RecordStore.openRecordStore("REC", true)).getNumRecords() == 0) {
                saveData = new byte[saveSize];
                for (int i = 0; i < saveData.length; i++) {
                    saveData[i] = 0;
                }
                recordId = store.addRecord(saveData, 0, saveData.length);
            } else {
                recordId = store.enumerateRecords(null, null, true).nextRecordId();
                saveData = store.getRecord(recordId);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {}
        }
        // Reads the saved language index from byte 20.
        handleOptions(0);
        for (int i = 0; i < 256; i++) {
            images[i] = null;
        }
        for (int i = 0; i < 8; i++) {
            imageSlots[i] = -1;
        }
        clipLeft = 0;
        clipTop = 0;
        // The sprite clip box starts as the whole play area.
        clipRight = mapWidth;
        clipBottom = mapHeight;
        selection = 65535;
        frameTimes[2] = 0;
        // Sets 0x40 so paint draws content from the first frame.
        flags |= 0x240;
        // pendingMode is 0 here, so the boot screen replaces the empty frame.
        changeScreen(1);
        running = true;
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        try {
            frameDelta = (int) (System.currentTimeMillis() - lastTime);
            while (true) {
                long now = System.currentTimeMillis();
                // A frame that comes after a long stall counts as 160 ms, so round timers advance
                // by at most that much.
                frameDelta = (int) (now - lastTime);
                if (frameDelta > 160) {
                    frameDelta = 160;
                }
                lastTime = now;
                // Relayout whenever the canvas height no longer matches the stored layout, for
                // example after the soft-key or full-screen change settles.
                if (screenHeight != getHeight() - (ascent[0] + 2)) {
                    layoutScreen(0, 0);
                }
                // Input is latched before the screen change and the update, so both see the same
                // keys.
                runCommand(2);
                // A delay of n runs the change on the n + 1-th frame after it was queued.
                if (pendingScreen != -1 && pendingDelay-- <= 0) {
                    changeScreen(pendingScreen);
                    pendingScreen = -1;
                }
                handleScreen(4);
                flags |= 0x40;
                repaint();
                // The loop aims for 80 ms per frame. If the work took 30 ms, it sleeps 50; if it
                // took 80 or more, it does not sleep.
                frameTimes[1] = (int) (System.currentTimeMillis() - now);
                if (frameTimes[1] < 80) {
                    int sleep;
                    if ((sleep = 80 - frameTimes[1]) > 80) {
                        sleep = 80;
                    }
                    if (sleep >= 0) {
                        Thread.sleep(sleep);
                    }
                }
                // Reload request from the menu's extra item: input is cleared and the Popup is
                // shown with the current language.
                if (reloadPending) {
                    reloadPending = false;
                    runCommand(5);
                    repaint();
                    Popup popup = new Popup(app, -6, -7, Font.SIZE_SMALL, 5, 10, 2, 10, text.getLanguage());
                    popup.show(this);
                    repaint();
                }
            }
        } catch (Exception e) {
            return;
        }
    }

    private void layoutScreen(int mode, int color) {
        if (mode == 0) {
            // Mode 0 sets the fixed play area and centers it. For example, a 240 by 320 canvas
            // with small ascent 12 gives screenHeight 306, offsetX 8 and offsetY 33.
            gameWidth = 224;
            gameHeight = 240;
            mapWidth = 224;
            mapHeight = 240;
            screenWidth = getWidth();
            screenHeight = getHeight();
            flags |= 0x800;
            screenHeight -= ascent[0] + 2;
            offsetX = (screenWidth - gameWidth) / 2;
            offsetY = (screenHeight - gameHeight) / 2;
            return;
        }
        // Mode 2 fills the screen with the given color while keeping the caller's clip, by saving
        // and restoring the clip around the fill.
        if (mode == 2) {
            int clipX = currentGraphics.getClipX();
            int clipY = currentGraphics.getClipY();
            int clipWidth = currentGraphics.getClipWidth();
            int clipHeight = currentGraphics.getClipHeight();
            currentGraphics.clipRect(0, 0, screenWidth, screenHeight);
            saveClip(currentGraphics);
            resetClip(currentGraphics);
            currentGraphics.setColor(color);
            currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
            restoreClip(currentGraphics);
            currentGraphics.clipRect(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private int clearFrame(int mode) {
        // currentGraphics is cleared so the fill runs only if a paint has stored a Graphics again
        // in the meantime. repaint only queues a paint, so the method usually returns 0 here.
        currentGraphics = null;
        // Makes the queued paint skip once, so it does not draw a stale frame.
        flags |= 0x80000;
        flags |= 0x40;
        repaint();
        if (currentGraphics == null) {
            return 0;
        }
        frameTimes[2] = palette[0];
        currentGraphics.setColor(frameTimes[2]);
        currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
        currentGraphics.clipRect(offsetX, offsetY, gameWidth, gameHeight);
        return 0;
    }

    private void resetClip(Graphics graphics) {
        clipRect[0] = 0;
        clipRect[1] = 0;
        clipRect[2] = screenWidth;
        clipRect[3] = screenHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void saveClip(Graphics graphics) {
        savedClip[0] = graphics.getClipX();
        savedClip[1] = graphics.getClipY();
        savedClip[2] = graphics.getClipWidth();
        savedClip[3] = graphics.getClipHeight();
    }

    private void restoreClip(Graphics graphics) {
        clipRect[0] = savedClip[0];
        clipRect[1] = savedClip[1];
        clipRect[2] = savedClip[2];
        clipRect[3] = savedClip[3];
        graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    private void drawArrow(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height,
            int anchor) {
        // Anchor bits work as in drawSprite, but for a fixed 8 by 8 cell: 4 centers x, 2
        // right-aligns, 8 centers y and 1 bottom-aligns.
        if ((anchor & 4) != 0) {
            x -= 4;
        } else if ((anchor & 2) != 0) {
            x -= 8;
        }
        if ((anchor & 8) != 0) {
            y -= 4;
        } else if ((anchor & 1) != 0) {
            y -= 8;
        }
        clipRect[0] = x;
        clipRect[1] = y;
        clipRect[2] = 8;
        clipRect[3] = 8;
        graphics.setClip(x, y, 8, 8);
        // srcX selects the 8-pixel column of the arrow image: drawMenu uses 0 for the top arrow
        // and 8 for the bottom one.
        graphics.drawImage(image, x - srcX, y, Graphics.TOP | Graphics.LEFT);
    }

    private int imageCommand(int cmd, int index) {
        // Commands: 0 drops all images and resets imageBase, 1 and 4 drop all images, 2 loads one
        // image if it is missing, and 3 drops one.
        if (cmd == 0) {
            for (int i = 0; i < 256; i++) {
                images[i] = null;
            }
            imageBase = 0;
        } else if (cmd == 1) {
            imageCommand(4, 0);
        } else if (cmd == 2) {
            // A collection is requested before each load to make room for the new image.
            Thread.yield();
            System.gc();
            Thread.yield();
            if (images[index] != null) {
                return 1;
            }
            int length;
            // Section 1 of blob 0 is tried first. Only when that item has no bytes is the file
            // path from imagePaths used, offset by imageBase.
            if ((length = sectionLengths[0][1][index]) > 0) {
                try {
                    resourceCommand(7, index);
                    byte[] bytes = new byte[length];
                    readBytes(bytes);
                    images[index] = Image.createImage(bytes, 0, bytes.length);
                    resourceCommand(4, 0);
                } catch (Exception e) {}
            } else {
                try {
                    images[index] = Image.createImage(imagePaths[1][index + imageBase]);
                } catch (Exception e) {}
            }
        } else if (cmd == 3) {
            images[index] = null;
        } else if (cmd == 4) {
            for (int i = 0; i < 256; i++) {
                imageCommand(3, i);
            }
        }
        return 0;
    }

    private void putValue(int offset, int unused, int value, int size) {
        // Size 4 stores big-endian: 30000 becomes bytes 0, 0, 117 and 48. Any other size stores
        // only the low byte.
        if (size == 4) {
            saveData[offset] = (byte) (value >>> 24);
            saveData[offset + 1] = (byte) (value >> 16);
            saveData[offset + 2] = (byte) (value >> 8);
            saveData[offset + 3] = (byte) value;
            return;
        }
        saveData[offset] = (byte) value;
    }

    private void saveRecord() {
        // Flag 0x20 turns saving off.
        if ((flags & 0x20) != 0) {
            return;
        }
        RecordStore store = null;
        try {
            (store = RecordStore.openRecordStore("REC", false)).setRecord(recordId, saveData, 0, saveData.length);
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            // A failed write still closes the store it opened.
            try {
                store.closeRecordStore();
            } catch (Exception closeError) {}
            return;
        }
    }

    private int readValue(int offset, int unused, int size) {
        // Reads what putValue wrote. The one-byte form returns the byte sign-extended, so stored
        // values above 127 come back negative.
        if (size == 4) {
            return (saveData[offset] & 0xff) << 24 | (saveData[offset + 1] & 0xff) << 16
                    | (saveData[offset + 2] & 0xff) << 8 | saveData[offset + 3] & 0xff;
        }
        return saveData[offset];
    }

    private void setSoftKeys(int cmd, int left, int right) {
        // Commands: 0 clears both keys and sets the two fixed labels, 4 sets one key, 5 sets both,
        // and 6 fills the localized labels once and requests a bar repaint.
        switch (cmd) {
            case 0:
                needsRepaint = false;
                softKeyIds[0] = 0;
                softKeyIds[1] = 0;
                softKeyLabels[0] = " ";
                softKeyLabels[1] = "OK";
                softKeyLabels[2] = null;
                return;
            case 4:
                softKeyIds[left] = right;
                setSoftKeys(6, 0, 0);
                return;
            case 5:
                softKeyIds[0] = left;
                softKeyIds[1] = right;
                setSoftKeys(6, 0, 0);
                return;
            case 6:
                // The localized labels are copied only once and only after text exists, so label
                // ids 2 to 10 are meaningful after a language has been chosen.
                if (softKeyLabels[2] == null && text != null) {
                    softKeyLabels[2] = text.softKeyPause;
                    softKeyLabels[3] = text.softKeyBack;
                    softKeyLabels[4] = text.softKeyAccept;
                    softKeyLabels[5] = text.softKeyCancel;
                    softKeyLabels[6] = text.softKeyYes;
                    softKeyLabels[7] = text.softKeyNo;
                    softKeyLabels[8] = text.softKeySkip;
                    softKeyLabels[9] = text.softKeySelect;
                    softKeyLabels[10] = text.softKeyExit;
                }
                needsRepaint = true;
                break;
            default:
                break;
        }
    }

    private int runCommand(int cmd) {
        switch (cmd) {
            case 0: {
                runCommand(4);
                break;
            }
            case 2: {
                // The pending downs are captured before releases are removed, so a key pressed and
                // released within one frame still counts as held for that frame.
                int pending = keysDownPending;
                keysDownPending &= ~keysUpPending;
                keysUpPending = 0;
                int held = pending;
                keyFrameReset = 0;
                // After runCommand(4), held keys are ignored for exactly one frame, because the
                // flag is cleared at the end of this command either way.
                if ((flags & 0x20000) != 0) {
                    if (held == 0) {
                        flags &= ~0x20000;
                    } else {
                        held = 0;
                    }
                }
                // Pressed bits are the ones newly held this frame. For example, going from 0x1000
                // to 0x11000 gives pressed 0x10000.
                keysPressed = ~keysHeld & held;
                keysHeld = held;
                keysRepeated = 0;
                for (int i = 0; i < 32; i++) {
                    if ((keysHeld & 1 << i) != 0) {
                        // Repeat fires on the first held frame and then on every frame from the
                        // ninth onward, because the count is checked before it is incremented.
                        if (keyHoldFrames[i] == 0 || keyHoldFrames[i] >= 8) {
                            keysRepeated |= 1 << i;
                        }
                        keyHoldFrames[i]++;
                    } else {
                        keyHoldFrames[i] = 0;
                    }
                }
                if ((flags & 0x20000) != 0) {
                    flags &= ~0x20000;
                }
                break;
            }
            case 4: {
                // Clears all key state and then blocks the next frame's input.
                runCommand(5);
                flags |= 0x20000;
                break;
            }
            case 5:
                keysHeld = 0;
                keysPressed = 0;
                keyFrameReset = 0;
                keysDownPending = 0;
                keysUpPending = 0;
                for (int i = 0; i < 32; i++) {
                    keyHoldFrames[i] = 0;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        redraw = 1;
        // The soft keys are matched by their raw codes -6 and -7 before game actions, so they
        // never map to a direction.
        if (keyCode == -6) {
            keysDownPending |= 0x20000;
            return;
        }
        if (keyCode == -7) {
            keysDownPending |= 0x40000;
            return;
        }
        // Game actions are checked before digits, so a key the device maps to a direction sets the
        // direction bit and not its digit bit.
        switch (getGameAction(keyCode)) {
            case UP:
                keysDownPending |= 0x1000;
                return;
            case LEFT:
                keysDownPending |= 0x2000;
                return;
            case RIGHT:
                keysDownPending |= 0x4000;
                return;
            case DOWN:
                keysDownPending |= 0x8000;
                return;
            case FIRE:
                keysDownPending |= 0x10000;
                return;
            default:
                switch (keyCode) {
                    case KEY_POUND:
                        keysDownPending |= 0x800;
                        break;
                    case KEY_STAR:
                        keysDownPending |= 0x400;
                        return;
                    case KEY_NUM0:
                        keysDownPending |= 1;
                        return;
                    case KEY_NUM1:
                        keysDownPending |= 2;
                        return;
                    case KEY_NUM2:
                        keysDownPending |= 4;
                        return;
                    case KEY_NUM3:
                        keysDownPending |= 8;
                        return;
                    case KEY_NUM4:
                        keysDownPending |= 0x10;
                        return;
                    case KEY_NUM5:
                        keysDownPending |= 0x20;
                        return;
                    case KEY_NUM6:
                        keysDownPending |= 0x40;
                        return;
                    case KEY_NUM7:
                        keysDownPending |= 0x80;
                        return;
                    case KEY_NUM8:
                        keysDownPending |= 0x100;
                        return;
                    case KEY_NUM9:
                        keysDownPending |= 0x200;
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        redraw = 1;
        // Release handling mirrors keyPressed bit for bit.
        if (keyCode == -6) {
            keysUpPending |= 0x20000;
            return;
        }
        if (keyCode == -7) {
            keysUpPending |= 0x40000;
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                keysUpPending |= 0x1000;
                return;
            case LEFT:
                keysUpPending |= 0x2000;
                return;
            case RIGHT:
                keysUpPending |= 0x4000;
                return;
            case DOWN:
                keysUpPending |= 0x8000;
                return;
            case FIRE:
                keysUpPending |= 0x10000;
                return;
            default:
                switch (keyCode) {
                    case KEY_POUND:
                        keysUpPending |= 0x800;
                        break;
                    case KEY_STAR:
                        keysUpPending |= 0x400;
                        return;
                    case KEY_NUM0:
                        keysUpPending |= 1;
                        return;
                    case KEY_NUM1:
                        keysUpPending |= 2;
                        return;
                    case KEY_NUM2:
                        keysUpPending |= 4;
                        return;
                    case KEY_NUM3:
                        keysUpPending |= 8;
                        return;
                    case KEY_NUM4:
                        keysUpPending |= 0x10;
                        return;
                    case KEY_NUM5:
                        keysUpPending |= 0x20;
                        return;
                    case KEY_NUM6:
                        keysUpPending |= 0x40;
                        return;
                    case KEY_NUM7:
                        keysUpPending |= 0x80;
                        return;
                    case KEY_NUM8:
                        keysUpPending |= 0x100;
                        return;
                    case KEY_NUM9:
                        keysUpPending |= 0x200;
                        return;
                    default:
                        break;
                }
                return;
        }
    }

    private int resourceCommand(int cmd, int arg) {
        int result = 0;
        int op;
        // Bit 0x10 is ignored, so command 22 acts as 6.
        switch (op = cmd & ~0x10) {
            case 0:
                // Command 0 only drops the stream references.
                resStream = null;
                dataStream = null;
                byteStream = null;
                break;
            case 1: {
                resourceCommand(4, 0);
                break;
            }
            case 2:
                // Read the data file's table of contents, then the whole file into memory
                try {
                    // The blob index comes from the low 16 bits of arg.
                    int blob = arg & 0xffff;
                    resName = "D";
                    resourceCommand(3, 0);
                    // The table of contents is a sequence of ints: flags, one skipped value, a
                    // header, the section count, then for each section an item count followed by
                    // an offset and length per item.
                    blobFlags[blob] = resourceCommand(12, 4);
                    resourceCommand(12, 4);
                    blobHeaders[blob] = resourceCommand(12, 4);
                    sectionCounts[blob] = resourceCommand(12, 4);
                    sectionSizes[blob] = new int[sectionCounts[blob]];
                    sectionOffsets[blob] = new int[sectionCounts[blob]][];
                    sectionLengths[blob] = new int[sectionCounts[blob]][];
                    int totalSize = 0;
                    for (int section = 0; section < sectionCounts[blob]; section++) {
                        sectionSizes[blob][section] = resourceCommand(12, 4);
                        sectionOffsets[blob][section] = new int[sectionSizes[blob][section]];
                        sectionLengths[blob][section] = new int[sectionSizes[blob][section]];
                        for (int item = 0; item < sectionSizes[blob][section]; item++) {
                            sectionOffsets[blob][section][item] = resourceCommand(12, 4);
                            sectionLengths[blob][section][item] = resourceCommand(12, 4);
                            // totalSize ends as the end of the last item with a positive length in
                            // table order. Zero-length items do not change it.
                            if (sectionLengths[blob][section][item] > 0) {
                                totalSize = sectionOffsets[blob][section][item] + sectionLengths[blob][section][item];
                            }
                        }
                    }
                    resourceCommand(4, 0);
                    resName = "D";
                    // The file is opened again and read from its start, so item offsets count from
                    // the beginning of the file.
                    resourceCommand(3, 0);
                    blobs[blob] = new byte[totalSize];
                    int read;
                    // Reads until the buffer is full or the stream ends.
                    for (int pos = 0; (read = dataStream.read(blobs[blob], pos, totalSize - pos)) != -1
                            && pos < totalSize; pos += read) {}
                    resourceCommand(4, 0);
                    break;
                } catch (Exception e) {
                    e.getMessage();
                    System.out.println("eFILE_CMD_FAT_INIT Error");
                    break;
                }
            case 3:
                try {
                    // Resources are looked up relative to the application class with a leading
                    // slash, so resName D becomes /D.
                    resStream = app.getClass().getResourceAsStream("/" + resName);
                    dataStream = new DataInputStream(resStream);
                    break;
                } catch (Exception e) {
                    break;
                }
            case 4:
                try {
                    if (dataStream != null) {
                        dataStream.close();
                        dataStream = null;
                    }
                    if (resStream != null) {
                        resStream = null;
                    }
                    byteStream = null;
                    break;
                } catch (Exception e) {
                    dataStream = null;
                    resStream = null;
                    byteStream = null;
                    break;
                }
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                try {
                    int section;
                    int blob;
                    int item;
                    // Op 5 unpacks section, blob and item from arg: 0x01000005 gives section 1,
                    // blob 0 and item 5. Ops 6 to 11 use blob 0 with section op - 6, so command 7
                    // reads image items from section 1.
                    if (op == 5) {
                        section = arg >>> 24;
                        blob = arg >> 16 & 0xff;
                        item = arg & 0xffff;
                    } else {
                        section = op - 6;
                        item = arg;
                        blob = 0;
                    }
                    // The result is the item's length, and dataStream is left positioned at the
                    // item's first byte.
                    result = sectionLengths[blob][section][item];
                    byteStream = new ByteArrayInputStream(blobs[blob], 0, blobs[blob].length);
                    dataStream = new DataInputStream(byteStream);
                    dataStream.skip(sectionOffsets[blob][section][item]);
                    break;
                } catch (Exception e) {
                    break;
                }
            case 12:
                try {
                    // Width codes: 4 reads an int, 1 a signed byte, 9 an unsigned byte, and
                    // anything else a short. Errors give 0.
                    if (arg == 4) {
                        result = dataStream.readInt();
                        break;
                    }
                    if (arg == 1) {
                        result = dataStream.readByte();
                        break;
                    }
                    if (arg == 9) {
                        result = dataStream.readUnsignedByte();
                        break;
                    }
                    result = dataStream.readShort();
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
        return result;
    }

    private byte[] readBytes(byte[] out) {
        try {
            // Errors leave the rest of the buffer as it was (zeros for a new array).
            dataStream.readFully(out);
        } catch (EOFException e) {} catch (IOException e) {} catch (Exception e) {}
        return out;
    }

    private int[] readIntArray(int mode) {
        int[] values;
        try {
            int count;
            // Bit 0x80 reads the count as one unsigned byte, otherwise as an int. The low bits set
            // the element width: 4 int, 2 short, 1 signed byte, or otherwise unsigned byte.
            if ((mode & 0x80) != 0) {
                count = dataStream.readUnsignedByte();
            } else {
                count = dataStream.readInt();
            }
            int size = mode & ~0x80;
            values = new int[count];
            for (int i = 0; i < count; i++) {
                if (size == 4) {
                    values[i] = dataStream.readInt();
                } else if (size == 2) {
                    values[i] = dataStream.readShort();
                } else if (size == 1) {
                    values[i] = dataStream.readByte();
                } else {
                    values[i] = dataStream.readUnsignedByte();
                }
            }
        } catch (IOException e) {
            values = null;
        }
        return values;
    }

    private int[][] readIntArrays(int mode) {
        int[][] values;
        try {
            int count;
            // The outer count uses the same rule, and every inner array is read with the same
            // mode.
            if ((mode & 0x80) != 0) {
                count = dataStream.readUnsignedByte();
            } else {
                count = dataStream.readInt();
            }
            values = new int[count][];
            for (int i = 0; i < count; i++) {
                values[i] = readIntArray(mode);
            }
        } catch (IOException e) {
            values = null;
        }
        return values;
    }

    private void startLoadJob(int target, int slot, int step) {
        // Only one job exists at a time, so starting a job discards any unfinished one.
        loadState = 0;
        loadTarget = target;
        loadSlot = slot;
        loadIndex = 0;
        loadStep = step;
    }

    private int stepLoadJob() {
        if (loadState == 0) {
            // A target already resident in its slot finishes at once, without loading anything.
            if (imageSlots[loadSlot] == loadTarget) {
                loadState = -1;
                return 1;
            }
            // The slot's previous target is freed first, so a slot holds one target's images at a
            // time.
            if (imageSlots[loadSlot] != -1) {
                unloadSlot(loadSlot);
            }
            Thread.yield();
            System.gc();
            Thread.yield();
            loadState = 1;
            return 0;
        }
        if (loadState == 1) {
            // At most five steps per call keep a frame short. For example, a target with 12 steps
            // finishes on the third loading call.
            for (int i = 0; i < 5; i++) {
                if (loadIndex >= loadSteps[loadTarget].length) {
                    imageSlots[loadSlot] = loadTarget;
                    loadState = -1;
                    return 1;
                }
                int kind = loadSteps[loadTarget][loadIndex] >> 24;
                int index = loadSteps[loadTarget][loadIndex] & 0xffff;
                Thread.yield();
                System.gc();
                Thread.yield();
                switch (kind) {
                    case 1: {
                        imageCommand(2, index);
                        break;
                    }
                    default:
                        break;
                }
                loadProgress += loadStep;
                loadIndex++;
            }
            // Jobs with a positive step size repaint the loading bar after each call.
            if (loadStep >= 1) {
                flags |= 0x40;
                repaint();
            }
            return 0;
        }
        Thread.yield();
        System.gc();
        Thread.yield();
        return 1;
    }

    private void unloadSlot(int slot) {
        if (imageSlots[slot] == -1) {
            return;
        }
        // Frees every image the slot's target lists, then marks the slot empty.
        for (int i = 0; i < loadSteps[imageSlots[slot]].length; i++) {
            int kind = loadSteps[imageSlots[slot]][i] >> 24;
            int index = loadSteps[imageSlots[slot]][i] & 0xffff;
            switch (kind) {
                case 1: {
                    imageCommand(3, index);
                    break;
                }
                default:
                    break;
            }
        }
        imageSlots[slot] = -1;
        Thread.yield();
        System.gc();
        Thread.yield();
    }

    private int handleOptions(int cmd) {
        // Command 0 loads the language index from byte 20. Command 3 stores it and writes the
        // record.
        if (cmd == 0) {
            options[0] = readValue(20, 0, 1);
        } else if (cmd == 3) {
            putValue(20, 0, options[0], 1);
            saveRecord();
        }
        return 0;
    }

    /**
     * Draws a frame of sprite from spriteTable (image, x, y, width, height of frame 0; frames lie
     * side by side, frame rows one below another). Anchor bits here are 4 center x, 2 right, 8
     * center y, 1 bottom, so 5 is center-bottom and 12 is centered. The frame is cut to the
     * clipLeft..clipBottom box, then drawn through a setClip of the visible part only.
     */
    private void drawSprite(Graphics graphics, int x, int y, int sprite, int frame, int frameRow, int anchor) {
        int imageIndex = spriteTable[sprite][0];
        int srcX = spriteTable[sprite][1];
        int srcY = spriteTable[sprite][2];
        int width = spriteTable[sprite][3];
        int height = spriteTable[sprite][4];
        // Frames lie side by side: frame 2 of a 16-pixel-wide sprite starts 32 pixels right of the
        // sprite's source x.
        int frameX = srcX + frame * width;
        int frameY = srcY + height * frameRow;
        if ((anchor & 4) != 0) {
            x -= width / 2;
        } else if ((anchor & 2) != 0) {
            x -= width;
        }
        if ((anchor & 8) != 0) {
            y -= height / 2;
        } else if ((anchor & 1) != 0) {
            y -= height;
        }
        // Cutting against the box moves the source as well. For example, x -5 with width 16 and
        // clipLeft 0 gives source x + 5, width 11 and x 0.
        if (x < clipLeft) {
            frameX += clipLeft - x;
            width -= clipLeft - x;
            x = clipLeft;
        }
        if (x + width > clipRight) {
            width -= x + width - clipRight;
        }
        if (y < clipTop) {
            frameY += clipTop - y;
            height -= clipTop - y;
            y = clipTop;
        }
        if (y + height > clipBottom) {
            height -= y + height - clipBottom;
        }
        // A frame cut down to nothing is skipped.
        if (width > 0 && height > 0) {
            spriteX = x;
            spriteY = y;
            spriteWidth = width;
            spriteHeight = height;
            drawX = frameX;
            drawY = frameY;
            clipRect[0] = spriteX;
            clipRect[1] = spriteY;
            clipRect[2] = spriteWidth;
            clipRect[3] = spriteHeight;
            graphics.setClip(spriteX, spriteY, spriteWidth, spriteHeight);
            graphics.drawImage(images[imageIndex], spriteX - drawX, spriteY - drawY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawSpriteFull(Graphics graphics, int x, int y, int sprite, int frame, int frameRow, int anchor) {
        int imageIndex = spriteTable[sprite][0];
        int srcX = spriteTable[sprite][1];
        int srcY = spriteTable[sprite][2];
        int width = spriteTable[sprite][3];
        int height = spriteTable[sprite][4];
        int frameX = srcX + frame * width;
        int frameY = srcY + height * frameRow;
        // Unlike drawSprite, there is no anchor and no cut against the clip box; the frame is
        // clipped only by its own rectangle.
        spriteX = x;
        spriteY = y;
        clipRect[0] = spriteX;
        clipRect[1] = spriteY;
        clipRect[2] = width;
        clipRect[3] = height;
        graphics.setClip(spriteX, spriteY, width, height);
        graphics.drawImage(images[imageIndex], spriteX - frameX, spriteY - frameY, Graphics.TOP | Graphics.LEFT);
    }

    private int drawNumber(Graphics graphics, int x, int y, int value, int digitWidth, int fontSprite,
            int fieldDigits, int padding, int anchor) {
        // Values are capped at 99999999, the most that eight digits show.
        if (100000000 <= value) {
            value = 99999999;
        }
        int digits = 1;
        if (value >= 10000000) {
            digits = 8;
        } else if (value >= 1000000) {
            digits = 7;
        } else if (value >= 100000) {
            digits = 6;
        } else if (value >= 10000) {
            digits = 5;
        } else if (value >= 1000) {
            digits = 4;
        } else if (value >= 100) {
            digits = 3;
        } else if (value >= 10) {
            digits = 2;
        }
        // Digits are drawn right to left from the right end of the field
        int digitX = x + fieldDigits * 8;
        if ((anchor & 4) != 0) {
            digitX -= (fieldDigits << 3) / 2;
        } else if ((anchor & 2) != 0) {
            digitX -= fieldDigits << 3;
        }
        if ((anchor & 8) != 0) {
            y -= 4;
        } else if ((anchor & 1) != 0) {
            y -= 8;
        }
        for (int i = 0; i < digits; i++) {
            digitX -= 8;
            // Digits are drawn from the lowest upward, 8 pixels apart. For example, 305 in a
            // 3-digit field at x draws 5 at x + 16, 0 at x + 8 and 3 at x. Only the value's own
            // digits are drawn.
            drawSpriteFull(graphics, digitX, y, 46, value % 10, 0, 0);
            value /= 10;
        }
        return digits;
    }

    private void drawText(Graphics graphics, int x, int y, byte[] chars, int fontOffset, int anchor) {
        int length = chars.length;
        // The width of the font's first sprite is used both to anchor the line and as the anchor's
        // vertical unit.
        int charWidth = spriteTable[fontOffset + 46][3];
        if ((anchor & 4) != 0) {
            x -= charWidth * length / 2;
        } else if ((anchor & 2) != 0) {
            x -= charWidth * length;
        }
        if ((anchor & 8) != 0) {
            y -= charWidth / 2;
        } else if ((anchor & 1) != 0) {
            y -= charWidth;
        }
        int penX = x;
        int penY = y;
        for (int i = 0; i < length; i++) {
            int sprite = -1;
            char c;
            int frame;
            // Characters map to font sprites: digits use sprite 46, A to J use 52, K to T 54, U to
            // Z 56, and the listed punctuation uses 48 and 50, each with its position as the
            // frame. fontOffset shifts all of them to another font.
            if ((c = (char) chars[i]) >= '0' && c <= '9') {
                sprite = 46;
                frame = c - '0';
            } else if (c >= 'A' && c <= 'Z') {
                if (c >= 'U') {
                    sprite = 56;
                    frame = c - 'U';
                } else if (c >= 'K') {
                    sprite = 54;
                    frame = c - 'K';
                } else {
                    sprite = 52;
                    frame = c - 'A';
                }
            } else if ((frame = " &:;<^{+".indexOf(c)) >= 0) {
                sprite = 48;
            } else if ((frame = "!.".indexOf(c)) >= 0) {
                sprite = 50;
            }
            // Characters without a sprite are skipped without moving the pen, so they take no
            // space.
            if (sprite != -1) {
                drawSpriteFull(graphics, penX, penY, sprite + fontOffset, frame, 0, 0);
                penX += 8;
            }
        }
    }

    // Positions are fixed point with 12 fraction bits; a maze cell is 18 pixels (73728 = 18 << 12)
    private int updateGame(int cmd, int sub, int arg) {
        int result = 0;
        switch (cmd) {
            case 0:
                // Command 0 loads the saved high score.
                if (sub == 0) {
                    highScore = readValue(16, 0, 4);
                }
                break;
            case 1:
                if (sub == 0) {
                    // A new game: level is the low 16 bits of arg modulo 16, and stage keeps the
                    // raw value. It resets score, lives (3), item value (10) and the first
                    // extra-life score.
                    level = (arg & 0xffff) % 16;
                    stage = arg & 0xffff;
                    autoPlay = 0;
                    score = 0;
                    timeLimit = 10;
                    endStage = 0;
                    lives = 3;
                    introDone = 0;
                    bonusThreshold = 30000;
                    break;
                }
                if (sub == 1) {
                    // The high score is written only when it beats the stored one.
                    if (highScore > readValue(16, 0, 4)) {
                        putValue(16, 0, highScore, 4);
                        saveRecord();
                    }
                    break;
                }
                if (sub != 2) {
                    if (sub == 4) {
                        // Sub 4 builds the board and every item for the current level.
                        displayLevel = level;
                        displayStage = stage;
                        autoPlay = levelInfo[level][7];
                        if (autoPlay == 1) {
                            powerLeft = 20000;
                        }
                        extraFlag = 0;
                        bonusRound = 0;
                        endStage = levelInfo[level][8];
                        // Mode 1 makes the center reels wait for 15 items.
                        resetPlayer(1);
                        int code = 1;
                        for (int row = 0; row < 13; row++) {
                            for (int col = 0; col < 13; col++) {
                                // Cell (row r, column c) takes code 1 + 52r + 2c. Its low wall
                                // code is that entry, its other wall code is the entry 25 further
                                // on shifted up 3, and an entry 26 further on equal to 9 marks the
                                // cell slow. For example, row 1, column 0 reads codes 53, 78 and
                                // 79.
                                board[row][col] = tileCodes[code] | tileCodes[code + 26 - 1] << 3;
                                if (tileCodes[code + 26] == 9) {
                                    board[row][col] |= 0x80;
                                }
                                code += 2;
                            }
                            code += 26;
                        }
                        for (int n = 0; n < ghostSpawns.length; n++) {
                            ghosts[n][0] = 1;
                            int col = ghostSpawns[n] & 0xff;
                            int row = ghostSpawns[n] >> 8 & 0xff;
                            ghosts[n][1] = col;
                            ghosts[n][2] = row;
                            board[row][col] |= n << 20;
                            // Shifting by 12 and back leaves small values unchanged, so the pixel
                            // x is col * 18 - 18 + 4. For example, column 3, row 2 draws at 58,
                            // 40.
                            int px = (ghosts[n][1] * 18 << 12 >> 12) - 18 + 4;
                            int py = (ghosts[n][2] * 18 << 12 >> 12) + 4;
                            ghosts[n][3] = px;
                            ghosts[n][4] = py;
                            int sprite = 1 + levelInfo[level][5];
                            ghosts[n][5] = sprite;
                        }
                        // Index 0 is never on the board, so it is left out of the count.
                        ghostCount = ghostSpawns.length - 1;
                        for (int n = 0; n < doorSpawns.length; n++) {
                            doors[n][0] = 1;
                            int col = doorSpawns[n] & 0xff;
                            // Door rows use only 7 bits, because bit 15 holds the door kind.
                            int row = doorSpawns[n] >> 8 & 0x7f;
                            int kind = doorSpawns[n] >> 15 & 1;
                            doors[n][1] = col;
                            doors[n][2] = row;
                            doors[n][3] = kind;
                            doors[n][7] = 0;
                            board[row][col] |= n << 29;
                            int px = (doors[n][1] * 18 << 12 >> 12) - 18 + 2;
                            int py = (doors[n][2] * 18 << 12 >> 12) + 2;
                            doors[n][4] = px;
                            doors[n][5] = py;
                            // Kind 0 doors use sprite 19, and kind 1 doors use sprite 20.
                            doors[n][6] = doors[n][3] == 0 ? 19 : 20;
                        }
                        doorCount = doorSpawns.length - 1;
                        for (int n = 0; n < monsterSpawns.length; n++) {
                            monsters[n][0] = 1;
                            int col = monsterSpawns[n] & 0xff;
                            int row = monsterSpawns[n] >> 8 & 0xff;
                            monsters[n][1] = col;
                            monsters[n][2] = row;
                            board[row][col] |= n << 25;
                            int px = (monsters[n][1] * 18 << 12 >> 12) - 18 + 4;
                            int py = (monsters[n][2] * 18 << 12 >> 12) + 4;
                            monsters[n][3] = px;
                            monsters[n][4] = py;
                            monsters[n][5] = 18;
                        }
                        for (int n = 0; n < fruitSpawns.length; n++) {
                            int col = fruitSpawns[n] & 0xff;
                            // Fruit rows use 6 bits. Bit 15 marks a vertical fruit, which goes in
                            // board bits 14 to 19 instead of 8 to 13, and bit 14 picks the side.
                            int row = fruitSpawns[n] >> 8 & 0x3f;
                            int vertical = fruitSpawns[n] >> 15 & 1;
                            int side = fruitSpawns[n] >> 14 & 1;
                            fruits[n][0] = 1;
                            fruits[n][1] = col;
                            fruits[n][2] = row;
                            fruits[n][3] = 0;
                            fruits[n][7] = vertical;
                            if (vertical == 0) {
                                board[row][col] |= n << 8;
                            } else {
                                board[row][col] |= n << 14;
                            }
                            int px = (fruits[n][1] * 18 << 12 >> 12) - 18;
                            int py = fruits[n][2] * 18 << 12 >> 12;
                            // A horizontal fruit sits 3 pixels right and a vertical one 3 pixels
                            // down. Side 0 moves it one more pixel across its length.
                            if (vertical == 0) {
                                px += 3;
                                if (side == 0) {
                                    py++;
                                }
                            } else {
                                py += 3;
                                if (side == 0) {
                                    px++;
                                }
                            }
                            fruits[n][4] = px;
                            fruits[n][5] = py;
                            // Sprite base 58 for horizontal and 64 for vertical fruit, plus twice
                            // the level's fruit offset.
                            fruits[n][6] = (vertical == 0 ? 58 : 64) + (levelInfo[level][6] << 1);
                        }
                        // Then the round state, player and enemies are reset as for a retry.
                        updateGame(1, 9, 0);
                        loadStage = 0;
                        break;
                    }
                    if (sub == 5) {
                        result = 0;
                        // Sub 5 loads over several frames and returns 1 only when all four stages
                        // are done. The stages load target 16 in slot 4, target 4 in slot 2, and
                        // the level's own target in slot 3.
                        if (loadStage == 0) {
                            Thread.yield();
                            System.gc();
                            Thread.yield();
                            startLoadJob(16, 4, 96);
                            loadStage++;
                        }
                        // Each stage starts only after the previous job reports done, so one call
                        // can finish a stage and start the next.
                        if (loadStage == 1 && stepLoadJob() == 1) {
                            Thread.yield();
                            System.gc();
                            Thread.yield();
                            startLoadJob(4, 2, 96);
                            loadStage++;
                        }
                        if (loadStage == 2 && stepLoadJob() == 1) {
                            Thread.yield();
                            System.gc();
                            Thread.yield();
                            startLoadJob(levelInfo[level][0], 3, 256);
                            loadStage++;
                        }
                        if (loadStage == 3 && stepLoadJob() == 1) {
                            loadStage++;
                        }
                        if (loadStage == 4) {
                            // Once loaded, the level background and images[12] become the two
                            // overlay images, and the bar is shown full.
                            Image background = images[levelInfo[level][2]];
                            Image overlay = images[12];
                            overlayImages[0] = background;
                            overlayImages[1] = overlay;
                            loadProgress = 4096;
                            flags |= 0x40;
                            repaint();
                            result = 1;
                        }
                        break;
                    }
                    if (sub != 7) {
                        if (sub == 6) {
                            // Sub 6 moves to the next stage. Item value rises by 10 to at most
                            // 160, level wraps after 15, and stage stops at 98.
                            timeLimit += 10;
                            if (timeLimit > 160) {
                                timeLimit = 160;
                            }
                            level++;
                            level %= 16;
                            if (stage < 98) {
                                stage++;
                            }
                            break;
                        }
                        if (sub == 9) {
                            redraw = 1;
                            // Sub 9 resets one round. A fresh dirty map is created and every state
                            // timer is cleared.
                            dirtyRows = new int[13];
                            for (int i = 0; i < 13; i++) {
                                dirtyRows[i] = 0;
                            }
                            roundState = 0;
                            stateTime = 0;
                            stateFrames = 0;
                            pauseTicks = 0;
                            eatScoreIndex = -1;
                            currentMusic = -1;
                            ghostsEaten = 0;
                            eventTick = 0;
                            eventIndex = 0;
                            comboCount = 0;
                            int enemySpeed;
                            int playerSpeed;
                            if (level < 16) {
                                eventRow = levelInfo[level][11];
                                nextGhostSpawn = levelInfo[level][9];
                                nextDoorSpawn = levelInfo[level][10];
                                enemySpeed = levelInfo[level][13];
                                playerSpeed = levelInfo[level][12];
                            } else {
                                eventRow = levelInfo[15][11];
                                nextGhostSpawn = levelInfo[15][9];
                                nextDoorSpawn = levelInfo[15][10];
                                enemySpeed = levelInfo[15][13];
                                playerSpeed = levelInfo[15][12];
                            }
                            // Clears the four round-result flags 0x8000000 to 0x40000000 and keeps
                            // the rest.
                            flags &= 0x87ffffff;
                            resetPlayer(0);
                            player[16] = 0;
                            player[17] = 0;
                            // The player starts at pixel 119, 101, the center of column 6, row 5
                            // (each center is 11 pixels into an 18-pixel cell), facing left.
                            player[1] = 487424;
                            player[2] = 413696;
                            player[5] = 3;
                            player[6] = playerSpeed;
                            player[3] = (player[1] >> 12) - 18;
                            player[4] = player[2] >> 12;
                            player[19] = 0;
                            player[18] = 0;
                            player[20] = 0;
                            frightTimer = 0;
                            frightCountdown = 0;
                            if (autoPlay == 1) {
                                // On autoPlay levels the powered state is set so high that it does
                                // not run out within a round.
                                frightCountdown = Integer.MAX_VALUE;
                            }
                            // Enemy 0 starts at the center of column 6, row 2, and the others at
                            // column 5, row 3, column 7, row 3 and column 6, row 4.
                            enemies[0][1] = 487424;
                            enemies[0][2] = 192512;
                            enemies[0][5] = 1;
                            enemies[1][1] = 413696;
                            enemies[1][2] = 266240;
                            enemies[1][5] = 1;
                            enemies[2][1] = 561152;
                            enemies[2][2] = 266240;
                            enemies[2][5] = 3;
                            enemies[3][1] = 487424;
                            enemies[3][2] = 339968;
                            enemies[3][5] = 1;
                            for (int n = 0; n < 4; n++) {
                                // Sprite bases are 27, 30, 33 and 36. Each enemy is 256 units
                                // slower than the one before, so enemy 3 is 768 slower than enemy
                                // 0.
                                enemies[n][16] = 27 + n * 3;
                                enemies[n][17] = 40;
                                enemies[n][18] = 39;
                                enemies[n][3] = (enemies[n][1] >> 12) - 18;
                                enemies[n][4] = enemies[n][2] >> 12;
                                enemies[n][19] = 1;
                                enemies[n][6] = enemySpeed - n * 256;
                                enemies[n][21] = 0;
                                enemies[n][20] = 0;
                                // All start in scatter. All but enemy 0 also start waiting at
                                // home.
                                enemies[n][20] |= 0x80;
                                if (n != 0) {
                                    enemies[n][20] |= 0x10;
                                }
                            }
                            break;
                        }
                        if (sub == 8) {
                            // Sub 8 runs one frame of the round. During a freeze it only counts
                            // the freeze down.
                            if (pauseTicks > 0) {
                                pauseTicks--;
                                break;
                            }
                            int previousState = roundState;
                            switch (roundState) {
                                case 0:
                                    // The first round of a game plays sound 0 once; later rounds
                                    // play sound 1 only on autoPlay levels.
                                    if (stateTime == 0) {
                                        if (introDone == 0) {
                                            sound.play(0, true);
                                            introDone = 1;
                                        } else if (autoPlay == 1) {
                                            sound.play(1, true);
                                        }
                                    }
                                    if (stateTime >= 2000) {
                                        roundState = 1;
                                    }
                                    break;
                                case 1:
                                    if (stateTime >= 2500) {
                                        roundState = 2;
                                    }
                                    break;
                                case 2: {
                                    // The reels start once the cooldown has reached 0. The center
                                    // cell gets the prize bit, and the first reel is fixed at 6
                                    // after item 25.
                                    if (phase == 0 && cooldown == 0) {
                                        cooldown = -1;
                                        phase = 1;
                                        phaseTicks = 0;
                                        if (bonusRound == 0) {
                                            randomTargetX = random.nextInt() & 7;
                                        } else {
                                            randomTargetX = 6;
                                        }
                                        randomTargetY = random.nextInt() & 7;
                                        wonFlag = 0;
                                        slideFlag = 1;
                                        sound.play(13, true);
                                        board[6][6] |= 0x40;
                                    }
                                    if (phase == 1) {
                                        if (wonFlag == 1) {
                                            sound.stopAll();
                                            board[6][6] &= ~0x40;
                                            eatX = 101;
                                            eatY = 101;
                                            // Matching reels pay 5000 when both are 0 and 2000
                                            // otherwise. A miss pays 200 << (level >> 2): level 9
                                            // gives 800 with popup index 2.
                                            if (randomTargetX == randomTargetY) {
                                                pauseTicks = 30;
                                                if (randomTargetX == 0) {
                                                    updateGame(2, 0, 5000);
                                                    eatScoreIndex = 5;
                                                } else {
                                                    updateGame(2, 0, 2000);
                                                    eatScoreIndex = 4;
                                                }
                                                sound.play(15, true);
                                            } else {
                                                pauseTicks = 10;
                                                updateGame(2, 0, 200 << (level >> 2));
                                                eatScoreIndex = level >> 2;
                                                sound.play(14, true);
                                            }
                                            phase = 2;
                                        }
                                        // After 100 frames the spin ends with no prize.
                                        if (phaseTicks >= 100) {
                                            sound.stop(13);
                                            board[6][6] &= ~0x40;
                                            phase = 2;
                                        }
                                        // Until the center is reached, reel Y turns every frame,
                                        // and reel X only for the first 50 frames.
                                        if (wonFlag == 0) {
                                            if (phaseTicks < 50) {
                                                randomTargetX++;
                                                randomTargetX &= 7;
                                            }
                                            randomTargetY++;
                                            randomTargetY &= 7;
                                        }
                                        // The reel cells are marked dirty so each new reel frame
                                        // is drawn on a clean background.
                                        markDirtyArea(75, 111, 1);
                                        markDirtyArea(111, 111, 1);
                                        markDirtyArea(93, 111, 1);
                                    } else if (phase == 2 && slideFlag == 1) {
                                        markDirtyArea(75, 111, 1);
                                        markDirtyArea(111, 111, 1);
                                        markDirtyArea(93, 111, 1);
                                        slideFlag = 0;
                                        currentMusic = -1;
                                    }
                                    phaseTicks++;
                                    switch (player[16]) {
                                        case 0: {
                                            // Both counters run only while the player is alive.
                                            // Each clears its enemy flag when it reaches 0.
                                            if (frightCountdown > 0) {
                                                frightCountdown--;
                                                if (frightCountdown == 0) {
                                                    for (int n = 0; n < 4; n++) {
                                                        enemies[n][20] &= ~8;
                                                    }
                                                }
                                            }
                                            if (frightTimer > 0) {
                                                frightTimer--;
                                                if (frightTimer == 0) {
                                                    for (int n = 0; n < 4; n++) {
                                                        enemies[n][20] &= ~4;
                                                    }
                                                }
                                            }
                                            int input;
                                            // With no key held, the last direction input keeps
                                            // steering, so the player turns at the next free
                                            // junction.
                                            if ((input = keysHeld) == 0) {
                                                input = player[20];
                                            } else {
                                                player[20] = input;
                                            }
                                            int speed;
                                            // Powered movement is 7 pixels per frame, or 10.5 with
                                            // fire or 5 held. Otherwise the level speed is used.
                                            if (frightCountdown > 0) {
                                                speed = 28672;
                                                if ((input & 0x10020) != 0 || (input & 0x20) != 0) {
                                                    speed = 28672 + 14336;
                                                }
                                            } else {
                                                speed = player[6];
                                            }
                                            int travel;
                                            // Travel is the sub-pixel fraction plus the speed
                                            // along the moving axis, taken as a magnitude. Its
                                            // whole pixels give the steps this frame: 28672 with
                                            // no fraction gives 7.
                                            if ((player[5] & 1) == 0) {
                                                travel = (player[2] & 0xfff) + dirOffsets[(player[5] & 3) + 1] * speed < 0
                                                        ? -((player[2] & 0xfff) + dirOffsets[(player[5] & 3) + 1] * speed)
                                                        : (player[2] & 0xfff) + dirOffsets[(player[5] & 3) + 1] * speed;
                                            } else {
                                                travel = (player[1] & 0xfff) + dirOffsets[player[5] & 3] * speed < 0
                                                        ? -((player[1] & 0xfff) + dirOffsets[player[5] & 3] * speed)
                                                        : (player[1] & 0xfff) + dirOffsets[player[5] & 3] * speed;
                                            }
                                            for (int steps = travel >> 12; steps > 0; steps--) {
                                                // Distance from the cell center, which is pixel 11
                                                // of each 18-pixel cell. Items are taken within 2
                                                // pixels of it on both axes.
                                                int centerDistX = (player[1] >> 12) % 18 - 11 < 0
                                                        ? -((player[1] >> 12) % 18 - 11) : (player[1] >> 12) % 18 - 11;
                                                int centerDistY;
                                                if ((centerDistY = (player[2] >> 12) % 18 - 11 < 0
                                                        ? -((player[2] >> 12) % 18 - 11) : (player[2] >> 12) % 18 - 11)
                                                        <= 2 && centerDistX <= 2) {
                                                    int col = (player[1] >> 12) / 18;
                                                    int row = (player[2] >> 12) / 18;
                                                    int ghost;
                                                    if ((ghost = board[row][col] >> 20 & 0x1f) != 0) {
                                                        // Taking a ghosts item also counts toward starting
                                                        // the reels.
                                                        updateGame(3, 0, ghost);
                                                        tickCooldown();
                                                    }
                                                    int monster;
                                                    if ((monster = board[row][col] >> 25 & 0xf) != 0) {
                                                        updateGame(5, 0, monster);
                                                    }
                                                    int door;
                                                    if ((door = board[row][col] >> 29 & 7) != 0) {
                                                        if (updateGame(6, 0, door) == 0) {
                                                            // A kind-0 door frightens all enemies for 72 - 4 *
                                                            // level frames, at least 8 (level 5 gives 52), turns
                                                            // them around, and restarts the eaten-score
                                                            // doubling.
                                                            frightTimer = 72 - (level << 2);
                                                            if (frightTimer < 8) {
                                                                frightTimer = 8;
                                                            }
                                                            if (autoPlay == 0 && frightCountdown > 0) {
                                                                frightCountdown = frightTimer;
                                                            }
                                                            ghostsEaten = 0;
                                                            for (int n = 0; n < 4; n++) {
                                                                enemies[n][20] |= 4;
                                                                enemies[n][20] |= 0x200;
                                                                enemies[n][5] += 2;
                                                                enemies[n][5] &= 3;
                                                            }
                                                        } else if (autoPlay == 0) {
                                                            frightCountdown = 80;
                                                            for (int n = 0; n < 4; n++) {
                                                                enemies[n][20] |= 8;
                                                            }
                                                        }
                                                        tickCooldown();
                                                    }
                                                    // Reaching the center while its prize bit is set
                                                    // wins the spin.
                                                    if ((board[row][col] >> 6 & 1) != 0) {
                                                        wonFlag = 1;
                                                    }
                                                }
                                                int nextX = player[1];
                                                int nextY = player[2];
                                                int nextDir = player[5];
                                                // A turn onto the other axis is only possible
                                                // exactly at a cell center. The position then snaps
                                                // to the center of its column or row, so movement
                                                // stays on the grid.
                                                if ((centerDistX < 0 ? -centerDistX : centerDistX) <= 0 && (input & 0x9104) != 0) {
                                                    nextX = nextX - nextX % 73728 + 45056;
                                                    if ((input & 0x8100) != 0) {
                                                        nextDir = 0;
                                                    } else if ((input & 0x1004) != 0) {
                                                        nextDir = 2;
                                                    }
                                                }
                                                if ((centerDistY < 0 ? -centerDistY : centerDistY) <= 0 && (input & 0x6050) != 0) {
                                                    nextY = nextY - nextY % 73728 + 45056;
                                                    if ((input & 0x4040) != 0) {
                                                        nextDir = 1;
                                                    } else if ((input & 0x2010) != 0) {
                                                        nextDir = 3;
                                                    }
                                                }
                                                int blocked;
                                                // The move is taken only if the pixel ahead in the
                                                // new direction is free. When the direction changes,
                                                // the other axis is snapped to the cell center.
                                                if ((blocked = collisionInDirection(nextX, nextY, nextDir, 0)) == 0) {
                                                    if (nextDir != player[5]) {
                                                        if ((nextDir & 1) == 0) {
                                                            nextX = nextX - player[1] % 73728 + 45056;
                                                        } else {
                                                            nextY = nextY - player[2] % 73728 + 45056;
                                                        }
                                                    }
                                                    player[5] = nextDir;
                                                    player[1] = nextX;
                                                    player[2] = nextY;
                                                }
                                                // While powered, running into a fruit pushes it,
                                                // scoring 200 and marking it pushed.
                                                if (blocked > 0 && frightCountdown != 0) {
                                                    player[5] = nextDir;
                                                    updateGame(4, 1, blocked);
                                                }
                                                // One pixel per step, whatever the speed.
                                                moveActor(player, player[5], 4096);
                                                int hit;
                                                // After the step, a wall, or a fruit while not
                                                // powered, sends the player back to the cell center
                                                // on the moving axis, so the player stops against
                                                // it.
                                                if ((hit = collisionAt(player[1], player[2], player[5], 0)) < 0
                                                        || hit > 0 && frightCountdown == 0) {
                                                    if ((player[5] & 1) == 0) {
                                                        player[2] -= player[2] % 73728;
                                                        player[2] += 45056;
                                                    } else {
                                                        player[1] -= player[1] % 73728;
                                                        player[1] += 45056;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    player[3] = (player[1] >> 12) - 18;
                                    player[4] = player[2] >> 12;
                                    if (autoPlay == 0) {
                                        int releaseMask = 0;
                                        int scatterFlag = 0;
                                        // An event entry's low byte is its delay in frames, bits 8
                                        // to 11 say which enemies to release, and bit 12 puts them
                                        // in scatter. For example, 0x1305 waits 5 frames and
                                        // releases enemies 0 and 1 in scatter. A zero entry ends
                                        // the row.
                                        if (eventTable[eventRow][eventIndex] != 0) {
                                            if (eventTick >= (eventTable[eventRow][eventIndex] & 0xff)) {
                                                eventTick = 0;
                                                releaseMask = eventTable[eventRow][eventIndex] >> 8 & 0xf;
                                                scatterFlag = eventTable[eventRow][eventIndex] >> 12 & 1;
                                                eventIndex++;
                                            } else {
                                                eventTick++;
                                            }
                                        }
                                        // When the items left reach a threshold, comboCount rises
                                        // and that threshold is disabled with -1.
                                        if (nextGhostSpawn == ghostCount + doorCount) {
                                            comboCount++;
                                            nextGhostSpawn = -1;
                                        }
                                        if (nextDoorSpawn == ghostCount + doorCount) {
                                            comboCount++;
                                            nextDoorSpawn = -1;
                                        }
                                        ghostTouched = 0;
                                        for (int n = 0; n < 4; n++) {
                                            if ((releaseMask & 1 << n) != 0) {
                                                enemies[n][20] |= 0x40;
                                                if (scatterFlag == 0) {
                                                    enemies[n][20] &= ~0x80;
                                                } else {
                                                    enemies[n][20] |= 0x80;
                                                }
                                            }
                                            int[] enemy = enemies[n];
                                            switch (enemy[19]) {
                                                case 1: {
                                                    int speed = enemy[6];
                                                    // Returning eyes move at 32768. A frightened enemy
                                                    // moves at 8192.
                                                    if ((enemy[20] & 1) != 0) {
                                                        speed = 32768;
                                                        // An enemy eaten just as a fright starts is brought
                                                        // back at once.
                                                        if ((enemy[20] & 0x200) != 0) {
                                                            enemy[20] &= ~1;
                                                        }
                                                    } else if ((enemy[20] & 4) != 0) {
                                                        speed = 8192;
                                                    }
                                                    // A normal enemy that was just released stands for 5
                                                    // frames with speed 0 (the eyes shake meanwhile),
                                                    // and a waiting enemy switches to heading for the
                                                    // exit.
                                                    if ((enemy[20] & 5) == 0) {
                                                        if ((enemy[20] & 0x40) != 0) {
                                                            enemy[20] &= ~0x40;
                                                            enemy[21] = 5;
                                                            if ((enemy[20] & 0x10) != 0) {
                                                                enemy[20] &= ~0x10;
                                                                enemy[20] |= 0x20;
                                                            }
                                                        }
                                                        if (enemy[21] == 0) {
                                                            speed = enemy[6];
                                                        } else {
                                                            enemy[21]--;
                                                            speed = 0;
                                                        }
                                                    }
                                                    if ((board[(enemy[2] >> 12) / 18][(enemy[1] >> 12) / 18] & 0x80) != 0) {
                                                        // A slow cell cuts speed to three quarters: 16384
                                                        // becomes 4096 + 8192 = 12288.
                                                        speed = (speed >> 2) + (speed >> 1);
                                                    }
                                                    // Each passed threshold adds an eighth of the base.
                                                    // With 16384 and two thresholds passed, the speed is
                                                    // 16384 + 2 * 2048 = 20480, so 5 pixels per frame.
                                                    int boosted = speed + (speed >> 3) * comboCount;
                                                    int travel;
                                                    if ((enemy[5] & 1) == 0) {
                                                        travel = (enemy[2] & 0xfff) + dirOffsets[(enemy[5] & 3) + 1] * boosted < 0
                                                                ? -((enemy[2] & 0xfff) + dirOffsets[(enemy[5] & 3) + 1] * boosted)
                                                                : (enemy[2] & 0xfff) + dirOffsets[(enemy[5] & 3) + 1] * boosted;
                                                    } else {
                                                        travel = (enemy[1] & 0xfff) + dirOffsets[enemy[5] & 3] * boosted < 0
                                                                ? -((enemy[1] & 0xfff) + dirOffsets[enemy[5] & 3] * boosted)
                                                                : (enemy[1] & 0xfff) + dirOffsets[enemy[5] & 3] * boosted;
                                                    }
                                                    int steps = travel >> 12;
                                                    while (steps > 0) {
                                                        int randomTurn = 0;
                                                        int randomBase = 0;
                                                        int dx = 0;
                                                        int dy = 0;
                                                        // Contact is checked on every pixel step. The reach
                                                        // is 6 pixels, or 12 while the player is powered.
                                                        if ((enemy[20] & 1) == 0 && ghostTouched == 0) {
                                                            dx = player[1] - enemy[1] >> 12;
                                                            dy = player[2] - enemy[2] >> 12;
                                                            int reach;
                                                            if (frightCountdown == 0) {
                                                                reach = 6;
                                                            } else {
                                                                reach = 12;
                                                            }
                                                            if ((dx < 0 ? -dx : dx) <= reach && (dy < 0 ? -dy : dy) <= reach) {
                                                                if ((enemy[20] & 4) != 0) {
                                                                    enemy[20] |= 1;
                                                                    enemy[20] |= 2;
                                                                    // Eaten enemies score 200, 400, 800 and then 1600,
                                                                    // which is the doubling from ghostsEaten.
                                                                    updateGame(2, 0, 200 << ghostsEaten);
                                                                    eatScoreIndex = ghostsEaten;
                                                                    eatX = enemy[3];
                                                                    eatY = enemy[4];
                                                                    // The popup position is kept inside the board, at 14
                                                                    // to 188 across and 8 to 212 down.
                                                                    if (eatX < 14) {
                                                                        eatX = 14;
                                                                    }
                                                                    if (eatX > 188) {
                                                                        eatX = 188;
                                                                    }
                                                                    if (eatY < 8) {
                                                                        eatY = 8;
                                                                    }
                                                                    if (eatY > 212) {
                                                                        eatY = 212;
                                                                    }
                                                                    ghostsEaten++;
                                                                    pauseTicks = 10;
                                                                    ghostTouched = 1;
                                                                    sound.play(8, true);
                                                                    break;
                                                                }
                                                                // Touching a normal enemy catches the player unless
                                                                // the enemy is harmless. The round state then
                                                                // changes at the end of the frame.
                                                                if ((enemy[20] & 8) == 0) {
                                                                    flags |= 0x10000000;
                                                                    player[19] = 0;
                                                                    player[16] = 1;
                                                                    pauseTicks = 10;
                                                                }
                                                            }
                                                        }
                                                        // Decisions are made only at an exact cell center,
                                                        // so enemies stay on the grid.
                                                        if ((enemy[1] >> 12) % 18 == 11 && (enemy[2] >> 12) % 18 == 11) {
                                                            // At a cell center: pick a target and choose the next direction
                                                            if ((enemy[20] & 0x20) != 0 && (enemy[1] >> 12) / 18 == 6
                                                                    && (enemy[2] >> 12) / 18 == 2) {
                                                                enemy[20] &= ~0x20;
                                                            }
                                                            if ((enemy[20] & 1) != 0 && (enemy[1] >> 12) / 18 == 6
                                                                    && (enemy[2] >> 12) / 18 == 4) {
                                                                enemy[20] &= ~1;
                                                                enemy[20] &= ~4;
                                                            }
                                                            // Targets are given as pixel distances. Heading out
                                                            // aims at column 6, row 2, and waiting or returning
                                                            // aims at column 6, row 4.
                                                            if ((enemy[20] & 0x20) != 0) {
                                                                dx = (442368 - enemy[1] >> 12) + 11;
                                                                dy = (147456 - enemy[2] >> 12) + 11;
                                                            } else if ((enemy[20] & 0x11) != 0) {
                                                                dx = (442368 - enemy[1] >> 12) + 11;
                                                                dy = (294912 - enemy[2] >> 12) + 11;
                                                            } else if ((enemy[20] & 0x80) != 0 && (enemy[20] & 4) == 0) {
                                                                // Scatter corners: enemy 0 aims at column 10, row 1,
                                                                // enemy 1 at column 2, row 1, enemy 2 at column 10,
                                                                // row 10, and enemy 3 at column 2, row 10. The
                                                                // distances here are computed in fixed point first,
                                                                // then reduced to pixels.
                                                                if (n == 0) {
                                                                    dx = 737280 - enemy[1];
                                                                    dy = 73728 - enemy[2];
                                                                }
                                                                if (n == 1) {
                                                                    dx = 147456 - enemy[1];
                                                                    dy = 73728 - enemy[2];
                                                                }
                                                                if (n == 2) {
                                                                    dx = 737280 - enemy[1];
                                                                    dy = 737280 - enemy[2];
                                                                }
                                                                if (n == 3) {
                                                                    dx = 147456 - enemy[1];
                                                                    dy = 737280 - enemy[2];
                                                                }
                                                                dx >>= 12;
                                                                dx += 11;
                                                                dy >>= 12;
                                                                dy += 11;
                                                                if ((enemy[1] >> 12) / 18 == 6 && (enemy[2] >> 12) / 18 == 4) {
                                                                    enemy[20] |= 0x20;
                                                                }
                                                            } else {
                                                                // Chase targets: enemy 0 aims at the player, and
                                                                // enemy 1 aims 30 pixels ahead of where the player
                                                                // faces. Enemy 2 steers by the vector from the
                                                                // player to enemy 0, and enemy 3 picks random turns
                                                                // within 30 pixels of the player.
                                                                if (n == 0) {
                                                                    dx = player[1] - enemy[1] >> 12;
                                                                    dy = player[2] - enemy[2] >> 12;
                                                                }
                                                                if (n == 1) {
                                                                    dx = (player[1] - enemy[1] >> 12) + dirOffsets[player[5]] * 30;
                                                                    dy = (player[2] - enemy[2] >> 12) + dirOffsets[player[5] + 1] * 30;
                                                                }
                                                                if (n == 2) {
                                                                    dx = enemies[0][1] - player[1] >> 12;
                                                                    dy = enemies[0][2] - player[2] >> 12;
                                                                }
                                                                if (n == 3) {
                                                                    dx = player[1] - enemy[1] >> 12;
                                                                    dy = player[2] - enemy[2] >> 12;
                                                                    if ((dx < 0 ? -dx : dx) < 30 && (dy < 0 ? -dy : dy) < 30) {
                                                                        randomTurn = 1;
                                                                        randomBase = random.nextInt() & 3;
                                                                    }
                                                                }
                                                                // A frightened enemy flees by inverting the target
                                                                // vector.
                                                                if ((enemy[20] & 4) != 0) {
                                                                    dx = -dx;
                                                                    dy = -dy;
                                                                }
                                                                // Passing column 6, row 4 in scatter or chase makes
                                                                // the enemy head for the exit.
                                                                if ((enemy[1] >> 12) / 18 == 6 && (enemy[2] >> 12) / 18 == 4) {
                                                                    enemy[20] |= 0x20;
                                                                }
                                                            }
                                                            int axis;
                                                            // The first choice is along the axis with the larger
                                                            // distance, or the vertical axis on a tie.
                                                            if ((dy < 0 ? -dy : dy) >= (dx < 0 ? -dx : dx)) {
                                                                axis = 0;
                                                            } else {
                                                                axis = 1;
                                                            }
                                                            int attempt;
                                                            // The four tries are: toward the target on the main
                                                            // axis, toward it on the other axis, away on that
                                                            // other axis, then away on the main axis. Random
                                                            // turns try randomBase + 3 down to randomBase + 0
                                                            // instead.
                                                            for (attempt = 3; attempt >= 0; attempt--) {
                                                                int dir;
                                                                if (randomTurn == 1) {
                                                                    dir = randomBase + attempt & 3;
                                                                } else {
                                                                    if (axis == 0) {
                                                                        if (dy > 0) {
                                                                            dir = 0;
                                                                        } else {
                                                                            dir = 2;
                                                                        }
                                                                    } else if (dx > 0) {
                                                                        dir = 1;
                                                                    } else {
                                                                        dir = 3;
                                                                    }
                                                                    if (attempt < 2) {
                                                                        dir = dir + 2 & 3;
                                                                    }
                                                                }
                                                                // Reversing is never chosen here. Returning eyes use
                                                                // collision mode 2 and others use mode 1.
                                                                if ((dir + 2 & 3) != enemy[5] && collisionInDirection(enemy[1],
                                                                        enemy[2], dir, (enemy[20] & 1) == 0 ? 1 : 2) == 0) {
                                                                    enemy[5] = dir;
                                                                    break;
                                                                }
                                                                if (attempt != 2) {
                                                                    axis ^= 1;
                                                                }
                                                            }
                                                            // When no direction is free, the enemy reverses.
                                                            if (attempt < 0) {
                                                                enemy[5] = enemy[5] + 2 & 3;
                                                            }
                                                            moveActor(enemy, enemy[5], 4096);
                                                            steps--;
                                                            continue;
                                                        }
                                                        moveActor(enemy, enemy[5], 4096);
                                                        steps--;
                                                    }
                                                    enemy[3] = (enemy[1] >> 12) - 18;
                                                    enemy[4] = enemy[2] >> 12;
                                                    // The just-reversed mark lasts only the frame in
                                                    // which the fright started.
                                                    enemy[20] &= ~0x200;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                        if (autoPlay == 0) {
                                            // Music 16 plays at first, 17 after one threshold and
                                            // 18 after two, with 19 while enemies are frightened.
                                            int music = 16;
                                            if (comboCount == 1) {
                                                music = 17;
                                            }
                                            if (comboCount == 2) {
                                                music = 18;
                                            }
                                            if (frightTimer > 0) {
                                                music = 19;
                                            }
                                            if (music != currentMusic) {
                                                currentMusic = music;
                                                sound.play(currentMusic, true);
                                            }
                                        }
                                    }
                                    // On autoPlay levels power drains 100 every second frame, so
                                    // 20000 lasts 400 frames. When it runs out, the round ends as
                                    // cleared.
                                    if (autoPlay == 1 && (stateFrames & 1) == 0) {
                                        powerLeft -= 100;
                                        if (powerLeft < 0) {
                                            sound.stop(13);
                                            if (currentMusic != -1) {
                                                sound.stop(currentMusic);
                                            }
                                            powerLeft = 0;
                                            roundState = 3;
                                        }
                                    }
                                    if (ghostCount == 0 && doorCount == 0) {
                                        sound.stop(13);
                                        if (currentMusic != -1) {
                                            sound.stop(currentMusic);
                                        }
                                        // Clearing an autoPlay board with power left goes to
                                        // payout, which turns each 100 of power into 100 points
                                        // per frame. For example, 5000 left takes 50 frames and
                                        // pays 5000.
                                        if (autoPlay == 1 && powerLeft > 0) {
                                            roundState = 6;
                                            extraFlag = 1;
                                            break;
                                        }
                                        roundState = 3;
                                        break;
                                    }
                                    if ((flags & 0x10000000) != 0) {
                                        sound.stop(13);
                                        if (currentMusic != -1) {
                                            sound.stop(currentMusic);
                                        }
                                        flags &= 0xefffffff;
                                        roundState = 4;
                                    }
                                    break;
                                }
                                case 3:
                                    if (stateTime == 0) {
                                        // The cleared state saves the high score once and then,
                                        // after 3 seconds, raises the flag screen 14 uses to
                                        // advance.
                                        updateGame(1, 7, 0);
                                        sound.play(2, true);
                                    }
                                    if (stateTime >= 3000) {
                                        flags |= 0x40000000;
                                    }
                                    break;
                                case 4:
                                    if (stateTime == 0) {
                                        sound.play(10, true);
                                    }
                                    if (stateTime > 3000) {
                                        // Three seconds after being caught, a life is lost. With
                                        // lives left, the retry flag resets the round; otherwise
                                        // the state changes to game over.
                                        lives--;
                                        if (lives <= 0) {
                                            roundState = 5;
                                            break;
                                        }
                                        drawnMask &= ~0x400;
                                        flags |= 0x20000000;
                                    }
                                    break;
                                case 5:
                                    if (stateTime == 0) {
                                        sound.play(3, true);
                                    }
                                    if (stateTime > 4000) {
                                        // Four seconds into game over, the flag that makes screen
                                        // 14 unwind to the menu is raised.
                                        flags |= 0x8000000;
                                    }
                                    break;
                                case 6: {
                                    if (powerLeft <= 0) {
                                        roundState = 3;
                                        break;
                                    }
                                    powerLeft -= 100;
                                    updateGame(2, 0, 100);
                                    if ((stateFrames & 3) == 0) {
                                        sound.play(12, true);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // The first extra life comes at 30000 and a second at 100000, after
                            // which the threshold is 0 and no more are given.
                            if (bonusThreshold != 0 && score >= bonusThreshold) {
                                sound.play(11, true);
                                lives++;
                                drawnMask &= ~0x400;
                                if (bonusThreshold == 30000) {
                                    bonusThreshold = 100000;
                                } else {
                                    bonusThreshold = 0;
                                }
                            }
                            // A changed state restarts its timers from 0 for the next frame.
                            // Otherwise both timers advance.
                            if (roundState != previousState) {
                                stateTime = 0;
                                stateFrames = 0;
                                break;
                            }
                            stateTime += frameDelta;
                            stateFrames++;
                        }
                    }
                }
                break;
            case 2:
                if (sub == 0) {
                    // The score is capped at 9999999. The high score follows it live, and the
                    // header is marked for redraw.
                    score += arg;
                    if (score > 9999999) {
                        score = 9999999;
                    }
                    if (score > highScore) {
                        highScore = score;
                    }
                    drawnMask &= ~0x800;
                }
                break;
            case 3:
                if (sub == 0) {
                    ghosts[arg][0] = 0;
                    // Clears the cell's ghosts field, bits 20 to 24. Item 25 also turns on the
                    // fixed reel.
                    board[ghosts[arg][2]][ghosts[arg][1]] &= 0xfe0fffff;
                    sound.play(6, false);
                    updateGame(2, 0, timeLimit);
                    if (arg == 25) {
                        bonusRound = 1;
                    }
                    ghostCount--;
                }
                break;
            case 4:
                if (sub == 0) {
                    // Sub 0 removes a fruit, and sub 1 marks it pushed. Both mark its cell for
                    // redraw.
                    fruits[arg][0] = 0;
                    markDirtyArea(fruits[arg][4], fruits[arg][5], 1);
                }
                if (sub == 1) {
                    fruits[arg][3] = 1;
                    updateGame(2, 0, 200);
                    sound.play(7, true);
                    markDirtyArea(fruits[arg][4], fruits[arg][5], 1);
                }
                break;
            case 5:
                if (sub == 0) {
                    monsters[arg][0] = 0;
                    // Clears the cell's monsters field, bits 25 to 28.
                    board[monsters[arg][2]][monsters[arg][1]] &= 0xe1ffffff;
                    sound.play(5, true);
                    updateGame(2, 0, 50);
                    int table = levelInfo[level][4];
                    int item;
                    // Releases up to three items from the level's bonusItems row, starting at arg
                    // * 3 and stopping at a 0. Values above 9 are lowered by one first, so 12
                    // removes fruit 11.
                    for (int i = 0; i < 3 && (item = bonusItems[table][arg * 3 + i]) != 0; i++) {
                        if (item > 9) {
                            item--;
                        }
                        updateGame(4, 0, item);
                    }
                }
                break;
            case 6:
                if (sub == 0) {
                    doors[arg][0] = 0;
                    // Clears the cell's doors field, bits 29 to 31, and returns the door's kind.
                    board[doors[arg][2]][doors[arg][1]] &= 0x1fffffff;
                    doorCount--;
                    result = doors[arg][3];
                    updateGame(2, 0, 100);
                    if (result == 0) {
                        sound.play(6, false);
                        break;
                    }
                    sound.play(9, true);
                }
                break;
            default:
                break;
        }
        return result;
    }

    private int getFruitAt(int x, int y, int mode) {
        int index;
        // Mode 1 returns any present fruit, pushed or not. Other modes ignore pushed ones, so a
        // pushed fruit no longer blocks movement.
        if ((index = board[y][x] >> 8 & 0x3f) == 0) {
            return 0;
        }
        if (fruits[index][0] == 0) {
            return 0;
        }
        if (mode == 1) {
            return index;
        }
        if (fruits[index][3] == 1) {
            return 0;
        }
        return index;
    }

    private int getSecondFruitAt(int x, int y, int mode) {
        int index;
        // Same as getFruitAt, for the vertical-fruit field in bits 14 to 19.
        if ((index = board[y][x] >> 14 & 0x3f) == 0) {
            return 0;
        }
        if (fruits[index][0] == 0) {
            return 0;
        }
        if (mode == 1) {
            return index;
        }
        if (fruits[index][3] == 1) {
            return 0;
        }
        return index;
    }

    private int collisionAt(int x, int y, int dir, int mode) {
        int checks;
        int maxWall;
        // Mode 0 (player) checks walls with codes up to 1 and also fruit. Mode 1 (enemies) checks
        // wall codes up to 7 and fruit, and mode 2 (returning eyes) checks only walls up to 2.
        if (mode == 1) {
            checks = 3;
            maxWall = 7;
        } else if (mode == 2) {
            checks = 1;
            maxWall = 2;
        } else {
            checks = 3;
            maxWall = 1;
        }
        int col = (x >> 12) / 18;
        int row = (y >> 12) / 18;
        int pixelX = x >> 12;
        int pixelY = y >> 12;
        int cellX = pixelX % 18;
        int cellY = pixelY % 18;
        // Past pixel 11, the next cell is tested, so the wall between two centers belongs to the
        // cell further along.
        if (cellX > 11) {
            col++;
        }
        if (cellY > 11) {
            row++;
        }
        // Columns wrap across 13, matching the side tunnel in moveActor.
        if (col < 0) {
            col += 13;
        } else if (col >= 13) {
            col -= 13;
        }
        int result = 0;
        if ((checks & 1) != 0) {
            int wall;
            // The upper wall code counts only when off the column center, and the low one only
            // when off the row center. A code of 4 or more blocks only in direction code - 4, so
            // it acts as a one-way wall.
            if (cellX != 11 && (wall = board[row][col] >> 3 & 7) != 0 && wall <= maxWall) {
                result = -1;
                if (wall >= 4 && wall - 4 != dir) {
                    result = 0;
                }
            }
            int otherWall;
            if (result == 0 && cellY != 11 && (otherWall = board[row][col] & 7) != 0 && otherWall <= maxWall) {
                result = -1;
                if (otherWall >= 4 && otherWall - 4 != dir) {
                    result = 0;
                }
            }
        }
        if ((checks & 2) != 0) {
            if (result == 0 && cellX != 11) {
                // The result is -1 for a wall, a fruit index for a blocking fruit, or 0 when free.
                result = getSecondFruitAt(col, row, 0);
            }
            if (result == 0 && cellY != 11) {
                result = getFruitAt(col, row, 0);
            }
        }
        return result;
    }

    private int collisionInDirection(int x, int y, int dir, int mode) {
        int direction = dir & 3;
        // Tests the pixel one step ahead in the given direction.
        return collisionAt(x + (dirOffsets[direction] << 12), y + (dirOffsets[direction + 1] << 12), direction, mode);
    }

    private void moveActor(int[] actor, int dir, int speed) {
        int direction = dir & 3;
        // Moves exactly one whole pixel, keeping the sub-pixel fraction.
        actor[1] += dirOffsets[direction] << 12;
        actor[2] += dirOffsets[direction + 1] << 12;
        // Wrap horizontally through the side tunnel
        if (actor[1] < 0) {
            // 958464 is 234 pixels, or 13 cells, so leaving one side enters the other.
            actor[1] += 958464;
            return;
        }
        if (actor[1] >= 958464) {
            actor[1] -= 958464;
        }
    }

    private void resetPlayer(int mode) {
        // Mode 1 readies the reels for a new level. Any other mode ends reels that were already
        // spinning, and phase 0 stays waiting.
        if (mode == 1) {
            cooldown = 15;
            slideFlag = 0;
            phase = 0;
            board[6][6] &= ~0x40;
        } else if (phase != 0) {
            board[6][6] &= ~0x40;
            phase = 2;
            slideFlag = 0;
        }
        phaseTicks = 0;
    }

    private void tickCooldown() {
        // Stops at 0. It is -1 once the reels have started, so after that it no longer changes.
        if (cooldown > 0) {
            cooldown--;
        }
    }

    private void initScript(int id) {
        // Ids are 1-based, and the script table is 0-based.
        id--;
        levelId = id;
        for (int i = 0; i < 36; i++) {
            for (int j = 0; j < 15; j++) {
                actors[i][j] = 0;
            }
        }
        scriptPos = 0;
        scriptTicks = 0;
    }

    private int stepScript() {
        int playing = 1;
        short[] script = CutsceneData.scripts[levelId];
        if (scriptPos != -1) {
            // Run every script command whose start time has been reached
            while (script[scriptPos] * 100 <= screenState[16]) {
                scriptPos++;
                // After the time comes a slot and an op with its arguments. A -1 slot followed by
                // 6 ends the script; any other value after -1 is read as the next entry's time.
                if (script[scriptPos] != -1) {
                    short slot = script[scriptPos++];
                    short op = script[scriptPos++];
                    int[] actor = actors[slot];
                    switch (op) {
                        // Op 0 shows an actor with a sprite and an animation, unattached and
                        // without eyes.
                        case 0:
                            actor[0] = 1;
                            actor[1] = script[scriptPos++];
                            actor[8] = 0;
                            actor[9] = script[scriptPos++];
                            actor[11] = 1;
                            actor[10] = 0;
                            actor[12] = 0;
                            actor[13] = -1;
                            actor[14] = -1;
                            continue;
                        case 1:
                            actor[9] = script[scriptPos++];
                            actor[11] = 1;
                            actor[10] = 0;
                            continue;
                        case 2:
                            // Op 2 places an actor at a pixel position and stops any move.
                            actor[2] = script[scriptPos++] << 12;
                            actor[3] = script[scriptPos++] << 12;
                            actor[4] = actor[2];
                            actor[5] = actor[3];
                            actor[8] = 0;
                            actor[6] = 0;
                            actor[7] = 0;
                            if (actor[1] == 21 && musicState == 1) {
                                actor[3]--;
                            }
                            continue;
                        case 3:
                            actor[4] = script[scriptPos++] << 12;
                            actor[5] = script[scriptPos++] << 12;
                            actor[8] = script[scriptPos++];
                            // Op 3 moves to an absolute pixel position over a number of ticks. For
                            // example, from x 10 to 40 over 6 ticks steps 5 pixels per tick, and
                            // the last tick lands exactly on the target. Op 4 does the same with
                            // an offset.
                            actor[6] = (actor[4] - actor[2]) / actor[8];
                            actor[7] = (actor[5] - actor[3]) / actor[8];
                            continue;
                        case 4:
                            actor[4] = actor[2] + (script[scriptPos++] << 12);
                            actor[5] = actor[3] + (script[scriptPos++] << 12);
                            actor[8] = script[scriptPos++];
                            actor[6] = (actor[4] - actor[2]) / actor[8];
                            actor[7] = (actor[5] - actor[3]) / actor[8];
                            continue;
                        case 5:
                            actor[0] = 0;
                            continue;
                        case 7:
                            actor[13] = script[scriptPos++];
                            continue;
                        case 8:
                            actor[1] = script[scriptPos++];
                            actor[9] = script[scriptPos++];
                            actor[11] = 1;
                            actor[10] = 0;
                            actor[12] = 0;
                            continue;
                        case 9:
                            // Op 9 shows an actor attached to another one at a fixed pixel offset,
                            // and it copies that actor's eyes frame.
                            actor[0] = 1;
                            actor[1] = script[scriptPos++];
                            actor[8] = 0;
                            actor[9] = script[scriptPos++];
                            actor[11] = 1;
                            actor[10] = 0;
                            actor[12] = 0;
                            actor[13] = -1;
                            actor[14] = script[scriptPos++];
                            actor[6] = script[scriptPos++] << 12;
                            actor[7] = script[scriptPos++] << 12;
                            continue;
                        default:
                            continue;
                    }
                }
                scriptPos++;
                if (script[scriptPos] == 6) {
                    scriptPos = -1;
                    playing = 0;
                    break;
                }
            }
        }
        for (int i = 0; i < 36; i++) {
            int[] actor;
            if ((actor = actors[i])[0] != 0) {
                if (actor[14] == -1) {
                    // The final tick snaps to the target, so rounding in the step does not
                    // accumulate.
                    if (actor[8] > 0) {
                        actor[8]--;
                        if (actor[8] == 0) {
                            actor[2] = actor[4];
                            actor[3] = actor[5];
                        } else {
                            actor[2] += actor[6];
                            actor[3] += actor[7];
                        }
                    }
                } else {
                    actor[2] = actors[actor[14]][2] + actor[6];
                    actor[3] = actors[actor[14]][3] + actor[7];
                    actor[13] = actors[actor[14]][13];
                }
                if (actor[9] >= 0) {
                    // Animations are value and duration pairs. -2 jumps to the index given as its
                    // duration, and -1 stops the animation, leaving the last frame shown.
                    int[] animation = CutsceneData.animations[actor[9]];
                    actor[11]--;
                    if (actor[11] == 0) {
                        while (true) {
                            int value = animation[actor[10] << 1];
                            int duration = animation[(actor[10] << 1) + 1];
                            if (value == -2) {
                                actor[10] = duration;
                                continue;
                            }
                            if (value == -1) {
                                actor[9] = -1;
                                break;
                            }
                            if (actor[9] >= 0) {
                                actor[12] = value;
                                actor[11] = duration;
                                actor[10]++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        scriptTicks++;
        // Returns 0 once the end marker has been read. The screen then pops back.
        return playing;
    }

    private void changeScreen(int screen) {
        try {
            // Input is cleared on every screen change, so a key that caused the change does not
            // act on the new screen.
            runCommand(5);
            screenState = screenStack[stackDepth];
            // Except for a push, the current screen gets the exit command first.
            if (pendingMode != 1) {
                handleScreen(1);
                Thread.yield();
                Thread.yield();
                System.gc();
                Thread.yield();
            }
            if (pendingMode == 0) {
                screenState[0] = screen;
                screenState[2] = 0;
                screenState[3] = 0;
                screenState[4] = 0;
                screenState[5] = 0;
                handleScreen(0);
            } else if (pendingMode == 1) {
                // A push suspends the current screen and saves its soft keys and selection, then
                // enters the new screen on a fresh frame.
                handleScreen(2);
                screenState[6] = softKeyIds[0];
                screenState[7] = softKeyIds[1];
                screenState[8] = selection;
                // A push beyond depth 3 reuses the top frame, so the stack never holds more than
                // four screens.
                if (stackDepth < 3) {
                    stackDepth++;
                }
                screenState = screenStack[stackDepth];
                screenState[0] = screen;
                screenState[2] = 0;
                screenState[3] = 0;
                screenState[4] = 0;
                screenState[5] = 0;
                handleScreen(0);
            } else if (pendingMode == -1) {
                // A pop resumes the revealed screen and restores its soft keys and selection.
                if (stackDepth > 0) {
                    stackDepth--;
                }
                screenState = screenStack[stackDepth];
                handleScreen(3);
                setSoftKeys(5, screenState[6], screenState[7]);
                selection = screenState[8];
            } else if (pendingMode == -2) {
                // An unwind sends exit to every frame from the top down, then starts the new
                // screen alone on frame 0.
                do {
                    screenState = screenStack[stackDepth];
                    handleScreen(1);
                    stackDepth--;
                } while (stackDepth >= 0);
                stackDepth = 0;
                screenState = screenStack[stackDepth];
                setSoftKeys(5, 0, 0);
                selection = 65535;
                screenState[0] = screen;
                screenState[2] = 0;
                screenState[3] = 0;
                screenState[4] = 0;
                screenState[5] = 0;
                handleScreen(0);
            }
            pendingScreen = -1;
            frameTimes[0] = 0;
            // Screen 7 means exit: the application is told to exit as soon as it becomes current.
            if (screenState[0] == 7) {
                app.exit();
            }
        } catch (Exception e) {}
        Thread.yield();
        System.gc();
        Thread.yield();
    }

    private void handleScreen(int cmd) {
        // Cleared on every call, so the sound icon and mute key only work on screens that set it
        // again.
        inputActive = false;
        screens: switch (screenState[0]) {
            case 1:
                // The boot screen moves straight to language selection on its first update.
                if (cmd == 4) {
                    pendingScreen = 2;
                    pendingDelay = 0;
                    pendingMode = 0;
                }
                break;
            case 2:
                if (cmd == 0) {
                    imageCommand(2, 1);
                    redraw = 1;
                    // The device locale is used only when the runtime-localize property starts
                    // with Y and the locale's two-letter prefix is in the available list.
                    // Otherwise the default-language property is used, and a blank value counts as
                    // none.
                    if ((language = app.getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null && language.charAt(0) == 'Y') {
                        language = System.getProperty("microedition.locale");
                    } else {
                        language = null;
                    }
                    if (language == null
                            || app.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(language.substring(0, 2)) == -1) {
                        language = app.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
                    }
                    if (language != null && language.trim().length() <= 0) {
                        language = null;
                    }
                    if (language == null) {
                        String available;
                        if ((available = app.getAppProperty("NAMCO-AVAILABLE-LANGUAGES")) != null
                                && available.length() > 0) {
                            // The available list holds two-letter codes one character apart, so a
                            // length of 8 gives 3 codes taken at 0, 3 and 6. The saved index
                            // preselects one, and an index out of range falls back to 0.
                            languages = new String[(available.length() + 1) / 3];
                            languageNames = new String[languages.length];
                            for (int i = 0; i < languages.length; i++) {
                                languages[i] = available.substring(i * 3, 2 + i * 3);
                                languageNames[i] = Localization.displayName(languages[i]);
                            }
                            screenState[16] = options[0];
                            if (screenState[16] >= languages.length) {
                                screenState[16] = 0;
                            }
                        } else {
                            // With no list at all, English is used.
                            language = "en";
                        }
                    }
                    listLayout = new int[9];
                    listLayout[0] = screenState[16];
                    listLayout[1] = 0;
                    listLayout[2] = 0;
                    listLayout[3] = languageNames == null ? 0 : languageNames.length;
                    listLayout[4] = 2;
                    listLayout[5] = 0;
                    listLayout[6] = 0;
                    listLayout[7] = screenWidth;
                    listLayout[8] = screenHeight;
                    setSoftKeys(5, 1, 0);
                }
                if (cmd == 4) {
                    // A preset language leaves the list empty: its texts load on the first frame.
                    if (languages == null) {
                        text = new Localization(language);
                        text.rewrap(fonts[0], screenWidth - 4);
                        pendingScreen = 16;
                        pendingDelay = 0;
                        pendingMode = 0;
                        break;
                    }
                    // The selection wraps at both ends of the list.
                    if ((keysPressed & 0x1004) != 0) {
                        screenState[16]--;
                        if (screenState[16] < 0) {
                            screenState[16] = languages.length - 1;
                        }
                        redraw = 1;
                    }
                    if ((keysPressed & 0x8100) != 0) {
                        screenState[16]++;
                        if (screenState[16] >= languages.length) {
                            screenState[16] = 0;
                        }
                        redraw = 1;
                    }
                    listLayout[0] = screenState[16];
                    // Fire or the left soft key confirms. The index is saved only when it changed,
                    // and the texts are loaded and wrapped to the screen width before the sound
                    // prompt.
                    if ((keysPressed & 0x30000) != 0 && listLayout[0] != -1) {
                        language = languages[screenState[16]];
                        if (options[0] != screenState[16]) {
                            options[0] = screenState[16];
                            handleOptions(3);
                        }
                        text = new Localization(language);
                        text.rewrap(fonts[0], screenWidth - 4);
                        flags |= 0x40;
                        repaint();
                        pendingScreen = 16;
                        pendingDelay = 0;
                        pendingMode = 0;
                    }
                }
                break;
            case 3:
                if (cmd == 1) {
                    selection = 65535;
                    break;
                }
                if (cmd == 4) {
                    try {
                        // The data load runs as a chain of sub-states, one per frame, so the
                        // loading bar can show progress.
                        if (screenState[3] == 0) {
                            flags |= 1;
                            overlayMode = 2;
                            loadProgress = 0;
                            flags |= 0x40;
                            repaint();
                            screenState[3] = 1;
                        }
                        if (screenState[3] == 1) {
                            // Positions the stream at section 0, item 1 of blob 0 and reads the
                            // tables in file order. The second table array is read only to skip
                            // it.
                            resourceCommand(22, 1);
                            loadProgress = 256;
                            flags |= 0x40;
                            repaint();
                            loadProgress = 512;
                            flags |= 0x40;
                            repaint();
                            loadProgress = 768;
                            flags |= 0x40;
                            repaint();
                            loadProgress = 1024;
                            flags |= 0x40;
                            repaint();
                            loadSteps = readIntArrays(4);
                            readIntArrays(4);
                            loadProgress = 1280;
                            flags |= 0x40;
                            repaint();
                            spriteTable = readIntArrays(2);
                            loadProgress = 1536;
                            flags |= 0x40;
                            repaint();
                            levelInfo = readIntArrays(2);
                            loadProgress = 1600;
                            flags |= 0x40;
                            repaint();
                            tileCodes = readIntArray(1);
                            loadProgress = 1664;
                            flags |= 0x40;
                            repaint();
                            bonusItems = readIntArrays(1);
                            loadProgress = 1728;
                            flags |= 0x40;
                            repaint();
                            monsterSpawns = readIntArray(2);
                            loadProgress = 1792;
                            flags |= 0x40;
                            repaint();
                            fruitSpawns = readIntArray(2);
                            loadProgress = 1856;
                            flags |= 0x40;
                            repaint();
                            ghostSpawns = readIntArray(2);
                            loadProgress = 1920;
                            flags |= 0x40;
                            repaint();
                            doorSpawns = readIntArray(2);
                            loadProgress = 1984;
                            flags |= 0x40;
                            repaint();
                            eventTable = readIntArrays(2);
                            loadProgress = 2016;
                            flags |= 0x40;
                            repaint();
                            // Per-round arrays are sized from the spawn tables just read, so their
                            // lengths match the item counts.
                            board = new int[13][13];
                            ghosts = new int[ghostSpawns.length][8];
                            fruits = new int[fruitSpawns.length][8];
                            monsters = new int[monsterSpawns.length][8];
                            doors = new int[doorSpawns.length][8];
                            player = new int[32];
                            enemies = new int[4][32];
                            loadProgress = 2048;
                            flags |= 0x40;
                            repaint();
                            resourceCommand(4, 0);
                            // The blob is dropped once the tables are read, to free memory.
                            blobs[0] = null;
                            Thread.yield();
                            System.gc();
                            Thread.yield();
                            screenState[3] = 2;
                        }
                        if (screenState[3] == 2) {
                            // Loads load target 0 into slot 0 over the next frames.
                            startLoadJob(0, 0, 128);
                            screenState[3] = 3;
                        }
                        if (screenState[3] == 3 && stepLoadJob() == 1) {
                            screenState[3] = 4;
                        }
                        if (screenState[3] == 4) {
                            sound = new SoundPlayer();
                            int[] soundFlags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 0, 0, 0};
                            int[] soundPriorities = {5, 5, 5, 5, 5, 2, 2, 2, 4, 3, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5};
                            int[] soundGroups = {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 3, 3, 1, 1, 1, 1};
                            String fileList = "s0.mid,s1.mid,s10.mid,s11.mid,s12.mid,s13.mid,s14.mid,s15.mid,s16.mid,s17.mid,s18.mid,s19.mid,s2.mid,s3.mid,s4.mid,s5.mid,s6.mid,s7.mid,s8.mid,s9.mid";
                            String[] files = new String[20];
                            int start = 0;
                            if (fileList.length() > 0) {
                                int end;
                                do {
                                    if ((end = fileList.indexOf(',', start)) < 0) {
                                        end = fileList.length();
                                    }
                                    String file;
                                    // The sound number comes from the file name: s0.mid gives 0
                                    // and s12.mid gives 1 * 10 + 2 = 12. Each file is stored at
                                    // its number, whatever its order in the list.
                                    int number = (file = fileList.substring(start, end)).charAt(1) - '0';
                                    if (file.charAt(2) != '.') {
                                        number = number * 10 + (file.charAt(2) - '0');
                                    }
                                    files[number] = "/" + file;
                                } while ((start = end + 1) < fileList.length());
                            }
                            try {
                                sound.loadSounds(files, null, soundPriorities, soundFlags);
                            } catch (Exception e) {}
                            while (true) {
                                try {
                                    // Waits for the sound player's pending loads, moving the bar
                                    // 16 units per poll.
                                    while (sound.pollLoadCount() != 0) {
                                        loadProgress += 16;
                                        flags |= 0x40;
                                        repaint();
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                                // Sound starts enabled or muted according to the answer given on
                                // the prompt screen.
                                sound.setEnabled(options[1] == 0);
                                Thread.yield();
                                System.gc();
                                Thread.yield();
                                loadProgress = 4096;
                                flags |= 0x40;
                                repaint();
                                screenState[3] = 9;
                                break screens;
                            }
                        }
                        if (screenState[3] == 9) {
                            flags &= ~1;
                            updateGame(0, 0, 0);
                            pendingScreen = 4;
                            pendingDelay = 0;
                            pendingMode = 0;
                            break;
                        }
                        // Any failure while loading lands in state 100. The screen is cleared and
                        // input dropped, and the next key press leads to screen 7, which exits.
                        if (screenState[3] == 100) {
                            flags |= 0x80;
                            runCommand(5);
                            screenState[3] = 101;
                            break;
                        }
                        if (screenState[3] == 101 && keysPressed != 0) {
                            pendingScreen = 7;
                            pendingDelay = 0;
                            pendingMode = 0;
                        }
                    } catch (Exception e) {
                        screenState[3] = 100;
                    }
                }
                break;
            case 4:
                if (cmd == 4) {
                    if (screenState[3] == 0) {
                        setSoftKeys(5, 8, 0);
                        startLoadJob(1, 1, 5);
                        screenState[3] = 1;
                    }
                    if (screenState[3] == 1 && stepLoadJob() == 1) {
                        screenState[3] = 2;
                    }
                    // The splash moves on after 31 frames or on the left soft key, and its images
                    // are freed first.
                    if (screenState[3] == 2 && (screenState[2] >= 31 || (keysPressed & 0x20000) != 0)) {
                        unloadSlot(1);
                        pendingScreen = 10;
                        pendingDelay = 0;
                        pendingMode = 0;
                    }
                }
                break;
            case 8:
                if (cmd == 1) {
                    // Exit confirmation. Leaving restores the soft keys saved on entry, unless the
                    // app is exiting.
                    if (pendingScreen != 7) {
                        setSoftKeys(5, screenState[6], screenState[7]);
                    }
                    break;
                }
                if (cmd == 0) {
                    redraw = 1;
                    break;
                }
                if (cmd == 4) {
                    if (screenState[3] == 0) {
                        screenState[6] = softKeyIds[0];
                        screenState[7] = softKeyIds[1];
                        setSoftKeys(5, 6, 7);
                        screenState[3] = 1;
                    }
                    if (screenState[3] == 1) {
                        // Left soft (yes) queues screen 7, which exits. Right soft (no) pops back.
                        if ((keysPressed & 0x20000) != 0) {
                            selection = 65535;
                            pendingScreen = 7;
                            pendingDelay = 0;
                            pendingMode = 0;
                            break;
                        }
                        if ((keysPressed & 0x40000) != 0) {
                            pendingScreen = 0;
                            pendingDelay = 0;
                            pendingMode = -1;
                        }
                    }
                }
                break;
            case 10:
                if (cmd == 3) {
                    redraw = 1;
                    break;
                }
                if (cmd == 1) {
                    // Leaving the main menu frees its slot-1 images.
                    unloadSlot(1);
                    break;
                }
                if (cmd == 0) {
                    // Leftover menu ghosts and the wipe image are freed, so they are built again
                    // for this box.
                    releaseSplash();
                    // A sixth item appears only when Popup provides a menu label.
                    if (Popup.getMenuLabel(app, null) == null) {
                        menuItems = new String[5];
                    } else {
                        menuItems = new String[6];
                        String label = Popup.getMenuLabel(app, text.getLanguage());
                        menuItems[5] = label == null ? " " : label.toUpperCase();
                    }
                    menuItems[0] = text.menuArrange;
                    menuItems[1] = text.menuClassic;
                    menuItems[2] = text.menuOptions;
                    menuItems[3] = text.menuHelp;
                    menuItems[4] = text.menuAbout;
                    menuLayout = new int[9];
                    menuLayout[0] = 0;
                    menuLayout[1] = 0;
                    menuLayout[2] = 0;
                    if (Popup.getMenuLabel(app, null) == null) {
                        menuLayout[3] = 5;
                    } else {
                        menuLayout[3] = 6;
                    }
                    menuLayout[4] = 2;
                    menuLayout[5] = 0;
                    // The top third of the space above sprite 45 is for the title, and the item
                    // area is twice that height below it.
                    menuLayout[6] = (screenHeight - spriteTable[45][4] - 1) / 3;
                    menuLayout[7] = screenWidth;
                    menuLayout[8] = 2 * menuLayout[6];
                    screenState[16] = 0;
                    startLoadJob(2, 1, 7);
                    // The menu images load in full before the menu shows.
                    while (stepLoadJob() == 0) {}
                    musicState = -1;
                    frameTimes[0] = 0;
                    screenState[3] = 1;
                    screenState[4] = 0;
                    redraw = 1;
                    setSoftKeys(5, 9, 10);
                    break;
                }
                if (cmd == 4 && screenState[3] == 1) {
                    inputActive = true;
                    // While the wipe runs, the menu takes no input, and any key finishes the wipe
                    // at once.
                    if (!wipeDone && fxEnabled) {
                        if (fxEnabled && keysPressed != 0) {
                            wipeDone = true;
                        }
                        break;
                    }
                    if ((keysPressed & 0x1004) != 0) {
                        screenState[16]--;
                        // Without the sixth item, index 5 is skipped in both directions. For
                        // example, up from 0 gives 5 and then 4, and down from 4 gives 5, then 6,
                        // then 0.
                        if (screenState[16] == 5 && Popup.getMenuLabel(app, null) == null) {
                            screenState[16]--;
                        }
                        if (screenState[16] < 0) {
                            screenState[16] = 5;
                        }
                        if (screenState[16] == 5 && Popup.getMenuLabel(app, null) == null) {
                            screenState[16]--;
                        }
                        redraw = 1;
                    }
                    if ((keysPressed & 0x8100) != 0) {
                        screenState[16]++;
                        if (screenState[16] == 5 && Popup.getMenuLabel(app, null) == null) {
                            screenState[16]++;
                        }
                        if (screenState[16] >= 6) {
                            screenState[16] = 0;
                        }
                        redraw = 1;
                    }
                    menuLayout[0] = screenState[16];
                    if ((keysPressed & 0x30000) != 0) {
                        if (screenState[16] == 0) {
                            // The two game modes pick different image sets. Switching frees the
                            // round slots, so the next round loads images from the other set.
                            if (musicState != 1) {
                                releaseSplash();
                                musicState = 1;
                                unloadSlot(2);
                                unloadSlot(4);
                                unloadSlot(3);
                                imageBase = 43;
                            }
                            menuSelection = 0;
                            pendingScreen = 14;
                            pendingDelay = 0;
                            pendingMode = 1;
                            break;
                        }
                        if (screenState[16] == 1) {
                            if (musicState != 0) {
                                releaseSplash();
                                musicState = 0;
                                unloadSlot(2);
                                unloadSlot(4);
                                unloadSlot(3);
                                imageBase = 0;
                            }
                            pendingScreen = 14;
                            pendingDelay = 0;
                            pendingMode = 1;
                            break;
                        }
                        if (screenState[16] == 2) {
                            pendingScreen = 12;
                            pendingDelay = 0;
                            pendingMode = 1;
                            break;
                        }
                        if (screenState[16] == 3) {
                            pendingScreen = 11;
                            pendingDelay = 0;
                            pendingMode = 1;
                            break;
                        }
                        if (screenState[16] == 4) {
                            pendingScreen = 17;
                            pendingDelay = 0;
                            pendingMode = 1;
                            break;
                        }
                        if (screenState[16] == 5) {
                            // The sixth item is handled by the game loop through reloadPending.
                            reloadPending = true;
                        }
                        break;
                    }
                    // The right soft key asks whether to exit.
                    if ((keysPressed & 0x40000) != 0) {
                        pendingScreen = 8;
                        pendingDelay = 0;
                        pendingMode = 1;
                    }
                }
                break;
            case 11:
            case 17:
                if (cmd == 0) {
                    String[] lines;
                    // Screen 11 shows page 0 and screen 17 page 1. The range can be negative for a
                    // short page, which hides the scrollbar.
                    if (screenState[0] == 11) {
                        lines = text.pageLines[0];
                    } else {
                        lines = text.pageLines[1];
                    }
                    listItems = lines;
                    listFont = 0;
                    listViewHeight = screenHeight;
                    listScroll = 0;
                    listScrollMax = (lines.length + 1) * fontHeight[listFont] - listViewHeight;
                    setSoftKeys(5, 0, 3);
                    redraw = 1;
                    break;
                }
                if (cmd == 1) {
                    listItems = null;
                    break;
                }
                if (cmd == 4) {
                    // Holding up or down keeps repainting, because the list scrolls inside paint.
                    if ((keysHeld & 0x9104) != 0) {
                        redraw = 1;
                    }
                    if ((keysPressed & 0x40000) != 0) {
                        pendingScreen = 0;
                        pendingDelay = 0;
                        pendingMode = -1;
                    }
                }
                break;
            case 12:
                if (cmd == 0) {
                    screenState[16] = 0;
                    screenState[17] = 1;
                    // The current sound setting is kept in index 19 so cancel can restore it.
                    screenState[19] = screenState[18] = options[1];
                    setSoftKeys(5, 4, 5);
                    redraw = 1;
                    break;
                }
                if (cmd == 4) {
                    if ((keysPressed & 0x1000) != 0) {
                        screenState[16]--;
                        if (screenState[16] < 0) {
                            screenState[16] = screenState[17] - 1;
                        }
                        redraw = 1;
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        screenState[16]++;
                        if (screenState[16] >= screenState[17]) {
                            screenState[16] = 0;
                        }
                        redraw = 1;
                    }
                    // Left or right toggles sound at once, so the change can be heard before it is
                    // accepted.
                    if ((keysPressed & 0x2000) != 0) {
                        if (screenState[16] == 0) {
                            screenState[18] ^= 1;
                            options[1] = screenState[18];
                            sound.setEnabled(screenState[18] == 0);
                        }
                        redraw = 1;
                    }
                    if ((keysPressed & 0x4000) != 0) {
                        if (screenState[16] == 0) {
                            screenState[18] ^= 1;
                            options[1] = screenState[18];
                            sound.setEnabled(screenState[18] == 0);
                        }
                        redraw = 1;
                    }
                    // Right soft cancels and restores the sound setting from entry. Left soft
                    // keeps the new one.
                    if ((keysPressed & 0x40000) != 0) {
                        options[1] = screenState[19];
                        sound.setEnabled(screenState[19] == 0);
                        pendingScreen = 0;
                        pendingDelay = 0;
                        pendingMode = -1;
                        break;
                    }
                    if ((keysPressed & 0x20000) != 0) {
                        pendingScreen = 0;
                        pendingDelay = 0;
                        pendingMode = -1;
                    }
                }
                break;
            case 14:
                if (cmd == 2) {
                    // When paused or covered, the game's sound is suspended, unless the round has
                    // just been cleared.
                    if ((flags & 0x40000000) == 0) {
                        sound.suspend();
                    }
                    break;
                }
                if (cmd == 3) {
                    drawnMask = 0;
                    // When revealed again, sound resumes unless the stack is unwinding back to the
                    // menu.
                    if (pendingScreen != 10 && (flags & 0x40000000) == 0) {
                        sound.resume();
                    }
                    break;
                }
                if (cmd == 0) {
                    // Starting a game shows the loading overlay and resets score, lives and stage.
                    flags |= 1;
                    overlayMode = 3;
                    loadProgress = 0;
                    flags |= 0x40;
                    repaint();
                    flags |= 0x40;
                    repaint();
                    updateGame(1, 0, 0);
                    setSoftKeys(5, 0, 0);
                    break;
                }
                if (cmd == 1) {
                    // Leaving the game saves a new high score, clears the round flags and the
                    // loading overlay, and resets sound.
                    updateGame(1, 1, 1);
                    setSoftKeys(5, 0, 0);
                    selection = 65535;
                    sound.reset();
                    flags &= 0x7fffffff;
                    flags &= ~1;
                    break;
                }
                if (cmd == 4) {
                    // Each round starts in three frames' steps: the board is built, the images
                    // load over as many frames as needed, and then play begins with input cleared
                    // and the round flagged in progress.
                    if (screenState[3] == 0) {
                        if (screenState[4] == 0) {
                            flags &= ~0x200;
                            flags &= ~0x10;
                            flags &= 0xbfffffff;
                            updateGame(1, 4, 0);
                            screenState[4] = 1;
                            break;
                        }
                        if (screenState[4] == 1) {
                            if (updateGame(1, 5, 0) == 1) {
                                screenState[4] = 2;
                            }
                            break;
                        }
                        if (screenState[4] == 2) {
                            animTick = 0;
                            Thread.yield();
                            System.gc();
                            Thread.yield();
                            flags &= ~1;
                            flags |= 0x200;
                            runCommand(5);
                            setSoftKeys(5, 0, 2);
                            flags |= 0x80000000;
                            redraw = 1;
                            screenState[3] = 1;
                        }
                        break;
                    }
                    if (pendingScreen == -1 && (flags & 0x10) != 0) {
                        pendingScreen = 0;
                        pendingDelay = 0;
                        pendingMode = -1;
                        return;
                    }
                    inputActive = true;
                    // Holding the right soft key pauses by pushing screen 15.
                    if ((keysHeld & 0x40000) != 0) {
                        pendingScreen = 15;
                        pendingDelay = 0;
                        pendingMode = 1;
                        break;
                    }
                    updateGame(1, 8, 0);
                    // A cleared round advances the level and restarts the setup steps. A level
                    // with an end cutscene pushes screen 18 first.
                    if ((flags & 0x40000000) != 0) {
                        updateGame(1, 6, 0);
                        screenState[3] = 0;
                        screenState[4] = 0;
                        if (endStage != 0) {
                            pendingScreen = 18;
                            pendingDelay = 0;
                            pendingMode = 1;
                        }
                        break;
                    }
                    // After a lost life the round resets without rebuilding the board.
                    if ((flags & 0x20000000) != 0) {
                        flags &= 0xdfffffff;
                        updateGame(1, 9, 0);
                        break;
                    }
                    // Game over unwinds the whole stack back to the main menu.
                    if ((flags & 0x8000000) != 0) {
                        flags &= 0xf7ffffff;
                        pendingScreen = 10;
                        pendingDelay = 0;
                        pendingMode = -2;
                    }
                }
                break;
            case 15:
                if (cmd == 0) {
                    screenState[16] = 0;
                    screenState[17] = 4;
                    menuItems = new String[screenState[17]];
                    menuItems[0] = text.menuResume;
                    menuItems[1] = text.menuOptions;
                    menuItems[2] = text.menuHelp;
                    menuItems[3] = text.menuQuit;
                    menuLayout = new int[9];
                    menuLayout[0] = screenState[16];
                    menuLayout[1] = 0;
                    menuLayout[2] = 0;
                    menuLayout[3] = screenState[17];
                    menuLayout[4] = 2;
                    menuLayout[5] = 0;
                    menuLayout[6] = screenHeight * 40 / 100;
                    menuLayout[7] = screenWidth;
                    menuLayout[8] = screenHeight * 60 / 100;
                    setSoftKeys(5, 9, 0);
                    break;
                }
                if (cmd == 3) {
                    redraw = 1;
                    break;
                }
                if (cmd == 4) {
                    inputActive = true;
                    // For the first two frames the pause screen sets its soft keys again and
                    // redraws.
                    if (screenState[2] <= 1) {
                        setSoftKeys(5, 9, 0);
                        redraw = 1;
                    }
                    if ((keysPressed & 0x1000) != 0) {
                        screenState[16]--;
                        if (screenState[16] < 0) {
                            screenState[16] = screenState[17] - 1;
                        }
                        redraw = 1;
                    }
                    if ((keysPressed & 0x8000) != 0) {
                        screenState[16]++;
                        if (screenState[16] >= screenState[17]) {
                            screenState[16] = 0;
                        }
                        redraw = 1;
                    }
                    menuLayout[0] = screenState[16];
                    if ((keysPressed & 0x30000) != 0) {
                        // Resume pops back to the game. Options and help are pushed, and quit
                        // pushes a confirmation.
                        if (screenState[16] == 0) {
                            pendingScreen = 0;
                            pendingDelay = 0;
                            pendingMode = -1;
                            break;
                        }
                        if (screenState[16] == 1) {
                            pendingScreen = 12;
                            pendingDelay = 0;
                            pendingMode = 1;
                            break;
                        }
                        if (screenState[16] == 2) {
                            pendingScreen = 11;
                            pendingDelay = 0;
                            pendingMode = 1;
                            break;
                        }
                        if (screenState[16] == 3) {
                            pendingScreen = 20;
                            pendingDelay = 0;
                            pendingMode = 1;
                        }
                    }
                }
                break;
            case 16:
                if (cmd == 0) {
                    redraw = 1;
                    setSoftKeys(5, 6, 7);
                }
                if (cmd == 1) {
                    setSoftKeys(5, 0, 0);
                }
                // On the sound prompt, left soft (yes) turns sound on and right soft (no) turns it
                // off. Both continue to the data load.
                if (cmd == 4 && (keysPressed & 0x60000) != 0) {
                    if ((keysPressed & 0x20000) != 0) {
                        options[1] = 0;
                    }
                    if ((keysPressed & 0x40000) != 0) {
                        options[1] = 1;
                    }
                    pendingScreen = 3;
                    pendingDelay = 0;
                    pendingMode = 0;
                }
                break;
            case 18:
                if (cmd == 0) {
                    setSoftKeys(5, 0, 0);
                    screenState[16] = 0;
                    screenState[3] = 0;
                    // The cutscene's images load in full before it starts.
                    startLoadJob(4, 2, 16);
                    while (stepLoadJob() == 0) {}
                    startLoadJob(3, 3, 16);
                    while (stepLoadJob() == 0) {}
                    break;
                }
                if (cmd == 4) {
                    inputActive = true;
                    // Cutscene time advances by the frame time, capped at 200 ms per frame.
                    if (frameDelta < 200) {
                        screenState[16] += frameDelta;
                    } else {
                        screenState[16] += 200;
                    }
                    if (screenState[3] == 0) {
                        initScript(endStage);
                        sound.play(4, true);
                        screenState[3] = 1;
                    }
                    if (stepScript() == 0) {
                        pendingScreen = 0;
                        pendingDelay = 0;
                        pendingMode = -1;
                    }
                }
                break;
            case 20:
                if (cmd == 1) {
                    setSoftKeys(5, screenState[6], screenState[7]);
                    break;
                }
                if (cmd == 0) {
                    redraw = 1;
                    break;
                }
                if (cmd == 4) {
                    if (screenState[3] == 0) {
                        screenState[6] = softKeyIds[0];
                        screenState[7] = softKeyIds[1];
                        setSoftKeys(5, 6, 7);
                        screenState[3] = 1;
                    }
                    if (screenState[3] == 1) {
                        if ((keysPressed & 0x20000) != 0) {
                            pendingScreen = 10;
                            pendingDelay = 0;
                            pendingMode = -2;
                            break;
                        }
                        if ((keysPressed & 0x40000) != 0) {
                            pendingScreen = 0;
                            pendingDelay = 0;
                            pendingMode = -1;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // The star key toggles mute on any screen that set inputActive this frame.
        if (inputActive && (keysPressed & 0x400) != 0) {
            int muted = options[1] ^ 1;
            options[1] = muted;
            sound.setEnabled(muted == 0);
            redraw = 1;
        }
        // Only update calls advance the per-screen frame count and the animation tick.
        if (cmd == 4) {
            screenState[2]++;
            animTick++;
        }
        frameTimes[0]++;
    }

    private void markDirtyArea(int x, int y, int mode) {
        // Mode 0 marks rows 3 to 5, columns 4 to 9, which is the area under centered board text.
        if (mode == 0) {
            for (int row = 3; row <= 5; row++) {
                for (int col = 4; col <= 9; col++) {
                    markDirtyCell(col, row);
                }
            }
            return;
        }
        // Drawing x is 18 pixels left of board x, so one is added to the column. For example, x
        // 101, y 101 marks column 6, row 5.
        int col = x / 18 + 1;
        int row = y / 18;
        // Mode bits combine: 1 is the cell, 2 its four neighbours, 4 the diagonals, and 8 three
        // cells in the column two to the left.
        if ((mode & 1) != 0) {
            markDirtyCell(col, row);
        }
        if ((mode & 2) != 0) {
            markDirtyCell(col - 1, row);
            markDirtyCell(col + 1, row);
            markDirtyCell(col, row - 1);
            markDirtyCell(col, row + 1);
        }
        if ((mode & 4) != 0) {
            markDirtyCell(col - 1, row - 1);
            markDirtyCell(col + 1, row - 1);
            markDirtyCell(col - 1, row + 1);
            markDirtyCell(col + 1, row + 1);
        }
        if ((mode & 8) != 0) {
            markDirtyCell(col - 2, row);
            markDirtyCell(col - 2, row - 1);
            markDirtyCell(col - 2, row + 1);
        }
    }

    private void markDirtyCell(int col, int row) {
        // Column 0 and anything outside the board are ignored.
        if (col >= 1 && col < 13 && row >= 0 && row < 13) {
            dirtyRows[row] |= 1 << col;
            return;
        }
    }

    private Image scaleImage(Image image, int newWidth, int newHeight) {
        try {
            int width = image.getWidth();
            int sourceWidth = image.getWidth();
            int height = image.getHeight();
            int[] pixels = new int[sourceWidth * height];
            image.getRGB(pixels, 0, width, 0, 0, sourceWidth, height);
            int[] scaled = new int[newWidth * newHeight];
            // Nearest-neighbour scaling. Each target pixel copies the source pixel at the
            // proportional row and column: doubling a 100-pixel width maps target column c to
            // source column c / 2.
            for (int row = 0; row < newHeight; row++) {
                int target = row * newWidth;
                int source = row * height / newHeight * width;
                for (int col = 0; col < newWidth; col++) {
                    scaled[target + col] = pixels[source + col * sourceWidth / newWidth];
                }
            }
            return Image.createRGBImage(scaled, newWidth, newHeight, true);
        } catch (OutOfMemoryError e) {
            // Running out of memory turns the effects off instead of failing the menu.
            System.gc();
            fxEnabled = false;
            return null;
        }
    }

    private void drawWipe(Graphics graphics) {
        if (!fxEnabled) {
            return;
        }
        if (wipeImage == null) {
            try {
                // The wipe image is built once, at twice the size of the background, with optional
                // speed and strip count from application properties. The slide starts one screen
                // width to the right.
                Image source = Image.createImage("/_bg1.png");
                wipeImage = scaleImage(source, source.getWidth() << 1, source.getHeight() << 1);
            } catch (Exception e) {
                fxEnabled = false;
                return;
            }
            int width = getWidth();
            try {
                wipeSpeed = Integer.parseInt(app.getAppProperty("fx-WipeSpeed"));
            } catch (Exception e) {}
            try {
                wipeSegments = Integer.parseInt(app.getAppProperty("fx-WipeSegments"));
            } catch (Exception e) {}
            wipeDone = false;
            wipeOffset = width;
            wipeCenterX = getWidth() >> 1;
            wipeCenterY = getHeight() >> 1;
        }
        if (wipeDone) {
            // Once the wipe has finished the background drifts around the screen
            if (fxEnabled) {
                // After the wipe, the image center drifts up to a quarter of the height, right to
                // three quarters of the width, down to three quarters of the height, left to a
                // quarter of the width, and repeats.
                switch (wipePhase) {
                    case 0:
                        if (--wipeCenterY < getHeight() >> 2) {
                            wipePhase = 1;
                        }
                        break;
                    case 1:
                        if (++wipeCenterX > 3 * (getWidth() >> 2)) {
                            wipePhase = 3;
                        }
                        break;
                    case 2:
                        if (--wipeCenterX < getWidth() >> 2) {
                            wipePhase = 0;
                        }
                        break;
                    case 3:
                        if (++wipeCenterY > 3 * (getHeight() >> 2)) {
                            wipePhase = 2;
                        }
                        break;
                    default:
                        break;
                }
            }
            drawWipeStrips(graphics, wipeImage, wipeCenterX, wipeCenterY, wipeSegments);
            return;
        }
        drawWipeStrips(graphics, wipeImage, wipeCenterX, wipeCenterY, wipeSegments);
    }

    private void drawWipeStrips(Graphics graphics, Image image, int centerX, int centerY, int segments) {
        if (!fxEnabled) {
            return;
        }
        if (!wipeDone && fxEnabled) {
            wipeNow = System.currentTimeMillis();
            wipeDelta = wipeNow - wipeLastTime;
            wipeLastTime = wipeNow;
            // A frame gap over 150 ms lowers the strip count for later frames.
            if (wipeDelta > 150L) {
                wipeSegments--;
            }
            wipeOffset -= wipeSpeed;
        }
        // Strip height is image height / segments + 1. For example, a 200-pixel image with 100
        // segments gives 3-pixel strips and 67 strips.
        int stripHeight = image.getHeight() / segments + 1;
        int stripCount = image.getHeight() / stripHeight + 1;
        int top = centerY - (image.getHeight() >> 1);
        int left = centerX - (image.getWidth() >> 1);
        if (!wipeDone) {
            // Even strips slide in from the left, odd strips from the right
            boolean finished = true;
            for (int strip = 0; strip < stripCount; strip += 2) {
                int shift;
                // Each strip lags the one above by one wipeSpeed step, so lower strips arrive
                // later. The wipe finishes when every even strip has reached its place.
                if ((shift = wipeOffset + strip * wipeSpeed) < 0) {
                    shift = 0;
                } else {
                    finished = false;
                }
                graphics.setClip(left - shift, top + strip * stripHeight, image.getWidth(), stripHeight);
                graphics.drawImage(image, centerX - shift, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
            for (int strip = 1; strip < stripCount; strip += 2) {
                int shift;
                if ((shift = wipeOffset + strip * wipeSpeed) < 0) {
                    shift = 0;
                }
                graphics.setClip(left + shift, top + strip * stripHeight, image.getWidth(), stripHeight);
                graphics.drawImage(image, centerX + shift, centerY, Graphics.HCENTER | Graphics.VCENTER);
            }
            wipeDone = finished;
        } else {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(image, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Requests a soft-key bar repaint, because the wipe draws over the whole screen.
        needsRepaint = true;
    }

    private void drawSplashSprites(Graphics graphics, int x, int y, int width, int height) {
        try {
            // Updates the ghosts' positions before drawing them inside the menu box.
            updateSplash(x, y, width, height);
        } catch (Exception e) {}
        graphics.setClip(x, y, width, height);
        graphics.setColor(65280);
        for (int i = 0; i < 4; i++) {
            int sprite = splashSlots[i << 2];
            int imageIndex = spriteTable[sprite][0];
            int frameWidth = spriteTable[sprite][3];
            int frameHeight = spriteTable[sprite][4];
            try {
                if (images != null && images[imageIndex] != null) {
                    graphics.drawRegion(images[imageIndex], spriteTable[sprite][1], spriteTable[sprite][2], frameWidth,
                            frameHeight, 0, splashSlots[(i << 2) + 1] - (frameWidth >> 1),
                            splashSlots[(i << 2) + 2] - (frameHeight >> 1), Graphics.TOP | Graphics.LEFT);
                    // Every ghost gets sprite 40 drawn over it, with the size limited to the
                    // image's actual size.
                    int eyesImage = spriteTable[40][0];
                    graphics.drawRegion(images[eyesImage], spriteTable[40][1], spriteTable[40][2],
                            Math.min(spriteTable[40][3], images[eyesImage].getWidth()),
                            Math.min(spriteTable[40][4], images[eyesImage].getHeight()), 0,
                            splashSlots[(i << 2) + 1] - (frameWidth >> 1),
                            splashSlots[(i << 2) + 2] - (frameHeight >> 1), Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception e) {}
        }
    }

    private void releaseSplash() {
        // Builds the slots first if needed, so there is always a list of images to free.
        if (splashSlots == null) {
            updateSplash(0, 0, 1, 1);
        }
        for (int i = 0; i < 4; i++) {
            if (images != null) {
                int sprite = splashSlots[i << 2];
                imageCommand(3, spriteTable[sprite][0]);
            }
        }
        imageCommand(3, spriteTable[40][0]);
        wipeImage = null;
        splashSlots = null;
        System.gc();
    }

    private void updateSplash(int x, int y, int width, int height) {
        if (splashSlots == null) {
            splashSlots = new int[16];
            // Sprite rows 27, 30, 33 and 36, which are the enemy sprite bases, and their images
            // are loaded from the underscore set.
            splashSlots[0] = 27;
            splashSlots[4] = 30;
            splashSlots[8] = 33;
            splashSlots[12] = 36;
            imageBase = 43;
            if (images != null && images[spriteTable[40][0]] == null) {
                imageCommand(2, spriteTable[40][0]);
            }
            // The lanes run 3 pixels inside the left and right edges of the box, measured from
            // sprite 27's centre.
            splashSpawn[2] = x + (spriteTable[splashSlots[0]][3] >> 1) + 3;
            splashSpawn[5] = x + width - (spriteTable[splashSlots[0]][3] >> 1) - 3;
            for (int i = 0; i < 4; i++) {
                splashSlots[(i << 2) + 1] = 0;
                splashSlots[(i << 2) + 2] = 0;
                if (images != null) {
                    int sprite = splashSlots[i << 2];
                    imageCommand(2, spriteTable[sprite][0]);
                }
            }
        }
        // Two lanes, each moving one randomly chosen ghost up or down the menu edge
        for (int lane = 0; lane < 2; lane++) {
            int base = lane * 3;
            // An idle lane starts a ghost about one frame in ten. The ghost is one not already
            // used by either lane.
            if (splashSpawn[lane * 3] == -1 && Math.abs(random.nextInt() % 10) == 0) {
                int ghost;
                do {
                    ghost = Math.abs(random.nextInt()) % 4;
                } while (splashSpawn[0] == ghost || splashSpawn[3] == ghost);
                int direction = Math.abs(random.nextInt() % 2) << 1;
                splashSpawn[base] = ghost;
                splashSpawn[base + 1] = direction;
                splashSlots[(ghost << 2) + 3] = direction;
                // Direction 0 starts below the box and moves up, and direction 2 starts above it
                // and moves down. The lane goes idle once the ghost has left the box by a sprite
                // height.
                splashSlots[(ghost << 2) + 2] = direction == 0 ? y + height + spriteTable[splashSlots[0]][4]
                        : y - spriteTable[splashSlots[0]][4];
                splashSlots[(ghost << 2) + 1] = splashSpawn[base + 2];
            }
            if (splashSpawn[base] != -1) {
                int ghost = splashSpawn[base];
                // Ghost 0 moves 2 pixels per frame and the others move 3.
                int speed = Math.min(3, splashSpawn[base] + 2);
                switch (splashSlots[(ghost << 2) + 3]) {
                    case 0:
                        splashSlots[(ghost << 2) + 2] -= speed;
                        if (splashSlots[(ghost << 2) + 2] < y - spriteTable[splashSlots[0]][4]) {
                            splashSpawn[base] = -1;
                        }
                        break;
                    default:
                        splashSlots[(ghost << 2) + 2] += speed;
                        if (splashSlots[(ghost << 2) + 2] > y + height + spriteTable[splashSlots[0]][4]) {
                            splashSpawn[base] = -1;
                        }
                        break;
                }
            }
        }
    }

    private void drawMenu(Graphics graphics, int[] layout, String[] items) {
        int centerX = layout[5] + layout[7] / 2;
        int top = layout[6] - (descent[layout[4]] >> 2);
        int rows;
        int first;
        int count;
        int itemY;
        // When every item fits, the block is centered vertically. A bottom-anchored y needs one
        // row height added.
        if ((rows = layout[8] / fontHeight[layout[4]]) >= layout[3]) {
            first = 0;
            count = layout[3];
            itemY = top + (layout[8] - layout[3] * fontHeight[layout[4]]) / 2 + fontHeight[layout[4]];
        } else {
            // Not every item fits: scroll so the selection stays visible and draw arrows
            rows--;
            // The window scrolls only when the selection has changed. For example, 6 items with 3
            // visible rows and selection 4 gives a first visible row of 4 - 3 + 1 = 2.
            if (layout[0] != layout[1]) {
                if (layout[0] < layout[2]) {
                    layout[2] = layout[0];
                }
                if (layout[0] >= layout[2] + rows) {
                    layout[2] = layout[0] - rows + 1;
                }
                layout[1] = layout[0];
            }
            first = layout[2];
            count = rows;
            saveClip(graphics);
            graphics.setColor(palette[7]);
            try {
                // The arrows sit above the first visible row and below the last one.
                int bottomArrowY = (top += 8 + (fontHeight[layout[4]] >> 1)) + fontHeight[layout[4]] * count;
                drawArrow(graphics, images[1], centerX, top, 0, 0, 8, 8, 5);
                drawArrow(graphics, images[1], centerX, bottomArrowY, 8, 0, 8, 8, 4);
            } catch (Exception e) {}
            restoreClip(graphics);
            itemY = top + fontHeight[layout[4]];
        }
        graphics.setFont(fonts[layout[4]]);
        for (int i = first; i < first + count; i++) {
            try {
                drawOption(graphics, i == layout[0], items[i], centerX, itemY, Graphics.BOTTOM | Graphics.HCENTER);
                itemY += fontHeight[layout[4]];
            } catch (Exception e) {}
        }
    }

    private void drawWrappedText(Graphics graphics, String[] lines, int color, int font, int viewHeight, int scroll) {
        try {
            int lineHeight = fontHeight[font];
            int firstLine = scroll / lineHeight;
            int lineY = lineHeight + (lineHeight >> 1) - scroll % lineHeight;
            graphics.setColor(color);
            graphics.setFont(fonts[font]);
            for (int i = 0; i <= viewHeight / lineHeight; i++) {
                String line = lines[firstLine + i];
                int anchor = Graphics.BOTTOM | Graphics.LEFT;
                int lineX = 1;
                // Lines starting with %C% are centered
                if (line.indexOf("%C%") == 0) {
                    anchor = Graphics.BOTTOM | Graphics.HCENTER;
                    line = line.substring("%C%".length());
                    lineX = screenWidth >> 1;
                }
                if (line.length() > 0) {
                    graphics.drawString(line, lineX, lineY, anchor);
                }
                // Drawing stops after the last line.
                if (firstLine + i >= lines.length - 1) {
                    return;
                }
                lineY += lineHeight;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void drawOption(Graphics graphics, boolean selected, String label, int x, int y, int anchor) {
        // The selected item uses the highlight color.
        graphics.setColor(selected ? palette[4] : palette[7]);
        graphics.drawString(label, x, y, anchor);
    }

    private void drawOverlay(Graphics graphics, int x, int y, int index) {
        graphics.drawImage(overlayImages[index], 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
