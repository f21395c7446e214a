/*
 * Starts one headless MicroEmulator phone with a resizable 240 by 320 screen, takes the EMidlet it
 * runs and the LionRunCanvas it shows, and shares both through static fields for every test. Tests
 * drive the game by calling keyPressed, pointerPressed and hideNotify on the display's serial
 * event thread through onPhone. Tests check results in the canvas's public fields and, through
 * reflection, in private fields of GameScreen and LionRunCanvas. The game thread changes state on
 * its own time, so waitFor polls a condition for up to 30 seconds before failing. Order matters:
 * the first test depends on the phone having just started, and each later test starts from the
 * menu the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game in MicroEmulator's headless phone, one phone for all tests; they run in name order
 * (Exit, which ends the MIDlet, last) and each one leaves the game on the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LionRunTest {
    /**
     * Arrow and fire keys are the negative codes passed straight to keyPressed; the digit, star
     * and pound keys use their characters' own codes, so KEY_4 is 52.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static final int KEY_4 = '4', KEY_5 = '5', KEY_6 = '6', KEY_7 = '7', STAR = '*', POUND = '#';
    /**
     * These are the values that canvas.state takes for the screens the tests visit.
     */
    private static final int LANGUAGES = 11, LOGO = 7, MENU_LOGO = 9, MENU = 8;
    /**
     * These double as menuIndex values in select, so PLAY through ABOUT name both a menu item and
     * the screen it opens, and EXIT names only an item.
     */
    private static final int PLAY = 1, HELP = 2, SETTINGS = 3, ABOUT = 4, EXIT = 5;

    private static EMidlet midlet;
    private static LionRunCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The system class loader setting puts the MIDlet's classes in the test's loader, which
        // the casts to EMidlet and LionRunCanvas below rely on.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "EMidlet"});
        midlet = (EMidlet) MIDletBridge.getCurrentMIDlet();
        // The display has no current screen until the MIDlet sets its canvas, so the lookup waits
        // instead of reading null.
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() != null);
        canvas = (LionRunCanvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Leaves whatever screen a failed test left, so that one broken job fails one test. */
    @Before
    public void backToMenu() throws Exception {
        // Only the play, help, settings and about screens need leaving; the language, logo and
        // menu screens are left alone.
        if (canvas.state >= PLAY && canvas.state <= ABOUT) {
            // On the resume screen, * resumes first, and only then does # reach the menu.
            if (booleanField(canvas, "interrupted")) {
                press(STAR);
            }
            press(POUND);
        }
    }

    @Test
    public void test01StartShowsLanguagesThenLogosThenMenu() throws Exception {
        assertEquals(LANGUAGES, canvas.state);
        press(FIRE);
        assertEquals(LOGO, canvas.state);
        assertEquals("Play", GameScreen.texts[1]);
        // The logos advance on their own, so the test polls rather than pressing keys.
        waitFor("the menu logo", () -> canvas.state == MENU_LOGO);
        waitFor("the menu", () -> canvas.state == MENU);
    }

    @Test
    public void test02LanguageChosenByKeysOrTouch() throws Exception {
        canvas.state = LANGUAGES; // the phone shows it only at the start
        // from English: right wraps to the last, left wraps to the first, then one on to German
        press(RIGHT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        // GameScreen.texts is static, so it shows which language file was loaded last.
        assertEquals("Spielen", GameScreen.texts[1]);
        waitFor("the menu", () -> canvas.state == MENU);

        // with five language files, the empty sixth row takes no touch and the keys wrap within five
        LionRunCanvas five = newCanvasWithout("/lan/lang.pt");
        // With five rows, y 150 falls in the sixth row, so this touch changes nothing.
        five.pointerPressed(35, 150);
        // Five steps through five wrapping entries come back to the start, so FIRE picks English
        // again and texts[1] reads Play.
        for (int i = 0; i < 5; i++) {
            five.keyPressed(LEFT);
        }
        five.keyPressed(FIRE);
        assertEquals("Play", GameScreen.texts[1]);

        canvas.state = LANGUAGES;
        touch(185, 150); // the first row, English
        assertEquals(LOGO, canvas.state);
        assertEquals("Play", GameScreen.texts[1]);
        waitFor("the menu", () -> canvas.state == MENU);
    }

    @Test
    public void test03MenuMovesWrapsAndOpens() throws Exception {
        // menuItemCount is set once the menu is drawn, and keys pressed before then could be lost.
        waitFor("the menu drawn", () -> intField(canvas, "menuItemCount") == 5);
        select(PLAY);
        // LEFT and 4 step forward and RIGHT steps back, wrapping between 1 and 5; here 1 goes to 5
        // by RIGHT, back to 1 by LEFT, then to 2 by 4.
        press(RIGHT);
        assertEquals(5, canvas.menuIndex);
        press(LEFT);
        assertEquals(1, canvas.menuIndex);
        press(KEY_4);
        assertEquals(2, canvas.menuIndex);
        press(FIRE);
        assertEquals(HELP, canvas.state);
        // FIRE returns from help with index 2; then 6 goes back to 1, 4 forward to 2, 4 to 3, and
        // 5 opens item 3, Settings.
        press(FIRE);
        press(KEY_6);
        press(KEY_4);
        press(KEY_4);
        press(KEY_5);
        assertEquals(SETTINGS, canvas.state);
        press(POUND);
        assertEquals(MENU, canvas.state);
        // The point (65, 50) lies on the About item of the menu.
        touch(65, 50); // About
        assertEquals(ABOUT, canvas.state);
        press(FIRE);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test04RunCountsJumpsAndEndsOnAnObstacle() throws Exception {
        startRun();
        // canvas.first becomes 1 once the run's music has been started.
        waitFor("the run's music", () -> canvas.first == 1);
        assertEquals("the track the key loaded stops for the one the paint loads", 1, playing());
        waitFor("the score to count", () -> canvas.counter > 3);
        // The ground line is taken before the jump, so the landing check can ask for the same y
        // exactly.
        int ground = canvas.sprite.getY();
        press(FIRE);
        waitFor("the jump", () -> canvas.sprite.getY() < ground);
        waitFor("the landing", () -> canvas.sprite.getY() == ground && !canvas.jumping);
        endRun();
        // Ten game-over frames mean the screen has settled, so a counter that still rose would
        // fail assertFrozen.
        waitFor("the game-over screen", () -> intField(canvas, "deathFrames") >= 10);
        assertFrozen();
        press(POUND);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test05BoostRaisesTheScoreFasterThenEmptiesTheBar() throws Exception {
        startRun();
        waitFor("the score to count", () -> canvas.counter > 1);
        press(KEY_6);
        assertFalse("no boost while the bar is not full", canvas.boostActive);
        // A charge of 80 is enough for 6 to start the boost, as the next assert confirms.
        canvas.boostCharge = 80;
        int start = canvas.counter;
        press(KEY_6);
        assertTrue(canvas.boostActive);
        waitFor("the end of the boost", () -> !canvas.boostActive);
        assertTrue("40 frames at 4 points", canvas.counter - start >= 160);
        assertEquals(0, canvas.boostCharge);
        waitFor("the lion to blink", () -> !canvas.sprite.isVisible() && !canvas.gameOver);
        press(POUND);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test06BestScoreIsKeptAndReadBack() throws Exception {
        // Deleting the store means a fresh canvas finds nothing and must fall back to 0.
        RecordStore.deleteRecordStore("BestScore");
        assertEquals("a first start has no best score", 0, newCanvas().bestScore);

        // With a best score of 1, any run that counts past 1 must be saved.
        canvas.bestScore = 1; // a best score lower than the run's
        startRun();
        endRun();
        // The counter stops at game over, so it equals the score just written.
        int higher = canvas.counter;
        assertTrue(higher > 1);
        assertEquals(String.valueOf(higher), storedBestScore());

        // After game over, 5 starts a new run that keeps the same canvas and its bestScore field.
        press(KEY_5);
        canvas.bestScore = higher + 1000; // a best score higher than the run's
        endRun();
        // The write stores the canvas's bestScore rather than this run's counter, so the record
        // reads higher + 1000 even though the run scored less.
        assertEquals("a lower score does not replace the best", String.valueOf(higher + 1000), storedBestScore());
        assertEquals(higher + 1000, newCanvas().bestScore);
        press(POUND);
    }

    @Test
    public void test07AfterARunFiveRunsAgainAndPoundGoesToTheMenu() throws Exception {
        startRun();
        endRun();
        int ended = canvas.counter;
        // A restarted run resets the counter, so it falls below the last run's final score.
        press(KEY_5);
        assertFalse(canvas.gameOver);
        assertTrue(canvas.counter < ended);
        waitFor("the new run to count", () -> canvas.counter > 3);
        endRun();
        press(POUND);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test08StarPausesAndResumes() throws Exception {
        startRun();
        waitFor("the score to count", () -> canvas.counter > 1);
        press(STAR);
        assertTrue(canvas.suspended);
        assertFrozen();
        press(STAR);
        int paused = canvas.counter;
        waitFor("the score to count again", () -> canvas.counter > paused);
        // This third * pauses again, so that # leaves from a paused run.
        press(STAR);
        press(POUND);
        assertEquals(MENU, canvas.state);
        startRun();
        press(STAR);
        assertTrue("the next run pauses at the first *", canvas.suspended);
        press(POUND);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test09InterruptionSuspendsUntilStar() throws Exception {
        startRun();
        waitFor("the score to count", () -> canvas.counter > 1);
        // The call goes through the event thread, as the phone would call it when another screen
        // covers the canvas.
        onPhone(canvas::hideNotify);
        assertTrue(canvas.suspended);
        assertTrue("the resume screen", booleanField(canvas, "interrupted"));
        assertFrozen();
        // A single * both closes the resume screen and restarts the counting.
        press(STAR);
        assertFalse(canvas.suspended);
        int suspended = canvas.counter;
        waitFor("the score to count again", () -> canvas.counter > suspended);
        press(POUND);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test10HelpScrollsWithinItsLines() throws Exception {
        select(HELP);
        press(FIRE);
        assertEquals(HELP, canvas.state);
        waitFor("the help text wrapped", () -> intField(canvas, "totalLines") > intField(canvas, "visibleLines"));
        // The largest offset shows the last lines at the bottom; for example, 12 lines with 8
        // visible give 4.
        int last = intField(canvas, "totalLines") - intField(canvas, "visibleLines");
        // The three extra presses check that the offset stops at the last line instead of passing
        // it.
        for (int i = 0; i < last + 3; i++) {
            press(DOWN);
        }
        assertEquals(last, intField(canvas, "scrollOffset"));
        for (int i = 0; i < last + 3; i++) {
            press(UP);
        }
        assertEquals(0, intField(canvas, "scrollOffset"));
        // Leaving with the offset at 1 checks that the next text screen resets it to 0.
        press(DOWN);
        press(FIRE);
        assertEquals(MENU, canvas.state);
        assertEquals("the next text screen starts at its top", 0, intField(canvas, "scrollOffset"));
    }

    @Test
    public void test11SettingsVolumeWithinZeroToFive() throws Exception {
        select(SETTINGS);
        press(FIRE);
        // Six presses are one more than the 0 to 5 range, so the volume must stop at 0, and 0
        // turns the music off.
        for (int i = 0; i < 6; i++) {
            press(UP);
        }
        assertEquals(0, intField(canvas, "volume"));
        assertFalse("music off", booleanField(canvas, "soundOn"));
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(5, intField(canvas, "volume"));
        assertTrue(booleanField(canvas, "soundOn"));
        press(POUND);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test12AboutScrollsWithinItsLines() throws Exception {
        // The About slot gets texts[10], a text the test expects to need scrolling, and finally
        // restores it even if an assert fails.
        String about = GameScreen.texts[11];
        GameScreen.texts[11] = GameScreen.texts[10];
        try {
            select(ABOUT);
            press(FIRE);
            waitFor("the text wrapped", () -> intField(canvas, "totalLines") > intField(canvas, "visibleLines"));
            int last = intField(canvas, "totalLines") - intField(canvas, "visibleLines");
            // On About, RIGHT scrolls up and LEFT scrolls down; at the top, RIGHT leaves the
            // offset at 0.
            press(RIGHT);
            assertEquals(0, intField(canvas, "scrollOffset"));
            for (int i = 0; i < last + 3; i++) {
                press(LEFT);
            }
            assertEquals(last, intField(canvas, "scrollOffset"));
            // Exactly `last` presses lead back from the bottom to the top.
            for (int i = 0; i < last; i++) {
                press(RIGHT);
            }
            assertEquals(0, intField(canvas, "scrollOffset"));
        } finally {
            GameScreen.texts[11] = about;
        }
        press(FIRE);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test13KeysWithoutMeaningChangeNothing() throws Exception {
        // The index is kept to show that 7 neither moves the menu nor opens anything.
        int index = canvas.menuIndex;
        press(KEY_7);
        assertEquals(MENU, canvas.state);
        assertEquals(index, canvas.menuIndex);
        startRun();
        waitFor("the score to count", () -> canvas.counter > 1);
        press(KEY_7);
        assertFalse(canvas.jumping || canvas.boostActive || canvas.suspended);
        press(POUND);
        assertEquals(MENU, canvas.state);
    }

    @Test
    public void test14WrapBreaksLongWordsAndAtAmpersands() throws Exception {
        // wrapLines is private and static, so it is made accessible and invoked with a null
        // target.
        Method wrap = GameScreen.class.getDeclaredMethod("wrapLines", Font.class, String.class, int.class);
        wrap.setAccessible(true);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        String word = "Supercalifragilisticexpialidocious";
        // A width of a third of the word's width forces at least three pieces.
        int width = font.stringWidth(word) / 3;
        String[] lines = (String[]) wrap.invoke(null, font, word, width);
        assertTrue(lines.length > 2);
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            // Every line except the last ends in a hyphen; stripping those hyphens must give the
            // word back unchanged.
            assertEquals(i < lines.length - 1, lines[i].endsWith("-"));
            joined.append(i < lines.length - 1 ? lines[i].substring(0, lines[i].length() - 1) : lines[i]);
        }
        assertEquals(word, joined.toString());

        // A width of 300 would fit the whole string, so the break can only come from the '&'.
        lines = (String[]) wrap.invoke(null, font, "Lion Run&Version 1.0", 300);
        assertEquals(2, lines.length);
        assertEquals("Lion Run", lines[0]);
        assertEquals("Version 1.0", lines[1]);
    }

    @Test
    public void test15ExitEndsTheMidlet() throws Exception {
        select(EXIT);
        press(FIRE);
        // When the MIDlet ends, MicroEmulator's current MIDlet changes.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(booleanField(canvas, "running"));
        // The game loop has stopped once no thread has GameScreen.run on its stack.
        waitFor("the game's thread to stop", () -> !running("GameScreen", "run"));
        assertNotSame(canvas, Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    }

    // ---- helpers ----

    private static void select(int item) throws Exception {
        // Since LEFT steps forward with wrapping, five presses at most visit all five items; the
        // assert catches a menu that never reaches the item.
        for (int i = 0; i < 5 && canvas.menuIndex != item; i++) {
            press(LEFT);
        }
        assertEquals(item, canvas.menuIndex);
    }

    /** Runs an event on the phone's event thread, between its paints, as the phone delivers keys and touches. */
    private static void onPhone(Runnable event) throws Exception {
        // The latch lets the test thread wait until the queued event has actually run.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            event.run();
            done.countDown();
        });
        assertTrue("the phone took the event", done.await(30, TimeUnit.SECONDS));
    }

    private static void press(int key) throws Exception {
        onPhone(() -> canvas.keyPressed(key));
    }

    private static void touch(int x, int y) throws Exception {
        onPhone(() -> canvas.pointerPressed(x, y));
    }

    private static void startRun() throws Exception {
        assertEquals(MENU, canvas.state);
        select(PLAY);
        press(FIRE);
        assertEquals(PLAY, canvas.state);
    }

    private static void endRun() throws Exception {
        waitFor("the run to end on an obstacle or water", () -> canvas.gameOver);
        // gameOver is set just before the game writes "BestScore", which shares one open flag with any other opener
        waitFor("the best score to be written", () -> !running("LionRunCanvas", "saveBestScore"));
    }

    private static void assertFrozen() throws Exception {
        int score = canvas.counter;
        Thread.sleep(400);
        assertEquals(score, canvas.counter);
    }

    /** Builds a second canvas the way EMidlet does and stops its thread. */
    private static LionRunCanvas newCanvas() throws Exception {
        LionRunCanvas other = new LionRunCanvas(midlet);
        field(GameScreen.class, "running").setBoolean(other, false);
        return other;
    }

    private static LionRunCanvas newCanvasWithout(String resource) throws Exception {
        // Hiding the file by renaming it works only when the resource is a plain file on disk;
        // finally renames it back even if the constructor throws.
        File file = new File(LionRunCanvas.class.getResource(resource).toURI());
        File hidden = new File(file.getPath() + ".hidden");
        assertTrue(file.renameTo(hidden));
        try {
            return newCanvas();
        } finally {
            assertTrue(hidden.renameTo(file));
        }
    }

    /** The players started and not stopped, of all that MicroEmulator made. */
    private static int playing() throws Exception {
        int playing = 0;
        // MIDletBridge keeps every player it has made in a private static list, which includes
        // stopped players.
        for (Object player : (List<?>) field(MIDletBridge.class, "players").get(null)) {
            if (((Player) player).getState() == Player.STARTED) {
                playing++;
            }
        }
        return playing;
    }

    private static String storedBestScore() throws Exception {
        // Passing false means a missing store throws instead of being created empty.
        RecordStore store = RecordStore.openRecordStore("BestScore", false);
        try {
            // The game keeps exactly one record, so the first record returned is the best score.
            assertEquals(1, store.getNumRecords());
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            // The record holds the score as decimal text, decoded here with the default charset.
            return new String(records.nextRecord());
        } finally {
            store.closeRecordStore();
        }
    }

    private static boolean running(String className, String method) {
        // Class names are compared without a package, so this matches classes in the default
        // package.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(className) && frame.getMethodName().equals(method)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // a private field of GameScreen, or of LionRunCanvas where GameScreen has none
    private static int intField(GameScreen screen, String name) {
        try {
            try {
                // The NoSuchFieldException fallback covers fields declared only on the subclass,
                // LionRunCanvas.
                return field(GameScreen.class, name).getInt(screen);
            } catch (NoSuchFieldException e) {
                return field(LionRunCanvas.class, name).getInt(screen);
            }
        } catch (Exception e) {
            // Wrapping the checked exception lets this run inside BooleanSupplier lambdas, which
            // cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static boolean booleanField(GameScreen screen, String name) throws Exception {
        return field(GameScreen.class, name).getBoolean(screen);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // The 30-second deadline matches onPhone's wait, and polling every 5 ms keeps the test
        // thread from spinning.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }
}
