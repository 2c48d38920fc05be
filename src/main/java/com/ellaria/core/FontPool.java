package com.ellaria.core;

import java.util.ArrayList;
import java.util.Arrays;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator.FreeTypeFontParameter;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.IntMap;

/**
 * Generates the bold (style 0) and light (any other style) fonts at any pixel size on first
 * request and keeps one font per style and size until shrinkPool() or dispose() releases it.
 */
public class FontPool {

    /** Font files in the assets folder, indexed by style. */
    private static final String[] FILES = {"fonts/DejaVuSans-Bold.ttf", "fonts/DejaVuSans.ttf"};

    /** Size at which init() measures the advances behind getEstimatedTextWidth. */
    private static final int REFERENCE_SIZE = 100;

    /** Printable ASCII and Latin-1; the generator adds the space on its own. */
    private static final String CHARS;

    static {
        StringBuilder chars = new StringBuilder();
        for (char c = '!'; c < 256; c++)
            if (printable(c))
                chars.append(c);
        CHARS = chars.toString();
    }

    @SuppressWarnings("unchecked")
    private static final IntMap<BitmapFont>[] pools = new IntMap[] {new IntMap<BitmapFont>(), new IntMap<BitmapFont>()};

    private static FreeTypeFontGenerator[] generators = null;

    /** Advance of each character per pixel of font size, by style; 0 where no glyph is drawn. */
    private static float[][] advances = null;

    private static boolean printable(char c) {
        return (c >= ' ' && c < 127) || c >= 160;
    }

    private static int index(int style) {
        return style == 0 ? 0 : 1;
    }

    /**
     * Opens the font files and measures every character once, so estimates need no font.
     * Does nothing while the sources are open.
     */
    public static void init() {
        if (generators != null)
            return;
        generators = new FreeTypeFontGenerator[FILES.length];
        advances = new float[FILES.length][256];
        for (int style = 0; style < FILES.length; style++) {
            generators[style] = new FreeTypeFontGenerator(Gdx.files.internal(FILES[style]));
            for (char c = ' '; c < 256; c++) {
                FreeTypeFontGenerator.GlyphAndBitmap glyph = printable(c) ?
                        generators[style].generateGlyphAndBitmap(c, REFERENCE_SIZE, false) : null;
                if (glyph != null)
                    advances[style][c] = glyph.glyph.xadvance / (float)REFERENCE_SIZE;
            }
        }
    }

    /**
     * Releases every pooled font. The fonts are disposed and then no longer own their texture,
     * which tells the text caches still holding them to rebuild with fresh ones.
     */
    public static void shrinkPool() {
        for (IntMap<BitmapFont> pool : pools) {
            for (BitmapFont font : pool.values()) {
                font.dispose();
                font.setOwnsTexture(false);
            }
            pool.clear();
        }
    }

    public static void dispose() {
        shrinkPool();
        if (generators != null) {
            for (FreeTypeFontGenerator generator : generators)
                generator.dispose();
            generators = null;
        }
    }

    /**
     * Returns the pooled font of this style and pixel size, generating it on first request.
     */
    public static BitmapFont getFont(int style, int size) {
        IntMap<BitmapFont> pool = pools[index(style)];
        BitmapFont font = pool.get(size);
        if (font == null) {
            FreeTypeFontParameter parameter = new FreeTypeFontParameter();
            parameter.size = size;
            parameter.characters = CHARS;
            parameter.minFilter = TextureFilter.Linear;
            parameter.magFilter = TextureFilter.Linear;
            font = generators[index(style)].generateFont(parameter);
            font.setUseIntegerPositions(true);
            pool.put(size, font);
        }
        return font;
    }

    /** Sizes of the pooled bold fonts, ascending. */
    public static int[] initializedBoldFonts() {
        return sizes(0);
    }

    /** Sizes of the pooled light fonts, ascending. */
    public static int[] initializedLightFonts() {
        return sizes(1);
    }

    private static int[] sizes(int style) {
        int[] result = pools[style].keys().toArray().toArray();
        Arrays.sort(result);
        return result;
    }

    /**
     * Width of the text in this style and size from the advances measured at init(), without
     * kerning, so no font is generated.
     */
    public static float getEstimatedTextWidth(String text, int style, int size) {
        return width(text, 0, text.length(), style, size, true);
    }

    private static float width(String text, int start, int end, int style, int size, boolean estimated) {
        if (!estimated)
            return getFont(style, size).getBounds(text, start, end).width;
        float[] advance = advances[index(style)];
        float result = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c < advance.length)
                result += advance[c];
        }
        return result * size;
    }

    /**
     * Breaks text into lines no wider than width. The lines concatenated give back the text:
     * a '\n' ends its line, a line breaks after its last space that fits and keeps that space,
     * and a word wider than width is split between characters, at least one per line.
     */
    public static ArrayList<String> breakAtSpaces(String text, float width, int style, int size) {
        return breakLines(text, width, style, size, false);
    }

    /** breakAtSpaces measured with getEstimatedTextWidth. */
    public static ArrayList<String> breakAtSpacesEstimated(String text, float width, int style, int size) {
        return breakLines(text, width, style, size, true);
    }

    private static ArrayList<String> breakLines(String text, float width, int style, int size, boolean estimated) {
        ArrayList<String> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            // Spaces are not measured, so they stay at the end of the line they follow.
            while (end < text.length() && text.charAt(end) != '\n') {
                if (text.charAt(end) == ' ')
                    lastSpace = end;
                else if (end > start && width(text, start, end + 1, style, size, estimated) > width)
                    break;
                end++;
            }
            if (end < text.length() && text.charAt(end) == '\n')
                end++;
            else if (end < text.length() && lastSpace >= 0)
                end = lastSpace + 1;
            lines.add(text.substring(start, end));
            start = end;
        }
        return lines;
    }

    /**
     * A Label drawn in a pooled font. It fetches its font again once the pool has released it.
     */
    public static class FontPoolLabel extends Label {
        private int fontStyle;
        private final int fontSize;

        public FontPoolLabel(CharSequence text, LabelStyle style, int fontStyle, int fontSize) {
            super(text, style);
            this.fontStyle = fontStyle;
            this.fontSize = fontSize;
        }

        public void setFontStyle(int fontStyle) {
            this.fontStyle = fontStyle;
            LabelStyle style = new LabelStyle(getStyle());
            style.font = getFont(fontStyle, fontSize);
            setStyle(style);
        }

        @Override
        public void draw(Batch batch, float parentAlpha) {
            if (!getStyle().font.ownsTexture())
                setFontStyle(fontStyle);
            super.draw(batch, parentAlpha);
        }
    }
}
