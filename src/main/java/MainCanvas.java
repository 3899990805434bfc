/*
 * MainCanvas runs the game's screens. drawScreen picks a per-screen method from world.screenState,
 * and each screen method draws its frame, polls keys and moves on through setscreenState. On event
 * 0 it loads resources in a fixed order. It builds each level through startGame in this order:
 * map, world reset, objects, then player placement. It saves progress, level state, statistics and
 * options to four records through the shared BaseCanvas read and write buffers. GameWorld is
 * constructed with a reference to this canvas and shares its state both ways: the canvas reads and
 * writes its fields directly, and the public methods drawSprite, placeTiles, setTile,
 * createTileLayer and scrollTo work on the shared tile layer and sprite sets. The soft-key
 * captions are static ids that each screen sets every frame, and drawScreen draws them after the
 * screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends BaseCanvas implements GameListener {

  /**
   * Set on every drawScreen call. placeTiles and drawSprite draw with this stored context, so they
   * rely on at least one frame having been dispatched first.
   */
  public Graphics g;
  public GameWorld world;
  public SoundManager sound;
  /**
   * Highest level unlocked, or -1 before any progress exists. It is read from and written to
   * record 0 and raised by drawLevelStats as levels are cleared. The level select clamps it to 4
   * and lets the cursor move over entries 0..maxLevel only.
   */
  public byte maxLevel = -1;
  /**
   * Layout math throughout reads these two fields. drawLanguageSelect, drawGameplay and
   * createTileLayer use the literals 240 and 320 instead, so changing the size here alone does not
   * resize those.
   */
  public int screenWidth = 240;
  public int screenHeight = 320;
  /**
   * Serves as both a progress counter and a frame timer. doLoading bumps it while reading
   * resources, and drawLoadingScreen adds one per frame and draws a bar loading*148/99 pixels
   * wide. drawLogoScreen reuses it as a 20-frame delay.
   */
  public short loading = 0;
  public Image splashPic;
  public Image arrow;
  public Image hudPanel;
  public Image duelHudImage;
  public Image hudIcons;
  public Image introLogo;
  public Image flash;
  public Image warning;
  public Image titleText;
  public Image tutorialImage;
  public Image overviewImage;
  /**
   * Soft-key caption string ids, where -1 draws nothing. Each screen method sets both every frame
   * and drawScreen renders them after the screen, so a screen that leaves one unset shows the
   * previous screen's caption.
   */
  public static int leftSoftLabel = -1;
  public static int rightSoftLabel = -1;
  /**
   * Highlighted entry of whichever menu is showing. Screens set it when switching so the next menu
   * opens on a chosen entry. For example, leaving the credits sets 3, the main-menu entry that
   * opened them.
   */
  public int menuSel;
  /**
   * Scroll offset for screens drawn through drawWrappedText, and the cursor in the language list.
   * Screens step it by one per key press with no bounds, and drawWrappedText clamps it to the
   * range the text allows.
   */
  public int row;
  public String[] levelNames = {"TERMINAL CITY", "HOLDING CELLS", "THE COMPLEX", "DEEP WITHIN", "THE DUEL"};
  public byte menuState = -1;
  /**
   * 1 means on and 0 means off. It is chosen on the sound screen and flipped with XOR in the
   * settings and pause menus. Unlike hintsOn, it is not written to any record.
   */
  public int soundOn;
  /**
   * 1 means hints on and 0 means off. It is the only value stored in record 2 and defaults to 1
   * when that record is absent.
   */
  public int hintsOn;
  /**
   * True when a level is continued from saved records. playIntro then restores records 3 and 1
   * instead of writing fresh ones, and the end of the intro skips the tutorial when the player is
   * away from the start position.
   */
  public boolean resumeGame;
  /**
   * Eleven slots of sprite frames. Slots 3, 5, 6 and 7 load once at startup, slots 0, 1 and 2 are
   * swapped per level by loadLevelSprites, and slot 9 holds the vision-mode player frames.
   * drawSprite maps its set argument 4 onto slot 7.
   */
  public Sprite[][] spriteSets;
  public Sprite[] introDigits;
  public Sprite[] mapSprites;
  public Sprite backgroundSprite;
  public Sprite menuArrow;
  public Sprite car;
  public Sprite mapSprite;
  public Sprite[] carFrames;
  public Sprite scanOverlay;
  public Sprite scanSprite;
  private Sprite[] smallFont;
  private Sprite[] bigFont;
  /**
   * Static and overwritten by every drawTextWithFont or drawTextLine call with the height of the
   * font just selected. Any layout that reads it depends on which font was used last.
   */
  public static int lineheight;
  public int warningDelay;
  /**
   * Intro animation counters. setscreenState(14) zeroes them along with flashRise and
   * frameCounter, so each level intro replays from the start.
   */
  public int count;
  /**
   * Intro timeline: frame 60 loads the level, playIntro then jumps the counter to 261, and frame
   * 280 leaves the intro.
   */
  public int frameCounter;
  public int flashRise;
  public int introDigit;
  public boolean enteringDuel;
  public boolean gameWon;
  /**
   * One of 86..90, set by the language list. It selects the ending image, the level names restored
   * on a score reset, and small x offsets where translated text is longer.
   */
  public static int languageCode;
  /**
   * menuSlide is the x travel of the menu arrows. menuSlidePhase is 0 while they slide in and 1
   * while they ease back. drawMenuTextBox advances both every frame.
   */
  public int menuSlide;
  public int menuSlidePhase;
  public int blinkCounter;
  /**
   * Index of the high-score row being edited, or -1 when none is. letterIndex is the cursor
   * position within that name.
   */
  public static int nameSlotIndex = -1;
  public int letterIndex;
  /**
   * Built once from strings 32..36 and then edited in place, so name edits survive leaving and
   * re-entering the high-score screen. progressData writes only the scores, not these names.
   */
  public String[] highScoreNames;
  public int endingSlide;
  public int popupHeight;
  public int carSlide;
  /**
   * Y position of the scan line, reset to -screenHeight whenever a scan finishes.
   */
  public int scanLineY;
  public int playMinutes;
  public int playHours;
  /**
   * Play clock of the current level, derived from world.frameCount in drawGameplay. Only
   * frameCount and playMinutes are stored in record 1.
   */
  public int playSeconds;
  public byte tileW;
  public byte tileH;
  public int mapWidth;
  public int mapHeight;
  public TileLayer tileLayer;
  public int tileImageId;
  /**
   * Size in KB of the buffer that every record write allocates. The value 16 gives 16384 bytes
   * whatever the record holds, so each record's data must stay under that size.
   */
  public int saveBufferKb;
  /**
   * Carried unchanged through record 3 and zeroed by startGame.
   */
  public int savedExtra;

  public MainCanvas(MIDlet midlet) {
    super(midlet);
    resumeGame = false;
    introDigit = 0;
    blinkCounter = 0;
    letterIndex = 0;
    popupHeight = 0;
    scanLineY = -screenHeight;
    playMinutes = 0;
    playHours = 0;
    playSeconds = 0;
    saveBufferKb = 16;
    savedExtra = 0;
    // initialize the game world and sound
    world = new GameWorld(this);
    // State 1 is the loading screen, so the first drawScreen call shows the progress bar. The
    // field is assigned directly here, which matches setscreenState because that method only adds
    // side effects for states 14 and 22.
    world.screenState = 1;
    sound = new SoundManager(this);
    // Each row starts with 692 empty entries. loadSpriteSet later replaces a whole row with the
    // array that loadSprites returns.
    spriteSets = new Sprite[11][692];
    mapSprites = new Sprite[128];
  }

  /**
   * Runs once on event 0 and blocks until every startup resource is read: map layers, shared
   * sprite sets, HUD images, saved progress and options, then the collision map. progressData(0)
   * sets world.lvNumber to the saved level or to -1, and the menus later test that value to offer
   * or hide the resume entry.
   */
  private void doLoading() {
    splashPic = loadImage(10243);
    loading = 0;
    doPrecalcLoading();
    loading += 2;
    loadSpriteSets();
    loading += 2;
    loadImage();
    loading += 2;
    progressData(0);
    loading += 2;
    optionsData(0);
    loading += 2;
    loadCollisionMap();
    loading += 2;
    loading = 99;

    // The 99 set just above is overwritten at once. drawLoadingScreen starts from 0, and its own
    // per-frame increment decides when the loading screen ends.
    loading = 0;
  }

  private void doPrecalcLoading() {
    // Six map layers and six static layers are each parsed separately from the same resource. They
    // start out as independent arrays with equal contents.
    world.mapData = new short[6][][];
    world.staticMapData = new short[6][][];
    loading++;
    for (int j = 0; j < 6; j++) {
      world.mapData[j] = readLayerData(1024, 0, false);

      loading++;
    }
    for (int j = 0; j < 6; j++) {
      world.staticMapData[j] = readLayerData(1024, 0, false);

      loading++;
    }

    // readLayerData leaves its loaded bytes and read position behind. Clearing them here keeps the
    // next reader from continuing inside this data.
    BaseCanvas.readPos = 0;
    BaseCanvas.recordData = null;
  }

  /**
   * Loads the sprite set from resource resourceId into slot setIndex; slot 0 on levels 0 and 2 also loads the
   * vision variant into slot 9.
   */
  private void loadSpriteSet(int resourceId, int setIndex) {
    // Replaces whatever the slot held. Only a setIndex of 0 can also load the vision set.
    spriteSets[setIndex] = loadSprites(resourceId);
    if (setIndex == 0) {
      if ((world.lvNumber == 0) || (world.lvNumber == 2)) {
        byte[] spriteData = loadBytes(16393);
        // alternate player sprites used while vision mode is on
        spriteSets[9] = createSprite(16388, spriteData);
      }
    }

  }

  private void loadSpriteSets() {
    // Loads the four sets every level uses into slots 6, 5, 7 and 3. None of these calls targets
    // slot 0, so the vision set is not loaded here.
    loadSpriteSet(4098, 6);
    loadSpriteSheet(4096);
    loadSpriteSet(4102, 5);
    loadSpriteSheet(4097);

    loadSpriteSet(13314, 7);
    loadSpriteSheet(13312);
    loadSpriteSet(13315, 3);
    loadSpriteSheet(13313);

  }

  private void loadImage() {

    // Each step bumps loading so the bar keeps moving. The steps with no load next to them only
    // advance the count.
    loading++;
    arrow = loadImage(10241);
    loading++;
    hudPanel = loadImage(4106);
    loading++;
    hudIcons = loadImage(4107);
    loading++;
    loading++;
    warning = loadImage(4110);
    loading++;
    loading++;
    loading++;
    scanSprite = loadSprites(9216)[0];
    // The scan overlay is the first frame of its set redrawn with alpha 70. drawPlayerLayer tiles
    // it over the four screen quadrants during a scan.
    scanOverlay = scanSprite.withAlpha(70);
    loading++;
    loading++;
    loading++;

  }

  /**
   * Screen 14. Loads its three images on first use. On frame 60 it builds the whole level in one
   * call: loadLevelSprites, then playIntro, which sets frameCounter to 261, after which the
   * increment here makes it 262. From then on it counts one per frame up to 280, when the intro
   * hands over to the tutorial or to gameplay.
   */
  private void drawLevelIntro(Graphics g) {
    if (introLogo == null) {
      introLogo = loadImage(4113);
    }
    if (introDigits == null) {
      introDigits = loadSprites(4101);
    }
    if (flash == null) {
      flash = loadImage(4111);
    }

    // Counting pauses between 60 and 260, but that range never occurs because frame 60 jumps
    // straight past it.
    if (frameCounter < 60 || frameCounter > 260) {
      frameCounter++;
    }
    if (frameCounter == 60) {
      loadLevelSprites();
      playIntro();
      frameCounter++;
    }

    g.drawImage(introLogo, screenWidth >> 1, (screenHeight >> 1) - (introLogo.getHeight() >> 1), 17);
    // flashRise grows by frameCounter/10 each frame, so it stays 0 for the first 10 frames. It
    // snaps to half the flash height once it is within one pixel of it. The flash is drawn at y
    // 152 + height - 2*flashRise, so it rises by its own height.
    if (flashRise < (flash.getHeight() >> 1) - 1) {
      flashRise += (frameCounter / 10);
    } else {
      flashRise = flash.getHeight() >> 1;
    }

    // Once the flash is fully up, an arc starting at -70 degrees is filled behind it. Its sweep
    // equals frameCounter, so it grows by one degree per frame.
    if (flashRise == flash.getHeight() >> 1) {
      g.setColor(0xff0000);
      g.fillArc(45, 155, 30, 30, -70, frameCounter);

    }
    g.drawImage(flash, 42, 152 + flash.getHeight() - 2 * flashRise, 20);

    // The black bands above and below the logo hide any part of the flash that lies outside the
    // logo's band.
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, (screenHeight >> 1) - (introLogo.getHeight() >> 1));
    g.fillRect(0, (screenHeight >> 1) + (introLogo.getHeight() >> 1), screenWidth, screenHeight >> 1);
    // From frame 261 the digit sprite advances one index per frame up to 4 and holds there.
    // warningDelay goes 0, 4, 8, 12, 16, then 20, so the warning starts five frames later.
    if (frameCounter > 260) {
      introDigits[introDigit].draw(g, 57, 169, 0);
      if (introDigit < 4) {
        introDigit++;
      }
      if (warningDelay < 15) {
        warningDelay += 4;
      } else {
        warningDelay = 20;
      }
    }
    // count rises by 2 per frame up to 10, then settles at 15. The image x is 152 - (count/5)*10:
    // 152 while count is below 5, then 142 and 132, and finally 122 at count 15. Only the 10 by 20
    // window at x 164 shows it.
    if (warningDelay >= 20) {
      g.setClip(164, 147, 10, 20);
      g.drawImage(warning, ((((132) - (((count / 5) * 10))) + (10 * 2))), 147, 20);
      count++;
      if (count < 10) {
        count++;
      } else {
        count = 15;
      }
    }

    // Frame 280 ends the intro. Level 0 goes to the tutorial (26) and every other level to
    // gameplay (16); level 4 also resets the boss fields.
    if (frameCounter == 280) {

      if (world.lvNumber == 0) {
        setscreenState(26);
      } else {
        setscreenState(16);
        if (world.lvNumber == 4) {

          if (world.weaponMode == 0 && world.duelMode == 1) {
            flushScreen();
          }
          world.bossState = 6;
          world.bossTarget = -1;
          world.bossTimer = 0;
          world.bossFrame = 0;
        }
      }

      // On resume, level 0 skips the tutorial when the player is away from the start, and marks
      // pickup slot 7 collected when object 7 has type 21. Level 2 resumed at the start gets a
      // stopped timer of 100.
      if (resumeGame) {
        if (world.lvNumber == 0 && world.getPlayerX() != world.startX) {
          if (world.objects[7][0] == 21) {
            world.collected[world.lvNumber][7] = 1;

          }
          setscreenState(16);
        }
        if (world.lvNumber == 2 &&
                world.getPlayerX() == world.startX) {
          world.levelTimer = 100;
          world.timerRunning = false;
        }

      }

    }
    // Appends 0 to 3 dots to string 28, changing every 4 frames. For example, frameCounter 270
    // gives (270 >> 2) % 4 = 3 dots.
    drawTextWithFont(g, new StringBuffer(String.valueOf(getString(28))).append("...".substring(0, (frameCounter >> 2) % 4)).toString(), (screenWidth >> 1) - 35 - 17, (screenHeight >> 1) + (introLogo.getHeight() >> 1) + 10, 20, 0);
    leftSoftLabel = -1;
    rightSoftLabel = -1;

  }

  // ------------------------------------game logic--------------------------------------------
  private void startGame(int start) {
    // Callers pass world.lvNumber as start. The order of steps matters. loadLevelObjects reads the
    // level header that sets startX and startY, so the player is placed only after it runs. It
    // also writes switch tiles through placeTiles into tileLayer, so that layer must already exist
    // for this level.
    world.comboCount = 0;
    world.health = 100;
    savedExtra = 0;
    GameWorld.visionOn = false;
    world.messageActive = false;
    world.levelDone = false;
    world.tipPending = false;
    world.lives = 0;
    world.hitFlash = 0;
    world.ammoFlash = 0;
    world.playerState = 0;
    world.levelTimer = 0;
    world.timerRunning = false;
    world.direction = 0;
    world.overlayOn = false;
    // Only the first pickupCount slots of this level's row are cleared.
    for (int i = 0; i < world.pickupCount; i++) {
      world.collected[start][i] = 0;

    }
    world.frameCount = 0;
    playHours = 0;
    playMinutes = 0;
    playSeconds = 0;
    // Statistics columns 0..5 of this level. Column 4 holds play time as minutes*100 + seconds,
    // and column 5 counts retries.
    world.stats[world.lvNumber][0] = 0;
    world.stats[world.lvNumber][1] = 0;
    world.stats[world.lvNumber][2] = 0;
    world.stats[world.lvNumber][3] = 0;
    world.stats[world.lvNumber][4] = 0;
    world.stats[world.lvNumber][5] = 0;
    // Clears inventory to zeros.
    for (int i = 0; i < world.inventory.length; i++) {
      world.inventory[i] = 0;
    }
    loadLevelMap();
    world.reset();
    loadLevelObjects();
    world.setPlayerX(world.startX);
    world.setPlayerY(world.startY);
    // Weapon mode by level: level 1 forces mode 2 facing direction 6, level 3 uses mode 1, and
    // levels 0 and 2 use mode 0. Level 4 keeps the mode the duel select set.
    if (world.lvNumber == 1) {
      world.weaponMode = 2;
      world.direction = 6;
    } else if (start == 3) {
      world.weaponMode = 1;
    } else if (start == 0 || start == 2) {
      world.weaponMode = 0;
    }
    // Only level 0 starts with one life; every other level starts with 0.
    if (start == 0) {
      world.lives = 1;
    }
    // Level 4 either resets the boss (duelMode 0) or sets up the duel. nextInt() % 4 lies in
    // -3..3, absValue makes it 0..3, and adding 1 gives a side of 1..4. Odd sides face direction 0
    // and even sides direction 2; for example, nextInt() = -7 gives side 4 and direction 2.
    if (world.lvNumber == 4) {
      world.weapon = 1;
      if (world.duelMode == 0) {
        world.bossTarget = -1;
        world.bossState = 6;
        world.bossTimer = 0;
        world.bossFrame = 0;
      } else {
        world.duelPower = 2;
        world.duelHits = 0;
        world.duelMisses = 0;
        world.duelX = 145;
        world.duelSide = absValue(world.random.nextInt() % 4) + 1;
        if ((world.duelSide & 1) != 0) {
          world.direction = 0;
        } else {
          world.direction = 2;
        }
      }
    } else {
      world.weapon = 0;
    }
    // Snaps the camera to the new player position and clears the last tile and the camera lead.
    world.updateCamera(true);
    world.lastTileX = -1;
    world.lastTileY = -1;
    world.setCameraLead(0, 0);
    // Level 2 starts facing direction 0, with the camera led 85 pixels ahead horizontally.
    if (start == 2) {
      world.direction = 0;
      world.setCameraLead(85, 0);
    }
    // Applies the same resume rule as the end of the intro.
    if (resumeGame && start == 0 && world.getPlayerX() != world.startX) {
      if (world.objects[7][0] == 21) {
        world.collected[start][7] = 1;
      }
      setscreenState(16);
    }
    world.currentObject = 0;
    flushScreen();

    // Scan and vision are forced off before prepareLevel, so neither mode carries over from the
    // previous level.
    GameWorld.scanOn = false;
    GameWorld.visionOn = false;
    world.prepareLevel();
    // Level 3 starts with door 0 at -1 and every other door at 0, the overlay off and scrollSpeed
    // 10.
    if (start == 3) {
      for (int i = 0; i < world.doorStates.length; i++) {
        if (i == 0) {
          world.doorStates[i] = -1;
        } else {
          world.doorStates[i] = 0;
        }
      }
      world.overlayOn = false;
      world.scrollSpeed = 10;

    }
  }

  private void loadLevelMap() {
    // Each level 0..4 loads its own map resource; any other level number loads nothing.
    switch (world.lvNumber) {

      case 0:
        load(2049);
        return;
      case 1:
        load(3073);
        return;
      case 2:
        load(8193);
        return;
      case 3:
        load(7169);
        return;
      case 4:
        load(11265);
        break;
      default:
        break;
    }
  }

  /**
   * Runs the whole level setup in one frame. frameCounter is forced past 260 at the end so the intro
   * proceeds to its closing phase.
   */
  private void playIntro() {
    int maxBlink = 260;
    startGame(world.lvNumber);
    if (frameCounter < maxBlink) {
      frameCounter++;
    }
    // Resume path. levelSaveData(0, 0) restores the player and objects only when record 3 belongs
    // to this level, and statsData then restores the clock and statistics by the same rule.
    if (resumeGame) {
      levelSaveData(0, 0);

      if (frameCounter < maxBlink) {
        frameCounter++;
      }
      statsData(0, 0, 0);
      if (frameCounter < maxBlink) {
        frameCounter++;
      }
      // On level 3 resumed at the start position, object 1 of type 14 has its field 3 cleared.
      if (world.lvNumber == 3 && world.getPlayerX() == world.startX && world.objects[1][0] == 14) {
        world.objects[1][3] = 0;
      }

      // The restore above reads duelMode, weapon and direction back from record 3, so the level 4
      // setup is applied again from the restored duelMode.
      if (world.lvNumber == 4) {
        world.weapon = 1;
        if (world.duelMode == 0) {
          world.bossTarget = -1;
          world.bossState = 6;
          world.bossTimer = 0;
          world.bossFrame = 0;
        } else {
          world.duelPower = 2;
          world.duelHits = 0;
          world.duelMisses = 0;
          world.duelX = 145;
          world.duelSide = absValue(world.random.nextInt() % 4) + 1;
          if ((world.duelSide & 1) != 0) {
            world.direction = 0;
          } else {
            world.direction = 2;
          }
        }
      }
      if (frameCounter < maxBlink) {
        frameCounter++;
      }

    } else {
      // Fresh path. Saves this level as current in record 0, writes the start state to record 3
      // (checkpoint -1 stores the player's own position) and zeroed statistics to record 1, so a
      // later resume finds this level.
      progressData(1);
      if (frameCounter < maxBlink) {
        frameCounter++;
      }
      levelSaveData(1, -1);
      if (frameCounter < maxBlink) {
        frameCounter++;
      }
      statsData(1, 0, 0);
      if (frameCounter < maxBlink) {
        frameCounter++;
      }
    }
    frameCounter = maxBlink + 1;
  }

  /**
   * Screen 21, with entries from strings 7..9. Entry 0 resumes from the records, entry 1 starts a
   * new game and entry 2 opens the level select. With no saved level (lvNumber -1), entry 0 cannot
   * be selected, and entry 1 starts level 0 directly instead of going through the confirm screen
   * 20.
   */
  private void drawPlayMenu(Graphics g) {
    drawMenuTextBox(g, 7, 9);
    leftSoftLabel = 11;
    rightSoftLabel = 15;
    if (isUpPressed()) {
      menuSel--;
      // lvNumber -1 means there is no saved progress, so the cursor stops at entry 1.
      if (world.lvNumber == -1 && menuSel < 1) {
        menuSel = 1;
      } else if (menuSel < 0) {
        menuSel = 0;
      }
      flushScreen();
      return;
    }
    if (isDownPressed()) {
      menuSel++;
      if (menuSel > 2) {
        menuSel = 2;
      }
      flushScreen();
      return;
    }
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      switch (menuSel) {
        case 0:
          world.slowing = false;
          // Reloads record 0 so lvNumber holds the saved level before the intro restores it.
          progressData(0);
          resumeGame = true;
          setscreenState(14);
          flushScreen();
          break;
        case 1:
          if (world.lvNumber == -1) {
            world.lvNumber = 0;
            resumeGame = false;
            setscreenState(14);
            flushScreen();
            break;
          }
          setscreenState(20);
          // Set before the confirm screen, so confirming starts level 0.
          world.lvNumber = 0;
          break;
        case 2:
          menuSlidePhase = 0;
          menuSlide = 20;
          setscreenState(13);
          menuSel = 0;
          break;
        default:
          break;
      }
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {
      menuSlide = 10;
      menuSlidePhase = 0;
      setscreenState(6);
      menuSel = 0;
      flushScreen();
    }
  }

  /**
   * Keeps only the sprite sets the level needs. Levels 0 and 2 use set 0 plus the vision set in
   * slot 9, levels 1 and 3 use sets 1 and 2 with mapSprite, and level 4 uses sets 0 and 1 with the
   * car images. Old slots are nulled before loading, so their frames become unreachable before the
   * new ones load.
   */
  void loadLevelSprites() {
    if (world.lvNumber == 0 || world.lvNumber == 2) {
      if (spriteSets[2] != null) {
        spriteSets[2] = null;
      }
      if (spriteSets[1] != null) {
        spriteSets[1] = null;
      }
      loadSpriteSet(16388, 0);
      loadSpriteSheet(16385);
    }
    if (world.lvNumber == 1 || world.lvNumber == 3) {
      mapSprite = loadSprites(4103)[0];
      if (spriteSets[0] != null) {
        spriteSets[0] = null;
      }
      // Slot 0 is the only one tested; when it is filled, all 128 slots are cleared.
      if (mapSprites[0] != null) {
        for (int i = 0; i < 128; i++) {
          mapSprites[i] = null;
        }
      }
      loadSpriteSet(16387, 1);
      loadSpriteSheet(16384);
      loadSpriteSet(16389, 2);
      loadSpriteSheet(16386);
    }
    if (world.lvNumber == 4) {
      car = loadSprites(9218)[0];
      duelHudImage = loadImage(4108);
      carFrames = loadSprites(9217);
      if (spriteSets[2] != null) {
        spriteSets[2] = null;
      }
      loadSpriteSet(16387, 1);
      loadSpriteSheet(16384);
      // Slot 0 is loaded here on level 4, so loadSpriteSet skips the vision set.
      loadSpriteSet(16388, 0);
      loadSpriteSheet(16385);
    }
  }

  private void loadLevelObjects() {
    // readLayerData does not reset the read position, so it is zeroed here before the level's
    // object data is read. Passing true reads the header, which sets startX, startY, the level
    // size and layerMap.
    BaseCanvas.readPos = 0;
    BaseCanvas.recordData = null;
    world.rawObjects = readLayerData(1025 + world.lvNumber, 0, true);
    // One row per object plus ten parallel per-object arrays of the same length. levelSaveData
    // saves and restores all of them.
    world.objects = new short[world.rawObjects.length][];
    world.objectStates = new int[world.rawObjects.length];
    world.objectTimers = new int[world.rawObjects.length];
    world.switchStates = new int[world.rawObjects.length];
    world.objectHealth = new int[world.rawObjects.length];
    world.objectSpeeds = new int[world.rawObjects.length];
    world.objectDirs = new int[world.rawObjects.length];
    world.objectFrames = new int[world.rawObjects.length];
    world.objectTargets = new int[world.rawObjects.length];
    world.objectDelays = new int[world.rawObjects.length];
    world.objectCounters = new int[world.rawObjects.length];
    for (int i = 0; i < world.objects.length; i++) {
      // Every object gets 19 slots and its raw values are copied into the first ones, so a raw row
      // longer than 19 values would not fit.
      world.objects[i] = new short[19];
      for (int j = 0; j < world.rawObjects[i].length; j++) {
        world.objects[i][j] = world.rawObjects[i][j];
      }
      // A type 8 object writes a column of 7 tiles upward, starting 8 pixels above its position,
      // using the level's switchTiles entry 1.
      if (world.objects[i][0] == 8) {
        placeTiles(7, world.objects[i][1], world.objects[i][2] - 8, (short) GameListener.switchTiles[world.lvNumber][1], 3);
      }
      // Types 0, 1 and 16 move raw fields 3..9 into slots 9, 12, 11, 6, 7, 13 and 14 and zero
      // slots 3 and 8, so their raw rows need at least 10 values. Slot 4 is set to 0 for type 16
      // and to 1 otherwise.
      if (world.objects[i][0] == 0 || world.objects[i][0] == 1 || world.objects[i][0] == 16) {
        world.objects[i][3] = 0;
        world.objects[i][9] = world.rawObjects[i][3];
        world.objects[i][12] = world.rawObjects[i][4];
        world.objects[i][11] = world.rawObjects[i][5];
        world.objects[i][6] = world.rawObjects[i][6];
        world.objects[i][7] = world.rawObjects[i][7];
        world.objects[i][13] = world.rawObjects[i][8];
        world.objects[i][14] = world.rawObjects[i][9];
        world.objects[i][8] = 0;
        if (world.objects[i][0] == 16) {
          world.objects[i][4] = 0;
        } else {
          world.objects[i][4] = 1;
        }
        // snap the y position to the nearest tile row
        int rem = world.objects[i][2] % 8;
        // Rounds to the nearest multiple of 8. For example, y 21 has remainder 5 and becomes 24,
        // and y 18 has remainder 2 and becomes 16.
        if (rem < 4) {
          world.objects[i][2] -= rem;
        } else {
          world.objects[i][2] += 8 - rem;
        }
      }
      // Type 5 objects start with slot 9 set to 100.
      if (world.objects[i][0] == 5) {
        world.objects[i][9] = 100;
      }
    }
  }

  /**
   * Event 0 does all startup loading and sets a 50 ms frame delay, the 20 frames per second that
   * drawGameplay's clock assumes. Event 1 stops sound if it is on and sends gameplay, the tip
   * screen or popup 76 to the pause menu, remembering where to return. Event 2 leaves any popup
   * other than 76 for gameplay. Event 5 on the title screen clears sound.active and plays sound 0.
   * The base class handles every event afterwards.
   */
  public final void handleEvent(int event) {
    if (event == 0) {
      doLoading();
      super.frameDelay = 50;
      // Loads the same language the first entry of the language list loads, so strings exist
      // before a language is chosen.
      loadLanguage(6144);
    } else if (event == 1) {
      if (soundOn == 1) {
        sound.stop();
      }
      // The checks run in order, and each one sees the state an earlier one set. While
      // enteringDuel is true the duel select wins, and returnState takes whatever state was
      // current just before it.
      if (world.screenState == 16 || world.screenState == 28) {
        menuSel = 0;
        world.returnState = world.screenState;
        setscreenState(18);
      }
      if (world.screenState == 24 && world.popupMessage == 76) {
        menuSel = 0;
        world.returnState = 28;
        setscreenState(18);
      }
      if (enteringDuel) {
        menuSel = 0;
        world.returnState = world.screenState;
        setscreenState(23);
      }
      row = 0;
    } else if (event == 2) {
      if (world.screenState == 24 && world.popupMessage != 76) {
        world.returnState = 16;
        setscreenState(16);
      }
    } else if (event == 5 && world.screenState == 5) {
      sound.active = false;
      sound.play(0);
    }
    super.handleEvent(event);
  }

  /**
   * Runs each tick before drawing. The scan key turns scan on only when inventory[5] is above 0,
   * scan is off and playerState is not 34, spending 120 through useEnergy; any other press turns
   * it off. The vision key toggles vision on the same energy rule, but only in weapon mode 0.
   * Neither key works on level 4.
   */
  public final void update() {
    updateKeys();
    if (isScanKeyPressed() && world.lvNumber != 4) {
      if (world.inventory[5] > 0 && !GameWorld.scanOn && world.playerState != 34) {
        GameWorld.scanOn = true;
        world.useEnergy(120);
      } else {
        GameWorld.scanOn = false;
      }
      repaintScreen();
    }
    if (isVisionKeyPressed() && world.lvNumber != 4) {
      if (world.weaponMode == 0) {
        if (world.inventory[5] > 0 && !GameWorld.visionOn) {
          GameWorld.visionOn = true;
        } else {
          GameWorld.visionOn = false;
        }
      }
      repaintScreen();
    }
  }

  /**
   * The bar is loading*148/99 pixels wide, so loading 50 gives 74. Both captions stay -1 because
   * the fonts drawLeftLabel would use are loaded only when this screen finishes, at loading 100.
   */
  private void drawLoadingScreen(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(splashPic, screenWidth >> 1, screenHeight >> 1, 3);
    g.setColor(0xff0000);
    g.fillRect(screenWidth - 148 >> 1, screenHeight - 40, loading * 148 / 99, 8);
    g.setColor(0xffffff);
    g.drawRect((screenWidth - 148 >> 1) - 1, screenHeight - 41, 149, 9);
    rightSoftLabel = -1;
    leftSoftLabel = -1;
    if (++loading > 99) {
      splashPic = null;
      // Loads the next splash for the logo screen and both fonts before moving to state 2.
      splashPic = loadImage(10242);
      bigFont = loadSprites(5121);
      smallFont = loadSprites(5120);
      loading = 0;
      setscreenState(2);
    }
  }

  /**
   * Shows the splash for 21 frames. It then loads the splash that the sound screen draws and opens
   * the language list (3).
   */
  private void drawLogoScreen(Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(splashPic, screenWidth >> 1, screenHeight >> 1, 3);
    rightSoftLabel = -1;
    leftSoftLabel = -1;
    if (++loading > 20) {
      splashPic = null;
      splashPic = loadImage(10244);
      loading = 0;
      setscreenState(3);
    }
  }

  /**
   * The left soft key turns sound on and the right one turns it off. Either way the splash is
   * released and the title screen (5) opens.
   */
  private void drawSoundSelect(Graphics g) {
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(splashPic, screenWidth >> 1, screenHeight >> 1, 3);
    g.setColor(0x000000);
    leftSoftLabel = 10;
    rightSoftLabel = 14;

    if (isLeftSoftKeyPressed() || isRightSoftKeyPressed()) {
      if (isLeftSoftKeyPressed()) {
        soundOn = 1;
      } else {
        soundOn = 0;
      }
      splashPic = null;
      setscreenState(5);
      loading = 0;
      splashPic = null;
      flushScreen();
    }
  }

  /**
   * Screen 22; entering it counts a retry through setscreenState. Confirming on level 4 restarts
   * the level from scratch with startGame. On other levels it restores record 3 over the current
   * level, then refills health and returns to gameplay. The right soft key goes to the main menu.
   */
  private void drawRetryMenu(Graphics g) {
    leftSoftLabel = 10;
    rightSoftLabel = 14;

    drawFullScreenBkgrdImage(g);
    drawTextWithFont(g, getString(37), screenWidth >> 1, screenHeight >> 1, 17, 0);
    if (isLeftSoftKeyPressed()) {
      if (world.lvNumber == 4) {
        if (world.duelMode == 0) {
          world.bossState = 6;
          world.bossTarget = -1;
          world.bossTimer = 0;
          world.bossFrame = 0;
        } else {
          world.duelPower = 2;
          world.duelHits = 0;
          world.duelMisses = 0;
          world.duelX = 145;
          world.duelSide = absValue(world.random.nextInt() % 4) + 1;
          if ((world.duelSide & 1) != 0) {
            world.direction = 0;
          } else {
            world.direction = 2;
          }
        }
        startGame(world.lvNumber);
      } else {
        // levelSaveData does not touch the timer, so level 2 always retries with a stopped timer
        // of 100.
        if (world.lvNumber == 2) {
          world.timerRunning = false;
          world.levelTimer = 100;
        }
        levelSaveData(0, 0);
        if (world.lvNumber == 0 && world.getPlayerX() != world.startX) {
          if (world.objects[7][0] == 21) {
            world.collected[world.lvNumber][7] = 1;
          }
          setscreenState(16);
        }

      }
      world.health = 100;
      world.messageActive = false;
      GameWorld.scanOn = false;
      world.playerState = 0;
      setscreenState(16);
      flushScreen();
    }
    if (isRightSoftKeyPressed()) {
      setscreenState(6);
      menuSel = 0;
      flushScreen();
    }
  }

  /**
   * The title background and text load on first use. Leaving for the main menu drops the text
   * image and requests garbage collection before stopping the title sound.
   */
  private void drawTitleScreen(Graphics g) {
    if (soundOn == 1) {
      sound.play(0);
    }
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);

    if (backgroundSprite == null) {
      backgroundSprite = loadSprites(10240)[0];
    }
    if (titleText == null) {
      titleText = loadImage(10246);
    }
    backgroundSprite.draw(g, 0, 0, 0);
    backgroundSprite.draw(g, screenWidth, 0, 2);
    g.drawImage(titleText, screenWidth - titleText.getWidth() >> 1, screenHeight - titleText.getHeight() - 8, 20);
    leftSoftLabel = 12;
    rightSoftLabel = -1;
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      setscreenState(6);

      titleText = null;
      System.gc();
      menuSel = 0;
      flushScreen();
      if (soundOn == 1) {
        sound.stop();
      }
    }
  }

  /**
   * Screen 6, with entries from strings 0..6 clamped at both ends without wrapping. Entry 0 plays,
   * and entries 1 to 6 open high scores (8), settings (9), credits (7), help (10), about (11) and
   * exit (12). The right soft key also opens the exit screen.
   */
  private void drawMainMenu(Graphics g) {
    drawMenuTextBox(g, 0, 6);
    leftSoftLabel = 11;
    rightSoftLabel = 29;
    if (isUpPressed()) {
      menuSel--;
      if (menuSel < 0) {
        menuSel = 0;
      }
      flushScreen();
      return;
    }
    if (isDownPressed()) {
      menuSel++;
      if (menuSel > 6) {
        menuSel = 6;
      }
      flushScreen();
      return;
    }
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      switch (menuSel) {
        case 0:
          menuSlidePhase = 0;
          menuSlide = 10;
          // With no progress yet, maxLevel becomes 0 and level 0 starts at once. Otherwise the
          // play menu opens, preselecting entry 1 when no level is saved because entry 0 would
          // have nothing to resume.
          if (maxLevel < 0) {
            maxLevel = maxLevel < 0 ? (byte) 0 : maxLevel;
            world.lvNumber = 0;
            setscreenState(14);
            break;
          }
          setscreenState(21);
          if (world.lvNumber == -1) {
            menuSel = 1;
            break;
          }
          menuSel = 0;
          break;
        case 1:
          setscreenState(8);
          break;
        case 2:
          menuSlidePhase = 0;
          menuSlide = 10;
          setscreenState(9);
          menuSel = 0;
          break;
        case 3:
          setscreenState(7);
          break;
        case 4:
          setscreenState(10);
          break;
        case 5:
          setscreenState(11);
          break;
        case 6:
          setscreenState(12);
          break;
        default:
          break;
      }
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {
      setscreenState(12);
      flushScreen();
    }
  }

  /**
   * Screen 3 draws strings 86..90 and wraps the cursor over 5 rows. Each row loads a language
   * resource and sets languageCode; then the row resets and the sound screen (4) opens.
   */
  private void drawLanguageSelect(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 240, 320);
    leftSoftLabel = 11;
    rightSoftLabel = -1;
    drawMenuList(g, 86, 90, 20, row);
    if (isUpPressed()) {
      if (row > 0) {
        row--;
      } else {
        row = 4;
      }
      repaintScreen();
      return;
    }
    if (isDownPressed()) {
      if (row < 4) {
        row++;
      } else {
        row = 0;
      }
      repaintScreen();
      return;
    }
    if (isLeftSoftKeyPressed() || isFirePressed()) {
      switch (row) {
        case 0:
          loadLanguage(6144);
          languageCode = 86;
          break;
        case 1:
          loadLanguage(6145);
          languageCode = 90;
          break;
        case 2:
          loadLanguage(6146);
          languageCode = 87;
          break;
        case 3:
          loadLanguage(6147);
          languageCode = 89;
          break;
        case 4:
          loadLanguage(6148);
          languageCode = 88;
          break;
        default:
          break;
      }
      row = 0;
      setscreenState(4);
      repaintScreen();
    }
  }

  /**
   * Draws strings first..last one per line from y 100. The selected row uses the small font and
   * the others the big one. Each row's offset uses the lineheight left by the previous draw, so
   * spacing follows the font last used.
   */
  private void drawMenuList(Graphics g, int first, int last, int anchor, int selected) {
    int line = 0;
    for (int id = first; id <= last; id++) {
      String text = loadString(id);
      if (textWidth(text) < 240) {
        drawTextLine(g, text, 80, 100 + line * lineheight, anchor, selected == id - first ? 1 : 0, 2);
      } else {
        // too wide: break after the third word
        int indexOf = text.indexOf(" ", text.indexOf(" ", text.indexOf(" ") + 1) + 1);
        // The second part begins with the space found at indexOf and gets a line of its own, so a
        // split entry takes two lines.
        drawTextWithFont(g, text.substring(0, indexOf), 80, 100 + line * lineheight, anchor, 2);
        line++;
        drawTextWithFont(g, text.substring(indexOf, text.length()), 80, 100 + line * lineheight, anchor, 2);
      }
      line++;
    }
  }

  /**
   * fontType 2 picks the small font when selected is nonzero and the big one otherwise. fontType 0
   * always picks the big font, and any other value keeps the current font. lineheight is updated
   * in every case.
   */
  private void drawTextLine(Graphics g, String str, int tx, int ty, int anchor, int selected, int fontType) {
    if (fontType == 2) {
      if (selected == 0) {
        useFont(bigFont);
      } else {
        useFont(smallFont);
      }
    } else if (fontType == 0) {
      useFont(bigFont);
    }
    lineheight = fontHeight();
    drawString(g, str, tx, ty, anchor);
  }

  private void drawFullScreenBkgrdImage(Graphics g) {
    backgroundSprite.draw(g, 0, 0, 0);
    backgroundSprite.draw(g, screenWidth, 0, 2);
  }

  /**
   * list and ns are the first and last string ids of the menu. menuSel's string is drawn as a
   * title once the arrows settle, and ns - list bounds the lower indicator. The level select (13)
   * bounds it by maxLevel instead and shows no indicator at all when only level 0 is open.
   */
  private void drawMenuTextBox(Graphics g, int list, int ns) {
    drawFullScreenBkgrdImage(g);
    drawMenuBackground(g, screenHeight - 50);
    // The title text is drawn only after the slide-in animation (menuSlidePhase == 1) brings menuSlide to
    // half the screen minus 45.
    if (menuSlide <= (screenWidth >> 1) - 45 && menuSlidePhase == 1) {

      // These three strings are matched by exact content. Each contains a '^' break into two
      // lines, and they are drawn 15 pixels higher than other entries.
      if (getString(list + menuSel).equals("RESTABLECER^PUNTUACIONES")) {
        drawWrappedText(g, getString(list + menuSel), screenWidth, 3, screenHeight - 75, 17);
      } else if (getString(list + menuSel).equals("HIGHSCORES^ZUR\u00dcCKSETZEN")) {
        drawWrappedText(g, getString(list + menuSel), screenWidth, 3, screenHeight - 75, 17);
      } else if (getString(list + menuSel).equals("EFFACER LES^MEILLEURS SCORES ")) {
        drawWrappedText(g, getString(list + menuSel), screenWidth, 3, screenHeight - 75, 17);
      } else {
        drawWrappedText(g, getString(list + menuSel), screenWidth, 3, screenHeight - 60, 17);
      }
    }

    // menuSlide grows by 16 per frame while sliding in; once it passes the bound menuSlidePhase flips to 1
    // and it eases back by 12.
    if (menuSlide <= -4 + ((screenWidth >> 1) - 8 - 6) && menuSlidePhase == 0) {
      menuSlide += 16;
    } else {
      menuSlidePhase = 1;
    }

    // Starting from 10, menuSlide goes 26, 42, 58, 74, 90, 106; since 106 is past 102 the phase
    // flips. It then goes 94, 82, 70, and the title appears once it is at most 75.
    if (menuSlide > (screenWidth >> 1) - 45 && menuSlidePhase == 1) {
      menuSlide -= 12;
    }
    short vx = (short) (screenWidth / 2);
    short vy = (short) (screenHeight - 16);
    int tcl = (ns - list);
    int arr2 = 0;


    if (world.screenState == 13 && maxLevel == 0) {
      return;
    }
    if (world.screenState == 13) {
      tcl = maxLevel;
    }
    // On the play menu with no saved level, entry 0 is unavailable, so the upper indicator appears
    // only above entry 1.
    if (world.lvNumber == -1 && world.screenState == 21) {
      arr2 = 1;
    }
    g.setColor(0xffffff);

    // The arrow image holds both indicators. The 11 by 16 clip shows its columns 0..10 for the
    // upper one and, with the image shifted 14 pixels left, columns 14..24 for the lower one.
    if (menuSel > arr2) {
      g.setClip(vx, vy - 10, 11, 16);
      g.drawImage(arrow, vx, vy - 10, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    if (menuSel < tcl) {
      g.setClip(vx, vy, 11, 16);
      g.drawImage(arrow, vx - 14, vy, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Draws the band behind the menu title: outlines 17 pixels above and 28 below posY, with 19
   * stripe lines every 2 pixels between them. It then draws two menuArrow frames that close in as
   * menuSlide grows: the left one at x menuSlide - 72 and the right one at screenWidth + 73 -
   * menuSlide. For languageCode 87, each is 14 pixels further out.
   */
  private void drawMenuBackground(Graphics g, int posY) {
    int rx = (screenWidth - 10);
    int ry = (posY);
    g.setColor(0x89, 0x9f, 0xb6);

    g.drawLine(10, ry - 12 - 5, rx + 2, ry - 12 - 5);
    g.drawLine(10, ry - 1 + 24 + 5, rx + 2, ry - 1 + 24 + 5);
    for (int i = -3; i < 16; i++) {
      g.setColor(0x3A4A63);
      g.drawLine(10, ry - 1 + (i * 2) - 5, rx + 2, ry - 1 + (i * 2) - 5);
    }

    if (menuArrow == null) {
      // Frame 3 of its set, loaded on first use.
      menuArrow = loadSprites(4100)[3];
    }
    if (languageCode == 87) {
      menuArrow.draw(g, -32 + menuSlide - 18 - 6 - 10 - 6 - 14, ry - 10, 0);
      menuArrow.draw(g, screenWidth - 0 - 32 + 45 - menuSlide + 21 + 18 + 6 + 10 + 5 + 14, ry - 10, 2);
    } else {
      menuArrow.draw(g, -32 + menuSlide - 18 - 6 - 10 - 6, ry - 10, 0);
      menuArrow.draw(g, screenWidth - 0 - 32 + 45 - menuSlide + 21 + 18 + 6 + 10 + 5, ry - 10, 2);
    }

    resetClip(g);

  }

  public final void resetClip(Graphics g) {
    g.setClip(0, 0, (screenWidth), (screenHeight));
  }

  private int getCharWidth(char c) {
    return glyphWidth(c);
  }

  /**
   * Word-wraps with the big font into line break positions, then draws NumOfLines - 1 lines
   * starting at line row. For example, NumOfLines 3 becomes 1 after the subtraction, and the draw
   * loop runs over row..row+1, so two lines show.
   */
  private void drawWrappedText(Graphics g, String aString, int maxWidth, int NumOfLines, int posY, int Anchor) {
    useFont(bigFont);
    NumOfLines = NumOfLines - 2;
    int lastLine = -1;
    int lineWidth;
    char tempchar[] = aString.toCharArray();
    int len = aString.length();

    // lineBreaks holds the break positions, lineWidths the width of each line
    int[] lineBreaks = new int[((len * 7) / maxWidth) + 50];
    int[] lineWidths = new int[lineBreaks.length - 1];
    // Break slots are estimated as len*7/maxWidth + 50; for example, 200 characters at width 240
    // give 55 slots.
    lineBreaks[0] = -1;
    lineWidth = 0;
    // Each word's width is summed without its separator. At a space, a '^' or the last character,
    // the word joins the current line (adding the separator's width) if it still fits in maxWidth,
    // and otherwise opens a new line. lineBreaks[k + 1] records where line k ends, and the last
    // character's end is stored as len so that substring keeps it.
    for (int i = 0; i < len; i++) {
      int charWidth = getCharWidth(tempchar[i]);
      if (tempchar[i] != ' ' && tempchar[i] != '^') {
        lineWidth = lineWidth + charWidth;
      }
      if ((i == len - 1) || (tempchar[i] == ' ') || (tempchar[i] == '^')) {
        if ((lastLine != -1) && (lineWidths[lastLine] + lineWidth + charWidth <= maxWidth)) {
          lineWidths[lastLine] = lineWidths[lastLine] + charWidth;
        } else {
          lastLine++; // moves to the next line
        }
        lineWidths[lastLine] = lineWidths[lastLine] + lineWidth;
        lineBreaks[lastLine + 1] = i == len - 1 ? i + 1 : i;
        lineWidth = 0;
        // '^' forces a line break
        if (tempchar[i] == '^') {
          // The '^' line ends at the '^' itself, and bumping lastLine makes the next word start a
          // fresh line.
          tempchar[i] = ' ';
          lastLine++;

        }
      }
      // A '~' anywhere in the text draws a 36 by 26 hudIcons frame at (2, 100). The high-score
      // list uses it to mark the row being edited.
      if (tempchar[i] == '~') {
        g.setClip(2, 100, 36, 26);
        g.drawImage(hudIcons, -70, 100, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
    StringBuffer a = new StringBuffer(0);
    if (row < 0) {
      row = 0;
    }
    if (lastLine > NumOfLines) {
      if (row >= lastLine - NumOfLines) {
        row = lastLine - NumOfLines;
      }
    } else {
      row = 0;
    }
    if (lastLine > NumOfLines) {
      short vx = (short) (screenWidth / 2);
      short vy = (short) (screenHeight - 25);
      g.setColor(0xFFFFFF);
      // Shows both scroll indicators in the middle, only the upper one at the bottom and only the
      // lower one at the top.
      if (row > 0 && row < lastLine - NumOfLines) {

        g.setClip(vx, vy - 10, 11, 16);
        g.drawImage(arrow, vx, vy - 10, 20);
        g.setClip(0, 0, screenWidth, screenHeight);

        g.setClip(vx, vy, 11, 16);
        g.drawImage(arrow, vx - 14, vy, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
      if (row >= lastLine - NumOfLines) {
        g.setClip(vx, vy - 10, 11, 16);
        g.drawImage(arrow, vx, vy - 10, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
      } else if (row == 0) {
        g.setClip(vx, vy, 11, 16);
        g.drawImage(arrow, vx - 14, vy, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }
    for (int i = row; i <= row + NumOfLines; i++) {

      if ((i < lastLine + 1) && (i > -1)) {
        a.setLength(0);
        // lineBreaks[i] is the separator before line i, so +1 skips it. For line 0 it is -1, so the
        // line starts at 0.
        a.insert(0, aString.substring(lineBreaks[i] + 1, lineBreaks[i + 1]));
        // Leading marker characters are stripped, each checked once in this order, so at most one
        // of each is removed.
        if (a.length() > 0) {
          if (a.charAt(0) == '~') {
            a = a.deleteCharAt(0);
          }
          if (a.charAt(0) == '`') {
            a = a.deleteCharAt(0);
          }
          if (a.charAt(0) == '%') {
            a = a.deleteCharAt(0);
          }
          if (a.charAt(0) == '|') {
            a = a.deleteCharAt(0);
          }
          if (a.charAt(0) == '+') {
            a = a.deleteCharAt(0);
          }
          {

            int _y = lineheight;
            int hashIndex;
            // '#' is replaced by the application version on the about screen
            if (world.screenState == 11 && (hashIndex = a.toString().indexOf('#')) > -1) {
              a = a.deleteCharAt(hashIndex);
              a.append(super.midlet.getAppProperty("MIDlet-Version"));
            }
            // The high-score screen (8) left-aligns names near the left edge with double line
            // spacing. This matches the score column drawHighScores draws at 70 + e*lineheight*2.
            if (world.screenState != 8) {
              drawTextWithFont(g, a.toString().trim(), (screenWidth >> 1), (posY) + ((i - row) * _y) + 7, Anchor, 0);
            } else {

              if (languageCode == 89) {
                drawTextWithFont(g, a.toString().trim(), ((screenWidth >> 1)) - 110, (posY) + ((i - row) * _y * 2) + 7, Anchor, 0);
              } else {
                drawTextWithFont(g, a.toString().trim(), ((screenWidth >> 1)) - 105, (posY) + ((i - row) * _y * 2) + 7, Anchor, 0);
              }
            }
          }
        }
      }
    }
  }

  private void resetScroll() {
    // Makes the next menu slide in from 0.
    menuSlide = 0;
    menuSlidePhase = 0;

  }

  private void drawHighScores(Graphics g) {
    // Screen 8. Builds one text with a '^' before each of the five names and '~' marking the
    // edited one, and lets drawWrappedText lay it out. The scores are drawn separately at x 200
    // beside them. While a row is being edited, up and down cycle its letter, left and right move
    // the cursor, and fire ends the edit.
    drawFullScreenBkgrdImage(g);
    if (highScoreNames == null) {
      highScoreNames = new String[]{new StringBuffer().append(loadString(32)).toString(),
        new StringBuffer().append(loadString(33)).toString(),
        new StringBuffer().append(loadString(34)).toString(),
        new StringBuffer().append(loadString(35)).toString(),
        new StringBuffer().append(loadString(36)).toString()};
    }
    String names[] = highScoreNames;
    // blinkCounter cycles 1..9 then 0. It drives the cursor blink below, which shows a blank on frames
    // where blinkCounter/2 is even.
    int next;
    // blinkCounter / 2 is even for 0, 1, 4, 5, 8 and 9, so the letter is blanked on those values
    // and shown on 2, 3, 6 and 7.
    if (blinkCounter > 8) {
      next = 0;
    } else {
      blinkCounter = next = blinkCounter + 1;
    }
    blinkCounter = next;

    row = 0;
    StringBuffer text = new StringBuffer(0);
    for (int e = 0; e < 5; e++) {
      if (nameSlotIndex == e) {
        text.append("^~");
      } else {
        text.append("^");
      }
      String t = names[e].trim();
      // blink the character under the cursor
      if (nameSlotIndex == e && ((blinkCounter / 2) % 2) == 0) {
        StringBuffer name = new StringBuffer(t);
        // letterIndex must be within the name's length. Right and left wrap it to stay in range.
        name.setCharAt(letterIndex, ' ');
        t = name.toString();
      }
      text.append(t);
      if (languageCode == 89) {
        drawTextWithFont(g, new StringBuffer(": ").append(world.highScores[e]).toString(), (screenWidth >> 1) + 60 + 22, 70 + (e * lineheight * 2), 17, 0);
      } else {
        drawTextWithFont(g, new StringBuffer(": ").append(world.highScores[e]).toString(), (screenWidth >> 1) + 60 + 20, 70 + (e * lineheight * 2), 17, 0);
      }
    }
    drawWrappedText(g, text.toString(), screenWidth - 20, lineheight * 2, 16, 20);

    // When not editing, the right caption 15 shows; when editing, the left caption 13 shows. After
    // the game is won, only the right caption 16 shows.
    int tmpsf = nameSlotIndex == -1 ? 15 : 13;
    rightSoftLabel = -1;
    leftSoftLabel = -1;
    if (tmpsf == 15) {
      rightSoftLabel = 15;
    } else {
      leftSoftLabel = 13;
    }
    if (gameWon) {
      leftSoftLabel = -1;
      rightSoftLabel = 16;

    }
    drawHeader(g, 1);

    if (nameSlotIndex != -1) {
      if (isUpPressed()) {
        StringBuffer name = new StringBuffer(names[nameSlotIndex]);

        // Up steps the letter code down and wraps 'A' or 'a' to 'Z'. Down steps it up and wraps
        // 'Z' or 'z' to 'A', so a lowercase letter turns uppercase at the wrap.
        if (name.charAt(letterIndex) != 'A' && name.charAt(letterIndex) != 'a') {
          name.setCharAt(letterIndex, (char) (name.charAt(letterIndex) - 1));
        } else {
          name.setCharAt(letterIndex, 'Z');
        }
        // The edit stays in highScoreNames, which is built from loadString once.
        names[nameSlotIndex] = new String(name);
        flushScreen();
        return;
      }
      if (isDownPressed()) {
        StringBuffer name = new StringBuffer(names[nameSlotIndex]);

        if (name.charAt(letterIndex) != 'Z' && name.charAt(letterIndex) != 'z') {
          name.setCharAt(letterIndex, (char) (name.charAt(letterIndex) + 1));
        } else {
          name.setCharAt(letterIndex, 'A');
        }
        names[nameSlotIndex] = new String(name);
        flushScreen();
        return;
      }
      if (isRightPressed()) {
        if (letterIndex < names[nameSlotIndex].length() - 1) {
          letterIndex++;
        } else {
          letterIndex = 0;
        }
        flushScreen();
        return;

      }
      if (isLeftPressed()) {
        if (letterIndex > 0) {
          letterIndex--;
        } else {
          letterIndex = names[nameSlotIndex].length() - 1;
        }
        flushScreen();
        return;

      }
      // A left press has already returned above, so fire is what ends the edit here.
      if (isLeftPressed() | isFirePressed() && nameSlotIndex != -1) {
        nameSlotIndex = -1;
        letterIndex = 0;
        flushScreen();
        return;
      }
      if (isRightPressed() && nameSlotIndex == -1) {
        nameSlotIndex = -1;
        letterIndex = 0;
        menuSel = 2;
        setscreenState(6);
        flushScreen();
        return;
      }
    } else if (isRightSoftKeyPressed()) {
      resetScroll();
      setscreenState(6);
      menuSel = 1;
      flushScreen();
    }
  }

  //---------------------------------------------------------------------------------
  //*******************************  credits  *****************************************
  //---------------------------------------------------------------------------------
  private void drawCredits(Graphics g) {
    // Scrolls string 20 by one line per up or down press. row changes after drawing, and
    // drawWrappedText clamps it on the next frame. With lineheight 12, the line count is (320 -
    // 36)/12 = 23, so 22 lines show from y 32. The header is drawn last, over the text.
    drawFullScreenBkgrdImage(g);
    drawWrappedText(g, getString(20), screenWidth - 25, (screenHeight - (lineheight * 3)) / lineheight, (screenHeight >> 3) - 8, 17);
    leftSoftLabel = -1;
    rightSoftLabel = 15;
    if (isRightSoftKeyPressed()) {
      row = 0;
      resetScroll();
      setscreenState(6);
      menuSel = 3;
      flushScreen();
    } else if (isUpPressed()) {
      row--;
    } else if (isDownPressed()) {
      row++;
    }

    drawHeader(g, 3);

  }

  private void drawLevelSelectMenu(Graphics g) {
    // Screen 13, with entries 0..maxLevel from strings 32..36. Without a saved level, the chosen
    // level starts at once, and level 4 goes through the duel select. With a saved level, the
    // choice goes through the new-game confirm (20), except level 4, which again opens the duel
    // select. The right soft key returns to the play menu on entry 2.
    drawMenuTextBox(g, 32, 36);
    leftSoftLabel = 11;
    rightSoftLabel = 16;
    if (maxLevel > 4) {
      maxLevel = 4;
    }
    if (isUpPressed() && menuSel > 0) {
      menuSel--;
      if (menuSel < 0) {
        menuSel = maxLevel;
      }
      flushScreen();
      return;
    }
    if (isDownPressed() && menuSel < maxLevel) {
      menuSel++;
      if (menuSel > maxLevel) {
        menuSel = 0;
      }
      flushScreen();
      return;
    }
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      if (world.lvNumber == -1) {
        resumeGame = false;
        if (menuSel == 4) {
          setscreenState(23);
          menuSel = 0;
        } else {
          world.lvNumber = menuSel;
          setscreenState(14);
        }
        flushScreen();
      } else {
        world.lvNumber = menuSel;
        if (world.lvNumber == 4) {
          setscreenState(23);
          menuSel = 0;
        } else {
          setscreenState(20);
        }
      }
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {
      resetScroll();
      setscreenState(21);
      menuSel = 2;
      flushScreen();
    }
  }

  private int measureText(String text, int x) {
    // Sums glyph widths in the current font. drawHeader calls it right after selecting the small
    // font, so the widths match the drawn title.
    int curx = 0;
    char[] textCharArray = text.toCharArray();

    for (int i = 0; i < textCharArray.length; i++) {
      curx = curx + getCharWidth(textCharArray[i]);

    }
    return curx;
  }

  private void drawHeader(Graphics g, int headerId) {
    // Centres title string headerId at y 2 in the small font, with a rule at y 10 on each side
    // that ends 4 pixels from the text. The box around the text is drawn twice through clips to
    // the left and right of the text, so only its two ends show and its top and bottom edges never
    // cross the title.
    drawTextWithFont(g, getString(headerId), screenWidth >> 1, 2, 17, 2);
    g.setColor(0xCECECE);
    g.drawLine(0, 10, (screenWidth >> 1) - (measureText(getString(headerId),
            0) >> 1) - 4, 10);
    g.drawLine((screenWidth >> 1) + (measureText(getString(headerId), 0) >>
            1) + 4,
            10, screenWidth, 10);


    g.setClip(0, 2, (screenWidth >> 1) - (measureText(getString(headerId), 0)
            >> 1)
            , 17);
    g.drawRect((screenWidth >> 1) - (measureText(getString(headerId), 0) >>
            1) - 4,
            3,
            measureText(getString(headerId), 0) + 7,
            14);

    g.setClip((screenWidth >> 1) + (measureText(getString(headerId), 0) >> 1),
            2, 50,
            17);
    g.drawRect((screenWidth >> 1) - (measureText(getString(headerId), 0) >>
            1) - 4,
            3,
            measureText(getString(headerId), 0) + 7,
            14);
    g.setClip(0, 0, screenWidth, screenHeight);

  }

  private void drawAboutScreen(Graphics g) {
    // Scrolls like the credits but shows one line fewer, and draws the header before handling
    // keys. The '#' in string 25 becomes the application version.
    drawFullScreenBkgrdImage(g);
    drawWrappedText(g, getString(25), screenWidth, (screenHeight - (lineheight * 3)) / lineheight - 1, (screenHeight >> 3) - 8, 17);
    leftSoftLabel = -1;
    rightSoftLabel = 15;
    drawHeader(g, 5);
    if (isRightSoftKeyPressed()) {
      row = 0;
      resetScroll();
      setscreenState(6);
      menuSel = 5;
      flushScreen();
      return;
    }
    if (isUpPressed()) {
      row--;
      return;
    }
    if (isDownPressed()) {
      row++;
    }
  }

  private void drawHelpScreen(Graphics g) {
    // Scrolls string 24 like the about screen and returns to main-menu entry 4.
    drawFullScreenBkgrdImage(g);
    drawWrappedText(g, getString(24), screenWidth, (screenHeight - (lineheight * 3)) / lineheight - 1, (screenHeight >> 3) - 8, 17);
    leftSoftLabel = -1;
    rightSoftLabel = 15;
    if (isRightSoftKeyPressed()) {
      row = 0;
      resetScroll();
      setscreenState(6);
      menuSel = 4;
      flushScreen();
    } else if (isUpPressed()) {
      row--;
    } else if (isDownPressed()) {
      row++;
    }
    drawHeader(g, 4);
  }

  //---------------------------------------------------------------------------------
  //*******************************  options  *****************************************
  //---------------------------------------------------------------------------------
  private void drawSettings(Graphics g) {
    // Screen 9. Entries 21 and 22 get an on or off suffix from getString. Toggling hints saves
    // record 2 at once, while the sound toggle stays in memory only. Entry 2 opens the reset
    // confirm (15), and the right soft key returns to main-menu entry 2.
    drawMenuTextBox(g, 21, 23);
    leftSoftLabel = 11;
    rightSoftLabel = 15;
    if (isUpPressed()) {
      menuSel--;
      if (menuSel < 0) {
        menuSel = 0;
      }
      flushScreen();
      return;
    }
    if (isDownPressed()) {
      menuSel++;
      if (menuSel > 2) {
        menuSel = 2;
      }
      flushScreen();
      return;
    }
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      switch (menuSel) {
        case 0:

          soundOn ^= 1;
          break;
        case 1:

          hintsOn ^= 1;
          optionsData(1);
          break;
        case 2:

          setscreenState(15);
          break;
        default:
          break;
      }
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {

      resetScroll();
      menuSel = 2;
      setscreenState(6);
      flushScreen();
    }

  }

  public final void drawScreen(Graphics graphics) {
    // Stores the graphics context for drawing done outside this dispatch. It then runs the current
    // state's screen method, which both draws and handles keys, and finally draws the captions
    // that screen set. State 19 has no screen here and draws only the captions.
    g = graphics;
    world.graphics = graphics;
    switch (world.screenState) {
      case 1:
        drawLoadingScreen(g);
        break;
      case 2:
        drawLogoScreen(g);
        break;
      case 3:
        drawLanguageSelect(g);
        break;
      case 4:
        drawSoundSelect(g);
        break;
      case 5:
        drawTitleScreen(g);
        break;
      case 6:
        drawMainMenu(g);
        break;
      case 7:
        drawCredits(g);
        break;
      case 8:
        drawHighScores(g);
        break;
      case 9:
        drawSettings(g);
        break;
      case 10:
        drawHelpScreen(g);
        break;
      case 11:
        drawAboutScreen(g);
        break;
      case 12:
        drawExitConfirm(g);
        break;
      case 13:
        drawLevelSelectMenu(g);
        break;
      case 14:
        drawLevelIntro(g);
        break;
      case 15:
        drawResetScores(g);
        break;
      case 16:
        drawGameplay(g);
        break;
      case 17:
        drawQuitConfirm(g);
        break;
      case 18:
        drawPauseMenu(g);
        break;
      case 20:
        drawNewGameConfirm(g);
        break;
      case 21:
        drawPlayMenu(g);
        break;
      case 22:
        drawRetryMenu(g);
        break;
      case 23:
        drawDuelSelect(g);
        break;
      case 24:
        drawPopup(g, world.popupMessage);
        break;
      case 25:
        drawEndOfAllEvents(g);
        break;
      case 26:
        drawTutorial(g);
        break;
      case 27:
        drawLevelStats(g);
        break;
      case 28:
        world.drawTipScreen(g);
        break;
      case 29:
        world.drawHintScreen(g);
        break;
      case 30:
        drawBlankScreen(g);
        break;
      default:
        break;
    }
    // The tip and hint screens (28, 29) get no left caption.
    if (world.screenState != 28 && world.screenState != 29) {
      drawLeftLabel(g, leftSoftLabel);
    }
    drawRightLabel(g, rightSoftLabel);
  }

  private void loadCollisionMap() {
    // Reads 91 shorts of collision data and clears the shared bytes.
    world.collisionMap = readShortBlock(1030, 91);
  }

  //---------------------------------------------------------------------------------
  //*******************************  game completed  **********************************
  //---------------------------------------------------------------------------------
  private void drawEndOfAllEvents(Graphics g) {
    // Screen 25. Picks the ending image by languageCode on first use; any other code leaves it
    // null. The car halves move apart by 4 pixels per frame up to 60. carFrame steps once per
    // frame up to 2 after the boss fight or 5 after the duel, and the ending image strips appear
    // once it reaches that cap. Confirming resets the car and opens the level statistics (27).
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (overviewImage == null) {
      if (languageCode == 86) {
        overviewImage = loadImage(9222);
      } else if (languageCode == 90) {
        overviewImage = loadImage(9225);
      } else if (languageCode == 87) {
        overviewImage = loadImage(9223);
      } else if (languageCode == 89) {
        overviewImage = loadImage(9226);
      } else if (languageCode == 88) {
        overviewImage = loadImage(9224);
      }
    }
    world.carVisible = false;
    endingSlide = endingSlide + 4;
    if (endingSlide >= 60) {
      endingSlide = 60;
    }
    // draw car
    car.draw(g, -endingSlide - 31 - 6, 124, 0);
    car.draw(g, screenWidth + endingSlide + 31 + 6, 124, 2);
    if (world.carFrame < 6) {
      carFrames[world.carFrame].draw(g, 140, 114, 2);
    }
    world.carFrameMax = (world.duelMode == 0) ? 2 : 5;
    if (world.carFrame < world.carFrameMax) {
      world.carFrame++;
    } else {
      world.carFrame = world.carFrameMax;
    }

    if (world.carFrame == world.carFrameMax) {
      g.setClip(endingSlide, screenHeight - 80, 62, 8);
      g.drawImage(overviewImage, endingSlide, screenHeight - 80, 20);
      g.setClip(190 - endingSlide - 10, screenHeight - 80, 62, 8);
      g.drawImage(overviewImage, 126 - endingSlide - 10, screenHeight - 80, 20);
    }

    if (isLeftSoftKeyPressed() | isFirePressed()) {
      endingSlide = 0;
      carSlide = 0;
      world.resetCar();
      setscreenState(27);
      flushScreen();


      overviewImage = null;
    }
    leftSoftLabel = 12;
  }

  private void drawExitConfirm(Graphics g) {
    drawFullScreenBkgrdImage(g);
    drawWrappedText(g, getString(26), screenWidth, (screenHeight - (lineheight * 3)) / lineheight, screenHeight - 80, 17);
    leftSoftLabel = 10;
    rightSoftLabel = 14;
    if (isLeftSoftKeyPressed()) {
      quitGame();
    } else if (isRightSoftKeyPressed()) {
      resetScroll();
      setscreenState(6);
      menuSel = 6;
    }
    flushScreen();
  }

  public final void setscreenState(int value) {
    // States 14 and 22 must be entered through this method. Entering 14 rewinds the intro counters
    // drawLevelIntro depends on, and entering 22 adds a retry to statistics column 5. statsData(1,
    // 1, ...) reloads record 1 first, so the stored statistics replace the in-memory ones before
    // the new count is written.
    world.screenState = value;
    if (world.screenState == 14) {
      flashRise = 0;
      frameCounter = 0;
      count = 0;
      warningDelay = 0;
    }
    if (world.screenState == 22) {
      world.stats[world.lvNumber][5]++;
      statsData(1, 1, world.stats[world.lvNumber][5]);
    }
  }

  private void quitGame() {
    exitTo(3);
  }

  public final void scrollTo(int x, int y) {
    tileLayer.setScroll(x, y);
  }

  private static short[] readShortArray(int len) {
    // Reads len shorts from the shared record bytes, advancing BaseCanvas.readPos.
    short dat[] = new short[len];
    for (int i = 0; i < len; i++) {
      dat[i] = BaseCanvas.readShort();
    }
    return dat;
  }

  private short[] readShortBlock(int id, int count) {
    // Loads resource id, reads count shorts from its start and drops the bytes. readPos is left at
    // the end of what was read.
    BaseCanvas.recordData = loadBytes(id);
    BaseCanvas.readPos = 0;
    short[] data = readShortArray(count);
    BaseCanvas.recordData = null;
    return data;
  }

  /**
   * Reads a block of short rows from resource id; any header is read first and the row count and
   * each row's length are prefixed in the data. readLevelGrid does not clear recordData,
   * so the caller must clear it later.
   */
  private short[][] readLayerData(int id, int rowCount, boolean withHeader) {
    BaseCanvas.recordData = loadBytes(id);
    return readLevelGrid(0, withHeader, rowCount);

  }

  /**
   * The header, when withHeader is set, holds start X/Y, level size and a layerMap whose dimensions come
   * first. A rowCount above zero fixes the number of rows, otherwise it is read; a rowLength above zero
   * fixes every row's length, otherwise each row carries its own length.
   */
  private short[][] readLevelGrid(int rowLength, boolean withHeader, int rowCount) {
    short[][] rows = null;
    if (withHeader) {
      world.startX = BaseCanvas.readShort();
      world.startY = BaseCanvas.readShort();
      world.levelWidth = BaseCanvas.readShort();
      world.levelHeight = BaseCanvas.readShort();

      // Boss mode on level 4 replaces the stored start position with fixed coordinates.
      if (world.lvNumber == 4 && world.duelMode == 0) {
        world.startX = 352;
        world.startY = 184;
      }
      world.layerMap = null;
      // Java evaluates array dimensions left to right, so the first short read is the row count
      // and the second is the row length.
      world.layerMap = new short[BaseCanvas.readShort()][BaseCanvas.readShort()];
      for (int i = 0; i < world.layerMap.length; i++) {
        world.layerMap[i] = readShortArray(world.layerMap[i].length);
      }
    }

    // readLayerData always passes rowLength 0, so each row read here carries its own length.
    if (rowCount <= 0) {
      rows = new short[BaseCanvas.readShort()][];
    } else {
      rows = new short[rowCount][];
    }
    for (int i = 0; i < rows.length; i++) {
      rows[i] = readShortArray(rowLength <= 0
              ? BaseCanvas.readShort()
              : rowLength);
    }
    return rows;
  }

  private void drawPlayerLayer(Graphics g) {

    // Draws everything above the tile layer: the overlay, the scan effect, the car on level 4, and
    // the HUD. While scanning with the player in state 34, it returns at once and skips the HUD as
    // well.
    if (world.overlayOn) {
      world.drawOverlay(g);
    }
    if (GameWorld.scanOn) {
      if (world.playerState == 34) {
        return;
      }
      world.scan();
      // The scan line speeds up as it goes, stepping by a quarter of its distance plus one. It
      // starts at -screenHeight and stops once past screenHeight, which also ends the scan.
      scanLineY += Math.abs(scanLineY >> 2) + 1;

      // From -320 the steps are 81, 61, 46 and so on, shrinking toward 0 and growing again after
      // it (8 becomes 11, then 14, then 18). A second line mirrors it at screenHeight - scanLineY.
      if (scanLineY > screenHeight) {
        scanLineY = -screenHeight;
        GameWorld.scanOn = false;

      }
      g.setColor(0x00ff00);
      g.drawLine(0, scanLineY, screenWidth, scanLineY);
      g.drawLine(0, (screenHeight - scanLineY), screenWidth, (screenHeight - scanLineY));
      scanOverlay.draw(g, 0, 0, 0);
      scanOverlay.draw(g, screenWidth >> 1, 0, 0);
      scanOverlay.draw(g, 0, screenHeight >> 1, 0);
      scanOverlay.draw(g, screenWidth >> 1, screenHeight >> 1, 0);
    }
    // On level 4 in state 87, the car halves move apart: carSlide grows by 1 per frame until it
    // passes 16, then by 2. In boss mode the halves follow the player's screen position; in the
    // duel they sit at fixed points.
    if (world.lvNumber == 4 && world.playerState == 87 && world.carVisible) {
      if (world.duelMode == 0) {
        car.draw(g, ((world.getPlayerX() - world.getCameraX()) + 10 + carSlide) - 24, ((world.getPlayerY() - world.getCameraY())) - 49 - 2, 0);
        car.draw(g, ((world.getPlayerX() - world.getCameraX()) + 15 + -1 * carSlide) - 24, ((world.getPlayerY() - world.getCameraY())) - 49 - 3, 2);
      } else {
        car.draw(g, 87 + carSlide, 121, 0);
        car.draw(g, 87 + -1 * carSlide + 35, 120, 2);
      }
      if (carSlide > 16) {
        carSlide += 2;
      } else {
        carSlide++;
      }
    }

    if (world.playerState != 87 && world.playerState != 34) {
      if (world.lvNumber == 4) {
        if (world.duelMode == 0) {
          drawBossHud(g);
        } else {
          drawDuelHud(g);
        }

        // A small downward triangle in the bottom-right corner, with rows 9, 7, 5, 3 and 1 pixels
        // wide. It is hidden while a popup is open.
        if (world.screenState != 24 && world.playerState != 87 && world.playerState != 34) {
          short vx = (short) (screenWidth - 15);
          short vy = (short) (screenHeight - 10);
          g.setColor(0x1AFFFF);
          for (int i = 0; i < 5; i++) {
            g.drawLine(vx + i, vy + i, vx + (9 - i), vy + i);
          }

        }

      } else {

        drawHud(g);
      }
    }

    // In the death state outside level 4, the world's death step and the HUD run only while
    // deathTimer is at most 2 in weapon mode 0, or at most 6 in other modes.
    if (world.lvNumber != 4 && world.playerState == 34 && world.deathTimer <= (world.weaponMode == 0 ? 2 : 6)) {
      world.updateDeath();
      drawHud(g);
    }

  }

  private void drawDuelHud(Graphics g) {
    // The health bar is health*85/100 pixels wide, so 60 health gives 51. The score bar is
    // duelScore*85/6 minus a power offset, which is 14 below power 2 and duelPower*85/1800
    // otherwise. For example, score 3 at power 2 gives 42 - 0 = 42.
    g.drawImage(duelHudImage, 1, screenHeight - 30, 20);
    g.setColor(0x19FFFF);
    g.fillRect(6 + 71, screenHeight - 7, world.health * 85 / 100, 3);
    int powerOffset;
    if (world.duelPower < 2) {
      powerOffset = -35 + 49;
    } else {
      powerOffset = (world.duelPower) * 85 / 1800;

    }
    g.setColor(0x19FFFF);
    g.fillRect(6 + 42, screenHeight - 7 - 10, world.duelScore * 85 / 6 - powerOffset, 3);
    resetClip(g);
  }

  private void drawBossHud(Graphics g) {

    // Boss-fight HUD. hudIcons is a strip of 36-pixel icons, selected by shifting the image left
    // under a 36 by 26 clip. The weapon icon is index weapon + 13, so weapon 1 draws the image at
    // x 176 - 504. The health bar fills health*66/100 of its 66 pixels.
    resetClip(g);
    g.setColor(0xffffff);
    setTextMode(0);
    g.drawImage(hudPanel, 5, screenHeight - 35, 20);
    int weapon = world.weapon;
    g.setClip(176, screenHeight - 30, 36, 26);
    g.drawImage(hudIcons, 176 - ((weapon + 13) * 36), screenHeight - 30, 20);
    resetClip(g);
    for (int i = 0; i < 3; i++) {

      g.setClip(122 + (15 * i), screenHeight - 30, 36, 26);
      g.drawImage(hudIcons, 122 + (15 * i) - 584, screenHeight - 30, 20);
      resetClip(g);
    }

    g.setClip(4, screenHeight - 30, 36, 26);
    g.drawImage(hudIcons, 4 - 2 * world.weaponMode * 36, screenHeight - 30, 20);
    resetClip(g);

    g.setColor(0xFF0000);
    g.fillRect(53, screenHeight - 28, 66, 5);

    g.setColor(0x19FFFF);
    g.fillRect(53, screenHeight - 28, world.health * 66 / 100, 5);

    if (world.weaponMode != 2 && world.lvNumber != 4) {
      g.setColor(0xFF0000);
      g.fillRect(53, screenHeight - 16, 66, 6);
      world.inventory[5] = 300;

      g.setColor(0x19FFFF);
      g.fillRect(53, screenHeight - 16, world.inventory[5] * 66 / 300, 6);
    }
    resetClip(g);

  }

  private void drawHud(Graphics g) {
    // HUD for levels 0..3 and the death state, with icons taken from the hudIcons strip as in the
    // boss HUD. Weapon mode 1 shows icon weapon + 6 and the count inventory[4 + weapon +
    // weaponMode], which is inventory[6] for weapon 1, or dashes for weapon 0. While ammoFlash is
    // set, the ammo icon hides whenever bit 1 is set, giving two frames on and two off.
    g.setColor(0xffffff);
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0xffffff);
    setTextMode(0);

    g.drawImage(hudPanel, 5, screenHeight - 35, 20);
    int weapon = world.weapon;

    if (world.weaponMode == 0) {

      g.setClip(176, screenHeight - 26, 36, 26);
      g.drawImage(hudIcons, 176 - ((weapon + 13) * 36), screenHeight - 28, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
    }

    if (world.weaponMode == 1 && (world.ammoFlash == 0 || (world.ammoFlash >> 1 & 1) == 0)) {
      g.setClip(176, screenHeight - 30, 36, 26);
      g.drawImage(hudIcons, 176 - ((weapon + 6) * 36), screenHeight - 30, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      if (weapon != 0) {
        drawString(g, new StringBuffer().append(world.inventory[4 + weapon + world.weaponMode]).toString(), 142, screenHeight - 28, 20);
      } else {
        drawString(g, "- - -", 137, screenHeight - 30, 20);

      }
    }

    if (world.screenState != 24) {
      short vx = (short) (screenWidth - 15);
      short vy = (short) (screenHeight - 10);
      g.setColor(0x1AFFFF);
      for (int i = 0; i < 5; i++) {
        g.drawLine(vx + i, vy + i, vx + (9 - i), vy + i);
      }

    }
    // Each of the three life slots uses frame 2 when lives exceed the slot index, and frame 0
    // otherwise. While hitFlash runs, every slot alternates between frames 0 and 1 every two
    // frames.
    if (world.weaponMode == 0) {
      for (int i = 0; i < 3; i++) {
        int frame = world.lives > i ? 2 : 0;
        if (world.hitFlash > 0) {
          frame = (world.hitFlash >> 1 & 1);

        }
        g.setClip(122 + (15 * i), screenHeight - 30, 36, 26);
        g.drawImage(hudIcons, 122 + (15 * i) - (584 + frame * 36),
                screenHeight - 30, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
      }
    }

    g.setClip(4, screenHeight - 30, 36, 26);
    g.drawImage(hudIcons, 4 - 2 * world.weaponMode * 36, screenHeight - 30, 20);
    g.setClip(0, 0, screenWidth, screenHeight);


    g.setColor(0xFF0000);
    g.fillRect(53, screenHeight - 28, 66, 6);

    g.setColor(0x19FFFF);
    g.fillRect(53, screenHeight - 28, world.health * 66 / 100, 6);

    // The second bar shows inventory[5] out of 300, so 150 gives 33 pixels, and it blinks with
    // hitFlash. Weapon mode 2 has no second bar.
    if (world.weaponMode != 2) {

      g.setColor(0xFF0000);
      g.fillRect(53, screenHeight - 16, 66, 6);
      if ((world.hitFlash >> 1 & 1) == 0) {
        g.setColor(0x19FFFF);
        g.fillRect(53, screenHeight - 16, world.inventory[5] * 66 / 300, 6);
      }
    }
    // hitFlash counts down once per HUD draw and stops at 0.
    if (--world.hitFlash <= 0) {
      world.hitFlash = 0;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    // drawGameplay clears effectsOn before world.update, so effects show only on frames where that
    // update sets it.
    if (world.effectsOn) {
      world.drawEffects(g);
    }

  }

  private void drawPopup(Graphics g, int msg) {
    // Screen 24. Sizes a box from countLines times the current lineheight plus 8, centres it and
    // wraps the message inside. Message 61 is dismissed with fire only on level 0, where it also
    // hands out weapon 1; on other levels it stays. Other messages close on fire and go to the tip
    // screen when a tip is pending and hints are on, or to gameplay otherwise. They also mark the
    // current object collected unless they are 58, 60 or 76.
    popupHeight = (countLines(getString(msg), screenWidth - 25) * lineheight) + 8;

    g.setColor(0x000000);
    g.fillRect(7, screenHeight / 2 - popupHeight / 2, (screenWidth) - 14, popupHeight);
    g.setColor(0x8C9CB5);
    g.drawRect(6, screenHeight / 2 - popupHeight / 2, (screenWidth) - 14, popupHeight);
    drawWrappedText(g, getString(msg), screenWidth - 20, (screenHeight - (lineheight * 3)) / lineheight, screenHeight / 2 - popupHeight / 2, 17);
    if (isFirePressed() && msg == 61) {
      popupHeight = 0;

      if (world.lvNumber != 0 || msg != 61) {
        return;
      }
      world.weapon = 1;
      setscreenState(16);
      world.collected[world.lvNumber][world.currentObject] = 1;
      world.messageActive = false;
    } else {
      if (!isFirePressed() || msg == 61) {
        return;
      }
      popupHeight = 0;

      if (world.lvNumber == 0 &&
              (msg == 58 || msg == 60) && !world.unstuck) {

        // push the player out of any wall before continuing
        while (!world.canMoveXY(world.getPlayerX(), world.getPlayerY())) {
          // The first time message 58 or 60 closes on level 0, the player is pushed right one
          // pixel at a time until canMoveXY accepts the position. Closing any other message clears
          // unstuck, so the push can happen again.
          world.addX(1);
        }
        world.unstuck = true;
        world.slowing = false;
        sound.play(7);
        world.playEffect(33);
      } else {
        world.unstuck = false;
      }


      if (world.lvNumber == 0 && msg == 62) {
        world.weapon = 1;

        // fixedY >> 8 turns the fixed-point y into pixels. A jump starts when the spot 8 pixels
        // ahead in the facing direction and 8 pixels up is blocked, jumpState is 0 and canJump
        // allows it.
        if (!world.canMoveXY(world.getPlayerX() +
                (world.direction == 0 ? 8 : -8),
                (world.fixedY >> 8) - 8) && world.jumpState == 0 && world.canJump()) {
          world.startJump();
        }
      }

      if (world.tipPending && hintsOn == 1) {

        world.tipPending = false;
        setscreenState(28);
      } else {

        setscreenState(16);
      }

      world.messageActive = false;

      if (msg != 58 && msg != 60 && msg != 76) {

        world.collected[world.lvNumber][world.currentObject] = 1;
      }


    }
    flushScreen();

  }

  private void drawPauseMenu(Graphics g) {
    // Screen 18, with entries from strings 39..42 and on or off suffixes on 40 and 41. Entry 0
    // returns to world.returnState, entry 1 toggles sound, entry 2 toggles hints and saves them,
    // and entry 3 opens the quit confirm (17). The right soft key only refreshes the screen and
    // has no caption.
    drawMenuTextBox(g, 39, 42);
    leftSoftLabel = 11;
    rightSoftLabel = -1;
    if (isUpPressed()) {
      menuSel--;
      if (menuSel < 0) {
        menuSel = 0;
      }
      flushScreen();
      return;
    }
    if (isDownPressed()) {
      menuSel++;
      if (menuSel > 3) {
        menuSel = 3;
      }
      flushScreen();
      return;
    }
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      switch (menuSel) {
        case 0:
          if (world.screenState == 24 && world.popupMessage == 76) {
            setscreenState(24);
            leftSoftLabel = -1;
            break;
          }
          setscreenState(world.returnState);
          break;
        case 1:
          soundOn ^= 1;
          break;
        case 2:
          hintsOn ^= 1;
          world.slowing = false;
          optionsData(1);
          break;
        case 3:
          setscreenState(17);
          break;
        default:
          break;
      }
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {
      flushScreen();
    }
  }

  private void drawResetScores(Graphics g) {
    // Screen 15. Confirming restores the level names for the current language, zeroes all five
    // scores, saves record 0 and shows the high scores. Cancelling returns to the settings.
    drawFullScreenBkgrdImage(g);
    drawWrappedText(g, getString(30), screenWidth, (screenHeight - (lineheight * 3)) / lineheight, screenHeight - 80, 17);
    leftSoftLabel = 10;
    rightSoftLabel = 14;
    if (isLeftSoftKeyPressed()) {
      if (languageCode == 86) {
        levelNames[0] = "TERMINAL CITY";
        levelNames[1] = "HOLDING CELLS";
        levelNames[2] = "THE COMPLEX";
        levelNames[3] = "DEEP WITHIN";
        levelNames[4] = "THE DUEL";
      } else if (languageCode == 90) {
        levelNames[0] = "TERMINAL CITY";
        levelNames[1] = "D\u00c9FENDRE LES CELLULES";
        levelNames[2] = "LE COMPLEXE";
        levelNames[3] = "PROFONDEURS";
        levelNames[4] = "LE DUEL !";
      } else if (languageCode == 87) {
        levelNames[0] = "TERMINAL CITY";
        levelNames[1] = "ZELLENBLOCK";
        levelNames[2] = "DER KOMPLEX";
        levelNames[3] = "TIEF IM INNERN";
        levelNames[4] = "DAS DUELL!";
      } else if (languageCode == 89) {
        levelNames[0] = "TERMINAL CITY";
        levelNames[1] = "CELLE DI CONTENIMENTO";
        levelNames[2] = "IL COMPLESSO";
        levelNames[3] = "NELLE PROFONDIT\u00c0";
        levelNames[4] = "IL DUELLO!";
      } else if (languageCode == 88) {
        levelNames[0] = "TERMINAL CITY";
        levelNames[1] = "LA PRISI\u00d3N";
        levelNames[2] = "EL COMPLEJO";
        levelNames[3] = "EN EL INTERIOR";
        levelNames[4] = "\u00a1EL DUELO!";
      }
      world.highScores[0] = 0;
      world.highScores[1] = 0;
      world.highScores[2] = 0;
      world.highScores[3] = 0;
      world.highScores[4] = 0;
      setscreenState(8);
      progressData(1);
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {
      setscreenState(9);
      flushScreen();
    }
  }

  private void drawNewGameConfirm(Graphics g) {
    // Screen 20. The caller has already set lvNumber, so confirming starts that level fresh.
    // Cancelling returns to play-menu entry 1.
    drawFullScreenBkgrdImage(g);
    drawWrappedText(g, getString(27), screenWidth, (screenHeight - (lineheight * 3)) / lineheight, screenHeight - 80, 17);
    leftSoftLabel = 10;
    rightSoftLabel = 14;
    if (isLeftSoftKeyPressed()) {
      resumeGame = false;
      setscreenState(14);
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {
      menuSlide = 10;
      menuSlidePhase = 0;
      setscreenState(21);
      menuSel = 1;
      flushScreen();
    }
  }

  private void drawDuelSelect(Graphics g) {
    // Screen 23: entry 0 is the boss fight (duelMode 0) and entry 1 the duel (duelMode 1), both in
    // weapon mode 0. When coming straight from level 3's statistics (enteringDuel) or with no
    // saved level, the choice starts level 4 at once and clears enteringDuel. Otherwise it goes
    // through the new-game confirm. Backing out is blocked while enteringDuel is set.
    drawFullScreenBkgrdImage(g);
    drawMenuTextBox(g, 46, 47);
    drawTextWithFont(g, getString(85), screenWidth >> 1, screenHeight - 80 - 10, 17, 0);
    leftSoftLabel = 11;
    rightSoftLabel = 15;
    if (enteringDuel) {
      rightSoftLabel = -1;
    }
    if (isUpPressed() && menuSel > 0) {
      menuSel--;
      flushScreen();
      return;
    }
    if (isDownPressed() && menuSel < 1) {
      menuSel++;
      flushScreen();
      return;
    }
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      switch (menuSel) {
        case 0:
          world.weaponMode = 0;
          world.duelMode = 0;
          world.bossState = 6;
          world.bossTarget = -1;
          world.bossTimer = 0;
          world.bossFrame = 0;
          if (!enteringDuel && world.lvNumber != -1) {
            world.lvNumber = 4;
            setscreenState(20);
            break;
          }
          world.lvNumber = 4;
          enteringDuel = false;
          setscreenState(14);
          flushScreen();
          break;
        case 1:
          world.weaponMode = 0;
          world.duelMode = 1;
          if (!enteringDuel && world.lvNumber != -1) {
            world.lvNumber = 4;
            setscreenState(20);
            break;
          }
          world.lvNumber = 4;
          enteringDuel = false;
          setscreenState(14);
          flushScreen();
          break;
        default:
          break;
      }
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed() && !enteringDuel) {
      setscreenState(13);
      flushScreen();
      menuSel = 4;
    }
  }

  private void drawQuitConfirm(Graphics g) {
    // Screen 17. Confirming drops to the main menu, and cancelling returns to pause-menu entry 3.
    drawFullScreenBkgrdImage(g);
    drawWrappedText(g, getString(31), screenWidth, (screenHeight - (lineheight * 3)) / lineheight, screenHeight - 80, 17);
    leftSoftLabel = 10;
    rightSoftLabel = 14;
    if (isLeftSoftKeyPressed()) {
      resetScroll();
      setscreenState(6);
      menuSel = 0;
      flushScreen();
      return;
    }
    if (isRightSoftKeyPressed()) {
      setscreenState(18);
      menuSel = 3;
      flushScreen();
    }
  }

  private void repaintScreen() {
    flushFrame();
  }

  public final void flushScreen() {
    flushFrame();
  }

  private boolean isVisionKeyPressed() {
    return isKeyPressed((byte) 10);
  }

  private boolean isScanKeyPressed() {
    return isKeyPressed((byte) 3);
  }

  public final boolean isNum1Pressed() {
    // Number keys 1, 3, 7 and 9 count only during gameplay (16). Keys 2, 4, 5, 6 and 8 also count
    // on the tip (28) and popup (24) screens, where they double as the arrows and fire.
    if (world.screenState == 16) {
      return isKeyPressed((byte) 17);
    }
    return false;
  }

  private boolean isNum2Pressed() {
    if (world.screenState != 16 && world.screenState != 28 && world.screenState != 24) {
      return false;
    }
    return isKeyPressed((byte) 18);
  }

  public final boolean isNum3Pressed() {
    if (world.screenState == 16) {
      return isKeyPressed((byte) 19);
    }
    return false;
  }

  private boolean isNum4Pressed() {
    if (world.screenState != 16 && world.screenState != 28 && world.screenState != 24) {
      return false;
    }
    return isKeyPressed((byte) 20);
  }

  private boolean isNum5Pressed() {
    if (world.screenState != 16 && world.screenState != 28 && world.screenState != 24) {
      return false;
    }
    return isKeyPressed((byte) 21);
  }

  private boolean isNum6Pressed() {
    if (world.screenState != 16 && world.screenState != 28 && world.screenState != 24) {
      return false;
    }
    return isKeyPressed((byte) 22);
  }

  public final boolean isNum7Pressed() {
    if (world.screenState == 16) {
      return isKeyPressed((byte) 23);
    }
    return false;
  }

  private boolean isNum8Pressed() {
    if (world.screenState != 16 && world.screenState != 28 && world.screenState != 24) {
      return false;
    }
    return isKeyPressed((byte) 24);
  }

  public final boolean isNum9Pressed() {
    if (world.screenState == 16) {
      return isKeyPressed((byte) 25);
    }
    return false;
  }

  public final boolean isNum0Pressed() {
    return isKeyPressed((byte) 16);
  }

  public final boolean isUpPressed() {
    // Up and down accept the direction key or the number keys 2 and 8. Left, right and fire are
    // also ignored while input is locked and during duel gameplay.
    if (!isKeyPressed((byte) 1) && !isNum2Pressed()) {
      return false;
    }
    return true;
  }

  public final boolean isDownPressed() {
    if (!isKeyPressed((byte) 6) && !isNum8Pressed()) {
      return false;
    }
    return true;
  }

  public final boolean isLeftPressed() {
    if (world.inputLocked) {
      return false;
    }
    if (world.screenState == 16 && world.lvNumber == 4 && world.duelMode == 1) {
      return false;
    }
    if (!isKeyPressed((byte) 2) && !isNum4Pressed()) {
      return false;
    }
    return true;
  }

  public final boolean isRightPressed() {
    if (world.inputLocked) {
      return false;
    }
    if (world.screenState == 16 && world.lvNumber == 4 && world.duelMode == 1) {
      return false;
    }
    if (!isKeyPressed((byte) 5) && !isNum6Pressed()) {
      return false;
    }
    return true;
  }

  private boolean isLeftSoftKeyPressed() {
    return isKeyPressed((byte) 27);
  }

  public final boolean isRightSoftKeyPressed() {
    // The hint screen (29) ignores the right soft key.
    if (world.screenState == 29) {
      return false;
    }
    return isKeyPressed((byte) 29);
  }

  public final boolean isFirePressed() {
    if (world.inputLocked) {
      return false;
    }
    if (world.screenState == 16 && world.lvNumber == 4 && world.duelMode == 1) {
      return false;
    }
    if (!isKeyPressed((byte) 8) && !isNum5Pressed()) {
      return false;
    }
    return true;
  }

  private void drawLeftLabel(Graphics g, int textId) {
    if (textId < 0) {
      return;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    drawTextWithFont(g, getString(textId), 5, screenHeight - (18) - 2, 20, 0);
  }

  private void drawRightLabel(Graphics g, int textId) {
    if (textId < 0) {
      return;
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    // Right-aligns the caption by assuming 10 pixels per character plus a 5-pixel margin, rather
    // than measuring the glyphs.
    drawTextWithFont(g, getString(textId), screenWidth - (getString(textId).
            length()
            * 10) - 5, screenHeight - (18) - 2, 20, 0);
  }

  private void drawTextWithFont(Graphics g, String str, int tx, int ty, int anchor, int fontType) {
    // fontType 2 selects the small font, 0 the big one, and any other value keeps the current
    // font.
    if (fontType == 2) {
      useFont(smallFont);
    } else if (fontType == 0) {
      useFont(bigFont);
    }
    lineheight = fontHeight();
    drawString(g, str, tx, ty, anchor);
  }

  private String getString(int id) {
    // Strings 21 and 40 get string 44 appended when sound is on, or 43 when it is off; strings 22
    // and 41 follow hintsOn the same way. The recursive calls ask only for 43 and 44, which get no
    // suffix, so the recursion ends there.
    String s1 = loadString(id);
    if (id != 21 && id != 40) {
      if (id == 41 || id == 22) {
        s1 = new StringBuffer(String.valueOf(s1)).append(hintsOn == 0 ? getString(43) : getString(44)).toString();
      }
    } else {
      s1 = new StringBuffer(String.valueOf(s1)).append(soundOn == 0 ? getString(43) : getString(44)).toString();
    }
    return s1;
  }

  private void drawGameplay(Graphics g) {
    // Screen 16. Drops the intro images, clears the frame, draws the tiles, runs one world.update
    // and draws the player layer. It then advances the play clock and stores it in statistics
    // column 4. The right soft key pauses the game with 16 as the return state.
    if (introLogo != null) {
      introLogo = null;
    }
    if (introDigits != null) {
      introDigits = null;
    }
    if (flash != null) {
      flash = null;
    }
    world.effectsOn = false;
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    tileLayer.draw(g);
    world.update();
    drawPlayerLayer(g);
    leftSoftLabel = -1;
    rightSoftLabel = -1;
    world.frameCount++;
    // Assumes 20 frames per second: frameCount 400 gives playSeconds 20.
    playSeconds = world.frameCount / 20;
    // At 60 seconds, playMinutes rises and frameCount restarts. Column 4 gets minutes*100 +
    // seconds, so 2 minutes 5 seconds is stored as 205.
    if (playSeconds % 60 == 0 && playSeconds > 10) {
      playMinutes++;
      world.frameCount = 0;
    }
    if (playMinutes % 60 == 0 && playMinutes > 10) {
      playHours++;
      playSeconds = 0;
    }
    world.stats[world.lvNumber][4] = playMinutes * 100 + playSeconds;
    if (isRightSoftKeyPressed()) {
      menuSlide = 10;
      menuSlidePhase = 0;
      world.returnState = world.screenState;
      setscreenState(18);
      menuSel = 0;
      flushScreen();
    }
  }

  private static void drawBlankScreen(Graphics g) {
    // Fills the whole display using its real size rather than screenWidth and screenHeight.
    g.setColor(0);
    g.fillRect(0, 0, BaseCanvas.displayWidth(), BaseCanvas.displayHeight());
  }

  private void drawLevelStats(Graphics g) {
    // Screen 27. Lists labels 48..54 with the level's statistics, in rows 30 pixels apart with 33
    // for the last. Confirming advances lvNumber and raises maxLevel. Level 4 opens the duel
    // select with enteringDuel set, lower levels start their intro, and past 4 the game is won:
    // lvNumber becomes -1 and the high scores open. Record 0 is saved in every case.
    world.inputLocked = false;
    drawFullScreenBkgrdImage(g);
    for (int i = 48; i <= 54; i++) {
      if (languageCode == 89 && i == 54) {
        drawTextWithFont(g, getString(i), (screenWidth >> 1) + 63, (i - 48) * (i == 54 ? 33 : 30) + 35, 24, 0);
      } else {
        drawTextWithFont(g, getString(i), (screenWidth >> 1) + 45, (i - 48) * (i == 54 ? 33 : 30) + 35, 24, 0);
      }
      if (i == 48) {
        drawTextWithFont(g, new StringBuffer().append(world.stats[world.lvNumber][0]).toString(), (screenWidth >> 1) + 47 + 33,
                (i - 48) * 30 + 35, 17, 0);
      } else if (i == 52) {
        // play time is stored as minutes * 100 + seconds
        int minutes = world.stats[world.lvNumber][4] / 100;
        // A column 4 value of 205 splits into 2 and 5 and shows as 02:05.
        int seconds = world.stats[world.lvNumber][4] % 100;
        drawTextWithFont(g,
                new StringBuffer(String.valueOf(minutes < 10 ? new StringBuffer("0").append(minutes).toString()
                : new StringBuffer().append(minutes).toString()))
                .append(seconds < 10 ? new StringBuffer(":0").append(seconds).toString()
                : new StringBuffer(":").append(seconds).toString()).toString(), (screenWidth >> 1) + 47 + 6 + 33,
                (i - 48) * 30 + 35, 17, 0);
      } else if (i != 54) {
        drawTextWithFont(g, new StringBuffer().append(world.stats[world.lvNumber][i - 48]).toString(), (screenWidth >> 1) + 47 + 33,
                (i - 48) * 30 + 35, 17, 0);
      } else if (i == 54) {
        drawTextWithFont(g, new StringBuffer().append(world.totalScore).toString(), (screenWidth >> 1) + 47 + 33, (i - 48) * 33 + 35,
                17, 0);
      }
    }
    leftSoftLabel = 12;
    rightSoftLabel = -1;
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      world.lvNumber++;
      if (maxLevel < world.lvNumber) {
        maxLevel = (byte) world.lvNumber;
      }
      if (world.lvNumber == 4) {
        enteringDuel = true;
        setscreenState(23);
        menuSel = 0;
      } else if (world.lvNumber < 4) {
        resumeGame = false;
        setscreenState(14);
      }
      if (world.lvNumber > 4) {
        maxLevel = 4;
        world.lvNumber = -1;
        // Assigned directly rather than through setscreenState, which adds nothing for state 8.
        world.screenState = 8;
        gameWon = true;
      }
      progressData(1);
      flushScreen();
    }
  }

  public final void placeTiles(int count, int x, int y, short tile, int orientation) {
    // x and y are in pixels and each cell is 8 pixels. Orientation 3 steps upward and anything
    // else steps right; for example, count 7 at x 40, y 96 with orientation 3 sets column 5, rows
    // 12 down to 6. The value written is tile + 1, unlike setTile, which writes tile as given. The
    // layer is redrawn with the last frame's context.
    for (int i = 0; i < count; i++) {
      // orientation 3 places the tiles upwards, otherwise to the right
      if (orientation == 3) {
        tileLayer.setCell(x / 8, (y - i * 8) / 8, tile + 1);
      } else {
        tileLayer.setCell((x + i * 8) / 8, y / 8, tile + 1);
      }
    }
    tileLayer.draw(g);
  }

  public final synchronized void drawSprite(int x, int y, int frame, int set, int transform) {
    // Converts world coordinates to screen coordinates by subtracting the camera. Set 0 records
    // the player's draw position and frame, and in vision mode draws from slot 9. Set 1 in weapon
    // modes 1 and 2 off level 4 offsets the frame by 462 for weapon 1 or 231 for weapon 2, so
    // frame 10 with weapon 2 becomes 241. Set 2 remaps its transform and draws directly.
    int resId = 0;
    if (set == 4) {
      set = 7;
    }
    switch (set) {
      case 0:
        world.playerDrawX = x;
        world.playerDrawY = y;
        world.playerDrawFrame = frame;
        resId = 16385;
        break;
      case 1:
        resId = 16384;
        if (world.weaponMode != 1 && world.lvNumber != 4 && world.weaponMode != 2) {
          break;
        }
        if (world.weapon == 1 && world.lvNumber != 4) {
          frame += 462;
          break;
        }
        if (world.weapon == 2 && world.lvNumber != 4) {
          frame += 231;
        }
        break;
      case 2:
        resId = 16386;
        break;
      case 3:
        resId = 13313;
        break;
      case 4:
        resId = 13312;
        break;
      case 5:
        resId = 4097;
        break;
      case 6:
        resId = 4096;
        break;
      case 7:
        resId = 13312;
        break;
      default:
        break;
    }
    if (set == 2) {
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
      spriteSets[set][frame].draw(g, x - world.getCameraX(), y - world.getCameraY(), transform);
      g.setColor(0xff0000);
      return;
    }
    if (frame == 96 && set == 6) {
      if (transform == 3) {
        transform = 6;
      }
      spriteSets[set][frame].draw(g, x - world.getCameraX(), y - world.getCameraY(), transform);
      return;
    }
    // Outside set 2 and the frame-96 case, transforms 1, 4 and 5 become 2, and only transforms 0
    // and 2 are drawn. Any other transform draws nothing.
    if (transform == 4 || transform == 1) {
      transform = 2;
    }
    if (transform == 5) {
      transform = 2;
    }
    if (transform == 0 || transform == 2) {
      if (set == 0) {
        // Vision mode swaps the player frames for spriteSets[9], which is loaded only on levels
        // 0 and 2.
        if (GameWorld.visionOn) {
          drawFrame(g, spriteSets[9], resId, frame, x - world.getCameraX(), y - world.getCameraY(), transform);
          return;
        }
        drawFrame(g, spriteSets[set], resId, frame, x - world.getCameraX(), y - world.getCameraY(), transform);
        return;
      }
      drawFrame(g, spriteSets[set], resId, frame, x - world.getCameraX(), y - world.getCameraY(), transform);
    }
  }

  public final void setTileSource(int imageId, int width, int height) {
    // Must run before createTileLayer, which loads the image and uses the tile size stored here.
    tileImageId = imageId;
    tileW = (byte) width;
    tileH = (byte) height;
  }

  public final void createTileLayer(int width, int height) {
    // The layer's view is fixed at 240 by 320, whatever screenWidth and screenHeight hold.
    tileLayer = TileLayer.create(240, 320);
    mapWidth = width;
    mapHeight = height;
    tileLayer.init(width, height, loadImage(tileImageId), tileW, tileH);
  }

  public final void setTile(int col, int row, int tile) {
    tileLayer.setCell(col, row, tile);
  }

  // record 0: current level, highest level reached and high scores
  public final void progressData(int mode) {
    // Record 0 holds, in order, the current level as an int, maxLevel as a byte and the five high
    // scores as ints; reads and writes must keep that order. With no record, the level becomes -1
    // and maxLevel keeps its current value.
    if (mode == 0) {
      BaseCanvas.recordData = BaseCanvas.readRecord(0);
      BaseCanvas.readPos = 0;
      if (BaseCanvas.recordData != null) {
        world.lvNumber = BaseCanvas.readInt();
        maxLevel = BaseCanvas.readByte();
        for (int i = 0; i <= 4; i++) {
          world.highScores[i] = BaseCanvas.readInt();
        }
        return;
      }
      world.lvNumber = -1;
      return;
    }
    if (mode == 1) {
      BaseCanvas.writeBuffer = new byte[saveBufferKb * 1024];
      BaseCanvas.writePos = 0;
      BaseCanvas.writeInt(world.lvNumber);
      BaseCanvas.writeByte(maxLevel);
      for (int i = 0; i <= 4; i++) {
        BaseCanvas.writeInt(world.highScores[i]);
      }
      BaseCanvas.writeRecord(0, BaseCanvas.writeBuffer);
      BaseCanvas.writeBuffer = null;
    }
  }

  // record 3: saved state of the level in progress
  public final void levelSaveData(int mode, int checkpoint) {
    // Record 3 holds the level, duelMode, savedExtra, the inventory, player x and y, weapon mode,
    // direction, lives, health, weapon, the pickup flags as bytes, every object's 19 shorts, and
    // then the ten per-object int arrays. The read mirrors the write field for field, so the
    // object arrays must already be sized for the same level. A record for another level is
    // ignored and leaves the fresh start untouched.
    if (mode == 0) {
      BaseCanvas.recordData = BaseCanvas.readRecord(3);
      BaseCanvas.readPos = 0;
      if (BaseCanvas.recordData != null) {
        int level = BaseCanvas.readInt();
        if (level != world.lvNumber) {
          return;
        }
        world.duelMode = BaseCanvas.readInt();
        savedExtra = BaseCanvas.readInt();
        for (int i = 0; i < world.inventory.length; i++) {
          world.inventory[i] = BaseCanvas.readInt();
        }
        world.setPlayerX(BaseCanvas.readInt());
        world.setPlayerY(BaseCanvas.readInt());
        world.weaponMode = BaseCanvas.readInt();
        world.direction = BaseCanvas.readInt();
        world.lives = BaseCanvas.readInt();
        world.health = BaseCanvas.readInt();
        world.weapon = BaseCanvas.readInt();
        for (int i = 0; i < world.pickupCount; i++) {
          world.collected[world.lvNumber][i] = BaseCanvas.readByte();
        }
        for (int i = 0; i < world.objects.length; i++) {
          for (int j = 0; j < world.objects[i].length; j++) {
            world.objects[i][j] = BaseCanvas.readShort();
          }
          // Boss-mode objects of type 23 get two rows of 4 tiles snapped to the 8-pixel grid. For
          // example, an object at (100, 60) fills columns 10..13 on rows 6 and 7.
          if (world.lvNumber == 4 && world.duelMode == 0 && world.objects[i][0] == 23) {
            for (int j = 0; j <= 1; j++) {
              placeTiles(4, world.objects[i][1] / 8 * 8 - 16, world.objects[i][2] / 8 * 8 + j * 8 - 8,
                      (short) GameListener.switchTiles[4][1], -1);
            }
          }
        }
        for (int i = 0; i < world.objectStates.length; i++) {
          world.objectStates[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.objectTimers.length; i++) {
          world.objectTimers[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.switchStates.length; i++) {
          world.switchStates[i] = BaseCanvas.readInt();
          // Switch tiles are redrawn from the restored state. State 0 uses switchTiles entry 1, as
          // loadLevelObjects does, and any other state uses entry 0.
          if (world.objects[i][0] == 8) {
            if (world.switchStates[i] == 0) {
              placeTiles(7, world.objects[i][1], world.objects[i][2] - 8, (short) GameListener.switchTiles[world.lvNumber][1], 3);
            } else {
              placeTiles(7, world.objects[i][1], world.objects[i][2] - 8, (short) GameListener.switchTiles[world.lvNumber][0], 3);
            }
          }
        }
        for (int i = 0; i < world.objectHealth.length; i++) {
          world.objectHealth[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.objectSpeeds.length; i++) {
          world.objectSpeeds[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.objectDirs.length; i++) {
          world.objectDirs[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.objectFrames.length; i++) {
          world.objectFrames[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.objectTargets.length; i++) {
          world.objectTargets[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.objectDelays.length; i++) {
          world.objectDelays[i] = BaseCanvas.readInt();
        }
        for (int i = 0; i < world.objectCounters.length; i++) {
          world.objectCounters[i] = BaseCanvas.readInt();
        }
        // Resyncs the camera to the restored player position, as startGame does.
        world.updateCamera(true);
        world.lastTileX = -1;
        world.lastTileY = -1;
        world.setCameraLead(0, 0);
        return;
      }
    } else if (mode == 1) {
      BaseCanvas.writeBuffer = new byte[saveBufferKb * 1024];
      BaseCanvas.writePos = 0;
      BaseCanvas.writeInt(world.lvNumber);
      BaseCanvas.writeInt(world.duelMode);
      BaseCanvas.writeInt(savedExtra);
      for (int i = 0; i < world.inventory.length; i++) {
        BaseCanvas.writeInt(world.inventory[i]);
      }
      // position of the checkpoint object, or the player's own position
      if (checkpoint != -1 && world.weaponMode != 2) {
        // Weapon mode 2 always stores the player's position, even when a checkpoint is given.
        BaseCanvas.writeInt(world.objects[checkpoint][1]);
        BaseCanvas.writeInt(world.objects[checkpoint][2]);
      } else {
        BaseCanvas.writeInt(world.getPlayerX());
        BaseCanvas.writeInt(world.getPlayerY());
      }
      BaseCanvas.writeInt(world.weaponMode);
      BaseCanvas.writeInt(world.direction);
      BaseCanvas.writeInt(world.lives);
      BaseCanvas.writeInt(world.health);
      BaseCanvas.writeInt(world.weapon);
      for (int i = 0; i < world.pickupCount; i++) {
        BaseCanvas.writeByte(world.collected[world.lvNumber][i]);
      }
      for (int i = 0; i < world.objects.length; i++) {
        for (int j = 0; j < world.objects[i].length; j++) {
          BaseCanvas.writeShort(world.objects[i][j]);
        }
      }
      for (int i = 0; i < world.objectStates.length; i++) {
        BaseCanvas.writeInt(world.objectStates[i]);
      }
      for (int i = 0; i < world.objectTimers.length; i++) {
        BaseCanvas.writeInt(world.objectTimers[i]);
      }
      for (int i = 0; i < world.switchStates.length; i++) {
        BaseCanvas.writeInt(world.switchStates[i]);
      }
      for (int i = 0; i < world.objectHealth.length; i++) {
        BaseCanvas.writeInt(world.objectHealth[i]);
      }
      for (int i = 0; i < world.objectSpeeds.length; i++) {
        BaseCanvas.writeInt(world.objectSpeeds[i]);
      }
      for (int i = 0; i < world.objectDirs.length; i++) {
        BaseCanvas.writeInt(world.objectDirs[i]);
      }
      for (int i = 0; i < world.objectFrames.length; i++) {
        BaseCanvas.writeInt(world.objectFrames[i]);
      }
      for (int i = 0; i < world.objectTargets.length; i++) {
        BaseCanvas.writeInt(world.objectTargets[i]);
      }
      for (int i = 0; i < world.objectDelays.length; i++) {
        BaseCanvas.writeInt(world.objectDelays[i]);
      }
      for (int i = 0; i < world.objectCounters.length; i++) {
        BaseCanvas.writeInt(world.objectCounters[i]);
      }
      BaseCanvas.writeRecord(3, BaseCanvas.writeBuffer);
      BaseCanvas.writeBuffer = null;
    }
  }

  // record 1: timer and statistics of the current level
  public final void statsData(int mode, int flag, int value) {
    // Record 1 holds the level, frameCount, playMinutes and the six statistics of that level. Mode
    // 0, or mode 1 with flag 1, reads it first. A record for another level zeroes frameCount,
    // playMinutes and the statistics, then returns without writing anything. Mode 1 then writes,
    // first putting value into column 5 when flag is nonzero.
    if (mode == 0 || flag == 1) {
      BaseCanvas.recordData = BaseCanvas.readRecord(1);
      BaseCanvas.readPos = 0;
      if (BaseCanvas.recordData != null) {
        int level = BaseCanvas.readInt();
        if (level != world.lvNumber) {
          world.frameCount = 0;
          playMinutes = 0;
          for (int i = 0; i <= 5; i++) {
            world.stats[world.lvNumber][i] = 0;
          }
          return;
        }
        world.frameCount = BaseCanvas.readInt();
        playMinutes = BaseCanvas.readInt();
        for (int i = 0; i <= 5; i++) {
          world.stats[world.lvNumber][i] = BaseCanvas.readInt();
        }
      }
    }
    if (mode == 1) {
      BaseCanvas.writeBuffer = new byte[saveBufferKb * 1024];
      BaseCanvas.writePos = 0;
      BaseCanvas.writeInt(world.lvNumber);
      BaseCanvas.writeInt(world.frameCount);
      BaseCanvas.writeInt(playMinutes);
      if (flag != 0) {
        world.stats[world.lvNumber][5] = value;
      }
      for (int i = 0; i <= 5; i++) {
        BaseCanvas.writeInt(world.stats[world.lvNumber][i]);
      }
      BaseCanvas.writeRecord(1, BaseCanvas.writeBuffer);
      BaseCanvas.writeBuffer = null;
    }
  }

  // record 2: options
  private void optionsData(int mode) {
    // Record 2 holds only hintsOn, and it is read on every call, even when writing. With no
    // record, hints default to on.
    BaseCanvas.recordData = BaseCanvas.readRecord(2);
    BaseCanvas.readPos = 0;
    if (mode == 0) {
      if (BaseCanvas.recordData != null) {
        hintsOn = BaseCanvas.readInt();
        return;
      }
      hintsOn = 1;
      return;
    }
    if (mode == 1) {
      BaseCanvas.writeBuffer = new byte[saveBufferKb * 1024];
      BaseCanvas.writePos = 0;
      BaseCanvas.writeInt(hintsOn);
      BaseCanvas.writeRecord(2, BaseCanvas.writeBuffer);
      BaseCanvas.writeBuffer = null;
    }
  }

  private static int absValue(int value) {
    // Negating Integer.MIN_VALUE overflows back to itself, but the callers pass nextInt() % 4,
    // which lies in -3..3.
    if (value < 0) {
      return -value;
    }
    return value;
  }

  private void drawTutorial(Graphics g) {
    // Screen 26, shown after level 0's intro. It draws the tutorial image and string 55 in up to 6
    // lines. Confirming drops the image and starts gameplay.
    if (tutorialImage == null) {
      tutorialImage = loadImage(4104);
    }
    g.setColor(0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.drawImage(tutorialImage, screenWidth >> 1, screenHeight - 258, 17);
    drawWrappedText(g, getString(55), screenWidth - 20, 7, (screenHeight >> 1) + 40, 17);
    leftSoftLabel = 12;
    if (isLeftSoftKeyPressed() | isFirePressed()) {
      setscreenState(16);
      flushScreen();
      tutorialImage = null;
    }
  }

  // returns the number of lines the text wraps into
  private int countLines(String aString, int maxWidth) {
    // Runs the same break logic as drawWrappedText without drawing, so drawPopup can size its box
    // before drawing the text; the two must stay in step. Each '^' adds a line, so "A^B" counts 2.
    useFont(bigFont);
    int lastLine = -1;
    char tempchar[] = aString.toCharArray();
    int len = aString.length();
    int[] lineBreaks = new int[((len * 7) / maxWidth) + 50];
    int[] lineWidths = new int[lineBreaks.length - 1];
    lineBreaks[0] = -1;
    int lineWidth = 0;
    for (int i = 0; i < len; i++) {
      int charWidth = getCharWidth(tempchar[i]);
      if (tempchar[i] != ' ' && tempchar[i] != '^') {
        lineWidth += charWidth;
      }
      if ((i == len - 1) || (tempchar[i] == ' ') || (tempchar[i] == '^')) {
        if ((lastLine != -1) && (lineWidths[lastLine] + lineWidth + charWidth <= maxWidth)) {
          lineWidths[lastLine] += charWidth;
        } else {
          lastLine++;
        }
        lineWidths[lastLine] += lineWidth;
        lineBreaks[lastLine + 1] = i == len - 1 ? i + 1 : i;
        lineWidth = 0;
        if (tempchar[i] == '^') {
          tempchar[i] = ' ';
          lastLine++;
        }
      }
    }
    // lastLine is the index of the last line, so one is added to get a count. An empty string
    // gives 0.
    lastLine++;
    return lastLine;
  }
}
