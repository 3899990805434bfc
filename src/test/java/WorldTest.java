/*
 * Plays the levels headless and checks GameWorld's state as its objects act on the player. Tests
 * reach a level through Phone.play or playLevel, move the player by setting coordinates directly,
 * and press keys for actions. Each object is a short array in world.objects, read here as type at
 * [0], x at [1] and y at [2], and tests pick objects by their fixed slot in the level. Arrays such
 * as stats and collected are indexed by level first. Conditions are polled with waitUntil and then
 * asserted, because waitUntil itself never fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** What the levels hold: enemies, damage and death, pickups, switches, messages, scan and vision. */
public class WorldTest {

    @Test
    public void aGuardPatrolsHurtsAndFallsToFire() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // Slot 9 of the level reached by play() is a guard. Its x is captured so that any later
        // change shows it patrolling.
        int guard = 9;
        short[] o = world.objects[guard];
        assertEquals(GameWorld.GUARD, o[0]);
        int x = o[1];
        Phone.waitUntil(() -> o[1] != x);
        assertTrue(o[1] != x);
        // it walks into the player and hurts him
        world.weapon = 1;
        world.setPlayerX(o[1]);
        Phone.waitUntil(() -> world.health < 100);
        assertTrue(world.health < 100);
        assertTrue(world.hitFlash > 0 || world.health < 100);
        // two shots of 20 fell its 30 points of health
        world.setPlayerX(o[1] - 40);
        world.direction = 0;
        phone.press(Canvas.FIRE);
        Thread.sleep(400);
        phone.press(Canvas.FIRE);
        Phone.waitUntil(() -> o[3] == 1);
        assertEquals(1, o[3]);
        // After the kill, the level's stats read 1 at [0], 2 at [2] and at least 100 at [3].
        assertEquals(1, world.stats[0][0]);
        assertEquals(2, world.stats[0][2]);
        assertTrue(world.stats[0][3] >= 100);
    }

    @Test
    public void deathGoesOnFromTheSaveWhileLivesLastThenAsksToRetry() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // The level starts with 1 life. A death with a life left respawns at startX with 100
        // health and uses the life up.
        assertEquals(1, world.lives);
        short[] guard = world.objects[9];
        world.health = 5;
        world.setPlayerX(guard[1]);
        Phone.waitUntil(() -> world.playerState == GameWorld.DEAD);
        assertEquals(GameWorld.DEAD, world.playerState);
        // playerState goes to DEAD, then back to 0 once the respawn is done.
        Phone.waitUntil(() -> world.playerState == 0);
        assertEquals(0, world.playerState);
        assertEquals(0, world.lives);
        assertEquals(100, world.health);
        assertEquals(world.startX, world.getPlayerX());
        world.health = 5;
        world.setPlayerX(guard[1]);
        Phone.waitUntil(() -> world.playerState == GameWorld.DEAD);
        assertEquals(GameWorld.DEAD, world.playerState);
        // A second death with no lives left reaches state 22, and stats[0][5] records 1.
        phone.waitFor(22);
        assertEquals(1, world.stats[0][5]);
        // The left soft key (yes) puts the player back at startX with 100 health and lives at 1.
        phone.pressKey(Phone.LEFT_SOFT);
        phone.waitFor(16);
        assertEquals(100, world.health);
        assertEquals(world.startX, world.getPlayerX());
        // the save gave back its life: without it, no is the main menu
        assertEquals(1, world.lives);
        // With lives 0 and health 5, the guard kills again, and the right soft key at state 22
        // leads to the main menu.
        world.lives = 0;
        world.health = 5;
        world.setPlayerX(guard[1]);
        phone.waitFor(22);
        phone.pressKey(Phone.RIGHT_SOFT);
        phone.waitFor(6);
    }

    @Test
    public void aPickupIsTakenOnceAlsoAcrossASave() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // Slot 6 is a pickup. Standing on its x and y with health 50 takes it once, raising health
        // to 80 and setting collected[0][6] and stats[0][1].
        int medkit = 6;
        short[] o = world.objects[medkit];
        assertEquals(GameWorld.PICKUP, o[0]);
        world.health = 50;
        world.setPlayerX(o[1]);
        world.setPlayerY(o[2]);
        Phone.waitUntil(() -> world.collected[0][medkit] == 1);
        assertEquals(80, world.health);
        assertEquals(1, world.collected[0][medkit]);
        assertEquals(1, world.stats[0][1]);
        // levelSaveData runs with (1, -1), the flag is cleared in memory, and then it runs with
        // (0, 0). Health still at 50 afterwards shows the flag came back from the saved data, so
        // the pickup stayed taken.
        phone.canvas.levelSaveData(1, -1);
        world.collected[0][medkit] = 0;
        phone.canvas.levelSaveData(0, 0);
        world.health = 50;
        Thread.sleep(300);
        assertEquals(50, world.health);
    }

    @Test
    public void aSwitchOpensAndClosesItsGate() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // Slot 13 is a switch. From 14 pixels left of it, walking right for 500 ms must stop
        // before x - 8.
        int gate = 13;
        short[] o = world.objects[gate];
        assertEquals(GameWorld.SWITCH, o[0]);
        world.setPlayerX(o[1] - 14);
        phone.hold(Canvas.RIGHT, 500);
        assertTrue(world.getPlayerX() < o[1] - 8);
        // FIRE sets switchStates[13] to 1, and the player can then walk past x + 8. FIRE again
        // from x + 12 sets it to 0, and the switch's own position becomes blocked.
        phone.press(Canvas.FIRE);
        assertEquals(1, world.switchStates[gate]);
        phone.hold(Canvas.RIGHT, 1500);
        assertTrue(world.getPlayerX() > o[1] + 8);
        world.setPlayerX(o[1] + 12);
        phone.press(Canvas.FIRE);
        assertEquals(0, world.switchStates[gate]);
        assertFalse(world.canMoveXY(o[1], o[2]));
    }

    @Test
    public void messagesShowTheirPopupTheirTipAndTheWeapon() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // Walking right from the start reaches a message: state 24 with popup 76.
        phone.hold(Canvas.RIGHT, 1500);
        phone.waitFor(24);
        assertEquals(76, world.popupMessage);
        // a call comes: the pause menu, then resume goes on to the tip
        phone.canvas.hideNotify();
        phone.canvas.showNotify();
        // FIRE at state 18 resumes into state 28, and another FIRE returns to play, state 16.
        phone.waitFor(18);
        phone.press(Canvas.FIRE);
        phone.waitFor(28);
        phone.press(Canvas.FIRE);
        phone.waitFor(16);
        // object 7 is the weapon: popup 61 grants it
        world.setPlayerX(world.objects[7][1] - 14);
        phone.hold(Canvas.RIGHT, 500);
        phone.waitFor(24);
        assertEquals(61, world.popupMessage);
        phone.press(Canvas.FIRE);
        phone.waitFor(16);
        assertEquals(1, world.weapon);
        assertEquals(1, world.collected[0][7]);
        // the hint before the gate
        world.setPlayerX(world.objects[14][1] - 14);
        phone.hold(Canvas.RIGHT, 500);
        // This hint shows as state 29, not as the popup state 24.
        phone.waitFor(29);
        phone.press(Canvas.FIRE);
        phone.waitFor(16);
    }

    @Test
    public void scanAndVisionCostEnergyAndNeedIt() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // The energy in inventory[5] starts at 300. Star costs 120 at once (300 to 180) and scan
        // then turns itself off. Pound toggles vision, which lowers the energy while it is on.
        // scanOn and visionOn are static on GameWorld.
        assertEquals(300, world.inventory[5]);
        phone.pressKey(Canvas.KEY_STAR);
        assertEquals(180, world.inventory[5]);
        Phone.waitUntil(() -> !GameWorld.scanOn);
        assertFalse(GameWorld.scanOn);
        phone.pressKey(Canvas.KEY_POUND);
        assertTrue(GameWorld.visionOn);
        Phone.waitUntil(() -> world.inventory[5] < 180);
        assertTrue(world.inventory[5] < 180);
        phone.pressKey(Canvas.KEY_POUND);
        assertFalse(GameWorld.visionOn);
        // With no energy left, neither key turns anything on.
        world.inventory[5] = 0;
        phone.pressKey(Canvas.KEY_STAR);
        assertFalse(GameWorld.scanOn);
        phone.pressKey(Canvas.KEY_POUND);
        assertFalse(GameWorld.visionOn);
    }

    @Test
    public void levelOneIsDefendedAndLevelThreeCountsAmmoAndOpensItsDoor() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        // playLevel(1, 0) unlocks levels up to 1 and enters level 1 through level select. The
        // level starts with weaponMode 2 and direction 6.
        phone.playLevel(1, 0);
        GameWorld world = phone.canvas.world;
        assertEquals(2, world.weaponMode);
        assertEquals(6, world.direction);
        phone.quitToMainMenu();

        // Level 3 starts with weaponMode 1, 20 in inventory[6], a terminal in slot 1 and
        // doorStates[0] at -1.
        phone.playLevel(3, 0);
        assertEquals(1, world.weaponMode);
        assertEquals(20, world.inventory[6]);
        assertEquals(GameWorld.TERMINAL, world.objects[1][0]);
        assertEquals(-1, world.doorStates[0]);
        // Key 0 sets weapon 1, and each FIRE takes one from inventory[6] (20 to 19). With 0 left,
        // FIRE sets ammoFlash instead.
        phone.pressKey(Canvas.KEY_NUM0);
        assertEquals(1, world.weapon);
        phone.press(Canvas.FIRE);
        assertEquals(19, world.inventory[6]);
        world.inventory[6] = 0;
        Thread.sleep(300);
        phone.press(Canvas.FIRE);
        assertTrue(world.ammoFlash > 0);
        // the closed door stops the player until the terminal opens it
        short[] door = world.objects[2];
        assertFalse(world.canMoveXY(door[1], door[2]));
        // FIRE at the terminal's x sets doorStates[0] to 0, and the door's position becomes
        // passable.
        world.setPlayerX(world.objects[1][1]);
        phone.press(Canvas.FIRE);
        assertEquals(0, world.doorStates[0]);
        assertTrue(world.canMoveXY(door[1], door[2]));
    }

    @Test
    public void levelTwoRunsItsTimerAndLevelZeroItsWindAndSentry() throws Exception {
        Phone phone = Phone.toMainMenu(false);
        phone.play();
        GameWorld world = phone.canvas.world;
        // On the first level, objectHealth[12] starts at 100. Standing 40 pixels past object 5
        // turns on overlayOn and slowing.
        assertEquals(100, world.objectHealth[12]);
        world.setPlayerX(world.objects[5][1] + 40);
        Phone.waitUntil(() -> world.overlayOn);
        assertTrue(world.overlayOn);
        assertTrue(world.slowing);
        phone.quitToMainMenu();

        // On level 2 the timer stays off until the player reaches object 0's x, and then
        // levelTimer counts down.
        phone.playLevel(2, 0);
        assertFalse(world.timerRunning);
        world.setPlayerX(world.objects[0][1]);
        Phone.waitUntil(() -> world.timerRunning);
        assertTrue(world.timerRunning);
        int left = world.levelTimer;
        Phone.waitUntil(() -> world.levelTimer < left);
        assertTrue(world.levelTimer < left);
        // past the checkpoint the clock kills at 0, and runs again after a retry and after a continue
        short[] checkpoint = world.objects[5];
        world.setPlayerX(checkpoint[1]);
        world.setPlayerY(checkpoint[2]);
        Phone.waitUntil(() -> world.collected[2][5] == 1);
        // Once slot 5, the checkpoint, is collected, lives 0 and levelTimer 1 let the clock run
        // out into the retry question, state 22.
        world.lives = 0;
        world.levelTimer = 1;
        phone.waitFor(22);
        phone.pressKey(Phone.LEFT_SOFT);
        phone.waitFor(16);
        Phone.waitUntil(() -> world.timerRunning);
        // levelTimer above 90 shows the clock was reset rather than resumed from 1.
        assertTrue(world.timerRunning && world.levelTimer > 90);
        phone.quitAndContinue();
        Phone.waitUntil(() -> world.timerRunning);
        assertTrue(world.timerRunning && world.levelTimer > 90);
    }
}
