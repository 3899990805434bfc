/*
 * Wraps an Image cut to one frame and draws it with drawRegion at an anchor offset that follows
 * the requested transform. setFrame reads a frame's geometry and crops the current image to that
 * region. withAlpha makes a copy with a uniform alpha, and draw adds offsets from transformX and
 * transformY to the origin.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public short anchorX;
    public short anchorY;
    public short width;
    public short height;
    public short trimLeft;
    public short trimTop;
    public short trimRight;
    public short trimBottom;
    /**
     * Private source offsets that start at 0; no method changes them, so reads and draws always
     * use the image's top-left corner.
     */
    private static short regionX = 0;
    private static short regionY = 0;

    /**
     * frame holds ten shorts: anchor x and y, source x and y, width, height and four trim values.
     * The image is replaced by the cropped copy, so a second call reads from the already cropped
     * image.
     */
    public void setFrame(short[] frame) {
        this.anchorX = frame[0];
        this.anchorY = frame[1];
        short srcX = frame[2];
        short srcY = frame[3];
        this.width = frame[4];
        this.height = frame[5];
        this.trimLeft = frame[6];
        this.trimTop = frame[7];
        this.trimRight = frame[8];
        this.trimBottom = frame[9];
        int[] rgb = new int[this.width * this.height];
        this.image.getRGB(rgb, 0, this.width, srcX, srcY, this.width, this.height);
        boolean hasAlpha = false;
        for (int i = rgb.length - 1; i >= 0; --i) {
            // A pixel whose top alpha nibble is fully set counts as opaque; the first pixel that
            // is not, such as 0xE0FFFFFF, marks the frame as needing alpha.
            if ((rgb[i] & 0xF0000000) == 0xF0000000) continue;
            hasAlpha = true;
            break;
        }
        this.image = BaseCanvas.createImage(rgb, this.width, this.height, hasAlpha);
    }

    public Sprite withAlpha(int alpha) {
        int[] rgb = new int[this.width * this.height];
        this.image.getRGB(rgb, 0, this.width, regionX, regionY, this.width, this.height);
        int alphaBits = alpha << 24;
        for (int i = rgb.length - 1; i >= 0; --i) {
            int pixel = rgb[i];
            // Fully transparent pixels stay transparent, and every other pixel gets the given
            // alpha in its top byte.
            if ((pixel & 0xFF000000) == 0) continue;
            rgb[i] = alphaBits | (pixel & 0xFFFFFF);
        }
        Image newImage = BaseCanvas.createImage(rgb, this.width, this.height, true);
        Sprite copy = new Sprite(newImage);
        copy.anchorX = this.anchorX;
        copy.anchorY = this.anchorY;
        copy.width = this.width;
        copy.height = this.height;
        copy.trimLeft = this.trimLeft;
        copy.trimTop = this.trimTop;
        copy.trimRight = this.trimRight;
        copy.trimBottom = this.trimBottom;
        return copy;
    }

    /**
     * drawX/drawY is the top-left corner of the transformed region.
     */
    public void draw(Graphics g, int originX, int originY, int transform) {
        int drawX = originX + this.transformX(transform);
        int drawY = originY + this.transformY(transform);
        if (this.width <= 0 || this.height <= 0) return;
        g.drawRegion(this.image, regionX, regionY, this.width, this.height, transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }

    private int transformX(int transform) {
        // Bit 4 is set for the transforms that swap the drawn width and height, and bit 2 negates
        // the offset: anchorX -4 with width 16 gives -(12) = -12.
        if ((transform & 4) == 0) {
            if ((transform & 2) == 0) return this.anchorX;
            return -(this.anchorX + this.width);
        }
        if ((transform & 1) == 0) {
            return this.anchorY;
        }
        return -(this.anchorY + this.height);
    }

    private int transformY(int transform) {
        if ((transform & 4) == 0) {
            if ((transform & 1) == 0) return this.anchorY;
            return -(this.anchorY + this.height);
        }
        if ((transform & 2) == 0) {
            return this.anchorX;
        }
        return -(this.anchorX + this.width);
    }

    public static boolean isTransposed(int transform) {
        return (transform & 4) != 0;
    }

    public Sprite(Image image) {
        this.image = image;
    }

    private Image image;
}
