/*
 * Checks Localization: a shipped language loads its own texts, other codes fall back to a shipped
 * or default language, and rewrap breaks, hyphenates and cuts lines to a pixel width measured with
 * the emulator's default font.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class LocalizationTest {

    private static Font font;

    /** Fonts need the emulator's device: one start serves every test here. */
    @BeforeClass
    public static void startTheEmulator() throws Exception {
        Phone.start(true);
        font = Font.getDefaultFont();
    }

    @Test
    public void aShippedLanguageGivesItsOwnTexts() {
        // "de" has texts of its own, so each field holds the German entry.
        Localization text = new Localization("de");
        assertEquals("de", text.getLanguage());
        assertEquals("HILFE", text.menuHelp);
        assertEquals("Ton an?", text.soundPromptLines[0]);
        // stageLabel is kept as bytes, so it is compared with the expected word's bytes.
        assertArrayEquals("RUNDE".getBytes(), text.stageLabel);
        assertEquals("%C%SO WIRD GESPIELT", text.pageLines[0][0]);
    }

    @Test
    public void otherLanguagesFallBackToTheDefaultTexts() {
        assertEquals("HELP", new Localization("fr").menuHelp);
        // a country code is dropped when no file names it
        Localization regional = new Localization("DE-at");
        assertEquals("de", regional.getLanguage());
        assertEquals("HILFE", regional.menuHelp);
    }

    @Test
    public void rewrapBreaksLinesAtSpacesAndKeepsMarkers() throws Exception {
        Localization text = new Localization("en");
        // The width fits "aaaa bbbb" plus one space, so "cccc" must move to a second line.
        int width = font.stringWidth("aaaa bbbb") + font.charWidth(' ');
        // %C% is repeated on every line a marked line wraps into; %I% shows as one leading space
        // on each.
        text.pageLines[0] = new String[] {"aaaa bbbb cccc", "%C%aaaa bbbb cccc"};
        text.pageLines[1] = new String[] {"%I%aaaa bbbb cccc dddd"};
        text.exitConfirmLines = new String[] {"aaaa bbbb !"};
        text.rewrap(font, width);
        // a line ends with the space before the word that no longer fits
        assertArrayEquals(new String[] {"aaaa bbbb ", "cccc", "%C%aaaa bbbb ", "%C%cccc"}, text.pageLines[0]);
        // the indent stays on every line it wraps into
        for (String line : text.pageLines[1]) {
            assertTrue(line, line.startsWith(" ") && !line.startsWith("  "));
        }
        // a mark after a space never starts a line
        assertEquals("aaaa ", text.exitConfirmLines[0]);
        assertEquals("bbbb !", text.exitConfirmLines[1]);
    }

    @Test
    public void rewrapHyphenatesSoftBreaksAndCutsLongWords() throws Exception {
        Localization text = new Localization("en");
        // The width holds "aaaa-" and a space, so the soft break %-% splits "aaaa%-%bbbb" with a
        // hyphen, while "aa%-%bb" fits whole and loses its marker.
        int width = font.stringWidth("aaaa-") + font.charWidth(' ');
        text.pageLines[0] = new String[] {"aaaa%-%bbbb", "aa%-%bb"};
        // Sixteen letters are wider than the line, so the word is cut into pieces within the
        // width, the first ending with a hyphen.
        text.pageLines[1] = new String[] {"cccccccccccccccc"};
        text.exitConfirmLines = new String[0];
        text.rewrap(font, width);
        assertArrayEquals(new String[] {"aaaa-", "bbbb", "aabb"}, text.pageLines[0]);
        for (String line : text.pageLines[1]) {
            assertTrue(line, font.stringWidth(line) <= width);
        }
        assertTrue(text.pageLines[1].length > 1);
        assertTrue(text.pageLines[1][0].endsWith("-"));
    }
}
