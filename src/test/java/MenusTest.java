/*
 * Drives the game's front end through Phone, which starts the MIDlet without a window and feeds it
 * key presses, then checks the canvas's public fields after each step. Each test starts from a
 * fresh launch with Phone.start or toMainMenu. It moves between screens by waiting on
 * world.screenState numbers, so a step that never reaches the expected state fails and reports the
 * state it saw. Some tests set menuSel directly to jump to an entry instead of pressing DOWN. The
 * persistence tests call exitTo(3) and then restart with start(true), which keeps the record
 * files. The sound tests read the pool's private current player by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The front end: start, languages, the main menu and its screens, options, sound. */
public class MenusTest {

    @Test
    public void startShowsLoadingLogoLanguagesSoundTitleAndMenu() throws Exception {
        // Starting with false deletes the emulator's record directory first, so the run begins
        // with no saved options or scores.
        Phone phone = Phone.start(false);
        // Read right after start returns, before any wait: the world is in state 1 at once, and
        // waitFor then has to see states 2 and 3 in order, each within 20 s.
        assertEquals(1, phone.canvas.world.screenState);
        phone.waitFor(2);
        phone.waitFor(3);
        // the language list: five rows, the cursor wraps
        phone.press(Canvas.UP);
        // UP from row 0 wraps to row 4, the last of the five. DOWN then wraps back to row 0, so
        // FIRE picks the first language.
        assertEquals(4, phone.canvas.row);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitFor(4);
        // State 4 asks about sound, and the right soft key answers no, which is why soundOn is 0
        // once the main menu (state 6) shows. FIRE leaves state 5 in between.
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(5);
        phone.press(Canvas.FIRE);
        phone.waitFor(6);
        assertEquals(0, phone.canvas.soundOn);
    }

    @Test
    public void aLanguageChangesTheMenusLabelsAndLevelNames() throws Exception {
        Phone phone = Phone.start(false);
        phone.waitFor(3);
        // One DOWN selects row 1 of the language list. Picking it sets languageCode to 90, and
        // strings loaded afterwards come from that language.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitFor(4);
        assertEquals(90, MainCanvas.languageCode);
        // leftSoftLabel holds a string index, and loadString resolves it in the chosen language.
        // Entry 23 comes back exactly as stored, including its ^ and its trailing space.
        assertEquals("OUI", phone.canvas.loadString(MainCanvas.leftSoftLabel));
        assertEquals("JOUER", phone.canvas.loadString(0));
        assertEquals("DÉFENDRE LES CELLULES", phone.canvas.loadString(33));
        assertEquals("EFFACER LES^MEILLEURS SCORES ", phone.canvas.loadString(23));
    }

    @Test
    public void everyMenuEntryOpensItsScreenAndBackReturns() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        // screens[i] is the state that main-menu entry i + 1 opens: entry 1 opens 8, entry 2 opens
        // 9 (options), entry 3 opens 7, entry 4 opens 10 and entry 5 opens 11.
        int[] screens = {8, 9, 7, 10, 11};
        for (int entry = 1; entry <= 5; entry++) {
            phone.press(Canvas.DOWN);
            // The cursor starts on entry 0 and each DOWN moves it one place, so menuSel must equal
            // the loop's entry.
            assertEquals(entry, phone.canvas.menuSel);
            phone.press(Canvas.FIRE);
            phone.waitFor(screens[entry - 1]);
            phone.pressKey(Phone.RIGHT_SOFT);
            if (entry == 2) {
                // the options menu takes back with the right soft key too
                phone.waitFor(6);
                // After options the selection is not asserted. Setting menuSel back to entry makes
                // the next DOWN land on entry + 1.
                phone.canvas.menuSel = entry;
                continue;
            }
            phone.waitFor(6);
            // Going back from the other screens keeps selected the entry that opened them.
            assertEquals(entry, phone.canvas.menuSel);
        }
        // A sixth DOWN reaches entry 6, which opens state 12, the exit question. Its right soft
        // key returns to the menu with 6 still selected.
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitFor(12);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(6);
        assertEquals(6, phone.canvas.menuSel);
    }

    @Test
    public void textScreensScrollAndAboutShowsTheVersion() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        // menuSel 4 opens the scrolling text screen (state 10), where row follows the scroll: two
        // DOWN presses give 2 and one UP gives 1.
        phone.canvas.menuSel = 4;
        phone.press(Canvas.FIRE);
        phone.waitFor(10);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        assertEquals(2, phone.canvas.row);
        phone.press(Canvas.UP);
        assertEquals(1, phone.canvas.row);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(6);
        // Back on the menu with entry 4 still selected, one DOWN and FIRE open entry 5, the about
        // screen (state 11).
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitFor(11);
        // "VERSION #" is drawn as "VERSION 1.0.0": a glyph a character, 8 pixels apart
        assertEquals("1.0.0", phone.midlet.getAppProperty("MIDlet-Version"));
        // Scans pixel row 42 for the text colour 0xE6E6E6 and keeps the leftmost and rightmost lit
        // x. The start values 240 and 0 lie outside any hit, so the first lit pixel replaces both.
        int[] screen = phone.screen();
        int left = 240;
        int right = 0;
        for (int x = 0; x < 240; x++) {
            if (screen[42 * 240 + x] == 0xE6E6E6) {
                left = Math.min(left, x);
                right = x;
            }
        }
        // "VERSION 1.0.0" has 13 characters, so the first to the last lit column must span 13 * 8
        // - 1 = 103 pixels.
        assertEquals("VERSION 1.0.0".length() * 8 - 1, right - left + 1);
    }

    @Test
    public void optionsToggleAndHintsPersistAcrossARestart() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        // In options (state 9), FIRE on row 0 flips soundOn from 0 to 1 and back. Row 1 flips
        // hintsOn, which starts at 1.
        phone.canvas.menuSel = 2;
        phone.press(Canvas.FIRE);
        phone.waitFor(9);
        phone.press(Canvas.FIRE);
        assertEquals(1, phone.canvas.soundOn);
        phone.press(Canvas.FIRE);
        assertEquals(0, phone.canvas.soundOn);
        assertEquals(1, phone.canvas.hintsOn);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        assertEquals(0, phone.canvas.hintsOn);
        // exitTo(3) ends this run, and start(true) keeps the record directory. hintsOn being 0 in
        // the new run's state 2 therefore shows the option was saved.
        phone.canvas.exitTo(3);

        Phone again = Phone.start(true);
        again.waitFor(2);
        assertEquals(0, again.canvas.hintsOn);
    }

    @Test
    public void resetScoresAsksThenZeroesAndSavesThem() throws Exception {
        // Builds a score record by hand in the static write buffer: int -1, byte 2, then the five
        // ints 100 to 500, 25 bytes in all. The later read starts at offset 5, just past the int
        // and the byte, so it lands on the five scores.
        BaseCanvas.writeBuffer = new byte[64];
        BaseCanvas.writePos = 0;
        BaseCanvas.writeInt(-1);
        BaseCanvas.writeByte(2);
        for (int i = 0; i < 5; i++) {
            BaseCanvas.writeInt(100 * (i + 1));
        }
        // The record goes to slot 0 only after start(false) has wiped the old files, and the
        // restart with true then loads it: highScores[2] is 300.
        Phone phone = Phone.start(false);
        BaseCanvas.writeRecord(0, BaseCanvas.writeBuffer);
        phone.canvas.exitTo(3);
        phone = Phone.start(true);
        phone.waitFor(3);
        assertEquals(300, phone.canvas.world.highScores[2]);
        // FIRE picks the first language, the right soft key says no to sound, and FIRE leaves the
        // title for the main menu.
        phone.press(Canvas.FIRE);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.press(Canvas.FIRE);
        phone.waitFor(6);
        phone.canvas.menuSel = 2;
        phone.press(Canvas.FIRE);
        phone.waitFor(9);
        // Row 2 of options asks first (state 15). The left soft key confirms and lands on state 8.
        phone.canvas.menuSel = 2;
        phone.press(Canvas.FIRE);
        phone.waitFor(15);
        phone.pressKey(Phone.LEFT_SOFT);
        phone.waitFor(8);
        // Rereads slot 0 from storage. With readPos at 5, each of the five saved scores must now
        // be 0.
        BaseCanvas.recordData = BaseCanvas.readRecord(0);
        BaseCanvas.readPos = 5;
        for (int i = 0; i < 5; i++) {
            assertEquals(0, BaseCanvas.readInt());
        }
    }

    @Test
    public void highScoresShowFiveLevelsAndBackReturns() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitFor(8);
        int[] screen = phone.screen();
        // Counts runs of consecutive pixel rows that are lit both at x 20 and somewhere in x 176
        // to 223. A run is counted once, on its first row, so each text line adds 1 however tall
        // its glyphs are.
        int lines = 0;
        boolean inLine = false;
        // a row of a name (at x 20) that also holds its score (x 176-223)
        for (int y = 0; y < 290; y++) {
            boolean score = false;
            for (int x = 176; x < 224; x++) {
                score |= screen[y * 240 + x] == 0xE6E6E6;
            }
            boolean lit = screen[y * 240 + 20] == 0xE6E6E6 && score;
            if (lit && !inLine) {
                lines++;
            }
            inLine = lit;
        }
        assertEquals(5, lines);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(6);
        // Back returns with entry 1, the one that opened the high scores, still selected.
        assertEquals(1, phone.canvas.menuSel);
    }

    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        // The right soft key on the main menu goes straight to the exit question, state 12.
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(12);
        // a single short press: down and up within a frame
        phone.canvas.keyPressed(Phone.LEFT_SOFT);
        phone.canvas.keyReleased(Phone.LEFT_SOFT);
        // the host ends the MIDlet on its own thread
        Phone.waitUntil(() -> MIDletBridge.getMIDletContext(phone.midlet) == null);
        // waitUntil gives up after 10 s without failing, so this assert is what fails if the
        // MIDlet is still running.
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
    }

    @Test
    public void soundOnPlaysTheTitleTrackAndLeavingStopsIt() throws Exception {
        Phone phone = Phone.start(false);
        phone.waitFor(3);
        // FIRE picks the first language, and the left soft key answers yes to sound.
        phone.press(Canvas.FIRE);
        phone.pressKey(Phone.LEFT_SOFT);
        phone.waitFor(5);
        // The title's track can start after the state changes, so the pool is polled until it
        // holds a player.
        Phone.waitUntil(() -> currentPlayer(phone) != null);
        Player player = currentPlayer(phone);
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
        // menuState is 0 while the title shows, and it becomes -1 once the main menu is reached.
        assertEquals(0, phone.canvas.menuState);
        // after another track, the title asks for its track once and not again every frame
        phone.canvas.sound.play(7);
        Phone.waitUntil(() -> phone.canvas.menuState == 0);
        Thread.sleep(300);
        assertTrue(phone.canvas.sound.active);
        phone.press(Canvas.FIRE);
        phone.waitFor(6);
        // Leaving the title for the main menu leaves the pool without a player.
        assertNull(currentPlayer(phone));
        assertEquals(-1, phone.canvas.menuState);
    }

    @Test
    public void soundOffStartsNothing() throws Exception {
        Phone phone = Phone.start(false);
        phone.waitFor(3);
        phone.press(Canvas.FIRE);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(5);
        // With sound off, half a second on the title gives any track time to start, and none may.
        Thread.sleep(500);
        assertNull(currentPlayer(phone));
        assertFalse(phone.canvas.sound.active);
    }

    /**
     * Reads the private currentPlayer field of this canvas's pool. A missing field or denied
     * access becomes a test failure instead of a checked exception.
     */
    private static Player currentPlayer(Phone phone) {
        try {
            Field field = AudioPlayerPool.class.getDeclaredField("currentPlayer");
            field.setAccessible(true);
            return (Player) field.get(phone.canvas.audioPool);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
