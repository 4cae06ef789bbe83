/*
 * Packs the alpha channel of an ARGB pixel array into a one-bit-per-pixel mask and tests two masks
 * for touching set bits. The constructor turns orientation into a start offset, a per-pixel step
 * and a per-row step for fillBits, which sets the width, height, stride and bits that overlaps
 * later reads from both masks. Rows are stored most significant bit first in 32-bit words and
 * padded with zero bits to a whole word. An orientation outside 0 to 7 leaves bits null.
 */
package app.cache;

public class BitMask {

    /**
     * Shared by all masks: each construction adds 240 and copies the result into that mask's
     * bitOffset.
     */
    static int seedBase = 0x7fff0000;
    int width;
    int height;
    int[] bits;
    private int stride;//round width up to closest integer that's evenly divisible by wordbits
    int wordBits = 32;

    int bitOffset;

    // orientation selects the order in which the pixels are read into the rows of the mask
    public BitMask(int[] pixels, int width, int height, int orientation) {
        seedBase += 240;
        bitOffset = seedBase;
        // Orientations 1 to 3 flip rows, columns or both. Orientations 4 to 7 swap width and
        // height and step by width along a mask row, so each mask row is a source column; for
        // example, 4 reads column i top to bottom into row i.
        switch (orientation) {
            case 0: {
                fillBits(pixels, width, height, 0, 1, width);
                break;
            }
            case 1: {
                fillBits(pixels, width, height, width * height - width, 1, -width);
                break;
            }
            case 2: {
                fillBits(pixels, width, height, width - 1, -1, width);
                break;
            }
            case 3: {
                fillBits(pixels, width, height, width * height - 1, -1, -width);
                break;
            }
            case 4: {
                fillBits(pixels, height, width, 0, width, 1);
                break;
            }
            case 5: {
                fillBits(pixels, height, width, width * height - width, -width, 1);
                break;
            }
            case 6: {
                fillBits(pixels, height, width, width - 1, width, -1);
                break;
            }
            case 7: {
                fillBits(pixels, height, width, width * height - 1, -width, -1);
                break;
            }
            default:
                break;
        }

    }

    public final void fillBits(int[] pixels, int width, int height, int offset, int xDir, int yDir) {
        this.width = width;
        this.height = height;
        // Width 40 gives (39 & -32) + 32 = 64, and width 32 gives 0 + 32 = 32.
        this.stride = ((width - 1) & -wordBits) + wordBits;
        bits = new int[(stride * height + wordBits - 1) / wordBits];
        int idx = 0;
        boolean extraBits = (width % wordBits) != 0;
        int shrift = wordBits - width % wordBits;
        for (int i = 0; i < height; i++) {
            int getIdx = offset + i * yDir;
            int curInt = 0;

            for (int ii = 0; ii < width; ii++) {

                // a pixel counts as set when its alpha is not zero
                curInt = ((curInt << 1) | ((pixels[getIdx] & 0xff000000) == 0 ? 0 : 1));
                getIdx += xDir;
                // curInt is not cleared after a word is stored, because 32 more shifts push its
                // old bits out.
                if (((ii + 1) % wordBits) == 0) {
                    bits[idx] = curInt;
                    idx++;
                }
            }
            if (extraBits) {
                // Width 40 leaves 8 new bits in the last word; shifting by 24 moves them to the
                // top and drops the stale bits, so the padding is zero.
                bits[idx] = curInt << shrift;
                idx++;
            }
        }
    }

    // tests whether set bits of both masks meet when other is placed at (offsetX, offsetY)
    public final boolean overlaps(BitMask other, int offsetX, int offsetY) {
        // A negative offsetY skips other's first -offsetY rows and compares from this mask's row
        // 0.
        int startY = Math.max(offsetY, 0);
        int otherStartY = 0;
        if (offsetY < 0) {
            otherStartY = -offsetY;
        }

        int w = Math.min(other.width + 0, width - offsetX);
        int h = Math.min(other.height - otherStartY, height - startY);
        if (w <= 0 || h <= 0) {
            return false;
        }

        // With offsetX 40, other's column 0 falls at bit 8, counted from the most significant bit,
        // of word 1 in this mask's row, and complement is 24.
        int bitsOffsetX = offsetX % wordBits;
        int complement = wordBits - bitsOffsetX;
        int rowLength1 = this.stride / wordBits;
        int rowLength2 = other.stride / wordBits;

        int row1 = (stride * startY + offsetX) / wordBits;
        int row2 = (other.stride * otherStartY + 0) / wordBits;

        for (int ii = 0; ii < h; ii++) {

            if (row1 >= bits.length) {
            }
            int aInt = bits[row1];
            int bInt = other.bits[row2];
            int i = 0;
            int getIndex2 = row2;
            int getIndex1 = row1;

            while (i < w) {
                // With offsetX 40, this compares this mask's columns 40 to 63 with other's columns
                // 0 to 23; the test below then compares other's columns 24 to 31 with this mask's
                // columns 64 to 71.
                if (((aInt << bitsOffsetX) & bInt) != 0) {
                    return true;
                }
                i += wordBits - bitsOffsetX;

                if (i < w) {
                    aInt = bits[++getIndex1];
                    // With a word-aligned offset the two words already lined up above; a shift by
                    // 32 would leave bInt unchanged and test it against the wrong word.
                    if (bitsOffsetX != 0 && ((bInt << complement) & aInt) != 0) {
                        return true;
                    }

                    i += bitsOffsetX;

                    if (i < w) {
                        bInt = other.bits[++getIndex2];
                    }
                }
            }

            row1 += rowLength1;
            row2 += rowLength2;

        }
        return false;
    }

}
