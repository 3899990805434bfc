import java.util.Random;

import javax.microedition.lcdui.Graphics;

/** The game itself: the player, the level and its objects, the camera, the score. */
public final class GameWorld {
    public static boolean scanOn;
    public static boolean visionOn;

    private final GameListener canvas;
    public Graphics graphics;
    public Random random = new Random();

    // state flow
    public int screenState;
    public int returnState;
    public int lvNumber = -1;
    public boolean inputLocked;
    public int frameCount;

    // the player
    public int playerState;
    public int direction;
    public int jumpState;
    public int fixedX;
    public int fixedY;
    public int health;
    public int lives;
    public int weaponMode;
    public int weapon;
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
    public short[][] layerMap;
    public short[] collisionMap;
    public short[][][] mapData;
    public short[][][] staticMapData;
    public short[][] rawObjects;
    public short[][] objects;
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
    public int[] doorStates = new int[0];
    public byte[][] collected = new byte[5][64];
    public int pickupCount;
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

    public GameWorld(GameListener canvas) {
        this.canvas = canvas;
    }

    public int getPlayerX() { return 0; }
    public int getPlayerY() { return 0; }
    public void setPlayerX(int x) { }
    public void setPlayerY(int y) { }
    public void addX(int dx) { }
    public boolean canJump() { return false; }
    public boolean canMoveXY(int x, int y) { return true; }
    public void startJump() { }
    public int getZoomX() { return 0; }
    public int getZoomY() { return 0; }
    public void updateCamera(boolean snap) { }
    public void setXandY(int x, int y) { }
    public void reset() { }
    public void prepareLevel() { }
    public void update() { }
    public void updateDeath() { }
    public void useEnergy(int n) { }
    public void scan() { }
    public void drawOverlay(Graphics g) { }
    public void drawEffects(Graphics g) { }
    public void playEffect(int n) { }
    public void drawTipScreen(Graphics g) { }
    public void drawHintScreen(Graphics g) { }
    public void resetCar() { }
}
