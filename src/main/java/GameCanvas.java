/*
 * Runs a two-mode rhythm game on a 240 by 320 MIDP canvas as one state machine keyed by the static
 * screen number. gameLoop ticks every frameDelay milliseconds: it calls update(screen) to advance
 * that screen, then forces a paint that calls drawScreen(screen). keyPressed and keyReleased map
 * hardware keys to logical keys 0 to 8 and dispatch on the same screen number. Mode 0 goes from
 * the list on screen 5 through the loader on screen 9 to a three-lane falling-note round on screen
 * 7 and its result on 15; mode 1 goes through screens 6 and 10 to a cursor-and-key-sequence round
 * on screen 8 and its result on 4. Images are cached by index and loaded on first use, sprites
 * come from a shared static table, and setScreen with release empties both between heavy screens.
 * Results rank the score against per-song thresholds, raise the best score and unlock the next
 * song; these records are read from a record store on the logo screen and written when the exit
 * screen saves.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Per-screen game state lives in instance fields, while screen, mode, the sprite table, the key
 * tables and the Graphics used for drawing are static and so shared by every instance.
 */
public final class GameCanvas extends Canvas {
    /**
     * Held only so that showNotify can call its startApp after the canvas was hidden.
     */
    _AMidlet midlet;
    /**
     * Tracks are chosen by number: the song index during a round, the song index plus 10 for the
     * list preview, 20 whenever the menus take over again, and 30 once after the sound choice at
     * start-up. The third argument of play is true only for track 20.
     */
    SoundPlayer sound = new SoundPlayer();
    /**
     * Set while the pause menu is open from a round. update returns early for screens 7 and 8 and
     * handleSongKey ignores all keys while it is set. It is cleared when a round finishes loading
     * or when the menus lead back to the main menu.
     */
    private boolean inSubMenu = false;
    /**
     * Selected pause menu row, 0 to 3, wrapping in both directions. The arrow is drawn 34 pixels
     * lower per row; row 0 restarts the round, 1 opens options, 2 opens help and 3 leads out of
     * the round.
     */
    private int menuIndex = 0;
    /**
     * Chosen at random, 0 to 3, at load step 10 of screen 10. Type 0 draws background 66 with an
     * occasional flicker image, types 1 and 3 draw image 65 and let particles fall, and type 2
     * draws image 6 with a strip from image 20 selected by spriteFrame.
     */
    private int backgroundType;
    /**
     * Cycles 0 to 3 during the dance round each time cursorPos is a multiple of 4. The drawing
     * switch only has cases 0 to 2, so at value 3 no strip from image 20 is drawn.
     */
    private int spriteFrame;
    /**
     * Set to 2 when a key matches the next chart entry and counted down once per dance tick. While
     * it is positive, a glow from image 43 is drawn over the slot of the last matched key.
     */
    private int hitTimer;
    /**
     * Copy of cursorPos taken when fire is judged. It keeps the pressed ball drawn where the
     * player hit while hitFlashTimer runs, even though the cursor moves on.
     */
    private int lastHitX;
    /**
     * Set to 15 ticks after a judged fire press and zeroed when the cursor wraps. While it is
     * positive the key row is hidden and the pressed marker at lastHitX is shown.
     */
    private int hitFlashTimer;
    /**
     * load at step 16 of screen 9 picks the beat data by song name. The note spawner then reads
     * the static SongInfo.beats, not this instance.
     */
    private SongInfo songInfo = new SongInfo();
    /**
     * True when no best score has been recorded. The load screens recompute it per mode and, when
     * it is still true, insert the five-page tutorial before the round starts.
     */
    private boolean noScores = true;
    /**
     * Becomes true when the door sprite on a result screen reaches frame 21. Together with the
     * counted-up score reaching the real score, it lets the rank badge appear and slide. The load
     * screens reset it.
     */
    private boolean finished;
    /**
     * Result grade 0 to 3, where 0 needs the highest threshold; it selects a 69-pixel row of image
     * 47 for the badge.
     */
    private int rank;
    /**
     * Start position of the rank badge. Each result tick moves it 16 right and 24 up until it
     * stops at 168, 0. From 85, 125 both limits are reached after six ticks, and leaving the
     * result screen puts it back at 85, 125.
     */
    private int flashX = 85;
    private int flashY = 125;
    /**
     * Counts load ticks from 0 to 30 on screens 9 and 10. Each value runs one loading step, and
     * the progress bar is loadStep times 6 pixels wide, capped at 179.
     */
    private int loadStep = 0;
    /**
     * Volume from 0 to 100 in steps of 20, passed to SoundPlayer.setVolume. The options screen
     * fills volume / 20 of its five bar cells, so 60 shows three.
     */
    private int volume = 60;
    /**
     * Resource paths indexed by image number. Every numeric image id used below is an index into
     * this table and into images, which has one slot for each of its 101 entries.
     */
    private String[] imagePaths = new String[]{
        "/yueshen.png", "/action1.png", "/action2.png", "/action3.png", "/action4.png",
        "/allnum.png", "/back31.png", "/back.png", "/ball.png", "/ballback2.png",
        "/ballpressback.png", "/bodysonglist.png", "/bodyxing.png", "/bui1.png", "/bui2.png",
        "/button.png", "/buttonback.png", "/buttondis.png", "/buttonpress.png", "/cool.png",
        "/dengta.png", "/diqiu.png", "/door.png", "/gameback.png", "/geback.png",
        "/gezi.png", "/helparrow.png", "/huanchong.png", "/icon.png", "/item1.png",
        "/item2.png", "/item3.png", "/jamtiaoman.png", "/lock.png", "/logo.png",
        "/logob.png", "/logos.png", "/mainmenuxing.png", "/mresult.png", "/onoff.png",
        "/pback.png", "/perfect.png", "/pguang.png", "/press2.png", "/pressed.png",
        "/result.png", "/rg.png", "/sabc.png", "/scool.png", "/seback.png",
        "/seczhuanpan.png", "/selectback.png", "/selectzi.png", "/set.png", "/setarrow.png",
        "/setback.png", "/setlevel.png", "/setlevelback.png", "/sfanhui.png", "/shi.png",
        "/shifou.png", "/sperfect.png", "/sui1.png", "/sui2.png", "/unpress.png",
        "/wuback2.png", "/wuback.png", "/wubacks.png", "/wulin.png", "/x.png",
        "/xiaoguo.png", "/xing.png", "/yinfu.png", "/flower.png", "/wulinh.png",
        "/yueshenh.png", "/arrow.png", "/jinlin.png", "/backword.png", "/payarrow.png",
        "/logop.png", "/leadback.png", "/leadback2.png", "/mlead1.png", "/mlead2.png",
        "/mlead3.png", "/mlead4.png", "/mlead5.png", "/wlead1.png", "/wlead2.png",
        "/wlead3.png", "/wlead5.png", "/button51.png", "/button52.png", "/wlead4.png",
        "/sounda.png", "/mobile.png", "/mobile2.png", "/last.png", "/music.png",
        "/about.png"
    };
    /**
     * Lazily filled image cache. drawImage and drawImageRegion load a null slot on first draw, the
     * load screens fill slots ahead of time, and setScreen with release empties every slot so
     * memory can be reclaimed between screens.
     */
    private Image[] images = new Image[101];
    /**
     * Shared animation objects, one per entry of spritePaths. The constructor creates each one
     * without an image, and loadSpriteImage attaches the image on first draw, update or load step.
     */
    private static Sprite[] sprites = new Sprite[18];
    // image index used by each sprite
    private int[] spriteImageIds;
    /**
     * Animation data files, one per sprite id. The same index is used in sprites and
     * spriteImageIds, so the three tables must stay in the same order.
     */
    private static String[] spritePaths = new String[]{
        "/door.sprite", "/action1.sprite", "/zhuanpan.sprite", "/guangquan.sprite", "/pguang.sprite",
        "/pback.sprite", "/rg.sprite", "/action2.sprite", "/action3.sprite", "/action4.sprite",
        "/mainmenuxing.sprite", "/buttondis.sprite", "/buttonpress.sprite", "/diqiu.sprite", "/yueshen.sprite",
        "/wulin.sprite", "/seczhuanpan.sprite", "/mobile.sprite"
    };
    /**
     * Dance-round run of consecutive perfect hits; any good, bad or miss resets it. At 2 or more
     * the combo effect sprites and number appear, and a higher value raises the perfect score.
     */
    private int combo;
    /**
     * Number of perfect hits in the dance round, shown on result screen 4.
     */
    private int hitCount;
    /**
     * Highest combo reached in the dance round, updated each tick, shown on result screen 4 and
     * reset at load step 2.
     */
    private int maxCombo;
    /**
     * Highest comboChain reached in the note round, copied each tick from the running value and
     * shown on result screen 15.
     */
    private int bestChain;
    /**
     * Highest streak reached in the note round, kept the same way for result screen 15.
     */
    private int bestStreak;
    /**
     * Note-round grade counters for result screen 15. okCount counts grade 2 presses and releases,
     * the highest window; goodCount counts grade 1, badCount grade 0, and missCount every miss
     * penalty.
     */
    private int okCount;
    private int goodCount;
    private int badCount;
    private int missCount;
    /**
     * Combo background level, the state set on sprites 4 and 5. A combo of 2 gives 0, 3 or 4 gives
     * 1, and 5 or more gives 2; below 2 the previous value is kept.
     */
    private int bgLevel;
    /**
     * Wheel animation chosen by direction: left and up set 1, right and down set 0. The state of
     * sprite 2 after the spin decides which way carouselOffset and carouselTarget turn.
     */
    private int spinDirection;
    /**
     * Seeded from the clock in the constructor. Every use takes nextInt() % n through abs, which
     * gives 0 to n - 1.
     */
    private Random random;
    /**
     * How far the selected row on the song lists has slid left. It grows 8 pixels per tick while
     * the row's x, 84 + 8 * songIndex minus this value, is above 52. It is reset to 0 on every
     * change of song.
     */
    private int scrollOffset;
    /**
     * Number of completed cursor sweeps in the dance round. Sweeps 0 and 1 are a lead-in with no
     * keys judged and no chart row shown; from sweep 2 on, each sweep plays one chart row.
     */
    private int beatCount;
    /**
     * Current row of SongData.charts[songIndex] in the dance round. It advances when a sweep ends
     * after the lead-in and wraps to 0 past the last row.
     */
    private int chartIndex;
    private static int mode = 0;
    /**
     * Last direction key translated to chart values: up 0, down 1, left 2, right 3. The value 5
     * means no pending key; it is reset at the end of each sweep and whenever a key cannot be
     * matched.
     */
    private int expectedKey;
    /**
     * How many leading keys of the current chart row have been entered in order. A wrong key sets
     * it back to 0, and fire is judged only when it equals the row length.
     */
    private int matchedNotes;
    private int noteKey;
    /**
     * Pixels the cursor moves per tick: 2 for songs 0 to 6 and 3 for songs 7 to 9, set at load
     * step 2 of screen 10.
     */
    private int cursorStep;
    /**
     * Cursor x in the dance round, running from 76 up to 204 before it wraps. Fire is ignored
     * below 120 and is judged by where cursorPos + 7 falls between 180 and 201.
     */
    private int cursorPos;
    /**
     * Judgement of the current row: 0 not yet judged, 1 perfect, 2 good, 3 bad and -1 failed. Any
     * non-zero value blocks further fire presses until a sweep after the lead-in ends and resets
     * it to 0.
     */
    private int hitGrade;
    /**
     * Width of the logo strip revealed on screen 19, growing 10 pixels for each of the first 24
     * ticks.
     */
    private int logoOffset;
    /**
     * Tick count of the logo screen, held at 24 once the reveal is done. A fire press jumps it to
     * 24, and a second press leaves for the main menu.
     */
    private int logoTimer;
    /**
     * Menu entry, 0 to 5, that fire opens on the main menu: 0 mode choice, 1 options, 2 help, 3
     * about, 4 HomepageLauncher, 5 quit prompt. It turns the opposite way to carouselOffset, so
     * both stay in step with the wheel.
     */
    private int carouselTarget;
    /**
     * Rotation of the six wheel icons. Icon i is drawn at wheel position (carouselOffset + i) % 6,
     * taken from sprite 2.
     */
    private int carouselOffset;
    /**
     * Selected song, 0 to 9. It indexes the charts, both record arrays, both threshold tables and
     * the name strip rows of image 25.
     */
    private int songIndex;
    /**
     * Row of SongInfo.beats last spawned in the note round. It is increased before each read, so
     * after the reset to 0 the first spawn reads row 1. Rows past the end spawn nothing.
     */
    private int chartRow;
    /**
     * Ticks to wait between beat rows. The spawner fires when spawnTimer exceeds this value, so 1
     * spawns a row every second tick.
     */
    private int spawnInterval;
    /**
     * Pixels every note moves down per tick: 10 for most songs, 9 for song 7 and 14 for song 8.
     */
    private int scrollSpeed;
    private int spawnTimer;
    /**
     * Judgement display timer, set to 10 and counted down each round tick. At 10 and 9 one label
     * image is drawn, and from 8 down to 1 another. In the note round, a value of 10 with
     * feedbackType 3 also clears comboChain.
     */
    private int feedbackTimer;
    /**
     * Set to 8 on a successful note press and counted down per tick. It drives the rise and fall
     * of the chain number, which is drawn only while it is positive.
     */
    private int effectTimer;
    /**
     * Which label to show: 0 for the best grade, 1 good, 2 bad, 3 miss. It is used as a row index
     * into the label images.
     */
    private int feedbackType;
    /**
     * Scratch digits for drawNumber, least significant first; the 16 slots cap the digit count.
     */
    private int[] digitBuffer;
    /**
     * Note-round chain, raised by each good or perfect press on a hold note and cleared by a miss.
     * Above 3 the dancer animation replaces the idle sprite, and at 2 or more the chain number is
     * drawn.
     */
    private int comboChain;
    private int score;
    /**
     * Times the energy bar has filled in the note round; every miss resets it to 0.
     */
    private int streak;
    /**
     * Energy bar fill, kept below 70 by these updates. A hold-note press adds 4 for the best grade
     * or 2 for good, and reaching 70 empties the bar and adds one to streak. The bar is drawn
     * streakProgress + 16 pixels wide.
     */
    private int streakProgress;
    /**
     * Three circular note queues, one per lane. The spawner writes at tail and advances it, and
     * the key handlers grade and remove the note at head, so head is the oldest note.
     */
    private NoteLane[] lanes;
    /**
     * Per lane, 1 while a press on that lane has not been released and -1 otherwise. It lights the
     * lane and button, and a hold note that runs out while still held counts as a miss.
     */
    private int[] laneHeld;
    /**
     * Records for mode 1, the dance round: best score, lock flag and the level shown in the list.
     * The result screen ranks them with danceRankThresholds.
     */
    private SongRecord[] songRecords;
    /**
     * Records for mode 0, the three-lane note round, ranked with songRankThresholds; same layout
     * as songRecords.
     */
    private ModeRecord[] modeRecords;
    /**
     * Current screen number shared by update, drawScreen and keyPressed. It is set in the
     * constructor, by setScreen and by hideNotify.
     */
    private static int screen = 0;
    /**
     * On screen 1 it counts paints, and key handling starts once it reaches 10. On the splash
     * screen it counts ticks, and the logo follows after 50 once the splash animation ends.
     */
    private int idleTicks;
    /**
     * Set to 16 when a song list opens or the selection changes, then counted down per tick. At 2
     * the preview track starts, and keys are ignored while it is 1 or 2.
     */
    private int transitionTimer;
    /**
     * Set on the first round tick with no music playing. From then on update only runs the closing
     * animations and the round key handlers return at once. It is cleared at the start of the next
     * load.
     */
    private boolean roundOver;
    /**
     * Three ascending score limits per dance song. A score at or below the first is rank 3, up to
     * the second rank 2, up to the third rank 1, and at or above the third rank 0.
     */
    private int[][] danceRankThresholds;
    /**
     * Same three-limit layout as danceRankThresholds, used for the note round.
     */
    private int[][] songRankThresholds;
    /**
     * Sprite id of the dancer now animating, one of 1, 7 or 8. onSpriteFinished moves it along the
     * cycle, and resetDancers sets it back to 1.
     */
    private int activeDancer;
    /**
     * Tutorial page 0 to 4; fire on page 4 makes it 5 and starts the round.
     */
    private int tutorialPage;
    /**
     * Screen the last load led to, 7 or 8. The pause menu restart and the quit prompt use it to
     * pick which load screen or cleanup to run.
     */
    private static int lastGameMode = 0;
    /**
     * Paints left for the unlock condition box. It is set to 30 when a locked song is picked and
     * decreased in drawScreen, and keys on the list are ignored while it is positive.
     */
    private int unlockHintTimer;
    /**
     * Marks that the last wheel or mode spin has been handled. update acts on the end of an
     * animation only while this is false, then sets it, so the rotation is counted once; a new
     * spin clears it.
     */
    private boolean inputLocked;
    /**
     * Toggles between 0 and 1 every tick on the help and tutorial screens and nudges the help
     * arrows by one pixel.
     */
    private int pulse;
    /**
     * Shared counter. The tutorials flip it each paint to alternate images 92 and 93, the help
     * screen uses it as page 0 to 2, and the logo screen cycles it 0 to 9 to show the prompt half
     * the time.
     */
    private int blink;
    /**
     * Options row: 0 is volume, 1 the music switch; it wraps with up and down.
     */
    private int optionSelect;
    private boolean musicOn;
    /**
     * Widths of the upper and lower loading bar rows, 4 pixels ahead of and behind the middle row
     * and kept within 0 to 179.
     */
    private int barRight;
    private int barLeft;
    /**
     * Score shown on a result screen, counting up to score; fire or the right soft key jumps it to
     * the end.
     */
    private int displayScore;
    /**
     * Horizontal offset added to x 120 to place the song name on the result screens, chosen per
     * song.
     */
    private int nameOffset;
    /**
     * Slot index of the last matched key drawn, used to place the glow while hitTimer runs.
     */
    private int noteSlot;
    /**
     * Counts 0 to 2 on paints of background 0 while the cursor is past 100 in an even sweep; the
     * extra image is drawn on every third such paint.
     */
    private int flicker;
    /**
     * True while the quit box is open on the main menu. Direction keys do not spin the wheel while
     * it is set, the left soft key confirms and the right soft key closes it.
     */
    private boolean quitDialog;
    /**
     * Checked by paint, gameLoop and the key handlers, which skip their work while it is true.
     * setScreen raises it only around the change of screen.
     */
    private boolean busy;
    /**
     * Width of one wide character in the small system font, measured once in the constructor; with
     * lineHeight it places and centres the fixed text.
     */
    private static int charWidth = 0;
    private static int lineHeight = 0;
    /**
     * Graphics of the current paint, stored so that all draw helpers can use it; it is valid only
     * during paint.
     */
    private static Graphics graphics;
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Milliseconds between game ticks, set per screen and per song to values from 60 to 100.
     */
    private int frameDelay;
    /**
     * Tick counter that wraps from 9999 back to 0.
     */
    private static int frameCounter = 0;
    /**
     * Keeps gameLoop ticking. stopRunning and hideNotify clear it, and showNotify sets it again.
     */
    public static boolean running = true;
    /**
     * Set once the records are saved on exit; gameLoop then stops and returns true.
     */
    private static boolean stopped = false;
    /**
     * Remembers that hideNotify ran, so showNotify restarts the app only after a real hide.
     */
    private boolean wasHidden;
    /**
     * Screen to go back to from the pause screen 21.
     */
    private int savedScreen;
    /**
     * Key state written by setKeyState: keyMask ORs in the logical key number, and keyStates keeps
     * a flag indexed by the same number, 0 to 8.
     */
    private static int keyMask = 0;
    private static boolean[] keyStates = new boolean[9];
    /**
     * Ticks since the last particle burst; a burst is made when it passes 10.
     */
    private int particleTimer;
    /**
     * Fixed pool of 50 falling particles, created once; slots are reused after their particles
     * finish.
     */
    private Particle[] particles;

    /**
     * Loads one image by index from imagePaths. On an IOException it prints the trace and returns
     * null, so callers that store the result leave the slot empty.
     */
    private Image loadImage(int index) {
        try {
            return Image.createImage(this.imagePaths[index]);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Digits come from the number strip (image 5) and are drawn right to left.
    private void drawNumber(int imgIndex, int x, int y, int number, int digitType, int padding, boolean rightAlign) {
        // The digit strip is loaded here if needed, because its width and height are read before
        // any draw helper runs.
        if (this.images[5] == null) {
            this.images[5] = loadImage(5);
        }

        // Digit widths in pixels: style 0 takes one tenth of the strip width, styles 1 and 2 use
        // 16 and 14, and styles 3 and 4 use 8. Any other style gets 0 and draws nothing.
        int digitWidth = 0;

        switch (digitType) {
            case 0:
                digitWidth = this.images[5].getWidth() / 10;
                break;
            case 1:
                digitWidth = 16;
                break;
            case 2:
                digitWidth = 14;
                break;
            case 3:
            case 4:
                digitWidth = 8;
                break;
            default:
                break;
        }

        // The strip holds five rows, one per style, so the style number also selects the source
        // row; style 3 reads from y 3 * height / 5.
        int digitHeight = this.images[5].getHeight() / 5;
        int value = number;
        int digitCount = 0;

        for (int i = 0; i < 16; i++) {
            this.digitBuffer[i] = 0;
        }

        // Only the magnitude is drawn, so a negative number shows without a sign.
        if (value < 0) {
            value = -value;
        }

        // Digits are stored least significant first. The do-while stores one digit even for 0, and
        // the count stops at 16. Example: 305 gives 5, 0, 3 and a count of 3.
        do {
            this.digitBuffer[digitCount++] = value % 10;
        } while ((value /= 10) > 0 && digitCount < 16);

        // Digit i is drawn at x - i * width, so by default the ones digit sits at x and the number
        // grows to the left. With rightAlign set, x moves right by (count - 1) widths so the
        // leading digit lands at the given x. Example: 305 in style 1 at x 100 puts the 3 at 100,
        // the 0 at 116 and the 5 at 132.
        if (rightAlign) {
            x += (digitCount - 1) * digitWidth;
        }

        for (int i = 0; i < digitCount; i++) {
            // The source x is digit * width inside the row, so the strip must hold the digits 0 to
            // 9 from left to right.
            graphics.drawRegion(this.images[5],
                this.digitBuffer[i] * digitWidth, digitHeight * digitType,
                digitWidth, digitHeight, 0, x - i * digitWidth, y, 0);
        }
    }

    /**
     * Draws a whole image with its top-left corner at x, y, loading it first if the cache slot is
     * empty; a failed load leaves the slot null.
     */
    private void drawImage(int imgIndex, int x, int y, int anchor) {
        if (this.images[imgIndex] == null) {
            try {
                this.images[imgIndex] = Image.createImage(this.imagePaths[imgIndex]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        graphics.drawImage(this.images[imgIndex], x, y, 0);
    }

    /**
     * Draws a sub-rectangle of an image with an MIDP transform at a top-left position, loading the
     * image on demand like drawImage. Transform 1 flips vertically and 2 mirrors horizontally; the
     * boxes use the vertical flip to make their bottom edge from the top edge.
     */
    private void drawImageRegion(int imgIndex, int srcX, int srcY, int srcWidth, int srcHeight,
                                 int transform, int dstX, int dstY, int anchor) {
        if (this.images[imgIndex] == null) {
            try {
                this.images[imgIndex] = Image.createImage(this.imagePaths[imgIndex]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        graphics.drawRegion(this.images[imgIndex], srcX, srcY, srcWidth, srcHeight, transform,
            dstX, dstY, 0);
    }

    /**
     * Creates a fresh sprite for the id with no image and starts animation 0 on every layer with
     * the given loop flag. Replacing a sprite discards its image, so callers attach one again with
     * loadSpriteImage.
     */
    private static void loadSprite(int spriteId, int data, boolean loop, int layerCount) {
        sprites[spriteId] = new Sprite(spritePaths[spriteId], null, layerCount);

        for (int layer = 0; layer < layerCount; layer++) {
            sprites[spriteId].setAnim(0, loop, layer);
        }
    }

    /**
     * Attaches the sprite's bitmap once. It is loaded into the cache slot named by spriteImageIds,
     * handed to the sprite, and the slot is cleared again, so afterwards the cache holds no
     * reference to it.
     */
    private void loadSpriteImage(int spriteId) {
        if (sprites[spriteId].getImage() == null) {
            this.images[this.spriteImageIds[spriteId]] = loadImage(this.spriteImageIds[spriteId]);
            sprites[spriteId].setImage(this.images[this.spriteImageIds[spriteId]]);
            this.images[this.spriteImageIds[spriteId]] = null;
        }
    }

    /**
     * Draws one layer of a sprite at x, y, attaching the image first if needed.
     */
    private void drawSprite(int spriteId, int x, int y, int layer) {
        if (sprites[spriteId].getImage() == null) {
            loadSpriteImage(spriteId);
        }

        sprites[spriteId].draw(graphics, x, y, layer);
    }

    /**
     * Per-tick helper that attaches the image if needed and steps layer 0 by calling advance,
     * unless the sprite's active flag is set.
     */
    private void prepareSprite(int spriteId, int frame) {
        if (sprites[spriteId].getImage() == null) {
            loadSpriteImage(spriteId);
        }

        if (!sprites[spriteId].active) {
            sprites[spriteId].advance(0);
        }
    }

    /**
     * Sets up all fixed state: the sprite tables, three note lanes, the twenty record objects with
     * their levels and lock flags, and the particle pool. It then starts on the sound choice
     * screen 1. Saved records are not read here; update reads them on the logo screen.
     */
    public GameCanvas(_AMidlet midletRef) {
        // Image index each sprite draws from, in spritePaths order; loadSpriteImage reads it.
        this.spriteImageIds = new int[]{22, 1, 49, 9, 42, 40, 46, 2, 3, 4, 37, 17, 18, 21, 0, 68, 50, 96};
        this.combo = 0;
        this.hitCount = 0;
        this.maxCombo = 0;
        this.bestChain = 0;
        this.bestStreak = 0;
        this.okCount = 0;
        this.goodCount = 0;
        this.badCount = 0;
        this.missCount = 0;
        this.bgLevel = 0;
        this.spinDirection = 0;
        this.random = new Random(System.currentTimeMillis());
        this.scrollOffset = 0;
        this.beatCount = 0;
        this.chartIndex = 0;
        // 5 is the no-key value in the dance round.
        this.expectedKey = 5;
        this.matchedNotes = 0;
        this.noteKey = 0;
        this.cursorStep = 2;
        // 76 is where the cursor starts and where it wraps back to.
        this.cursorPos = 76;
        this.hitGrade = 0;
        this.logoOffset = 0;
        this.logoTimer = 0;
        this.carouselTarget = 0;
        this.carouselOffset = 0;
        this.songIndex = 0;
        this.chartRow = 0;
        this.spawnInterval = 0;
        this.scrollSpeed = 0;
        this.spawnTimer = 0;
        this.feedbackTimer = 0;
        this.effectTimer = 0;
        this.feedbackType = 0;
        this.digitBuffer = new int[16];
        this.comboChain = 0;
        this.score = 0;
        this.streak = 0;
        this.streakProgress = 0;
        this.lanes = new NoteLane[3];
        // -1 marks a lane as not held.
        this.laneHeld = new int[]{-1, -1, -1};
        this.songRecords = new SongRecord[10];
        this.modeRecords = new ModeRecord[10];
        this.idleTicks = 0;
        this.transitionTimer = 0;
        this.roundOver = false;
        // Three ascending score limits per song, indexed by songIndex and checked at the end of a
        // dance round.
        this.danceRankThresholds = new int[][]{
            {8000, 12000, 20000}, {4000, 6500, 10000}, {15000, 30000, 40000},
            {4000, 6500, 10000}, {20000, 40000, 60000}, {12000, 17000, 30000},
            {15000, 22000, 40000}, {6000, 10000, 15000}, {20000, 32000, 40000},
            {18000, 24000, 35000}
        };
        // Limits for the note round, checked the same way.
        this.songRankThresholds = new int[][]{
            {20000, 25000, 29000}, {17000, 19000, 21500}, {35000, 40000, 45000},
            {18000, 21000, 23500}, {70000, 75000, 80000}, {38000, 42000, 45000},
            {35000, 38000, 42000}, {27000, 31000, 34000}, {37000, 40000, 43000},
            {78000, 83000, 87000}
        };
        this.activeDancer = 1;
        this.tutorialPage = 0;
        this.inputLocked = false;
        this.pulse = 0;
        this.blink = 0;
        this.displayScore = 0;
        this.quitDialog = false;
        this.busy = false;
        this.frameDelay = 60;
        this.wasHidden = false;
        this.savedScreen = 0;
        this.particleTimer = 0;
        this.particles = new Particle[50];
        this.midlet = midletRef;
        // Full-screen mode lets drawing cover the whole display; the draw code assumes a 240 by
        // 320 area.
        this.setFullScreenMode(true);
        // Prints the free heap in kilobytes at start-up.
        System.out.print("______FreeMemory(kb)______:");
        System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
        initParticles();
        this.frameDelay = 60;
        screen = 1;
        // Text is centred from this width times the character count, so every character of the
        // fixed text is taken to be as wide as this one.
        charWidth = font.stringWidth("宽");
        lineHeight = font.getHeight();
        // Every sprite is created up front without its image. Sprites 3, 9, 10 and 13 loop their
        // first animation, sprite 11 has seven layers for the key effects, and sprite 12 has six
        // layers for the lane effects.
        loadSprite(0, 0, false, 1);
        loadSprite(1, 0, false, 1);
        loadSprite(2, 0, false, 1);
        loadSprite(3, 0, true, 1);
        loadSprite(4, 0, false, 1);
        loadSprite(5, 0, false, 1);
        loadSprite(6, 0, false, 1);
        loadSprite(7, 0, false, 1);
        loadSprite(8, 0, false, 1);
        loadSprite(9, 0, true, 1);
        loadSprite(10, 0, true, 1);
        loadSprite(11, 0, false, 7);
        loadSprite(12, 0, false, 6);
        loadSprite(13, 0, true, 1);
        loadSprite(14, 0, false, 1);
        loadSprite(15, 0, false, 1);
        loadSprite(16, 0, false, 1);
        loadSprite(17, 0, false, 1);

        // Each lane is built with 16 note slots; the spawner treats a lane as full when the slot
        // after tail is head.
        for (int i = 0; i < 3; i++) {
            this.lanes[i] = new NoteLane(this, 16);
        }

        // Every record starts locked; only song 0 in each mode starts open. The level values are
        // the difficulty shown in the lists.
        for (int i = 0; i < 10; i++) {
            this.songRecords[i] = new SongRecord(this);
            this.songRecords[i].best = 0;
            this.songRecords[i].locked = true;
            this.modeRecords[i] = new ModeRecord(this);
            this.modeRecords[i].best = 0;
            this.modeRecords[i].locked = true;
        }

        // loadRecords later overwrites the best scores and lock flags from storage, but not the
        // levels, which are fixed here.
        this.songRecords[0].locked = false;
        this.modeRecords[0].locked = false;
        this.songRecords[0].level = 1;
        this.songRecords[1].level = 1;
        this.songRecords[2].level = 2;
        this.songRecords[3].level = 3;
        this.songRecords[4].level = 3;
        this.songRecords[5].level = 5;
        this.songRecords[6].level = 5;
        this.songRecords[7].level = 6;
        this.songRecords[8].level = 7;
        this.songRecords[9].level = 9;
        this.modeRecords[0].level = 1;
        this.modeRecords[1].level = 1;
        this.modeRecords[2].level = 2;
        this.modeRecords[3].level = 3;
        this.modeRecords[4].level = 3;
        this.modeRecords[5].level = 5;
        this.modeRecords[6].level = 5;
        this.modeRecords[7].level = 6;
        this.modeRecords[8].level = 7;
        this.modeRecords[9].level = 9;
    }

    // Switches screens; with release set, all cached images and sprite images are dropped.
    private void setScreen(int targetScreen, boolean release) {
        // busy stays set only for the assignment; it does not cover the release below.
        this.busy = true;
        screen = targetScreen;
        this.busy = false;

        // Release drops every cached image and calls release on every sprite that has an image, so
        // the next screen starts with an empty cache. drawSprite, prepareSprite and the load steps
        // attach an image again whenever getImage returns null.
        if (release) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }

            for (int i = 0; i < sprites.length; i++) {
                if (sprites[i] != null && sprites[i].getImage() != null) {
                    sprites[i].release();
                }
            }

            // Asks for a collection right away, so the dropped bitmaps can be reclaimed before the
            // next screen loads its own.
            System.gc();
        }
    }

    /**
     * (pulse + 3) % 2 flips the value between 0 and 1.
     */
    private void togglePulse() {
        this.pulse = (this.pulse + 1 + 2) % 2;
    }

    /**
     * Called after a miss or a failed row. It hides the three dancer sprites, shows the idle
     * sprite 9 with animation 2 or 3 picked from the state of the dancer that was active, and
     * restarts the cycle at dancer 1, frame 0.
     */
    private void resetDancers() {
        sprites[1].setVisible(false, 0);
        sprites[7].setVisible(false, 0);
        sprites[8].setVisible(false, 0);

        switch (sprites[this.activeDancer].getState(0)) {
            case 0:
                sprites[9].setAnim(2, false, 0);
                break;
            case 1:
                sprites[9].setAnim(3, false, 0);
                break;
            default:
                break;
        }

        // If sprite 9 reports state 0, animation 2 is forced.
        if (sprites[9].getState(0) == 0) {
            sprites[9].setAnim(2, false, 0);
        }

        sprites[9].setVisible(true, 0);
        this.activeDancer = 1;
        sprites[this.activeDancer].setFrame(0, 0);
    }

    /**
     * True when the given layer shows the last frame of its animation; callers use this as the end
     * of an animation.
     */
    private static boolean isSpriteDone(int spriteId, int layer) {
        return sprites[spriteId].getFrame(layer) == sprites[spriteId].getFrameCount(layer) - 1;
    }

    /**
     * When the active dancer finishes its animation, play passes along the cycle 1, 7, 8 and back
     * to 1, carrying the state over. Only the step from 8 to 1 swaps the state, so passes
     * alternate: 1, 7 and 8 in state 0, then 1, 7 and 8 in state 1, and so on.
     */
    private void onSpriteFinished(int spriteId) {
        if (isSpriteDone(spriteId, 0)) {
            int state = sprites[spriteId].getState(0);

            switch (spriteId) {
                case 1:
                    switch (state) {
                        case 0:
                            this.activeDancer = 7;
                            sprites[this.activeDancer].setState(0, 0);
                            break;
                        case 1:
                            this.activeDancer = 7;
                            sprites[this.activeDancer].setState(1, 0);
                            break;
                        default:
                            break;
                    }
                    break;

                case 7:
                    switch (state) {
                        case 0:
                            this.activeDancer = 8;
                            sprites[this.activeDancer].setState(0, 0);
                            break;
                        case 1:
                            this.activeDancer = 8;
                            sprites[this.activeDancer].setState(1, 0);
                            break;
                        default:
                            break;
                    }
                    break;

                case 8:
                    switch (state) {
                        case 0:
                            this.activeDancer = 1;
                            sprites[this.activeDancer].setState(1, 0);
                            break;
                        case 1:
                            this.activeDancer = 1;
                            sprites[this.activeDancer].setState(0, 0);
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Lane of each key in the note round: left is lane 0, fire lane 1 and right lane 2; any other
     * key gives -1.
     */
    private static int keyToLane(int key) {
        switch (key) {
            case 2:
                return 0;
            case 3:
                return 2;
            case 6:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Key handler for the dance round, screen 8. Direction keys enter the current chart row in
     * order and build matchedNotes, and fire judges the whole row by the cursor position. The
     * judgement sets hitGrade, feedback, combo and score, and drives the dancer and key effects.
     */
    private void handleDanceKey(int key) {
        if (this.roundOver) {
            return;
        }

        // The else branch handles menu keys: up and down move menuIndex and fire chooses an entry.
        if (!this.inSubMenu) {
            switch (key) {
                // The right soft key pauses: the music stops, the pause menu screen opens, and
                // inSubMenu makes update skip the round.
                case 1:
                    this.sound.stop();
                    setScreen(22, false);
                    this.inSubMenu = true;
                    this.menuIndex = 0;
                    return;
                // Each direction becomes the chart value it must match: left 2, right 3, up 0,
                // down 1.
                case 2:
                    this.expectedKey = 2;
                    break;
                case 3:
                    this.expectedKey = 3;
                    break;
                case 4:
                    this.expectedKey = 0;
                    break;
                case 5:
                    this.expectedKey = 1;
                    break;
                case 6:
                    // Fire counts once per sweep: a row already judged, or a cursor not yet at
                    // 120, ignores it.
                    if (this.hitGrade == -1 || this.hitGrade == 1 || this.hitGrade == 2
                        || this.hitGrade == 3 || this.cursorPos < 120) {
                        return;
                    }

                    // Nothing is judged during the two lead-in sweeps or on a rest row, whose
                    // first entry is 5.
                    if (this.beatCount < 2 || SongData.charts[this.songIndex][this.chartIndex][0] == 5) {
                        return;
                    }

                    // Firing before every key of the row was entered fails the row: the miss label
                    // shows, the combo resets and the dancers stop.
                    if (this.matchedNotes != SongData.charts[this.songIndex][this.chartIndex].length) {
                        this.feedbackType = 3;
                        this.feedbackTimer = 10;
                        this.hitGrade = -1;
                        this.combo = 0;
                        resetDancers();
                        return;
                    }

                    int cursor = this.cursorPos;

                    // The cursor centre, cursorPos + 7, is graded against fixed windows: 188 to
                    // 196 is perfect, 184 to 187 and 197 to 198 good, 180 to 183 and 199 to 201
                    // bad, and anything else fails. Example: cursorPos 185 gives 192, a perfect;
                    // cursorPos 191 gives 198, which the good branch takes first.
                    if (180 <= cursor + 7 && cursor + 7 < 184) {
                        this.hitGrade = 3;
                    } else if (184 <= cursor + 7 && cursor + 7 < 188) {
                        this.hitGrade = 2;
                    } else if (188 <= cursor + 7 && cursor + 7 <= 196) {
                        this.hitGrade = 1;
                    } else if (196 < cursor + 7 && cursor + 7 <= 198) {
                        this.hitGrade = 2;
                    } else if (198 <= cursor + 7 && cursor + 7 < 202) {
                        this.hitGrade = 3;
                    } else {
                        this.hitGrade = -1;
                        resetDancers();
                    }

                    switch (this.hitGrade) {
                        case -1:
                            this.feedbackType = 3;
                            this.feedbackTimer = 10;
                            this.combo = 0;
                            resetDancers();
                            break;
                        case 1:
                            this.feedbackType = 0;
                            this.feedbackTimer = 10;
                            this.combo++;
                            this.hitCount++;
                            // Perfect scores 80 plus 20 for each earlier hit in the run, times the
                            // number of keys in the row; combo has already been raised at this
                            // point. Example: a 4-key row with combo now 3 adds (80 + 40) * 4 =
                            // 480.
                            this.score += (80 + 20 * (this.combo - 1))
                                * SongData.charts[this.songIndex][this.chartIndex].length;
                            // A judged hit swaps the idle sprite for the three dancer sprites.
                            sprites[9].setVisible(false, 0);
                            sprites[1].setVisible(true, 0);
                            sprites[7].setVisible(true, 0);
                            sprites[8].setVisible(true, 0);
                            break;
                        case 2:
                            this.feedbackType = 1;
                            this.feedbackTimer = 10;
                            this.combo = 0;
                            // Good scores 50 per key in the row and ends the combo.
                            this.score += 50 * SongData.charts[this.songIndex][this.chartIndex].length;
                            sprites[9].setVisible(false, 0);
                            sprites[1].setVisible(true, 0);
                            sprites[7].setVisible(true, 0);
                            sprites[8].setVisible(true, 0);
                            break;
                        case 3:
                            this.feedbackType = 2;
                            this.feedbackTimer = 10;
                            this.combo = 0;
                            // Bad scores 30 per key in the row and ends the combo.
                            this.score += 30 * SongData.charts[this.songIndex][this.chartIndex].length;
                            sprites[9].setVisible(false, 0);
                            sprites[1].setVisible(true, 0);
                            sprites[7].setVisible(true, 0);
                            sprites[8].setVisible(true, 0);
                            break;
                        default:
                            break;
                    }

                    // The cursor position is kept so the pressed marker stays where fire was hit.
                    this.lastHitX = this.cursorPos;

                    // Each matched key gets its own layer of sprite 11 with a random animation 0
                    // or 1, restarted from frame 0 and shown.
                    for (int i = 0; i < this.matchedNotes; i++) {
                        int anim = abs(this.random.nextInt() % 2);
                        sprites[11].setAnim(anim, false, i);
                        sprites[11].setFrame(0, i);
                        sprites[11].setVisible(true, i);
                    }

                    // For 15 ticks the key row is hidden and the pressed marker is shown.
                    this.hitFlashTimer = 15;
                    break;
                default:
                    break;
            }

            // Keys are not matched once the row is complete, after a failed row, or during the
            // lead-in; the pending key is dropped. After a judged fire the row is complete, so
            // fire also ends here.
            if (this.matchedNotes == SongData.charts[this.songIndex][this.chartIndex].length
                || this.hitGrade == -1 || this.beatCount < 2) {
                this.expectedKey = 5;
                return;
            }

            // A key that equals the next chart entry extends the match, and any other key starts
            // the row over. Example: for row 2, 0, 1, pressing left, up and then right gives 1, 2
            // and then 0.
            if (SongData.charts[this.songIndex][this.chartIndex][this.matchedNotes] == this.expectedKey) {
                this.matchedNotes++;
                this.hitTimer = 2;
            } else {
                this.matchedNotes = 0;
            }
        } else {
            // Menu handling while inSubMenu is set: up and down move the row with wrap, and fire
            // opens restart, options, help or the main menu.
            switch (key) {
                case 4:
                    this.menuIndex = (this.menuIndex - 1 + 4) % 4;
                    break;
                case 5:
                    this.menuIndex = (this.menuIndex + 1 + 4) % 4;
                    break;
                case 6:
                    switch (this.menuIndex) {
                        case 0:
                            // Restart reloads the dance round from load step 0.
                            this.loadStep = 0;
                            setScreen(10, false);
                            return;
                        case 1:
                            setScreen(13, false);
                            this.optionSelect = 0;
                            return;
                        case 2:
                            setScreen(12, false);
                            this.blink = 0;
                            return;
                        case 3:
                            // Leaving for the main menu releases all images and rebuilds sprite 2,
                            // so the wheel starts from its first animation.
                            setScreen(2, true);
                            loadSprite(2, 0, false, 1);
                            loadSpriteImage(10);
                            sprites[2].setRunning(false);
                            this.inputLocked = true;
                            this.inSubMenu = false;
                            this.sound.play(20, 0, true);
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Key handler for the note round, screen 7. A lane key grades the oldest note of that lane by
     * its y position, updates the counters, chain and energy bar, and starts the lane effect. Tap
     * notes leave the lane at once, and hold notes stay until release.
     */
    private void handleSongKey(int key) {
        if (this.roundOver) {
            return;
        }

        // No keys are handled while inSubMenu is set.
        if (this.inSubMenu) {
            return;
        }

        switch (key) {
            case 1:
                this.sound.stop();
                setScreen(22, false);
                this.inSubMenu = true;
                this.menuIndex = 0;
                return;
            case 2:
            case 3:
            case 6: {
                int lane = keyToLane(key);

                if (lane != -1) {
                    // The lane stays marked held until keyReleased clears it, also when the press
                    // misses.
                    this.laneHeld[lane] = 1;

                    // Windows on the head note's y: 250 to 274 is grade 2, 234 to 249 grade 1, 193
                    // to 233 and 275 to 284 grade 0, and anything else -1. The first match wins,
                    // so y 252 is grade 2 and y 240 is grade 1.
                    Note note = this.lanes[lane].notes[this.lanes[lane].head];
                    if (note.pos.y >= 250 && note.pos.y <= 274) {
                        note.grade = 2;
                    } else if (note.pos.y >= 234 && note.pos.y <= 254) {
                        note.grade = 1;
                    } else if (note.pos.y >= 193 && note.pos.y <= 233) {
                        note.grade = 0;
                    } else if (note.pos.y >= 275 && note.pos.y <= 284) {
                        note.grade = 0;
                    } else {
                        note.grade = -1;
                    }

                    switch (this.lanes[lane].notes[this.lanes[lane].head].grade) {
                        // Grade 0 is a bad hit: it is counted and the note removed at once, with
                        // no effect sprite and no chain change.
                        case 0:
                            this.feedbackType = 2;
                            this.feedbackTimer = 10;
                            this.badCount++;
                            this.lanes[lane].removeHead();
                            return;
                        // Good is counted, and on a hold note it adds one to the chain and 2 to
                        // the energy bar.
                        case 1:
                            this.feedbackType = 1;
                            this.feedbackTimer = 10;
                            this.goodCount++;

                            if (this.lanes[lane].notes[this.lanes[lane].head].span > 1) {
                                this.comboChain++;
                                this.streakProgress += 2;

                                // A full bar empties and adds one streak. Example: 68 + 2 = 70
                                // resets the bar to 0 and raises streak by one.
                                if (this.streakProgress >= 70) {
                                    this.streakProgress = 0;
                                    this.streak++;
                                }
                            }
                            break;
                        case 2:
                            this.feedbackType = 0;
                            this.feedbackTimer = 10;
                            // The top grade does the same, with 4 energy per hold note.
                            this.okCount++;

                            if (this.lanes[lane].notes[this.lanes[lane].head].span > 1) {
                                this.comboChain++;
                                this.streakProgress += 4;

                                if (this.streakProgress >= 70) {
                                    this.streakProgress = 0;
                                    this.streak++;
                                }
                            }
                            break;
                        // A press outside every window grades -1 and returns without effect. The
                        // lane stays held, so the release is handled later.
                        default:
                            return;
                    }

                    // The lane effect on sprite 12 uses the lane's layer: left 0, fire 1, right 2.
                    // A tap plays looping animation 0 with finished false, so update hides it at
                    // its last frame. A hold plays animation 1 with finished true, so it stays
                    // until the note leaves or the key is released.
                    switch (key) {
                        case 2:
                            if (this.lanes[lane].notes[this.lanes[lane].head].span == 1) {
                                sprites[12].setAnim(0, true, 0);
                                sprites[12].setFinished(false, 0);
                            } else {
                                sprites[12].setAnim(1, false, 0);
                                sprites[12].setFinished(true, 0);
                            }

                            sprites[12].setFrame(0, 0);
                            sprites[12].setVisible(true, 0);
                            break;
                        case 3:
                            if (this.lanes[lane].notes[this.lanes[lane].head].span == 1) {
                                sprites[12].setAnim(0, true, 2);
                                sprites[12].setFinished(false, 2);
                            } else {
                                sprites[12].setAnim(1, false, 2);
                                sprites[12].setFinished(true, 2);
                            }

                            sprites[12].setFrame(0, 2);
                            sprites[12].setVisible(true, 2);
                            break;
                        case 6:
                            if (this.lanes[lane].notes[this.lanes[lane].head].span == 1) {
                                sprites[12].setAnim(0, true, 1);
                                sprites[12].setFinished(false, 1);
                            } else {
                                sprites[12].setAnim(1, false, 1);
                                sprites[12].setFinished(true, 1);
                            }

                            sprites[12].setFrame(0, 1);
                            sprites[12].setVisible(true, 1);
                            break;
                        default:
                            break;
                    }

                    // Starts the 8-tick chain number animation.
                    this.effectTimer = 8;

                    if (this.lanes[lane].notes[this.lanes[lane].head].span == 1) {
                        this.lanes[lane].removeHead();
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Used on nextInt() % n results, which range from -(n - 1) to n - 1, to get 0 to n - 1.
     */
    private static int abs(int value) {
        return (value > 0) ? value : -value;
    }

    /**
     * Draws a fixed picture of the note round with sample notes, chain 99 and score 888, then the
     * current tutorial page on top. The picture does not change with input; only tutorialPage and
     * the blinking arrow do.
     */
    private void drawSongTutorial() {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        drawImage(23, 0, 0, 0);
        drawImageRegion(29, 30, 0, 30, 4, 0, 35, 140, 0);

        for (int i = 0; i < 20; i++) {
            drawImageRegion(31, 30, 0, 30, 8, 0, 35, 144 + i * 8, 0);
        }

        drawImageRegion(29, 0, 0, 30, 4, 0, 3, 230, 0);
        drawImageRegion(30, 0, 0, 30, 4, 0, 3, 234, 0);
        drawImageRegion(29, 60, 0, 30, 4, 0, 68, 50, 0);
        drawImageRegion(30, 60, 0, 30, 4, 0, 68, 54, 0);
        drawImage(16, 0, 270, 0);
        drawImageRegion(19, 0, 0, 88, 31, 0, 8, 140, 0);
        drawImageRegion(18, 0, 117, 90, 80, 0, -27, 235, 0);
        drawImageRegion(18, 93, 114, 66, 34, 0, 20, 240, 0);
        drawNumber(5, 50, 94, 99, 0, 5, false);
        drawImageRegion(32, 0, 0, 46, 14, 0, 0, 306, 0);
        drawNumber(5, 215, 66, 888, 1, 5, false);
        drawImageRegion(12, 0, 0, 41, 21, 0, 175, 35, 0);
        drawNumber(5, 216, 34, this.modeRecords[this.songIndex].level, 1, 5, false);
        drawImageRegion(11, 0, 22 * this.songIndex, 88, 22, 0, 147, 5, 0);
        drawSprite(9, 165, 226, 0);

        switch (this.activeDancer) {
            case 1:
                drawSprite(this.activeDancer, 165, 193, 0);
                break;
            case 7:
                drawSprite(this.activeDancer, 165, 276, 0);
                break;
            case 8:
                drawSprite(this.activeDancer, 165, 193, 0);
                break;
            default:
                break;
        }

        // Flips every paint, which alternates the two arrow images below.
        this.blink = (this.blink + 1 + 2) % 2;

        // Each page shows box image 81, sometimes pointer image 82, a page text image, and the
        // blinking arrow placed near the element it explains.
        switch (this.tutorialPage) {
            case 0:
                drawImage(81, 45, 115, 0);
                drawImage(83, 45, 115, 0);

                if (this.blink == 0) {
                    drawImage(92, 172, 183, 0);
                } else {
                    drawImage(93, 172, 183, 0);
                }
                break;

            case 1:
                drawImage(81, 20, 162, 0);
                drawImage(82, 20, 249, 0);
                drawImage(84, 20, 162, 0);

                if (this.blink == 0) {
                    drawImage(92, 147, 230, 0);
                } else {
                    drawImage(93, 147, 230, 0);
                }
                break;

            case 2:
                drawImage(81, 50, 30, 0);
                drawImage(82, 50, 117, 0);
                drawImage(85, 50, 30, 0);

                if (this.blink == 0) {
                    drawImage(92, 177, 98, 0);
                } else {
                    drawImage(93, 177, 98, 0);
                }
                break;

            case 3:
                drawImage(81, 49, 200, 0);
                drawImage(82, 49, 287, 0);
                drawImage(86, 49, 200, 0);

                if (this.blink == 0) {
                    drawImage(92, 176, 268, 0);
                } else {
                    drawImage(93, 176, 268, 0);
                }
                break;

            case 4:
                drawImage(81, 45, 115, 0);
                drawImage(87, 45, 115, 0);

                if (this.blink == 0) {
                    drawImage(92, 172, 183, 0);
                } else {
                    drawImage(93, 172, 183, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Draws a fixed picture of the dance round on the current background, with a sample key row
     * and combo 9, then the tutorial page over it.
     */
    private void drawDanceTutorial() {
        graphics.setClip(0, 0, this.getWidth(), this.getHeight());
        switch (this.backgroundType) {
            case 0:
                drawImage(66, 0, 0, 0);

                if (this.cursorPos > 100 && this.beatCount % 2 == 0) {
                    this.flicker = (this.flicker + 1 + 3) % 3;

                    if (this.flicker == 0) {
                        drawImage(67, 0, 9, 0);
                    }
                }
                break;

            case 1:
            case 3:
                drawImage(65, 0, 0, 0);
                break;

            case 2:
                drawImage(6, 0, 0, 0);

                switch (this.spriteFrame) {
                    case 0:
                        drawImageRegion(20, 0, 0 + this.spriteFrame * 25, 56, 25, 0, 173, 76, 0);
                        break;
                    case 1:
                        drawImageRegion(20, 0, this.spriteFrame * 25, 56, 25, 0, 173, 76, 0);
                        break;
                    case 2:
                        drawImageRegion(20, 0, this.spriteFrame * 25, 56, 25, 0, 173, 76, 0);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
        drawSprite(9, 120, 218, 0);

        switch (this.activeDancer) {
            case 1:
                drawSprite(this.activeDancer, 120, 185, 0);
                break;
            case 7:
                drawSprite(this.activeDancer, 120, 268, 0);
                break;
            case 8:
                drawSprite(this.activeDancer, 120, 185, 0);
                break;
            default:
                break;
        }

        drawImageRegion(10, 2, 29, 132, 15, 0, 85, 255, 0);
        drawSprite(3, 190, 263, 0);
        drawImageRegion(8, 0, 0, 12, 11, 0, 160, 257, 0);
        drawImageRegion(10, 1, 0, 200, 25, 0, 18, 274, 0);

        // Sample key row: positions 0 to 3 show keys 0 to 3, and position 4 shows key 2 again.
        for (int row = 0; row < 5; row++) {
            this.noteKey = row;
            if (this.noteKey > 3) {
                this.noteKey = 2;
            }

            if (this.noteKey != 5) {
                drawImageRegion(64, 0 + 20 * this.noteKey, 0, 20, 20, 0, 60 + row * 25, 276, 0);
            }
        }

        drawImageRegion(41, 0, 0, 79, 21, 0, 110, 223, 0);
        drawNumber(5, 203, 223, 9, 1, 5, true);
        drawImageRegion(12, 43, 0, 21, 21, 0, 187, 225, 0);
        drawNumber(5, 215, 61, 888, 1, 5, false);
        drawImageRegion(12, 0, 0, 41, 21, 0, 175, 34, 0);
        drawNumber(5, 216, 30, this.songRecords[this.songIndex].level, 1, 5, false);
        drawImageRegion(11, 0, 22 * this.songIndex, 88, 22, 0, 147, 1, 0);
        this.blink = (this.blink + 1 + 2) % 2;

        switch (this.tutorialPage) {
            case 0:
                drawImage(81, 45, 115, 0);
                drawImage(88, 45, 115, 0);

                if (this.blink == 0) {
                    drawImage(92, 172, 183, 0);
                } else {
                    drawImage(93, 172, 183, 0);
                }
                break;

            case 1:
                drawImage(81, 68, 173, 0);
                drawImage(82, 68, 260, 0);
                drawImage(89, 68, 173, 0);

                if (this.blink == 0) {
                    drawImage(92, 195, 241, 0);
                } else {
                    drawImage(93, 195, 241, 0);
                }
                break;

            case 2:
                drawImage(81, 50, 142, 0);
                // Transform 2 mirrors the pointer so it points the other way.
                drawImageRegion(82, 0, 0, 42, 26, 2, 150, 229, 0);
                drawImage(90, 50, 142, 0);

                if (this.blink == 0) {
                    drawImage(92, 177, 210, 0);
                } else {
                    drawImage(93, 177, 210, 0);
                }
                break;

            case 3:
                drawImage(81, 45, 115, 0);
                drawImage(94, 45, 115, 0);
                drawImageRegion(82, 0, 0, 42, 26, 2, 145, 202, 0);

                if (this.blink == 0) {
                    drawImage(92, 172, 183, 0);
                } else {
                    drawImage(93, 172, 183, 0);
                }
                break;

            case 4:
                drawImage(81, 45, 115, 0);
                drawImage(91, 45, 115, 0);

                if (this.blink == 0) {
                    drawImage(92, 172, 183, 0);
                } else {
                    drawImage(93, 172, 183, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Stops gameLoop after its current tick without saving.
     */
    public static void stopRunning() {
        running = false;
    }

    /**
     * Stores both record arrays as one record: for each song two ints then two booleans, 10 bytes
     * per song and 100 bytes for all ten. loadRecords must read them in the same order. Errors are
     * printed, and stopped is set in any case so gameLoop ends.
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(bytes);

            for (int i = 0; i < 10; i++) {
                writer.writeInt(this.songRecords[i].best);
                writer.writeInt(this.modeRecords[i].best);
                writer.writeBoolean(this.songRecords[i].locked);
                writer.writeBoolean(this.modeRecords[i].locked);
            }

            saveRecordStore(bytes.toByteArray(), "jwyddata");
            writer.close();
            bytes.close();
        } catch (Throwable t) {
            System.out.println(t.getMessage());
        }

        stopped = true;
    }

    /**
     * Platform callback when the canvas is hidden. It stops the loop, pauses a running round by
     * sending the right soft key, and sends other screens to the pause screen 21 while keeping the
     * previous screen. The pause menu, the quit prompt and the exit screen stay as they are.
     */
    public final void hideNotify() {
        running = false;
        this.wasHidden = true;

        if (screen == 7) {
            this.handleSongKey(1);
        } else if (screen == 8) {
            this.handleDanceKey(1);
        } else if (screen != 22 && screen != 20 && screen != 14) {
            // savedScreen is kept when the game is already paused, so a second hide does not
            // overwrite it with 21.
            if (screen != 21) {
                this.savedScreen = screen;
            }

            screen = 21;

            if (this.musicOn && screen != 9) {
                this.sound.stop();
            }
        }
    }

    /**
     * Platform callback when the canvas is shown again. Only after a hide does it set running and
     * call startApp on the midlet.
     */
    public final void showNotify() {
        if (this.wasHidden) {
            running = true;
            this.midlet.startApp();
            running = true;
        }

        this.wasHidden = false;
    }

    /**
     * Each paint stores its Graphics in the static field, clips to 240 by 320 and draws the
     * current screen; nothing is drawn while busy is set.
     */
    protected final void paint(Graphics g) {
        if (this.busy) {
            return;
        }

        graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setFont(font);

        if (this.busy) {
            return;
        }

        this.drawScreen(screen);
    }

    /**
     * Draws one screen by number. A few cases also advance blink, flicker, idleTicks or
     * unlockHintTimer, so those counters move once per paint.
     */
    private void drawScreen(int screen) {
        switch (screen) {
            // Splash: black fill, picture 97 and the splash animation.
            case 0:
                graphics.setColor(0);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                drawImage(97, 0, 0, 0);
                drawSprite(17, 0, 0, 0);
                return;
            // Sound choice: picture and logo part first, then the key hint image once more than 10
            // paints have passed; keyPressed accepts the choice from idleTicks 10 on.
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawImage(99, 59, 70, 0);
                drawImageRegion(96, 67, 62, 64, 59, 0, 88, 160, 0);

                if (++this.idleTicks > 10) {
                    drawImage(95, 0, 240, 0);
                }
                return;
            // Main menu: background, wheel sprite 2 and the six icons; the glow sprite is drawn
            // only while the wheel rests at frame 0.
            case 2:
                graphics.setClip(0, 0, 240, 320);
                drawImage(7, 0, 0, 0);
                drawSprite(2, 120, 160, 0);

                if (sprites[2].getFrame(0) == 0) {
                    drawSprite(10, 115, 80, 0);
                }

                for (int i = 0; i < 6; i++) {
                    // Icon i of image 52, 36 pixels tall each, goes at wheel position
                    // (carouselOffset + i) % 6, read from layer 0 of sprite 2 and offset by 126,
                    // 163.
                    int index = (this.carouselOffset + i) % 6;
                    drawImageRegion(52, 0, i * 36, 38, 36, 0, sprites[2].getX(index, 0) + 120 + 6,
                        sprites[2].getY(index, 0) + 160 + 3, 0);
                }

                drawImage(35, 39, 103, 0);

                // Quit box: top edge image 62, fourteen 10-pixel rows of image 63, and the top
                // edge flipped vertically as the bottom. The text is centred from charWidth for
                // seven characters, and the soft key labels are drawn at left and right.
                if (this.quitDialog) {
                    drawImage(62, 28, 85, 0);

                    for (int row = 0; row < 14; row++) {
                        drawImage(63, 28, 101 + row * 10, 0);
                    }

                    drawImageRegion(62, 0, 0, 184, 16, 1, 28, 241, 0);
                    graphics.setColor(16777215);
                    graphics.drawString("是否退出游戏？", 240 - charWidth * 7 >> 1, 130, 0);
                    graphics.drawString("是", 40, 222, 0);
                    graphics.drawString("否", 180, 222, 0);
                }
                return;
            // Mode choice: back and select hints, two spin sprites and the turntable. The title of
            // the current mode is drawn only when neither spin sprite is shown.
            case 3:
                graphics.setClip(0, 0, 240, 320);
                drawImage(7, 0, 0, 0);
                drawImage(36, 5, 0, 0);
                drawImageRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                drawSprite(14, 120, 203, 0);
                drawSprite(15, 120, 196, 0);
                drawSprite(16, 135, 150, 0);

                if (!sprites[15].isShown() && !sprites[14].isShown()) {
                    switch (mode) {
                        case 0:
                            drawImage(0, 57, 203, 0);
                            return;
                        case 1:
                            drawImage(68, 71, 203, 0);
                            return;
                        default:
                            return;
                    }
                }
                return;
            // Result of the dance round: counted score, max combo, perfect count, name and level,
            // then the door animation. The rank badge appears once counting is done and the door
            // has finished.
            case 4:
                graphics.setClip(0, 0, 240, 320);

                // Name offset per song, so the name strip lands at 120 + nameOffset; for example,
                // song 9 is drawn at x 167.
                switch (this.songIndex) {
                    case 0:
                        this.nameOffset = -7;
                        break;
                    case 1:
                        this.nameOffset = 10;
                        break;
                    case 2:
                        this.nameOffset = 40;
                        break;
                    case 3:
                        this.nameOffset = 41;
                        break;
                    case 4:
                        this.nameOffset = 15;
                        break;
                    case 5:
                        this.nameOffset = 39;
                        break;
                    case 6:
                    case 7:
                        this.nameOffset = 39;
                        break;
                    case 8:
                        this.nameOffset = 38;
                        break;
                    case 9:
                        this.nameOffset = 47;
                        break;
                    default:
                        break;
                }

                drawImage(45, 0, 0, 0);
                drawNumber(5, 180, 223, this.displayScore, 4, 5, false);
                drawNumber(5, 180, 190, this.maxCombo, 4, 5, false);
                drawNumber(5, 180, 157, this.hitCount, 4, 5, false);
                drawImageRegion(25, 0, 150 + this.songIndex * 15, 76, 15, 0, 120 + this.nameOffset, 89, 0);
                drawNumber(5, 180, 124, this.songRecords[this.songIndex].level, 4, 5, false);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                drawSprite(0, 119, 161, 0);

                if (this.displayScore == this.score && this.finished) {
                    drawImageRegion(47, 0, this.rank * 69, 69, 69, 0, this.flashX, this.flashY, 0);
                }
                return;
            // Song list for mode 0. Rows step 8 pixels right and 23 pixels down, with row idx at x
            // 84 + 8 * idx and y 50 + 23 * idx, so row 3 is at 108, 119. The selected row is drawn
            // last, highlighted, and slid left by scrollOffset but not past x 52.
            case 5: {
                graphics.setClip(0, 0, 240, 320);
                drawImage(51, 0, 0, 0);
                int[] songOrder = new int[10];
                songOrder[0] = 4;
                songOrder[1] = 5;
                songOrder[2] = 6;
                songOrder[4] = 1;
                songOrder[5] = 9;
                songOrder[6] = 3;
                songOrder[7] = 2;
                songOrder[8] = 7;
                songOrder[9] = 8;

                // Other rows use the dim frame, name rows from y 150 of image 25, and their best
                // score in style 4.
                for (int idx = 0; idx < 10; idx++) {
                    if (idx != this.songIndex) {
                        drawImageRegion(24, 0, 35, 188, 35, 0, 84 + (idx << 3), 60 + idx * 23 - 10, 0);
                        drawImageRegion(25, 0, 150 + idx * 15, 76, 15, 0, 91 + (idx << 3), 70 + idx * 23 - 10, 0);
                        drawNumber(5, 205 + (idx << 3), 72 + idx * 23 - 10, this.modeRecords[idx].best, 4, 5, false);
                        drawImageRegion(71, 0, 0, 22, 21, 0, 215 + (idx << 3), 66 + idx * 23 - 10, 0);
                    }
                }

                int drawX = 84 + (this.songIndex << 3) - this.scrollOffset;
                if (drawX < 52) {
                    drawX = 52;
                }

                drawImageRegion(24, 0, 0, 188, 35, 0, drawX, 60 + this.songIndex * 23 - 10, 0);
                drawImageRegion(25, 0, 0 + this.songIndex * 15, 76, 15, 0, drawX + 6, 70 + this.songIndex * 23 - 10, 0);
                drawNumber(5, drawX + 118, 72 + this.songIndex * 23 - 10, this.modeRecords[this.songIndex].best, 3, 5, false);
                drawImageRegion(71, 22, 0, 22, 21, 0, drawX + 125, 66 + this.songIndex * 23 - 10, 0);
                drawImageRegion(69, 0, 0, 7, 8, 0, drawX + 147, 74 + this.songIndex * 23 - 10, 0);
                drawNumber(5, drawX + 154, 72 + this.songIndex * 23 - 10, this.modeRecords[this.songIndex].level, 3, 5, false);
                // Frame 1 of image 33 marks a locked song and frame 0 an open one.
                int lockFrame = this.modeRecords[this.songIndex].locked ? 1 : 0;

                drawImageRegion(33, lockFrame * 14, 0, 14, 19, 0, drawX + 164, 68 + this.songIndex * 23 - 10, 0);
                drawImageRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                drawImage(0, 120, -18, 0);
                drawSprite(13, 116, 160, 0);

                // Unlock box with a condition text. The text chosen for each song mirrors the rank
                // that unlocks it, and songs 0 and 9 fall through to the last text.
                if (this.unlockHintTimer > 0) {
                    drawImage(62, 28, 125, 0);
                    drawImageRegion(62, 0, 0, 184, 16, 1, 28, 211, 0);

                    for (int i = 0; i < 7; i++) {
                        drawImage(63, 28, 141 + i * 10, 0);
                    }

                    graphics.setColor(16777215);
                    drawWrappedText(graphics, "解锁条件：", 43, 150, 180, 1);

                    switch (this.songIndex) {
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            drawWrappedText(graphics, "前一首歌曲达到B级", 43, 180, 180, 1);
                            break;

                        case 4:
                        case 7:
                        case 8:
                            drawWrappedText(graphics, "前一首歌曲达到A级", 43, 180, 180, 1);
                            break;

                        default:
                            drawWrappedText(graphics, "前一首歌曲达到S级", 43, 180, 180, 1);
                            break;
                    }

                    // Counted down here, so the box stays for 30 paints.
                    this.unlockHintTimer--;
                }
                return;
            }
            // Same list for mode 1, reading songRecords instead of modeRecords and drawing its own
            // title.
            case 6: {
                graphics.setClip(0, 0, 240, 320);
                drawImage(51, 0, 0, 0);

                for (int idx = 0; idx < 10; idx++) {
                    if (idx != this.songIndex) {
                        drawImageRegion(24, 0, 35, 188, 35, 0, 84 + (idx << 3), 60 + idx * 23 - 10, 0);
                        drawImageRegion(25, 0, 150 + idx * 15, 76, 15, 0, 91 + (idx << 3), 70 + idx * 23 - 10, 0);
                        drawNumber(5, 205 + (idx << 3), 72 + idx * 23 - 10, this.songRecords[idx].best, 4, 5, false);
                        drawImageRegion(71, 0, 0, 22, 21, 0, 215 + (idx << 3), 66 + idx * 23 - 10, 0);
                    }
                }

                int drawX = 84 + (this.songIndex << 3) - this.scrollOffset;
                if (drawX < 52) {
                    drawX = 52;
                }

                drawImageRegion(24, 0, 0, 188, 35, 0, drawX, 60 + this.songIndex * 23 - 10, 0);
                drawImageRegion(25, 0, 0 + this.songIndex * 15, 76, 15, 0, drawX + 6, 70 + this.songIndex * 23 - 10, 0);
                drawNumber(5, drawX + 118, 72 + this.songIndex * 23 - 10, this.songRecords[this.songIndex].best, 3, 5, false);
                drawImageRegion(71, 22, 0, 22, 21, 0, drawX + 125, 66 + this.songIndex * 23 - 10, 0);
                drawImageRegion(69, 0, 0, 7, 8, 0, drawX + 147, 74 + this.songIndex * 23 - 10, 0);
                drawNumber(5, drawX + 154, 72 + this.songIndex * 23 - 10, this.songRecords[this.songIndex].level, 3, 5, false);
                int lockFrame = this.songRecords[this.songIndex].locked ? 1 : 0;

                drawImageRegion(33, lockFrame * 14, 0, 14, 19, 0, drawX + 164, 68 + this.songIndex * 23 - 10, 0);
                drawImageRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                drawImage(68, 141, -16, 0);
                drawSprite(13, 116, 160, 0);

                if (this.unlockHintTimer > 0) {
                    drawImage(62, 28, 125, 0);
                    drawImageRegion(62, 0, 0, 184, 16, 1, 28, 211, 0);

                    for (int i = 0; i < 7; i++) {
                        drawImage(63, 28, 141 + i * 10, 0);
                    }

                    graphics.setColor(16777215);
                    drawWrappedText(graphics, "解锁条件：", 43, 150, 180, 1);

                    switch (this.songIndex) {
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            drawWrappedText(graphics, "前一首歌曲达到B级", 43, 180, 180, 1);
                            break;

                        case 4:
                        case 7:
                        case 8:
                            drawWrappedText(graphics, "前一首歌曲达到A级", 43, 180, 180, 1);
                            break;

                        default:
                            drawWrappedText(graphics, "前一首歌曲达到S级", 43, 180, 180, 1);
                            break;
                    }

                    this.unlockHintTimer--;
                }
                return;
            }
            // Note round: background, lit lanes for held keys, then every queued note from head to
            // tail in each lane.
            case 7: {
                drawImage(23, 0, 0, 0);

                for (int i = 0; i < 3; i++) {
                    if (this.laneHeld[i] != -1) {
                        drawImageRegion(70, i * 32, 0, 32, 267, 0, 3 + i * 32, 2, 0);
                    }
                }

                int idx;
                for (int i = 0; i < 3; i++) {
                    idx = this.lanes[i].head;

                    while (idx != this.lanes[i].tail) {
                        // A note of span s is drawn as a top cap at y - 8 * (s - 1), s - 1 body
                        // pieces 8 pixels apart, and a bottom cap at y + 4. Example: span 3 at y
                        // 200 gives a top at 184, bodies at 188 and 196, and the bottom at 204. A
                        // span of 1 is just the two caps.
                        if (this.lanes[i].notes[idx].span > 0) {
                            drawImageRegion(29, i * 30, 0, 30, 4, 0, this.lanes[i].notes[idx].pos.x,
                                this.lanes[i].notes[idx].pos.y - (this.lanes[i].notes[idx].span - 1 << 3), 0);
                            drawImageRegion(30, i * 30, 0, 30, 4, 0, this.lanes[i].notes[idx].pos.x,
                                this.lanes[i].notes[idx].pos.y + 4, 0);

                            if (this.lanes[i].notes[idx].span > 1) {
                                for (int j = 0; j < this.lanes[i].notes[idx].span - 1; j++) {
                                    drawImageRegion(31, i * 30, 0, 30, 8, 0, this.lanes[i].notes[idx].pos.x,
                                        this.lanes[i].notes[idx].pos.y - (this.lanes[i].notes[idx].span - 1 << 3) + 4
                                            + j * 8, 0);
                                }
                            }
                        }

                        idx = this.lanes[i].next(idx);
                    }
                }

                drawImage(16, 0, 270, 0);

                for (int i = 0; i < 3; i++) {
                    if (this.laneHeld[i] != -1) {
                        drawImageRegion(15, i * 32, 0, 32, 30, 0, 3 + i * 32, 275, 0);
                    }
                }

                // On the first two ticks of feedbackTimer the label comes from the 68 by 23 rows
                // of image 48, and for the rest from the 88 by 31 rows of image 19.
                if (this.feedbackTimer == 10 || this.feedbackTimer == 9) {
                    drawImageRegion(48, 0, this.feedbackType * 24, 68, 23, 0, 15, 140, 0);
                }

                if (this.feedbackTimer > 0 && this.feedbackTimer < 9) {
                    drawImageRegion(19, 0, this.feedbackType * 31, 88, 31, 0, 8, 137, 0);
                }

                drawSprite(12, 18, 277, 0);
                drawSprite(12, 50, 277, 1);
                drawSprite(12, 83, 277, 2);

                // Chain number from 2 up while effectTimer runs. The ones digit is placed at x 40,
                // 50 or 62 for one, two or three digits. The y shift (6 - effectTimer) * 2 moves
                // it from 104 at effectTimer 8 up to 94 at 3, and it returns to 100 for the last
                // two ticks.
                if (this.comboChain >= 2 && this.effectTimer > 0) {
                    if (this.comboChain < 10) {
                        drawNumber(5, 40, 100 - (this.effectTimer > 2 ? 6 - this.effectTimer << 1 : 0),
                            this.comboChain, 0, 5, false);
                    }

                    if (this.comboChain > 99) {
                        drawNumber(5, 62, 100 - (this.effectTimer > 2 ? 6 - this.effectTimer << 1 : 0),
                            this.comboChain, 0, 5, false);
                    }

                    if (this.comboChain > 9 && this.comboChain < 100) {
                        drawNumber(5, 50, 100 - (this.effectTimer > 2 ? 6 - this.effectTimer << 1 : 0),
                            this.comboChain, 0, 5, false);
                    }
                }

                // Energy bar, 16 pixels plus streakProgress wide.
                drawImageRegion(32, 0, 0, this.streakProgress + 16, 14, 0, 0, 306, 0);
                drawNumber(5, 215, 66, this.score, 1, 5, false);
                drawImageRegion(12, 0, 0, 41, 21, 0, 175, 35, 0);
                // The level shown is the mode 0 level of this song.
                drawNumber(5, 216, 34, this.modeRecords[this.songIndex].level, 1, 5, false);
                drawImageRegion(11, 0, 22 * this.songIndex, 88, 22, 0, 147, 5, 0);
                drawSprite(9, 165, 226, 0);

                switch (this.activeDancer) {
                    case 1:
                        drawSprite(this.activeDancer, 165, 193, 0);
                        break;
                    case 7:
                        drawSprite(this.activeDancer, 165, 276, 0);
                        break;
                    case 8:
                        drawSprite(this.activeDancer, 165, 193, 0);
                        break;
                    default:
                        break;
                }

                // The pause hint is hidden while the menu overlay is drawn.
                if (!this.inSubMenu) {
                    drawImage(58, 224, 299, 0);
                }

                drawSprite(0, 119, 161, 0);

                if (this.inSubMenu) {
                    drawImage(78, 31, 77, 0);
                    drawImage(76, 165, 102 + this.menuIndex * 34, 0);
                }
                return;
            }
            // Dance round: background by type, dancers, combo effects, cursor bar, key row, labels
            // and score.
            case 8: {
                graphics.setClip(0, 0, 240, 320);
                switch (this.backgroundType) {
                    case 0:
                        drawImage(66, 0, 0, 0);

                        // On background 0, with the cursor past 100 in an even sweep, the extra
                        // image flickers on every third paint.
                        if (this.cursorPos > 100 && this.beatCount % 2 == 0) {
                            this.flicker = (this.flicker + 1 + 3) % 3;

                            if (this.flicker == 0) {
                                drawImage(67, 0, 9, 0);
                            }
                        }
                        break;

                    case 1:
                    case 3:
                        drawImage(65, 0, 0, 0);
                        break;

                    case 2:
                        drawImage(6, 0, 0, 0);

                        switch (this.spriteFrame) {
                            case 0:
                                drawImageRegion(20, 0, 0 + this.spriteFrame * 25, 56, 25, 0, 173, 76, 0);
                                break;
                            case 1:
                                drawImageRegion(20, 0, this.spriteFrame * 25, 56, 25, 0, 173, 76, 0);
                                break;
                            case 2:
                                drawImageRegion(20, 0, this.spriteFrame * 25, 56, 25, 0, 173, 76, 0);
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
                drawSprite(9, 120, 218, 0);

                switch (this.activeDancer) {
                    case 1:
                        drawSprite(this.activeDancer, 120, 185, 0);
                        break;
                    case 7:
                        drawSprite(this.activeDancer, 120, 268, 0);
                        break;
                    case 8:
                        drawSprite(this.activeDancer, 120, 185, 0);
                        break;
                    default:
                        break;
                }

                if (this.combo >= 2) {
                    drawSprite(4, 120, 100, 0);
                    drawSprite(5, 120, 100, 0);
                }

                drawImageRegion(10, 2, 29, 132, 15, 0, 85, 255, 0);
                drawSprite(3, 190, 263, 0);

                // The cursor ball is shown from x 87 on.
                if (this.cursorPos >= 87) {
                    drawImageRegion(8, 0, 0, 12, 11, 0, this.cursorPos, 257, 0);
                }

                drawImageRegion(10, 1, 0, 200, 25, 0, 18, 274, 0);

                // The key row is centred on the 240-pixel screen: each key is 20 wide with 5-pixel
                // gaps, so startX = (240 - 20n - 5(n - 1)) / 2. Example: 4 keys give 72, with keys
                // at 72, 97, 122 and 147. The row is hidden during the lead-in, after a failed row
                // and while hitFlashTimer runs.
                if (this.hitGrade != -1 && this.hitFlashTimer == 0 && this.beatCount > 1) {
                    int startX = 240 - 20 * SongData.charts[this.songIndex][this.chartIndex].length
                        - 5 * (SongData.charts[this.songIndex][this.chartIndex].length - 1) >> 1;

                    for (int i = 0; i < SongData.charts[this.songIndex][this.chartIndex].length; i++) {
                        this.noteKey = SongData.charts[this.songIndex][this.chartIndex][i];

                        if (this.noteKey != 5) {
                            drawImageRegion(64, 0 + 20 * this.noteKey, 0, 20, 20, 0, startX + i * 25, 276, 0);
                        }
                    }
                }

                // Keys already entered are drawn again in the lit style over the row, and the last
                // one gets a glow while hitTimer is positive.
                if (this.hitGrade != -1 && this.hitFlashTimer == 0 && this.beatCount > 1) {
                    int startX = 240 - 20 * SongData.charts[this.songIndex][this.chartIndex].length
                        - 5 * (SongData.charts[this.songIndex][this.chartIndex].length - 1) >> 1;

                    for (int i = 0; i < this.matchedNotes; i++) {
                        this.noteSlot = i;
                        this.noteKey = SongData.charts[this.songIndex][this.chartIndex][i];

                        if (this.noteKey != 5) {
                            drawImageRegion(44, 0 + 20 * this.noteKey, 0, 20, 20, 0, startX + i * 25, 276, 0);
                        }
                    }

                    if (this.hitTimer > 0) {
                        drawImageRegion(43, 0 + 25 * this.noteKey, 0, 25, 25, 0, startX - 2 + 25 * this.noteSlot, 274, 0);
                    }
                }

                // After the first two feedback ticks, the 79 by 21 label shows with the combo in
                // style 1 from 2 up; before that, the 56 by 15 label shows with style 2 digits.
                if (this.feedbackTimer > 0 && this.feedbackTimer < 9) {
                    drawImageRegion(41, 0, this.feedbackType * 21, 79, 21, 0, 110, 223, 0);

                    if (this.combo >= 2) {
                        drawNumber(5, 203, 223, this.combo, 1, 5, true);
                        drawImageRegion(12, 43, 0, 21, 21, 0, 187, 225, 0);
                    }
                }

                if (this.feedbackTimer == 10 || this.feedbackTimer == 9) {
                    drawImageRegion(61, 0, this.feedbackType * 15, 56, 15, 0, 115, 225, 0);

                    if (this.combo >= 2) {
                        drawNumber(5, 202, 223, this.combo, 2, 5, true);
                        drawImageRegion(12, 63, 0, 21, 21, 0, 187, 225, 0);
                    }
                }

                // Sprite 6 is drawn from the first completed sweep on.
                if (this.beatCount > 0) {
                    drawSprite(6, 120, 180, 0);
                }

                drawNumber(5, 215, 61, this.score, 1, 5, false);
                drawImageRegion(12, 0, 0, 41, 21, 0, 175, 34, 0);
                drawNumber(5, 216, 30, this.songRecords[this.songIndex].level, 1, 5, false);
                drawImageRegion(11, 0, 22 * this.songIndex, 88, 22, 0, 147, 1, 0);

                if (this.hitFlashTimer > 0) {
                    drawImageRegion(8, 12, 0, 12, 11, 0, this.lastHitX, 257, 0);
                }

                int startX = 240 - 20 * SongData.charts[this.songIndex][this.chartIndex].length
                    - 5 * (SongData.charts[this.songIndex][this.chartIndex].length - 1) >> 1;

                // One key effect per matched key, centred on its slot, using the layer of sprite
                // 11 set by handleDanceKey.
                if (this.hitGrade != -1) {
                    for (int i = 0; i < this.matchedNotes; i++) {
                        drawSprite(11, startX + 10 + i * 25, 286, i);
                    }
                }

                // Particles are drawn only on backgrounds 1 and 3, which are also the only ones
                // where update moves them; each uses a 17-pixel frame of image 73.
                if (this.backgroundType == 1 || this.backgroundType == 3) {
                    for (int i = 0; i < this.particles.length; i++) {
                        if (this.particles[i].isActive()) {
                            drawImageRegion(73, 17 * this.particles[i].getFrame(), 0, 17, 17, 0,
                                this.particles[i].getX(), this.particles[i].getY(), 0);
                        }
                    }
                }

                if (!this.inSubMenu) {
                    drawImage(58, 224, 299, 0);
                }

                drawSprite(0, 119, 161, 0);
                return;
            }
            // Loading screen: three 7-pixel rows of image 27, clipped to widths step + 4, step and
            // step - 4, each kept within 0 to 179. Example: loadStep 10 gives step 60 and rows 64,
            // 60 and 56. From step 168, which is loadStep 28, the full image is drawn in all three
            // rows.
            case 9:
            case 10: {
                graphics.setClip(0, 0, 240, 320);
                drawImage(7, 0, 0, 0);
                drawImage(35, 39, 103, 0);
                int step = this.loadStep * 6;

                if (step >= 179) {
                    step = 179;
                }

                this.barRight = step + 4;
                this.barLeft = step - 4;

                if (this.barRight >= 179) {
                    this.barRight = 179;
                }

                if (this.barLeft <= 0) {
                    this.barLeft = 0;
                }

                if (this.images[27] == null) {
                    this.images[27] = loadImage(27);
                }

                if (step >= 168) {
                    drawImage(27, 30, 260, 0);
                    drawImage(27, 30, 269, 0);
                    drawImage(27, 30, 278, 0);
                } else {
                    drawImageRegion(27, 0, 0, this.barRight, 7, 0, 30, 260, 0);
                    drawImageRegion(27, 0, 0, step, 7, 0, 30, 269, 0);
                    drawImageRegion(27, 0, 0, this.barLeft, 7, 0, 30, 278, 0);
                }
                return;
            }
            // About screen with the back hint.
            case 11:
                drawImage(7, 0, 0, 0);
                drawImage(36, 5, 0, 0);
                drawImage(100, 41, 100, 0);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                return;
            // Help: a box built from top image 13, seventeen rows of image 14 and the flipped top
            // as its bottom, then page blink 0 to 2 of text, with the arrows offset by pulse.
            case 12:
                drawImage(7, 0, 0, 0);
                drawImage(36, 5, 0, 0);
                drawImage(13, 15, 85, 0);

                for (int row = 0; row < 17; row++) {
                    drawImage(14, 15, 101 + row * 10, 0);
                }

                drawImageRegion(13, 0, 0, 210, 16, 1, 15, 271, 0);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                graphics.setColor(255, 255, 255);

                switch (this.blink) {
                    case 0:
                        drawWrappedText(graphics, "优美音乐、激情乐队。伴随着美妙的旋律，跳着动感的舞步，弹出心中的节拍, 舞乐天将给您送去一份全新的视听盛宴。", 30, 110, 180, 1);
                        drawImage(26, 112, 270 + this.pulse, 0);
                        break;

                    case 1:
                        drawImage(26, 112, 270 + this.pulse, 0);
                        drawWrappedText(graphics, "舞林争霸：", 30, 110, 180, 1);
                        drawWrappedText(graphics, "正确按下每个音符，并准确按下确认键。2/4/6/8键：音符。5键：确认。连续跳出Perfect状态越多，得分越多。", 30, 133, 180, 1);
                        drawImageRegion(26, 0, 0, 15, 8, 1, 112, 93 + this.pulse, 0);
                        break;

                    case 2:
                        drawWrappedText(graphics, "乐神传说：", 30, 108, 180, 1);
                        drawWrappedText(graphics, "随着美妙的音符，按下对应节拍。4/5/6键：节拍。当游戏界面的能量条每积满一次，弹出的每个音符分数都会大幅度增加。", 30, 133, 180, 1);
                        drawImageRegion(26, 0, 0, 15, 8, 1, 112, 93 + this.pulse, 0);
                        break;

                    default:
                        break;
                }
                return;
            // Options: highlight on the selected row, the music switch image for on or off, five
            // volume cells from image 57, then volume / 20 cells from image 56 over them.
            case 13:
                drawImage(7, 0, 0, 0);
                graphics.setColor(255, 255, 255);
                drawImage(36, 5, 0, 0);

                switch (this.optionSelect) {
                    case 0:
                        drawImage(55, 0, 117, 0);
                        break;
                    case 1:
                        drawImage(55, 0, 197, 0);
                        break;
                    default:
                        break;
                }

                drawImageRegion(53, 0, 0, 70, 20, 0, 85, 120, 0);
                drawImageRegion(53, 0, 20, 70, 20, 0, 85, 200, 0);

                if (this.musicOn) {
                    drawImageRegion(39, 0, 0, 20, 20, 0, 110, 240, 0);
                } else {
                    drawImageRegion(39, 20, 0, 20, 20, 0, 110, 240, 0);
                }

                drawImageRegion(54, 0, 0, 5, 9, 0, 98, 245, 0);
                drawImageRegion(54, 5, 0, 5, 9, 0, 137, 245, 0);

                for (int idx = 0; idx < 5; idx++) {
                    drawImageRegion(57, 0 + (idx << 3), 0, 8, 14, 0, 95 + idx * 10, 160, 0);
                }

                for (int idx = 0; idx < this.volume / 20; idx++) {
                    drawImageRegion(56, 0 + (idx << 3), 0, 8, 14, 0, 95 + idx * 10, 160, 0);
                }

                drawImageRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                return;
            // Exit screen with two soft key labels in the bottom corners; the right label starts
            // two character widths from the right edge.
            case 14:
                graphics.setColor(0);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                drawImage(98, 71, 115, 0);
                graphics.setColor(16777215);
                graphics.drawString("进入", 0, 320 - lineHeight, 0);
                graphics.drawString("退出", 240 - (charWidth << 1), 320 - lineHeight, 0);
                return;
            // Result of the note round: level, counted score, best chain, best streak and the four
            // grade counts, then the door and the badge.
            case 15:
                graphics.setClip(0, 0, 240, 320);

                switch (this.songIndex) {
                    case 0:
                        this.nameOffset = -7;
                        break;
                    case 1:
                        this.nameOffset = 10;
                        break;
                    case 2:
                        this.nameOffset = 40;
                        break;
                    case 3:
                        this.nameOffset = 41;
                        break;
                    case 4:
                        this.nameOffset = 15;
                        break;
                    case 5:
                        this.nameOffset = 39;
                        break;
                    case 6:
                    case 7:
                        this.nameOffset = 39;
                        break;
                    case 8:
                        this.nameOffset = 38;
                        break;
                    case 9:
                        this.nameOffset = 47;
                        break;
                    default:
                        break;
                }

                drawImage(38, 0, 0, 0);
                drawImageRegion(25, 0, 150 + this.songIndex * 15, 76, 15, 0, 120 + this.nameOffset, 73, 0);
                drawNumber(5, 180, 99, this.modeRecords[this.songIndex].level, 4, 5, false);
                drawNumber(5, 180, 120, this.displayScore, 4, 5, false);
                drawNumber(5, 180, 142, this.bestChain, 4, 5, false);
                drawNumber(5, 180, 163, this.bestStreak, 4, 5, false);
                drawNumber(5, 180, 185, this.okCount, 4, 5, false);
                drawNumber(5, 180, 207, this.goodCount, 4, 5, false);
                drawNumber(5, 180, 228, this.badCount, 4, 5, false);
                drawNumber(5, 180, 251, this.missCount, 4, 5, false);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                drawSprite(0, 119, 161, 0);

                if (this.displayScore == this.score && this.finished) {
                    drawImageRegion(47, 0, this.rank * 69, 69, 69, 0, this.flashX, this.flashY, 0);
                }
                return;
            case 16:
                drawDanceTutorial();
                return;
            case 17:
                drawSongTutorial();
                return;
            case 18:
                return;
            // Logo: image 72 is revealed from the left by logoOffset pixels. After the reveal,
            // blink cycles 0 to 9 each paint, and the prompt image shows on 0 to 4, half the time,
            // over the full logo.
            case 19:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                drawImage(34, 0, 0, 0);
                drawImage(36, 5, 0, 0);
                drawImageRegion(72, 0, 0, 0 + this.logoOffset, 138, 0, 0, 182, 0);

                if (this.logoTimer == 24) {
                    this.blink = (this.blink + 1 + 10) % 10;

                    if (this.blink >= 0 && this.blink <= 4) {
                        drawImage(60, 140, 270, 0);
                    }

                    drawImageRegion(72, 0, 0, 240, 138, 0, 0, 182, 0);
                }
                return;
            // Quit confirmation: a black band two lines tall centred on the screen, with the text
            // centred for five characters.
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 320 - (lineHeight << 1) >> 1, 240, lineHeight << 1);
                graphics.setColor(16777215);
                graphics.drawString("退出游戏？", 240 - charWidth * 5 >> 1, 320 - lineHeight >> 1, 0);
                return;

            // Pause screen: black fill, centred text for four characters, and the back label at
            // the bottom right.
            case 21:
                graphics.setColor(0);
                graphics.setClip(0, 0, this.getWidth(), this.getHeight());
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                graphics.setColor(16777215);
                graphics.drawString("游戏暂停", 240 - (charWidth << 2) >> 1, 320 - lineHeight >> 1, 0);
                graphics.drawString("返回", 240 - (charWidth << 1) - 2, 320 - lineHeight - 2, 0);
                break;

            // Pause menu: list image with the arrow 34 pixels lower per row.
            case 22:
                drawImage(7, 0, 0, 0);
                drawImage(78, 31, 77, 0);
                drawImage(76, 165, 102 + this.menuIndex * 34, 0);
                drawImageRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
                drawImageRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Runs the game until it is paused or stopped. It busy-waits on the clock and, once frameDelay
     * milliseconds have passed since the last tick, updates the current screen and forces a paint
     * with serviceRepaints, so each tick is drawn before the next starts. It returns true only
     * after saveRecords set stopped; a pause through running returns false.
     */
    public final boolean gameLoop() {
        long lastFrame = 0L;

        while (running && !stopped) {
            if (stopped) {
                return true;
            }

            long now = System.currentTimeMillis();

            if (now >= this.frameDelay + lastFrame) {
                lastFrame = now;

                if (frameCounter < 9999) {
                    frameCounter++;
                } else {
                    frameCounter = 0;
                }

                // While busy is set, a due tick is skipped entirely.
                if (!this.busy) {
                    this.update(screen);
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }

        return stopped;
    }

    /**
     * Advances the state of one screen by one tick; gameLoop calls it just before each paint.
     */
    private void update(int screen) {
        switch (screen) {
            // The splash waits at least 50 ticks and for the last frame of its animation, then
            // starts the logo screen with menu music.
            case 0:
                this.prepareSprite(17, 0);

                if (++this.idleTicks > 50 && isSpriteDone(17, 0)) {
                    this.setScreen(19, false);
                    this.sound.play(20, 0, true);
                    this.frameDelay = 60;
                    this.idleTicks = 0;
                }
                break;

            // When the wheel spin reaches its last frame, the wheel stops at frame 0 and both
            // carousel counters move one step in opposite directions; inputLocked makes this
            // happen once per spin. Example: from target 0, a spin in state 0 gives target 5.
            case 2:
                this.prepareSprite(10, 0);
                this.prepareSprite(2, 0);

                if (sprites[2].getFrame(0) == sprites[2].getFrameCount(0) - 1 && !this.inputLocked) {
                    this.inputLocked = true;
                    sprites[2].setRunning(false);
                    sprites[2].setFrame(0, 0);

                    if (sprites[2].getState(0) == 0) {
                        this.carouselOffset = (this.carouselOffset + 1 + 6) % 6;
                        this.carouselTarget = (this.carouselTarget - 1 + 6) % 6;
                    } else {
                        this.carouselOffset = (this.carouselOffset - 1 + 6) % 6;
                        this.carouselTarget = (this.carouselTarget + 1 + 6) % 6;
                    }
                }
                break;

            // Mode choice: when the turntable animation ends, mode flips between 0 and 1 and all
            // three sprites go back to rest.
            case 3:
                sprites[14].advance(0);
                sprites[15].advance(0);
                sprites[16].advance(0);

                if (isSpriteDone(16, 0) && !this.inputLocked) {
                    this.inputLocked = true;
                    mode = (mode + 1 + 2) % 2;
                    sprites[16].setState(mode, 0);
                    sprites[16].setFrame(0, 0);
                    sprites[16].setRunning(false);
                    sprites[15].setVisible(false, 0);
                    sprites[15].setRunning(false);
                    sprites[15].setFrame(0, 0);
                    sprites[14].setVisible(false, 0);
                    sprites[14].setRunning(false);
                    sprites[14].setFrame(0, 0);
                }
                break;

            // Counts the shown score up by score / 180 per tick, so it takes about 180 ticks. A
            // score under 180 gives a step of 0 and is shown at once. Example: 36000 counts up by
            // 200 per tick.
            case 4:
                if (this.displayScore < this.score) {
                    this.displayScore += this.score / 180;
                }

                if (this.displayScore > this.score || this.score < 180) {
                    this.displayScore = this.score;
                }

                if (sprites[0].getFrame(0) == 21) {
                    this.finished = true;
                }

                // Once counting is done and the door has finished, the badge slides 16 right and
                // 24 up per tick to 168, 0; from 85, 125 both stop after six ticks.
                if (this.displayScore == this.score && this.finished) {
                    if (this.flashX < 168) {
                        this.flashX += 16;
                    }

                    if (this.flashY > 0) {
                        this.flashY -= 24;
                    }

                    if (this.flashX > 168) {
                        this.flashX = 168;
                    }

                    if (this.flashY < 0) {
                        this.flashY = 0;
                    }
                }

                this.prepareSprite(0, 0);
                break;

            // Song lists: slide the selected row, and start the preview when transitionTimer
            // reaches 2, fourteen ticks after a change.
            case 5:
            case 6:
                if (84 + (this.songIndex << 3) - this.scrollOffset > 52) {
                    this.scrollOffset += 8;
                }

                if (this.transitionTimer > 0) {
                    this.transitionTimer--;

                    if (this.transitionTimer == 2) {
                        this.sound.play(this.songIndex + 10, 0, false);
                    }
                }

                this.prepareSprite(13, 0);
                break;

            // Note round tick: dancers, end of song, note movement and misses, spawning and
            // timers.
            case 7:
                if (this.inSubMenu) {
                    return;
                }

                // After the song, the idle sprite plays out and then the door runs. At door frame
                // 15 the result screen opens with all images released, and the door image is
                // reloaded and kept at frame 15 so the animation goes on from there.
                if (this.roundOver) {
                    this.prepareSprite(9, 0);

                    if (isSpriteDone(9, 0) && sprites[9].getState(0) == 0) {
                        this.prepareSprite(0, 0);

                        if (sprites[0].getFrame(0) == 15) {
                            this.sound.stop();
                            setScreen(15, true);
                            this.loadSpriteImage(0);
                            sprites[0].setFrame(15, 0);

                            // Rank checks: at or below the first limit is rank 3, above it up to
                            // the second rank 2, above that up to the third rank 1, and at or
                            // above the third rank 0. A score equal to the third limit passes the
                            // last two checks and ends as rank 0. Example: song 0 limits 20000,
                            // 25000 and 29000 make 26000 rank 1, which opens song 1.
                            if (this.score <= this.songRankThresholds[this.songIndex][0]) {
                                this.rank = 3;
                            }

                            if (this.score > this.songRankThresholds[this.songIndex][0]
                                && this.score <= this.songRankThresholds[this.songIndex][1]) {
                                this.rank = 2;

                                // Clearing locked is what opens the next song; the song select
                                // screen refuses a locked song. A rank 2 opens
                                // the next song only after songs 0, 1, 2, 4 and 5. This matches
                                // the unlock hints shown on the select screen.
                                switch (this.songIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 5:
                                        this.modeRecords[this.songIndex + 1].locked = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (this.score > this.songRankThresholds[this.songIndex][1]
                                && this.score <= this.songRankThresholds[this.songIndex][2]) {
                                this.rank = 1;

                                switch (this.songIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        this.modeRecords[this.songIndex + 1].locked = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Rank 0 opens the next song for songs 0 to 8; song 9 has no next one.
                            if (this.score >= this.songRankThresholds[this.songIndex][2]) {
                                this.rank = 0;

                                switch (this.songIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        this.modeRecords[this.songIndex + 1].locked = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (this.score > this.modeRecords[this.songIndex].best) {
                                this.modeRecords[this.songIndex].best = this.score;
                            }

                            // The menus run at 60 ms per tick again.
                            this.frameDelay = 60;
                        }
                    }

                    return;
                }

                // A chain above 3 shows the animated dancer; otherwise the idle sprite is shown
                // and the cycle restarts at dancer 1 in state 0.
                if (this.comboChain > 3) {
                    sprites[this.activeDancer].setVisible(true, 0);
                    sprites[9].setVisible(false, 0);
                } else {
                    sprites[1].setVisible(false, 0);
                    sprites[7].setVisible(false, 0);
                    sprites[8].setVisible(false, 0);
                    sprites[9].setVisible(true, 0);
                    this.activeDancer = 1;
                    sprites[1].setState(0, 0);
                }

                if (this.score == 0) {
                    sprites[9].setVisible(true, 0);
                }

                // The active dancer advances and, at the end of its animation, hands over to the
                // next one.
                if (sprites[this.activeDancer].isPlaying(0)) {
                    sprites[this.activeDancer].advance(0);
                    this.onSpriteFinished(this.activeDancer);
                }

                this.prepareSprite(9, 0);

                // The round ends on the first tick where the song has stopped playing. After that,
                // update only runs the closing animations until the result screen.
                if (!this.sound.isPlaying()) {
                    this.sound.stop();
                    sprites[1].setVisible(false, 0);
                    sprites[7].setVisible(false, 0);
                    sprites[8].setVisible(false, 0);
                    sprites[9].setAnim(0, false, 0);
                    sprites[9].setFrame(0, 0);
                    sprites[9].setVisible(true, 0);
                    this.roundOver = true;
                    return;
                }

                int idx;
                for (int i = 0; i < 3; i++) {
                    // Every queued note moves down by scrollSpeed.
                    idx = this.lanes[i].head;

                    while (idx != this.lanes[i].tail) {
                        this.lanes[i].notes[idx].pos.y += this.scrollSpeed;
                        idx = this.lanes[i].next(idx);
                    }

                    // At y 275 a tap note at the head leaves the lane without penalty. A hold note
                    // there while the chain is 0 costs a miss: 10 points off, and streak and
                    // energy reset.
                    if (this.lanes[i].notes[this.lanes[i].head].pos.y >= 275) {
                        if (this.lanes[i].notes[this.lanes[i].head].span == 1) {
                            this.lanes[i].removeHead();
                        } else if (this.comboChain == 0) {
                            this.feedbackType = 3;
                            this.feedbackTimer = 10;
                            this.missCount++;
                            this.score -= 10;
                            this.streak = 0;
                            this.streakProgress = 0;
                        }

                        // The note now at the head also counts as a miss if it was never graded
                        // and the chain is 0.
                        if (this.lanes[i].notes[this.lanes[i].head].grade == -1 && this.comboChain == 0) {
                            this.feedbackType = 3;
                            this.feedbackTimer = 10;
                            this.missCount++;
                            this.score -= 10;
                            this.streak = 0;
                            this.streakProgress = 0;
                        }
                    }

                    // A hold note leaves once its y reaches 270 + 8 * span, which is 294 for span
                    // 3. Its effect is hidden, and it counts as a miss if the chain is 0 or the
                    // key is still held.
                    if (this.lanes[i].notes[this.lanes[i].head].span > 1
                        && this.lanes[i].notes[this.lanes[i].head].pos.y
                        >= 270 + (this.lanes[i].notes[this.lanes[i].head].span << 3)) {

                        this.lanes[i].removeHead();
                        sprites[12].setVisible(false, i);

                        if (this.comboChain == 0 || this.laneHeld[i] != -1) {
                            this.feedbackType = 3;
                            this.feedbackTimer = 10;
                            this.missCount++;
                            this.score -= 10;
                            this.streak = 0;
                            this.streakProgress = 0;
                        }
                    }
                }

                // A miss raised this tick ends the chain.
                if (this.feedbackTimer == 10 && this.feedbackType == 3) {
                    this.comboChain = 0;
                }

                // Misses cannot take the score below 0.
                if (this.score < 0) {
                    this.score = 0;
                }

                this.spawnTimer++;

                // Every spawnInterval + 1 ticks the next beat row is read. Each non-zero entry
                // adds an ungraded note of that span in its lane, at y 0 and x 3 + 33 * lane.
                if (this.spawnTimer > this.spawnInterval) {
                    this.spawnTimer = 0;
                    this.chartRow++;

                    if (this.chartRow < SongInfo.beats.length) {
                        for (int i = 0; i < 3; i++) {
                            if (SongInfo.beats[this.chartRow][i] != 0) {
                                NoteLane lane = this.lanes[i];
                                byte span = SongInfo.beats[this.chartRow][i];
                                int x = 3 + i * 33;

                                // a full lane drops the new note
                                if (lane.next(lane.tail) != lane.head) {
                                    lane.notes[lane.tail].grade = -1;
                                    lane.notes[lane.tail].span = span;
                                    lane.notes[lane.tail].pos.x = x;
                                    lane.notes[lane.tail].pos.y = 0;
                                    lane.tail = lane.next(lane.tail);
                                }
                            }
                        }
                    }
                }

                if (this.feedbackTimer > 0) {
                    this.feedbackTimer--;
                }

                if (this.effectTimer > 0) {
                    this.effectTimer--;
                }

                // Lane effects on sprite 12 advance. At their last frame, effects not marked
                // finished are hidden and reset to animation 0.
                for (int i = 0; i < 6; i++) {
                    if (sprites[12].isPlaying(i)) {
                        sprites[12].advance(i);
                    }

                    if (isSpriteDone(12, i) && !sprites[12].isFinished(i)) {
                        sprites[12].setVisible(false, i);
                        sprites[12].setAnim(0, false, i);
                    }
                }

                // Best chain and best streak for the result screen.
                if (this.comboChain > this.bestChain) {
                    this.bestChain = this.comboChain;
                }

                if (this.streak > this.bestStreak) {
                    this.bestStreak = this.streak;
                }
                break;

            // Dance round tick: end of song, cursor sweep and row change, effects, combo level and
            // particles.
            case 8:
                if (this.inSubMenu) {
                    return;
                }

                // Closing sequence as in screen 7, leading to result screen 4.
                if (this.roundOver) {
                    this.prepareSprite(9, 0);

                    if (isSpriteDone(9, 0) && sprites[9].getState(0) == 0) {
                        this.prepareSprite(0, 0);

                        if (sprites[0].getFrame(0) == 15) {
                            this.sound.stop();
                            setScreen(4, true);
                            this.loadSpriteImage(0);
                            sprites[0].setFrame(15, 0);

                            // This is the same ranking and unlocking as in screen 7, but it uses
                            // danceRankThresholds and songRecords for this mode.
                            if (this.score <= this.danceRankThresholds[this.songIndex][0]) {
                                this.rank = 3;
                            }

                            if (this.score > this.danceRankThresholds[this.songIndex][0]
                                && this.score <= this.danceRankThresholds[this.songIndex][1]) {
                                this.rank = 2;

                                switch (this.songIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 4:
                                    case 5:
                                        this.songRecords[this.songIndex + 1].locked = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (this.score > this.danceRankThresholds[this.songIndex][1]
                                && this.score <= this.danceRankThresholds[this.songIndex][2]) {
                                this.rank = 1;

                                switch (this.songIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        this.songRecords[this.songIndex + 1].locked = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            if (this.score >= this.danceRankThresholds[this.songIndex][2]) {
                                this.rank = 0;

                                switch (this.songIndex) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                        this.songRecords[this.songIndex + 1].locked = false;
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // Best score of the mode 1 record.
                            if (this.score > this.songRecords[this.songIndex].best) {
                                this.songRecords[this.songIndex].best = this.score;
                            }
                        }
                    }

                    return;
                }

                // The first tick without music ends the round and brings back the idle sprite.
                if (!this.sound.isPlaying()) {
                    this.sound.stop();
                    sprites[1].setVisible(false, 0);
                    sprites[7].setVisible(false, 0);
                    sprites[8].setVisible(false, 0);
                    sprites[9].setAnim(0, false, 0);
                    sprites[9].setFrame(0, 0);
                    sprites[9].setVisible(true, 0);
                    this.roundOver = true;
                    return;
                }

                // The cursor moves cursorStep per tick and wraps from 205 back to 76, which ends a
                // sweep. With step 2 a sweep takes 65 ticks; with step 3 it takes 43.
                this.cursorPos += this.cursorStep;

                if (this.cursorPos >= 205) {
                    this.cursorPos = 76;
                    this.hitFlashTimer = 0;
                    this.beatCount++;

                    // After the lead-in, a row with keys that was never fired on is a miss. Then
                    // the next row starts with nothing matched, wrapping to row 0 after the last.
                    if (this.beatCount > 2) {
                        if (this.hitGrade == 0 && SongData.charts[this.songIndex][this.chartIndex][0] != 5) {
                            this.feedbackTimer = 10;
                            this.feedbackType = 3;
                            this.combo = 0;
                            resetDancers();
                        }

                        this.hitGrade = 0;
                        this.chartIndex++;
                        this.matchedNotes = 0;
                        this.expectedKey = 5;

                        if (this.chartIndex == SongData.charts[this.songIndex].length) {
                            this.chartIndex = 0;
                        }
                    }
                }

                if (this.feedbackTimer > 0) {
                    this.feedbackTimer--;
                }

                if (this.combo > this.maxCombo) {
                    this.maxCombo = this.combo;
                }

                this.prepareSprite(3, 0);

                if (this.beatCount > 0) {
                    this.prepareSprite(6, 0);
                }

                // When the idle animation ends, its animation 1 takes over.
                if (isSpriteDone(9, 0)) {
                    sprites[9].setAnim(1, true, 0);
                }

                if (this.score == 0) {
                    sprites[9].setVisible(true, 0);
                }

                if (sprites[this.activeDancer].isPlaying(0)) {
                    sprites[this.activeDancer].advance(0);
                    this.onSpriteFinished(this.activeDancer);
                }

                this.prepareSprite(4, 0);
                this.prepareSprite(5, 0);
                this.prepareSprite(9, 0);

                // Combo level for the effect sprites: a combo of 2 gives 0, 3 gives 1 and 5 gives
                // 2.
                if (this.combo >= 2) {
                    this.bgLevel = 0;
                }

                if (this.combo >= 3) {
                    this.bgLevel = 1;
                }

                if (this.combo >= 5) {
                    this.bgLevel = 2;
                }

                sprites[4].setState(this.bgLevel, 0);
                sprites[5].setState(this.bgLevel, 0);

                // spriteFrame steps on cursor positions divisible by 4: every second tick with
                // step 2, every fourth tick with step 3.
                if (this.cursorPos % 4 == 0) {
                    this.spriteFrame = (this.spriteFrame + 1) % 4;
                }

                if (this.hitTimer > 0) {
                    this.hitTimer--;
                }

                if (this.hitFlashTimer > 0) {
                    this.hitFlashTimer--;
                }

                // Key effects on the seven layers of sprite 11 are hidden at their last frame.
                for (int i = 0; i < 7; i++) {
                    if (sprites[11].isPlaying(i)) {
                        sprites[11].advance(i);
                    }

                    if (isSpriteDone(11, i)) {
                        sprites[11].setVisible(false, i);
                    }
                }

                // Particles on backgrounds 1 and 3: every 11 ticks, 0 to 3 new ones start above
                // the top at y -10 with x from 100 to 319. An x past 240 forces type 2; otherwise
                // the type is 1 or 2. Side 0 gets speed 1 to 3 and side 1 speed 1 to 2.
                if (this.backgroundType == 1 || this.backgroundType == 3) {
                    this.particleTimer++;

                    if (this.particleTimer > 10) {
                        this.particleTimer = 0;

                        int count = abs(this.random.nextInt() % 4);

                        for (int i = 0; i < count; i++) {
                            int side = abs(this.random.nextInt() % 2);
                            int x = 100 + abs(this.random.nextInt() % 220);

                            int type;
                            if (x > 240) {
                                type = 2;
                            } else {
                                type = 1 + abs(this.random.nextInt() % 2);
                            }

                            int speed;
                            if (side == 0) {
                                speed = 1 + abs(this.random.nextInt() % 3);
                            } else {
                                speed = 1 + abs(this.random.nextInt() % 2);
                            }

                            // A new particle takes the first free slot; when none is free, it is
                            // not made.
                            for (int p = 0; p < this.particles.length; p++) {
                                if (!this.particles[p].isActive()) {
                                    this.particles[p].spawn(side, x, -10, type, speed);
                                    break;
                                }
                            }
                        }
                    }

                    // Finished particles are reset for reuse, and the others move one step.
                    for (int p = 0; p < this.particles.length; p++) {
                        if (this.particles[p].isDone()) {
                            this.particles[p].reset();
                        } else {
                            this.particles[p].update();
                        }
                    }
                }
                break;

            // Note-round loading runs one step per tick, so it spreads over 30 ticks and the bar
            // moves between them. Steps 1 to 16 stop the music, attach sprite images, fill image
            // slots and load the beat data; steps 17 to 29 do nothing.
            case 9:
                if (this.loadStep < 30) {
                    this.loadStep++;

                    switch (this.loadStep) {
                        case 1:
                            this.sound.stop();
                            this.roundOver = false;
                            break;
                        case 2:
                            this.loadSpriteImage(1);
                            this.activeDancer = 1;
                            sprites[this.activeDancer].setVisible(false, 0);
                            break;
                        case 3:
                            this.loadSpriteImage(7);
                            break;
                        case 4:
                            this.loadSpriteImage(8);
                            break;
                        case 5:
                            this.loadSpriteImage(9);
                            // The idle sprite starts in state 1.
                            sprites[9].setState(1, 0);
                            break;
                        case 6:
                            try {
                                this.images[23] = Image.createImage(this.imagePaths[23]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 7:
                            try {
                                this.images[70] = Image.createImage(this.imagePaths[70]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 8:
                            this.loadSpriteImage(12);

                            for (int i = 0; i < 6; i++) {
                                sprites[12].setVisible(false, i);
                            }
                            break;
                        case 9:
                            this.images[5] = loadImage(5);

                            try {
                                this.images[76] = Image.createImage(this.imagePaths[76]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 10:
                            this.loadSpriteImage(0);
                            sprites[0].setFrame(0, 0);
                            break;
                        case 11:
                            try {
                                this.images[11] = Image.createImage(this.imagePaths[11]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 12:
                            try {
                                this.images[19] = Image.createImage(this.imagePaths[19]);
                                this.images[48] = Image.createImage(this.imagePaths[48]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 13:
                            try {
                                this.images[29] = Image.createImage(this.imagePaths[29]);
                                this.images[30] = Image.createImage(this.imagePaths[30]);
                                this.images[31] = Image.createImage(this.imagePaths[31]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 14:
                            try {
                                this.images[16] = Image.createImage(this.imagePaths[16]);
                                this.images[15] = Image.createImage(this.imagePaths[15]);
                                this.images[12] = Image.createImage(this.imagePaths[12]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 15:
                            try {
                                this.images[58] = Image.createImage(this.imagePaths[58]);
                                this.images[32] = Image.createImage(this.imagePaths[32]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            this.images[78] = loadImage(78);
                            break;
                        // Per-song tempo: a beat row every second tick and notes falling 10 pixels
                        // per tick at 62 ms, except song 7 at 9 pixels and song 8 at 14 pixels
                        // with 75 ms ticks.
                        case 16:
                            switch (this.songIndex) {
                                case 0:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Lianshang");
                                    break;
                                case 1:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Meili");
                                    break;
                                case 2:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Gensui");
                                    break;
                                case 3:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Jiayuan");
                                    break;
                                case 4:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Network");
                                    break;
                                case 5:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Chengfa");
                                    break;
                                case 6:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Piaobo");
                                    break;
                                case 7:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 9;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Pianzi");
                                    break;
                                case 8:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 14;
                                    this.frameDelay = 75;
                                    this.songInfo.load("Zhuizhu");
                                    break;
                                case 9:
                                    this.spawnInterval = 1;
                                    this.scrollSpeed = 10;
                                    this.frameDelay = 62;
                                    this.songInfo.load("Aha");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // At 30 the round state is reset and the loading images are dropped. Play starts
                // on screen 7, or on the tutorial if no mode 0 best score exists.
                if (this.loadStep >= 30) {
                    this.chartRow = 0;
                    this.comboChain = 0;
                    this.score = 0;
                    this.displayScore = 0;
                    this.feedbackTimer = 0;
                    this.streak = 0;
                    this.streakProgress = 0;
                    this.finished = false;
                    this.bestChain = 0;
                    this.bestStreak = 0;
                    this.okCount = 0;
                    this.goodCount = 0;
                    this.badCount = 0;
                    this.missCount = 0;
                    this.inSubMenu = false;
                    // Marks the note round for the pause menu restart and the quit prompt.
                    lastGameMode = 7;
                    this.images[7] = null;
                    this.images[35] = null;
                    this.images[27] = null;

                    // noScores ends up true only if no song in this mode has a best score yet. The
                    // loop leaves at the first non-zero score. In that case the tutorial is
                    // shown before play, and otherwise play begins directly.
                    for (int i = 0; i < 10; i++) {
                        if (this.modeRecords[i].best != 0) {
                            this.noScores = false;
                            break;
                        }

                        this.noScores = true;
                    }

                    if (this.noScores) {
                        setScreen(17, false);
                        this.tutorialPage = 0;
                    } else {
                        setScreen(7, false);
                        // The song's music starts together with the round, and the round ends when
                        // it stops.
                        this.sound.play(this.songIndex, 0, false);
                    }
                }
                break;

            // Dance-round loading over 30 ticks, in the same pattern as screen 9; steps 24, 25 and
            // 27 to 29 are empty.
            case 10:
                if (this.loadStep < 30) {
                    this.loadStep++;

                    switch (this.loadStep) {
                        case 1:
                            this.sound.stop();
                            break;
                        case 2:
                            this.roundOver = false;

                            // Songs 0 to 3 tick every 63 ms with cursor step 2, songs 4 to 6 every
                            // 60 ms with step 2, and songs 7 to 9 every 60 ms with step 3.
                            switch (this.songIndex) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    this.frameDelay = 63;
                                    this.cursorStep = 2;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                    this.frameDelay = 60;
                                    this.cursorStep = 2;
                                    break;
                                case 7:
                                case 8:
                                case 9:
                                    this.frameDelay = 60;
                                    this.cursorStep = 3;
                                    break;
                                default:
                                    break;
                            }

                            this.maxCombo = 0;
                            this.hitCount = 0;
                            this.combo = 0;
                            this.bgLevel = 0;
                            this.cursorPos = 76;
                            this.matchedNotes = 0;
                            this.expectedKey = 5;
                            this.hitGrade = 0;
                            this.beatCount = 0;
                            this.chartIndex = 0;
                            this.score = 0;
                            this.displayScore = 0;
                            this.finished = false;
                            this.spriteFrame = 0;
                            this.feedbackTimer = 0;
                            break;
                        case 3:
                            // keep the note positions of the chart, clear their keys
                            for (int row = 0; row < SongData.charts[this.songIndex].length; row++) {
                                for (int col = 0; col < SongData.charts[this.songIndex][row].length; col++) {
                                    if (SongData.charts[this.songIndex][row][col] != 0
                                        && SongData.charts[this.songIndex][row][col] != 1
                                        && SongData.charts[this.songIndex][row][col] != 2
                                        && SongData.charts[this.songIndex][row][col] != 3) {
                                        SongData.charts[this.songIndex][row][col] = -1;
                                    } else {
                                        SongData.charts[this.songIndex][row][col] = 0;
                                    }
                                }
                            }
                            break;
                        case 4:
                            // give every note a random key, the rest become blanks (5)
                            for (int row = 0; row < SongData.charts[this.songIndex].length; row++) {
                                for (int col = 0; col < SongData.charts[this.songIndex][row].length; col++) {
                                    // Continuing the example, 0, -1, 0 becomes r, 5, r with each r
                                    // random from 0 to 3. Each load therefore gives new keys with
                                    // the same rest slots, and running both steps again keeps the
                                    // same shape.
                                    if (SongData.charts[this.songIndex][row][col] == 0) {
                                        SongData.charts[this.songIndex][row][col] = (byte) abs(this.random.nextInt() % 4);
                                    } else {
                                        SongData.charts[this.songIndex][row][col] = 5;
                                    }
                                }
                            }
                            break;
                        case 5:
                            this.loadSpriteImage(1);
                            this.activeDancer = 1;
                            sprites[this.activeDancer].setState(0, 0);
                            sprites[this.activeDancer].setVisible(false, 0);
                            break;
                        case 6:
                            this.loadSpriteImage(7);
                            break;
                        case 7:
                            this.loadSpriteImage(8);
                            break;
                        case 8:
                            this.loadSpriteImage(9);
                            sprites[9].setState(1, 0);
                            break;
                        case 9:
                            this.loadSpriteImage(5);
                            break;
                        case 10:
                            try {
                                // Random background 0 to 3 and its images; type 3 loads the same
                                // pair as type 0.
                                this.backgroundType = abs(this.random.nextInt() % 4);

                                switch (this.backgroundType) {
                                    case 0:
                                    case 3:
                                        this.images[66] = Image.createImage(this.imagePaths[66]);
                                        this.images[67] = Image.createImage(this.imagePaths[67]);
                                        break;
                                    case 1:
                                        this.images[65] = Image.createImage(this.imagePaths[65]);
                                        this.images[73] = Image.createImage(this.imagePaths[73]);
                                        break;
                                    case 2:
                                        this.images[6] = Image.createImage(this.imagePaths[6]);
                                        this.images[20] = Image.createImage(this.imagePaths[20]);
                                        break;
                                    default:
                                        break;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 11:
                            this.loadSpriteImage(0);
                            sprites[0].setFrame(0, 0);
                            break;
                        case 12:
                            this.images[5] = loadImage(5);
                            break;
                        case 13:
                            try {
                                this.images[11] = Image.createImage(this.imagePaths[11]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 14:
                            try {
                                this.images[10] = Image.createImage(this.imagePaths[10]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 15:
                            this.loadSpriteImage(6);
                            sprites[6].setFrame(0, 0);
                            break;
                        case 16:
                            this.loadSpriteImage(4);
                            break;
                        case 17:
                            this.loadSpriteImage(3);
                            break;
                        case 18:
                            this.loadSpriteImage(11);

                            for (int i = 0; i < 7; i++) {
                                sprites[11].setVisible(false, i);
                            }
                            break;
                        case 19:
                            try {
                                this.images[44] = Image.createImage(this.imagePaths[44]);
                                this.images[41] = Image.createImage(this.imagePaths[41]);
                                this.images[61] = Image.createImage(this.imagePaths[61]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 20:
                            try {
                                this.images[12] = Image.createImage(this.imagePaths[12]);
                                this.images[43] = Image.createImage(this.imagePaths[43]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 21:
                            try {
                                this.images[17] = Image.createImage(this.imagePaths[17]);
                                this.images[58] = loadImage(58);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 22:
                            try {
                                this.images[8] = Image.createImage(this.imagePaths[8]);
                                this.images[64] = Image.createImage(this.imagePaths[64]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 23:
                            try {
                                this.images[76] = Image.createImage(this.imagePaths[76]);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        case 26:
                            this.images[78] = loadImage(78);
                            break;
                        default:
                            break;
                    }
                }

                // At 30 the dance round starts on screen 8, or on its tutorial if no mode 1 best
                // score exists.
                if (this.loadStep >= 30) {
                    this.images[7] = null;
                    this.images[35] = null;
                    this.images[27] = null;
                    this.inSubMenu = false;
                    lastGameMode = 8;

                    for (int i = 0; i < 10; i++) {
                        if (this.songRecords[i].best != 0) {
                            this.noScores = false;
                            break;
                        }

                        this.noScores = true;
                    }

                    if (this.noScores) {
                        setScreen(16, false);
                        this.tutorialPage = 0;
                    } else {
                        setScreen(8, false);
                        this.sound.play(this.songIndex, 0, false);
                    }
                }
                break;

            // The help screen only toggles the arrow pulse.
            case 12:
                this.togglePulse();
                break;

            case 15:
                if (this.displayScore < this.score) {
                    this.displayScore += this.score / 180;
                }

                if (this.displayScore > this.score || this.score < 180) {
                    this.displayScore = this.score;
                }

                if (sprites[0].getFrame(0) == 21) {
                    this.finished = true;
                }

                if (this.displayScore == this.score && this.finished) {
                    if (this.flashX < 168) {
                        this.flashX += 16;
                    }

                    if (this.flashY > 0) {
                        this.flashY -= 24;
                    }

                    if (this.flashX > 168) {
                        this.flashX = 168;
                    }

                    if (this.flashY < 0) {
                        this.flashY = 0;
                    }
                }

                this.prepareSprite(0, 0);
                break;

            case 16:
            case 17:
                this.togglePulse();
                break;

            // Logo: the reveal grows 10 pixels per tick while the timer was below 24, 240 pixels
            // in all, and the timer then holds at 24. Saved records are read on the first tick,
            // when the timer has just become 1.
            case 19:
                if (this.logoTimer++ < 24) {
                    this.logoOffset += 10;
                }

                if (this.logoTimer > 24) {
                    this.logoTimer = 24;
                }

                if (this.logoTimer < 2) {
                    this.loadRecords();
                }
                break;

            default:
                break;
        }
    }

    // Maps key codes to: 0 left soft key, 1 right soft key, 2 left, 3 right, 4 up, 5 down, 6 fire, 7 key 1, 8 key 3.
    private int mapKeyCode(int keyCode) {
        // getGameAction can throw for key codes with no meaning; those are treated as having no
        // action.
        int gameAction;

        try {
            gameAction = this.getGameAction(keyCode);
        } catch (Exception e) {
            gameAction = -1;
        }

        // Game actions are first turned into number keys, so the joystick and the keypad give the
        // same result: up is 2, left 4, right 6, down 8 and fire 5.
        switch (gameAction) {
            case UP:
                keyCode = KEY_NUM2;
                break;
            case LEFT:
                keyCode = KEY_NUM4;
                break;
            case RIGHT:
                keyCode = KEY_NUM6;
                break;
            case DOWN:
                keyCode = KEY_NUM8;
                break;
            case FIRE:
                keyCode = KEY_NUM5;
                break;
            default:
                break;
        }

        // Number keys and the codes -6 and -7 become logical keys; anything else returns 0, the
        // same as the left soft key.
        switch (keyCode) {
            case -7:
                return 1;
            case -6:
                return 0;
            case KEY_NUM1:
                return 7;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 2;
            case KEY_NUM5:
                return 6;
            case KEY_NUM6:
                return 3;
            case KEY_NUM8:
                return 5;
            default:
                return 0;
        }
    }

    /**
     * Records a logical key: keyMask ORs in or clears the key number as bits, and keyStates keeps
     * a flag per key number, which must be 0 to 8.
     */
    private static void setKeyState(int key, boolean pressed) {
        if (pressed) {
            keyMask |= key;
        } else {
            keyMask &= ~key;
        }

        keyStates[key] = pressed;
    }

    /**
     * Dispatches a press by screen. The logical key is computed once for the state table and once
     * for the switch.
     */
    protected final void keyPressed(int keyCode) {
        setKeyState(this.mapKeyCode(keyCode), true);
        int key = this.mapKeyCode(keyCode);

        if (this.busy) {
            return;
        }

        switch (screen) {
            // Sound choice, accepted once idleTicks reaches 10: the left soft key turns music on
            // at volume 60, and the right soft key turns it off at 0. Both attach the wheel image,
            // go to the splash with track 30 and a 100 ms tick, and clear noScores if any best
            // score exists.
            case 1:
                if (this.idleTicks >= 10) {
                    switch (key) {
                        case 0:
                            this.musicOn = true;
                            this.volume = 60;
                            this.loadSpriteImage(2);
                            setScreen(0, false);
                            this.sound.setVolume(this.volume);
                            this.sound.play(30, 0, false);
                            this.inputLocked = true;

                            for (int i = 0; i < 10; i++) {
                                if (this.songRecords[i].best != 0 || this.modeRecords[i].best != 0) {
                                    this.noScores = false;
                                }
                            }

                            this.carouselTarget = 0;
                            this.carouselOffset = 0;
                            sprites[2].setFrame(0, 0);
                            sprites[2].setRunning(false);
                            this.idleTicks = 0;
                            this.frameDelay = 100;
                            break;
                        case 1:
                            this.volume = 0;
                            this.musicOn = false;
                            this.loadSpriteImage(2);
                            setScreen(0, false);
                            this.sound.setVolume(this.volume);
                            this.sound.play(30, 0, false);
                            this.inputLocked = true;

                            for (int i = 0; i < 10; i++) {
                                if (this.songRecords[i].best != 0 || this.modeRecords[i].best != 0) {
                                    this.noScores = false;
                                }
                            }

                            this.carouselTarget = 0;
                            this.carouselOffset = 0;
                            sprites[2].setFrame(0, 0);
                            sprites[2].setRunning(false);
                            this.idleTicks = 0;
                            this.frameDelay = 100;
                            break;
                        default:
                            break;
                    }
                }
                break;

            // Main menu keys act only while the wheel rests at frame 0.
            case 2:
                if (sprites[2].getFrame(0) == 0) {
                    switch (key) {
                        case 0:
                            if (this.quitDialog) {
                                setScreen(14, false);
                                this.sound.stop();
                            }
                            break;
                        case 1:
                            this.quitDialog = false;
                            break;
                        case 2:
                        case 4:
                            if (!this.quitDialog) {
                                this.inputLocked = false;
                                this.spinDirection = 1;
                                sprites[2].setAnim(this.spinDirection, false, 0);
                                sprites[2].setRunning(true);
                            }
                            break;
                        case 3:
                        case 5:
                            if (!this.quitDialog) {
                                this.inputLocked = false;
                                this.spinDirection = 0;
                                sprites[2].setAnim(this.spinDirection, false, 0);
                                sprites[2].setRunning(true);
                            }
                            break;
                        // Fire opens the entry under carouselTarget. Entry 0 resets the mode
                        // screen to mode 0 with its sprites stopped and hidden.
                        case 6:
                            switch (this.carouselTarget) {
                                case 0:
                                    mode = 0;
                                    sprites[16].setState(0, 0);
                                    sprites[16].setRunning(false);
                                    sprites[14].setRunning(false);
                                    sprites[15].setRunning(false);
                                    sprites[14].setVisible(false, 0);
                                    sprites[15].setVisible(false, 0);
                                    setScreen(3, false);
                                    break;
                                case 1:
                                    setScreen(13, false);
                                    this.optionSelect = 0;
                                    break;
                                case 2:
                                    setScreen(12, false);
                                    this.blink = 0;
                                    break;
                                case 3:
                                    setScreen(11, false);
                                    break;
                                case 4:
                                    new HomepageLauncher(this).start();
                                    break;
                                case 5:
                                    this.quitDialog = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            // Mode choice keys act only while the turntable rests at frame 0.
            case 3:
                if (sprites[16].getFrame(0) == 0) {
                    switch (key) {
                        // Select enters the list for the current mode at song 0. noScores is set
                        // from that mode's records, and transitionTimer starts the preview
                        // countdown.
                        case 0:
                        case 6:
                            this.sound.stop();

                            switch (mode) {
                                case 0:
                                    for (int i = 0; i < 10; i++) {
                                        if (this.modeRecords[i].best != 0) {
                                            this.noScores = false;
                                            break;
                                        }

                                        this.noScores = true;
                                    }

                                    this.songIndex = 0;
                                    setScreen(5, false);
                                    break;
                                case 1:
                                    for (int i = 0; i < 10; i++) {
                                        if (this.songRecords[i].best != 0) {
                                            this.noScores = false;
                                            break;
                                        }

                                        this.noScores = true;
                                    }

                                    this.songIndex = 0;
                                    setScreen(6, false);
                                    break;
                                default:
                                    break;
                            }

                            this.transitionTimer = 16;
                            this.loadSpriteImage(13);
                            break;
                        // Back returns to the wheel; noScores ends up true only if neither mode
                        // has a best score.
                        case 1:
                            if (sprites[2].getImage() != null) {
                                this.loadSpriteImage(2);
                            }

                            this.loadSpriteImage(10);
                            sprites[2].setRunning(false);
                            setScreen(2, false);
                            this.inputLocked = true;
                            this.noScores = true;

                            for (int i = 0; i < 10; i++) {
                                if (this.songRecords[i].best != 0 || this.modeRecords[i].best != 0) {
                                    this.noScores = false;
                                }
                            }
                            break;
                        // Either direction starts the turntable and shows the spin sprite of the
                        // current mode; update flips mode when it ends.
                        case 2:
                        case 4:
                            this.inputLocked = false;
                            sprites[16].setRunning(true);
                            sprites[14].setRunning(true);
                            sprites[15].setRunning(true);

                            switch (mode) {
                                case 0:
                                    sprites[15].setVisible(true, 0);
                                    break;
                                case 1:
                                    sprites[14].setVisible(true, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                        case 5:
                            this.inputLocked = false;
                            sprites[16].setRunning(true);
                            sprites[14].setRunning(true);
                            sprites[15].setRunning(true);

                            switch (mode) {
                                case 0:
                                    sprites[15].setVisible(true, 0);
                                    break;
                                case 1:
                                    sprites[14].setVisible(true, 0);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            // Result keys: the right soft key leaves for the list of the current mode only once
            // counting is done, resetting feedbackTimer, the badge position and the list slide.
            case 4:
            case 15:
                switch (key) {
                    case 0:
                        break;
                    case 1:
                        if (this.displayScore == this.score) {
                            this.songIndex = 0;

                            // For mode 0 the lanes are emptied, so no note of the last round
                            // remains.
                            switch (mode) {
                                case 0:
                                    setScreen(5, true);

                                    for (int i = 0; i < 3; i++) {
                                        while (!this.lanes[i].isEmpty()) {
                                            this.lanes[i].removeHead();
                                        }
                                    }
                                    break;
                                case 1:
                                    setScreen(6, true);
                                    break;
                                default:
                                    break;
                            }

                            this.feedbackTimer = 0;
                            this.flashX = 85;
                            this.flashY = 125;
                            this.scrollOffset = 0;
                            break;
                        }
                        // still counting up: skip straight to the final score
                    case 6:
                        this.displayScore = this.score;
                        break;
                    default:
                        break;
                }
                break;

            case 5:
            case 6:
                // This blocks input while the unlock hint is shown (30 ticks) and during the
                // preview start window. A song that is still locked only shows the hint
                // instead of starting.
                if (this.unlockHintTimer <= 0 && this.transitionTimer != 1 && this.transitionTimer != 2) {
                    // Select on a locked song only opens the unlock hint for 30 paints. On an open
                    // song, the matching load screen starts from step 0 with all images released.
                    switch (key) {
                        case 0:
                        case 6:
                            switch (mode) {
                                case 0:
                                    if (this.modeRecords[this.songIndex].locked) {
                                        this.unlockHintTimer = 30;
                                        break;
                                    }

                                    this.loadStep = 0;
                                    this.sound.stop();
                                    setScreen(9, true);
                                    break;
                                case 1:
                                    if (this.songRecords[this.songIndex].locked) {
                                        this.unlockHintTimer = 30;
                                        break;
                                    }

                                    this.loadStep = 0;
                                    this.sound.stop();
                                    setScreen(10, true);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Back returns to the mode screen with menu music.
                        case 1:
                            for (int i = 0; i < 10; i++) {
                                if (this.songRecords[i].best != 0 || this.modeRecords[i].best != 0) {
                                    this.noScores = false;
                                }
                            }

                            this.sound.play(20, 0, true);
                            setScreen(3, false);
                            this.scrollOffset = 0;
                            break;
                        // Left or up selects the previous song and right or down the next,
                        // wrapping over 0 to 9; the preview stops and its countdown restarts.
                        case 2:
                        case 4:
                            this.sound.stop();
                            this.transitionTimer = 16;
                            this.songIndex = (this.songIndex - 1 + 10) % 10;
                            this.scrollOffset = 0;
                            break;
                        case 3:
                        case 5:
                            this.sound.stop();
                            this.transitionTimer = 16;
                            this.songIndex = (this.songIndex + 1 + 10) % 10;
                            this.scrollOffset = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 7:
                this.handleSongKey(key);
                break;

            case 8:
                this.handleDanceKey(key);
                break;

            case 11:
                switch (key) {
                    case 1:
                        this.loadSpriteImage(2);
                        this.loadSpriteImage(10);
                        sprites[2].setRunning(false);
                        setScreen(2, false);
                        break;
                    default:
                        break;
                }
                break;

            // Help: the right soft key goes back to the wheel or, when help was opened from a
            // round, to the pause menu. Up and down change the page within 0 to 2.
            case 12:
                switch (key) {
                    case 1:
                        if (!this.inSubMenu) {
                            this.loadSpriteImage(2);
                            this.loadSpriteImage(10);
                            sprites[2].setRunning(false);
                            setScreen(2, false);
                            this.inputLocked = true;
                        } else {
                            setScreen(22, false);
                        }
                        break;
                    case 4:
                        this.blink--;

                        if (this.blink < 0) {
                            this.blink = 0;
                        }
                        break;
                    case 5:
                        this.blink++;

                        if (this.blink > 2) {
                            this.blink = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Options keys: the soft keys leave as on the help screen. Left lowers the volume by
            // 20 and turns music off at 0; right turns music on and raises the volume up to 100.
            // On the music row, left, right and fire toggle between off at 0 and on at 60.
            // Example: volume 20 and left gives 0 with music off.
            case 13:
                switch (key) {
                    case 0:
                    case 1:
                        if (!this.inSubMenu) {
                            loadSprite(2, 0, false, 1);
                            this.loadSpriteImage(10);
                            sprites[2].setRunning(false);
                            setScreen(2, false);
                            this.inputLocked = true;
                        } else {
                            setScreen(22, false);
                        }
                        break;
                    case 2:
                        switch (this.optionSelect) {
                            case 0:
                                this.volume -= 20;

                                if (this.volume <= 0) {
                                    this.volume = 0;
                                    this.musicOn = false;
                                }
                                break;
                            case 1:
                                this.musicOn = !this.musicOn;

                                if (this.musicOn) {
                                    this.volume = 60;
                                } else {
                                    this.volume = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        this.sound.setVolume(this.volume);
                        break;
                    case 3:
                        switch (this.optionSelect) {
                            case 0:
                                this.musicOn = true;
                                this.volume += 20;

                                if (this.volume > 100) {
                                    this.volume = 100;
                                }
                                break;
                            case 1:
                                this.musicOn = !this.musicOn;

                                if (this.musicOn) {
                                    this.volume = 60;
                                } else {
                                    this.volume = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        this.sound.setVolume(this.volume);
                        break;
                    case 4:
                        this.optionSelect = (this.optionSelect - 1 + 2) % 2;
                        break;
                    case 5:
                        this.optionSelect = (this.optionSelect + 1 + 2) % 2;
                        break;
                    case 6:
                        switch (this.optionSelect) {
                            case 1:
                                this.musicOn = !this.musicOn;

                                if (this.musicOn) {
                                    this.volume = 60;
                                } else {
                                    this.volume = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        this.sound.setVolume(this.volume);
                        break;
                    default:
                        break;
                }
                break;

            case 14:
                switch (key) {
                    case 0:
                        // The left soft key on this screen runs SiteLauncher, and the right soft
                        // key saves the records and stops the loop.
                        new SiteLauncher(this).start();
                        break;
                    case 1:
                        this.saveRecords();
                        break;
                    default:
                        break;
                }
                break;

            // Tutorial: fire turns the pages, and the right soft key does nothing.
            case 16:
            case 17:
                switch (key) {
                    case 1:
                        break;
                    case 6:
                        switch (screen) {
                            case 16:
                                this.tutorialPage++;

                                // The tutorial has five pages. Fire on the fifth page starts
                                // the song.
                                if (this.tutorialPage == 5) {
                                    this.sound.play(this.songIndex, 0, false);
                                    setScreen(8, false);
                                }
                                return;
                            case 17:
                                this.tutorialPage++;

                                if (this.tutorialPage == 5) {
                                    this.sound.play(this.songIndex, 0, false);
                                    setScreen(7, false);
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                break;

            case 18:
                return;

            // Logo: the first fire completes the reveal, and a second one opens the main menu.
            case 19:
                switch (key) {
                    case 6:
                        if (this.logoTimer != 24) {
                            this.logoTimer = 24;
                        } else {
                            setScreen(2, false);
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Quit prompt: the left soft key leaves the round for the main menu, releasing all
            // images, rebuilding sprite 2 and starting menu music; after a note round the lanes
            // are emptied as well. The right soft key returns to the pause menu.
            case 20:
                switch (key) {
                    case 0:
                        if (lastGameMode == 7) {
                            setScreen(2, true);
                            loadSprite(2, 0, false, 1);
                            this.loadSpriteImage(10);
                            sprites[2].setRunning(false);
                            this.inputLocked = true;
                            this.inSubMenu = false;
                            this.sound.play(20, 0, true);

                            for (int i = 0; i < 3; i++) {
                                while (!this.lanes[i].isEmpty()) {
                                    this.lanes[i].removeHead();
                                }
                            }
                        } else {
                            setScreen(2, true);
                            loadSprite(2, 0, false, 1);
                            this.loadSpriteImage(10);
                            sprites[2].setRunning(false);
                            this.inputLocked = true;
                            this.inSubMenu = false;
                            this.sound.play(20, 0, true);
                        }
                        break;
                    case 1:
                        setScreen(22, false);
                        break;
                    default:
                        break;
                }
                break;

            // Pause screen: the right soft key restores the saved screen and, when music is on,
            // restarts menu music on the menu screens.
            case 21:
                switch (key) {
                    case 1:
                        setScreen(this.savedScreen, false);

                        if (this.musicOn && (screen == 2 || screen == 3 || screen == 13 || screen == 12 || screen == 11)) {
                            this.sound.play(20, 0, true);
                        }
                        break;
                    default:
                        break;
                }
                break;

            // Pause menu: row 0 restarts the round through its load screen, emptying the lanes
            // after a note round. Row 1 opens options, row 2 help, and row 3 the quit prompt with
            // all images released.
            case 22:
                switch (key) {
                    case 0:
                    case 6:
                        switch (this.menuIndex) {
                            case 0:
                                this.loadStep = 0;

                                if (lastGameMode == 7) {
                                    setScreen(9, false);

                                    for (int i = 0; i < 3; i++) {
                                        while (!this.lanes[i].isEmpty()) {
                                            this.lanes[i].removeHead();
                                        }
                                    }
                                } else {
                                    setScreen(10, false);
                                }
                                break;
                            case 1:
                                setScreen(13, false);
                                this.optionSelect = 0;
                                break;
                            case 2:
                                setScreen(12, false);
                                this.blink = 0;
                                break;
                            case 3:
                                setScreen(20, true);
                                return;
                            default:
                                return;
                        }
                        break;
                    case 4:
                        this.menuIndex = (this.menuIndex - 1 + 4) % 4;
                        break;
                    case 5:
                        this.menuIndex = (this.menuIndex + 1 + 4) % 4;
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Repeats only refresh the key state; screens act on presses and releases.
     */
    protected final void keyRepeated(int keyCode) {
        setKeyState(this.mapKeyCode(keyCode), true);
    }

    /**
     * Releases matter only in the note round, where they end a press on a lane.
     */
    protected final void keyReleased(int keyCode) {
        setKeyState(this.mapKeyCode(keyCode), false);
        int key = this.mapKeyCode(keyCode);

        if (this.busy) {
            return;
        }

        switch (screen) {
            case 7: {
                int lane = keyToLane(key);

                // Only a lane marked held is handled; if the head note was never graded, the
                // release just clears the flag.
                if (lane != -1 && this.laneHeld[lane] != -1) {
                    if (this.lanes[lane].notes[this.lanes[lane].head].grade != -1) {
                        // While y is below 272 + 8 * span the release is graded; for span 1 that
                        // limit is 280.
                        if (this.lanes[lane].notes[this.lanes[lane].head].pos.y
                            < 272 + (this.lanes[lane].notes[this.lanes[lane].head].span << 3)) {
                            Note note = this.lanes[lane].notes[this.lanes[lane].head];

                            // a held note is graded again on where its end is when the key is let go
                            if (note.span > 1) {
                                // The end of a hold note is taken 8 * span + 3 above y and graded
                                // with the press windows. Example: span 3 at y 290 gives 263,
                                // which is grade 2.
                                int tailOffset = (note.span << 3) + 3;

                                if (note.pos.y - tailOffset >= 250 && note.pos.y - tailOffset <= 274) {
                                    note.grade = 2;
                                } else if (note.pos.y - tailOffset >= 234 && note.pos.y - tailOffset <= 254) {
                                    note.grade = 1;
                                } else if (note.pos.y - tailOffset >= 193 && note.pos.y - tailOffset <= 233) {
                                    note.grade = 0;
                                } else if (note.pos.y - tailOffset >= 275 && note.pos.y - tailOffset <= 284) {
                                    note.grade = 0;
                                } else {
                                    note.grade = -1;
                                }

                                sprites[12].setVisible(false, lane);
                            }

                            switch (this.lanes[lane].notes[this.lanes[lane].head].grade) {
                                // A failed release costs a miss: 10 points off, chain, streak and
                                // energy reset, the lane freed and the note removed.
                                case -1:
                                    this.feedbackType = 3;
                                    this.feedbackTimer = 10;
                                    this.missCount++;
                                    this.score -= 10;
                                    this.comboChain = 0;
                                    this.streakProgress = 0;
                                    this.streak = 0;
                                    this.laneHeld[lane] = -1;
                                    this.lanes[lane].removeHead();
                                    this.comboChain = 0;
                                    return;
                                case 0:
                                    this.feedbackType = 2;
                                    this.feedbackTimer = 10;
                                    this.badCount++;
                                    this.laneHeld[lane] = -1;
                                    this.lanes[lane].removeHead();
                                    this.comboChain = 0;
                                    // Miss and bad return early, before the removeHead and laneHeld
                                    // reset further down, because they already did both themselves.
                                    return;
                                case 1:
                                    this.feedbackType = 1;
                                    this.feedbackTimer = 10;
                                    this.goodCount++;
                                    break;
                                case 2:
                                    this.feedbackType = 0;
                                    this.feedbackTimer = 10;
                                    this.okCount++;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Only a good or perfect release, and a release past the line, come
                        // here and remove the head; a miss or a bad release returned above.
                        this.lanes[lane].removeHead();
                    }

                    this.laneHeld[lane] = -1;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Writes data as record 1 of the named store, creating the store when absent. The first save
     * adds the record and later saves overwrite it. The store is closed in finally, and errors are
     * printed.
     */
    private static void saveRecordStore(byte[] data, String path) {
        try {
            RecordStore rs = RecordStore.openRecordStore(path, true);

            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Reads record 1 of the named store without creating it. It returns null when the suite has no
     * stores, or on any record store error, including a missing store.
     */
    private static byte[] loadRecordStore(String path) {
        try {
            String[] stores = RecordStore.listRecordStores();

            if (stores == null) {
                System.out.println("the stores is null");
                return null;
            } else {
                RecordStore rs = RecordStore.openRecordStore(path, false);

                try {
                    return rs.getRecord(1);
                } finally {
                    rs.closeRecordStore();
                }
            }
        } catch (RecordStoreException e) {
            System.out.println(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the 100-byte layout written by saveRecords into both arrays; with no data the defaults
     * stay. A short or damaged record throws and is printed, and the values read up to that point
     * are kept.
     */
    private void loadRecords() {
        try {
            byte[] data = loadRecordStore("jwyddata");

            if (null == data) {
                return;
            }

            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(bytes);

            for (int i = 0; i < 10; i++) {
                this.songRecords[i].best = reader.readInt();
                this.modeRecords[i].best = reader.readInt();
                this.songRecords[i].locked = reader.readBoolean();
                this.modeRecords[i].locked = reader.readBoolean();
            }

            bytes.close();
            reader.close();
        } catch (Throwable t) {
            System.out.println(t.getMessage());
        }
    }

    /**
     * Greedy wrap: it extends the line one character at a time. When the text since the last break
     * is wider than 180 pixels, it draws that text without its last character and starts the next
     * line there. Lines are font height + 1 apart, and the returned y is just below the last line.
     */
    private static int drawWrappedText(Graphics g, String text, int x, int y, int width, int lineGap) {
        g.setFont(font);
        int rowHeight = font.getHeight() + 1;
        int lines = 0;
        int lastBreak = 0;

        for (int i = 1; i < text.length(); i++) {
            if (font.substringWidth(text, lastBreak, i - lastBreak) > 180) {
                g.drawString(text.substring(lastBreak, i - 1), x, y + lines * rowHeight, Graphics.TOP | Graphics.LEFT);
                lastBreak = i - 1;
                lines++;
            }
        }

        g.drawString(text.substring(lastBreak, text.length()), x, y + lines * rowHeight, Graphics.TOP | Graphics.LEFT);
        return y + (lines + 1) * rowHeight;
    }

    /**
     * Fills the pool once, so every slot holds a Particle before the first draw or update.
     */
    private void initParticles() {
        for (int i = 0; i < this.particles.length; i++) {
            this.particles[i] = new Particle();
        }
    }

    /**
     * Package-level static access to the scoring fields, for code outside this class that holds
     * the canvas.
     */
    static int getComboChain(GameCanvas canvas) {
        return canvas.comboChain;
    }

    static void setComboChain(GameCanvas canvas, int value) {
        canvas.comboChain = value;
    }

    static int getStreakProgress(GameCanvas canvas) {
        return canvas.streakProgress;
    }

    static void setStreakProgress(GameCanvas canvas, int value) {
        canvas.streakProgress = value;
    }

    static int getStreak(GameCanvas canvas) {
        return canvas.streak;
    }

    static void setStreak(GameCanvas canvas, int value) {
        canvas.streak = value;
    }

    static int getScore(GameCanvas canvas) {
        return canvas.score;
    }

    static void setScore(GameCanvas canvas, int value) {
        canvas.score = value;
    }

    /**
     * Sets effectTimer to 8, which restarts the chain number animation.
     */
    static void resetEffectTimer(GameCanvas canvas, int value) {
        canvas.effectTimer = 8;
    }
}
