/*
 * Decodes a GIF from the assets into a libGDX Animation. loadGIFAnimation reads the screen
 * descriptor and then walks the blocks from one ByteBuffer, whose position readColors and
 * readBlocks advance as they read. A graphic control extension sets the delay, disposal and
 * transparency for the next image. Each image is LZW-decoded by decode, its rows are mapped
 * through the interlace passes, and it is drawn onto a shared canvas that is then snapshotted. The
 * snapshots are finally packed in a grid onto one texture.
 */
package com.ellaria.core;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Decodes every frame of an animated GIF in plain Java, since Pixmap reads only the first frame
 * and javax.imageio is missing on Android.
 */
public class GifDecoder {

    /** First row and row step of the four passes of an interlaced image. */
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    /**
     * Returns an animation of all frames as full-canvas regions of one new texture, which the
     * caller disposes. Every frame lasts as long as the first delay the file gives.
     */
    public static Animation loadGIFAnimation(Animation.PlayMode playMode, String path) {
        // GIF stores multi-byte fields least significant byte first, so getShort needs
        // little-endian order.
        ByteBuffer in = ByteBuffer.wrap(Gdx.files.internal(path).readBytes()).order(ByteOrder.LITTLE_ENDIAN);
        in.position(6); // skips the "GIF87a" or "GIF89a" signature
        int width = in.getShort() & 0xFFFF;
        int height = in.getShort() & 0xFFFF;
        int flags = in.get() & 0xFF;
        // Skips the background colour index and pixel aspect ratio bytes that follow the flags.
        in.position(13);
        // With no global table, a missing local table leaves every index at 0, which is
        // transparent in RGBA8888.
        int[] globalColors = (flags & 0x80) != 0 ? readColors(in, flags) : new int[256];
        int[] canvas = new int[width * height];
        ArrayList<int[]> frames = new ArrayList<>();
        // delay stays -1 until the first control extension; disposal and transparent are reset
        // after each image.
        int delay = -1, disposal = 0, transparent = -1;
        // Stops at the trailer byte or when the buffer runs out.
        for (int block; in.hasRemaining() && (block = in.get() & 0xFF) != 0x3B;) {
            if (block == 0x21) {
                if ((in.get() & 0xFF) == 0xF9) {
                    // graphic control extension: applies to the next image only
                    in.get();
                    int packed = in.get() & 0xFF;
                    // The delay is in hundredths of a second.
                    int frameDelay = in.getShort() & 0xFFFF;
                    if (delay < 0)
                        delay = frameDelay;
                    int index = in.get() & 0xFF;
                    disposal = (packed >> 2) & 7;
                    transparent = (packed & 1) != 0 ? index : -1;
                }
                // Skips any other extension's data, or the terminator left after the control
                // block's fields.
                readBlocks(in);
            } else if (block == 0x2C) {
                int left = in.getShort() & 0xFFFF;
                int top = in.getShort() & 0xFFFF;
                int w = in.getShort() & 0xFFFF;
                int h = in.getShort() & 0xFFFF;
                int packed = in.get() & 0xFF;
                int[] colors = (packed & 0x80) != 0 ? readColors(in, packed) : globalColors;
                int minCodeSize = in.get() & 0xFF;
                byte[] pixels = decode(readBlocks(in), minCodeSize, w * h);
                boolean interlaced = (packed & 0x40) != 0;
                int[] rows = new int[h];
                // rows maps decoded row r to canvas row y. For h = 10 interlaced this gives 0, 8,
                // 4, 2, 6, 1, 3, 5, 7, 9. Without interlacing, pass 0 fills every row and the loop
                // ends.
                for (int pass = 0, r = 0; r < h; pass++)
                    for (int y = interlaced ? PASS_START[pass] : 0; y < h; y += interlaced ? PASS_STEP[pass] : 1)
                        rows[r++] = y;
                // Disposal 3 restores the canvas as it was before this image is drawn, so it is
                // saved first.
                int[] previous = disposal == 3 ? canvas.clone() : null;
                for (int i = 0; i < w * h; i++) {
                    int x = left + i % w, y = top + rows[i / w], index = pixels[i] & 0xFF;
                    // Transparent pixels leave the earlier canvas showing, and pixels outside the
                    // canvas are dropped.
                    if (index != transparent && x < width && y < height)
                        canvas[y * width + x] = colors[index];
                }
                // Cloned so that later images do not change the stored frame.
                frames.add(canvas.clone());
                // Disposal 2 clears the image's area, clipped to the canvas, to transparent.
                if (disposal == 2) {
                    for (int y = top; y < Math.min(top + h, height); y++)
                        Arrays.fill(canvas, y * width + Math.min(left, width), y * width + Math.min(left + w, width), 0);
                } else if (disposal == 3) {
                    canvas = previous;
                }
                disposal = 0;
                transparent = -1;
            } else {
                // An unknown block ends decoding, keeping the frames read so far.
                break;
            }
        }

        // Frames are laid out in a grid on one pixmap so that they share one texture.
        int columns = (int)Math.ceil(Math.sqrt(frames.size()));
        // Rounds up: 5 frames give 3 columns and 2 rows.
        int rowCount = (frames.size() + columns - 1) / columns;
        Pixmap pixmap = new Pixmap(width * columns, height * rowCount, Pixmap.Format.RGBA8888);
        for (int f = 0; f < frames.size(); f++)
            for (int i = 0; i < width * height; i++)
                pixmap.drawPixel(f % columns * width + i % width, f / columns * height + i / width, frames.get(f)[i]);
        Texture texture = new Texture(pixmap);
        texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
        pixmap.dispose();
        TextureRegion[] regions = new TextureRegion[frames.size()];
        for (int f = 0; f < regions.length; f++)
            regions[f] = new TextureRegion(texture, f % columns * width, f / columns * height, width, height);
        // Converts hundredths to seconds; a missing or zero delay gives 0.1 seconds.
        Animation animation = new Animation(delay > 0 ? delay / 100f : 0.1f, regions);
        animation.setPlayMode(playMode);
        return animation;
    }

    /** Reads a colour table as RGBA8888 values, padded to 256 entries. */
    private static int[] readColors(ByteBuffer in, int flags) {
        int[] colors = new int[256];
        // The low three bits give the table size: 7 means 2 << 7 = 256 entries of three RGB bytes,
        // each packed with alpha 0xFF.
        for (int i = 0; i < 2 << (flags & 7); i++)
            colors[i] = (in.get() & 0xFF) << 24 | (in.get() & 0xFF) << 16 | (in.get() & 0xFF) << 8 | 0xFF;
        return colors;
    }

    /** Joins data sub-blocks up to the empty one that ends them. */
    private static byte[] readBlocks(ByteBuffer in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each sub-block starts with its length byte; a length of 0 ends the chain.
        for (int size; (size = in.get() & 0xFF) != 0; in.position(in.position() + size))
            out.write(in.array(), in.position(), size);
        return out.toByteArray();
    }

    /** LZW-decodes the colour indices of an image; missing data leaves index 0. */
    private static byte[] decode(byte[] data, int minCodeSize, int count) {
        byte[] pixels = new byte[count];
        // The end code is clear + 1 and the first free code is clear + 2. For minCodeSize 8 these
        // are 256, 257 and 258, read with 9 bits.
        int clear = 1 << minCodeSize;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte)i;
        int codeSize = minCodeSize + 1, next = clear + 2, old = -1, first = 0;
        int bits = 0, buffer = 0, pos = 0, out = 0;
        while (out < count) {
            // Codes are packed least significant bit first.
            while (bits < codeSize && pos < data.length) {
                buffer |= (data[pos++] & 0xFF) << bits;
                bits += 8;
            }
            // When the data runs out, the remaining pixels stay at index 0.
            if (bits < codeSize)
                break;
            int code = buffer & ((1 << codeSize) - 1);
            buffer >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == clear + 1)
                break;
            // The first code after a clear is a plain index and adds no table entry.
            if (old == -1) {
                pixels[out++] = (byte)code;
                old = first = code;
                continue;
            }
            int current = code, top = 0;
            if (code >= next) {
                // the code being defined: the previous string plus its own first index
                stack[top++] = (byte)first;
                code = old;
            }
            // Follows the prefix chain, pushing suffixes until a root index is reached.
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xFF;
            stack[top++] = (byte)first;
            // Once 4096 codes are defined the table stops growing and stays at 12 bits until a
            // clear.
            if (next < 4096) {
                prefix[next] = (short)old;
                suffix[next] = (byte)first;
                // The code width grows when next reaches 2^codeSize, for example from 9 to 10 bits
                // at 512.
                if (++next == 1 << codeSize && codeSize < 12)
                    codeSize++;
            }
            old = current;
            // Popping the stack restores the string's order, and output stops at count pixels.
            while (top > 0 && out < count)
                pixels[out++] = stack[--top];
        }
        return pixels;
    }
}
