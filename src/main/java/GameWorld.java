/*
 * Runs one frame of play per update(): it moves the player, steps each level object, moves the
 * shots, runs the level-4 boss or duel, ticks the timers, draws, then moves the camera. The
 * player's height is fixed point (fixedY is y times 256), so gravity and jump speeds are in 1/256
 * pixels per frame. The level arrays (layerMap, collisionMap, objects and the per-object int
 * arrays) are filled from outside, and prepareLevel must run after they are set, with reset
 * clearing what a previous level left. Row i of objects indexes every per-object array and
 * collected[lvNumber][i]. Screen changes go back through canvas.setscreenState: 24 for a message,
 * 27 at the exit, 29 for a hint, 22 for the retry screen, 25 after the car leaves.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** The game itself: the player, the level and its objects, the camera, the score. */
public final class GameWorld {
    // object types (objects[i][0])
    static final int GUARD = 0;
    static final int GUNNER = 1;
    static final int EXIT = 2;
    static final int CHECKPOINT = 3;
    static final int PICKUP = 4;
    static final int SENTRY = 5;
    static final int MESSAGE = 6;
    static final int HINT = 7;
    static final int SWITCH = 8;
    static final int DOOR = 9;
    static final int TIMER = 10;
    static final int WIND = 11;
    static final int TERMINAL = 14;
    static final int FLYER = 16;
    static final int WEAPON = 21;
    static final int COVER = 23;
    // player states
    static final int DEAD = 34;
    static final int LEAVING = 87;

    /**
     * In 1/256 pixel units per frame: a jump starts at 5 px a frame and loses 0.25 each frame,
     * rising about 47 px over 19 frames, and falls are capped at 7 px a frame.
     */
    static final int GRAVITY = 64;
    static final int JUMP_SPEED = 1280;
    static final int MAX_FALL = 1792;
    /**
     * DUEL_WINDOW over the 30 that duelPower gains a frame gives an attack 60 frames before an
     * unanswered one counts as a miss.
     */
    static final int DEATH_FRAMES = 40;
    static final int DUEL_WINDOW = 1800;
    static final int DUEL_WIN = 6;
    static final int BOSS_HEALTH = 300;
    /**
     * Static, so they outlast a GameWorld; die clears both, and updateTimers drains one energy a
     * frame while visionOn holds.
     */
    public static boolean scanOn;
    public static boolean visionOn;

    private final GameListener canvas;
    /**
     * Must be set before update or scan, which draw into it directly.
     */
    public Graphics graphics;
    public Random random = new Random();

    // state flow
    public int screenState;
    public int returnState;
    /**
     * -1 until a level is chosen; afterwards it indexes stats, collected, highScores and
     * switchTiles, whose shown sizes allow 0 to 4.
     */
    public int lvNumber = -1;
    public boolean inputLocked;
    public int frameCount;

    // the player
    public int playerState;
    public int direction;
    public int jumpState;
    /**
     * The player's feet y in 1/256 pixels; getPlayerY shifts it back to pixels.
     */
    public int fixedY;
    public int health;
    public int lives;
    public int weaponMode;
    public int weapon;
    /**
     * Slot 5 is energy, capped at 300 by take; slots 6 and 7 are ammo for weapons 1 and 2 when
     * weaponMode is 1.
     */
    public int[] inventory = new int[12];
    public int hitFlash;
    public int ammoFlash;
    public int deathTimer;
    public int playerDrawX;
    public int playerDrawY;
    public int playerDrawFrame;

    // the camera
    public int lastTileX;
    public int lastTileY;
    public int scrollSpeed;

    // the level
    public int startX;
    public int startY;
    public int levelWidth;
    public int levelHeight;
    /**
     * Indexed [row][column] in 8-pixel tiles; cell 0 is empty and cell n is solid when
     * collisionMap[n - 1] is non-zero.
     */
    public short[][] layerMap;
    public short[] collisionMap;
    /**
     * Copied from staticMapData at each prepareLevel, because drawOverlay moves the particles in
     * place.
     */
    public short[][][] mapData;
    public short[][][] staticMapData;
    public short[][] rawObjects;
    public short[][] objects;
    /**
     * Enemies use 0 for idle, 1 for seeing the player, 2 for dying; messages and wind use 1 while
     * the player is inside.
     */
    public int[] objectStates;
    public int[] objectTimers;
    public int[] switchStates;
    public int[] objectHealth;
    public int[] objectSpeeds;
    public int[] objectDirs;
    public int[] objectFrames;
    public int[] objectTargets;
    public int[] objectDelays;
    public int[] objectCounters;
    /**
     * Indexed by a door's id in slot 5: -1 is closed and solid, 0 open.
     */
    public int[] doorStates = new int[0];
    /**
     * Per level and object index, so a level's object indexes must stay below 64.
     */
    public byte[][] collected = new byte[5][64];
    public int pickupCount = 64;
    public int currentObject;
    public int levelTimer;
    public boolean timerRunning;
    public boolean levelDone;
    public boolean slowing;
    public boolean unstuck;

    // messages and effects
    public int popupMessage;
    public boolean messageActive;
    public boolean tipPending;
    public boolean overlayOn;
    public boolean effectsOn;

    // level 4
    public int duelMode;
    public int bossState;
    public int bossTarget;
    public int bossTimer;
    public int bossFrame;
    public int duelSide;
    public int duelX;
    public int duelPower;
    public int duelHits;
    public int duelMisses;
    public int duelScore;
    public boolean carVisible;
    public int carFrame;
    public int carFrameMax;

    // score
    public int[][] stats = new int[5][6];
    public int totalScore;
    public int[] highScores = new int[5];
    public int comboCount;

    private int playerX;
    private int velocityY;
    private int walkFrame;
    private int fireDelay;
    private int hurtTimer;
    private int camX;
    private int camY;
    private int leadX;
    private int leadY;
    private int tipId;
    private int hintId;
    private int timerFrames;
    private int comboTimer;
    private int effect;
    private int effectTimer;
    private int effectX;
    private int effectY;
    int bossX;
    private int bossY;
    int bossHealth;
    private int leaveTimer;
    /**
     * Twelve shot slots shared by the player and enemies; a speed of 0 marks a free slot.
     */
    private final int[] shotX = new int[12];
    private final int[] shotY = new int[12];
    private final int[] shotSpeed = new int[12];
    private final int[] shotDamage = new int[12];
    private final boolean[] shotByEnemy = new boolean[12];
    /**
     * The tile state each door was last placed with, so placeTiles runs only when a door changes.
     */
    private int[] doorsDrawn = new int[0];

    public GameWorld(GameListener canvas) {
        this.canvas = canvas;
    }


    // ------------------------------------------------------------------ the level

    /** A new level: everything that the last one left behind. */
    public void reset() {
        // Zero speed frees every shot slot.
        for (int i = 0; i < shotSpeed.length; i++) {
            shotSpeed[i] = 0;
        }
        velocityY = 0;
        jumpState = 0;
        walkFrame = 0;
        fireDelay = 0;
        hurtTimer = 0;
        deathTimer = 0;
        effectTimer = 0;
        comboTimer = 0;
        leaveTimer = 0;
        leadX = 0;
        leadY = 0;
        slowing = false;
        unstuck = false;
        inputLocked = false;
        carVisible = false;
        carFrame = 0;
        scrollSpeed = 0;
    }

    /** After the objects are read: their health and patrols, the doors, the start supplies. */
    public void prepareLevel() {
        // Door ids are counted as the highest id plus one, so doorStates covers every id even with
        // gaps.
        int doors = 0;
        for (int i = 0; i < objects.length; i++) {
            short[] o = objects[i];
            // Level data of 0 or less gives 30 health and a speed of 1.
            objectHealth[i] = o[9] > 0 ? o[9] : 30;
            // The start x is kept as the patrol centre that updateEnemy measures o[12] from.
            objectTargets[i] = o[1];
            objectDirs[i] = 1;
            objectSpeeds[i] = o[11] > 0 ? o[11] : 1;
            if (o[0] == DOOR) {
                doors = Math.max(doors, o[5] + 1);
            }
            if (o[0] == COVER && lvNumber == 4 && duelMode == 0) {
                for (int row = 0; row <= 1; row++) {
                    // Two rows of four 8-pixel tiles, snapped to the tile grid and starting 16 px
                    // left of the cover, the same 32 by 16 box that isSolid treats as solid.
                    canvas.placeTiles(4, o[1] / 8 * 8 - 16, o[2] / 8 * 8 + row * 8 - 8, (short) GameListener.switchTiles[4][1], -1);
                }
            }
        }
        doorStates = new int[doors];
        doorsDrawn = new int[doors];
        // nothing drawn yet: the first frame draws each door as its state is
        for (int d = 0; d < doors; d++) {
            // -1 matches neither drawn state 0 nor 1, so the DOOR case places tiles for every door
            // on the first frame.
            doorsDrawn[d] = -1;
        }
        for (int j = 0; j < mapData.length; j++) {
            for (int r = 0; r < mapData[j].length; r++) {
                System.arraycopy(staticMapData[j][r], 0, mapData[j][r], 0, mapData[j][r].length);
            }
        }
        // Energy starts full; only weaponMode 1 starts with ammo for the two extra weapons.
        inventory[5] = 300;
        if (weaponMode == 1) {
            inventory[6] = 20;
            inventory[7] = 10;
        }
        // The boss starts 80 px from the right edge at the player's start height.
        bossX = levelWidth - 80;
        bossY = startY;
        bossHealth = BOSS_HEALTH;
        duelScore = 0;
        totalScore = 0;
    }

    /** Whether the map point is solid: a solid tile, a closed switch or door column, or a cover. */
    boolean isSolid(int x, int y) {
        // Above the map is open while the sides and below are walls.
        if (y < 0) {
            return false;
        }
        if (x < 0 || x >= levelWidth || y >= levelHeight) {
            return true;
        }
        int cell = layerMap[y >> 3][x >> 3];
        if (cell > 0 && collisionMap[cell - 1] != 0) {
            return true;
        }
        for (int i = 0; i < objects.length; i++) {
            short[] o = objects[i];
            boolean closed = o[0] == SWITCH && switchStates[i] == 0
                    || o[0] == DOOR && doorStates[o[5]] == -1;
            if (closed) {
                // the column of 7 tiles above the object's floor
                int bottom = (o[2] - 8) / 8 * 8 + 8;
                if (x >= o[1] / 8 * 8 && x < o[1] / 8 * 8 + 8 && y < bottom && y >= bottom - 56) {
                    return true;
                }
            } else if (o[0] == COVER && lvNumber == 4 && duelMode == 0) {
                int left = o[1] / 8 * 8 - 16;
                int top = o[2] / 8 * 8 - 8;
                if (x >= left && x < left + 32 && y >= top && y < top + 16) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean onGround(int x, int y) {
        // Three feet points 5 px apart, so a player half over an edge still stands.
        return isSolid(x - 5, y) || isSolid(x, y) || isSolid(x + 5, y);
    }

    /** Whether the player's body (12 by 28 pixels, feet at x, y) fits there; no tile row passes between its points. */
    public boolean canMoveXY(int x, int y) {
        // Three columns by ten rows (dy 1, 4, ..., 28); the 3-pixel row step is below the 8-pixel
        // tile so no tile row falls between checks.
        for (int dx = -5; dx <= 5; dx += 5) {
            for (int dy = 1; dy <= 28; dy += 3) {
                if (isSolid(x + dx, y - dy)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ the player

    public int getPlayerX() {
        return playerX;
    }

    public int getPlayerY() {
        return fixedY >> 8;
    }

    public void setPlayerX(int x) {
        playerX = x;
    }

    public void setPlayerY(int y) {
        // Placing the player stops any jump or fall in progress.
        fixedY = y << 8;
        velocityY = 0;
        jumpState = 0;
    }

    public void addX(int dx) {
        playerX += dx;
    }

    public boolean canJump() {
        return jumpState == 0 && onGround(playerX, getPlayerY());
    }

    public void startJump() {
        velocityY = -JUMP_SPEED;
        jumpState = 1;
    }

    /** Falls or rises a pixel at a time, so that no floor or ceiling is passed through. */
    private void fall() {
        // Example: from rest the first frame adds 64, so the target is fixedY + 64 and the pixel y
        // changes only once the fraction crosses 256.
        velocityY = Math.min(velocityY + GRAVITY, MAX_FALL);
        int target = (fixedY + velocityY) >> 8;
        int y = getPlayerY();
        while (y != target) {
            // Going down, the first pixel row where the feet touch solid ends the fall there.
            if (target > y && onGround(playerX, y)) {
                fixedY = y << 8;
                velocityY = 0;
                jumpState = 0;
                return;
            }
            // Going up, a body that would not fit one pixel higher stops the rise at a head bump,
            // keeping jumpState so the fall continues next frame.
            if (target < y && !canMoveXY(playerX, y - 1)) {
                fixedY = y << 8;
                velocityY = 0;
                return;
            }
            y += target > y ? 1 : -1;
        }
        fixedY += velocityY;
        // 1 rising, 0 standing, 2 falling.
        jumpState = velocityY < 0 ? 1 : onGround(playerX, y) ? 0 : 2;
        if (y >= levelHeight) {
            health = 0;
            die();
        }
    }

    private void movePlayer() {
        // Wind halves the walking speed from 2 to 1 pixel a frame.
        int speed = slowing ? 1 : 2;
        boolean walking = false;
        if (canvas.isLeftPressed()) {
            direction = 2;
            walking = true;
        } else if (canvas.isRightPressed()) {
            direction = 0;
            walking = true;
        }
        // The step is taken only if the whole body fits at the new x.
        if (walking && canMoveXY(playerX + (direction == 2 ? -speed : speed), getPlayerY())) {
            playerX += direction == 2 ? -speed : speed;
        }
        // Counts frames of walking for the walk animation, and drops to 0 on stopping.
        walkFrame = walking ? walkFrame + 1 : 0;
        if (canvas.isUpPressed() && canJump()) {
            startJump();
        }
        if (canvas.isFirePressed()) {
            fire();
        }
        if (canvas.isNum0Pressed() && weaponMode == 1) {
            // Only weaponMode 1 cycles through weapons 0, 1 and 2.
            weapon = (weapon + 1) % 3;
        }
        fall();
    }

    /** Fire uses a switch or terminal beside the player, or else shoots. */
    private void fire() {
        for (int i = 0; i < objects.length; i++) {
            short[] o = objects[i];
            // A switch or terminal within 20 px across and 24 px up or down takes the fire press,
            // and no shot is fired that frame.
            if ((o[0] == SWITCH || o[0] == TERMINAL) && Math.abs(playerX - o[1]) < 20 && Math.abs(getPlayerY() - o[2]) < 24) {
                if (o[0] == SWITCH) {
                    switchStates[i] ^= 1;
                    // After the toggle, state 0 is closed and solid in isSolid, so it gets the
                    // closed tile (index 1) over the 7-tile column.
                    canvas.placeTiles(7, o[1], o[2] - 8, (short) GameListener.switchTiles[lvNumber][switchStates[i] == 0 ? 1 : 0], 3);
                } else {
                    o[3] = 1;
                }
                return;
            }
        }
        // fireDelay spaces shots 6 frames apart; in weaponMode 0 weapon 0 has no shot.
        if (fireDelay > 0 || weaponMode == 0 && weapon == 0) {
            return;
        }
        if (weaponMode == 1 && weapon > 0) {
            // With weaponMode 1 the index is 5 + weapon: weapon 1 uses slot 6, weapon 2 slot 7.
            if (inventory[4 + weapon + weaponMode] <= 0) {
                ammoFlash = 16;
                return;
            }
            inventory[4 + weapon + weaponMode]--;
        }
        int speed = direction == 2 ? -6 : 6;
        // Starts 6 px ahead at 16 px above the feet; damage is 10, 20 or 30 for weapons 0 to 2.
        shoot(playerX + speed, getPlayerY() - 16, speed, 10 + 10 * weapon, false);
        stats[lvNumber][2]++;
        fireDelay = 6;
    }

    private void shoot(int x, int y, int speed, int damage, boolean byEnemy) {
        for (int i = 0; i < shotSpeed.length; i++) {
            // Takes the first free slot; with all twelve in use the shot is dropped.
            if (shotSpeed[i] == 0) {
                shotX[i] = x;
                shotY[i] = y;
                shotSpeed[i] = speed;
                shotDamage[i] = damage;
                shotByEnemy[i] = byEnemy;
                return;
            }
        }
    }

    private void hurt(int damage) {
        // A hit gives 20 frames without damage, which draw also shows as a flicker.
        if (hurtTimer > 0 || playerState == DEAD || playerState == LEAVING) {
            return;
        }
        health -= damage;
        hitFlash = 8;
        hurtTimer = 20;
        // Being hit ends the kill combo.
        comboCount = 0;
        if (health <= 0) {
            health = 0;
            die();
        }
    }

    private void die() {
        playerState = DEAD;
        deathTimer = 0;
        scanOn = false;
        visionOn = false;
    }

    /** While the HUD shows the death, it blinks. */
    public void updateDeath() {
        hitFlash = 4;
    }

    /** After the death frames: on from the checkpoint while lives last, else the retry screen. */
    private void updateDead() {
        // Counts DEATH_FRAMES (40) frames of death before going on.
        if (++deathTimer < DEATH_FRAMES) {
            return;
        }
        // Level 4 never continues from a checkpoint.
        if (lives > 0 && lvNumber != 4) {
            int left = lives - 1;
            canvas.levelSaveData(0, 0);
            // lives is set after the save call, so the result is always one fewer than before the
            // call whatever the call does.
            lives = left;
            health = 100;
            playerState = 0;
        } else if (screenState == 16) {
            canvas.setscreenState(22);
        }
    }

    public void useEnergy(int amount) {
        inventory[5] = Math.max(0, inventory[5] - amount);
    }

    // ------------------------------------------------------------------ the camera

    public int getCameraX() {
        return camX;
    }

    public int getCameraY() {
        return camY;
    }

    /** The camera's lead: where it looks beside the player. */
    public void setCameraLead(int x, int y) {
        leadX = x;
        leadY = y;
    }

    /** Follows the player, scrollSpeed pixels a frame at most when set, within the map. */
    public void updateCamera(boolean snap) {
        // Puts the player 120 px from the left and 200 px from the top of a 240 by 320 view,
        // clamped to the map: with a 480 px map and playerX 400, 280 is clamped to 240.
        int x = Math.max(0, Math.min(playerX - 120 + leadX, levelWidth - 240));
        int y = Math.max(0, Math.min(getPlayerY() - 200 + leadY, levelHeight - 320));
        if (snap || scrollSpeed <= 0) {
            camX = x;
            camY = y;
        } else {
            // Each axis moves toward the target by at most scrollSpeed pixels a frame.
            camX += Math.max(-scrollSpeed, Math.min(scrollSpeed, x - camX));
            camY += Math.max(-scrollSpeed, Math.min(scrollSpeed, y - camY));
        }
        // The canvas is told only when the camera moved.
        if (camX != lastTileX || camY != lastTileY) {
            canvas.scrollTo(camX, camY);
            lastTileX = camX;
            lastTileY = camY;
        }
    }

    // ------------------------------------------------------------------ a frame of play

    /** One painted frame of play: the player, the objects, the shots, then their drawing. */
    public void update() {
        // play is on: a message is closed, also one that an interruption left
        messageActive = false;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (fireDelay > 0) {
            fireDelay--;
        }
        if (ammoFlash > 0) {
            ammoFlash--;
        }
        if (comboTimer > 0 && --comboTimer == 0) {
            comboCount = 0;
        }
        // Exactly one of death, leaving, the duel or normal movement runs each frame.
        if (playerState == DEAD) {
            updateDead();
        } else if (playerState == LEAVING) {
            if (++leaveTimer == 60) {
                canvas.setscreenState(25);
            }
        } else if (lvNumber == 4 && duelMode == 1) {
            updateDuel();
        } else {
            movePlayer();
        }
        for (int i = 0; i < objects.length; i++) {
            updateObject(i);
        }
        updateShots();
        if (lvNumber == 4 && duelMode == 0) {
            updateBoss();
        }
        updateTimers();
        // Drawn before the camera moves, so the objects are drawn where this frame left them.
        draw(graphics);
        updateCamera(false);
    }

    private static boolean isEnemy(int type) {
        return type == GUARD || type == GUNNER || type == FLYER || type == SENTRY;
    }

    private boolean touches(short[] o) {
        // A box 12 px either side and 24 px above or below the player's feet.
        return Math.abs(playerX - o[1]) < 12 && Math.abs(getPlayerY() - o[2]) < 24;
    }

    private void updateObject(int i) {
        short[] o = objects[i];
        // Items, exits and messages react only while the player is alive, not leaving, and no
        // message is open.
        boolean free = playerState != DEAD && playerState != LEAVING && !messageActive;
        switch (o[0]) {
            case GUARD:
            case GUNNER:
            case FLYER:
            case SENTRY:
                // Slot 3 set to 1 removes the enemy from play and drawing.
                if (o[3] == 0) {
                    updateEnemy(i, o);
                }
                break;
            case EXIT:
                // levelDone keeps the exit from scoring twice.
                if (free && touches(o) && !levelDone) {
                    levelDone = true;
                    score();
                    canvas.setscreenState(27);
                }
                break;
            case CHECKPOINT:
                // Each checkpoint saves once per level, passing its object index.
                if (free && touches(o) && collected[lvNumber][i] == 0) {
                    collected[lvNumber][i] = 1;
                    canvas.levelSaveData(1, i);
                    canvas.statsData(1, 0, 0);
                }
                break;
            case PICKUP:
                if (free && touches(o) && collected[lvNumber][i] == 0) {
                    collected[lvNumber][i] = 1;
                    take(o[5]);
                }
                break;
            case MESSAGE:
            case WEAPON:
                // shown once each time the player walks in; drawPopup marks what it uses up
                boolean inside = touches(o);
                // objectStates holds 1 while the player stays inside, so the message opens on
                // entering and not on every frame.
                if (free && inside && objectStates[i] == 0 && collected[lvNumber][i] == 0) {
                    // Weapon items always show string 61; messages show their own string from slot
                    // 5.
                    popupMessage = o[0] == WEAPON ? 61 : o[5];
                    tipPending = o[6] > 0;
                    tipId = o[6];
                    messageActive = true;
                    currentObject = i;
                    canvas.setscreenState(24);
                }
                objectStates[i] = inside ? 1 : 0;
                break;
            case HINT:
                if (free && touches(o) && collected[lvNumber][i] == 0) {
                    collected[lvNumber][i] = 1;
                    hintId = o[5];
                    canvas.setscreenState(29);
                }
                break;
            case TIMER:
                if (free && touches(o) && collected[lvNumber][i] == 0 && !timerRunning) {
                    collected[lvNumber][i] = 1;
                    // Slot 5 is the time in units of 20 frames, since updateTimers counts one down
                    // every 20 frames.
                    levelTimer = o[5];
                    timerRunning = true;
                } else if (free && collected[lvNumber][i] == 1 && !timerRunning) {
                    // taken before a continue or a retry: the clock runs again from what MainCanvas set, or from its own time
                    levelTimer = levelTimer > 0 ? levelTimer : o[5];
                    timerRunning = true;
                }
                break;
            case WIND:
                // a stretch of o[5] pixels where the wind slows the player and the overlay shows
                boolean windy = playerX >= o[1] && playerX < o[1] + o[5];
                // slowing and the overlay change only when the player crosses the zone's edge.
                if (windy != (objectStates[i] == 1)) {
                    slowing = windy;
                    overlayOn = windy;
                }
                objectStates[i] = windy ? 1 : 0;
                break;
            case TERMINAL:
                // A used terminal opens the door whose id is in its slot 5.
                if (o[3] == 1 && doorStates[o[5]] == -1) {
                    doorStates[o[5]] = 0;
                }
                break;
            case DOOR:
                // A closed door (-1) takes tile index 1, an open one index 0.
                int state = doorStates[o[5]] == -1 ? 1 : 0;
                if (doorsDrawn[o[5]] != state) {
                    doorsDrawn[o[5]] = state;
                    canvas.placeTiles(7, o[1], o[2] - 8, (short) GameListener.switchTiles[lvNumber][state], 3);
                }
                break;
            default:
                break;
        }
    }

    /** Pickups: 0 energy, 1 health, 2 ammo, 3 a life. */
    private void take(int kind) {
        if (kind == 0) {
            // Energy gains 100 up to 300, health 30 up to 100, lives one up to 3.
            inventory[5] = Math.min(300, inventory[5] + 100);
        } else if (kind == 1) {
            health = Math.min(100, health + 30);
        } else if (kind == 2) {
            inventory[6] += 10;
            inventory[7] += 5;
        } else {
            lives = Math.min(3, lives + 1);
        }
        // Each pickup counts and is worth 50 points.
        stats[lvNumber][1]++;
        stats[lvNumber][3] += 50;
    }

    /**
     * Enemy slots: 4 walks on the ground (1) or flies (0), 6 damage, 7 points, 11 speed, 12
     * patrol range, 13 sight. Guards and flyers chase, gunners and sentries shoot.
     */
    private void updateEnemy(int i, short[] o) {
        if (objectStates[i] == 2) {
            // A dying enemy stays 11 frames, then slot 3 removes it.
            if (++objectCounters[i] > 10) {
                o[3] = 1;
            }
            return;
        }
        if (objectDelays[i] > 0) {
            objectDelays[i]--;
        }
        int dx = playerX - o[1];
        int dy = getPlayerY() - o[2];
        // The enemy sees across o[13] pixels and 64 pixels up or down, and never sees a dead
        // player.
        boolean sees = playerState != DEAD && Math.abs(dx) < o[13] && Math.abs(dy) < 64;
        objectStates[i] = sees ? 1 : 0;
        if (o[0] == GUNNER || o[0] == SENTRY) {
            if (sees) {
                objectDirs[i] = dx < 0 ? -1 : 1;
                // While seeing, sentries fire every 50 frames and gunners every 40, facing the
                // player.
                if (++objectTimers[i] >= (o[0] == SENTRY ? 50 : 40)) {
                    objectTimers[i] = 0;
                    // Enemy shots fly at 4 px a frame and deal the enemy's slot 6 damage.
                    shoot(o[1] + objectDirs[i] * 10, o[2] - 16, objectDirs[i] * 4, o[6], true);
                }
            }
            // A gunner stands while it sees the player; a sentry never walks.
            if (sees || o[0] == SENTRY) {
                return;
            }
        }
        int step = objectSpeeds[i];
        if (sees) {
            objectDirs[i] = dx < 0 ? -1 : 1;
            // The step is cut to the remaining distance so the chaser stops level with the player.
            step = Math.min(step, Math.abs(dx));
            // Flyers (slot 4 is 0) also close a pixel a frame on the player's height.
            if (o[4] == 0 && dy != 0) {
                o[2] += dy < 0 ? -1 : 1;
            }
        } else if (Math.abs(o[1] + objectDirs[i] * step - objectTargets[i]) > o[12]) {
            objectDirs[i] = -objectDirs[i];
        }
        int x = o[1] + objectDirs[i] * step;
        // A wall 6 px ahead at 8 px above the feet blocks any enemy; a missing floor 6 px ahead
        // also blocks ground walkers.
        boolean blocked = isSolid(x + objectDirs[i] * 6, o[2] - 8) || o[4] == 1 && !isSolid(x + objectDirs[i] * 6, o[2]);
        if (blocked) {
            objectDirs[i] = -objectDirs[i];
        } else {
            o[1] = (short) x;
        }
        // The four walk frames advance once every 4 game frames.
        if ((frameCount & 3) == 0) {
            objectFrames[i] = (objectFrames[i] + 1) & 3;
        }
        if (touches(o)) {
            hurt(o[6]);
        }
    }

    private void damage(int i, int amount) {
        short[] o = objects[i];
        objectHealth[i] -= amount;
        objectDelays[i] = 4;
        if (objectHealth[i] <= 0) {
            objectStates[i] = 2;
            objectCounters[i] = 0;
            // A kill within 40 frames of the last one extends the combo.
            comboCount = comboTimer > 0 ? comboCount + 1 : 1;
            comboTimer = 40;
            stats[lvNumber][0]++;
            // Each kill adds its slot 7 points plus 50 per earlier combo kill: with 100 points,
            // the third kill in a row scores 200.
            stats[lvNumber][3] += o[7] + 50 * (comboCount - 1);
            effectX = o[1];
            effectY = o[2];
            playEffect(1);
        }
    }

    private void updateShots() {
        for (int s = 0; s < shotSpeed.length; s++) {
            if (shotSpeed[s] == 0) {
                continue;
            }
            shotX[s] += shotSpeed[s];
            // A shot ends at the first solid point it reaches.
            if (isSolid(shotX[s], shotY[s])) {
                shotSpeed[s] = 0;
                continue;
            }
            if (shotByEnemy[s]) {
                // The player's hit box is 6 px either side and 28 px up from the feet.
                if (Math.abs(shotX[s] - playerX) < 6 && shotY[s] < getPlayerY() && shotY[s] >= getPlayerY() - 28) {
                    hurt(shotDamage[s]);
                    shotSpeed[s] = 0;
                }
                continue;
            }
            // The loop stops once the shot has hit, so a shot damages one enemy at most.
            for (int i = 0; i < objects.length && shotSpeed[s] != 0; i++) {
                short[] o = objects[i];
                if (isEnemy(o[0]) && o[3] == 0 && objectStates[i] != 2 && Math.abs(shotX[s] - o[1]) < 8
                        && shotY[s] < o[2] && shotY[s] >= o[2] - 24) {
                    damage(i, shotDamage[s]);
                    shotSpeed[s] = 0;
                }
            }
            // The boss box is 16 px either side and 48 px up; a hit sends it to state 3, or to 4
            // when its health runs out.
            if (shotSpeed[s] != 0 && lvNumber == 4 && duelMode == 0 && bossState < 4
                    && Math.abs(shotX[s] - bossX) < 16 && shotY[s] < bossY && shotY[s] >= bossY - 48) {
                shotSpeed[s] = 0;
                bossHealth -= shotDamage[s];
                bossTimer = 0;
                bossState = bossHealth <= 0 ? 4 : 3;
            }
        }
    }

    private void updateTimers() {
        // The level timer loses one every 20 frames; at 0 the player dies.
        if (timerRunning && ++timerFrames >= 20) {
            timerFrames = 0;
            if (--levelTimer <= 0) {
                timerRunning = false;
                health = 0;
                die();
            }
        }
        if (visionOn) {
            useEnergy(1);
            visionOn = inventory[5] > 0;
        }
        if (effectTimer > 0) {
            effectTimer--;
            effectsOn = true;
        }
    }

    /** Level's end: this level's score, the best kept. */
    private void score() {
        int[] s = stats[lvNumber];
        // Example: s[4] of 125 is 1 minute 25, or 85 seconds, worth a time bonus of 3000 - 850 =
        // 2150.
        int seconds = s[4] / 100 * 60 + s[4] % 100;
        // Points plus 100 a kill and 50 a pickup plus the time bonus, less 250 each for stats slot
        // 5, never below 0.
        totalScore = Math.max(0, s[3] + s[0] * 100 + s[1] * 50 + Math.max(0, 3000 - seconds * 10) - s[5] * 250);
        if (totalScore > highScores[lvNumber]) {
            highScores[lvNumber] = totalScore;
        }
    }

    // ------------------------------------------------------------------ level 4

    /** States: 6 waiting, 0 walking to bossTarget, 1 shooting, 3 hurt, 4 falling, 5 beaten. */
    private void updateBoss() {
        bossTimer++;
        if ((bossTimer & 3) == 0) {
            bossFrame = (bossFrame + 1) & 3;
        }
        // The boss waits 40 frames at the start and 10 after a hit before walking again.
        if (bossState == 6 && bossTimer > 40 || bossState == 3 && bossTimer > 10) {
            bossState = 0;
            bossTimer = 0;
        } else if (bossState == 0) {
            if (bossTarget < 0) {
                // abs because nextInt % n can be negative; Math.max keeps the modulus above 0 on
                // narrow maps, and the target lands from x 32 upward.
                bossTarget = 32 + Math.abs(random.nextInt() % Math.max(1, levelWidth - 64));
            }
            // The boss walks 2 px a frame and gives up on the target after 80 frames.
            bossX += Math.max(-2, Math.min(2, bossTarget - bossX));
            if (bossX == bossTarget || bossTimer > 80) {
                bossState = 1;
                bossTimer = 0;
                bossTarget = -1;
            }
        } else if (bossState == 1) {
            // bossTimer reaches 10, 20 and 30 in this state, so each volley is three shots toward
            // the player.
            if (bossTimer % 10 == 0) {
                int side = playerX < bossX ? -1 : 1;
                shoot(bossX + side * 18, bossY - 16, side * 4, 10, true);
            }
            if (bossTimer >= 30) {
                bossState = 0;
                bossTimer = 0;
            }
        } else if (bossState == 4 && bossTimer > 30) {
            // The boss is beaten 31 frames after its health ran out, worth 2000 points and a kill.
            bossState = 5;
            stats[4][0]++;
            stats[4][3] += 2000;
            win();
        }
        // While not falling or beaten, touching the boss costs 15 health.
        if (bossState < 4 && Math.abs(playerX - bossX) < 20 && Math.abs(getPlayerY() - bossY) < 40) {
            hurt(15);
        }
    }

    /** An attack comes from duelSide; the corner key of that side answers it in time. */
    private void updateDuel() {
        duelPower += 30;
        // Example: duelPower restarts at 2, so after 30 frames it is 902 and duelX is 145 - 902 *
        // 60 / 1800 = 115, reaching 85 at the window's end.
        duelX = 145 - duelPower * 60 / DUEL_WINDOW;
        // Keys 1, 3, 7 and 9 answer sides 1 to 4; if several are down the earlier one in this
        // order counts.
        int answer = canvas.isNum1Pressed() ? 1 : canvas.isNum3Pressed() ? 2 : canvas.isNum7Pressed() ? 3 : canvas.isNum9Pressed() ? 4 : 0;
        // Without an answer the duel waits until the window runs out, when answer 0 never matches
        // a side and counts as a miss.
        if (answer == 0 && duelPower < DUEL_WINDOW) {
            return;
        }
        if (answer == duelSide) {
            duelHits++;
            duelScore++;
            stats[4][3] += 300;
        } else {
            duelMisses++;
            // A miss costs 20 health directly, with no invulnerability frames.
            health = Math.max(0, health - 20);
            hitFlash = 8;
            if (health == 0) {
                die();
                return;
            }
        }
        if (duelScore >= DUEL_WIN) {
            stats[4][0]++;
            win();
            return;
        }
        duelPower = 2;
        // The next side is random from 1 to 4: 1 top left, 2 top right, 3 bottom left, 4 bottom
        // right, as draw marks them.
        duelSide = Math.abs(random.nextInt() % 4) + 1;
        direction = (duelSide & 1) != 0 ? 0 : 2;
    }

    /** Level 4 is won: the score, then the player leaves in the car. */
    private void win() {
        levelDone = true;
        score();
        playerState = LEAVING;
        carVisible = true;
        // inputLocked is set for the leaving car; update then only counts leaveTimer to 60 before
        // screen 25.
        inputLocked = true;
        leaveTimer = 0;
    }

    public void resetCar() {
        carFrame = 0;
        carVisible = false;
        playerState = 0;
        leaveTimer = 0;
    }

    // ------------------------------------------------------------------ drawing

    private void draw(Graphics g) {
        // Levels 1 and 3 draw enemies from set 2 and the player from set 1; other levels use sets
        // 3 and 0.
        boolean armedSets = lvNumber == 1 || lvNumber == 3;
        for (int i = 0; i < objects.length; i++) {
            short[] o = objects[i];
            int type = o[0];
            if (isEnemy(type)) {
                if (o[3] == 0) {
                    // Dying enemies use frame 13 and sentries 12; others add the walk frame to 8
                    // for flyers, 0 for guards, 4 for gunners.
                    int frame = objectStates[i] == 2 ? 13 : type == SENTRY ? 12 : (type == FLYER ? 8 : type * 4) + objectFrames[i];
                    int set = armedSets ? 2 : 3;
                    canvas.drawSprite(o[1], o[2], frame, set, objectDirs[i] < 0 ? (set == 2 ? 4 : 2) : 0);
                }
            } else if (type == EXIT || type == CHECKPOINT || type == TERMINAL || collected[lvNumber][i] == 0 && (type == PICKUP || type == WEAPON)) {
                // Exit 0, checkpoint 1 or 2 once reached, pickup 3 plus its kind, weapon 7,
                // terminal 8 or 9 once used.
                int frame = type == EXIT ? 0 : type == CHECKPOINT ? 1 + collected[lvNumber][i] : type == PICKUP ? 3 + o[5] : type == WEAPON ? 7 : 8 + o[3];
                canvas.drawSprite(o[1], o[2], frame, 6, 0);
            }
        }
        for (int s = 0; s < shotSpeed.length; s++) {
            if (shotSpeed[s] != 0) {
                canvas.drawSprite(shotX[s], shotY[s], shotByEnemy[s] ? 1 : 0, 5, 0);
            }
        }
        if (lvNumber == 4 && duelMode == 0 && bossState != 5) {
            canvas.drawSprite(bossX, bossY, bossState == 3 ? 4 : bossFrame, 7, playerX < bossX ? 2 : 0);
        }
        if (lvNumber == 4 && duelMode == 1 && playerState != LEAVING) {
            // The attacker is drawn relative to the camera, from camX + 160 moving left to camX +
            // 100 as the window runs out.
            canvas.drawSprite(camX + 120 + duelX - 145 + 40, getPlayerY(), 5, 7, 2);
            g.setColor(0xFF0000);
            // A red marker in the screen corner of the attacking side.
            g.fillRect((duelSide & 1) != 0 ? 4 : 224, duelSide <= 2 ? 24 : 250, 12, 12);
        }
        // While hurt the player is hidden on two of every four frames.
        if (playerState != LEAVING && (hurtTimer & 2) == 0) {
            // Dead 6, in the air 5, walking 1 to 4 changing every 3 frames, standing 0.
            int frame = playerState == DEAD ? 6 : jumpState != 0 ? 5 : walkFrame > 0 ? 1 + (walkFrame / 3) % 4 : direction == 6 ? 7 : 0;
            canvas.drawSprite(playerX, getPlayerY(), frame, armedSets ? 1 : 0, direction == 2 ? 2 : 0);
        }
        if (timerRunning) {
            canvas.drawString(g, String.valueOf(levelTimer), 120, 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The scan marks every enemy and item on the screen. */
    public void scan() {
        Graphics g = graphics;
        g.setColor(0x00FF00);
        for (int i = 0; i < objects.length; i++) {
            short[] o = objects[i];
            boolean enemy = isEnemy(o[0]) && o[3] == 0;
            boolean item = (o[0] == PICKUP || o[0] == WEAPON) && collected[lvNumber][i] == 0;
            if (enemy || item) {
                // Screen coordinates: a 20 by 30 box standing on each object's feet.
                g.drawRect(o[1] - camX - 10, o[2] - camY - 30, 20, 30);
            }
        }
    }

    /** Wind: the particles of this level's map data block, moved a step each frame. */
    public void drawOverlay(Graphics g) {
        // Each particle row is x, y, dx, dy, wrapping within the 240 by 320 screen; the level
        // number picks the block.
        short[][] particles = mapData[lvNumber % mapData.length];
        g.setColor(0xA0A0C0);
        for (int i = 0; i < particles.length; i++) {
            short[] p = particles[i];
            // Adding 240 before the modulo keeps x non-negative for a negative dx.
            p[0] = (short) ((p[0] + p[2] + 240) % 240);
            p[1] = (short) ((p[1] + p[3] + 320) % 320);
            g.drawLine(p[0], p[1], p[0] - p[2], p[1] - p[3]);
        }
    }

    /** Effect n plays for 12 frames where it was started. */
    public void playEffect(int n) {
        effect = n;
        effectTimer = 12;
        if (n == 33) {
            effectX = playerX;
            effectY = getPlayerY();
        }
    }

    public void drawEffects(Graphics g) {
        // The ring grows 3 px a frame, from radius 0 when started to 36 when the timer ends.
        int r = (12 - effectTimer) * 3;
        g.setColor(effect == 33 ? 0xC0A080 : 0xFFFF00);
        g.drawArc(effectX - camX - r, effectY - camY - 12 - r, 2 * r, 2 * r, 0, 360);
    }

    public void drawTipScreen(Graphics g) {
        drawNote(g, tipId);
    }

    public void drawHintScreen(Graphics g) {
        drawNote(g, hintId);
    }

    /** A string in a box over the play screen; fire goes back to play. */
    private void drawNote(Graphics g, int id) {
        g.setColor(0);
        g.fillRect(10, 100, 220, 120);
        g.setColor(0x8C9CB5);
        g.drawRect(10, 100, 220, 120);
        // The added space lets the loop flush the last word; a caret also ends a word.
        String text = canvas.loadString(id) + " ";
        StringBuffer line = new StringBuffer();
        int y = 108;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != ' ' && c != '^') {
                continue;
            }
            String word = text.substring(start, i);
            start = i + 1;
            // Lines wrap at 200 px; a single word wider than that still gets its own line.
            if (line.length() > 0 && canvas.textWidth(line + " " + word) > 200) {
                canvas.drawString(g, line.toString(), 120, y, Graphics.TOP | Graphics.HCENTER);
                y += canvas.fontHeight();
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        canvas.drawString(g, line.toString(), 120, y, Graphics.TOP | Graphics.HCENTER);
        if (canvas.isFirePressed()) {
            canvas.setscreenState(16);
        }
    }
}
