import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Sheet data comes from load(). Every part lookup goes through the static parts array, which is
 * shared by all sheets, so setParts must be called before any drawing.
 */
public final class SpriteSheet {

    /**
     * getGroupFrame returns these shared buffers, so its result is overwritten by the next call
     * for the same group.
     */
    private static short[] tmpFrameA = new short[4];
    private static short[] tmpFrameB = new short[4];

    private short[] currentIndex;

    private short[] defaultIndex;

    /** Global sprite part array shared across all sheets. */
    private static SpritePart[] parts;

    public short partCount;

    private short[] partIds;
    private short[][] altIdsBase;
    private short[][] altIds;

    private short frameCount;
    private int[] framePacked;

    private short cellCount;
    private byte[] cellMapA;
    private byte[] cellFrameCount;
    private short[] cellStart;

    private short drawCount;
    private int[] drawOps;

    public short rowCount;
    private byte[] spriteMapIdx;
    public byte[] rowLengths;
    public short[] rowStart;

    private short cellDataCount;
    public short[] cellData;

    private short groupACount;
    private short groupBCount;
    private short[] groupA;
    private short[] groupB;

    private short typeCount;
    private byte[] typeData;

    /** Set the global part array. */
    public static final void setParts(SpritePart[] pts) {
        parts = pts;
    }

    /** Get the global parts array. */
    public static final SpritePart[] getParts() {
        return parts;
    }

    /** Draw a frame from this sheet at the given position. */
    public final void drawFrame(Graphics g, int animId, short[] playState, int x, int y, boolean flip, short[] overrides) {
        int index = playState[0];
        drawParts(g, animId, index, x, y, flip, overrides);
    }

    /** Draw animation parts with optional attachment overrides. */
    public final void drawParts(Graphics g, int animId, int index, int x, int y, boolean flip, short[] overrides) {
        // Use default index if no overrides provided
        short[] attachments = overrides == null ? defaultIndex : overrides;

        for (int i = 0; i < partCount; i++) {
            // An attachment entry keeps the slot in its high byte and the component in its low
            // byte. For example, 0x0203 selects altIds[i][1] with component 3, while slot 0 keeps
            // partIds[i].
            int slot = (attachments[i] >> 8) & 0xFF;
            int compIdx = attachments[i] & 0xFF;

            // slot-1 indexes into altIds, currentIndex = actual part index
            currentIndex[i] = slot == 0 ? partIds[i] : altIds[i][slot - 1];

            // findPart uses currentIndex for part lookup
            SpritePart part = parts[currentIndex[i]];
            SpritePart basePart = parts[partIds[i]];
            part.deriveFrom(basePart, compIdx);
        }

        // The loop above must run first, because drawCell resolves parts through currentIndex.
        drawCell(g, animId, index, x, y, flip);
    }

    /** Draw using the default indices. */
    public final void drawSprite(Graphics g, int animId, int index, int x, int y, boolean flip) {
        drawParts(g, animId, index, x, y, flip, defaultIndex);
    }

    /** Draw a cell (collection of sprite frames) with flip handling. */
    public final void drawCell(Graphics g, int animId, int index, int x, int y, boolean flip) {
        // cellData holds two shorts per frame of a row, starting at rowStart[animId]. The even
        // short packs the cell index in bits 0-9 and the duration in bits 10-14; the odd short is
        // the attribute word.
        int packed = cellData[rowStart[animId] + (index << 1)];
        int cellIndex = packed & 1023;
        int count = cellFrameCount[cellIndex];
        int dataStart = cellStart[cellIndex];

        for (int i = 0; i < count; i++) {
            // A draw op packs the flip mode in bits 28-30, the frame reference in bits 18-27, dx
            // in bits 9-17 and dy in bits 0-8.
            int ref = drawOps[dataStart + i];
            int spriteRef = (ref >> 18) & 1023;
            int dx = (ref >> 9) & 511;
            int dy = ref & 511;
            int flipMode = (ref >> 28) & 7;

            // Sign-extend 9-bit values
            if ((dx & 256) != 0) {
                // The range is -256..255. For example, 0x1F0 (496) has bit 256 set and becomes 496
                // | -512 = -16.
                dx |= -512;
            }
            if ((dy & 256) != 0) {
                dy |= -512;
            }

            // Unpack sprite part and sub-frame
            int partRef = framePacked[spriteRef];
            // The high 16 bits name the part id that findPart searches for; the low 16 bits are
            // the sub-frame within that part.
            int partIdx = (partRef >> 16) & 65535;
            int subFrame = partRef & 65535;

            // Find the sprite part
            SpritePart targetPart = findPart(partIdx);

            // Handle horizontal flip
            if (flip) {
                // Modes 6 and 7 are not listed, so they pass through unchanged.
                switch (flipMode) {
                case 0:
                    flipMode = 4;
                    break;
                case 4:
                    flipMode = 0;
                    break;
                case 2:
                    flipMode = 5;
                    break;
                case 5:
                    flipMode = 2;
                    break;
                case 1:
                    flipMode = 6;
                    break;
                case 3:
                    flipMode = 7;
                    break;
                }
                if (flipMode == 6 || flipMode == 7) {
                    // Mirroring keeps the frame's far edge where its near edge was. For example,
                    // dx 5 with width 10 becomes -15; after remapping, modes 6 and 7 use the frame
                    // height instead.
                    dx = -dx - targetPart.getFrameHeight(subFrame);
                } else {
                    dx = -dx - targetPart.getFrameWidth(subFrame);
                }
            }

            targetPart.draw(g, subFrame, x + dx, y + dy, Graphics.TOP | Graphics.LEFT, flipMode);
        }
    }

    /** Find the current sprite part for a given index. */
    private SpritePart findPart(int partIdx) {
        // partIdx must be one of partIds; otherwise i reaches partCount and currentIndex[i] throws
        // ArrayIndexOutOfBoundsException.
        int i = 0;
        while (i < partCount) {
            if (partIds[i] == partIdx) {
                break;
            }
            i++;
        }
        return parts[currentIndex[i]];
    }

    /** Copy default indices to a new array. */
    public final short[] copyDefaultIndices() {
        // A lazily created default is all zeros, which means slot 0 and component 0 for every
        // part. Callers get a copy so their edits leave the defaults unchanged.
        if (defaultIndex == null) {
            defaultIndex = new short[partCount];
        }
        short[] copy = new short[partCount];
        System.arraycopy(defaultIndex, 0, copy, 0, partCount);
        return copy;
    }

    /** Get sprite component frame from a group (1=A, 2=B). */
    public final short[] getGroupFrame(byte group, int animId, int index) {
        int packed = cellData[rowStart[animId] + (index << 1)];
        int cellIndex = packed & 1023;
        int offset = 0;

        switch (group) {
        case 1:
            // cellMapA keeps two unsigned bytes per cell, one indexing groupA and one indexing
            // groupB. Each group entry is four shorts, so index 3 gives offset 12.
            offset = (cellMapA[cellIndex << 1] & 255) << 2;
            System.arraycopy(groupA, offset, tmpFrameB, 0, 4);
            return tmpFrameB;
        case 2:
            offset = (cellMapA[(cellIndex << 1) + 1] & 255) << 2;
            System.arraycopy(groupB, offset, tmpFrameA, 0, 4);
            return tmpFrameA;
        }
        return null;
    }

    /** Check if a row has attachment overlays. */
    public final boolean hasOverlay(int animId, int index) {
        // Any nonzero attribute word counts as an overlay.
        short packed = cellData[rowStart[animId] + ((index << 1) + 1)];
        if (packed != 0) {
            return true;
        }
        return false;
    }

    /** Get low nibble (bits 0-3) of attachment packed value. */
    public final int getAttrLow(int animId, int index) {
        short packed = cellData[rowStart[animId] + ((index << 1) + 1)];
        return packed & 15;
    }

    /** Get bits 4-7 of attachment packed value. */
    public final int getAttrMid(int animId, int index) {
        short packed = cellData[rowStart[animId] + ((index << 1) + 1)];
        return (packed & 240) >> 4;
    }

    /** Get bits 8-11 of attachment packed value. */
    public final int getAttrHigh(int animId, int index) {
        short packed = cellData[rowStart[animId] + ((index << 1) + 1)];
        return (packed & 3840) >> 8;
    }

    /** Get top nibble (bits 12-15) of attachment packed value. */
    public final int getAttrTop(int animId, int index) {
        short packed = cellData[rowStart[animId] + ((index << 1) + 1)];
        return (packed & 61440) >> 12;
    }

    /** Get animation length by anim ID. */
    public final int getRowLength(int animId) {
        return rowLengths[animId];
    }

    /** Get cell duration in ticks. */
    public final int getDuration(int animId, int index) {
        int packed = cellData[rowStart[animId] + (index << 1)];
        return (packed >> 10) & 31;
    }

    /** Advance animation playback state by one tick. */
    public final void advanceCursor(short animId, short[] playState) {
        // playState[0] is the frame within the row and playState[1] is the tick within that frame.
        // Because the tick is incremented before the test, a duration of 0 still lasts one tick.
        playState[1]++;
        if (playState[1] < ((cellData[rowStart[animId] + (playState[0] << 1)] >> 10) & 31)) {
            return;
        }

        playState[1] = 0;
        playState[0]++;
        if (playState[0] < rowLengths[animId]) {
            return;
        }

        // Past the last frame the row loops back to frame 0.
        playState[0] = 0;
    }

    /** Deserialize a SpriteSheet from a stream. */
    public static final SpriteSheet load(DataInputStream in) throws Exception {
        SpriteSheet sheet = new SpriteSheet();

        // 1. Part slot table
        sheet.partCount = in.readShort();
        sheet.partIds = new short[sheet.partCount];
        sheet.currentIndex = new short[sheet.partCount];
        sheet.altIdsBase = new short[sheet.partCount][];
        sheet.altIds = new short[sheet.partCount][];

        for (int i = 0; i < sheet.partCount; i++) {
            sheet.partIds[i] = in.readShort();
            // Each part starts out drawn as its base id until drawParts picks an alternative.
            sheet.currentIndex[i] = sheet.partIds[i];
        }

        // 2. Alt-base sprite lists
        for (int i = 0; i < sheet.partCount; i++) {
            short n = in.readShort();
            sheet.altIdsBase[i] = new short[n];
            for (int j = 0; j < n; j++) {
                sheet.altIdsBase[i][j] = in.readShort();
            }
        }

        // 3. Per-part attachment slots
        for (int i = 0; i < sheet.partCount; i++) {
            // This count is a signed byte, so the stream cannot describe more than 127
            // alternatives per part.
            byte n = in.readByte();
            sheet.altIds[i] = new short[n];
            for (int j = 0; j < n; j++) {
                sheet.altIds[i][j] = in.readShort();
            }
        }

        // 4. Shared frame headers (packed ints)
        sheet.frameCount = in.readShort();
        sheet.framePacked = new int[sheet.frameCount];
        for (int i = 0; i < sheet.frameCount; i++) {
            sheet.framePacked[i] = in.readInt();
        }

        // 5. Cell records
        sheet.cellCount = in.readShort();
        sheet.cellMapA = new byte[sheet.cellCount << 1];
        in.readFully(sheet.cellMapA);
        sheet.cellFrameCount = new byte[sheet.cellCount];
        in.readFully(sheet.cellFrameCount);
        // There are count + 1 offsets, so entry i + 1 bounds the data of entry i. The same holds
        // for rowStart.
        sheet.cellStart = new short[sheet.cellCount + 1];
        for (int i = 0; i < sheet.cellStart.length; i++) {
            sheet.cellStart[i] = in.readShort();
        }

        // 6. Compact draw program (packed ints)
        sheet.drawCount = in.readShort();
        sheet.drawOps = new int[sheet.drawCount];
        for (int i = 0; i < sheet.drawCount; i++) {
            sheet.drawOps[i] = in.readInt();
        }

        // 7. Animation records
        sheet.rowCount = in.readShort();
        sheet.spriteMapIdx = new byte[sheet.rowCount];
        in.readFully(sheet.spriteMapIdx);
        sheet.rowLengths = new byte[sheet.rowCount];
        in.readFully(sheet.rowLengths);
        sheet.rowStart = new short[sheet.rowCount + 1];
        for (int i = 0; i < sheet.rowStart.length; i++) {
            sheet.rowStart[i] = in.readShort();
        }

        // 8. Cell metadata
        sheet.cellDataCount = in.readShort();
        // cellDataCount counts frame pairs, so the array holds twice as many shorts.
        sheet.cellData = new short[sheet.cellDataCount << 1];
        for (int i = 0; i < sheet.cellData.length; i++) {
            sheet.cellData[i] = in.readShort();
        }

        // 9. Frame transform groups
        sheet.groupACount = in.readShort();
        sheet.groupBCount = in.readShort();
        sheet.groupA = new short[sheet.groupACount << 2];
        sheet.groupB = new short[sheet.groupBCount << 2];
        for (int i = 0; i < sheet.groupA.length; i++) {
            sheet.groupA[i] = in.readShort();
        }
        for (int i = 0; i < sheet.groupB.length; i++) {
            sheet.groupB[i] = in.readShort();
        }

        // 10. Sprite type records
        sheet.typeCount = in.readShort();
        // Each type record is five bytes; getTypeAt reads byte 0.
        sheet.typeData = new byte[sheet.typeCount * 5];
        in.readFully(sheet.typeData);

        // 11. Ensure the default indices exist
        sheet.copyDefaultIndices();

        return sheet;
    }

    /** Mark part IDs used by this sheet into a bit array. */
    public final void markUsed(long[] used) {
        int i = 0;
        while (i < partIds.length) {
            // used is a bitset of 64-bit words, so id 70 sets bit 6 of word 1. altIdsBase is not
            // marked.
            used[partIds[i] / 64] |= 1L << (partIds[i] % 64);
            int j = 0;
            while (j < altIds[i].length) {
                used[altIds[i][j] / 64] |= 1L << (altIds[i][j] % 64);
                j++;
            }
            i++;
        }
    }

    /** Null out asset arrays to free memory. */
    public final void release() {
        framePacked = null;
        cellMapA = null;
        cellFrameCount = null;
        drawOps = null;
        spriteMapIdx = null;
        rowLengths = null;
        cellData = null;
        groupA = null;
        groupB = null;
        typeData = null;
    }

    /** Get the type byte for a specific index via lookup table. */
    public final int getTypeAt(int index) {
        return typeData[spriteMapIdx[index] * 5];
    }

    /** Get total animation duration across all cells. */
    public final int getTotalDuration(int animId) {
        int total = 0;
        for (int i = 0; i < rowLengths[animId]; i++) {
            total += (cellData[rowStart[animId] + (i << 1)] >> 10) & 31;
        }
        return total;
    }

    /** Get elapsed time up to current position in a row. */
    public final int getElapsedTime(int animId, short[] playState) {
        // This counts completed frames plus ticks in the current one. With durations 3 and 4 and
        // playState {1, 2}, the result is 3 + 2 = 5.
        int elapsed = 0;
        for (int i = 0; i < playState[0]; i++) {
            elapsed += (cellData[rowStart[animId] + (i << 1)] >> 10) & 31;
        }
        return elapsed + playState[1];
    }
}
