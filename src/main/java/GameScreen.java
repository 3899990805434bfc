/*
 * Runs the game's front end and level startup as a state machine keyed on player.state. Each
 * frame, paintScreen hands control to one draw method, which renders its screen, polls keys and
 * moves on through setState; menuCursor, scrollOffset and the soft-key labels are shared between
 * those screens. Startup goes handleEvent(0) → loadResources, then states 1 to 5 show the loading
 * bar, splash, language choice and title screen. Starting a stage passes through state 14, which
 * loads the stage's sprite rows and calls setupLevel → resetLevel → loadLevelData to rebuild
 * player.objects. setupLevel then either restores or writes record slots 0 (progress), 1 (stage
 * stats) and 3 (level snapshot); slot 2 holds the sound setting.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the UI state and the persistence helpers, while Player holds the game world. Most methods
 * read and write Player fields directly, so the two objects must be kept in step. LevelTable
 * supplies TILE_TABLE, indexed by stage and then by tile column.
 */
public final class GameScreen extends BaseCanvas implements LevelTable {

    /**
     * Set from paintScreen's argument at the start of every paint. drawSprite, placeTiles and
     * setMapTarget take no Graphics of their own and draw with this one, so they need at least one
     * paint to have happened first.
     */
    public Graphics graphics;
    public Player player;
    public SoundManager sound;
    /**
     * Stays -1 until any stage is reached. drawLevelSelect lifts it to 0, drawScoreScreen raises
     * it as stages are cleared, drawStageMenu clamps it to 4, and record 0 stores it as one byte.
     */
    public byte maxUnlockedStage = -1;
    /**
     * Layout is computed from these two fields. However, drawLanguageMenu and drawFadeOut fill a
     * literal 128x128 area and initTileMap creates a 128x128 map, so changing these alone does not
     * resize every screen.
     */
    public int screenWidth = 128;
    public int screenHeight = 128;
    /**
     * Shared frame counter. drawLoadingScreen fills the bar as it climbs to 99, drawFadeIn holds
     * the splash until it passes 20, and loadResources bumps it between steps before setting it
     * back to 0.
     */
    public short progressTick = 0;
    public Image splashImage;
    public Image hudImage;
    public Image bottomImage;
    /**
     * String ids for the soft-key captions drawn at the end of paintScreen; -1 draws nothing. Each
     * state method sets both on every paint, so a value only lasts until the next state draws.
     */
    public static int leftSoftLabel = -1;
    public static int rightSoftLabel = -1;
    /**
     * Selected row of whichever list menu is showing. Code that changes state sets it to the row
     * the next screen should start on; for example, returning from the options screen to the main
     * menu sets it to 2.
     */
    public int menuCursor;
    /**
     * Serves two roles: the highlighted row of the language menu, and the first visible line of
     * drawWrappedText, which clamps it to the text's line count. Screens leaving a scrolled text
     * reset it to 0.
     */
    public int scrollOffset;
    /**
     * Replaced in drawChapterSelect with one of five title sets, chosen by languageKey.
     */
    public String[] chapterTitles = {"TERMINAL CITY", "HOLDING CELLS", "THE COMPLEX", "DEEP WITHIN", "THE DUEL"};
    public byte chapterCursor = -1;
    /**
     * Both toggles hold 0 or 1 and flip with ^= 1; getLocalizedText appends string 43 or 44 to the
     * matching menu labels. Only sfxEnabled is written to record 2; musicEnabled is chosen on the
     * press-start screen.
     */
    public int musicEnabled;
    public int sfxEnabled;
    /**
     * True when a saved game is being continued; setupLevel then restores records 3 and 1 instead
     * of writing fresh ones.
     */
    public boolean gameRunning;
    /**
     * Eleven rows of up to 258 sprites. This class fills rows 0, 1, 2, 5, 6 and 7, each paired
     * with a sheet resource whose id is one lower than the set's id, and drawSprite relies on that
     * pairing.
     */
    public Sprite[][] spriteSets;
    public Sprite backdropSprite;
    public Sprite overlaySprite;
    /**
     * The highlight font is used only by drawMenuRows on the language screen and is released on
     * the press-start screen; the normal font serves every other line of text.
     */
    private Sprite[] highlightFont;
    private Sprite[] normalFont;
    /**
     * Refreshed from getFontHeight by every text draw. Several screens divide screenHeight by it
     * before drawing, so it must already hold a positive height from an earlier text draw.
     */
    public static int textHeight;
    /**
     * Timeline of the stage intro: setState(14) zeroes it, drawStageIntro loads the level at 60
     * and enters the level at 270, and setupLevel jumps it to 261.
     */
    public int frameCounter;
    /**
     * Set when the score screen moves on to stage 4. While true, the start-choice screen offers no
     * way back, and handleEvent(1) sends the player there.
     */
    public boolean finalStageDone;
    /**
     * Set once the last stage is cleared; the name list then shows only the right-hand soft key
     * with string 16.
     */
    public boolean gameWon;
    /**
     * Cleared by handleEvent(5) on the splash screen, so drawSplashMenu stops restarting the menu
     * track.
     */
    public boolean menuMusicOn;
    /**
     * Holds one of 85 to 89, set by the chosen row of the language menu. Layout code checks it to
     * shift text that runs long in that language.
     */
    public static int languageKey;
    public int blinkCounter;
    /**
     * Slot being edited on the name screen, or -1 when none; while it is -1, the arrow keys do
     * nothing there.
     */
    public static int nameSlotIndex = -1;
    public int letterIndex;
    /**
     * Built lazily from strings 32 to 36, the same ones the stage menu lists, and edited in place
     * one letter at a time.
     */
    public String[] slotNames;
    public int animCounter;
    /**
     * Height in pixels of the current dialog box, derived from measureWrappedLines; set back to 0
     * when a dialog closes.
     */
    public int textBlockHeight;
    public int scrollAccumulator;
    /**
     * Y position of the scan sweep line. It starts one screen height above the top so each sweep
     * enters from above, and is reset there when it leaves the bottom.
     */
    public int scanlineY;
    public int minutes;
    public int hours;
    public int seconds;
    /**
     * Stored as bytes, so setTileset wraps any value outside -128 to 127.
     */
    public byte tileOffsetX;
    public byte tileOffsetY;
    public int mapOriginX;
    public int mapOriginY;
    /**
     * Null until initTileMap runs. drawGameplay, placeTiles and setMapTarget all use it, and
     * loadLevelData calls placeTiles, so it must exist before a level loads.
     */
    public TileMap tileMap;
    public int tilesetIndex;
    /**
     * Multiplier for the save buffers: 16 × 500 = 8000 bytes for the level record, 16 × 16 = 256
     * for stats, and 16 × 10 = 160 for settings.
     */
    public int saveBlockSize;
    /**
     * Saved and restored with the level record, and zeroed by resetLevel.
     */
    public int levelVariant;

    /**
     * Sets starting values only; nothing is loaded from resources until handleEvent(0) runs
     * loadResources.
     */
    public GameScreen(MIDlet vMidlet) {
        super(vMidlet);

        System.currentTimeMillis();
        int[] keys = new int[]{18, 24, 20, 22, 21, 17, 19, 23, 25, 16};
        gameRunning = false;
        menuMusicOn = true;
        blinkCounter = 0;
        letterIndex = 0;
        textBlockHeight = 0;
        // Starts the sweep one screen above the top, the same reset that drawPlayerLayer applies
        // after each sweep.
        scanlineY = -screenHeight;
        minutes = 0;
        hours = 0;
        seconds = 0;
        saveBlockSize = 16;
        levelVariant = 0;
        // Player is built with a back reference to this screen. State 1 makes the first paint show
        // the loading bar.
        player = new Player(this);
        player.state = 1;
        sound = new SoundManager(this);
        // All rows start null; loadSpriteSet fills a row and releaseCachedSprites empties the
        // stage rows again.
        spriteSets = new Sprite[11][258];

    }

    /**
     * Loads everything the menus and levels share, in an order later steps rely on. The splash
     * comes first for the loading screen, and the tile layers come before anything else touches
     * readBuffer. Then come the menu sprites, the HUD strip, saved progress (which sets
     * player.stage to -1 when no save exists), the sound setting and the tile flag table.
     */
    private void loadResources() {
        splashImage = loadImage(10243);
        progressTick = 0;
        loadTileLayers();
        progressTick += 2;
        loadMenuAssets();
        progressTick += 2;
        loadHudImage();
        progressTick += 2;
        // Load saved game state
        loadOrSaveGame(0);
        progressTick += 2;
        // With no settings record, sound effects default to on.
        loadOrSaveSettings(0);
        progressTick += 2;
        loadStageData();
        progressTick += 2;
        // Ends at 0 so drawLoadingScreen then animates the bar from empty to full over a hundred
        // paints.
        progressTick = 99;
        progressTick = 0;
    }

    /**
     * Reads 91 shorts from resource 1030 into player.tileFlags; readShortBlock releases the buffer
     * afterwards.
     */
    private void loadStageData() {
        player.tileFlags = readShortBlock(1030, 91);
    }

    /**
     * Reads six layers and six overlay layers from resource 1024. With rowCount 0 and no header,
     * each grid's row count and row lengths come from the data stream itself.
     */
    private void loadTileLayers() {
        player.layers = new short[6][][];
        player.overlayLayers = new short[6][][];
        progressTick++;
        for (int tile = 0; tile < 6; tile++) {
            player.layers[tile] = readLayerData(1024, 0, false);
            progressTick++;
        }
        for (int tile = 0; tile < 6; tile++) {
            player.overlayLayers[tile] = readLayerData(1024, 0, false);
            progressTick++;
        }
        // Leaves the reader rewound and the buffer released, so the next reader starts from a
        // fresh resource.
        readPos = 0;
        readBuffer = null;
    }

    /**
     * Replaces the whole row with the sprites from resourceId; whatever the row held before is
     * dropped.
     */
    public final void loadSpriteSet(int resourceId, int setIndex) {
        spriteSets[setIndex] = loadSprites(resourceId);
    }

    private void loadMenuAssets() {
        // Row 6 and sheet 4096 stay loaded for the whole run: releaseCachedSprites never clears
        // row 6, and drawSprite maps row 6 to 4096.
        loadSpriteSet(4098, 6);
        loadSpriteSheet(4096);
    }

    private void loadHudImage() {
        // The HUD image is a strip of 22-pixel-wide cells; drawHud and drawInterface show one cell
        // at a time by clipping.
        hudImage = loadImage(4103);
        progressTick++;
        progressTick++;
    }

    // state 14
    private void drawStageIntro(Graphics graphics) {
        drawMenuBackdrop(graphics);
        // Between 61 and 260 the counter does not advance, so only setupLevel's jump to 261 can
        // move the intro past the load.
        if (frameCounter < 60 || frameCounter > 260) {
            frameCounter++;
        }

        // load the stage once the intro has run for a while
        if (frameCounter == 60) {
            loadLevelSprites();
            setupLevel();
            frameCounter++;
        }

        if (frameCounter == 270) {
            // Stage 0 shows the intro text screen (state 26) first; every other stage enters play
            // directly with full health.
            if (player.stage == 0) {
                setState(26);
            } else {
                player.stageActive = true;
                player.health = 100;
                setState(16);
                // The classic duel's boss starts from its opening action each time the stage is
                // entered.
                if (player.stage == 4) {
                    player.bossAction = 6;
                    player.bossTarget = -1;
                    player.bossTimer = -1;
                    player.bossPhase = 0;
                }
            }
            // Checked after the choice above, so it takes precedence. A continued stage 0 whose
            // saved position differs from the spawn point skips the intro text and goes straight
            // to play; if object 7 is of type 18, trigger 7 is also marked done.
            if (gameRunning && player.stage == 0 && player.getX() != player.spawnX) {
                if (player.objects[7][0] == 18) {
                    player.triggers[player.stage][7] = 1;
                }
                setState(16);
            }
        }

        if (player.state != 16) {
            // The dots grow every four paints and cycle from 0 to 3: at frameCounter 20, (20 >> 2)
            // % 4 is 1, so one dot shows. For language keys 88 and 87, the text is drawn 10 pixels
            // further left and 10 pixels higher.
            if (languageKey != 88 && languageKey != 87)
                drawTextLine(graphics,
                        getLocalizedText(28) + "...".substring(0, (frameCounter >> 2) % 4),
                        (screenWidth >> 1) - 15,
                        screenHeight >> 1,
                        20,
                        0);
            else
                drawTextLine(graphics,
                        getLocalizedText(28) + "...".substring(0, (frameCounter >> 2) % 4),
                        (screenWidth >> 1) - 25,
                        (screenHeight >> 1) - 10,
                        20,
                        0);
        }

        // No soft keys are active during the intro.
        leftSoftLabel = -1;
        rightSoftLabel = -1;
    }


    /**
     * Builds a fresh copy of the stage. In every caller here, mode is the stage index; it picks
     * the trigger row and the playable character. The order matters: stats and inventory are
     * cleared, music starts, player.reset runs, and then loadLevelData reads the spawn point from
     * the level header. That is why the position is set only afterwards.
     */
    private void resetLevel(int mode) {
        player.bonusCounter = 0;
        player.health = 100;
        levelVariant = 0;
        Player.transitionFlag = false;
        player.dialogActive = false;
        player.holdingItem = false;
        player.tutorialPending = false;
        player.specialCount = 0;
        player.flashTimer = 0;
        player.weaponFlash = 0;
        player.action = 0;
        player.facing = 0;
        player.overlayVisible = false;

        // clear per-stage trigger flags
        for (int i = 0; i < player.triggerCount; i++) {
            player.triggers[mode][i] = 0;
        }

        // clear tick counter and timer
        player.ticks = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;

        // Each stage has six stat slots. drawScoreScreen reads slot 4 as minutes × 100 + seconds,
        // and slot 5 counts restarts made through setState(22).
        player.stats[player.stage][0] = 0;
        player.stats[player.stage][1] = 0;
        player.stats[player.stage][2] = 0;
        player.stats[player.stage][3] = 0;
        player.stats[player.stage][4] = 0;
        player.stats[player.stage][5] = 0;
        // The zero array has 12 entries, so an inventory longer than 12 would throw here.
        int[] zeros = new int[12];
        for (int i = 0; i < player.inventory.length; i++) player.inventory[i] = zeros[i];

        playLevelMusic();
        player.reset();
        loadLevelData();
        player.setX(player.spawnX);
        player.setY(player.spawnY);
        // Stage 1 always plays as character 2 facing 6. Otherwise, mode 3 gives character 1, modes
        // 0 and 2 give character 0, and mode 4 keeps the character drawStartChoice chose.
        if (player.stage == 1) {
            player.character = 2;
            player.facing = 6;
        } else if (mode == 3) {
            player.character = 1;
        } else if (mode == 0 || mode == 2) {
            player.character = 0;
        }
        if (mode == 0) {
            // Stage 0 starts with one special.
            player.specialCount = 1;
        }
        // Stage 4 forces weapon 1. Duel type 0 resets the boss; type 1 resets the duel counters
        // and picks a side.
        if (player.stage == 4) {
            player.weapon = 1;
            if (player.duelType == 0) {
                player.bossTarget = -1;
                player.bossAction = 6;
                player.bossTimer = 0;
                player.bossPhase = 0;
            } else {
                player.duelPower = 2;
                player.duelCounter = 0;
                player.duelStep = 0;
                player.duelY = 145;
                // nextInt() % 4 lies in -3..3, so duelSide ends up between 1 and 4. For example,
                // nextInt() = -7 gives -3, then 3, then 4, which is even, so the player faces 4.
                player.duelSide = absoluteValue(player.random.nextInt() % 4) + 1;
                if ((player.duelSide & 1) != 0) {
                    player.facing = 0;
                } else {
                    player.facing = 4;
                }
            }
        } else {
            player.weapon = 0;
        }

        // The camera snaps to the new position and the locks are cleared before a zero move, so
        // the first frame starts from a settled view.
        player.updateCamera(true);
        player.lockX = -1;
        player.lockY = -1;
        player.move(0, 0);

        if (mode == 2) {
            // Applied after the camera update, so stage 2 always starts facing 0.
            player.facing = 0;
        }

        // if continuing while a save exists, restore checkpoint state
        if (gameRunning && mode == 0 && player.getX() != player.spawnX) {
            if (player.objects[7][0] == 18) {
                player.triggers[mode][7] = 1;
            }
            setState(16);
        }

        // begin runs last, after the trigger index, scan and transition flags are cleared and a
        // repaint has been requested.
        player.triggerIndex = 0;
        repaintScreen();

        Player.scanActive = false;
        Player.transitionFlag = false;
        player.begin();


    }


    /**
     * Plays one track per stage 0 to 4; any other stage value, such as -1, starts no track.
     */
    private void playLevelMusic() {
        switch (player.stage) {
            case 0:
                playMusic(2049);
                break;
            case 1:
                playMusic(3073);
                break;
            case 2:
                playMusic(8193);
                break;
            case 3:
                playMusic(7169);
                break;
            case 4:
                playMusic(11265);
                break;
        }
    }

    /**
     * Called once from drawStageIntro. After resetLevel builds the stage, a continued game
     * overlays the saved level and stats records. A new game instead writes fresh records 0, 3 and
     * 1, so a later continue starts at the spawn point. The frameCounter bumps stay below 260, so
     * they cannot reach drawStageIntro's exit value before the final jump to 261.
     */
    private void setupLevel() {

        resetLevel(player.stage);
        if (frameCounter < 260) {

            frameCounter++;
        }

        if (gameRunning) {
            // Restoring may replace position, character, facing, weapon and objects with saved
            // values; it returns early if the saved record belongs to another stage.
            loadOrSaveLevel(0, 0);
            if (frameCounter < 260) {

                frameCounter++;
            }
            loadOrSaveStats(0, 0, 0);
            if (frameCounter < 260) {

                frameCounter++;
            }


            // On a continued stage 3 whose position is still the spawn point, object 1 has field 3
            // cleared when it is of type 12.
            if (player.stage == 3 && player.getX() == player.spawnX) {
                if (player.objects[1][0] == 12) {
                    player.objects[1][3] = 0;
                }
            }
            // Repeated after the restore, because the saved record overwrites duelType, weapon and
            // facing.
            if (player.stage == 4) {
                player.weapon = 1;
                if (player.duelType == 0) {
                    player.bossTarget = -1;
                    player.bossAction = 6;
                    player.bossTimer = 0;
                    player.bossPhase = 0;
                } else {
                    player.duelPower = 2;
                    player.duelCounter = 0;
                    player.duelStep = 0;
                    player.duelY = 145;
                    player.duelSide = absoluteValue(player.random.nextInt() % 4) + 1;
                    if ((player.duelSide & 1) != 0) {

                        player.facing = 0;

                    } else {

                        player.facing = 4;
                    }
                }
            }
            if (frameCounter < 260) {

                frameCounter++;
            }
        } else {
            loadOrSaveGame(1);
            if (frameCounter < 260) {
                frameCounter++;
            }

            // Checkpoint -1 makes the level record store the player's current position, which
            // resetLevel has just set to the spawn point.
            loadOrSaveLevel(1, -1);
            if (frameCounter < 260) {

                frameCounter++;
            }
            // Update 0 writes the stats without changing slot 5.
            loadOrSaveStats(1, 0, 0);
            if (frameCounter < 260) {

                frameCounter++;
            }

        }
        // 261 lies past the freeze window in drawStageIntro, so the intro resumes counting towards
        // 270.
        frameCounter = 261;

    }


    // state 21
    private void drawTitleMenu(Graphics graphics) {
        // Shows three rows from strings 7 to 9: continue, new game and stage select. player.stage
        // is -1 when no save exists, so the continue row cannot be selected and the cursor floors
        // at 1.
        drawTextMenu(graphics, 7, 9);
        leftSoftLabel = 11;
        rightSoftLabel = 15;
        if (isUpPressed()) {
            menuCursor--;
            if (player.stage == -1 && menuCursor < 1) {
                menuCursor = 1;
            } else if (menuCursor < 0) {
                menuCursor = 0;
            }
            repaintScreen();
        } else if (isDownPressed()) {
            menuCursor++;
            if (menuCursor > 2) {
                menuCursor = 2;
            }
            repaintScreen();
        } else if (isSelectPressed() | isFirePressed()) {
            switch (menuCursor) {
                case 0: // continue the saved game
                    player.health = 100;
                    player.stageActive = true;
                    player.messageShown = false;
                    // Record 0 supplies the stage; setting gameRunning makes setupLevel restore
                    // the level and stats records.
                    loadOrSaveGame(0);
                    gameRunning = true;
                    setState(14);
                    repaintScreen();
                    break;
                case 1: // new game
                    // Without a save, a new game starts at once. With one, state 20 asks for
                    // confirmation first, because starting fresh rewrites the saved records.
                    if (player.stage == -1) {
                        player.stage = 0;
                        gameRunning = false;
                        setState(14);
                        repaintScreen();
                    } else {
                        setState(20);
                        player.stage = 0;
                    }
                    break;
                case 2: // stage select
                    // Stage select opens on its first row.
                    setState(13);
                    menuCursor = 0;
                    break;
            }
            repaintScreen();
        } else if (isBackPressed()) {
            // Back returns to the main menu at its first row.
            setState(6);
            menuCursor = 0;
            repaintScreen();
        }
    }

    /**
     * Drops the stage-specific sprite rows 0, 1, 2, 5 and 7, the overlay sprite, and the player's
     * objects and enemies. It calls the collector between batches so memory is freed before the
     * next stage loads; row 6 stays. The two frameCounter bumps are superseded in every caller
     * here, since each calls setState(14) next.
     */
    private void releaseCachedSprites() {
        if (overlaySprite != null) {
            overlaySprite = null;
        }
        frameCounter++;
        if (spriteSets[2] != null) {
            spriteSets[2] = null;
        }
        System.gc();
        if (spriteSets[1] != null) {
            spriteSets[1] = null;
        }
        if (spriteSets[5] != null) {
            spriteSets[5] = null;
        }
        if (spriteSets[0] != null) {
            spriteSets[0] = null;
        }
        System.gc();
        frameCounter++;
        if (spriteSets[7] != null) {
            spriteSets[7] = null;
        }
        if (player.objects != null) {
            player.objects = null;
        }
        System.gc();
        if (player.enemies != null) {
            player.enemies = null;
        }

    }

    /**
     * Loads each stage's sprite rows together with their sheets; stages 0 and 2 share the same
     * three sets. For stages 1 and 3, rows 7 and 1 are loaded by loadOrSaveLevel when a save is
     * restored.
     */
    private void loadLevelSprites() {
        if (player.stage == 0 || player.stage == 2) {
            loadSpriteSet(4100, 5);
            loadSpriteSheet(4097);
            loadSpriteSet(13313, 7);
            loadSpriteSheet(13312);
            loadSpriteSet(16385, 0);
            loadSpriteSheet(16384);
        }

        if (player.stage == 1) {
            loadSpriteSet(18433, 2);
            loadSpriteSheet(18432);
        }

        if (player.stage == 3) {
            loadSpriteSet(17409, 1);
            loadSpriteSheet(17408);
            loadSpriteSet(18433, 2);
            loadSpriteSheet(18432);
        }

        if (player.stage == 4) {

            loadSpriteSet(17409, 1);
            loadSpriteSheet(17408);
            loadSpriteSet(16385, 0);
            loadSpriteSheet(16384);
        }

    }


    /**
     * Reads the stage's level resource (1025 + stage) with its header, which also sets the spawn
     * point, map size and tile grid. It then widens each raw object row into a 19-slot record:
     * slot 0 holds the type, and slots 1 and 2 the position. Each type then moves its raw fields
     * into fixed slots and zeroes its runtime ones. A raw row longer than 19 shorts would overflow
     * the copy.
     */
    private void loadLevelData() {
        // Rewinds the reader so the header is read from the start of the resource.
        readPos = 0;
        readBuffer = null;
        player.objectData = readLayerData(1025 + player.stage, 0, true);
        // The three arrays share one index, with one entry per object.
        player.objects = new short[player.objectData.length][];
        player.objectTimers = new int[player.objectData.length];
        player.objectFlags = new int[player.objectData.length];

        for (int i = 0; i < player.objects.length; i++) {
            player.objects[i] = new short[19];
            for (int j = 0; j < player.objectData[i].length; j++) {
                player.objects[i][j] = player.objectData[i][j];
            }
            if (player.objects[i][0] == 6) {
                // A type 6 object draws a column of four tiles above its position, using the
                // stage's column-3 tile.
                placeTiles(4, player.objects[i][1], player.objects[i][2], (short) LevelTable.TILE_TABLE[player.stage][3], 3);
            }
            // Copies from objectData rather than objects, so the raw fields survive even though
            // slot 3 is zeroed first. Raw fields 3 to 9 move to slots 9, 12, 11, 6, 7, 13 and 14.
            if (player.objects[i][0] == 0 || player.objects[i][0] == 1 || player.objects[i][0] == 14) {
                player.objects[i][3] = 0;
                player.objects[i][9] = player.objectData[i][3];
                player.objects[i][12] = player.objectData[i][4];
                player.objects[i][11] = player.objectData[i][5];
                player.objects[i][6] = player.objectData[i][6];
                player.objects[i][7] = player.objectData[i][7];
                player.objects[i][13] = player.objectData[i][8];
                player.objects[i][14] = player.objectData[i][9];
                player.objects[i][8] = 0;

                // Slot 4 starts at 0 for type 14 and at 1 for types 0 and 1.
                if (player.objects[i][0] == 14) {
                    player.objects[i][4] = 0;
                } else {
                    player.objects[i][4] = 1;
                }
                // snap the y coordinate to the nearest multiple of 8
                int remainder = player.objects[i][2] % 8;
                // Examples: y = 13 has remainder 5 and becomes 16; y = 10 has remainder 2 and
                // becomes 8. A negative y such as -3 has remainder -3 in Java and becomes 0.
                if (remainder < 4) {
                    player.objects[i][2] -= remainder;
                } else {
                    player.objects[i][2] += 8 - remainder;
                }
            }
            // Type 4 copies raw fields 3 and 4 into slots 7 and 8 and starts slot 9 at 100.
            if (player.objects[i][0] == 4) {
                player.objects[i][3] = 0;
                player.objects[i][4] = 0;
                player.objects[i][5] = 0;
                player.objects[i][6] = 1;

                player.objects[i][7] = player.objectData[i][3];
                player.objects[i][8] = player.objectData[i][4];

                player.objects[i][9] = 100;
            }
            // Type 5 uses slot 2 as runtime state, so its raw fields from index 2 onward shift up
            // one slot; the raw row needs at least 14 entries.
            if (player.objects[i][0] == 5) {
                player.objects[i][2] = 0;
                player.objects[i][3] = player.objectData[i][2];
                player.objects[i][4] = player.objectData[i][3];
                player.objects[i][5] = player.objectData[i][4];
                player.objects[i][6] = player.objectData[i][5];
                player.objects[i][7] = player.objectData[i][6];
                player.objects[i][8] = player.objectData[i][7];
                player.objects[i][9] = player.objectData[i][8];
                player.objects[i][10] = player.objectData[i][9];
                player.objects[i][11] = 0;

                player.objects[i][12] = player.objectData[i][10];
                player.objects[i][13] = player.objectData[i][11];
                player.objects[i][14] = player.objectData[i][12];
                player.objects[i][15] = player.objectData[i][13];
                player.objects[i][16] = 0;
            }
            if (player.objects[i][0] == 8) {
                player.objects[i][14] = 0;
            }
            if (player.objects[i][0] == 3) {
                player.objects[i][15] = 0;
            }
            if (player.objects[i][0] == 2) {
                player.objects[i][3] = 0;
                player.objects[i][4] = 0;
                player.objects[i][5] = 0;
                player.objects[i][6] = 0;
                player.objects[i][7] = 0;
            }
            if (player.objects[i][0] == 7) {
                player.objects[i][9] = 0;
            }
            // Slot 5 of a type 6 object is what loadOrSaveLevel checks to choose which tile
            // rebuilds its column.
            if (player.objects[i][0] == 6) {
                player.objects[i][4] = 0;
                player.objects[i][5] = 0;
            }
            if (player.objects[i][0] == 19) {
                player.objects[i][4] = 0;
            }
            if (player.objects[i][0] == 9) {
                // Type 9 starts with the fixed values 4, 3, 0, 0 and 41 in slots 3 to 7.
                player.objects[i][3] = 4;
                player.objects[i][4] = 3;
                player.objects[i][5] = 0;
                player.objects[i][6] = 0;
                player.objects[i][7] = 41;
            }
            if (player.objects[i][0] == 26) {
                player.objects[i][4] = 0;
            }
            if (player.objects[i][0] == 16) {
                player.objects[i][3] = 1;
                player.objects[i][4] = 0;
            }
        }

    }

    /* ------------------------------------------------------------------ *
     *  BaseCanvas CALL-BACKS
     * ------------------------------------------------------------------ */
    public final void handleEvent(int eventType) {
        // Event 0 loads the shared resources, sets the frame delay to 70 and loads language
        // resource 6144, the same resource as the first row of the language menu.
        if (eventType == 0) {
            loadResources();
            super.frameDelay = 70;
            loadLanguage(6144);
        } else if (eventType == 1) {
            // Event 1 silences the music when it is on. From play, tutorial or dialog, it opens
            // the in-game menu and remembers the state to resume; with finalStageDone set, it
            // opens the start-choice screen instead. When both apply, the second block runs last,
            // leaving state 23 and previousState 18.
            if (musicEnabled == 1) {
                sound.stopAll();
            }
            if (player.state == 16
                    || player.state == 28
                    || player.state == 24) {

                menuCursor = 0;
                player.previousState = player.state;
                setState(18);
            }

            if (finalStageDone) {
                menuCursor = 0;
                player.previousState = player.state;
                setState(23);
            }


            scrollOffset = 0;
        } else if (eventType == 5) {
            // Event 5 on the splash screen stops the menu track and keeps drawSplashMenu from
            // starting it again.
            if (player.state == 5) {
                menuMusicOn = false;
                sound.stopAll();
            }
        }
        // The base class handles every event after these extras.
        super.handleEvent(eventType);
    }

    /**
     * Only codes 1 and 3 are forwarded; returnToMenu sends 3.
     */
    public final void handleKeyEvent(int keyCode) {
        if (keyCode == 1) {
            handleEvent(1);
        } else if (keyCode == 3) {
            handleEvent(3);
        }
    }

    /* ------------------------------------------------------------------ *
     *  GAME LOOP
     * ------------------------------------------------------------------ */
    public final void updateFrame() {
        // Refreshes key state first, so every key query in this frame sees the same snapshot.
        // Outside stage 4, the menu key starts a scan lasting 120 when inventory slot 5 is
        // positive, no scan is running and action is not 32. In any other case, pressing it
        // cancels the scan.
        updateKeys();
        System.currentTimeMillis();

        if (isMenuKeyDown() && player.stage != 4) {
            if (player.inventory[5] > 0 && !Player.scanActive && player.action != 32) {
                Player.scanActive = true;
                player.startScan(120);
            } else {
                Player.scanActive = false;
            }
            requestRepaint();
        }
    }

    // state 1
    private void drawLoadingScreen(Graphics graphics) {
        // Fills the bar from progressTick with width 3 + progressTick × 107 / 99, inside a
        // 108-pixel outline: 0 gives 3 pixels, 50 gives 57 and 99 gives 110. drawImage anchor 3
        // (HCENTER | VCENTER) centres the splash image.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1, 3);
        graphics.setColor(0xff0000);
        graphics.fillRect(11, screenHeight - 15, 3 + (progressTick * 107) / 99, 5);
        graphics.setColor(0xffffff);
        graphics.drawRect(10, screenHeight - 16, 108, 6);
        rightSoftLabel = -1;
        leftSoftLabel = -1;
        progressTick++;
        // After 100 paints, the second splash image and both fonts are loaded; no text can be
        // drawn before this point.
        if (progressTick > 99) {
            splashImage = null;
            splashImage = loadImage(10240 + 2);
            normalFont = loadSprites(5120 + 1);
            highlightFont = loadSprites(5120 + 0);
            progressTick = 0;
            setState(2);
        }
    }

    // state 2
    private void drawFadeIn(Graphics graphics) {
        // Holds the splash on white for 21 paints, then opens the language menu.
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, (screenWidth >> 1), (screenHeight >> 1), 3);
        rightSoftLabel = -1;
        leftSoftLabel = -1;
        progressTick++;
        if (progressTick > 20) {
            splashImage = null;
            progressTick = 0;
            setState(3);
        }
    }

    // state 4
    private void drawPressStart(Graphics graphics) {
        // Asks with string 83 whether to enable music. Select turns it on and back turns it off;
        // either leads to the splash screen.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The highlight font is no longer needed once the language menu is done.
        if (highlightFont != null) {
            highlightFont = null;
        }
        drawWrappedText(graphics,
                getLocalizedText(83),
                screenWidth >> 1,
                screenHeight - 90,
                screenHeight - 90,
                17);
        graphics.setColor(0);
        leftSoftLabel = 10;
        rightSoftLabel = 14;
        if (isSelectPressed() || isBackPressed()) {
            if (isSelectPressed()) {
                musicEnabled = 1;
            } else {
                musicEnabled = 0;
            }
            splashImage = null;
            setState(5);
            progressTick = 0;
            splashImage = null;
            repaintScreen();
        }
    }

    // state 22
    private void drawPauseMenu(Graphics graphics) {
        // Reached through setState(22), which has already counted the restart and saved the stats.
        // Select restarts the stage: stage 4 rebuilds it through resetLevel, while other stages
        // reload the last checkpoint record. Back returns to the main menu.
        leftSoftLabel = 10;
        rightSoftLabel = 14;
        drawMenuBackdrop(graphics);
        drawTextLine(graphics, getLocalizedText(37), screenWidth >> 1, screenHeight >> 1, 17, 0);
        if (isSelectPressed()) {
            if (player.stage == 4) {
                if (player.duelType == 0) {
                    player.bossAction = 6;
                    player.bossTarget = -1;
                    player.bossTimer = 0;
                    player.bossPhase = 0;
                } else {
                    player.duelPower = 2;
                    player.duelCounter = 0;
                    player.duelStep = 0;
                    player.duelY = 145;
                    player.duelSide = absoluteValue(player.random.nextInt() % 4) + 1;
                    if ((player.duelSide & 1) != 0) {

                        player.facing = 0;

                    } else {

                        player.facing = 4;
                    }
                }
                resetLevel(player.stage);
            } else {
                loadOrSaveLevel(0, 0);
                // setState(16) follows in any case, so the lasting effect here is marking trigger
                // 7 when object 7 is of type 18.
                if (player.stage == 0 && player.getX() != player.spawnX) {
                    if (player.objects[7][0] == 18) {
                        player.triggers[player.stage][7] = 1;
                    }
                    setState(16);
                }
            }
            player.health = 100;
            player.dialogActive = false;
            Player.scanActive = false;
            player.action = 0;
            setState(16);
            repaintScreen();
        }
        if (isBackPressed()) {
            setState(6);
            menuCursor = 0;
            repaintScreen();
        }
    }

    // state 5
    private void drawSplashMenu(Graphics graphics) {
        // Calls sound.play(0) on every paint while music is on and menuMusicOn holds. Images are
        // loaded on the first paint. The backdrop is drawn twice: once plain at the left edge and
        // once with transform 2 at the right edge.
        if (musicEnabled == 1 && menuMusicOn) {
            this.sound.play(0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (backdropSprite == null) {
            backdropSprite = loadSprites(10240)[0];
        }
        if (bottomImage == null) {
            bottomImage = loadImage(10245);
        }
        backdropSprite.draw(graphics, 0, 0, 0);
        backdropSprite.draw(graphics, screenWidth, 0, 2);

        // Subtraction binds tighter than >>, so x is (screenWidth - width) / 2; an image 100
        // pixels wide lands at x 14, centred on 128. Anchor 20 is TOP | LEFT.
        graphics.drawImage(
                bottomImage,
                screenWidth - bottomImage.getWidth() >> 1,
                screenHeight - bottomImage.getHeight() - 4,
                20
        );
        leftSoftLabel = 12;
        rightSoftLabel = -1;
        // On select, the track restarts from the beginning and the splash images are released
        // before the main menu opens at row 0.
        if (isSelectPressed() | isFirePressed()) {
            repaintScreen();
            if (musicEnabled == 1) {
                sound.track.stop();
                sound.track.start(0);
            }
            setState(6);
            bottomImage = null;
            backdropSprite = null;
            System.gc();
            menuCursor = 0;
            repaintScreen();
        }
    }

    // state 6
    private void drawLevelSelect(Graphics graphics) {
        // Main menu of seven rows from strings 0 to 6. Each sub-screen sets menuCursor back to its
        // own row when it returns here: 1 from the name list, 2 from options, 3 from state 7, 4
        // from state 10, 5 from the help text and 6 from the warning.
        drawTextMenu(graphics, 0, 6);
        leftSoftLabel = 11;
        rightSoftLabel = 29;
        if (isUpPressed()) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 0;
            }
            repaintScreen();
        } else if (isDownPressed()) {
            menuCursor++;
            if (menuCursor > 6) {
                menuCursor = 6;
            }
            repaintScreen();
        } else if (isSelectPressed() | isFirePressed()) {
            switch (menuCursor) {
                case 0:
                    // With nothing reached yet, the first row starts stage 0 at once. Once any
                    // stage has been reached, it opens the title menu instead, with the cursor on
                    // new game when no save exists.
                    if (maxUnlockedStage < 0) {
                        maxUnlockedStage = maxUnlockedStage < 0 ? (byte) 0 : maxUnlockedStage;
                        player.stage = 0;
                        releaseCachedSprites();
                        setState(14);
                    } else {
                        setState(21);
                        if (player.stage == -1) {
                            menuCursor = 1;
                        } else {
                            menuCursor = 0;
                        }
                    }
                    break;
                case 1:
                    setState(8);
                    break;
                case 2:
                    setState(9);
                    menuCursor = 0;
                    break;
                case 3:
                    setState(7);
                    break;
                case 4:
                    setState(10);
                    break;
                case 5:
                    setState(11);
                    break;
                case 6:
                    setState(12);
                    break;
            }
            repaintScreen();
        } else if (isBackPressed()) {
            // Back opens the same warning screen as the last row does.
            setState(12);
            repaintScreen();
        }
    }

    // state 3
    private void drawLanguageMenu(Graphics graphics) {
        // Five language rows (strings 85 to 89) with wrap-around: up from row 0 goes to row 4, and
        // down from row 4 goes to row 0.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);

        leftSoftLabel = 11;
        rightSoftLabel = -1;
        drawMenuRows(graphics, 85, 89, 20, scrollOffset);
        if (isUpPressed()) {
            if (scrollOffset > 0) {
                scrollOffset -= 1;
            } else {
                scrollOffset = 4;
            }
            requestRepaint();
            return;
        }
        if (isDownPressed()) {
            if (scrollOffset < 4) {
                scrollOffset += 1;
            } else {
                scrollOffset = 0;
            }
            requestRepaint();
            return;
        }
        if (isSelectPressed()
                || isFirePressed()) {
            // Row n loads language resource 6144 + n and stores a key: rows 0 to 4 give 85, 89,
            // 86, 88 and 87.
            switch (scrollOffset) {
                case 0:
                    loadLanguage(6144);
                    languageKey = 85;
                    break;
                case 1:
                    loadLanguage(6145);
                    languageKey = 89;
                    break;
                case 2:
                    loadLanguage(6146);
                    languageKey = 86;
                    break;
                case 3:
                    loadLanguage(6147);
                    languageKey = 88;
                    break;
                case 4:
                    loadLanguage(6148);
                    languageKey = 87;
                    break;
                default:
                    break;

            }
            // scrollOffset returns to 0 because it now serves as a text scroll position.
            scrollOffset = 0;
            setState(4);
            requestRepaint();
        }

    }

    /**
     * Draws strings firstId..lastId at x 44 from y 30, one textHeight apart, highlighting the row
     * whose offset equals selectedRow. An entry 128 pixels or wider is split after its third space
     * into two rows, pushing later rows down. Such an entry needs at least three spaces; otherwise
     * substring receives -1 and throws.
     */
    private void drawMenuRows(Graphics g, int firstId, int lastId, int anchorFlags, int selectedRow) {
        int row = 0;
        for (int id = firstId; id <= lastId; id++) {
            String s = getString(id);
            if (stringWidth(s) < 128) {
                drawTextWrapped(g, s, 44, 30 + row * textHeight, anchorFlags, selectedRow == (id - firstId) ? 1 : 0, 2);
            } else {
                // break long entries after the third word
                int first = s.indexOf(" ", s.indexOf(" ", s.indexOf(" ") + 1) + 1);
                // Split entries go through drawTextLine with the normal font, so they never show
                // the highlight.
                drawTextLine(g, s.substring(0, first), 44, 30 + row * textHeight, anchorFlags, 2);
                row++;
                drawTextLine(g, s.substring(first, s.length()), 44, 30 + row * textHeight, anchorFlags, 2);
            }
            row++;
        }
    }

    /**
     * Mode 2 picks the font from the highlight flag, mode 0 always uses the normal font, and any
     * other mode keeps the current font.
     */
    private void drawTextWrapped(Graphics g, String s, int x, int y, int anchor, int highlight, int mode) {
        if (mode == 2) {
            if (highlight == 0) setFont(normalFont);
            else setFont(highlightFont);
        } else if (mode == 0) setFont(normalFont);
        textHeight = getFontHeight();
        drawString(g, s, x, y, anchor);
    }

    /**
     * Clears to black and draws a white frame inset by 2 pixels.
     */
    private void drawMenuBackdrop(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawRect(2, 2, screenWidth - 4, screenHeight - 4);
    }


    /**
     * Shows only the selected row's text, centred under a striped frame, with up and down arrows
     * wherever the cursor can still move. The row count is last - first, except on the stage menu,
     * where it is maxUnlockedStage; with 0 unlocked, no arrows are drawn at all.
     */
    private void drawTextMenu(Graphics graphics, int first, int last) {
        drawMenuBackdrop(graphics);
        drawMenuFrame(graphics, (screenHeight) - 40);
        // The options row showing string 23 is split after 11 characters onto two lines at y 75
        // and 85. The stage menu's second title is split after 8 characters unless it is the
        // one-word title.
        if (first == 21 && menuCursor == 2) {
            drawWrappedText(graphics,
                    getLocalizedText(first + menuCursor).substring(0, 11),
                    screenWidth - 25,
                    2,
                    75,
                    17);
            drawWrappedText(graphics,
                    getLocalizedText(first + menuCursor).substring(11),
                    screenWidth - 25,
                    2,
                    85,
                    17);
        } else if (first == 32 && menuCursor == 1 && !getLocalizedText(first + menuCursor).equals("ZELLENBLOCK")) {
            drawWrappedText(graphics,
                    getLocalizedText(first + menuCursor).substring(0, 8),
                    screenWidth - 25,
                    2,
                    75,
                    17);
            drawWrappedText(graphics,
                    getLocalizedText(first + menuCursor).substring(8),
                    screenWidth - 25,
                    2,
                    85,
                    17);
        } else {
            drawWrappedText(graphics,
                    getLocalizedText(first + menuCursor),
                    screenWidth - 25,
                    2,
                    80,
                    17);
        }

        short midX = (short) (screenWidth / 2);
        short bottomY = (short) (screenHeight - 8);
        int numOfLevels = last - first;
        int minCursor = 0;

        // maxUnlockedStage 0 means there is one stage and nothing to scroll to.
        if (player.state == 13 && maxUnlockedStage == 0) {
            return;
        } else if (player.state == 13) {
            numOfLevels = maxUnlockedStage;
        }
        // Without a save, the title menu floors at row 1, so no up arrow is drawn there.
        if (player.stage == -1 && player.state == 21) {
            minCursor = 1;
        }
        graphics.setColor(16777215);
        // Each arrow is five lines of width 10, 8, 6, 4 and 2. On a 128-pixel screen bottomY is
        // 120, and the up arrow has its tip at y 111 and its base at y 115, so it points up.
        if (menuCursor > minCursor) {
            short tx = midX;
            int baseY = (bottomY - 10) + 2;
            int upY = baseY + 5 - 6;
            graphics.drawLine(tx, upY + 4, tx + 9, upY + 4);
            graphics.drawLine(tx + 1, upY + 3, tx + 1 + 7, upY + 3);
            graphics.drawLine(tx + 2, upY + 2, tx + 2 + 5, upY + 2);
            graphics.drawLine(tx + 3, upY + 1, tx + 3 + 3, upY + 1);
            graphics.drawLine(tx + 4, upY, tx + 4 + 1, upY);
        }

        // The down arrow starts 10 pixels wide at y 119 and narrows to 2 at y 123, so it points
        // down.
        if (menuCursor < numOfLevels) {
            short tx = midX;
            int downy = bottomY + 5 - 6;
            graphics.drawLine(tx, downy, tx + 9, downy);
            graphics.drawLine(tx + 1, downy + 1, tx + 1 + 7, downy + 1);
            graphics.drawLine(tx + 2, downy + 2, tx + 2 + 5, downy + 2);
            graphics.drawLine(tx + 3, downy + 3, tx + 3 + 3, downy + 3);
            graphics.drawLine(tx + 4, downy + 4, tx + 4 + 1, downy + 4);
        }


    }

    /**
     * With y 88 from drawTextMenu, two light lines run at y 79 and 109. Between them, twelve dark
     * lines run from y 83 to 105, two pixels apart.
     */
    private void drawMenuFrame(Graphics graphics, int y) {
        final int left = 10;
        final int right = screenWidth - 10;
        graphics.setColor(0x899fb6);
        graphics.drawLine(left, y + 1 - 10, right + 2, y + 1 - 10);
        graphics.drawLine(left, y - 1 + 22, right + 2, y - 1 + 22);
        int yVar = 3;
        while (yVar < 15) {
            graphics.setColor(0x3a4a63);
            int lineY = (y - 1) + yVar * 2;
            graphics.drawLine(left, lineY - 10, right + 2, lineY - 10);
            yVar += 1;
        }
        // Resets the clip for the text drawn after the frame.
        clipToScreen(graphics);
    }

    public final void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private int charWidth(char ch) {
        int w = getCharWidth(ch);
        return w;
    }

    /**
     * Breaks text into lines no wider than width, then draws the lines from scrollOffset on,
     * starting at y + 7, each textHeight apart. Spaces and '^' separate words, and '^' also forces
     * a new line. maxLines is reduced by 2 and the loop is inclusive, so passing n shows n - 1
     * lines. Leading marker characters are stripped before drawing, and the scroll position is
     * clamped to the text's length.
     */
    private void drawWrappedText(
            Graphics graphics,
            String text,
            int width,
            int maxLines,
            int y,
            int anchor) {
        int hashIndex;
        setFont(normalFont);
        maxLines -= 2;
        int lastLine = -1;
        int start = 0;
        char[] srcChars = text.toCharArray();
        int textLength = text.length();
        int[] lineEnds = new int[((((textLength * 7) / width) + 50))];
        int[] textCharWidth = new int[lineEnds.length - 1];
        lineEnds[0] = -1;
        int currWordWidth = 0;

        for (int index = 0; index < textLength; index++) {
            int c = charWidth(srcChars[index]);
            if (srcChars[index] != ' ' && srcChars[index] != '^') {
                currWordWidth += c;
            }

            if (index == textLength - 1 || srcChars[index] == ' ' || srcChars[index] == '^') {
                // A word moves to a new line when the line's width plus the word plus the
                // separator's width would exceed width; otherwise the separator's width is added
                // to the current line.
                if (lastLine == -1 || textCharWidth[lastLine] + currWordWidth + c > width) {
                    lastLine++;
                } else {
                    textCharWidth[lastLine] += c;
                }
                textCharWidth[lastLine] += currWordWidth;

                lineEnds[lastLine + 1] = index == textLength - 1 ? index + 1 : index;
                currWordWidth = 0;
                if (srcChars[index] == '^') {
                    srcChars[index] = ' ';
                    lastLine++;
                }
            }
        }
        StringBuffer stringBuffer = new StringBuffer(0);

        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        // Keeps scrollOffset between 0 and lastLine - maxLines; text that fits is never scrolled.
        if (lastLine > maxLines) {
            if (scrollOffset >= lastLine - maxLines) {
                scrollOffset = lastLine - maxLines;
            }
        } else {
            scrollOffset = 0;
        }
        // Scroll arrows appear only for text that overflows: both arrows in the middle, only the
        // up arrow at the end and only the down arrow at the top. On a 128-pixel screen the up
        // arrow's tip is at y 99 and the down arrow starts at y 107, both at x 61.
        if (lastLine > maxLines) {
            int cx = (short) (screenWidth / 2);

            int cx2 = (short) (screenHeight - 25);
            graphics.setColor(0x00FFFFFF);
            if (scrollOffset > 0 && scrollOffset < lastLine - maxLines) {
                int baseX = cx - 3;
                int h = cx2 - 10 + 2;
                int block = 5;
                int topY = h + block - 6 + 5;
                graphics.drawLine(baseX, topY + 4, baseX + 9, topY + 4);
                graphics.drawLine(baseX + 1, topY + 3, baseX + 1 + 7, topY + 3);
                graphics.drawLine(baseX + 2, topY + 2, baseX + 2 + 5, topY + 2);
                graphics.drawLine(baseX + 3, topY + 1, baseX + 3 + 3, topY + 1);
                graphics.drawLine(baseX + 4, topY, baseX + 4 + 1, topY);
                int baseXb = cx - 3;
                int topYb = cx2 + 5 - 6 + 5;
                graphics.drawLine(baseXb, topYb, baseXb + 9, topYb);
                graphics.drawLine(baseXb + 1, topYb + 1, baseXb + 1 + 7, topYb + 1);
                graphics.drawLine(baseXb + 2, topYb + 2, baseXb + 2 + 5, topYb + 2);
                graphics.drawLine(baseXb + 3, topYb + 3, baseXb + 3 + 3, topYb + 3);
                graphics.drawLine(baseXb + 4, topYb + 4, baseXb + 4 + 1, topYb + 4);
            }
            if (scrollOffset >= lastLine - maxLines) {
                int baseX = cx - 3;
                int h = cx2 - 10 + 2;
                int block = 5;
                int topY = h + block - 6 + 5;
                graphics.drawLine(baseX, topY + 4, baseX + 9, topY + 4);
                graphics.drawLine(baseX + 1, topY + 3, baseX + 1 + 7, topY + 3);
                graphics.drawLine(baseX + 2, topY + 2, baseX + 2 + 5, topY + 2);
                graphics.drawLine(baseX + 3, topY + 1, baseX + 3 + 3, topY + 1);
                graphics.drawLine(baseX + 4, topY, baseX + 4 + 1, topY);
            } else if (scrollOffset == 0) {
                int baseX = cx - 3;
                int h = cx2 + 5 - 6 + 5;
                graphics.drawLine(baseX, h, baseX + 9, h);
                graphics.drawLine(baseX + 1, h + 1, baseX + 1 + 7, h + 1);
                graphics.drawLine(baseX + 2, h + 2, baseX + 2 + 5, h + 2);
                graphics.drawLine(baseX + 3, h + 3, baseX + 3 + 3, h + 3);
                graphics.drawLine(baseX + 4, h + 4, baseX + 4 + 1, h + 4);
            }
        }
        for (int i = scrollOffset; i <= scrollOffset + maxLines; i++) {
            if (i < lastLine + 1 && i > -1) {

                stringBuffer.setLength(0);
                // Each line is cut from the original text, starting one character past the
                // previous separator, so the separator itself is not drawn.
                stringBuffer.insert(0, text.substring(lineEnds[i] + 1, lineEnds[i + 1]));

                if (stringBuffer.length() > 0) {
                    // Each marker is checked once, in this order; drawNameEntry prefixes the
                    // edited slot with '~', which is removed here.
                    if (stringBuffer.charAt(0) == '~') {
                        stringBuffer = stringBuffer.deleteCharAt(0);
                    }
                    if (stringBuffer.charAt(0) == '`') {
                        stringBuffer = stringBuffer.deleteCharAt(0);
                    }
                    if (stringBuffer.charAt(0) == '%') {
                        stringBuffer = stringBuffer.deleteCharAt(0);
                    }
                    if (stringBuffer.charAt(0) == '|') {
                        stringBuffer = stringBuffer.deleteCharAt(0);
                    }
                    if (stringBuffer.charAt(0) == '+') {
                        stringBuffer = stringBuffer.deleteCharAt(0);
                    }

                    int lineHeight = textHeight;


                    // '#' in the about text is replaced with the MIDlet version
                    if (player.state == 10 && (hashIndex = stringBuffer.toString().indexOf(35)) > -1) {
                        // The version is appended at the end of the line, not inserted where the
                        // '#' was.
                        stringBuffer = stringBuffer.deleteCharAt(hashIndex);
                        stringBuffer.append(super.midlet.getAppProperty("MIDlet-Version"));
                    }


                    // Main-menu text is shifted 4 pixels right. Name-list text (state 8) is drawn
                    // from x 4 with a line step of 2 × (textHeight - 5), and two long titles are
                    // split over fixed rows at y 35 and 45.
                    if (player.state != 8) {
                        if (player.state == 6) {
                            drawTextLine(graphics, stringBuffer.toString().trim(), (screenWidth >> 1) + 4, y + ((i - scrollOffset) * lineHeight) + 7, anchor, 0);
                        } else {
                            drawTextLine(graphics, stringBuffer.toString().trim(), (screenWidth >> 1), y + ((i - scrollOffset) * lineHeight) + 7, anchor, 0);
                        }
                    } else {

                        int compactHeight = textHeight - 5;

                        if (stringBuffer.toString().trim().equals("CELLE DI CONTENIMENTO")) {
                            drawTextLine(graphics, stringBuffer.toString().trim().substring(0, 8), (screenWidth >> 1) - 60, 35, anchor, 0);
                            drawTextLine(graphics, stringBuffer.toString().trim().substring(8), (screenWidth >> 1) - 60, 45, anchor, 0);
                        } else if (stringBuffer.toString().trim().equals("D\u00c9FENDRE LES CELLULES")) {
                            drawTextLine(graphics, stringBuffer.toString().trim().substring(0, 13), (screenWidth >> 1) - 60, 35, anchor, 0);
                            drawTextLine(graphics, stringBuffer.toString().trim().substring(13), (screenWidth >> 1) - 60, 45, anchor, 0);
                        } else {
                            drawTextLine(graphics, stringBuffer.toString().trim(), (screenWidth >> 1) - 60, y - 6 + ((i - scrollOffset) * compactHeight) * 2, anchor, 0);
                        }


                    }
                }
            }
        }
    }

    // state 8
    private void drawNameEntry(Graphics graphics) {
        // Lists five slots, named from strings 32 to 36, each with its high score on the right.
        // All names are joined into one string with '^' before each, so drawWrappedText puts each
        // on its own line; the edited slot gets "^~". While a slot is being edited, the letter
        // under letterIndex blinks.
        drawMenuBackdrop(graphics);
        if (slotNames == null) {
            slotNames = new String[]{
                    "" + getString(32),
                    "" + getString(33),
                    "" + getString(34),
                    "" + getString(35),
                    "" + getString(36),
            };
        }
        String[] names = slotNames;
        // blinkCounter cycles from 0 to 9. The letter is blanked whenever blinkCounter / 2 is
        // even, for example at 0, 1, 4 and 5.
        if (blinkCounter > 8) {
            blinkCounter = 0;
        } else {
            blinkCounter++;
        }
        scrollOffset = 0;
        StringBuffer nameLine = new StringBuffer(0);
        for (int i4 = 0; i4 < 5; i4++) {
            if (nameSlotIndex == i4) {
                nameLine.append("^~");
            } else {
                nameLine.append("^");
            }
            String name = names[i4].trim();
            if (nameSlotIndex == i4 && blinkCounter / 2 % 2 == 0) {
                StringBuffer sb = new StringBuffer(name);
                sb.setCharAt(letterIndex, ' ');
                name = sb.toString();
            }
            nameLine.append(name);
            // Scores sit at x 111 on a 128-pixel screen, 17 pixels apart starting at y 23.
            drawTextLine(graphics,
                    "- " + player.highScores[i4],
                    (screenWidth >> 1) + 47,
                    23 + i4 * 17,
                    17,
                    0);
        }
        drawWrappedText(graphics,
                nameLine.toString(),
                screenWidth,
                textHeight * 2,
                10,
                20);
        // The right key (string 15) shows while browsing and the left key (string 13) while
        // editing; after the game is won, only string 16 on the right remains.
        int secondaryKey = nameSlotIndex == -1 ? 15 : 13;
        rightSoftLabel = -1;
        leftSoftLabel = -1;
        if (secondaryKey == 15) {
            rightSoftLabel = 15;
        } else {
            leftSoftLabel = 13;
        }
        if (gameWon) {
            leftSoftLabel = -1;
            rightSoftLabel = 16;
        }
        drawTitleBanner(graphics, 1);
        if (nameSlotIndex != -1) {
            if (isUpPressed()) {
                StringBuffer line = new StringBuffer(names[nameSlotIndex]);
                // Letters step from A back to Z and from Z forward to A; a lower-case a or z wraps
                // to the upper-case letter.
                if (line.charAt(letterIndex) == 'A' || line.charAt(letterIndex) == 'a') {
                    line.setCharAt(letterIndex, 'Z');
                } else {
                    line.setCharAt(letterIndex, (char) (line.charAt(letterIndex) - 1));
                }
                names[nameSlotIndex] = new String(line);
                repaintScreen();
            } else if (isDownPressed()) {
                StringBuffer line = new StringBuffer(names[nameSlotIndex]);
                if (line.charAt(letterIndex) == 'Z' || line.charAt(letterIndex) == 'z') {
                    line.setCharAt(letterIndex, 'A');
                } else {
                    line.setCharAt(letterIndex, (char) (line.charAt(letterIndex) + 1));
                }
                names[nameSlotIndex] = new String(line);
                repaintScreen();
            } else if (isRightPressed()) {
                // The cursor wraps from the last letter to the first and back again.
                if (letterIndex < names[nameSlotIndex].length() - 1) {
                    letterIndex++;
                } else {
                    letterIndex = 0;
                }
                repaintScreen();
            } else if (isLeftPressed()) {
                if (letterIndex > 0) {
                    letterIndex--;
                } else {
                    letterIndex = names[nameSlotIndex].length() - 1;
                }
                repaintScreen();
            } else if ((isLeftPressed() | isFirePressed()) && nameSlotIndex != -1) {
                nameSlotIndex = -1;
                letterIndex = 0;
                repaintScreen();
            } else if (isRightPressed() && nameSlotIndex == -1) {
                nameSlotIndex = -1;
                letterIndex = 0;
                menuCursor = 2;
                setState(6);
                repaintScreen();
            }
        } else if (isBackPressed()) {
            setState(6);
            menuCursor = 1;
            repaintScreen();
        }
    }


    // state 7
    private void drawConfirmMenu(Graphics graphics) {
        // Scrollable text from string 20. With textHeight 10, the line argument is 128 / 10 - 10 +
        // 11 = 13, so twelve lines show from y 21. The scroll keys change scrollOffset without
        // requesting a repaint; drawWrappedText clamps the new value on the next paint.
        drawMenuBackdrop(graphics);
        drawWrappedText(graphics,
                getLocalizedText(20),
                screenWidth - 25,
                screenHeight / textHeight - textHeight + 11,
                (screenHeight >> 3) + 5,
                17);
        leftSoftLabel = -1;
        rightSoftLabel = 15;
        if (isBackPressed()) {
            scrollOffset = 0;
            setState(6);
            menuCursor = 3;
            repaintScreen();
        } else if (isUpPressed()) {
            scrollOffset--;
        } else if (isDownPressed()) {
            scrollOffset++;
        }
        drawTitleBanner(graphics, 3);
    }

    // state 13
    private void drawStageMenu(Graphics graphics) {
        // Rows from strings 32 to 36; the cursor stays between 0 and maxUnlockedStage, which is
        // clamped to 4. Without a save, the chosen stage starts at once; with a save, the
        // confirmation screen comes first. Row 4 leads to the start-choice screen, where the duel
        // type is chosen.
        player.stageActive = true;
        drawTextMenu(graphics, 32, 36);
        leftSoftLabel = 11;
        rightSoftLabel = 16;
        if (maxUnlockedStage > 4) {
            maxUnlockedStage = (byte) 4;
        }
        if (isUpPressed() && menuCursor > 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = maxUnlockedStage;
            }
            repaintScreen();
        } else if (isDownPressed() && menuCursor < maxUnlockedStage) {
            menuCursor++;
            if (menuCursor > maxUnlockedStage) {
                menuCursor = 0;
            }
            repaintScreen();
        } else if (isSelectPressed() | isFirePressed()) {
            if (player.stage == -1) {
                gameRunning = false;
                if (menuCursor == 4) {
                    setState(23);
                    menuCursor = 0;
                } else {
                    player.stage = menuCursor;
                    releaseCachedSprites();
                    setState(14);
                }
                repaintScreen();
            } else {
                player.stage = menuCursor;
                if (player.stage == 4) {
                    setState(23);
                    menuCursor = 0;
                } else {
                    setState(20);
                }
            }
            repaintScreen();
        } else if (isBackPressed()) {
            // Back returns to the title menu on its stage-select row.
            setState(21);
            menuCursor = 2;
            repaintScreen();
        }
    }

    // state 11
    private void drawHelpMenu(Graphics graphics) {
        // Scrollable text from string 25, laid out like drawConfirmMenu but using the full screen
        // width; back returns to main-menu row 5.
        drawMenuBackdrop(graphics);
        drawWrappedText(graphics,
                getLocalizedText(25),
                screenWidth,
                (screenHeight / textHeight) - textHeight + 11,
                ((screenHeight) >> 3) + 5,
                17);
        leftSoftLabel = -1;
        rightSoftLabel = 15;
        drawTitleBanner(graphics, 5);
        if (isBackPressed()) {
            scrollOffset = 0;
            setState(6);
            menuCursor = 5;
            repaintScreen();

        } else if (isUpPressed()) {
            scrollOffset--;
        } else if (isDownPressed()) {
            scrollOffset++;
        }
    }

    // state 10
    private void drawSettingsPage(Graphics graphics) {
        // Scrollable text from string 24, the one whose '#' drawWrappedText replaces with the
        // MIDlet version; back returns to main-menu row 4.
        drawMenuBackdrop(graphics);

        drawWrappedText(graphics,
                getLocalizedText(24),
                screenWidth,
                ((screenHeight / textHeight) - textHeight + 11),
                ((screenHeight) >> 3) + 5,
                17);
        leftSoftLabel = -1;
        rightSoftLabel = 15;
        if (isBackPressed()) {
            scrollOffset = 0;
            setState(6);
            menuCursor = 4;
            repaintScreen();
        } else if (isUpPressed()) {
            scrollOffset--;
        } else if (isDownPressed()) {
            scrollOffset++;
        }
        drawTitleBanner(graphics, 4);
    }

    // state 9
    private void drawOptionsMenu(Graphics graphics) {
        // Rows from strings 21 to 23: toggle music, toggle sound effects, and open the state-15
        // confirmation. Back saves the sound setting and returns to main-menu row 2.
        drawTextMenu(graphics, 21, 23);
        leftSoftLabel = 11;
        rightSoftLabel = 15;
        if (isUpPressed()) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 0;
            }
            repaintScreen();
        } else if (isDownPressed()) {
            menuCursor++;
            if (menuCursor > 2) {
                menuCursor = 2;
            }
            repaintScreen();
        } else if (isSelectPressed() | isFirePressed()) {
            switch (menuCursor) {
                case 0:
                    musicEnabled ^= 1;
                    break;
                case 1:
                    sfxEnabled ^= 1;
                    break;
                case 2:
                    setState(15);
                    break;
            }
            repaintScreen();
        } else if (isBackPressed()) {
            menuCursor = 2;
            setState(6);
            loadOrSaveSettings(1);
            repaintScreen();
        }
    }

    public final void paintScreen(Graphics g) {
        // Stores the Graphics before dispatching, because several helpers draw through the field.
        // Soft keys are drawn after the state method so they use the labels it just set. States 28
        // and 29 show no left key, and state 19 or any unlisted state draws only the keys.
        graphics = g;
        player.graphics = g;
        switch (player.state) {
            case 1:
                drawLoadingScreen(graphics);
                break;
            case 2:
                drawFadeIn(graphics);
                break;
            case 3:
                drawLanguageMenu(graphics);
                break;
            case 4:
                drawPressStart(graphics);
                break;
            case 5:
                drawSplashMenu(graphics);
                break;
            case 6:
                drawLevelSelect(graphics);
                break;
            case 7:
                drawConfirmMenu(graphics);
                break;
            case 8:
                drawNameEntry(graphics);
                break;
            case 9:
                drawOptionsMenu(graphics);
                break;
            case 10:
                drawSettingsPage(graphics);
                break;
            case 11:
                drawHelpMenu(graphics);
                break;
            case 12:
                drawWarning(graphics);
                break;
            case 13:
                drawStageMenu(graphics);
                break;
            case 14:
                drawStageIntro(graphics);
                break;
            case 15:
                drawChapterSelect(graphics);
                break;
            case 16:
                drawGameplay(graphics);
                break;
            case 17:
                drawRetryMenu(graphics);
                break;
            case 18:
                drawGameMenu(graphics);
                break;
            case 20:
                drawConfirmDialog(graphics);
                break;
            case 21:
                drawTitleMenu(graphics);
                break;
            case 22:
                drawPauseMenu(graphics);
                break;
            case 23:
                drawStartChoice(graphics);
                break;
            case 24:
                drawDialog(graphics, player.hintId);
                break;
            case 25:
                drawFadeOut(graphics);
                break;
            case 26:
                drawIntroText(graphics);
                break;
            case 27:
                drawScoreScreen(graphics);
                break;
            case 28:
                player.drawTutorial(graphics);
                break;
            case 29:
                player.drawEnding(graphics);
                break;
            default:
                break;
        }
        if (player.state != 28 && player.state != 29) {
            drawLeftSoftKey(graphics, leftSoftLabel);
        }
        drawRightSoftKey(graphics, rightSoftLabel);
    }

    // state 25
    private void drawFadeOut(Graphics graphics) {
        // Counts fadeStep up to its limit (2 for duel type 0, otherwise 5), then shows string 84
        // on black. Select prepares the ending and opens the score screen.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        player.finished = false;
        animCounter += 4;
        int yLimit = player.duelType == 0 ? 2 : 5;
        player.fadeLimit = yLimit;
        if (player.fadeStep < yLimit) {
            player.fadeStep++;
        } else {
            player.fadeStep = yLimit;
        }
        if (player.fadeStep == player.fadeLimit) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 128);
            drawTextLine(graphics,
                    getLocalizedText(84),
                    (screenWidth >> 1) - 20,
                    screenHeight - 70,
                    20, 0);
        }
        if (isSelectPressed() | isFirePressed()) {
            animCounter = 0;
            scrollAccumulator = 0;
            player.prepareEnding();
            setState(27);
            repaintScreen();
        }
        leftSoftLabel = 12;
    }


    // state 12
    private void drawWarning(Graphics graphics) {
        // Asks a yes/no question with string 26. Yes hands code 3 to the base class through
        // returnToMenu; no returns to main-menu row 6. A repaint is requested on every paint, so
        // this screen redraws continuously.
        System.out.println("here");
        drawMenuBackdrop(graphics);
        drawTextLine(graphics,
                getLocalizedText(26),
                screenWidth >> 1,
                screenHeight - 80,
                17,
                0);
        leftSoftLabel = 10;
        rightSoftLabel = 14;
        if (isSelectPressed()) {
            returnToMenu();
        } else if (isBackPressed()) {
            setState(6);
            menuCursor = 6;
        }
        repaintScreen();
    }

    /**
     * Entering state 14 restarts the intro timeline. Entering state 22 counts a restart in stat
     * slot 5 and saves it. The count is passed separately because the save first reloads the stats
     * record, which would otherwise overwrite the new value.
     */
    public final void setState(int newState) {
        player.state = newState;
        if (player.state == 14) {
            frameCounter = 0;
        }
        if (player.state == 22) {
            player.stats[player.stage][5]++;
            loadOrSaveStats(1, 1, player.stats[player.stage][5]);

        }

    }

    private void returnToMenu() {
        handleKeyEvent(3);
    }

    /**
     * Moves the map viewport and repaints it at once, using the Graphics from the latest paint.
     */
    public final void setMapTarget(int x, int y) {
        tileMap.setViewport(x, y);
        tileMap.paint(graphics);
    }

    /**
     * Reads count shorts from the shared reader.
     */
    private static short[] readShortArray(int count) {
        short[] values = new short[count];
        for (int index = 0; index < count; index++) {
            values[index] = readShort();
        }
        return values;
    }

    /**
     * Reads count shorts from the start of the resource, then releases the buffer.
     */
    private short[] readShortBlock(int resourceIndex, int count) {
        readBuffer = readResource(resourceIndex);
        readPos = 0;
        Object loadedState = null;
        short[] values = readShortArray(count);
        readBuffer = null;
        return values;
    }

    /**
     * Loads the resource into the shared buffer and reads from the current readPos, which this
     * method does not reset.
     */
    private short[][] readLayerData(int resourceIndex, int rowCount, boolean readHeader) {
        readBuffer = readResource(resourceIndex);
        return readLevelGrid(0, readHeader, rowCount);
    }

    /**
     * Reads an optional level header, then a grid. The header holds spawn x and y, map width and
     * height, then the tile grid's row and column counts (Java evaluates array dimensions left to
     * right), followed by its rows. A rowCount or rowWidth of 0 or less means the count is read
     * from the stream instead, so each row can carry its own length.
     */
    private short[][] readLevelGrid(int rowWidth, boolean readHeader, int rowCount) {
        Object loadedState = null;
        if (readHeader) {
            player.spawnX = readShort();
            player.spawnY = readShort();
            player.mapWidth = readShort();
            player.mapHeight = readShort();

            // The classic duel's spawn point is fixed at (216, 72); the stored values are still
            // read so the stream stays aligned.
            if (player.stage == 4 && player.duelType == 0) {
                player.spawnX = 216;
                player.spawnY = 72;
            }
            player.tileGrid = null;
            player.tileGrid = new short[readShort()][readShort()];
            for (int row = 0; row < player.tileGrid.length; row++) {
                player.tileGrid[row] = readShortArray(player.tileGrid[row].length);
            }
        }
        short[][] grid;
        if (rowCount <= 0) {
            grid = new short[readShort()][];
        } else {
            grid = new short[rowCount][];
        }
        for (int row = 0; row < grid.length; row++) {
            grid[row] = readShortArray(rowWidth <= 0 ? (int) readShort() : rowWidth);
        }
        return grid;
    }

    /**
     * Draws everything above the tile map in the gameplay state: the overlay, the scan sweep, and
     * the HUD that suits the stage and action. Action 32 hides the sweep and the normal HUD, and
     * action 71 hides the HUD.
     */
    private void drawPlayerLayer(Graphics graphics) {
        if (player.overlayVisible) {
            player.drawOverlay(graphics);
        }
        if (Player.scanActive) {
            if (player.action == 32) {
                return;
            }
            player.updateScan();
            // Each step is a quarter of the distance from 0 plus one, so the sweep slows near y 0
            // and speeds up away from it: from -128 it moves to -95, then to -70. Two mirrored
            // lines are drawn, at y and at screenHeight - y.
            scanlineY += Math.abs(scanlineY >> 2) + 1;
            if (scanlineY > screenHeight) {
                scanlineY = -screenHeight;
                Player.scanActive = false;
            }
            graphics.setColor(0x00ff00);
            graphics.drawLine(0, scanlineY, screenWidth, scanlineY);
            graphics.drawLine(0, screenHeight - scanlineY, screenWidth, screenHeight - scanlineY);
        }
        if (player.stage == 4) {
            if (player.action == 71) {
                if (player.finished) {
                    // Once action 71 of the final duel is finished, the accumulator climbs by 1
                    // per frame, then by 2 after passing 16.
                    if (scrollAccumulator > 16) {
                        scrollAccumulator += 2;
                    } else {
                        scrollAccumulator++;
                    }
                }
            }
        }
        if (!(player.action == 71 || player.action == 32)) {
            if (player.stage == 4) {
                if (player.duelType == 0) {
                    // In the classic duel, a bar 32 pixels wide follows the player, starting 16
                    // pixels left of centre; health 50 fills 16 pixels of it.
                    if (player.health > 0
                            && player.objects[7][4] != 1
                    ) {
                        graphics.setColor(0xff0000);
                        graphics.fillRect((-player.getCameraX() + player.getX() - 16), screenHeight - 56, 32, 2);
                        graphics.setColor(0x19ffff);
                        graphics.fillRect((-player.getCameraX() + player.getX() - 16), screenHeight - 56, (player.health * 32) / 100, 2);
                    }
                } else {

                    drawHud(graphics);
                }
                if (!(player.state == 24 || player.action == 71 || player.action == 32)) {
                    final short ax = (short) (screenWidth - 15);
                    final short ay = (short) (screenHeight - 10);
                    graphics.setColor(0x1affff);
                    for (int ai = 0; ai < 5; ai++) {
                        graphics.drawLine(ax + ai, ay + ai, ax + (9 - ai), ay + ai);
                    }
                }
            } else {
                drawInterface(graphics);
            }
        }
        // Outside stage 4, action 32 still flashes the player and shows the interface while
        // hurtTimer is at most 2 for character 0, or at most 6 otherwise.
        if (!(player.stage == 4)) {
            if (player.action == 32) {
                if (player.hurtTimer <= (player.character == 0 ? 2 : 6)) {
                    player.flash();
                    drawInterface(graphics);
                }
            }
        }
    }


    // duel HUD
    private void drawHud(Graphics graphics) {
        // The left side shows the player's health bar and a portrait cell chosen by character. The
        // right side shows the opponent's bar: duelLives × 32 / 5, minus 6 when duelPower is below
        // 2 or minus duelPower × 32 / 1500 otherwise, so duelPower 750 takes off 16. The right
        // portrait draws the strip at x 48 inside a clip starting at x 70, which shows cell 1.
        graphics.setColor(0xffffff);
        graphics.drawRect(4, screenHeight - 6, 33, 3);
        graphics.setColor(0x19ffff);
        graphics.fillRect(5, screenHeight - 5, (player.health * 32) / 100, 2);
        graphics.setClip(38, screenHeight - 18, 22, 18);
        graphics.drawImage(hudImage, 38 - (player.character * 22), screenHeight - 18, 20);
        clipToScreen(graphics);
        graphics.setColor(0xffffff);
        graphics.drawRect(90, screenHeight - 6, 33, 3);
        int foolCheck = player.duelPower < 2 ? 6 : (player.duelPower * 32) / 1500;
        graphics.setColor(0x19ffff);
        graphics.fillRect(91, screenHeight - 5, (player.duelLives * 32) / 5 - foolCheck, 2);
        graphics.fillRect(5, screenHeight - 5, (player.health * 32) / 100, 2);
        graphics.setClip(70, screenHeight - 18, 22, 18);
        graphics.drawImage(hudImage, 48, screenHeight - 18, 20);
        clipToScreen(graphics);
    }

    /**
     * Draws the normal HUD. Each icon is one 22-pixel cell of the HUD strip, picked by drawing the
     * strip shifted left by cell × 22 inside a 22 × 18 clip: character 0 shows cell weapon + 8,
     * and character 1 shows cell weapon + 3. It also counts flashTimer down once per call, so this
     * method paces the flash.
     */
    private void drawInterface(Graphics graphics) {
        if (player.mapVisible) {
            player.drawMap(graphics);
        }
        int weapon = player.weapon;
        if (player.character == 0) {
            graphics.setClip(55, -3, 22, 18);
            graphics.drawImage(hudImage, 55 - ((weapon + 8) * 22), -3, 20);
            clipToScreen(graphics);
        }
        if (player.character == 1) {
            // The weapon icon blinks while weaponFlash is set, hidden whenever bit 1 of it is set.
            if (player.weaponFlash == 0 || ((player.weaponFlash >> 1) & 1) == 0) {
                graphics.setClip(55, -3, 22, 18);
                graphics.drawImage(hudImage, 55 - ((weapon + 3) * 22), -3, 20);
                clipToScreen(graphics);
                if (weapon != 0) {
                    // For character 1, the count comes from inventory[5 + weapon].
                    drawTextLine(graphics,
                            "" + player.inventory[4 + weapon + player.character],
                            80,
                            2,
                            20,
                            0);
                }
            }
        }
        if (player.state != 24) {
            final short ax = (short) (screenWidth - 15);
            final short ay = (short) (screenHeight - 10);
            graphics.setColor(0x1affff);
            for (int ai = 0; ai < 5; ai++) {
                graphics.drawLine(ax + ai, ay + ai, ax + (9 - ai), ay + ai);
            }
        }
        if (player.character == 0) {
            int blink = 0;
            if (player.flashTimer > 0) {
                blink = (player.flashTimer >> 1) & 1;
            }
            graphics.setClip(73, -3, 22, 18);
            // 242 is 11 cells of 22 pixels, so the special icon is cell 11, or cell 12 on blink
            // frames.
            graphics.drawImage(hudImage, 73 - (242 + (blink) * 22), -3, 20);
            clipToScreen(graphics);
            if (player.flashTimer > 0) {
                drawTextLine(graphics,
                        "3",
                        90,
                        -1,
                        20,
                        0);
            } else {
                drawTextLine(graphics,
                        "" + player.specialCount,
                        90,
                        -1,
                        20,
                        0);
            }
        }
        // The shift of -90 moves the bottom-relative coordinates below up to the top: on a
        // 128-pixel screen the portrait lands at y -1 and the health bar at y 9. It is undone at
        // the end, because translations accumulate.
        graphics.translate(0, -90);
        graphics.setClip(0, ((screenHeight - 50) + 11), 22, 18);
        graphics.drawImage(hudImage, 0 - player.character * 22, ((screenHeight - 50) + 11), 20);
        clipToScreen(graphics);
        graphics.setColor(0xffffff);
        graphics.drawRect(20, screenHeight - 45 + 16, 33, 3);
        graphics.setColor(0xff0000);
        graphics.fillRect(21, screenHeight - 44 + 16, (player.health * 32) / 100, 2);
        if (player.character != 2) {
            graphics.setColor(0xff0000);
            graphics.drawRect(20, screenHeight - 45 + 9, 33, 3);
            if (((player.flashTimer >> 1) & 1) == 0) {

                graphics.setColor(0x19ffff);
                // The energy bar scales inventory slot 5 against 300, so 150 fills 16 of its 32
                // pixels. It blinks while flashTimer runs.
                graphics.fillRect(21, screenHeight - 44 + 9, (player.inventory[5] * 32) / 300, 2);
            }

        }
        player.flashTimer--;
        if (player.flashTimer <= 0) {
            player.flashTimer = 0;
        }
        clipToScreen(graphics);
        graphics.translate(0, 90);

    }

    // state 24
    private void drawDialog(Graphics graphics, int id) {

        // Box height is lines × textHeight + 8, so three lines at textHeight 10 give 38. The
        // branches below adjust the box and text position for particular hint ids and language
        // keys; the default branch centres the box vertically.
        textBlockHeight = measureWrappedLines(getLocalizedText(id), screenWidth - 25) * textHeight + 8;

        if (id == 69) {
            graphics.setColor(0);
            graphics.fillRect(7, 2, screenWidth - 14, textBlockHeight - 10);
            graphics.setColor(0x8c9cb5);
            graphics.drawRect(6, 1, screenWidth - 14, textBlockHeight - 10);
            drawWrappedText(graphics, getLocalizedText(id),
                    screenWidth - 20,
                    ((screenHeight - textHeight * 3) / textHeight) + 4,
                    screenHeight / 2 - textBlockHeight / 2 - 4,
                    17);
        } else if (id == 72 && languageKey == 86) {
            System.out.println(" iam in my condition");
            graphics.setColor(0);
            graphics.fillRect(3, 2, screenWidth - 5, textBlockHeight - 23);
            graphics.setColor(0x8c9cb5);
            graphics.drawRect(2, 1, screenWidth - 5, textBlockHeight - 23);
            drawWrappedText(graphics, getLocalizedText(id),
                    screenWidth - 10,
                    ((screenHeight - textHeight * 3) / textHeight) + 4,
                    screenHeight / 2 - textBlockHeight / 2 + 3,
                    17);
        } else if (languageKey == 88 && id == 73) {
            System.out.println(" iam in my condition");
            graphics.setColor(0);
            graphics.fillRect(3, 2, screenWidth - 5, textBlockHeight - 23);
            graphics.setColor(0x8c9cb5);
            graphics.drawRect(2, 1, screenWidth - 5, textBlockHeight - 23);
            drawWrappedText(graphics, getLocalizedText(id),
                    screenWidth - 10,
                    ((screenHeight - textHeight * 3) / textHeight) + 4,
                    screenHeight / 2 - textBlockHeight / 2 + 3,
                    17);
        } else if (id == 80) {
            System.out.println("in hint==" + id);
            if (languageKey == 86 || languageKey == 88) {

                if (languageKey == 88) {
                    graphics.setColor(0);
                    graphics.fillRect(7, 2, screenWidth - 14, textBlockHeight - 23);
                    graphics.setColor(0x8c9cb5);
                    graphics.drawRect(6, 1, screenWidth - 14, textBlockHeight - 23);
                    drawWrappedText(graphics, getLocalizedText(id),
                            screenWidth - 20,
                            ((screenHeight - textHeight * 3) / textHeight) + 4,
                            screenHeight / 2 - textBlockHeight / 2 + 2,
                            17);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(7, 2, screenWidth - 14, textBlockHeight + 5);
                    graphics.setColor(0x8c9cb5);
                    graphics.drawRect(6, 1, screenWidth - 14, textBlockHeight + 5);
                    drawWrappedText(graphics, getLocalizedText(id),
                            screenWidth - 20,
                            ((screenHeight - textHeight * 3) / textHeight) + 4,
                            screenHeight / 2 - textBlockHeight / 2 - 4,
                            17);
                }

            } else {
                graphics.setColor(0);
                graphics.fillRect(7, 2, screenWidth - 14, textBlockHeight - 10);
                graphics.setColor(0x8c9cb5);
                graphics.drawRect(6, 1, screenWidth - 14, textBlockHeight - 10);
                drawWrappedText(graphics, getLocalizedText(id),
                        screenWidth - 20,
                        ((screenHeight - textHeight * 3) / textHeight) + 4,
                        screenHeight / 2 - textBlockHeight / 2 - 4,
                        17);

            }

        } else if ((languageKey == 85 && ((player.stage == 4 && id == 81) || (player.stage == 1 && id == 73)))) {
            graphics.setColor(0);
            graphics.fillRect(7, 2, screenWidth - 14, textBlockHeight - 10);
            graphics.setColor(0x8c9cb5);
            graphics.drawRect(6, 1, screenWidth - 14, textBlockHeight - 10);
            drawWrappedText(graphics, getLocalizedText(id),
                    screenWidth - 20,
                    ((screenHeight - textHeight * 3) / textHeight) + 4,
                    screenHeight / 2 - textBlockHeight / 2 - 4,
                    17);
        } else if (languageKey == 89 && ((player.stage == 0 && id == 69) || (player.stage == 1 && id == 73)) ||
                (languageKey == 86 && player.stage == 1 && id == 73) ||
                (languageKey == 87 && player.stage == 1 && id == 73)) {

            if (((player.stage == 1 && id == 73)) != (languageKey == 87 ? true : false)) {
                graphics.setColor(0);
                graphics.fillRect(7, 2, screenWidth - 14, textBlockHeight - 26);
                graphics.setColor(0x8c9cb5);
                graphics.drawRect(6, 1, screenWidth - 14, textBlockHeight - 26);
                drawWrappedText(graphics, getLocalizedText(id),
                        screenWidth - 20,
                        ((screenHeight - textHeight * 3) / textHeight) + 4,
                        screenHeight / 2 - textBlockHeight / 2 + 2,
                        17);
            } else {
                graphics.setColor(0);
                graphics.fillRect(7, 2, screenWidth - 14, textBlockHeight - 10);
                graphics.setColor(0x8c9cb5);
                graphics.drawRect(6, 1, screenWidth - 14, textBlockHeight - 10);
                int start = screenHeight / 2;
                drawWrappedText(graphics, getLocalizedText(id),
                        screenWidth - 20,
                        ((screenHeight - textHeight * 3) / textHeight) + 4,
                        start - textBlockHeight / 2 - 4,
                        17);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(7, (screenHeight / 2) - textBlockHeight / 2, screenWidth - 14, textBlockHeight);
            graphics.setColor(0x8c9cb5);
            graphics.drawRect(6, (screenHeight / 2) - textBlockHeight / 2, screenWidth - 14, textBlockHeight);
            int c = screenHeight / 2;
            drawWrappedText(graphics, getLocalizedText(id),
                    screenWidth - 20,
                    ((screenHeight - textHeight * 3) / textHeight) + 4,
                    c - textBlockHeight / 2,
                    17);

        }


        // Fire closes the dialog. Id 61 only closes on stage 0, where it also hands out weapon 1
        // and marks the current trigger; elsewhere it just clears the height and the dialog stays
        // open. Other ids return early unless fire is pressed, so no repaint is requested while
        // waiting.
        if (isFirePressed() && id == 61) {
            textBlockHeight = 0;
            if (player.stage != 0 || id != 61) {
                return;
            }
            player.weapon = 1;
            setState(16);
            player.triggers[player.stage][player.triggerIndex] = 1;
            player.dialogActive = false;
        } else {
            if (!isFirePressed() || id == 61) {
                return;
            }
            textBlockHeight = 0;
            // On stage 0, hints 58 and 60 drop the player one pixel at a time until solid ground
            // is found, while hintLanded is false; the loop needs solid ground somewhere below.
            if (player.stage == 0 && (id == 58 || id == 60) && !player.hintLanded) {
                while ((!player.isSolid(player.getX(), player.getY()))) {
                    player.moveDown(1);
                }
                player.hintLanded = true;
                player.messageShown = false;
                sound.play(7);
                player.setAction(31);
            } else {
                player.hintLanded = false;
            }
            if (player.stage == 0 && id == 62) {
                player.weapon = 1;
                // Hint 62 drops the player from the ground when there is no solid tile 8 pixels
                // ahead in the facing direction at row (posY >> 8) - 8, and no jump is under way.
                if (!player.isSolid(player.getX() + (player.facing == 0 ? 8 : -8),
                        (player.posY >> 8) - 8) && player.jumpState == 0) {
                    if (player.isOnGround()) {
                        player.dropDown();
                    }
                }
            }
            // A pending tutorial opens state 28 only when sound effects are on; otherwise play
            // resumes.
            if (player.tutorialPending && sfxEnabled == 1) {
                player.tutorialPending = false;
                setState(28);
            } else {
                setState(16);
            }

            player.dialogActive = false;
            // Hints 58, 60 and 75 do not set their trigger, so they can be shown again.
            if (!(id == 58 || id == 60 || id == 75)) {
                player.triggers[player.stage][player.triggerIndex] = 1;
            }
        }
        repaintScreen();
    }

    // state 18
    private void drawGameMenu(Graphics graphics) {
        // In-game menu of four rows from strings 39 to 42: resume, toggle music, toggle sound
        // effects and quit. Resuming returns to the state remembered on entry, except that a
        // dialog is replaced by plain play. Back only redraws.
        drawTextMenu(graphics, 39, 42);
        player.stageActive = false;
        leftSoftLabel = 11;
        rightSoftLabel = -1;
        if (isUpPressed()) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = 0;
            }
            repaintScreen();
        } else if (isDownPressed()) {
            menuCursor++;
            if (menuCursor > 3) {
                menuCursor = 3;
            }
            repaintScreen();
        } else if (isSelectPressed() | isFirePressed()) {
            switch (menuCursor) {
                case 0:
                    if (player.previousState == 24) {
                        setState(16);
                    } else {
                        setState(player.previousState);
                    }
                    break;
                case 1:
                    musicEnabled ^= 1;
                    break;
                case 2:
                    sfxEnabled ^= 1;
                    player.messageShown = false;
                    break;
                case 3:
                    setState(17);
                    break;
            }
            repaintScreen();
        } else if (isBackPressed()) {
            repaintScreen();
        }
    }

    // state 15
    private void drawChapterSelect(Graphics graphics) {

        // Asks for confirmation with string 30. Select resets the chapter titles for the current
        // language, zeroes all five high scores, saves record 0 and shows the cleared list. Back
        // returns to the options menu.
        drawMenuBackdrop(graphics);
        drawWrappedText(graphics,
                getLocalizedText(30),
                screenWidth - 25,
                screenHeight / textHeight - textHeight + 11,
                (screenHeight >> 3) + 5,
                17
        );
        leftSoftLabel = 10;
        rightSoftLabel = 14;
        if (isSelectPressed()) {
            if (languageKey == 85) {
                chapterTitles[0] = "TERMINAL CITY";
                chapterTitles[1] = "HOLDING CELLS";
                chapterTitles[2] = "THE COMPLEX";
                chapterTitles[3] = "DEEP WITHIN";
                chapterTitles[4] = "THE DUEL";
            } else if (languageKey == 89) {
                chapterTitles[0] = "TERMINAL CITY";
                chapterTitles[1] = "D\u00c9FENDRE LES CELLULES";
                chapterTitles[2] = "LE COMPLEXE";
                chapterTitles[3] = "PROFONDEURS";
                chapterTitles[4] = "LE DUEL !";
            } else if (languageKey == 86) {
                chapterTitles[0] = "TERMINAL CITY";
                chapterTitles[1] = "ZELLENBLOCK";
                chapterTitles[2] = "DER KOMPLEX";
                chapterTitles[3] = "TIEF IM INNERN";
                chapterTitles[4] = "DAS DUELL!";
            } else if (languageKey == 88) {
                chapterTitles[0] = "TERMINAL CITY";
                chapterTitles[1] = "CELLE DI CONTENIMENTO";
                chapterTitles[2] = "IL COMPLESSO";
                chapterTitles[3] = "NELLE PROFONDIT\u00c0";
                chapterTitles[4] = "IL DUELLO!";
            } else if (languageKey == 87) {
                chapterTitles[0] = "TERMINAL CITY";
                chapterTitles[1] = "LA PRISI\u00d3N";
                chapterTitles[2] = "EL COMPLEJO";
                chapterTitles[3] = "EN EL INTERIOR";
                chapterTitles[4] = "\u00a1EL DUELO!";
            }
            player.highScores[0] = 0;
            player.highScores[1] = 0;
            player.highScores[2] = 0;
            player.highScores[3] = 0;
            player.highScores[4] = 0;
            setState(8);
            loadOrSaveGame(1);
            repaintScreen();
        } else if (isBackPressed()) {
            setState(9);
            repaintScreen();
        }
    }

    // state 20
    private void drawConfirmDialog(Graphics graphics) {
        // Confirms starting over with string 27. Select starts player.stage from scratch, and
        // setupLevel writes fresh records; back returns to title-menu row 1.
        drawMenuBackdrop(graphics);
        drawWrappedText(graphics,
                getLocalizedText(27),
                screenWidth - 25,
                screenHeight / textHeight - textHeight + 11,
                (screenHeight >> 3) + 5,
                17
        );
        leftSoftLabel = 10;
        rightSoftLabel = 14;
        if (isSelectPressed()) {
            gameRunning = false;
            releaseCachedSprites();
            setState(14);
            repaintScreen();
        } else if (isBackPressed()) {
            setState(21);
            menuCursor = 1;
            repaintScreen();
        }
    }

    // state 23
    private void drawStartChoice(Graphics graphics) {
        // Chooses the final stage's duel type from strings 46 and 47; type 0 also resets the boss
        // fields. After the earlier stages are cleared, or with no save, the stage starts at once;
        // otherwise the confirmation screen comes first. Back is ignored while finalStageDone
        // holds.
        drawMenuBackdrop(graphics);
        drawTextMenu(graphics, 46, 47);
        drawWrappedText(graphics,
                getLocalizedText(82),
                screenWidth >> 1,
                screenHeight - 80,
                screenHeight - 80 - 20,
                17);
        leftSoftLabel = 11;
        rightSoftLabel = 15;
        if (finalStageDone) {
            rightSoftLabel = -1;
        }
        if (isUpPressed() && menuCursor > 0) {
            menuCursor--;
            repaintScreen();
        } else if (isDownPressed() && menuCursor < 1) {
            menuCursor++;
            repaintScreen();
        } else if (isSelectPressed() | isFirePressed()) {
            switch (menuCursor) {
                case 0:
                    player.character = 0;
                    player.duelType = 0;
                    player.bossAction = 6;
                    player.bossTarget = -1;
                    player.bossTimer = 0;
                    player.bossPhase = 0;
                    if (finalStageDone || player.stage == -1) {
                        player.stage = 4;
                        finalStageDone = false;
                        releaseCachedSprites();
                        setState(14);
                        repaintScreen();
                    } else {
                        player.stage = 4;
                        setState(20);
                    }
                    break;
                case 1:
                    player.character = 0;
                    player.duelType = 1;
                    if (finalStageDone || player.stage == -1) {
                        player.stage = 4;
                        finalStageDone = false;
                        setState(14);
                        repaintScreen();
                    } else {
                        player.stage = 4;
                        setState(20);
                    }
                    break;
            }
            repaintScreen();
        } else if (isBackPressed()) {
            if (!finalStageDone) {
                setState(13);
                repaintScreen();
                menuCursor = 4;
            }
        }
    }


    // state 17
    private void drawRetryMenu(Graphics graphics) {
        // Confirms leaving with string 31. Select returns to main-menu row 0; back returns to the
        // in-game menu on its quit row.
        drawMenuBackdrop(graphics);

        drawTextLine(graphics, getLocalizedText(31), screenWidth >> 1, screenHeight - 80, 17, 0);
        leftSoftLabel = 10;
        rightSoftLabel = 14;
        if (isSelectPressed()) {
            setState(6);
            menuCursor = 0;
            repaintScreen();
        } else if (isBackPressed()) {
            setState(18);
            menuCursor = 3;
            repaintScreen();
        }
    }

    // state 16
    private void drawGameplay(Graphics graphics) {
        // Runs one gameplay frame: tiles, then the player update, then the overlays and HUD in
        // drawPlayerLayer. Time is counted at 20 ticks per second and stored in stat slot 4 as
        // minutes × 100 + seconds.
        player.mapVisible = false;
        tileMap.paint(graphics);
        player.update();
        drawPlayerLayer(graphics);
        leftSoftLabel = -1;
        rightSoftLabel = -1;

        player.ticks++;
        seconds = player.ticks / 20;
        // At 1200 ticks, seconds reaches 60, so minutes goes up by one and ticks restarts at 0. 3
        // minutes 7 seconds is stored as 307.
        if (seconds % 60 == 0 && seconds > 10) {
            minutes++;
            player.ticks = 0;
        }
        if (minutes % 60 == 0 && minutes > 10) {
            hours++;
            seconds = 0;
        }
        player.stats[player.stage][4] = minutes * 100 + seconds;
        // Back opens the in-game menu and records this state so it can be resumed.
        if (isBackPressed()) {
            player.previousState = player.state;
            setState(18);
            menuCursor = 0;
            repaintScreen();
        }
    }

    // state 27
    private void drawScoreScreen(Graphics graphics) {
        // Lists strings 48 to 54 with values 15 pixels apart. Four known long labels are split
        // after 13 characters over two lines, with their value pushed 5 pixels down. Row 48 shows
        // slot 0, row 52 the time and row 54 the level bonus; the others show the stat slot at the
        // same offset, so row 53 shows the restart count.
        player.inputLocked = false;

        drawMenuBackdrop(graphics);
        for (int i = 48; i <= 54; i++) {
            if (!getLocalizedText(i).equals("PUNTUACI\u00d3N   NIVEL:") && !getLocalizedText(i).equals("BONIFICACI\u00d3N NIVEL:")
                    && !getLocalizedText(i).equals("PUNTEGGIO DEL LIVELLO :")
                    && !getLocalizedText(i).equals("TEMPO         IMPIEGATO :")) {
                drawTextLine(graphics,
                        getLocalizedText(i),
                        (screenWidth >> 1) + 15 + 2,
                        5 + 5 + (i - 48) * 15,
                        24, 0);
            } else {
                drawTextLine(graphics,
                        getLocalizedText(i).substring(0, 13),
                        (screenWidth >> 1) + 4,
                        5 + (i - 48) * 15,
                        24, 0);
                drawTextLine(graphics,
                        getLocalizedText(i).substring(13),
                        (screenWidth >> 1),
                        15 + (i - 48) * 15,
                        24, 0);
            }
            if (i == 48) {
                if (!getLocalizedText(i).equals("PUNTUACI\u00d3N   NIVEL:") && !getLocalizedText(i).equals("BONIFICACI\u00d3N NIVEL:")
                        && !getLocalizedText(i).equals("PUNTEGGIO DEL LIVELLO :")
                        && !getLocalizedText(i).equals("TEMPO         IMPIEGATO :")) {
                    drawTextLine(graphics,
                            player.stats[player.stage][0] + "",
                            ((screenWidth >> 1) + 30),
                            10 + ((i - 48) * 15),
                            17,
                            0);
                } else {
                    drawTextLine(graphics,
                            player.stats[player.stage][0] + "",
                            ((screenWidth >> 1) + 30),
                            15 + ((i - 48) * 15),
                            17,
                            0);
                }

            } else if (i == 52) {
                // A slot 4 value of 307 gives 3 and 7, shown as "03:07".
                int elapsedMinutes = player.stats[player.stage][4] / 100;
                int elapsedSeconds = player.stats[player.stage][4] % 100;
                if (!getLocalizedText(i).equals("PUNTUACI\u00d3N   NIVEL:") && !getLocalizedText(i).equals("BONIFICACI\u00d3N NIVEL:")
                        && !getLocalizedText(i).equals("PUNTEGGIO DEL LIVELLO :")
                        && !getLocalizedText(i).equals("TEMPO         IMPIEGATO :")) {
                    drawTextLine(graphics,
                            (elapsedMinutes < 10 ? "0" + elapsedMinutes : elapsedMinutes + "") + (elapsedSeconds < 10 ? ":0" + elapsedSeconds : ":" + elapsedSeconds),
                            ((screenWidth >> 1) + 30),
                            10 + ((i - 48) * 15),
                            17,
                            0);
                } else {
                    drawTextLine(graphics,
                            (elapsedMinutes < 10 ? "0" + elapsedMinutes : elapsedMinutes + "") + (elapsedSeconds < 10 ? ":0" + elapsedSeconds : ":" + elapsedSeconds),
                            ((screenWidth >> 1) + 30),
                            15 + ((i - 48) * 15),
                            17,
                            0);
                }

            } else if (i == 54) {
                if (!getLocalizedText(i).equals("PUNTUACI\u00d3N   NIVEL:") && !getLocalizedText(i).equals("BONIFICACI\u00d3N NIVEL:")
                        && !getLocalizedText(i).equals("PUNTEGGIO DEL LIVELLO :")
                        && !getLocalizedText(i).equals("TEMPO         IMPIEGATO :")) {
                    drawTextLine(graphics,
                            player.levelBonus + "",
                            ((screenWidth >> 1) + 30),
                            10 + ((i - 48) * 15),
                            17, 0);
                } else {
                    drawTextLine(graphics,
                            player.levelBonus + "",
                            ((screenWidth >> 1) + 30),
                            15 + ((i - 48) * 15),
                            17, 0);
                }
            } else {
                if (!getLocalizedText(i).equals("PUNTUACI\u00d3N   NIVEL:") && !getLocalizedText(i).equals("BONIFICACI\u00d3N NIVEL:")
                        && !getLocalizedText(i).equals("PUNTEGGIO DEL LIVELLO :")
                        && !getLocalizedText(i).equals("TEMPO         IMPIEGATO :")) {
                    drawTextLine(graphics,
                            player.stats[player.stage][i - 48] + "",
                            ((screenWidth >> 1) + 30),
                            10 + ((i - 48) * 15),
                            17, 0);
                } else {
                    drawTextLine(graphics,
                            player.stats[player.stage][i - 48] + "",
                            ((screenWidth >> 1) + 30),
                            15 + ((i - 48) * 15),
                            17, 0);
                }

            }

        }
        leftSoftLabel = 12;
        rightSoftLabel = -1;
        // Select moves to the next stage. Reaching stage 4 goes to the duel choice, any stage
        // below 4 starts fresh, and passing stage 4 marks the game as won, sets stage to -1 and
        // shows the name list directly without setState. Record 0 is saved in all three cases.
        if (isSelectPressed() | isFirePressed()) {
            player.stage++;
            if (maxUnlockedStage < player.stage) {
                maxUnlockedStage = (byte) player.stage;
            }
            if (player.stage == 4) {
                finalStageDone = true;
                setState(23);
                menuCursor = 0;
            } else if (player.stage < 4) {
                gameRunning = false;
                releaseCachedSprites();
                setState(14);
            }
            if (player.stage > 4) {
                maxUnlockedStage = (byte) 4;
                player.stage = -1;
                player.state = 8;
                gameWon = true;
            }
            loadOrSaveGame(1);
            repaintScreen();
            return;
        }
    }

    /**
     * Must be called before initTileMap, which loads the image and offsets stored here.
     */
    public final void setTileset(int offset, int srcW, int srcH) {
        tilesetIndex = offset;
        tileOffsetX = (byte) srcW;
        tileOffsetY = (byte) srcH;
    }

    /**
     * Creates a 128 × 128 map anchored at the given screen position and loads it with the tileset
     * chosen in setTileset.
     */
    public final void initTileMap(int screenX, int screenY) {
        tileMap = TileMap.create(128, 128);
        mapOriginX = screenX;
        mapOriginY = screenY;

        tileMap.load(screenX, screenY, loadImage(tilesetIndex), tileOffsetX, tileOffsetY);
    }

    public final void setTile(int col, int row, int tileValue) {
        tileMap.setTile(col, row, tileValue);
    }

    /**
     * Writes count tiles into 8-pixel map cells, stored as tileId + 1; on stage 1, id 0 becomes 1
     * first. Direction 3 builds upward above startY: startY 80 with count 4 fills rows 9, 8, 7 and
     * 6 of column startX / 8. Any other direction runs right along row startY / 8. The map is
     * repainted at once with the last Graphics.
     */
    public final void placeTiles(int count, int startX, int startY, short tileId, int direction) {
        if (player.stage == 1 && tileId == 0) {
            tileId = 1;
        }
        for (int index = 0; index < count; index++) {
            if (direction == 3) {
                tileMap.setTile(startX / 8, (startY - index * 8 - 8) / 8, tileId + 1);
            } else {
                tileMap.setTile((startX + (index * 8)) / 8, startY / 8, tileId + 1);
            }
        }
        tileMap.paint(graphics);

    }

    /**
     * Draws one frame of a sprite row at world coordinates minus the camera. Row 4 is drawn from
     * row 7, and each row is paired with its sheet resource for drawFrame. For characters 1 and 2,
     * row 1 frames shift by 460 for weapon 1 and by 230 for weapon 2, but never on stage 4. Row 2
     * draws directly after remapping transforms 1 to 6. Other rows fold transforms 1, 4 and 5 into
     * 2 and draw only 0 and 2, so any other transform draws nothing.
     */
    public synchronized final void drawSprite(int screenX, int screenY,
                                              int frameIndex, int setIndex, int transform) {
        int resourceId = 0;
        if (setIndex == 4) {
            setIndex = 7;
        }
        switch (setIndex) {
            case 0:
                // Row 0 also records where the prop was last drawn.
                player.propX = screenX;
                player.propY = screenY;
                resourceId = 16384;
                break;
            case 1:
                resourceId = 17408;
                if (player.character == 1 || player.stage == 4 || player.character == 2) {
                    if (player.weapon == 1 && player.stage != 4) {
                        frameIndex += 460;
                    } else if (player.weapon == 2 && player.stage != 4) {
                        frameIndex += 230;
                    }
                }
                break;
            case 2:
                resourceId = 18432;
                break;
            case 5:
                resourceId = 4097;
                break;
            case 6:
                resourceId = 4096;
                break;
            case 7:
                resourceId = 13312;
                break;
            default:
                break;
        }
        if (setIndex == 2) {
            switch (transform) {
                case 1:
                    transform = 5;
                    break;
                case 2:
                    transform = 3;
                    break;
                case 3:
                    transform = 6;
                    break;
                case 4:
                    transform = 2;
                    break;
                case 5:
                    transform = 4;
                    break;
                case 6:
                    transform = 1;
                    break;
                default:
                    break;
            }

            spriteSets[setIndex][frameIndex].draw(graphics, screenX - player.getCameraX(),
                    screenY - player.getCameraY(), transform);

            graphics.setColor(0xff0000);
        } else if (frameIndex == 35 && setIndex == 6) {
            if (transform == 3) {
                transform = 6;
            }
            spriteSets[setIndex][frameIndex]
                    .draw(graphics,
                            screenX - player.getCameraX(),
                            screenY - player.getCameraY(),
                            transform);
        } else {
            if (transform == 4 || transform == 1) {
                transform = 2;
            }
            if (transform == 5) {
                transform = 2;
            }
            if (transform == 0 || transform == 2) {
                drawFrame(graphics, spriteSets[setIndex],
                        resourceId, frameIndex, screenX - player.getCameraX(),
                        screenY - player.getCameraY(), transform);
            }
        }

    }

    // ------------------------------------------------------------------ persistence
    public final void loadOrSaveGame(int mode) {

        // Record 0 holds the current stage as an int, maxUnlockedStage as a byte and five high
        // scores as ints, in a 128-byte buffer. With no record, stage becomes -1, which the menus
        // read as "no save", and maxUnlockedStage keeps its value.
        if (mode == 0) {
            readBuffer = loadRecord(0);
            readPos = 0;
            if (readBuffer != null) {
                player.stage = readInt();
                maxUnlockedStage = readByte();
                for (int i = 0; i <= 4; i++) {
                    player.highScores[i] = readInt();
                }
            } else {
                player.stage = -1;
            }
        } else if (mode == 1) {
            writeBuffer = new byte[128];
            writePos = 0;
            writeInt(player.stage);
            writeByte(maxUnlockedStage);
            for (int i = 0; i <= 4; i++) {
                writeInt(player.highScores[i]);
            }

            {
                saveRecord(0, writeBuffer);
            }

            writeBuffer = null;
        }
    }

    /**
     * Record 3 is a snapshot of the stage: stage, duel type, variant, inventory, position,
     * character, facing, special count, health, weapon, this stage's triggers, and every object's
     * 19 slots. Reading happens in place over player.objects, so loadLevelData must already have
     * built arrays of the same shape.
     */
    public final void loadOrSaveLevel(int mode, int checkpoint) {
        if (mode == 0) {
            // Stages 1 and 3 need sprite rows 7 and 1, which loadLevelSprites does not load for
            // them.
            if (player.stage == 1 || player.stage == 3) {
                loadSpriteSet(13313, 7);
                loadSpriteSheet(13312);
                loadSpriteSet(17409, 1);
                loadSpriteSheet(17408);
            }
            readBuffer = loadRecord(3);

            readPos = 0;

            if (readBuffer != null) {

                int savedStage = readInt();
                checkpoint = 0;


                // A snapshot from another stage is ignored, and the freshly built level stays.
                if (savedStage != player.stage) {
                    return;
                }

                player.duelType = readInt();
                levelVariant = readInt();
                for (int i = 0; i < player.inventory.length; i++) {
                    player.inventory[i] = readInt();
                }
                player.setX(readInt());
                player.setY(readInt());
                player.character = readInt();
                player.facing = readInt();
                player.specialCount = readInt();
                player.health = readInt();
                player.weapon = readInt();
                for (int i = 0; i < player.triggerCount; i++) {
                    player.triggers[player.stage][i] = readByte();
                }


                for (int i = 0; i < player.objects.length; i++) {
                    for (int j = 0; j < player.objects[i].length; j++) {
                        player.objects[i][j] = readShort();
                    }

                    // Tile changes are not stored in the record, so they are rebuilt from the
                    // restored objects. In the classic duel, each type 20 object gets two rows of
                    // three tiles. Each type 6 object gets a column built with tile column 2 while
                    // its slot 5 is 0, and with column 0 otherwise.
                    if (player.stage == 4 && player.duelType == 0) {
                        if (player.objects[i][0] == 20) {
                            for (int p = 0; p <= 1; p++) {
                                placeTiles(3,
                                        (((player.objects[i][1] / 8) * 8) - 12),
                                        (((player.objects[i][2] / 8) * 8) + p * 8) - 6,
                                        (short) LevelTable.TILE_TABLE[4][1],
                                        -1);
                            }
                        }
                    }
                    if (player.objects[i][0] == 6) {
                        if (player.objects[i][5] == 0) {
                            placeTiles(4,
                                    player.objects[i][1],
                                    player.objects[i][2],
                                    (short) LevelTable.TILE_TABLE[player.stage][2],
                                    3);
                        } else {
                            placeTiles(4,
                                    player.objects[i][1],
                                    player.objects[i][2],
                                    (short) LevelTable.TILE_TABLE[player.stage][0],
                                    3);
                        }
                    }
                }
                player.updateCamera(true);
                player.lockX = -1;
                player.lockY = -1;
                player.move(0, 0);
            }
        } else if (mode == 1) {
            // The whole snapshot, including every object's slots, must fit in this 8000-byte
            // buffer.
            writeBuffer = new byte[saveBlockSize * 500];
            writePos = 0;
            writeInt(player.stage);
            writeInt(player.duelType);
            writeInt(levelVariant);
            for (int i = 0; i < player.inventory.length; i++) {
                writeInt(player.inventory[i]);
            }
            // With a checkpoint index, the saved position is that object's slots 1 and 2, so a
            // restore places the player there; checkpoint -1 or character 2 saves the current
            // position instead.
            if (checkpoint == -1 || player.character == 2) {
                writeInt(player.getX());
                writeInt(player.getY());
            } else {
                writeInt(player.objects[checkpoint][1]);
                writeInt(player.objects[checkpoint][2]);
            }
            writeInt(player.character);
            writeInt(player.facing);
            writeInt(player.specialCount);
            writeInt(player.health);
            writeInt(player.weapon);

            for (int i = 0; i < player.triggerCount; i++) {
                writeByte(player.triggers[player.stage][i]);
            }

            for (int i = 0; i < player.objects.length; i++) {
                for (int j = 0; j < player.objects[i].length; j++) {
                    writeShort(player.objects[i][j]);
                }
            }
            saveRecord(3, writeBuffer);
            writeBuffer = null;
        }
    }


    /**
     * Record 1 holds stage, ticks, minutes and six stat slots. It is read when mode is 0 or update
     * is 1, and written when mode is 1. A record from another stage zeroes this stage's stats and
     * returns before any write, even in save mode.
     */
    public final void loadOrSaveStats(int mode, int update, int count) {
        if (mode == 0 || update == 1) {
            readBuffer = loadRecord(1);
            readPos = 0;
            if (readBuffer != null) {

                int savedStage = readInt();

                if (savedStage != player.stage) {
                    player.ticks = 0;
                    minutes = 0;
                    for (int i = 0; i <= 5; i++) {
                        player.stats[player.stage][i] = 0;
                    }
                    return;
                }
                player.ticks = readInt();
                minutes = readInt();

                for (int i = 0; i <= 5; i++) {
                    player.stats[player.stage][i] = readInt();

                }
            }
        }
        if (mode == 1) {
            writeBuffer = new byte[saveBlockSize * 16];
            writePos = 0;
            writeInt(player.stage);
            writeInt(player.ticks);
            writeInt(minutes);
            // Applied after the read above, so count takes precedence over the stored slot 5.
            if (update != 0) {
                player.stats[player.stage][5] = count;
            }

            for (int i = 0; i <= 5; i++) {
                writeInt(player.stats[player.stage][i]);
            }

            {
                saveRecord(1,
                        writeBuffer);
            }
            writeBuffer = null;
        }
    }

    /**
     * Record 2 holds only sfxEnabled. The record is read in both modes, but only mode 0 uses it.
     */
    private void loadOrSaveSettings(int mode) {
        readBuffer = loadRecord(2);
        readPos = 0;
        if (mode == 0) {
            if (readBuffer != null) {
                sfxEnabled = readInt();
            } else {
                sfxEnabled = 1;
            }
        } else if (mode == 1) {
            writeBuffer = new byte[saveBlockSize * 10];
            writePos = 0;
            writeInt(sfxEnabled);
            {
                saveRecord(2, writeBuffer);
            }
            writeBuffer = null;
        }
    }

    // ------------------------------------------------------------------ utils
    private static int absoluteValue(int v) {
        // Used here only on nextInt() % 4, whose range of -3..3 negates without overflow.
        return v < 0 ? -v : v;
    }

    // state 26
    private void drawIntroText(Graphics graphics) {
        // Shows string 55 in six lines from y 24 until select is pressed, then enters play.
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawWrappedText(graphics,
                getLocalizedText(55),
                screenWidth - 20,
                7,
                (screenHeight >> 1) - 40,
                17);
        leftSoftLabel = 12;
        if (isSelectPressed() | isFirePressed()) {
            setState(16);
            repaintScreen();
        }
    }

    /**
     * Runs the same layout as drawWrappedText without drawing and returns the number of lines, so
     * the two must change together. An empty string gives 0.
     */
    private int measureWrappedLines(String text, int width) {
        setFont(normalFont);
        int lastLine = -1;
        char[] srcChars = text.toCharArray();
        int textLength = text.length();
        int[] lineEnds = new int[((((textLength * 7) / width) + 50))];
        int[] textCharWidth = new int[lineEnds.length - 1];

        lineEnds[0] = -1;
        int currWordWidth = 0;
        for (int index = 0; index < textLength; index++) {
            int c = charWidth(srcChars[index]);
            if (srcChars[index] != ' ' && srcChars[index] != '^') {
                currWordWidth += c;
            }

            if (index == textLength - 1 || srcChars[index] == ' ' || srcChars[index] == '^') {
                if (lastLine == -1 || textCharWidth[lastLine] + currWordWidth + c > width) {
                    lastLine++;
                } else {
                    textCharWidth[lastLine] += c;
                }
                textCharWidth[lastLine] += currWordWidth;

                lineEnds[lastLine + 1] = index == textLength - 1 ? index + 1 : index;
                currWordWidth = 0;
                if (srcChars[index] == '^') {
                    srcChars[index] = ' ';
                    lastLine++;
                }
            }
        }
        lastLine++;
        return lastLine;
    }

    public final void repaintScreen() {
        refresh();
    }

    private void requestRepaint() {
        refresh();
    }

    /**
     * Sums glyph widths in the current font; the second argument is ignored.
     */
    private int textWidth(String text, int unused) {
        int total = 0;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            total += charWidth(chars[i]);

        }
        return total;
    }


    /**
     * Draws the title string centred at y 9, with a rule at y 13 on both sides leaving 4 pixels
     * around the text. The box around the title is drawn twice, through clips to the left and
     * right of the text, so only its ends show. The clip stays narrowed afterwards; the soft-key
     * drawers reset it.
     */
    private void drawTitleBanner(Graphics graphics, int id) {
        drawTextLine(graphics, getLocalizedText(id), screenWidth >> 1, 9, 17, 1);
        graphics.setColor(0xcecece);
        graphics.drawLine(3, 13, (screenWidth >> 1) - (textWidth(getLocalizedText(id), 0) >> 1) - 4, 13);
        graphics.drawLine((screenWidth >> 1) + (textWidth(getLocalizedText(id), 0) >> 1) + 4, 13,
                (screenWidth) - 3, 13);
        graphics.setClip(0, 5, (screenWidth >> 1) - (textWidth(getLocalizedText(id), 0) >> 1),
                17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getLocalizedText(id), 0) >> 1) - 4,
                6,
                textWidth(getLocalizedText(id), 0) + 7,
                14);
        graphics.setClip((screenWidth >> 1) + (textWidth(getLocalizedText(id), 0) >> 1),
                5,
                50,
                17);
        graphics.drawRect((screenWidth >> 1) - (textWidth(getLocalizedText(id), 0) >> 1) - 4,
                6,
                textWidth(getLocalizedText(id), 0) + 7,
                14);
    }

    /**
     * The extra key codes count only in some states: 17, 19, 23 and 25 only during play, while 18,
     * 20, 21, 22 and 24 also count during the tutorial and dialogs.
     */
    public final boolean isDebugKeyDown() {
        if (player.state == 16) {
            return isKeyDown((byte) 17);
        }
        return false;
    }

    private boolean isPauseKeyDown() {
        if (player.state == 16 || player.state == 28 || player.state == 24) {
            return isKeyDown((byte) 18);
        }
        return false;
    }

    private boolean isMenuKeyDown() {
        return isKeyDown((byte) 3);
    }

    public final boolean isSaveKeyDown() {
        if (player.state == 16) {
            return isKeyDown((byte) 19);
        }
        return false;
    }

    private boolean isSecondaryKeyDown() {
        if (player.state == 16 || player.state == 28 || player.state == 24) {
            return isKeyDown((byte) 20);
        }
        return false;
    }

    private boolean isTertiaryKeyDown() {
        if (player.state == 16 || player.state == 28 || player.state == 24) {
            return isKeyDown((byte) 21);
        }
        return false;
    }

    private boolean isQuaternaryKeyDown() {
        if (player.state == 16 || player.state == 28 || player.state == 24) {
            return isKeyDown((byte) 22);
        }
        return false;
    }

    public final boolean isKeyTwentyThreeDown() {
        if (player.state == 16) {
            return isKeyDown((byte) 23);
        }
        return false;
    }

    private boolean isKeyTwentyFourDown() {
        if (player.state == 16 || player.state == 28 || player.state == 24) {
            return isKeyDown((byte) 24);
        }
        return false;
    }

    public final boolean isKeyTwentyFiveDown() {
        if (player.state == 16) {
            return isKeyDown((byte) 25);
        }
        return false;
    }

    public final boolean isKeySixteenDown() {

        return isKeyDown((byte) 16);

    }

    /**
     * Up is key 1 or 18. It is blocked while input is locked, during action 67 in play, and while
     * hanging on stage 2.
     */
    public final boolean isUpPressed() {
        if (player.inputLocked) {
            return false;
        }
        if ((player.action == 67 && player.state == 16) || (player.state == 16 && player.stage == 2 && player.isHanging())) {
            return false;
        }
        if (isKeyDown((byte) 1) || isPauseKeyDown()) {
            return true;
        }
        return false;
    }


    /**
     * Down is key 6 or 24 and has no lock check.
     */
    public final boolean isDownPressed() {
        if (isKeyDown((byte) 6) || isKeyTwentyFourDown()) {
            return true;
        }
        return false;
    }


    /**
     * Left is key 2 or 20; right (below) is 5 or 22, and fire is 8 or 21. All three are blocked
     * while input is locked and during the type 1 duel.
     */
    public final boolean isLeftPressed() {
        if (player.inputLocked) {
            return false;
        }
        if (player.state == 16 && player.stage == 4 && player.duelType == 1) {
            return false;
        }
        if (isKeyDown((byte) 2) || isSecondaryKeyDown()) {
            return true;
        }
        return false;
    }


    public final boolean isRightPressed() {
        if (player.inputLocked) {
            return false;
        }
        if (player.state == 16 && player.stage == 4 && player.duelType == 1) {
            return false;
        }
        if (isKeyDown((byte) 5) || isQuaternaryKeyDown()) {
            return true;
        }
        return false;
    }

    /**
     * Select is key 27 in every state.
     */
    private boolean isSelectPressed() {

        return isKeyDown((byte) 27);

    }

    /**
     * Back is key 29, ignored in state 29.
     */
    public final boolean isBackPressed() {
        if (player.state == 29) {
            return false;
        }
        return isKeyDown((byte) 29);
    }

    public final boolean isFirePressed() {
        if (player.inputLocked) {
            return false;
        }
        if (player.state == 16 && player.stage == 4 && player.duelType == 1) {
            return false;
        }
        if (isKeyDown((byte) 8) || isTertiaryKeyDown()) {
            return true;
        }
        return false;
    }

    /**
     * The caption sits at x 3, one font height above the bottom edge; the right key is drawn at
     * screenWidth - 5 with anchor 24.
     */
    private void drawLeftSoftKey(Graphics graphics, int strId) {
        if (strId < 0) return;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawTextLine(graphics, getLocalizedText(strId), 3, screenHeight - getFontHeight(), 20, 0);
    }

    private void drawRightSoftKey(Graphics graphics, int sid) {
        if (sid < 0) return;

        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawTextLine(graphics, getLocalizedText(sid), screenWidth - 5, screenHeight - getFontHeight(), 24, 0);
    }

    /**
     * Highlight 0 or 2 selects the normal font, while 1 keeps the current one, so drawTitleBanner
     * draws in whichever font was set last.
     */
    private void drawTextLine(Graphics g, String s, int x, int y, int anchor, int highlight) {

        if (highlight == 2) {
            setFont(normalFont);
        } else if (highlight == 0) {
            setFont(normalFont);
        }
        textHeight = getFontHeight();

        drawString(g, s, x, y, anchor);
    }

    /**
     * Ids 21 and 40 get string 43 appended when music is off and string 44 when it is on; ids 22
     * and 41 do the same for sound effects.
     */
    private String getLocalizedText(int strId) {
        String strRaw = getString(strId);
        if (strId == 21 || strId == 40) {
            strRaw = strRaw + (musicEnabled == 0 ? getLocalizedText(43) : getLocalizedText(44));
        } else if (strId == 41 || strId == 22) {
            strRaw = strRaw + (sfxEnabled == 0 ? getLocalizedText(43) : getLocalizedText(44));
        }
        return strRaw;
    }

}
