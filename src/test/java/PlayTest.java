/*
 * Plays Classic and Arrange games through the Phone helper and checks the image set each uses,
 * movement and scoring of an item, the pause screen with its resume and quit paths, and that a
 * high score survives a restart through the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Classic and Arrange games, pause and the high score. */
public class PlayTest {

    @Test
    public void classicPlaysOnTheStandardImages() throws Exception {
        Phone.play(1);
        assertEquals(0, Phone.i("imageBase"));
        assertEquals(0x000080, background() & 0xffffff);
    }

    @Test
    public void arrangePlaysOnTheAlternateImages() throws Exception {
        Phone.play(0);
        // Arrange draws from images offset by 43 where Classic uses offset 0.
        assertEquals(43, Phone.i("imageBase"));
        // The Arrange background is the Classic colour XOR 0x3f3f3f: 0x000080 gives 0x3f3fbf.
        assertEquals(0x000080 ^ 0x3f3f3f, background() & 0xffffff);
    }

    @Test
    public void thePlayerMovesAndScoresAnItem() throws Exception {
        Phone.play(1);
        int[] player = Phone.ints("player");
        int items = Phone.i("ghostCount");
        // from 6,5 left along row 5 to the item on 4,5
        Phone.hold(Phone.action(Canvas.LEFT), 1200);
        // player[1] is x with 12 fraction bits; cells are 18 pixels with centres at 11, so the
        // start column 6 is 119.
        assertTrue("moved left", player[1] >> 12 < 6 * 18 + 11);
        // Walking onto the item on 4,5 scores 10 and lowers ghostCount by one.
        assertEquals(10, Phone.i("score"));
        assertEquals(items - 1, Phone.i("ghostCount"));
    }

    @Test
    public void pauseResumesOrQuitsToTheMenu() throws Exception {
        Phone.play(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(15);
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.waitScreen(14);
        // hiding and showing the canvas pauses too
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        // hideNotify then showNotify lands on the pause screen, 15.
        Phone.waitScreen(15);
        MenuTest.select(3);
        // Pause item 3 opens the quit confirmation, 20; right soft returns to pause with the
        // cursor still on item 3, left soft quits to the menu.
        Phone.waitScreen(20);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(15);
        Phone.press(Phone.action(Canvas.FIRE));
        Phone.waitScreen(20);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(10);
    }

    @Test
    public void aBeatenHighScoreIsStoredAndShownAtTheNextStart() throws Exception {
        Phone.play(1);
        Phone.hold(Phone.action(Canvas.LEFT), 1200);
        assertEquals(10, Phone.i("highScore"));
        Phone.press(Phone.RIGHT_SOFT);
        MenuTest.select(3);
        Phone.waitScreen(20);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScreen(10);
        // Starting with false keeps the record store, so the stored score of 10 is read back.
        Phone.start(false);
        Phone.fromLanguageToMenu(false);
        assertEquals(10, Phone.i("highScore"));
    }

    /** The colour of the board background the game draws. */
    private static int background() {
        // In both modes overlayImages[0] must be images[7]; the top-left pixel is read with its
        // alpha byte, which callers mask off.
        Image image = ((Image[]) Phone.get("overlayImages"))[0];
        assertSame(((Image[]) Phone.get("images"))[7], image);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0];
    }
}
