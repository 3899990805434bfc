import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/** The level's tile map on a view of the screen, scrolled by the camera. */
public final class TileLayer {
    private final int viewWidth;
    private final int viewHeight;
    private TiledLayer tiles;

    private TileLayer(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    public static TileLayer create(int viewWidth, int viewHeight) {
        return new TileLayer(viewWidth, viewHeight);
    }

    public void init(int cols, int rows, Image image, int tileWidth, int tileHeight) {
        tiles = new TiledLayer(cols, rows, image, tileWidth, tileHeight);
    }

    /** Cell values are tile indexes plus one; 0 is empty. */
    public void setCell(int col, int row, int tile) {
        tiles.setCell(col, row, tile);
    }

    /** x, y is the map point shown at the top-left of the view. */
    public void setScroll(int x, int y) {
        tiles.setPosition(-x, -y);
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, viewWidth, viewHeight);
        tiles.paint(g);
    }
}
