/*
 * Checks the canvas's lower layers directly on a started MIDlet rather than through its screens:
 * how key codes map to the canvas's own key numbers and how a held key repeats, the static record
 * write and read helpers, and loading resources by number. The buffers and positions are static
 * fields of BaseCanvas, so each test sets writeBuffer, writePos and readPos itself before a pass.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The rules under the jobs: key numbers and repeat, records, resources. */
public class RulesTest {

    @Test
    public void keysMapToTheirNumbersAndAHeldKeyRepeats() throws Exception {
        Phone phone = Phone.start(false);
        MainCanvas canvas = phone.canvas;
        // Digits 0 and 9 map to 16 and 25, star to 3, pound to 10, and the soft keys to 27 and 29.
        // The UP key maps to the Canvas.UP value itself, while FIRE maps to 8.
        assertEquals(16, canvas.keyNumber(Canvas.KEY_NUM0));
        assertEquals(25, canvas.keyNumber(Canvas.KEY_NUM9));
        assertEquals(3, canvas.keyNumber(Canvas.KEY_STAR));
        assertEquals(10, canvas.keyNumber(Canvas.KEY_POUND));
        assertEquals(27, canvas.keyNumber(Phone.LEFT_SOFT));
        assertEquals(29, canvas.keyNumber(Phone.RIGHT_SOFT));
        assertEquals(Canvas.UP, canvas.keyNumber(canvas.getKeyCode(Canvas.UP)));
        assertEquals(8, canvas.keyNumber(canvas.getKeyCode(Canvas.FIRE)));
        phone.waitFor(3);
        // held for twelve frames: one press, then a press a frame from the fifth
        phone.hold(Canvas.DOWN, 12 * canvas.frameDelay);
        // Sleeps and frames do not line up exactly, so only row 3 or more is required, not an
        // exact count.
        assertTrue(canvas.row >= 3);
    }

    @Test
    public void recordsReadBackWhatWasWritten() throws Exception {
        Phone.start(false);
        // start(false) wiped the records, so slot 1 does not exist yet and reads as null.
        assertNull(BaseCanvas.readRecord(1));
        BaseCanvas.writeBuffer = new byte[16];
        BaseCanvas.writePos = 0;
        BaseCanvas.writeInt(-123456);
        BaseCanvas.writeShort(-2);
        BaseCanvas.writeByte(200);
        BaseCanvas.writeRecord(1, BaseCanvas.writeBuffer);
        BaseCanvas.recordData = BaseCanvas.readRecord(1);
        // An int, a short and a byte take 4 + 2 + 1 = 7 bytes. The record holds only those,
        // although the whole 16-byte buffer was passed.
        assertEquals(7, BaseCanvas.recordData.length);
        BaseCanvas.readPos = 0;
        assertEquals(-123456, BaseCanvas.readInt());
        assertEquals(-2, BaseCanvas.readShort());
        // 200 does not fit a signed byte, so it comes back as (byte) 200, which is -56.
        assertEquals((byte) 200, BaseCanvas.readByte());
    }

    @Test
    public void resourcesAreReadByPackAndEntry() throws Exception {
        Phone phone = Phone.start(false);
        MainCanvas canvas = phone.canvas;
        byte[] sound = canvas.readSound(20483);
        // Reading this sound sets its soundTypes entry to 0, and its data starts with the standard
        // MIDI header MThd.
        assertEquals(0, canvas.soundTypes[3]);
        assertArrayEquals("MThd".getBytes(), new byte[]{sound[0], sound[1], sound[2], sound[3]});
        canvas.loadLanguage(6148);
        assertEquals("ESPAÑOL", canvas.loadString(90));
        // An index past the language's strings gives the empty string rather than an exception.
        assertEquals("", canvas.loadString(500));
        Sprite[] font = canvas.loadSprites(5121);
        assertEquals(224, font.length);
        try {
            // Asking loadBytes for a number with no resource must throw IllegalArgumentException.
            canvas.loadBytes(1023);
            throw new AssertionError("read a resource that is not there");
        } catch (IllegalArgumentException expected) {
            // a missing resource is named
        }
    }
}
