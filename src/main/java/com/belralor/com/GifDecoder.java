/*
 * read copies the whole stream into data, and decode walks its blocks with the shared cursor pos,
 * which u8, u16 and every helper advance. A graphics control extension sets the delay, transparent
 * index and disposal for the next image. Each image descriptor is LZW-decoded and drawn onto one
 * canvas that lives across frames, and a copy of the canvas is stored as that frame's bitmap. The
 * getters only give results after read; an index past getFrameCount throws from the list.
 */
package com.belralor.com;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) into full-size frames with their delays and the loop count, for the
 * instruction animation. Frames are composed over the previous frame as the disposal method says.
 */
public class GifDecoder {
    /**
     * GIF codes are at most 12 bits wide, so the LZW table never holds more than 4096 entries.
     */
    private static final int MAX_STACK = 4096;

    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();
    private int loopCount = 1;

    private byte[] data;
    private int pos;

    /** Reads the whole stream; a stream that is not a GIF leaves no frames. */
    public void read(InputStream in) {
        frames.clear();
        delays.clear();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
            pos = 0;
            decode();
        } catch (IOException | RuntimeException e) {
            DebugLogger.error("GifDecoder", "GIF not readable: " + e);
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** Times to play the animation again after the first pass; 0 means forever. */
    public int getLoopCount() {
        return loopCount;
    }

    public Bitmap getFrame(int index) {
        return frames.get(index);
    }

    /** Delay of the frame in milliseconds. */
    public int getDelay(int index) {
        return delays.get(index);
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        // Little-endian: the bytes 0x34, 0x12 give 0x1234, since Java evaluates the left u8()
        // first.
        return u8() | (u8() << 8);
    }

    private void decode() {
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return;
        }
        // Only "GIF" is checked; starting at 6 skips the signature and the version bytes.
        pos = 6;
        int width = u16();
        int height = u16();
        int flags = u8();
        int background = u8();
        // Pixel aspect ratio, ignored.
        u8();
        // The low three bits give the table size: flags ending in 2 give 2 << 2 = 8 RGB entries.
        int[] globalTable = (flags & 0x80) != 0 ? readColorTable(2 << (flags & 7)) : null;
        int[] canvas = new int[width * height];
        int delay = 100;
        int dispose = 0;
        int transparent = -1;
        loopCount = 1;
        while (pos < data.length) {
            int block = u8();
            if (block == 0x21) {
                int label = u8();
                if (label == 0xf9) {
                    u8();
                    int packed = u8();
                    // The field counts hundredths of a second; with the floor, 0 becomes 20 ms and
                    // 5 becomes 50 ms. The delay is not reset after an image, so it carries over
                    // to later frames.
                    delay = Math.max(u16() * 10, 20);
                    int index = u8();
                    transparent = (packed & 1) != 0 ? index : -1;
                    dispose = (packed >> 2) & 7;
                    u8();
                } else if (label == 0xff) {
                    int size = u8();
                    String app = new String(data, pos, size);
                    pos += size;
                    // After the identifier, pos sits on the sub-block length; a loop sub-block has
                    // length 3: an id byte, the loop count, then the terminator.
                    if (app.startsWith("NETSCAPE") && data[pos] == 3) {
                        pos++;
                        u8();
                        loopCount = u16();
                        u8();
                    } else {
                        skipBlocks();
                    }
                } else {
                    skipBlocks();
                }
            } else if (block == 0x2c) {
                int left = u16();
                int top = u16();
                int w = u16();
                int h = u16();
                int imageFlags = u8();
                // A local table replaces the global one for this image only; with neither, table
                // is null and the loop below draws nothing.
                int[] table = (imageFlags & 0x80) != 0 ? readColorTable(2 << (imageFlags & 7)) : globalTable;
                boolean interlaced = (imageFlags & 0x40) != 0;
                byte[] indices = decodePixels(w * h);
                // Snapshot taken before drawing, for disposal 3.
                int[] before = canvas.clone();
                for (int i = 0; i < w * h; i++) {
                    int row = interlaced ? interlacedRow(i / w, h) : i / w;
                    int x = left + i % w;
                    int y = top + row;
                    int index = indices[i] & 0xff;
                    // A transparent index leaves whatever the earlier frames put there; pixels
                    // outside the logical screen are dropped.
                    if (index != transparent && x < width && y < height && table != null && index < table.length) {
                        canvas[y * width + x] = table[index];
                    }
                }
                // The bitmap copies canvas, so the disposal below only affects the next frame.
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay);
                if (dispose == 2) {
                    // Fill is the background colour, or 0 when there is no global table or the
                    // background index is the transparent one.
                    int fill = globalTable != null && transparent != background && background < globalTable.length
                            ? globalTable[background] : 0;
                    for (int y = top; y < Math.min(top + h, height); y++) {
                        for (int x = left; x < Math.min(left + w, width); x++) {
                            canvas[y * width + x] = fill;
                        }
                    }
                } else if (dispose == 3) {
                    canvas = before;
                }
                // Transparency and disposal apply to a single image; the delay persists.
                transparent = -1;
                dispose = 0;
            } else {
                // Any other byte, including the trailer, ends decoding.
                break;
            }
        }
    }

    /**
     * Maps the row number in stored order, passed as pass, to its display row. For height 10 the
     * passes hold rows 0,8 / 4 / 2,6 / 1,3,5,7,9, so stored row 3 maps to row 2.
     */
    private static int interlacedRow(int pass, int height) {
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        for (int p = 0; p < 4; p++) {
            int rows = (height - starts[p] + steps[p] - 1) / steps[p];
            if (pass < rows) {
                return starts[p] + pass * steps[p];
            }
            pass -= rows;
        }
        return pass;
    }

    private int[] readColorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    private void skipBlocks() {
        int size;
        // A chain of sub-blocks ends at a zero length byte.
        while ((size = u8()) > 0) {
            pos += size;
        }
    }

    /** LZW-decodes the image data sub-blocks into pixel indices. */
    private byte[] decodePixels(int count) {
        int minCodeSize = u8();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        int size;
        // The sub-blocks are joined first so that a code can span a block boundary.
        while ((size = u8()) > 0) {
            packed.write(data, pos, size);
            pos += size;
        }
        byte[] bytes = packed.toByteArray();
        byte[] pixels = new byte[count];
        // With minCodeSize 8: clear is 256, end is 257, the first free code is 258, and codes
        // start 9 bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[MAX_STACK];
        byte[] suffix = new byte[MAX_STACK];
        byte[] stack = new byte[MAX_STACK + 1];
        int available = clear + 2;
        int codeSize = minCodeSize + 1;
        int oldCode = -1;
        int first = 0;
        int bits = 0;
        int datum = 0;
        int out = 0;
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int byteIndex = 0;
        while (out < count) {
            // Bits are taken least significant first; if the data runs out, the remaining pixels
            // stay index 0.
            while (bits < codeSize && byteIndex < bytes.length) {
                datum |= (bytes[byteIndex++] & 0xff) << bits;
                bits += 8;
            }
            if (bits < codeSize) {
                break;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // The first code after a clear is a single literal index and adds no entry.
            if (oldCode == -1) {
                pixels[out++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            int top = 0;
            int inCode = code;
            // A code not yet in the table is the previous string plus its own first index, so
            // first is pushed and oldCode is expanded.
            if (code >= available) {
                stack[top++] = (byte) first;
                code = oldCode;
            }
            // The prefix chain yields the string backwards; the stack reverses it when popped
            // below.
            while (code > clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;
            // Each new entry is oldCode's string plus first. The table stops growing at 4096
            // entries.
            if (available < MAX_STACK) {
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // The width grows when available reaches a power of two: at codeSize 9, available
                // 512 makes it 10. It never goes past 12 bits.
                if ((available & ((1 << codeSize) - 1)) == 0 && available < MAX_STACK) {
                    codeSize++;
                }
            }
            oldCode = inCode;
            while (top > 0 && out < count) {
                pixels[out++] = stack[--top];
            }
        }
        return pixels;
    }
}
