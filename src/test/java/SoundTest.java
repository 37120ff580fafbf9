/*
 * Checks SoundPlayer by reading its private fields through reflection while the game runs. The
 * start tune and the play music must be started players, and the music's end must bring a new
 * Player. A pushed screen must set suspended and silence sound until the game screen returns. A
 * looping sound whose replay failed must still resume.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** SoundPlayer through the game: music and effects on the host's MMAPI, pause and resume. */
public class SoundTest {

    @Test
    public void musicLoopsAndPausesUnderPushedScreens() throws Exception {
        Phone.toMenu(true);
        SoundPlayer sound = (SoundPlayer) Phone.get(null, "sound");
        // DOWN then FIRE on the menu starts a game, and index 0 is expected to be its start tune.
        Phone.press(Phone.action(javax.microedition.lcdui.Canvas.DOWN));
        Phone.press(Phone.action(javax.microedition.lcdui.Canvas.FIRE));
        Phone.waitFor("the start tune", () -> field(sound, "player") != null
                && (Integer) field(sound, "currentIndex") == 0
                && ((Player) field(sound, "player")).getState() == Player.STARTED);
        Phone.waitFor("play", () -> Phone.round() == 2);
        // the play music loops by replaying on its end
        Phone.waitFor("the play music", () -> (Integer) field(sound, "currentIndex") == 16);
        // playingFlags marks index 16 as looping. Each loop shows as a new Player object replacing
        // the old one.
        boolean[] looping = (boolean[]) field(sound, "playingFlags");
        assertTrue(looping[16]);
        Player music = (Player) field(sound, "player");
        Phone.waitFor("a replay", () -> field(sound, "player") != music);
        // The right soft key leads to screen 15, which must set suspended and stop or drop the
        // player. FIRE then leads to screen 14 with the music started again.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScreen(15);
        assertTrue((Boolean) field(sound, "suspended"));
        Phone.waitFor("silence", () -> field(sound, "player") == null
                || ((Player) field(sound, "player")).getState() != Player.STARTED);
        Phone.press(Phone.action(javax.microedition.lcdui.Canvas.FIRE));
        Phone.waitScreen(14);
        assertFalse((Boolean) field(sound, "suspended"));
        assertEquals(Player.STARTED, ((Player) field(sound, "player")).getState());
    }

    @Test
    public void resumeAfterAFailedRestartOfALoopingSound() throws Exception {
        Phone.start(true);
        String[] names = {"/s16.mid"};
        SoundPlayer sound = new SoundPlayer();
        sound.loadSounds(names, null, new int[] {0}, new int[] {0});
        sound.play(0, false);
        // the file is gone by the time the sound ends, so its replay finds nothing to play
        names[0] = "/gone.mid";
        Phone.waitFor("the failed replay", () -> field(sound, "player") == null);
        sound.suspend();
        sound.resume();
        assertFalse((Boolean) field(sound, "suspended"));
    }

    /**
     * Reads a private SoundPlayer field by name. A wrong name makes getDeclaredField throw
     * NoSuchFieldException.
     */
    static Object field(SoundPlayer sound, String name) throws Exception {
        Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sound);
    }
}
