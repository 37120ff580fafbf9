/*
 * Walks the screens around play with the Phone helper: the language list and its stored choice, a
 * language preset in the descriptor, the sound prompt, loading and splash, the main menu and exit,
 * options, help, about, the popup item and the star key. Screens are checked by number through
 * screenState[0] (2 language, 16 sound prompt, 4 loading, 10 menu, 8 exit confirmation, 12
 * options, 11 help, 17 about) and the menu cursor through screenState[16]. Every test starts the
 * MIDlet with a fresh record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The screens around the game: language, sound prompt, loading, splash, menu, options, help, exit. */
public class MenuTest {

    @Test
    public void theLanguageChoiceIsStoredAndPreselectedAtTheNextStart() throws Exception {
        Phone.start(true);
        Phone.waitScreen(2);
        // up from the first wraps to the last: Deutsch
        Phone.press(Phone.action(Canvas.UP));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(16);
        assertEquals("de", ((Localization) Phone.get("text")).getLanguage());
        // Byte 20 of saveData holds the chosen language's index, 1 for Deutsch; the record store
        // under Phone.HOME keeps it.
        assertEquals(1, ((byte[]) Phone.get("saveData"))[20]);
        // Starting with false keeps the record store, so the list opens with index 1 preselected.
        Phone.start(false);
        Phone.waitScreen(2);
        assertEquals(1, Phone.ints("screenState")[16]);
        // Down from index 1 wrapping to 0 shows the list has two entries.
        Phone.press(Phone.action(Canvas.DOWN));
        assertEquals("down wraps to the first", 0, Phone.ints("screenState")[16]);
    }

    @Test
    public void aPresetLanguageSkipsTheListAndLoadsItsTexts() throws Exception {
        File jad = new File("target/preset.jad");
        // Copies the descriptor and appends a default-language property naming de.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get("AppMain.jad")), "UTF-8")
                + "NAMCO-DEFAULT-LANGUAGE: de\n").getBytes("UTF-8"));
        Phone.start(true, jad.getPath());
        // With the property set, the list is skipped and the first screen reached is the sound
        // prompt.
        Phone.waitScreen(16);
        assertEquals("de", ((Localization) Phone.get("text")).getLanguage());
    }

    @Test
    public void theSoundPromptSetsSoundAndLoadingReachesSplashAndMenu() throws Exception {
        Phone.start(true);
        Phone.waitScreen(2);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(16);
        // The right soft key answers no, so options[1] becomes 1 (off); the left soft key gives 0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(4);
        assertEquals("sound off", 1, Phone.ints("options")[1]);
        assertEquals(16, ((int[][]) Phone.get("levelInfo")).length);
        Image[] images = (Image[]) Phone.get("images");
        Phone.waitFor("splash images", () -> images[6] != null);
        // the left soft key leaves the splash before its 31 frames
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(10);
        // screenState[2] counts the splash frames shown so far.
        assertTrue(Phone.ints("screenState")[2] < 31);
        assertNotNull("title", images[46]);
        Phone.toMenu(true);
        assertEquals("sound on", 0, Phone.ints("options")[1]);
    }

    @Test
    public void theMenuWrapsAndExitEndsTheMidlet() throws Exception {
        Phone.toMenu(false);
        Phone.press(Phone.action(Canvas.UP));
        // The menu has six items, 0 to 5, and wraps both ways.
        assertEquals("up from the first goes to the sixth item", 5, Phone.ints("screenState")[16]);
        Phone.press(Phone.action(Canvas.DOWN));
        assertEquals(0, Phone.ints("screenState")[16]);
        // Right soft opens exit confirmation; right soft there returns to the menu, left soft goes
        // to screen 7, after which the bridge no longer holds a context for the MIDlet.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(8);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(7);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null);
    }

    @Test
    public void optionsKeepOrRestoreTheSoundSetting() throws Exception {
        Phone.toMenu(true);
        select(2);
        Phone.waitScreen(12);
        // Left or right flips the sound setting; the right soft key cancels and restores the value
        // held on entry, the left soft key keeps the new one.
        Phone.press(Phone.action(Canvas.LEFT));
        assertEquals(1, Phone.ints("options")[1]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(10);
        assertEquals("cancel restores", 0, Phone.ints("options")[1]);
        select(2);
        Phone.waitScreen(12);
        Phone.press(Phone.action(Canvas.RIGHT));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(10);
        assertEquals("accept keeps", 1, Phone.ints("options")[1]);
    }

    @Test
    public void helpScrollsAndAboutShowsItsPage() throws Exception {
        Phone.toMenu(false);
        select(3);
        Phone.waitScreen(11);
        // A positive listScrollMax means the help text is taller than the screen, so holding down
        // raises listScroll and a press of up lowers it.
        assertTrue("help is longer than the screen", Phone.i("listScrollMax") > 0);
        Phone.hold(Phone.action(Canvas.DOWN), 600);
        int scrolled = Phone.i("listScroll");
        assertTrue(scrolled > 0);
        Phone.press(Phone.action(Canvas.UP));
        assertTrue(Phone.i("listScroll") < scrolled);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(10);
        select(4);
        Phone.waitScreen(17);
        // About shows the second page of the loaded texts: listItems is the very pageLines[1]
        // array.
        assertEquals(((Localization) Phone.get("text")).pageLines[1], Phone.get("listItems"));
    }

    @Test
    public void theSixthItemShowsThePopupAndItsBackKeyReturns() throws Exception {
        Phone.toMenu(false);
        // The sixth label comes from the popup label property, not from the game's texts.
        assertEquals("MORE", ((String[]) Phone.get("menuItems"))[5]);
        select(5);
        Phone.waitFor("the popup", () -> Display.getDisplay(Phone.midlet).getCurrent() instanceof Popup);
        Popup popup = (Popup) Display.getDisplay(Phone.midlet).getCurrent();
        // the headless runner reports a platform request as a message
        StringBuffer messages = new StringBuffer();
        Message.addListener((level, title, text, throwable) -> messages.append(text));
        // Here the left soft key is the popup's accept key, so its platform request for the
        // Popup-URL reaches the message listener; the right soft key is its back key.
        popup.keyPressed(Phone.LEFT_SOFT);
        Phone.waitFor("the link", () -> messages.indexOf("http://localhost/") >= 0);
        popup.keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor("the canvas", Phone::current);
    }

    @Test
    public void starTogglesSoundWhereTheScreenAllowsIt() throws Exception {
        Phone.toMenu(true);
        // On the menu the star key flips options[1] between 0 and 1.
        Phone.press(Canvas.KEY_STAR);
        assertEquals(1, Phone.ints("options")[1]);
        Phone.press(Canvas.KEY_STAR);
        assertEquals(0, Phone.ints("options")[1]);
        select(3);
        Phone.waitScreen(11);
        Phone.press(Canvas.KEY_STAR);
        assertEquals("help ignores it", 0, Phone.ints("options")[1]);
    }

    /** Moves down from the first menu item to item and selects it. */
    static void select(int item) throws Exception {
        // Expects the menu with the cursor at or above item, which must be 0 to 5, since only
        // downward steps are taken.
        while (Phone.ints("screenState")[16] != item) {
            Phone.press(Phone.action(Canvas.DOWN));
        }
        Phone.press(Phone.action(Canvas.FIRE));
    }
}
