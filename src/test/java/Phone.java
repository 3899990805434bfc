import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

/** Runs the MIDlet in MicroEmulator without a window, as org.microemu.app.Headless does, and works its keys. */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** The MIDlet started last in this JVM: a new start ends it, so that it paints no more. */
    private static Phone lastStarted;

    final MIDlet midlet;
    final MainCanvas canvas;

    private Phone(MIDlet midlet, MainCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Starts the MIDlet; its records stay from the last start only when keepRecords is set. */
    static Phone start(boolean keepRecords) throws Exception {
        if (lastStarted != null && MIDletBridge.getMIDletContext(lastStarted.midlet) != null) {
            lastStarted.canvas.exitTo(3);
        }
        if (!keepRecords) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "--rms", "file", "--propertiesjad", "target/game.jad", "GameMIDlet"});
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Object current = null;
        for (int i = 0; current == null && i < 500; i++) {
            Thread.sleep(10);
            current = Display.getDisplay(midlet).getCurrent();
        }
        lastStarted = new Phone(midlet, (MainCanvas) current);
        return lastStarted;
    }

    /** Starts and goes through the language list (English) and the sound question to the main menu. */
    static Phone toMainMenu(boolean sound) throws Exception {
        Phone phone = start(false);
        phone.waitFor(3);
        phone.press(Canvas.FIRE);
        phone.waitFor(4);
        phone.pressKey(sound ? LEFT_SOFT : RIGHT_SOFT);
        phone.waitFor(5);
        phone.press(Canvas.FIRE);
        phone.waitFor(6);
        return phone;
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    /** A game action key (Canvas.UP, FIRE, ...). */
    void press(int gameAction) throws InterruptedException {
        pressKey(canvas.getKeyCode(gameAction));
    }

    /** A short press: held for three frames, then a frame to show what it did. */
    void pressKey(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(3 * canvas.frameDelay);
        canvas.keyReleased(keyCode);
        Thread.sleep(3 * canvas.frameDelay);
    }

    /** Holds a game action key for the given time. */
    void hold(int gameAction, int millis) throws InterruptedException {
        int keyCode = canvas.getKeyCode(gameAction);
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(3 * canvas.frameDelay);
    }

    /** From the main menu: Play, through the level intro and the tutorial or the intro alone, to play. */
    void play() throws InterruptedException {
        canvas.menuSel = 0;
        press(Canvas.FIRE);
        waitFor(14);
        while (canvas.world.screenState == 14) {
            Thread.sleep(50);
        }
        if (canvas.world.screenState == 26) {
            press(Canvas.FIRE);
        }
        waitFor(16);
    }

    /** From the main menu: level select (with the levels up to it unlocked), to play level n. */
    void playLevel(int n, int duelMode) throws InterruptedException {
        canvas.maxLevel = (byte) n;
        canvas.menuSel = 0;
        press(Canvas.FIRE);
        waitFor(21);
        canvas.menuSel = 2;
        press(Canvas.FIRE);
        waitFor(13);
        canvas.menuSel = n;
        press(Canvas.FIRE);
        if (n == 4) {
            waitFor(23);
            canvas.menuSel = duelMode;
            press(Canvas.FIRE);
        }
        if (canvas.world.screenState == 20) {
            pressKey(LEFT_SOFT);
        }
        waitFor(14);
        waitFor(16);
    }

    /** From play: pause, quit and yes, to the main menu. */
    void quitToMainMenu() throws InterruptedException {
        pressKey(RIGHT_SOFT);
        waitFor(18);
        canvas.menuSel = 3;
        press(Canvas.FIRE);
        pressKey(LEFT_SOFT);
        waitFor(6);
    }

    /** From play: quit to the main menu, then Play continues the saved level. */
    void quitAndContinue() throws InterruptedException {
        quitToMainMenu();
        press(Canvas.FIRE);
        waitFor(21);
        press(Canvas.FIRE);
        waitFor(14);
        waitFor(16);
    }

    /** A state of the game that a test waits for. */
    interface Condition {
        boolean holds();
    }

    /** Waits up to 10 s for the condition. */
    static void waitUntil(Condition condition) throws InterruptedException {
        for (int i = 0; !condition.holds() && i < 200; i++) {
            Thread.sleep(50);
        }
    }

    /** Waits up to 20 s for the screen state. */
    void waitFor(int screenState) throws InterruptedException {
        for (int i = 0; canvas.world.screenState != screenState && i < 400; i++) {
            Thread.sleep(50);
        }
        if (canvas.world.screenState != screenState) {
            throw new AssertionError("screen " + canvas.world.screenState + ", not " + screenState);
        }
        Thread.sleep(3 * canvas.frameDelay);
    }

    /**
     * The screen's 240x320 pixels (0xRRGGBB, row by row), once two reads in a row agree: the host
     * paints into the image that is read, and a read during a paint is torn.
     */
    int[] screen() throws InterruptedException {
        int[] last = null;
        for (int i = 0; i < 100; i++) {
            MutableImage image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
            if (image.getWidth() == 240 && image.getHeight() == 320) {
                int[] rgb = new int[240 * 320];
                image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
                for (int p = 0; p < rgb.length; p++) {
                    rgb[p] &= 0xFFFFFF;
                }
                if (java.util.Arrays.equals(rgb, last)) {
                    return rgb;
                }
                last = rgb;
            }
            // half a frame and a little, so that the reads do not keep meeting the paint
            Thread.sleep(canvas.frameDelay / 2 + 7);
        }
        throw new AssertionError("the screen does not hold still");
    }
}
