/*
 * Checks level play through the Phone harness: first play from the main menu, walking, jumping and
 * camera scrolling, pause and its menu, a level's end with its statistics and save, checkpoints,
 * level select, collision edges, and writing then reading a level save. Tests press keys, set
 * GameWorld fields directly and wait for numbered screen states between steps. Collision is probed
 * with canMoveXY at pixel points next to known tiles of levels 0 and 1, and the save test changes
 * fields after writing so that reading back must restore them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Levels: first play, walking and jumping, pause, a level's end and its save, the play menu. */
public class LevelsTest {

    @Test
    public void firstPlayGoesThroughIntroAndTutorialToLevelZero() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.canvas.menuSel = 0;
        phone.press(Canvas.FIRE);
        // From menu entry 0 the game passes through state 14 with level 0 loaded, then 26, and
        // fire there starts play in state 16 at the level's start.
        phone.waitFor(14);
        assertEquals(0, phone.canvas.world.lvNumber);
        phone.waitFor(26);
        phone.press(Canvas.FIRE);
        phone.waitFor(16);
        assertEquals(phone.canvas.world.startX, phone.canvas.world.getPlayerX());
    }

    @Test
    public void thePlayerWalksJumpsLandsAndTheMapScrolls() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        int ground = world.getPlayerY();
        // the HUD: the health bar full
        assertEquals(0x19FFFF, phone.screen()[(320 - 26) * 240 + 53 + 60]);
        phone.hold(Canvas.LEFT, 300);
        // Holding left sets direction 2.
        assertEquals(2, world.direction);
        // off the start to the right, past the first message and tip
        world.setPlayerX(180);
        phone.hold(Canvas.RIGHT, 1200);
        assertTrue(world.getPlayerX() > 190);
        assertTrue(world.getCameraX() > 0);
        phone.press(Canvas.UP);
        assertTrue(world.getPlayerY() < ground);
        Phone.waitUntil(() -> world.jumpState == 0);
        // Once jumpState returns to 0 the player is back on the same ground height.
        assertEquals(ground, world.getPlayerY());
    }

    @Test
    public void pauseResumesWhereItWasAndQuitAsksFirst() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        int x = world.getPlayerX();
        // Right soft pauses (state 18); fire resumes in 16 with the player unmoved.
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(18);
        phone.press(Canvas.FIRE);
        phone.waitFor(16);
        assertEquals(x, world.getPlayerX());
        // hideNotify also brings up the pause screen.
        phone.canvas.hideNotify();
        phone.waitFor(18);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        // The third pause entry switches hints off.
        assertEquals(0, phone.canvas.hintsOn);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        phone.waitFor(17);
        // The fourth entry leads to state 17, and left soft from there returns to the main menu,
        // state 6.
        phone.pressKey(Phone.LEFT_SOFT);
        phone.waitFor(6);
    }

    @Test
    public void theExitShowsStatisticsAndContinueUnlocksAndSaves() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // Starting 20 px left of the exit, holding right walks the player into it.
        world.setPlayerX(world.objects[world.objects.length - 1][1] - 20);
        phone.hold(Canvas.RIGHT, 1500);
        phone.waitFor(27);
        assertTrue(world.levelDone);
        assertTrue(world.totalScore > 0);
        // The first finish of level 0 is its high score.
        assertEquals(world.totalScore, world.highScores[0]);
        phone.press(Canvas.FIRE);
        phone.waitFor(14);
        assertEquals(1, world.lvNumber);
        phone.waitFor(16);
        phone.canvas.exitTo(3);

        // A second Phone started with true reads back what the first saved: level 1 unlocked and
        // loaded.
        Phone again = Phone.start(true);
        again.waitFor(3);
        again.press(Canvas.FIRE);
        again.pressKey(Phone.RIGHT_SOFT);
        again.press(Canvas.FIRE);
        again.waitFor(6);
        again.press(Canvas.FIRE);
        again.waitFor(21);
        assertEquals(0, again.canvas.menuSel);
        assertEquals(1, again.canvas.maxLevel);
        assertEquals(1, again.canvas.world.lvNumber);
    }

    @Test
    public void continueResumesTheSavedLevelWhereItWasSaved() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // the checkpoint saves the level there
        int checkpoint = 10;
        assertEquals(GameWorld.CHECKPOINT, world.objects[checkpoint][0]);
        // 14 px left of checkpoint 10; walking right passes it, marks it collected and saves
        // there.
        world.setPlayerX(world.objects[checkpoint][1] - 14);
        phone.hold(Canvas.RIGHT, 800);
        assertEquals(1, world.collected[0][checkpoint]);
        phone.quitAndContinue();
        // Continuing puts the player at the checkpoint's x with it still collected.
        assertEquals(world.objects[checkpoint][1], world.getPlayerX());
        assertEquals(1, world.collected[0][checkpoint]);
    }

    @Test
    public void newGameAsksAndLevelSelectStartsAnUnlockedLevel() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        // With levels up to 2 unlocked, three downs in level select stop at 2.
        phone.canvas.maxLevel = 2;
        phone.quitToMainMenu();
        phone.press(Canvas.FIRE);
        phone.waitFor(21);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.FIRE);
        // New game asks first (state 20); right soft declines back to 21.
        phone.waitFor(20);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(21);
        phone.canvas.menuSel = 2;
        phone.press(Canvas.FIRE);
        phone.waitFor(13);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        phone.press(Canvas.DOWN);
        assertEquals(2, phone.canvas.menuSel);
        phone.press(Canvas.FIRE);
        phone.waitFor(20);
        // Left soft accepts and level 2 starts at its start point.
        phone.pressKey(Phone.LEFT_SOFT);
        phone.waitFor(14);
        phone.waitFor(16);
        assertEquals(2, phone.canvas.world.lvNumber);
        assertEquals(phone.canvas.world.startX, phone.canvas.world.getPlayerX());
    }

    @Test
    public void wallsAndFloorsStopThePlayerAtTheirEdges() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(18);
        GameWorld world = phone.canvas.world;
        // level 0: a wall at columns 20-21 from row 31, the floor from row 34 (y 272)
        assertTrue(world.canMoveXY(160 - 6, 272));
        assertFalse(world.canMoveXY(160 - 5, 272));
        assertTrue(world.canMoveXY(176 + 5, 272));
        assertFalse(world.canMoveXY(176 + 4, 272));
        // y may equal a solid row's top, 248 here or 272 for the floor, and one pixel lower is
        // blocked.
        assertTrue(world.canMoveXY(168, 248));
        assertFalse(world.canMoveXY(168, 249));
        assertFalse(world.canMoveXY(100, 273));
        // the map's edges: the camera stays inside it
        world.setPlayerX(4);
        world.updateCamera(true);
        assertEquals(0, world.getCameraX());
        world.setPlayerX(world.levelWidth - 4);
        world.updateCamera(true);
        // The camera is clamped to the map, with the 240-wide view ending at levelWidth.
        assertEquals(world.levelWidth - 240, world.getCameraX());
        assertEquals(0, world.getCameraY());
        // level 1: a platform of one tile row (x 192-239, y 240-247), jumped into with right held
        phone.press(Canvas.FIRE);
        phone.waitFor(16);
        phone.quitToMainMenu();
        // The test relies on world still being the same GameWorld, reused for level 1.
        phone.playLevel(1, 0);
        assertFalse(world.canMoveXY(194, 258));
        world.setPlayerX(180);
        phone.hold(Canvas.RIGHT, 500);
        // Walking right from 180 stops at 186, as 187 + 5 would reach the platform's x 192.
        assertEquals(186, world.getPlayerX());
        // Right is held through the jump by calling keyPressed and released once past x 194, so
        // the player lands on the platform top, y 240.
        phone.canvas.keyPressed(phone.canvas.getKeyCode(Canvas.RIGHT));
        phone.press(Canvas.UP);
        Phone.waitUntil(() -> world.getPlayerX() > 194);
        phone.canvas.keyReleased(phone.canvas.getKeyCode(Canvas.RIGHT));
        Phone.waitUntil(() -> world.jumpState == 0);
        assertEquals(240, world.getPlayerY());
        assertTrue(world.canMoveXY(world.getPlayerX(), world.getPlayerY()));
    }

    @Test
    public void theLevelSaveReadsBackWhatWasWritten() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(18);
        GameWorld world = phone.canvas.world;
        world.setPlayerX(300);
        world.setPlayerY(200);
        world.inventory[6] = 7;
        world.health = 42;
        world.objectHealth[2] = 5;
        world.switchStates[13] = 1;
        // Called with 1, -1 levelSaveData writes the level's state; after the fields are changed,
        // 0, 0 reads it back.
        phone.canvas.levelSaveData(1, -1);
        world.setPlayerX(0);
        world.inventory[6] = 0;
        world.health = 100;
        world.objectHealth[2] = 30;
        world.switchStates[13] = 0;
        phone.canvas.levelSaveData(0, 0);
        assertEquals(300, world.getPlayerX());
        assertEquals(200, world.getPlayerY());
        assertEquals(7, world.inventory[6]);
        assertEquals(42, world.health);
        assertEquals(5, world.objectHealth[2]);
        assertEquals(1, world.switchStates[13]);
        // the header of level 0: its start, its size and its layer map
        assertEquals(3 * 8 + 4, world.startX);
        assertEquals(34 * 8, world.startY);
        assertEquals(800, world.levelWidth);
        assertEquals(40, world.layerMap.length);
        assertEquals(100, world.layerMap[0].length);
    }
}
