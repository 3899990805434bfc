/**
 * Holds constant lookup tables as interface fields, which are implicitly public, static and final
 * and are built once by the static init methods when the interface is initialised. Each field
 * refers to a single array shared by every class that implements or names the interface. The final
 * modifier fixes only the reference, so writing to an element changes it for all users.
 */
public interface GameTables {
    int[] keyCodes = new int[]{63, 143, -1, 136, -1};

    /**
     * Six rows of differing lengths; the last two rows hold the same values but are separate
     * arrays.
     */
    int[][] keyRanges = initKeyRanges();

    int[] colors = initColors();

    int[][] tileFrames = initTileFrames();

    int[][] tileSizes = initTileSizes();

    int[] tileDelays = initTileDelays();

    static int[][] initKeyRanges() {
        return new int[][]{
            new int[]{0, 2, 3, 4, 6, 23, 43, 88, 89, 90, 93, 95, 96, 115, 116, 129, 134, 161, 162},
            new int[]{106, 2, 3, 4, 6, 17, 41, 53, 54, 55, 97, 112, 115, 117, 118, 143, 144, 145, 146, 147, 148, 155},
            new int[]{0, 1, 2, 3, 4, 7, 73, 74, 75, 82, 83, 84, 91, 92, 93, 154, 209},
            new int[]{4, 0, 1, 2, 3, 5, 11, 39, 40, 41, 44, 47, 48, 110, 111},
            new int[]{49, 42, 43, 45, 46, 47, 48, 52, 57, 62},
            new int[]{49, 42, 43, 45, 46, 47, 48, 52, 57, 62},
        };
    }

    static int[] initColors() {
        return new int[]{0xFF0000, 0xFFFFFF, 0x00FF00, 0x66CC, 0};
    }

    static int[][] initTileFrames() {
        int[] r0 = new int[]{0};
        int[] r1 = new int[]{0, 7, 8, 9, 10, 11, 12, 13};
        int[] r2 = new int[]{3, 4, 3};
        int[] r3 = new int[]{2, 14, 15};
        int[] r4 = new int[]{15};
        int[] r5 = new int[]{4, 4, 2};
        int[] r6 = new int[]{2, 14, 15, 18};
        int[] r7 = new int[]{19, 19, 0};
        int[] r8 = new int[]{0, 1, 0, 2, 19, 19, 20, 20};
        int[] r9 = new int[]{0, 22, 22, 23, 23};
        int[] r10 = new int[]{0, 5, 0, 5, 24, 24, 25, 25};
        int[] r11 = new int[]{0, 5, 0, 5};
        int[] r12 = new int[]{0, 5, 0, 5, 6, 24, 25, 26, 26, 26, 26};
        return new int[][]{r0, r1, r2, r3, r4, r5, r6, r7, r8, r9, r10, r11, r12};
    }

    static int[][] initTileSizes() {
        // Only row 1 has explicit values; the other rows are created with new int[n], so they are
        // all zeros with length n.
        return new int[][]{
            new int[1],
            new int[]{0, 1, 3, 4, 0, 4, 1, 1},
            new int[3],
            new int[3],
            new int[3],
            new int[3],
            new int[4],
            new int[3],
            new int[8],
            new int[5],
            new int[8],
            new int[4],
            new int[11],
        };
    }

    static int[] initTileDelays() {
        return new int[]{0, 0, 0, 0, 0, 400, 15, 10, 5, 3, 1, 1};
    }
}
