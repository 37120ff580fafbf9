/*
 * Drives a Classic game through the Phone helper: clearing the first board reaches level 1,
 * clearing that one opens screen 18, whose actors follow the first script in CutsceneData until
 * play resumes on level 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CutsceneTest {

    @Test
    public void aClearedStageWithACutscenePlaysItThenTheNextStage() throws Exception {
        Phone.play(1);
        Phone.clearBoard();
        Phone.waitFor("level 1", () -> Phone.i("level") == 1 && Phone.round() == 2);
        Phone.clearBoard();
        Phone.waitScreen(18);
        int[][] actors = (int[][]) Phone.get("actors");
        // Column 0 of an actor row becomes 1 once its slot is spawned; the script spawns slots 0
        // and 1 at time 0.
        Phone.waitFor("the player and an enemy", () -> actors[0][0] == 1 && actors[1][0] == 1);
        int x = actors[0][2];
        int frame = actors[0][12];
        Phone.waitFor("the player moving", () -> actors[0][2] < x);
        Phone.waitFor("the player animating", () -> actors[0][12] != frame);
        // Sprite 39 with eyes frame -1 come from the op 8 and op 7 entries at time 48.
        Phone.waitFor("the frightened enemy", () -> actors[1][1] == 39 && actors[1][13] == -1);
        Phone.waitFor("the enemy in tow", () -> actors[2][0] == 1);
        Phone.betweenFrames(() -> {
            // Positions carry 12 fraction bits, so the op 9 offset of -24 pixels shows as -24 <<
            // 12 between slot 2 and its parent slot 1.
            assertEquals(-24 << 12, actors[2][2] - actors[1][2]);
            return true;
        });
        Phone.waitFor("the giant", () -> actors[0][1] == 25);
        // Screen 14 with round state 2 is play again.
        Phone.waitFor("the next stage", () -> Phone.screen() == 14 && Phone.i("level") == 2
                && Phone.round() == 2);
    }
}
