/*
 * Static scene2d helpers. They cut text to a line budget with an ellipsis, tint a texture into a
 * drawable, and overlay a number on a bordered circle. They also build labels whose font size is
 * re-picked from FontPool on each layout so the single line fits the label's width.
 */
package com.ellaria.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.StringBuilder;
import com.ellaria.core.FontPool;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Util;

public class UiUtil {
    /**
     * Breaks text into at most numLines lines of the given graphical width,
     * ending with "..." when the text had to be cut.
     */
    public static CharSequence concat(BitmapFont font, String text, float maxWidth, int numLines) {
        StringBuilder sb = Util.sb();
        int i = 0;
        int finalLineDiff = 0;
        for(int lines = 0; i < text.length() && lines < numLines; ++lines) {
            // Number of characters from i that fit within maxWidth in this font.
            int maxChars = font.computeVisibleGlyphs(text, i, text.length(), maxWidth);
            int copyIndex = 0;
            int spaceIndex = -1;
            for(; copyIndex < maxChars; ++copyIndex) {
                char c = text.charAt(i + copyIndex);
                if(c == '\n') {
                    ++copyIndex;
                    break;
                }
                if(c == ' ') {
                    spaceIndex = copyIndex;
                }
                // A space at the start of a line is dropped but still consumed.
                if(copyIndex != 0 || c != ' ') {
                    sb.append(c);
                }
            }
            // When cut mid-text after a space, the line is trimmed back to that space and
            // copyIndex is reduced in step, so the next line starts at the cut word.
            if(i + copyIndex < text.length() && copyIndex == maxChars && spaceIndex > 0) {
                while(sb.charAt(sb.length - 1) != ' ' && sb.length > 0) {
                    sb.setLength(sb.length - 1);
                    --copyIndex;
                }
            }
            sb.append('\n');
            i += copyIndex;
            // Characters that fit but went unused on the last line; each one saves a character
            // when the ellipsis is added.
            finalLineDiff = maxChars - copyIndex;
        }
        if(sb.length > 0 && sb.charAt(sb.length - 1) == '\n') {
            sb.setLength(sb.length - 1);
        }
        if(sb.length < text.length()){
            // For example, a diff of 0 removes 3 characters before "...", while a diff of 5
            // removes none.
            int charsToRemove = MathUtils.clamp(3 - finalLineDiff, 0, 3);
            if(sb.length > charsToRemove) {
                sb.setLength(sb.length - charsToRemove);
                sb.append("...");
            }
        }
        return sb;
    }

    public static Drawable tintedDrawable(Texture img, Color tint) {
        Sprite sprite = new Sprite(new TextureRegion(img));
        sprite.setColor(tint);
        // The tint is stored on the sprite and applied whenever the drawable is drawn.
        return new SpriteDrawable(sprite);
    }

    public static Actor circledNumberLabel(int value, Color fontColor, Color borderColor, Color bodyColor,
            float borderThickness) {
        // The Stack overlays the number on the circle. The label is half the circle's width, with
        // its font capped at 18 × density.
        Stack stack = new Stack();

        StringBuilder sb = Util.sb();
        sb.append(value);

        Image bg = new Image(new BorderedDrawable(ImagePool.getCircle(), borderColor,
                bodyColor, borderThickness));
        bg.setScaling(Scaling.fit);
        Label label = UiUtil.fontPoolLabel(sb, 0, fontColor,
                (int) (18 * Util.getDensity()));
        label.setAlignment(Align.center);
        Table labelTable = new Table();
        labelTable.add(label).size(Value.percentWidth(0.5f, bg));

        stack.add(bg);
        stack.add(labelTable);

        return stack;
    }

    public static Label fontPoolLabel(CharSequence text, final int fontStyle, Color color) {
        return fontPoolLabel(text, fontStyle, color, 250);
    }

    public static Label fontPoolLabel(CharSequence text, final int fontStyle, Color color, final int maxFontSize) {
        // Starts at size 20; layout then adjusts the size, which the fontSize field tracks.
        Label label = new Label(text, new LabelStyle(FontPool.getFont(fontStyle, 20), color)) {
            private int fontSize = 20;

            @Override
            public void layout() {
                super.layout();
                float width = getWidth();
                String text = getText().toString();
                int oldSize = fontSize;
                // grow or shrink the font so the text fills the label width
                while(width > FontPool.getEstimatedTextWidth(text, fontStyle, fontSize) &&
                        fontSize < maxFontSize) {
                    fontSize++;
                }
                while(width < FontPool.getEstimatedTextWidth(text, fontStyle, fontSize) &&
                        fontSize > 5) {
                    fontSize--;
                }
                if(oldSize != fontSize) {
                    // Copies the style so a shared LabelStyle is not changed, and sets a new one
                    // only when the size moved.
                    LabelStyle newStyle = new LabelStyle(getStyle());
                    newStyle.font = FontPool.getFont(fontStyle, fontSize);
                    setStyle(newStyle);
                }
            }
        };
        // No wrapping, so the sizing works on a single line.
        label.setWrap(false);
        return label;
    }
}
