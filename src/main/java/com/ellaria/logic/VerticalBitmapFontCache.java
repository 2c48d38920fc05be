package com.ellaria.logic;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFont.Glyph;
import com.badlogic.gdx.graphics.g2d.BitmapFont.TextBounds;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;

/**
 * A BitmapFontCache whose added text is turned 90 degrees counter-clockwise, so it reads from
 * bottom to top. y is where the text starts and x is the lower edge of the line (below the
 * descenders), so the line lies between x minus the line height and x.
 */
public class VerticalBitmapFontCache extends BitmapFontCache {

    /** Vertex floats already turned on each texture page. */
    private final int[] turned;

    public VerticalBitmapFontCache(BitmapFont font, boolean integer) {
        super(font, integer);
        turned = new int[font.getRegions().length];
    }

    @Override
    public TextBounds addText(CharSequence text, float x, float y) {
        // The superclass lays the text out level with its cap top at y and appends one quad of
        // 20 floats per drawn glyph to the glyph's page; those new quads are then turned about
        // the start of the line's lower edge.
        TextBounds bounds = super.addText(text, x, y);
        BitmapFont font = getFont();
        float bottom = y - font.getCapHeight() + font.getDescent();
        for (int i = 0; i < text.length(); i++) {
            Glyph glyph = font.getData().getGlyph(text.charAt(i));
            if (glyph == null)
                continue;
            float[] vertices = getVertices(glyph.page);
            for (int v = turned[glyph.page], end = v + 20; v < end; v += 5) {
                float along = vertices[v] - x;
                vertices[v] = x - (vertices[v + 1] - bottom);
                vertices[v + 1] = y + along;
            }
            turned[glyph.page] += 20;
        }
        return bounds;
    }
}
