/*
 * Base canvas for a rotated-landscape MIDP game. It drives a screen state machine through a
 * language choice, two timed logos, a five-item menu, two scrolling text pages, a volume settings
 * page, play, and the pause and interruption overlays. The shared int state is written by the
 * constructor, the run thread and the input handlers, and read by paint. Most states are drawn
 * into a fresh image whose width is the canvas height, then rotated 90 degrees onto the canvas.
 * Touch and key input are routed by state and by the paused, suspended, interrupted and gameOver
 * flags. A subclass supplies the game itself through abstract hooks such as initGame, startPlay,
 * resumeGame, pauseGame, drawGame and handleKey.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The Runnable side is the loop in run, started on its own thread at the end of the constructor.
 * The canvas event callbacks (paint, pointerPressed, keyPressed, hideNotify) change the same
 * fields from the UI thread.
 */
public abstract class GameScreen extends GameCanvas implements Runnable {

    // ---- Fields ----

    private static final String[] LANG_FILENAMES = {
            "/lan/lang.en",
            "/lan/lang.de",
            "/lan/lang.es",
            "/lan/lang.it",
            "/lan/lang.fr",
            "/lan/lang.pt"
    };

    /**
     * Two independent MIDI players: gameOverSound holds the game-over track and mainSound the
     * looping background track. Each is nulled after deallocation, so null means nothing is
     * loaded.
     */
    private Player gameOverSound = null;
    private Player mainSound = null;
    private Player shootSound = null;
    Timer timer;
    TimerTask timerTask;
    private Image muteIcon;
    private Image unmuteIcon;
    /**
     * Both buffers are sized height by width, the same swapped dimensions paint uses for its
     * per-state images before rotating them.
     */
    private Image backBuffer1;
    private Image backBuffer2;
    private Image playIcon;

    public Image pauseButtonImage;
    public Image homeIcon;

    /**
     * The subclass must assign this before play input arrives, because a jump tap reads its Y
     * position and resets its frame.
     */
    public Sprite sprite;


    /**
     * The level being played; quitGame copies it into unlockedLevels when it is higher.
     */
    int levelNumber;
    private int levelSelected;
    /**
     * Highest level the level-select branch lets the player start; levels above it are skipped on
     * FIRE.
     */
    private int unlockedLevels = 1;

    /**
     * One-based position in the five-item menu, and also the state number entered when the item is
     * chosen: 1 play, 2 and 4 text pages, 3 settings, 5 exit.
     */
    int menuIndex;
    /**
     * Volume step from 0 to 5, mapped onto VolumeControl levels 0 to 100 as volume * 20.
     */
    private int volume = 5;
    /**
     * Vertical spacing and top Y of the menu rows in the rotated buffer; paint recomputes menuTop
     * from the item count on every menu frame.
     */
    private int gap = 25, menuTop = 140;

    /**
     * During play, run redraws only while this is above zero and resets it to zero first, so a
     * mark set mid-draw still triggers the next frame.
     */
    volatile int dirty;
    int counter = 0;
    /**
     * Cleared when a jump starts; the jump logic itself lives in the subclass.
     */
    int fallStarted = 0;
    /**
     * Sprite Y captured when a jump is started by a tap, kept as the jump's starting height.
     */
    int savedY;
    /**
     * The boost tap zone reacts only when this equals exactly 80.
     */
    int boostCharge = 0;
    /**
     * Gate flag for one-time actions: in play, 0 means the next frame still has to start the music
     * and then sets it to 1. Returning to the menu sets it to 1 so the play branch does not
     * restart music.
     */
    int first;
    /**
     * Filled in by the menu branch of paint; until the menu has been painted once it is 0, which
     * the menu key wrap-around relies on.
     */
    private int menuItemCount = 0;
    /**
     * Volume reaching 0 turns this off and any volume increase turns it back on; the play
     * functions stop their player instead of starting it while it is false.
     */
    private boolean soundOn = true;
    /**
     * Set only by a player-requested pause; together with suspended it selects the pause overlay
     * rather than the interruption overlay.
     */
    private boolean paused;
    /**
     * While true, run skips all work, drawGame is not called from paint, and game key handling is
     * skipped; it is volatile because the loop thread polls it.
     */
    volatile boolean suspended;
    /**
     * Set by hideNotify when the app is hidden during play; it selects the interruption overlay
     * and its own resume/quit controls.
     */
    private boolean interrupted;
    /**
     * Loop condition for run; quitGame clears it to end the thread.
     */
    private boolean running = true;
    public boolean gameOver = false;
    public boolean rising = false;
    public boolean jumping = false;
    public boolean falling = false;
    public boolean boostActive = false;
    public int frameCount = 0;
    public int bestScore = 0;

    // Dimensions
    private int screenHeight;
    /**
     * Cached at construction; inside the rotated buffers screenHeight is the horizontal extent and
     * screenWidth the vertical one.
     */
    private int screenWidth;

    // Strings for drawing
    protected static final String[] texts = new String[18];

    // Fonts
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Used for the wrapped text pages; the medium font is used for titles and overlays.
     */
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_SMALL);

    // Language support
    private int[] langIndexes = {-1, -1, -1, -1, -1, -1};
    /**
     * Number of valid leading entries in langIndexes, where each entry is an index into
     * LANG_FILENAMES of a file that could be read.
     */
    private int langCount = 0;
    /**
     * Index into langIndexes (not into LANG_FILENAMES) of the highlighted or chosen language.
     */
    private int selectedLanguage;

    /**
     * Volume controls taken from the current players; they are refreshed every time a track is
     * loaded and are only touched when the matching player is non-null.
     */
    private VolumeControl bgMusicVolume;
    private VolumeControl gameMusicVolume;
    private Graphics g;

    /**
     * Current screen; volatile because run polls it while input handlers and paint change it.
     */
    public volatile int state;

    // Scrollable text
    private String[] scrollLines;
    /**
     * Results of the latest wrap: line count, current scroll position in lines, and how many lines
     * fit. The scroll input and arrow drawing read these.
     */
    private int totalLines;
    private int scrollOffset;
    private int visibleLines;

    // ---- Constructor ----

    public GameScreen() {
        // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated
        // instead of suppressing them for getKeyStates polling.
        super(false);

        // Full-screen mode is entered before any size is read, so the dimensions below cover the
        // whole display.
        this.setFullScreenMode(true);
        g = getGraphics();

        // Create back-buffer images
        backBuffer1 = Image.createImage(getHeight(), getWidth());
        // Dimensions are swapped so the content can be drawn landscape and rotated onto a portrait
        // canvas.
        backBuffer2 = Image.createImage(getHeight(), getWidth());

        // Cached only after switching to full-screen; the later drawing arithmetic uses these
        // cached values.
        screenHeight = getHeight();
        screenWidth = getWidth();

        // Detect available languages
        detectLanguages();

        // Load icons
        try {
            // Icon loading stops at the first missing file and leaves later icons null; paint
            // draws homeIcon and playIcon without a null check.
            playIcon = Image.createImage("/play.png");
            pauseButtonImage = Image.createImage("/pause.png");
            homeIcon = Image.createImage("/home.png");
        } catch (Exception ex) {
            System.out.println("image not found");
        }

        // Runs after detectLanguages has set langCount: a single language skips straight to the
        // logo, while zero or several languages show the selection screen. run repeats this same
        // decision when the thread starts.
        if (langCount == 1) {
            state = 7; // STATE_COMP_LOGO
        } else {
            state = 11; // STATE_LANG_SELECTION
        }

        levelNumber = 1;

        try {
            muteIcon = Image.createImage("/vol0.png");
            unmuteIcon = Image.createImage("/vol1.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The subclass hook runs here, before the game thread exists, so run never sees an
        // uninitialized game.
        initGame();

        // Load bitmap fonts
        try {
            // Loads the bitmap font strips and builds BitmapFont objects from their character
            // sequences; any missing resource silently ends this block.
            Image fontImg = Image.createImage("/lan/font_small.png");
            new BitmapFont(fontImg,
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:-/\";'!\\.#*()", 0);
            fontImg = Image.createImage("/lan/font_big1.png");
            new BitmapFont(fontImg,
                    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!\"#$%&'()*+,-.^:;<>=?@[]\\/`_{}~|",
                    0);
            Image.createImage("/bg_static.png");
        } catch (Exception e) {
            // Ignore if font files are not found
        }

        // The menu highlight starts on the first item.
        menuIndex = 1;

        // Started last, so the loop begins only after every field above has been set.
        Thread gameThread = new Thread(this);
        gameThread.start();
    }

    // ---- Text Loading ----

    /**
     * Loads UI strings from a language file.
     */
    private void loadTexts(String filePath) {
        try {
            // A missing resource yields a null stream, and the read below then throws; the catch
            // absorbs this like any other failure.
            InputStream is = this.getClass().getResourceAsStream(filePath);
            DataInputStream dis = new DataInputStream(is);
            // Reads exactly 18 strings in order with readUTF. If reading stops early, the
            // remaining entries keep their previous values, which are null on first use.
            for (int i = 0; i < 18; i++) {
                texts[i] = dis.readUTF();
            }
        } catch (Exception ex) {
            // Language file loading failed, continue anyway
        }
    }

    /**
     * Scans the LANG_FILENAMES array and records which files exist.
     */
    private void detectLanguages() {
        // Probes each language file by reading one byte. A file that is missing or unreadable
        // throws and is skipped, so langIndexes ends up holding the readable files in
        // LANG_FILENAMES order.
        for (int i = 0; i < LANG_FILENAMES.length; i++) {
            InputStream is;
            try {
                is = this.getClass().getResourceAsStream(LANG_FILENAMES[i]);
                // A null stream from a missing resource fails here, and that failure is what
                // excludes the language.
                is.read();
                // File exists, record it
                langIndexes[langCount] = i;
                // For example, if only the English and French files exist, langIndexes becomes 0,
                // 4 and langCount becomes 2.
                langCount++;
            } catch (Exception ex) {
                // File missing or read failure, skip
            }
        }
        // With exactly one language there is no selection screen, so its texts are loaded
        // immediately.
        if (langCount == 1) {
            loadTexts(LANG_FILENAMES[langIndexes[0]]);
        }
    }

    // ---- Language Selection Screen ----

    /**
     * Draws the language selection screen.
     */
    private void drawLanguageMenu(Graphics g) {
        // Each call builds a new landscape image, draws the list into it, and rotates it onto g at
        // the end.
        Image img = Image.createImage(getHeight(), getWidth());
        Graphics gfx = img.getGraphics();
        try {
            // Display names are listed in the same order as LANG_FILENAMES, so
            // names[langIndexes[i]] is the name of the i-th available file.
            String[] names =
                    {"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais", "portugu\u00eas"};
            gfx.setColor(0x228b22);
            gfx.drawImage(Image.createImage("/bg_static.png"), getHeight() / 2, getWidth() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
            gfx.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            gfx.setColor(0xffffff);

            // Rows are 31 pixels apart starting at a sixth of the canvas width. For example, with
            // a width of 240 and screenHeight 320, row i has its text at x = 133 and y = 40 + 31 *
            // i.
            for (int i = 0; i < langCount; i++) {
                // Each name is left-anchored, and its flag icon is right-anchored 5 pixels further
                // left, so the icon sits just before the text.
                gfx.drawString("" + names[langIndexes[i]], screenHeight / 3 + screenHeight / 10 - 5,
                        getWidth() / 6 + i * 31, Graphics.LEFT | Graphics.TOP);
                // Icon files are numbered by row position i, not by language index.
                gfx.drawImage(
                        Image.createImage("/langIcons/icon" + i + ".png"),
                        screenHeight / 3 + screenHeight / 10 - 10,
                        getWidth() / 6 + i * 31,
                        Graphics.RIGHT | Graphics.TOP
                );
            }

            // The selected row is drawn again in yellow over its white text to mark the highlight.
            gfx.setColor(0xffff00);
            gfx.drawString("" + names[langIndexes[selectedLanguage]], screenHeight / 3 + screenHeight / 10 - 5,
                    getWidth() / 6 + 31 * selectedLanguage, Graphics.LEFT | Graphics.TOP);
        } catch (Exception ex) {
            // Ignore drawing errors
        }
        // Rotates the landscape image 90 degrees onto the canvas; drawing errors above still leave
        // a partly drawn image to show.
        g.drawRegion(img, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0,
                Graphics.TOP | Graphics.LEFT);
    }

    // ---- Sound Management ----

    /**
     * Loads a looping MIDI track from the given filename into mainSound.
     */
    public final void loadLoopingTrack(String filename) {
        // Any previous background player is stopped and released first, so only one looping track
        // exists at a time.
        stopLoopMusic();
        InputStream in1 =
                this.getClass().getResourceAsStream("/sound/" + filename);
        try {
            // The player is realized but not started; playMenuMusic decides whether to start it
            // based on soundOn.
            mainSound = Manager.createPlayer(in1, "audio/midi");
            mainSound.realize();
            // A loop count of -1 repeats the track until the player is stopped.
            mainSound.setLoopCount(-1);
            // Level 0 to 100: volume 5 gives 100 and volume 0 gives 0.
            bgMusicVolume = (VolumeControl) mainSound.getControl("VolumeControl");
            bgMusicVolume.setLevel(volume * 20);
        } catch (MediaException mediaErr) {
            mediaErr.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a MIDI game-over track from the given filename into gameOverSound.
     */
    public final void loadGameOverTrack(String filename) {
        // Releases any earlier game-over player before the new one is created.
        stopGameOverMusic();
        InputStream inputStream =
                this.getClass().getResourceAsStream("/sound/" + filename);
        try {
            // Unlike the background track, the loop count is left at its default, so the track
            // plays once.
            gameOverSound = Manager.createPlayer(inputStream, "audio/midi");
            gameOverSound.realize();
            gameMusicVolume = (VolumeControl) gameOverSound.getControl("VolumeControl");
            gameMusicVolume.setLevel(volume * 20);
        } catch (MediaException mediaErr) {
            mediaErr.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---- Text Rendering ----

    /**
     * Draws word-wrapped text with a scroll offset.
     */
    private void drawWrappedText(Graphics g, String text, Font f,
                                 int linePadding, int yOffset, int bottomMargin, int color, int anchor) {
        // Lines are wrapped to the buffer width less 30 pixels. Only f and g are used; the other
        // parameters do not change the result.
        int maxWidth = screenHeight - 30;
        // Rewrapping on every paint keeps totalLines and visibleLines current for the scroll input
        // handlers.
        scrollLines = wrapLines(f, text, maxWidth);
        totalLines = scrollLines.length;
        // 50 pixels are reserved at the top and at the bottom of the rotated buffer, so
        // visibleLines counts the whole lines fitting between them.
        visibleLines = (screenWidth - 50 - 50) / f.getHeight();
        // Scrolling shifts the text up by whole lines of font height plus one. For example, with a
        // 12-pixel font, scrollOffset 2 moves it up 26 pixels.
        int scrollPixels = scrollOffset * (f.getHeight() + 1);
        g.setFont(f);
        g.setColor(0xffffff);
        // Lines start at y = 50 minus the scroll shift, at x = 10, and only those whose top falls
        // between 50 and screenWidth - 50 are drawn.
        drawLines(g, 50, screenWidth - 50, f,
                scrollLines, 10, 50 - scrollPixels, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws scrollable text at the given position.
     */
    public final void drawScrollableText(Graphics g, String text, Font f,
                                         int x, int y, int linePadding, int color, int anchor) {
        // Wraps to screenWidth - 30 and draws centered on x, starting at y, clipped between y and
        // screenWidth. The fit count leaves 50 pixels below.
        int maxWidth = screenWidth - 30;
        scrollLines = wrapLines(f, text, maxWidth);
        totalLines = scrollLines.length;
        // The same fields as drawWrappedText are overwritten here, so the scroll controls follow
        // whichever text was laid out last.
        visibleLines = (screenHeight - y - 50) / f.getHeight();
        g.setFont(f);
        g.setColor(0x00ffff);
        drawLines(g, y, screenWidth, f,
                scrollLines, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Splits text into word-wrapped lines that fit within the given width.
     */
    private static String[] wrapLines(Font font, String text, int maxWidth) {
        // '&' in the text forces a line break and is dropped, a space ends a word, and a word that
        // alone is wider than maxWidth is split with a trailing '-'. maxWidth must be positive,
        // since it divides the text width.
        int len = text.length();
        // The first guess is three slots per full width of text, at least 5; the array doubles
        // whenever it fills.
        int initialCap = (font.stringWidth(text) / maxWidth) * 3;
        if (initialCap < 5) {
            initialCap = 5;
        }

        // Worked example: "aa&bb" with the '&' at index 2 gives the lines "aa" and "bb", and an
        // empty string gives one empty line.
        String[] result = new String[initialCap];
        int lineIndex = 0;
        int startPos = 0;
        int pos = 0;
        boolean prevLineDidntHavePadding = false;
        int afterLine = 0;
        // Once no more '&' remains, paddingIndex is set to len, so when pos reaches the end of the
        // text the same branch emits the final line.
        int paddingIndex = text.indexOf('&');
        if (-1 == paddingIndex) {
            paddingIndex = len;
        }

        // Each pass moves pos to the next space (or the end of the text) and emits a line when a
        // forced break is due or when adding the next word would overflow.
        do {
            // Searching from pos + 1 skips the space at pos itself; on the first pass, pos is 0.
            pos = text.indexOf(' ', pos + 1);
            if (-1 == pos) {
                pos = len;
            } else {
                // afterLine marks the end of the following word, which is the point tested against
                // maxWidth to decide whether the line breaks now.
                afterLine = text.indexOf(' ', pos + 1);
                if (-1 == afterLine) {
                    afterLine = len;
                }
                // A '&' before the next space also ends that word, so the overflow test stops at
                // the forced break.
                if (paddingIndex != len) {
                    int paddingLine = text.indexOf('&', pos + 1);
                    if (paddingLine < afterLine) {
                        afterLine = paddingLine;
                    }
                }
            }
            // A pending '&' at or before the candidate break wins: the line ends at the '&', and
            // the search moves on to the next one.
            if (paddingIndex <= pos) {
                prevLineDidntHavePadding = true;
                pos = paddingIndex;
                paddingIndex = text.indexOf('&', paddingIndex + 1);
                if (-1 == paddingIndex) {
                    paddingIndex = len;
                }
            }
            // A forced break emits a line even when there is room; otherwise the line ends only
            // when the text through the next word would be wider than maxWidth.
            if (prevLineDidntHavePadding == true ||
                    maxWidth < font.substringWidth(text, startPos, afterLine - startPos)) {
                prevLineDidntHavePadding = false;
                // The segment up to pos is itself too wide, which happens with a word longer than
                // the line.
                if (maxWidth < font.substringWidth(text, startPos, pos - startPos)) {
                    // Moves the cut left one character at a time until the piece fits with 10
                    // pixels to spare for the hyphen.
                    do {
                        pos--;
                    } while (maxWidth - 10 < font.substringWidth(text, startPos, pos - startPos));
                    // The characters from pos onward are not lost: after the pos-- and pos++
                    // below, the next line starts exactly at pos.
                    result[lineIndex] = text.substring(startPos, pos) + '-';
                    // Cancels the pos++ below, so a split word continues on the next line without
                    // skipping a character. For normal breaks, that increment skips the space or
                    // '&'.
                    pos--;
                } else {
                    result[lineIndex] = text.substring(startPos, pos);
                }

                // Grows the array by doubling as soon as lineIndex reaches capacity, so the next
                // store always has a free slot.
                lineIndex++;
                if (lineIndex >= initialCap) {
                    String[] temp = new String[initialCap];
                    System.arraycopy(result, 0, temp, 0, initialCap);
                    initialCap <<= 1;
                    result = new String[initialCap];
                    System.arraycopy(temp, 0, result, 0, temp.length);
                }
                // Steps past the separator at pos; startPos marks where the next line begins.
                pos++;
                startPos = pos;
            }
        } while (pos < len);

        // Copies only the filled slots, so callers get an array with no null tails.
        String[] trimmed = new String[lineIndex];
        System.arraycopy(result, 0, trimmed, 0, lineIndex);
        return trimmed;
    }

    /**
     * Draws an array of text lines, clipping to vertical bounds.
     */
    private static int drawLines(Graphics g, int clipTop, int clipBottom, Font font,
                                 String[] lines, int x, int y, int anchor) {
        // One pixel of leading between lines; with a 14-pixel font the rows are 15 pixels apart.
        int lineHeight = font.getHeight() + 1;
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            // A line is drawn only if its top Y lies in [clipTop, clipBottom); y still advances
            // for skipped lines, so scrolled-off lines keep their positions.
            if (clipTop <= y && y < clipBottom) {
                g.drawString("" + lines[i], x, y, anchor);
            }
            y += lineHeight;
        }
        // Returns the Y just below the last line, whether or not it was drawn.
        return y;
    }

    /**
     * Draws up/down scroll arrows.
     */
    private void drawScrollArrows(Graphics g, int topLine, int bottomLine,
                                  int startIndex, int totalItems) {
        // The arrows are decided only from scrollOffset, totalLines and visibleLines, so this must
        // run after the wrap call that sets them; the parameters do not affect the result.
        try {
            // The up arrow appears whenever the text is scrolled down at all, and the down arrow
            // while lines remain below the visible block.
            if (scrollOffset > 0) {
                g.drawImage(Image.createImage("/up.png"), getHeight() / 2, 50,
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (scrollOffset < totalLines - visibleLines) {
                g.drawImage(Image.createImage("/down.png"), getHeight() / 2, getWidth(),
                        Graphics.HCENTER | Graphics.BOTTOM);
            }
        } catch (Exception ex) {
            // Image loading failed, skip drawing scroll arrows
        }
    }

    // ---- Sound ----

    /**
     * Plays or stops the menu background music based on the sound toggle.
     */
    private void playMenuMusic() {
        try {
            // Reloads the menu track from the resource each time, replacing the current background
            // player.
            loadLoopingTrack("menu.mid");
            // With sound off, the freshly loaded player is stopped and kept rather than started.
            if (soundOn == false) {
                if (mainSound != null) {
                    mainSound.stop();
                }
                return;
            }
            if (mainSound != null) {
                mainSound.start();
            }
        } catch (MediaException mediaErr) {
            mediaErr.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plays or stops the game-over music based on the sound toggle.
     */
    public final void playGameOverMusic() {
        try {
            // Loads and starts the one-shot game-over track; the catch blocks below keep media
            // failures from reaching the caller.
            loadGameOverTrack("GameOver.mid");
            if (soundOn == false) {
                if (gameOverSound != null) {
                    gameOverSound.stop();
                }
                return;
            }
            if (gameOverSound != null) {
                gameOverSound.start();
            }
        } catch (MediaException mediaErr) {
            System.out.println("************2**************" + mediaErr);
            mediaErr.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the current background music.
     */
    public final void stopLoopMusic() {
        try {
            // The null check makes repeated calls harmless; deallocating releases the device's
            // audio resources.
            if (mainSound != null) {
                mainSound.stop();
                // Clearing the reference is what later volume and play code use as "no background
                // player".
                mainSound.deallocate();
                mainSound = null;
            }
        } catch (MediaException mediaErr) {
            mediaErr.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops the game-over music.
     */
    public final void stopGameOverMusic() {
        try {
            if (gameOverSound != null) {
                gameOverSound.stop();
                gameOverSound.deallocate();
                gameOverSound = null;
            }
        } catch (MediaException mediaErr) {
            mediaErr.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---- Abstract methods (implemented by subclass) ----
    /**
     * Starts the play state.
     */
    public abstract void startPlay();

    /**
     * Paints the game screen. State-based rendering with game logic interleaved.
     */
    public void paint(Graphics g) {
        // Except for states 1 and 6, each branch draws into a new image whose width is getHeight()
        // and whose height is getWidth(), then rotates it 90 degrees onto the canvas.
        switch (state) {
            case 8: // STATE_MENU
                Graphics gBuf;
                // Menu screen: background, title, five labels with the selected one recolored, and
                // a boxed best score at the bottom right.
                Image tempImg = Image.createImage(getHeight(), getWidth());
                gBuf = tempImg.getGraphics();
                try {
                    gBuf.setColor(0);
                    gBuf.fillRect(0, 0, getHeight(), getWidth());
                    // The five menu labels come from texts 1, 2, 4, 5 and 6; their order is the
                    // menuIndex order and therefore the state numbers.
                    String[] menu = {
                            texts[1],
                            texts[2],
                            texts[4],
                            texts[5],
                            texts[6]
                    };
                    gBuf.fillRect(0, 0, getHeight(), getWidth());
                    gBuf.drawImage(Image.createImage("/bg_static.png"), getHeight() / 2,
                            getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    gBuf.drawImage(Image.createImage("/menu_title.png"), getHeight() / 2 + 65, 0,
                            Graphics.HCENTER | Graphics.TOP);
                    // Stored for the key handler's wrap-around of menuIndex.
                    menuItemCount = menu.length;
                    gBuf.setFont(Font
                            .getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
                                    Font.SIZE_MEDIUM)); // font size
                    // The menu is anchored to the bottom of the rotated buffer. For example, with
                    // getWidth() 240 and gap 25, menuTop is 240 - 125 - 25 = 90, giving rows at
                    // 90, 115, 140, 165 and 190.
                    menuTop = getWidth() - menu.length * gap - gap;
                    gBuf.setColor(0x000000);
                    for (int i = 0; i < menu.length; i++) {
                        gBuf.drawString("" + menu[i], 15,
                                menuTop + gap * i, Graphics.TOP | Graphics.LEFT); // x,y coordinate
                    }
                    gBuf.setColor(0xf39001);

                    // Redraws the selected label in orange on top of its black copy; menuIndex is
                    // one-based, hence the - 1.
                    gBuf.drawString("" + menu[menuIndex - 1], 15,
                            menuTop + gap * (menuIndex - 1), Graphics.TOP | Graphics.LEFT);
                    gBuf.setColor(0x000000);
                    gBuf.setFont(font);

                    // The label texts[3] sits right-aligned just above the score box, whose top is
                    // at screenWidth minus font height minus 5.
                    gBuf.drawString("" + texts[3], screenHeight - 2,
                            screenWidth - font.getHeight() - 5, Graphics.BOTTOM | Graphics.RIGHT);

                    gBuf.setColor(0xe5f37b);
                    // Fills a box as wide as the label; it is drawn after the label, so the box
                    // starts where the label's bottom edge ends.
                    gBuf.fillRect(screenHeight - 2 - font.stringWidth(texts[3]),
                            screenWidth - font.getHeight() - 5, font.stringWidth(texts[3]),
                            font.getHeight());

                    gBuf.setColor(0x1800ff);
                    // Centers the score under the label box. For example, with screenHeight 320, a
                    // 60-pixel label and a 20-pixel score, the right edge is 318 - 30 + 10 = 298,
                    // so the score spans 278 to 298 around the box center at 288.
                    gBuf.drawString("" + bestScore,
                            screenHeight - 2 - font.stringWidth(texts[3])
                                    / 2 + font.stringWidth(Integer.toString(bestScore)) / 2,
                            screenWidth - 5, Graphics.BOTTOM | Graphics.RIGHT);
                    gBuf.setColor(0xff0000);
                    gBuf.setStrokeStyle(Graphics.DOTTED);
                    gBuf.drawRect(screenHeight - 2
                                    - font.stringWidth(texts[3])
                            , screenWidth - font.getHeight() - 5,
                            font.stringWidth(texts[3]), font.getHeight());
                    // Requesting a repaint from inside paint keeps the menu redrawing for as long
                    // as this state lasts.
                    repaint();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                g.drawRegion(tempImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0,
                        0, Graphics.TOP | Graphics.LEFT);
                // Entering the menu marks first as 1, so returning to play through the menu
                // branches does not start the music again.
                if (first == 0) {
                    first = 1;
                }

                break;

            case 9: // STATE_MENU_LOGO
                Graphics gLogo;
                Image logoImg = Image.createImage(getHeight(), getWidth());
                gLogo = logoImg.getGraphics();
                gLogo.setColor(0xffffff);
                gLogo.fillRect(0, 0, getHeight(), getWidth());
                try {
                    gLogo.drawImage(Image.createImage("/menu_bg.png"), 0, 0, 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                g.drawRegion(logoImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0,
                        0, Graphics.TOP | Graphics.LEFT);
                // Resetting first here lets the next menu frame set it again.
                first = 0;
                break;

            case 7: // STATE_COMP_LOGO
                Graphics gComp;
                Image compImg = Image.createImage(getHeight(), getWidth());
                gComp = compImg.getGraphics();
                try {
                    gComp.drawImage(Image.createImage("/logo.png"), getHeight() / 2, getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                g.drawRegion(compImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0,
                        0, Graphics.TOP | Graphics.LEFT);
                break;

            // Resumes a suspended game: it clears all pause flags, calls resumeGame and switches
            // to play. It does nothing if the game is not suspended.
            case 1111: // resume request after an interruption
                if (suspended) {
                    first = 0;
                    interrupted = false;
                    paused = false;
                    suspended = false;
                    resumeGame();
                    // The drawing itself happens on the next paint, after the state has become
                    // play.
                    state = 1;
                }
                break;

            case 1: // STATE_PLAY
                // The first frame of a live game starts the menu track as background music, and
                // first stops it from restarting on later frames.
                if (first == 0 && !gameOver) {
                    playMenuMusic();
                    first = 1;
                }
                // While suspended, the game image is not redrawn, so only the overlays below
                // appear.
                if (!suspended) {
                    drawGame(g);
                }

                // The pause overlay appears for a player pause; an interruption or a game over
                // selects other branches.
                if (paused && suspended == true && interrupted != true && gameOver != true) {

                    // Music stops every time the overlay is drawn, which keeps it silent while
                    // paused.
                    stopLoopMusic();
                    stopGameOverMusic();
                    Image pauseImg = Image.createImage(getHeight(), getWidth());
                    Graphics gPause = pauseImg.getGraphics();
                    gPause.setFont(font);
                    gPause.setColor(0xffff00);
                    try {
                        gPause.drawImage(Image.createImage("/bg_static.png"), getHeight() / 2,
                                getWidth() / 2,
                                Graphics.HCENTER | Graphics.VCENTER);
                        gPause.drawString("" + texts[8], getHeight() / 2,
                                getWidth() / 2 - (font.getHeight() / 2),
                                Graphics.TOP | Graphics.HCENTER);
                    } catch (Exception ex) {
                    }
                    // Home is drawn at the bottom right and resume at the bottom left of the
                    // landscape buffer; after rotation these line up with the tap zones checked in
                    // pointerPressed.
                    gPause.drawImage(homeIcon, getHeight() - 2, getWidth() - 2,
                            Graphics.RIGHT | Graphics.BOTTOM);
                    gPause.drawImage(playIcon, 3, getWidth() - 2,
                            Graphics.LEFT | Graphics.BOTTOM);

                    // The repaint after this keeps the overlay refreshed while paused.
                    g.drawRegion(pauseImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90,
                            0, 0, Graphics.TOP | Graphics.LEFT);
                    repaint();
                    break;
                } else if (interrupted) {

                    // Interruption overlay shown after hideNotify: message texts[7], with
                    // texts[12] and texts[13] as labels in the lower corners of the landscape
                    // buffer.
                    Graphics gGameOver;
                    Image gameOverImg = Image.createImage(getHeight(), getWidth());
                    gGameOver = gameOverImg.getGraphics();
                    try {
                        gGameOver.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                        gGameOver.setColor(0xffff00);
                        gGameOver.drawImage(Image.createImage("/bg_static.png"), getHeight() / 2,
                                getWidth() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        // The message is centered horizontally and placed half a font height above
                        // the vertical center.
                        gGameOver.drawString("" + texts[7], getHeight() / 2,
                                getWidth() / 2 - (font.getHeight() / 2), Graphics.TOP | Graphics.HCENTER);
                        gGameOver.drawString("" + texts[12], getHeight() - 5, getWidth() - 10, Graphics.BOTTOM | Graphics.RIGHT);
                        gGameOver.drawString("" + texts[13], 8, getWidth() - 10, Graphics.BOTTOM | Graphics.LEFT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    g.drawRegion(gameOverImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                break;

            case 11: // STATE_LANG_SELECTION
                drawLanguageMenu(g);
                break;

            case 2: // scrollable text screen
                Graphics gHighscores;
                Image highscoreImg = Image.createImage(getHeight(), getWidth());
                gHighscores = highscoreImg.getGraphics();
                try {
                    gHighscores.drawImage(Image.createImage("/bg_static.png"), getHeight() / 2, getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                gHighscores.setFont(smallFont);
                gHighscores.setColor(0x000000);
                // Text page from the menu's second item: texts[10] with the title texts[2],
                // scrolled by scrollOffset.
                drawWrappedText(gHighscores, texts[10], smallFont, 10, 50, 30, 0xffffff, Graphics.LEFT | Graphics.TOP);
                // Called after drawWrappedText so the arrows use the line counts from this frame's
                // wrap.
                drawScrollArrows(gHighscores, screenWidth - 100,
                        visibleLines * scrollOffset, visibleLines * scrollOffset + visibleLines - 1,
                        totalLines);
                gHighscores.setColor(0xffffff);
                gHighscores.drawString(texts[2], screenHeight / 2, 2, Graphics.TOP | Graphics.HCENTER);
                gHighscores.drawImage(homeIcon, getHeight() - 3, getWidth() - 3,
                        Graphics.RIGHT | Graphics.BOTTOM);
                g.drawRegion(highscoreImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 4: // scrollable text screen
                Graphics gAbout;
                Image aboutImg = Image.createImage(getHeight(), getWidth());
                gAbout = aboutImg.getGraphics();
                try {
                    gAbout.drawImage(Image.createImage("/bg_static.png"), getHeight() / 2, getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                gAbout.setColor(0);
                gAbout.setFont(font);
                gAbout.setColor(0xffffff);
                gAbout.drawString("" + texts[5], screenHeight / 2, 2, Graphics.TOP | Graphics.HCENTER);
                gAbout.setFont(smallFont);
                drawWrappedText(gAbout, texts[11], smallFont, 10, 50, 30, 0xffffff, Graphics.LEFT | Graphics.TOP);
                drawScrollArrows(gAbout, screenWidth - 100,
                        visibleLines * scrollOffset, visibleLines * scrollOffset + visibleLines - 1,
                        totalLines);
                gAbout.drawImage(homeIcon, getHeight() - 3, getWidth() - 3,
                        Graphics.RIGHT | Graphics.BOTTOM);
                g.drawRegion(aboutImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 6:
                // This branch draws straight onto the canvas graphics without a rotated buffer, so
                // its coordinates are in the unrotated canvas frame.
                Graphics gHelp = g;
                gHelp.setColor(0x000000);
                gHelp.fillRect(0, 0, getWidth(), getHeight());
                gHelp.setColor(0xffffff); // set font color
                gHelp.setFont(font);
                gHelp.drawString("" + texts[3], screenHeight / 2, 2, Graphics.TOP | Graphics.HCENTER);
                gHelp.setFont(font);
                gHelp.setColor(255, 0, 0);
                // The number 0 is drawn in red at the center.
                gHelp.drawString("" + 0, screenHeight / 2, screenWidth / 2, Graphics.TOP | Graphics.HCENTER);
                break;

            case 3: // STATE_SETTINGS
                Graphics gSettings;
                Image settingsImg = Image.createImage(getHeight(), getWidth());
                gSettings = settingsImg.getGraphics();
                try {
                    gSettings.drawImage(Image.createImage("/bg_static.png"), getHeight() / 2, getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    gSettings.setColor(0xffffff);
                    gSettings.setFont(font);
                    gSettings.setColor(0xffffff);
                    gSettings.drawString("" + texts[4], screenHeight / 2, 2, Graphics.TOP | Graphics.HCENTER);
                    gSettings.drawImage(homeIcon, getHeight() - 3, getWidth() - 3, Graphics.RIGHT | Graphics.BOTTOM);
                    gSettings.drawImage(Image.createImage("/left.png"), 2, getWidth() / 2
                            - Image.createImage("/left.png").getWidth() / 2,
                            Graphics.TOP | Graphics.LEFT);
                    gSettings.drawImage(Image.createImage("/right.png"), getHeight() - 2,
                            getWidth() / 2 - Image.createImage("/left.png").getWidth() / 2,
                            Graphics.TOP | Graphics.RIGHT);
                    // The speaker graphic is placed left of center, and the muted bar image sits
                    // to its right.
                    gSettings.drawImage(Image.createImage("/vol.png"),
                            getHeight() / 2 - muteIcon.getWidth() / 2, getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    gSettings.drawImage(muteIcon,
                            getHeight() / 2 + muteIcon.getWidth() / 3, getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    // The clip reveals 16 pixels of the unmuted bar per volume step; for example,
                    // volume 3 shows 48 pixels of it over the muted image, and volume 0 shows
                    // none.
                    gSettings.setClip(getHeight() / 2 - muteIcon.getWidth() / 5,
                            getWidth() / 2 - 25, volume * 16, 55);
                    // Drawn at the same position as the muted bar but limited by the clip above,
                    // so the two images form a level meter.
                    gSettings.drawImage(unmuteIcon,
                            getHeight() / 2 + muteIcon.getWidth() / 3, getWidth() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
                    // Continuous repaint keeps the meter current while the settings page is open.
                    repaint();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                g.drawRegion(settingsImg, 0, 0, getHeight(), getWidth(), Sprite.TRANS_ROT90, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;

            case 5: // STATE_EXIT
                // Choosing the fifth menu item lands here and shuts the game down through
                // quitGame.
                quitGame();
                break;

            default:
                break;
        }
    }

    // ---- Abstract game methods ----
    abstract void resumeGame();

    /**
     * Called once from the constructor.
     */
    abstract void initGame();

    abstract void pauseGame();

    abstract void drawGame(Graphics graphics);

    // ---- Quit ----

    private void quitGame() {
        // Records progress before shutting down: unlockedLevels is raised to the current level if
        // that is higher.
        if (unlockedLevels < levelNumber) {
            unlockedLevels = levelNumber;
        }
        try {
            pauseGame();
            // Clearing running lets run's loop end on its next check.
            running = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Subclass hook that runs after the level progress has been updated.
        afterSave();
    }

    abstract void afterSave();

    // ---- Lifecycle ----

    /**
     * Called when the app is hidden.
     */
    public void hideNotify() {
        try {
            stopLoopMusic();
            stopGameOverMusic();
            // Only an active game is marked interrupted; on other screens just the music stops.
            if (state == 1) {
                // These flags stop run from drawing and make paint show the interruption overlay
                // on return.
                suspended = true;
                interrupted = true;
                pauseGame();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ---- Input ----

    /**
     * Handles pointer press (touchscreen).
     */
    public void pointerPressed(int swipe_x1, int swipe_y1) {
        // Tap zones are tested in unrotated canvas coordinates, while the screens are drawn in the
        // rotated buffer.
        int langStartY = getHeight() / 4 + 15;
        int langStartX = getWidth() / 8 - 10;
        // The language list spans 30-pixel bands along x, in reverse order. The left limit moves
        // right by 30 for each missing language, so only bands for entries in langIndexes can
        // match. For example, with a width of 240 and 4 languages, taps start at x = 80.
        if (state == 11 &&
                (swipe_x1 >= langStartX + (LANG_FILENAMES.length - langCount) * 30) && // no row for a missing language
                (swipe_y1 >= langStartY) &&
                (swipe_y1 < (getHeight() / 2 + getHeight() / 5))) {
            // The leftmost band maps to index 5 and the rightmost band to index 0, mirroring the
            // rows after rotation.
            if ((swipe_x1 >= langStartX)
                    && (swipe_x1 < (langStartX + 30))) {
                // Picking a language loads its 18 texts and moves on to the company logo.
                selectedLanguage = 5;
                loadTexts(LANG_FILENAMES[langIndexes[selectedLanguage]]);
                state = 7;
                System.out.println("lang 666");
                repaint();
            }
            if ((swipe_x1 >= langStartX + 30)
                    && (swipe_x1 < (langStartX + 60))) {
                selectedLanguage = 4;
                loadTexts(LANG_FILENAMES[langIndexes[selectedLanguage]]);
                state = 7;
                System.out.println("lang 555");
                repaint();
            }
            if ((swipe_x1 >= langStartX + 60)
                    && (swipe_x1 < (langStartX + 90))) {
                selectedLanguage = 3;
                loadTexts(LANG_FILENAMES[langIndexes[selectedLanguage]]);
                state = 7;
                System.out.println("lang 444");
                repaint();
            }
            if ((swipe_x1 >= langStartX + 90)
                    && (swipe_x1 < (langStartX + 120))) {
                selectedLanguage = 2;
                loadTexts(LANG_FILENAMES[langIndexes[selectedLanguage]]);
                state = 7;
                System.out.println("lang 333");
                repaint();
            }
            if ((swipe_x1 >= langStartX + 120)
                    && (swipe_x1 < (langStartX + 150))) {
                selectedLanguage = 1;
                loadTexts(LANG_FILENAMES[langIndexes[selectedLanguage]]);
                state = 7;
                System.out.println("lang 222");
                repaint();
            }
            if ((swipe_x1 >= langStartX + 150)
                    && (swipe_x1 < (langStartX + 180))) {
                selectedLanguage = 0;
                loadTexts(LANG_FILENAMES[langIndexes[selectedLanguage]]);
                state = 7;
                System.out.println("lang 111");
                repaint();
            }
        }
        // The menu rows are five 25-pixel bands along x starting at getWidth() / 8, again
        // reversed: the first band selects item 5.
        if (state == 8
                && (swipe_y1 >= (getHeight() / 10) - 22)
                && (swipe_y1 < ((getHeight() / 4 + getHeight() / 10)))) {
            boolean itemTouched = false;
            // With a width of 240, the bands begin at 30, so a tap at x = 40 chooses item 5 and
            // one at x = 140 chooses item 1.
            int levelStartX = getWidth() / 8;
            if ((swipe_x1 >= levelStartX)
                    && (swipe_x1 < (levelStartX + 25))) {
                menuIndex = 5;
                itemTouched = true;
            } else if ((swipe_x1 >= levelStartX + 25)
                    && (swipe_x1 < (levelStartX + 50))) {
                menuIndex = 4;
                itemTouched = true;
            } else if ((swipe_x1 >= levelStartX + 50)
                    && (swipe_x1 < (levelStartX + 75))) {
                menuIndex = 3;
                itemTouched = true;
            } else if ((swipe_x1 >= levelStartX + 75)
                    && (swipe_x1 < (levelStartX + 100))) {
                menuIndex = 2;
                itemTouched = true;
            } else if ((swipe_x1 >= levelStartX + 100)
                    && (swipe_x1 < (levelStartX + 125))) {
                menuIndex = 1;
                itemTouched = true;
            }
            if (itemTouched != false) {
                // The chosen item number becomes the state directly; starting play also clears
                // suspension and asks the subclass to resume and start.
                state = menuIndex;
                if (state == 1) {
                    suspended = false;
                    resumeGame();
                    startPlay();
                }
                repaint();
            }
        } else if (state == 4) {
            // Bottom-left corner goes back to the menu and resets the scroll, so the page reopens
            // at the top.
            if (swipe_x1 < 45
                    && swipe_y1 > (getHeight() - 60)) {
                scrollOffset = 0;
                state = 8;
                repaint();
            }
            // Fixed bands at x below 35 and above 190 scroll the page down or up, guarded so the
            // offset stays between 0 and totalLines - visibleLines.
            if (swipe_x1 < 35 && swipe_y1 > 145 && swipe_y1 < 175
                    && (scrollOffset < totalLines - visibleLines)) {
                scrollOffset++;
                repaint();
            } else if (swipe_x1 > 190 && swipe_y1 > 145 && swipe_y1 < 175
                    && visibleLines * scrollOffset > 0) {
                scrollOffset--;
                repaint();
            }
        } else if (state == 2) {
            if (swipe_x1 < 45
                    && swipe_y1 > (getHeight() - 60)) {
                scrollOffset = 0;
                state = 8;
                repaint();
            }
        } else if (state == 3) {
            // The volume-down band is near the top of the canvas and the volume-up band near the
            // bottom; a volume of 0 also turns sound off.
            if ((swipe_x1 > 105 && swipe_x1 < 145) && (swipe_y1 > 0 && swipe_y1 < 35)) {
                if (volume > 0) {
                    volume--;
                    if (gameOverSound != null) {
                        gameMusicVolume.setLevel(volume * 20);
                    }
                }
                if (volume == 0) {
                    soundOn = false;
                }
                state = 3;
                first = 0;
                repaint();
            } else if ((swipe_x1 > 105 && swipe_x1 < 145) && (swipe_y1 > getHeight() - 55)) {
                // Any increase below the maximum turns sound on again; these touch paths update
                // only the game-over player's level.
                if (volume < 5) {
                    soundOn = true;
                    volume++;
                    if (gameOverSound != null) {
                        gameMusicVolume.setLevel(volume * 20);
                    }
                }
                state = 3;
                first = 0;
                repaint();
            } else if (swipe_x1 < 45
                    && swipe_y1 > (getHeight() - 60)) {
                state = 8;
                repaint();
            }
        } else if (state == 1) {
            // Paused by the player: the top-left corner resumes, and the bottom-left corner stops
            // the music, pauses the game and returns to the menu.
            if (paused == true
                    && state == 1 && gameOver != true && interrupted != true) {
                // Resuming clears first so the next play frame restarts the background music.
                if (swipe_x1 < 50
                        && swipe_y1 < 50) {
                    resumeGame();
                    paused = false;
                    suspended = false;
                    first = 0;
                    repaint();
                } else if (swipe_x1 < 50
                        && swipe_y1 > (getHeight() - 60)) {
                    // first is set to 1 so the menu does not treat the return as a fresh play
                    // start.
                    try {
                        if (state == 1) {
                            paused = false;
                            gameOver = false;
                            pauseGame();
                            stopLoopMusic();
                            stopGameOverMusic();
                        }
                        first = 1;
                        state = 8;
                        repaint();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else if (interrupted == true) {
                if (state == 1) {
                    if (suspended) {
                        if (swipe_x1 < 50
                                && swipe_y1 < 50) {
                            resumeGame();
                            first = 0;
                            suspended = false;
                            paused = false;
                            interrupted = false;
                            repaint();
                        } else if (swipe_x1 < 50
                                && swipe_y1 > (getHeight() - 60)) {
                            // From the interruption overlay, the bottom-left zone ends the game
                            // entirely via quitGame.
                            quitGame();
                            repaint();
                        }
                    }
                }
            } else if (state == 1 && gameOver == true && interrupted != true) {

                // After game over, one band restarts play from scratch with startPlay and the
                // other goes back to the menu.
                if (swipe_x1 < 60 && swipe_x1 > 10
                        && swipe_y1 > 100 && swipe_y1 < (145)) {
                    try {
                        gameOver = false;
                        paused = false;
                        interrupted = false;
                        suspended = false;
                        startPlay();
                        first = 0;
                        stopGameOverMusic();
                        state = 1;
                        repaint();
                    } catch (Exception ex1) {
                    }
                } else if (swipe_x1 > 10
                        && swipe_x1 < (60) && swipe_y1 > 155
                        && swipe_y1 < (getHeight() - 110)) {
                    // Going to the menu from game over leaves the game suspended until a new start
                    // clears it.
                    try {
                        suspended = true;
                        pauseGame();
                        gameOver = false;
                        stopLoopMusic();
                        stopGameOverMusic();
                        first = 1;
                        state = 8;
                        repaint();
                    } catch (Exception ex) {
                    }
                }
            } else if (swipe_x1 > getWidth() - 50
                    && swipe_y1 > getHeight() - 50) {
                // Bottom-right corner pauses a running game: it stops both tracks and calls
                // pauseGame; paint then shows the pause overlay.
                if (suspended == false && paused == false
                        && state == 1 && gameOver != true) {
                    paused = true;
                    suspended = true;
                    stopLoopMusic();
                    stopGameOverMusic();
                    pauseGame();
                    repaint();
                }
            } else if (swipe_x1 > getWidth() - 60
                    && swipe_x1 < getWidth() - 20 && swipe_y1 < 85 && boostCharge == 80) {
                // Boost starts only when the charge is full at 80, the game is running and
                // unsuspended, and no boost is already active.
                if (gameOver != true) {
                    if (suspended != true) {
                        if (boostActive != true) {
                            if (boostCharge == 80) {
                                boostActive = true;
                            }
                        }
                    }
                }
            } else if (swipe_x1 < (getWidth())
                    && swipe_y1 < getHeight()) {
                // Any other tap during play starts a jump, unless one is already in progress, a
                // boost is active, or the game is over or suspended.
                System.out.println("x= " + swipe_x1 + "  y= " + swipe_y1);
                if (gameOver != true) {
                    if (jumping != true) {
                        if (boostActive != true) {
                            if (suspended != true) {
                                // Starts the jump in its rising phase from the sprite's current
                                // height; the movement itself is the subclass's job.
                                fallStarted = 0;
                                savedY = sprite.getY();
                                sprite.setFrame(0);
                                rising = true;
                                jumping = true;
                                falling = false;
                                first = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles key press (keyboard/D-pad).
     */
    public void keyPressed(int keyCode) {
        // Key input is read both as game actions (arrows, FIRE) and as raw key codes (star, pound,
        // number keys).
        int gameAction = getGameAction(keyCode);
        try {
            if (state == 11) {
                if (gameAction == Canvas.LEFT) {
                    System.out.println("count:::" + selectedLanguage);
                    // LEFT moves forward through the list and wraps from the last valid index to
                    // 0. For example, with 3 languages, index 2 goes back to 0.
                    if (selectedLanguage > langCount - 2) {
                        selectedLanguage = 0;
                    } else {
                        selectedLanguage++;
                    }
                }
                if (gameAction == Canvas.RIGHT) {
                    // RIGHT moves backward, wrapping from 0 to langCount - 1, which matches the
                    // reversed order on the rotated screen.
                    selectedLanguage--;
                    if (selectedLanguage < 0) {
                        selectedLanguage = langCount - 1;
                    }
                }

                if (gameAction == Canvas.FIRE) {
                    // FIRE applies the highlighted language; there is no early return, so the
                    // checks below also run with the new state.
                    loadTexts(LANG_FILENAMES[langIndexes[selectedLanguage]]);
                    state = STATE_COMP_LOGO;
                }
            }
            // While interrupted, star resumes a suspended game and pound quits; the normal key
            // handling below is skipped.
            if (interrupted == true) {
                if (state == STATE_PLAY && keyCode == Canvas.KEY_STAR && suspended == true) {
                    resumeGame();
                    suspended = false;
                    paused = false;
                    interrupted = false;
                } else if (keyCode == Canvas.KEY_POUND) {
                    quitGame();
                }
            } else {
                // Outside an interruption, star toggles pause during play and pound leaves play
                // for the menu.
                if (suspended == false && paused == false && state == STATE_PLAY
                        && keyCode == Canvas.KEY_STAR && gameOver != true) // menu key listener
                {
                    paused = true;
                    suspended = true;
                    stopLoopMusic();
                    pauseGame();
                } else if (paused && keyCode == Canvas.KEY_STAR && state == STATE_PLAY) {
                    // Clearing first makes the next play frame start the background music again.
                    resumeGame();
                    paused = false;
                    suspended = false;
                    first = 0;
                } else if (keyCode == Canvas.KEY_POUND && state == STATE_PLAY) {
                    System.out.println("pound pressed start");
                    try {
                        if (state == STATE_PLAY) {
                            // Leaving play stops both tracks and pauses the game before switching
                            // to the menu.
                            stopLoopMusic();
                            stopGameOverMusic();
                            paused = false;
                            gameOver = false;
                            pauseGame();
                            System.out.println("state ==state_play pound pressed");

                        }
                        first = 1;
                        state = STATE_MENU;
                    } catch (Exception exception) {
                    }
                }
                // This runs after the star and pound handling above, so it sees the state as they
                // left it.
                switch (state) {
                    case STATE_PLAY:

                        // Game keys reach the subclass only while play is not suspended.
                        if (suspended != true) {
                            handleKey(keyCode);
                        }
                        if (gameOver == true) {
                            // After game over, this blocks the calling event thread for 1.5
                            // seconds before checking for key 5, which restarts play.
                            sleep(1500);
                            if (keyCode == Canvas.KEY_NUM5) {
                                gameOver = false;
                                suspended = false;
                                stopGameOverMusic();
                                first = 0;
                                startPlay();
                            }
                        }
                        break;

                    case 2:
                        // FIRE, 5 or pound returns to the menu and resets the scroll; UP and DOWN
                        // move the page one line within its bounds.
                        if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5
                                || keyCode == Canvas.KEY_POUND) {
                            scrollOffset = 0;
                            state = STATE_MENU;
                            first = 0;
                            repaint();
                        }
                        if (gameAction == Canvas.UP) {
                            if (visibleLines * scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (gameAction == Canvas.DOWN) {
                            if (scrollOffset < totalLines - visibleLines) {
                                scrollOffset++;
                            }
                        }
                        repaint();
                        break;

                    case STATE_SETTINGS:
                        // Settings: FIRE or pound returns to the menu. UP lowers and DOWN raises
                        // the volume step, and both players' levels are updated if they exist.
                        if (gameAction == Canvas.FIRE
                                || keyCode == Canvas.KEY_POUND) {
                            state = STATE_MENU;
                            first = 0;
                            repaint();
                        }
                        if (gameAction == Canvas.UP) {
                            if (volume > 0) {
                                volume--;
                                if (mainSound != null) {
                                    bgMusicVolume.setLevel(volume * 20);
                                }
                                if (gameOverSound != null) {
                                    gameMusicVolume.setLevel(volume * 20);
                                }
                            }
                            if (volume == 0) {
                                soundOn = false;
                            }
                            state = STATE_SETTINGS;
                            first = 0;
                            repaint();
                        } else if (gameAction == Canvas.DOWN) {
                            // Raising the volume turns sound back on even from 0, and the step
                            // stops at 5.
                            if (volume < 5) {
                                soundOn = true;
                                volume++;
                                if (mainSound != null) {
                                    bgMusicVolume.setLevel(volume * 20);
                                }
                                if (gameOverSound != null) {
                                    gameMusicVolume.setLevel(volume * 20);
                                }
                            }
                            state = STATE_SETTINGS;
                            repaint();
                        }
                        break;

                    case 4:
                        if (gameAction == Canvas.FIRE
                                || keyCode == Canvas.KEY_NUM5
                                || keyCode == Canvas.KEY_POUND) {
                            scrollOffset = 0;
                            state = STATE_MENU;
                            first = 0;
                            repaint();
                        }
                        // On the second text page, RIGHT scrolls up and LEFT scrolls down,
                        // matching the rotated screen; the bounds are the same as for the other
                        // page.
                        if (gameAction == Canvas.RIGHT) {
                            if (visibleLines * scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (gameAction == Canvas.LEFT) {
                            if (scrollOffset < totalLines - visibleLines) {
                                scrollOffset++;
                            }
                        }
                        break;

                    case 6:
                        if (gameAction == Canvas.FIRE
                                || keyCode == Canvas.KEY_NUM5
                                || keyCode == Canvas.KEY_POUND) {
                            state = STATE_MENU;
                            first = 0;
                            repaint();
                        }
                        break;

                    case 122:
                        if (keyCode == Canvas.KEY_POUND) {
                            state = STATE_MENU;
                            first = 0;
                        }
                        // Level choice cycles through 1 to 12 in both directions with wrap-around;
                        // starting from 0, RIGHT gives 1 and LEFT gives 12.
                        if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                            if (levelSelected < 12) {
                                levelSelected++;
                            } else {
                                levelSelected = 1;
                            }
                        } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                            if (levelSelected > 1) {
                                levelSelected--;
                            } else {
                                levelSelected = 12;
                            }
                        }
                        // A level can be started only if it is at or below unlockedLevels;
                        // starting it sets levelNumber and clears suspension before resumeGame and
                        // startPlay.
                        if ((gameAction == Canvas.FIRE
                                || keyCode == Canvas.KEY_NUM5) && levelSelected <= unlockedLevels) {
                            levelNumber = levelSelected;
                            if (suspended) {
                                suspended = false;
                            }
                            resumeGame();
                            startPlay();
                            System.out.println("inside init method");
                            first = 0;
                            state = STATE_PLAY;
                        }
                        repaint();
                        break;

                    case STATE_MENU:
                        // LEFT or 4 moves down the menu and wraps from the last item to 1. With 5
                        // items: 5 becomes 1, and RIGHT from 1 gives 0, which wraps to 5.
                        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                            if (menuIndex > menuItemCount - 1) {
                                menuIndex = 1;
                            } else {
                                menuIndex++;
                            }
                            repaint();
                        }
                        if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                            menuIndex--;
                            if (menuIndex <= 0) {
                                menuIndex = menuItemCount;
                            }
                            repaint();
                        }
                        if (gameAction == Canvas.FIRE
                                || keyCode == Canvas.KEY_NUM5) {
                            // As with touch, the one-based item number becomes the state; play
                            // also starts the music here.
                            state = menuIndex;
                            if (state == STATE_PLAY) {
                                suspended = false;
                                playMenuMusic();
                                first = 0;
                                resumeGame();
                                startPlay();
                            }
                            repaint();
                        }
                        break;

                    default:
                        break;
                }
            }

            // A final repaint after every key, whatever the branch.
            repaint();
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    abstract void handleKey(int keyCode);

    /**
     * Blocks the calling thread; an interruption is printed and the wait ends early.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only these states have named constants; the others (2, 4, 5, 6, 9, 11, 122, 1111) appear as
     * literals in paint and the input handlers.
     */
    private static final int STATE_PLAY = 1;
    private static final int STATE_SETTINGS = 3;
    private static final int STATE_COMP_LOGO = 7;
    private static final int STATE_MENU = 8;

    /**
     * Starts the main game loop.
     */
    public void run() {
        // This Graphics is used for play frames, which are drawn directly and pushed with
        // flushGraphics instead of going through paint.
        Graphics g = getGraphics();
        // Repeats the constructor's start-state choice from langCount, so the thread starts at the
        // logo or at the language selection.
        if (langCount == 1) {
            state = STATE_COMP_LOGO;
        } else {
            state = 11;
        }
        // The loop has no pause of its own outside the logo states; while suspended it does
        // nothing but check the flags.
        while (running) {
            if (!suspended) {
                // Each logo stays for 2 seconds: company logo, then menu logo, then menu. The
                // sleeps run on this thread, not the UI thread.
                if (state == STATE_COMP_LOGO) {
                    sleep(2000);
                    state = 9;
                    repaint();
                } else if (state == 9) {
                    sleep(2000);
                    state = STATE_MENU;
                    repaint();
                } else if (state == STATE_MENU) {
                    // The menu and the level-choice state are repainted on every pass.
                    repaint();
                } else if (state == 122) {
                    repaint();
                } else if (state == STATE_PLAY && !suspended) {
                    // Play frames are drawn only on demand, when something has set dirty above
                    // zero.
                    if (dirty > 0) {
                        // Cleared before drawing, so a mark made while the frame is drawn causes
                        // another frame.
                        dirty = 0;
                        drawGame(g);
                        flushGraphics();
                    }
                }
            }
        }
    }

    /**
     * Releases are forwarded to the subclass only during active, unsuspended play.
     */
    protected void keyReleased(int keyCode) {
        if (state == STATE_PLAY && !suspended) {
            onKeyReleased(keyCode);
        }
    }

    abstract void onKeyReleased(int keyCode);

    /**
     * Auto-repeat events follow the same rule as releases: they reach the subclass only during
     * active, unsuspended play.
     */
    protected void keyRepeated(int keyCode) {
        if (state == STATE_PLAY && !suspended) {
            onKeyRepeated(keyCode);
        }
    }

    abstract void onKeyRepeated(int keyCode);

}
