/*
 * Plays the game through the Phone harness and checks its rules on the real maze: collision codes
 * by actor mode, the tunnel wrap, frightened and eaten enemies, keys and gates, lives, level
 * advance and the bonus payout. Each test starts with Phone.play(1), changes fields by reflection
 * inside betweenFrames callbacks, then polls with waitFor for a round code, score or flag.
 * Positions are pixels shifted left by 12, in cells 18 pixels wide, so a cell index is (value >>
 * 12) / 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the games rest on, on the maze of the data file. */
public class RulesTest {

    private static final Class<?>[] PROBE = {int.class, int.class, int.class, int.class};
    private static final int DOWN = 0, RIGHT = 1, UP = 2, LEFT = 3;
    private static final int PLAYER = 0, ENEMY = 1, EYES = 2;

    /** What stops a move from the center of cell column, row in dir. */
    private static int probe(int column, int row, int dir, int mode) throws Exception {
        // A cell's center is 11 pixels into its 18-pixel span. For cell (1, 0) that gives x = 29
        // << 12 = 118784 and y = 11 << 12 = 45056. The tests expect -1 for a wall, 0 for a free
        // way and a positive code for a gate.
        return (Integer) Phone.call("collisionInDirection", PROBE, (column * 18 + 11) << 12, (row * 18 + 11) << 12,
                dir, mode);
    }

    @Test
    public void wallCodesGatesAndTheTunnelDecideWhoPasses() throws Exception {
        Phone.play(1);
        assertEquals("outer wall", -1, probe(1, 0, UP, PLAYER));
        assertEquals("open corridor", 0, probe(1, 0, RIGHT, PLAYER));
        assertEquals("a solid cell", -1, probe(2, 0, DOWN, EYES));
        // the pen's exit: enemies leave up but not down; eyes and the player pass
        assertEquals(-1, probe(6, 2, DOWN, ENEMY));
        assertEquals(0, probe(6, 3, UP, ENEMY));
        assertEquals(0, probe(6, 2, DOWN, EYES));
        assertEquals(0, probe(6, 2, DOWN, PLAYER));
        assertEquals("the pen's side wall", -1, probe(5, 2, DOWN, EYES));
        // a standing gate stops the player and enemies, not eyes
        assertEquals(1, probe(5, 8, DOWN, PLAYER));
        assertEquals(1, probe(5, 8, DOWN, ENEMY));
        assertEquals(0, probe(5, 8, DOWN, EYES));
        assertEquals("a gate on a left edge", 3, probe(1, 9, RIGHT, PLAYER));
        // the side tunnel wraps column 12 to column 0
        assertEquals(0, probe(12, 4, RIGHT, ENEMY));
        assertEquals(-1, probe(1, 3, LEFT, PLAYER));
        int[] actor = new int[3];
        // x is 233 pixels. One pixel right (4096) reaches 234, the width of 13 cells of 18, so the
        // tunnel wraps x back to 0.
        actor[1] = 233 << 12;
        Phone.call("moveActor", new Class<?>[] {int[].class, int.class, int.class}, actor, RIGHT, 4096);
        assertEquals(0, actor[1]);
    }

    @Test
    public void aDoorFrightensTheEnemiesWhoAreThenEatenAndReturn() throws Exception {
        Phone.play(1);
        int[] player = Phone.ints("player");
        int[][] enemies = (int[][]) Phone.get("enemies");
        Phone.betweenFrames(() -> {
            Phone.place(player, 1, 10);
            return true;
        });
        // Bit 4 of word 20 marks a frightened enemy, and both enemy 0 and enemy 3 must show it.
        Phone.waitFor("fright", () -> (enemies[0][20] & 4) != 0 && (enemies[3][20] & 4) != 0);
        int score = Phone.i("score");
        catchPlayer();
        // Eating a frightened enemy must add exactly 200 points, while the round stays 2, which is
        // play.
        Phone.waitFor("the enemy eaten", () -> Phone.i("score") == score + 200);
        // Bit 1 of word 20 marks an eaten enemy travelling as eyes.
        assertTrue("eyes return", (enemies[0][20] & 1) != 0);
        assertEquals(2, Phone.round());
        Phone.waitFor("the eyes back in the pen", () -> (enemies[0][20] & 1) == 0);
        assertEquals(6, (enemies[0][1] >> 12) / 18);
        assertEquals(4, (enemies[0][2] >> 12) / 18);
    }

    @Test
    public void aKeyRemovesItsGates() throws Exception {
        Phone.play(1);
        int[][] gates = (int[][]) Phone.get("fruits");
        Phone.betweenFrames(() -> {
            Phone.place(Phone.ints("player"), 3, 10);
            return true;
        });
        // fruits holds the gates, with word 0 at 1 while a gate stands. The key at cell (3, 10)
        // must clear gates 1 and 3 and monsters[1][0].
        Phone.waitFor("the key's gates gone", () -> gates[1][0] == 0 && gates[3][0] == 0);
        assertEquals(0, ((int[][]) Phone.get("monsters"))[1][0]);
        assertEquals("the other key's gate", 1, gates[2][0]);
        assertEquals(0, probe(5, 8, DOWN, PLAYER));
        assertEquals(2, probe(7, 8, DOWN, PLAYER));
    }

    @Test
    public void contactCostsALifeUntilTheGameIsOver() throws Exception {
        Phone.play(1);
        assertEquals(3, Phone.i("lives"));
        catchPlayer();
        // Round codes as these tests use them: 4 death, 0 round start, 2 play, 3 stage clear, 5
        // game over, 6 bonus payout.
        Phone.waitFor("death", () -> Phone.round() == 4);
        Phone.waitFor("the round again", () -> Phone.round() == 0);
        Phone.betweenFrames(() -> true);
        assertEquals(2, Phone.i("lives"));
        // The player is back at the center of column 6: 6 * 18 + 11 = 119 pixels.
        assertEquals("back at the start", 6 * 18 + 11, Phone.ints("player")[1] >> 12);
        // extra lives at 30000 and 100000 points
        Phone.betweenFrames(() -> Phone.call("updateGame", new Class<?>[] {int.class, int.class, int.class}, 2, 0,
                30000) != null);
        // updateGame is called once with 30000 as its last argument. Crossing 30000 should add a
        // life and move bonusThreshold to the next mark, 100000.
        Phone.waitFor("an extra life", () -> Phone.i("lives") == 3);
        assertEquals(100000, Phone.i("bonusThreshold"));
        // With one life left, the next contact ends the game instead of restarting the round.
        Phone.set("lives", 1);
        Phone.waitFor("play", () -> Phone.round() == 2);
        catchPlayer();
        Phone.waitFor("game over", () -> Phone.round() == 5);
        Phone.waitScreen(10);
    }

    @Test
    public void aClearedBoardLeadsToTheNextLevel() throws Exception {
        Phone.play(1);
        Phone.clearBoard();
        Phone.waitFor("stage clear", () -> Phone.round() == 3);
        Phone.waitFor("the next level", () -> Phone.i("level") == 1 && Phone.round() == 2);
        Phone.betweenFrames(() -> true);
        assertEquals(1, Phone.i("displayStage"));
        assertEquals("a new board", 26, Phone.i("ghostCount"));
    }

    @Test
    public void theBonusRoundPaysOutThePowerLeft() throws Exception {
        Phone.play(1);
        // With level set to 3, clearing the board leads to level 4, which the test expects to be a
        // bonus round with autoPlay 1.
        Phone.set("level", 3);
        Phone.clearBoard();
        Phone.waitFor("level 4, a bonus round", () -> Phone.i("level") == 4 && Phone.round() == 2);
        assertEquals(1, Phone.i("autoPlay"));
        int[][] enemies = (int[][]) Phone.get("enemies");
        int enemyX = enemies[0][1];
        // the fast player breaks a gate
        int[] player = Phone.ints("player");
        Phone.betweenFrames(() -> {
            Phone.place(player, 5, 7);
            // Word 5 is the player's direction. DOWN sends it from cell (5, 7) into the gate at
            // (5, 8).
            player[5] = DOWN;
            player[20] = 0x8000;
            return true;
        });
        // Word 3 of gate 1 turns 1 once that gate is broken.
        Phone.waitFor("a broken gate", () -> ((int[][]) Phone.get("fruits"))[1][3] == 1);
        assertTrue("power counts down", Phone.i("powerLeft") < 20000);
        // Enemy 0 keeps its x, so enemies do not move in the bonus round.
        assertEquals("enemies stay", enemyX, enemies[0][1]);
        Phone.takeAllButItem(11);
        Phone.betweenFrames(() -> {
            Phone.place(player, 4, 5);
            return true;
        });
        Phone.waitFor("the payout", () -> Phone.round() == 6);
        int[] total = new int[1];
        Phone.betweenFrames(() -> {
            // Score and remaining power are read in one callback. After the payout the score must
            // equal their sum, one point per unit of power.
            total[0] = Phone.i("score") + Phone.i("powerLeft");
            return true;
        });
        Phone.waitFor("stage clear", () -> Phone.round() == 3);
        Phone.betweenFrames(() -> true);
        assertEquals(0, Phone.i("powerLeft"));
        assertEquals(total[0], Phone.i("score"));
        assertEquals(1, Phone.i("extraFlag"));
    }

    /** Puts enemy 0 on the player. */
    private static void catchPlayer() throws Exception {
        int[] player = Phone.ints("player");
        int[][] enemies = (int[][]) Phone.get("enemies");
        Phone.betweenFrames(() -> {
            // Copying x and y puts the enemy exactly on the player, so the two overlap.
            enemies[0][1] = player[1];
            enemies[0][2] = player[2];
            return true;
        });
    }
}
