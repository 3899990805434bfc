import javax.microedition.lcdui.Graphics;

/** The calls that the game world makes back into the canvas. */
public interface GameListener {
    /** Per level: the tile of an open switch column (0) and of a closed one (1). */
    int[][] switchTiles = new int[][]{{40, 42}, {40, 42}, {40, 42}, {40, 42}, {40, 42}};

    void drawSprite(int x, int y, int frame, int set, int transform);

    String loadString(int id);

    int textWidth(String s);

    int fontHeight();

    void drawString(Graphics g, String s, int x, int y, int anchor);

    void placeTiles(int count, int x, int y, short tile, int orientation);

    void scrollTo(int x, int y);

    void setscreenState(int value);

    boolean isUpPressed();

    boolean isLeftPressed();

    boolean isRightPressed();

    boolean isFirePressed();

    boolean isNum1Pressed();

    boolean isNum3Pressed();

    boolean isNum7Pressed();

    boolean isNum9Pressed();

    boolean isNum0Pressed();

    void levelSaveData(int mode, int checkpoint);

    void statsData(int mode, int flag, int value);
}
