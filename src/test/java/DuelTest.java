/*
 * Drives the game through the Phone harness to check level 4: the choice between the two fights,
 * the boss fight behind covers, the corner-key duel, the ending and the high-score slots. Each
 * test starts at the main menu, moves on by key presses or by writing GameWorld and canvas fields
 * directly, and waits for a numbered screen state before asserting. The helper bossShootsFrom pins
 * the boss at one x in its shooting state, so where the player stands decides whether a shot
 * lands.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Level 4: the choice, the boss fight, the duel, the car and the ending, the scores. */
public class DuelTest {
    /**
     * The duel test picks the right key as duelSide - 1 and a wrong one as duelSide % 4, so it
     * relies on duelSide being 1 to 4; for side 2 that is index 1 (KEY_NUM3) against index 2
     * (KEY_NUM7).
     */
    private static final int[] CORNER_KEYS = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};

    @Test
    public void theChoiceOffersBothFightsAndBackReturnsToLevelSelect() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        // Unlocking level 4 directly lets level select offer it without playing levels 0 to 3.
        phone.canvas.maxLevel = 4;
        phone.press(Canvas.FIRE);
        phone.waitFor(21);
        phone.canvas.menuSel = 2;
        phone.press(Canvas.FIRE);
        phone.waitFor(13);
        phone.canvas.menuSel = 4;
        phone.press(Canvas.FIRE);
        phone.waitFor(23);
        phone.press(Canvas.DOWN);
        assertEquals(1, phone.canvas.menuSel);
        // Right soft leaves the choice for state 13 with selection 4 kept, the level that was
        // picked there.
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(13);
        assertEquals(4, phone.canvas.menuSel);
    }

    @Test
    public void afterLevelThreeAChoiceMustBeMade() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.playLevel(3, 0);
        GameWorld world = phone.canvas.world;
        // The last object's column 1 is the exit's x, so standing there ends level 3.
        world.setPlayerX(world.objects[world.objects.length - 1][1]);
        phone.waitFor(27);
        phone.press(Canvas.FIRE);
        phone.waitFor(23);
        phone.pressKey(Phone.RIGHT_SOFT);
        Thread.sleep(300);
        // Still 23 after 300 ms, so here right soft does not leave the choice, unlike when it is
        // reached from level select; level 4 is already unlocked.
        assertEquals(23, world.screenState);
        assertEquals(4, phone.canvas.maxLevel);
        phone.press(Canvas.FIRE);
        phone.waitFor(14);
        phone.waitFor(16);
        // Fire on the first entry starts the boss fight, duelMode 0.
        assertEquals(0, world.duelMode);
    }

    @Test
    public void theBossFightsBehindItsCoversAndBeatingItEndsTheFight() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.playLevel(4, 0);
        GameWorld world = phone.canvas.world;
        assertEquals(352, world.getPlayerX());
        assertEquals(184, world.getPlayerY());
        // the covers: two rows of four tiles each
        short[] cover = world.objects[0];
        assertEquals(GameWorld.COVER, cover[0]);
        // x / 8 * 8 rounds down to a tile edge: for x 203 the edge is 200, solid from 184 to 215
        // across and from y - 8 to y + 7 down, and free again at 216.
        assertTrue(world.isSolid(cover[1] / 8 * 8 - 16, cover[2] / 8 * 8 - 8));
        assertTrue(world.isSolid(cover[1] / 8 * 8 + 15, cover[2] / 8 * 8 + 7));
        assertFalse(world.isSolid(cover[1] / 8 * 8 + 16, cover[2] / 8 * 8 - 8));
        // the boss shoots: a cover shelters the player behind it, in the open a shot hits
        world.setPlayerX(cover[1] / 8 * 8 - 24);
        // The player is 8 px left of the cover and the boss 40 px right of it, so the cover takes
        // every shot.
        bossShootsFrom(world, cover[1] + 40);
        assertEquals(100, world.health);
        world.setPlayerX(cover[1] + 80);
        bossShootsFrom(world, cover[1] + 40);
        assertTrue(world.health < 100);
        // Up to 60 shots, each with health reset to 100 so the player survives, standing 40 px
        // left of the boss but never left of x 8; the loop ends once the player is leaving.
        for (int shot = 0; shot < 60 && world.playerState != GameWorld.LEAVING; shot++) {
            world.health = 100;
            world.setPlayerX(Math.max(8, world.bossX - 40));
            world.direction = 0;
            phone.press(Canvas.FIRE);
        }
        assertTrue(world.bossHealth <= 0);
        assertEquals(GameWorld.LEAVING, world.playerState);
        assertTrue(world.carVisible);
        phone.waitFor(25);
        // Level 4's slot takes the score, as the level is won.
        assertEquals(world.totalScore, world.highScores[4]);
    }

    /** Holds the boss at x in its shooting state for 40 frames, about four shots. */
    private static void bossShootsFrom(GameWorld world, int x) throws InterruptedException {
        // 40 frames of 50 ms is two seconds; the position and state are rewritten each frame so
        // the boss's own moves cannot carry it away.
        for (int frame = 0; frame < 40; frame++) {
            world.bossX = x;
            world.bossState = 1;
            Thread.sleep(50);
        }
    }

    @Test
    public void theDuelIsAnsweredWithTheCornerKeysAndWinningEndsTheGame() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.playLevel(4, 1);
        GameWorld world = phone.canvas.world;
        int x = world.getPlayerX();
        phone.hold(Canvas.RIGHT, 300);
        phone.press(Canvas.FIRE);
        // In the duel, right and fire do not move the player.
        assertEquals(x, world.getPlayerX());
        assertEquals(0, world.stats[4][2]);
        // a wrong corner costs health
        int side = world.duelSide;
        phone.pressKey(CORNER_KEYS[side % 4]);
        assertEquals(1, world.duelMisses);
        // One wrong corner drops health to 80.
        assertEquals(80, world.health);
        for (int round = 0; round < 6; round++) {
            phone.pressKey(CORNER_KEYS[world.duelSide - 1]);
        }
        assertEquals(6, world.duelHits);
        assertEquals(6, world.duelScore);
        assertEquals(GameWorld.LEAVING, world.playerState);
        // the ending: both halves of the car, then its continue is the left soft key, as fire
        // stays locked until the statistics
        phone.waitFor(25);
        int[] screen = phone.screen();
        // Index y * 240 + x on the 240-wide screen: row 110 at x 5 and x 235 samples one car half
        // near each edge.
        assertEquals(0xB4B4B4, screen[110 * 240 + 5]);
        assertEquals(0xB4B4B4, screen[110 * 240 + 235]);
        phone.pressKey(Phone.LEFT_SOFT);
        phone.waitFor(27);
        phone.press(Canvas.FIRE);
        phone.waitFor(8);
        assertEquals(-1, world.lvNumber);
        assertEquals(4, phone.canvas.maxLevel);
        assertEquals(world.totalScore, world.highScores[4]);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(6);
        phone.canvas.menuSel = 0;
        phone.press(Canvas.FIRE);
        phone.waitFor(21);
        // After the game is won, the first main menu entry leads to state 21 with selection 1.
        assertEquals(1, phone.canvas.menuSel);
    }

    @Test
    public void lateAnswersLoseTheDuel() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.playLevel(4, 1);
        phone.waitFor(22);
        // Without answers the duel ends after five misses; at 20 a miss, as the single miss above
        // shows, that takes health from 100 to 0.
        assertEquals(5, phone.canvas.world.duelMisses);
        assertEquals(0, phone.canvas.world.health);
    }

    @Test
    public void aScoreIsKeptOnlyWhenHigher() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        world.highScores[0] = 999999;
        world.setPlayerX(world.objects[world.objects.length - 1][1]);
        phone.waitFor(27);
        assertTrue(world.totalScore < 999999);
        // A finish below the stored 999999 leaves slot 0 untouched.
        assertEquals(999999, world.highScores[0]);
    }
}
