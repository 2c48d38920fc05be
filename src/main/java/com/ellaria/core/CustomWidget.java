package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Widget;
import com.ellaria.logic.App;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Superclass for custom-drawn widgets. Make sure to call
 * beforeDraw() and afterDraw() when overriding <code>draw()</code>.
 */
public abstract class CustomWidget extends Widget {
    /** Font for text drawing */
    protected static final int STYLE_BOLD = 0;
    protected static final int STYLE_LIGHT = 1;
    /** Align for text drawing */
    protected static final int ALIGN_LEFT = 0;
    protected static final int ALIGN_RIGHT = 1;
    protected static final int ALIGN_CENTER = 2;

    // color for drawing background of custom headings in text
    protected static int headingBgColor = 0xff00a090;

    // whether text for the caches has been laid out
    // and is available for drawing
    protected boolean textSetup = false;

    // light and bold text caches, which must be flushed at the
    // same time (by calling refreshText())
    private final HashMap<Integer, BitmapFontCache> boldMap;
    private final HashMap<Integer, BitmapFontCache> lightMap;

    // active text cache, which aliases one of the above
    private HashMap<Integer, BitmapFontCache> activeMap;
    // active font size
    protected int activeTextSize;
    // text alignment
    protected int textAlign;

    // batch being drawn to, set only during a draw cycle
    protected Batch activeCanvas;
    // tint for drawing
    protected Color activeColor;

    // hints for how wide and tall this widget should be
    private float preferredWidth, preferredHeight;

    /**
     * Constructor
     */
    protected CustomWidget() {
        boldMap = new HashMap<>();
        lightMap = new HashMap<>();
        // getActiveFont tells the styles apart by comparing activeMap to boldMap by identity, so
        // activeMap must always point to one of these two map objects.
        activeMap = boldMap;
        // The default size is unscaled. Use setTextSizeScaled for sizes that follow the device
        // density.
        activeTextSize = 15;
        textAlign = ALIGN_LEFT;
        activeCanvas = null;
        activeColor = new Color(Color.BLACK);

        preferredWidth = preferredHeight = 0f;
    }

    /**
     * Sets the text pen's color from the given color value.
     *
     * @param colorIn  color to set
     */
    protected void setPenColor(int colorIn) {
        // A new Color is allocated on every call.
        activeColor = argbToColor(colorIn);
    }
    protected void setPenColor(Color color) {
        // The reference is stored, so later changes to the passed Color also change the pen.
        activeColor = color;
    }

    /**
     * Sets the style of text. Must be STYLE_BOLD or STYLE_LIGHT.
     *
     * @param style  style to set
     */
    protected void setTextStyle(int style) {
        // Values other than the two style constants are ignored and leave the style unchanged.
        switch(style) {
            case STYLE_BOLD:
                activeMap = boldMap;
                break;
            case STYLE_LIGHT:
                activeMap = lightMap;
                break;
        }
    }

    /**
     * Sets the text size to the given size.
     *
     * @param size  size to set
     */
    protected void setTextSize(int size) {
        activeTextSize = size;
    }

    /**
     * Sets the text size relative to the density of the device.
     *
     * @param size  size to set
     */
    protected void setTextSizeScaled(int size) {
        activeTextSize = scaleFont(size);
    }

    /**
     * Calculates a device-independent pixel value for a given size
     * as measured on the original design device.
     *
     * @param dy  original pixel value
     * @return   device-independent pixels
     */
    public static float scalePixels(float dy) {
        // This adds 0.5 but does not truncate, unlike scaleFont, so the result is half a pixel
        // above the product. For example, 10 at density 2 gives 20.5.
        return 0.5f + dy * Util.getDensity();
    }

    /**
     * Calculates a device-independent pixel value for a given font size.
     *
     * @param size  original font size
     * @return   device-independent pixels
     */
    public static int scaleFont(int size) {
        // Adding 0.5 before the cast rounds positive sizes to the nearest integer. For example, 15
        // at density 1.5 gives 22.5 + 0.5 = 23.
        return (int)(0.5f + (float)size * Util.getDensity());
    }

    /**
     * Sets the text size relative to the density of the device,
     * measured for a fixed screen size.
     *
     * @param size  size to set
     */
    protected void setTextSizeScaledToScreen(int size) {
        float result = (float)scaleFont(size);
        float screen;
        // Screen width in pixels divided by pixels per inch gives the width in inches. Portrait
        // uses the horizontal density and landscape the vertical one, each with its own fixed
        // divisor.
        if(Util.portrait())
            screen = (float)Util.screenWidth() / Gdx.graphics.getPpiX() / 3.644808f;
        else
            screen = (float)Util.screenWidth() / Gdx.graphics.getPpiY() / 6.1816273f;
        // The product is truncated. A factor of 1 leaves the scaleFont result unchanged, and 0.5
        // halves it.
        activeTextSize = (int)(result * screen);
    }

    /**
     * Sets the alignment of text.
     * Can be ALIGN_LEFT, ALIGN_RIGHT or ALIGN_CENTER.
     *
     * @param align  alignment value to set
     */
    protected void setTextAlign(int align) {
        textAlign = align;
    }

    /**
     * Gets the current text size. The size is not exact and not
     * scaled by the device's density. Used to get an approximate
     * value, such as when breaking text to fit within a width
     * measurement.
     *
     * @return   active text size
     */
    protected int getTextSizeUnscaled() {
        return activeTextSize;
    }

    /**
     * Gets the height between text lines in the active font.
     *
     * @return   line height for text
     */
    protected float getTextLineHeight() {
        BitmapFont font = getActiveFont();
        return font.getLineHeight();
    }

    /**
     * Gets the horizontal rendering width of the active font.
     *
     * @param text  string to measure
     * @return   width of the string, in pixels
     */
    protected float getTextWidth(String text) {
        BitmapFont font = getActiveFont();
        BitmapFont.TextBounds bounds = font.getBounds(text);
        return bounds.width;
    }

    /**
     * Gets the height of the active font's capital letters.
     *
     * @return  height of cap letters
     */
    protected float getTextCapHeight() {
        BitmapFont font = getActiveFont();
        return font.getCapHeight();
    }

    /**
     * Draws a string in the current text pen at the given position.
     * Coordinates use a top-left corner origin.
     * The call is ignored once the text caches have been set up.
     * The <code>textAlign</code> field is used to position the
     * string as measured by the current bitmap font.
     *
     * @param text  character string to render
     * @param x  horizontal position of item in text pen
     * @param y  vertical position of item in text pen
     */
    protected void drawText(String text, float x, float y) {
        // Text is recorded only while textSetup is false. After the first afterDraw every call is
        // skipped until refreshText(), so later changes to the string, pen color, alignment or the
        // widget's position do not show on their own.
        if(!textSetup) {
            float transX = getX();
            if(textAlign == ALIGN_LEFT) {
                transX += x;
            } else {
                // measure the string to adjust horizontal position
                BitmapFont font = getActiveFont();
                BitmapFont.TextBounds bounds = font.getBounds(text);
                if(textAlign == ALIGN_RIGHT) {
                    transX += x - bounds.width;
                } else { // CENTER
                    transX += x - bounds.width / 2f;
                }
            }
            // The given y is treated as the baseline, and the anchor is placed one cap height
            // above it before flipping. For example, widget y 100, height 200, text y 50 and cap
            // height 10 give 100 + 200 - 40 = 260.
            float transY = getY() + getHeight() - (y - getTextCapHeight());
            // snap text position to whole pixels
            transX = (float)((int)transX);
            transY = (float)((int)transY);
            // There is one cache per text size within the active style. Every string of that style
            // and size is appended to the same cache and drawn together in afterDraw.
            if(activeMap.containsKey(activeTextSize)) {
                // point draw routines at pre-existing cache
                BitmapFontCache cache = activeMap.get(activeTextSize);
                cache.setColor(activeColor);
                cache.addText(text, transX, transY);
            }
            else {
                // create and store a new cache, point draw routines at it
                BitmapFont font = getActiveFont();
                BitmapFontCache cache = new BitmapFontCache(font, false);
                cache.setColor(activeColor);
                cache.addText(text, transX, transY);
                activeMap.put(activeTextSize, cache);
            }
        }
    }

    /**
     * Gets the font based on active text style and size.
     *
     * @return  font matching style and size
     */
    protected BitmapFont getActiveFont() {
        BitmapFont font;
        // Any map other than boldMap is treated as the light style.
        if(activeMap == boldMap)
            font = FontPool.getFont(STYLE_BOLD, activeTextSize);
        else
            font = FontPool.getFont(STYLE_LIGHT, activeTextSize);
        return font;
    }

    /**
     * Draws an image at the given rectangle.
     * Coordinates use a top-left corner origin.
     * The image is scaled to fit the rectangle.
     * Texture is drawn without shading.
     *
     * @param image  source image
     * @param x  horizontal position of left edge
     * @param y  vertical position of top edge
     * @param width  horizontal distance to right edge
     * @param height  vertical distance to bottom edge
     */
    protected void drawImage(Texture image, float x, float y, float width, float height) {
        // Drawing does nothing outside the beforeDraw/afterDraw window, because activeCanvas is
        // null there.
        if(activeCanvas != null && image != null) {
            // The batch keeps its color between draws, and white removes any tint left by an
            // earlier pen-colored or shaded draw.
            activeCanvas.setColor(Color.WHITE);
            // This converts from top-left to the batch's bottom-left origin using the image's
            // bottom edge. For example, widget y 100, height 200, image y 20 and height 30 put the
            // image's bottom at 100 + 200 - 50 = 250.
            activeCanvas.draw(image, getX() + x,
                    getY() + getHeight() - (y + height), width, height);
        }
    }
    protected void drawImage(TextureRegion image, float x, float y, float width, float height) {
        if(activeCanvas != null && image != null) {
            activeCanvas.setColor(Color.WHITE);
            activeCanvas.draw(image, getX() + x,
                    getY() + getHeight() - (y + height), width, height);
        }
    }

    /**
     * Draws an image at the given position. The size is scaled
     * from the width and height measured on the design device.
     * Coordinates use a top-left corner origin.
     * Texture is drawn without shading.
     * @param image  source image
     * @param x  horizontal position of left edge
     * @param y  vertical position of top edge
     */
    protected void drawImageScaled(Texture image, float x, float y) {
        // Sizes come from scalePixels, so they carry its extra half pixel.
        float width = scalePixels(image.getWidth());
        float height = scalePixels(image.getHeight());
        drawImage(image, x, y, width, height);
    }
    protected void drawImageScaled(TextureRegion image, float x, float y) {
        float width = scalePixels(image.getRegionWidth());
        float height = scalePixels(image.getRegionHeight());
        drawImage(image, x, y, width, height);
    }

    /**
     * Draws an image at the given position with a shade color.
     * Coordinates use a top-left corner origin.
     *
     * @param image  image texture region to draw
     * @param x  horizontal position of rectangle in parent
     * @param y  vertical position of rectangle in parent
     * @param width  horizontal size of final image
     * @param height  vertical size of final image
     * @param shade  color with alpha for shading
     */
    protected void drawImageShaded(Texture image, float x, float y, float width, float height,
                                   int shade) {
        if(activeCanvas != null && image != null) {
            activeCanvas.setColor(argbToColor(shade));
            activeCanvas.draw(image, getX() + x,
                    getY() + getHeight() - (y + height), width, height);
        }
    }
    protected void drawImageShaded(TextureRegion image, float x, float y, float width, float height,
                                   int shade) {
        if(activeCanvas != null && image != null) {
            activeCanvas.setColor(argbToColor(shade));
            activeCanvas.draw(image, getX() + x,
                    getY() + getHeight() - (y + height), width, height);
        }
    }

    /**
     * Draws an image at the given rectangle.
     * Coordinates use a top-left corner origin.
     * The image is scaled to fit the rectangle.
     * Texture is drawn without shading.
     *
     * @param image  source image
     * @param rect  position and size of image
     */
    protected void drawImage(Texture image, Rect rect) {
        drawImage(image, rect.x, rect.y, rect.width, rect.height);
    }
    protected void drawImage(TextureRegion image, Rect rect) {
        drawImage(image, rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Draws an image at the given rectangle with rotation.
     * Coordinates use a top-left corner origin.
     * Texture is drawn without shading.
     *
     * @param image  source image
     * @param x  horizontal position of left edge, absent rotation
     * @param y  vertical position of top edge, absent rotation
     * @param width  horizontal distance to right edge
     * @param height  vertical distance to bottom edge
     * @param originX  horizontal origin of rotation
     * @param originY  vertical origin of rotation
     * @param rotation  rotation angle in degrees
     */
    protected void drawImage(Texture image, float x, float y, float width, float height,
                             float originX, float originY, float rotation) {
        if(activeCanvas != null && image != null) {
            activeCanvas.setColor(Color.WHITE);
            // The whole texture is drawn at scale 1 without flipping, rotated about
            // originX/originY measured from the image's bottom-left corner.
            activeCanvas.draw(image, getX() + x,
                    getY() + getHeight() - (y + height), originX, originY, width, height,
                    1f, 1f, rotation, 0, 0, image.getWidth(), image.getHeight(), false, false);
        }
    }

    /**
     * Draws an image at the given rectangle with rotation.
     * Coordinates use a top-left corner origin.
     * Texture is drawn without shading.
     *
     * @param image  source image
     * @param rect  position and size of image
     * @param originX  horizontal origin of rotation
     * @param originY  vertical origin of rotation
     * @param rotation  rotation angle in degrees
     */
    protected void drawImage(Texture image, Rect rect, float originX, float originY,
                             float rotation) {
        drawImage(image, rect.x, rect.y, rect.width, rect.height, originX, originY, rotation);
    }

    /**
     * Draws a rectangle at the given position with the
     * parameters given. Coordinates use a top-left corner origin.
     *
     * @param x  horizontal position of left edge
     * @param y  vertical position of top edge
     * @param width  horizontal size of final rectangle
     * @param height  vertical size of final rectangle
     */
    protected void drawRect(float x, float y, float width, float height) {
        if(activeCanvas != null) {
            activeCanvas.setColor(activeColor);
            // ImagePool.getRect() is stretched over the rectangle and tinted with the pen color.
            activeCanvas.draw(ImagePool.getRect(), getX() + x,
                    getY() + getHeight() - (y + height), width, height);
        }
    }

    /**
     * Draws a rectangle at the given rectangle.
     * Coordinates use a top-left corner origin.
     *
     * @param rect  position and size of rectangle to draw.
     */
    protected void drawRect(Rect rect) {
        drawRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Draws a rectangle at the given position with the
     * parameters given. Coordinates use a top-left corner origin.
     *
     * @param x  horizontal position of left edge
     * @param y  vertical position of top edge
     * @param width  horizontal size of final rectangle
     * @param height  vertical size of final rectangle
     * @param originX  horizontal origin of rotation
     * @param originY  vertical origin of rotation
     * @param rotation  rotation angle in degrees
     */
    protected void drawRect(float x, float y, float width, float height, float originX,
                            float originY, float rotation) {
        if(activeCanvas != null) {
            activeCanvas.setColor(activeColor);
            activeCanvas.draw(ImagePool.getRect(), getX() + x,
                    getY() + getHeight() - (y + height), originX, originY, width, height,
                    1f, 1f, rotation, 0, 0, ImagePool.getRect().getWidth(),
                    ImagePool.getRect().getHeight(), false, false);
        }
    }

    /**
     * Draws a rectangle at the given region.
     * Coordinates use a top-left corner origin.
     *
     * @param rect  position and size of rectangle to draw.
     * @param originX  horizontal origin of rotation
     * @param originY  vertical origin of rotation
     * @param rotation  rotation angle in degrees
     */
    protected void drawRect(Rect rect, float originX, float originY, float rotation) {
        drawRect(rect.x, rect.y, rect.width, rect.height, originX, originY, rotation);
    }

    /**
     * Draws a rectangular frame (hollow rectangle) at the given position
     * with the parameters given. Coordinates use a top-left corner origin.
     *
     * @param x  horizontal position of left edge
     * @param y  vertical position of top edge
     * @param width  horizontal size of final rectangle
     * @param height  vertical size of final rectangle
     * @param frameWidth  horizontal and vertical width of frame lines.
     */
    protected void drawFrame(float x, float y, float width, float height, float frameWidth) {
        if(activeCanvas != null) {
            activeCanvas.setColor(activeColor);
            // The four bands overlap at the corners, so each corner square is drawn twice. A
            // frameWidth over half the width or height makes opposite bands cross.
            drawRect(x, y, width, frameWidth);
            drawRect(x, y, frameWidth, height);
            drawRect(x, y + height - frameWidth, width, frameWidth);
            drawRect(x + width - frameWidth, y, frameWidth, height);
        }
    }

    /**
     * Draws a rectangular frame (hollow rectangle) at the given region.
     * Coordinates use a top-left corner origin.
     *
     * @param rect  position and size of rectangle to draw.
     * @param frameWidth  horizontal and vertical width of frame lines.
     */
    protected void drawFrame(Rect rect, float frameWidth) {
        drawFrame(rect.x, rect.y, rect.width, rect.height, frameWidth);
    }

    /**
     * Draws a rectangle with rounded corners.
     *
     * @param x  horizontal position of left edge
     * @param y  vertical position of top edge
     * @param width  horizontal size of final rectangle
     * @param height  vertical size of final rectangle
     */
    protected void drawRoundRect(float x, float y, float width, float height) {
        if(activeCanvas != null) {
            activeCanvas.setColor(activeColor);
            ImagePool.getRoundRect().draw(activeCanvas, getX() + x,
                    getY() + getHeight() - (y + height), width, height);
        }
    }

    /**
     * Draws a rectangle with rounded corners.
     *
     * @param rect  region to draw
     */
    protected void drawRoundRect(Rect rect) {
        drawRoundRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Draws a rectangle with rounded corners with vertical colors.
     *
     * @param x  horizontal position of left edge
     * @param y  vertical position of top edge
     * @param width  horizontal size of final rectangle
     * @param height  vertical size of final rectangle
     * @param colorA  first color to set, for top
     * @param colorB  second color to set, for bottom
     */
    public void drawGradientRoundRect(float x, float y, float width, float height, int colorA, int colorB) {

        // Break color values into floats, which are used internally and for the incremental
        // colors in making the gradient.
        float startA = ((colorA & 0xff000000) >>> 24) / 255f;
        float startR = ((colorA & 0x00ff0000) >>> 16) / 255f;
        float startG = ((colorA & 0x0000ff00) >>> 8) / 255f;
        float startB = ((colorA & 0x000000ff)) / 255f;
        float endA = ((colorB & 0xff000000) >>> 24) / 255f;
        float endR = ((colorB & 0x00ff0000) >>> 16) / 255f;
        float endG = ((colorB & 0x0000ff00) >>> 8) / 255f;
        float endB = ((colorB & 0x000000ff)) / 255f;

        // This is the per-row step for each channel. For example, alpha 0xff at the top and 0x80
        // at the bottom over height 100 gives (0.502 - 1.0) / 100, about -0.005 per row. A height
        // of 0 divides by zero, but then the loop never runs.
        float iA = (endA - startA) / height;
        float iR = (endR - startR) / height;
        float iG = (endG - startG) / height;
        float iB = (endB - startB) / height;

        float curA = startA, curR = startR, curG = startG, curB = startB;

        // A new pixmap is created on every call, with width and height truncated to whole pixels.
        Pixmap pixMap = new Pixmap((int)width, (int)height, Pixmap.Format.RGBA8888);
        // Each entry is the inset in pixels from both sides of a row. The top rows use the table
        // in order and rows from 10 on have no inset. Near the bottom the index counts back from
        // the height: with height 50, row 41 uses index 9 (inset 1) and row 49 uses index 1 (inset
        // 8).
        final int[] corners = {10, 8, 6, 4, 3, 2, 2, 1, 1, 1, 0};
        // Pixmap row 0 is the top edge, so colorA appears on top and each following row moves one
        // step toward colorB.
        for(int i = 0; i < height; ++i) {
            int nextCorner = corners[Math.min(i, corners.length - 1)];
            if(i > height - 10.0f)
                nextCorner = corners[(int)height - i];
            pixMap.setColor(curR, curG, curB, curA);
            // drawLine includes both end points, so a row covers width - 2 * inset pixels.
            pixMap.drawLine(nextCorner, i, (int)width - 1 - nextCorner, i);
            curA += iA;
            curR += iR;
            curG += iG;
            curB += iB;
        }
        // The pixmap is disposed right after App.getTmpTexture, so the returned texture must not
        // need the pixmap afterwards.
        Texture texture = App.getTmpTexture(pixMap);
        pixMap.dispose();

        drawImage(texture, x, y, width, height);
    }

    /**
     * Draws a rectangle with rounded corners with vertical colors.
     *
     * @param rect  rectangle to draw
     * @param colorA  first color to set, for top
     * @param colorB  second color to set, for bottom
     */
    protected void drawGradientRoundRect(Rect rect, int colorA, int colorB) {
        drawGradientRoundRect(rect.x, rect.y, rect.width, rect.height, colorA, colorB);
    }

    /**
     * Draws a circle at the given position.
     *
     * @param x  horizontal center of circle
     * @param y  vertical center of circle
     * @param radius  size of circle
     */
    protected void drawCircle(float x, float y, float radius) {
        if(activeCanvas != null) {
            activeCanvas.setColor(activeColor);
            // The circle is drawn as a square of side 2 * radius centered on (x, y). Here y is the
            // center, so only the radius is subtracted after the flip.
            activeCanvas.draw(ImagePool.getCircle(), getX() + x - radius,
                    getY() + getHeight() - y - radius,
                    radius * 2f, radius * 2f);
        }
    }

    /**
     * Flips a top-left to bottom-left y coordinate.
     *  @param y  origin y
     *  @return  flipped y
     */
    public float flipY(float y) {
        // For example, height 200 and y 50 give 150.
        return getHeight() - y;
    }

    /**
     * Validates this widget and stores the canvas in the
     * <code>activeCanvas</code> field. Must be called
     * at the start of draw for the drawing routines to work.
     */
    protected void beforeDraw(Batch canvas) {
        // Validating first lets pending layout settle before shapes are placed from getX(), getY()
        // and getHeight().
        super.validate();

        activeCanvas = canvas;
        // Only caches that have already been built are checked. The first cache whose font no
        // longer owns its texture flushes both styles. refreshText() clears textSetup, so the
        // drawText calls that follow in this same cycle rebuild the caches before afterDraw draws
        // them.
        if(textSetup) {
            // if any cached font no longer owns its texture,
            // rebuild the text caches on this draw cycle
            BitmapFontCache[] lightCaches =
                    lightMap.values().toArray(new BitmapFontCache[0]);
            for(int i = 0; i < lightCaches.length; ++i)
                if(!lightCaches[i].getFont().ownsTexture()) {
                    refreshText();
                    return;
                }
            BitmapFontCache[] boldCaches =
                    boldMap.values().toArray(new BitmapFontCache[0]);
            for(int i = 0; i < boldCaches.length; ++i)
                if(!boldCaches[i].getFont().ownsTexture()) {
                    refreshText();
                    return;
                }
        }
    }

    /**
     * Draws the text caches. Must be called at the end of the
     * <code>draw()</code> routine for text drawing to work. Uses the same
     * <code>activeCanvas</code> as <code>beforeDraw()</code>. Clears
     * <code>activeCanvas</code> so that drawing is disabled until the canvas
     * is set again in <code>beforeDraw()</code>.
     */
    protected void afterDraw() {
        // Bold caches are drawn before light ones, so light text lands on top where they overlap.
        // This relies on activeCanvas having been set by beforeDraw in the same cycle.
        BitmapFontCache[] boldCaches =
                boldMap.values().toArray(new BitmapFontCache[0]);
        for(int i = 0; i < boldCaches.length; ++i)
            boldCaches[i].draw(activeCanvas);
        BitmapFontCache[] lightCaches =
                lightMap.values().toArray(new BitmapFontCache[0]);
        for(int i = 0; i < lightCaches.length; ++i)
            lightCaches[i].draw(activeCanvas);

        // From here on drawText is a no-op. The recorded glyphs keep the positions computed from
        // getX()/getY() when they were added, so moving the widget needs translateText,
        // setTextPosition or refreshText.
        textSetup = true;
        activeCanvas = null;
    }

    /**
     * Flushes text elements from the cache so they
     * may be recalculated on the next draw cycle.
     */
    public void refreshText() {
        textSetup = false;
        boldMap.clear();
        lightMap.clear();
    }

    /**
     * Translates the text caches by the given amount.
     * @param x  horizontal translation
     * @param y  vertical translation
     */
    public void translateText(float x, float y) {
        // This shifts the already recorded glyphs by an offset without changing textSetup.
        // setTextPosition instead gives every cache in both styles the same absolute position.
        Iterator<BitmapFontCache> iterator = lightMap.values().iterator();
        while(iterator.hasNext()) {
            BitmapFontCache cache = iterator.next();
            cache.translate(x, y);
        }
        iterator = boldMap.values().iterator();
        while(iterator.hasNext()) {
            BitmapFontCache cache = iterator.next();
            cache.translate(x, y);
        }
    }

    /**
     * Sets the location of the text caches.
     * @param x  horizontal position
     * @param y  vertical position
     */
    public void setTextPosition(float x, float y) {
        Iterator<BitmapFontCache> iterator = lightMap.values().iterator();
        while(iterator.hasNext()) {
            BitmapFontCache cache = iterator.next();
            cache.setPosition(x, y);
        }
        iterator = boldMap.values().iterator();
        while(iterator.hasNext()) {
            BitmapFontCache cache = iterator.next();
            cache.setPosition(x, y);
        }
    }

    /**
     * Sets the preferred width and height for the layout system for this
     * widget.
     *
     * @param width  preferred/maximum width
     * @param height  preferred/maximum height
     */
    protected void setPreferredSize(float width, float height) {
        preferredWidth = width;
        preferredHeight = height;
    }

    /**
     * Sets the preferred width for the layout system for this
     * widget.
     *
     * @param width  preferred/maximum width
     */
    protected void setPreferredWidth(float width) {
        preferredWidth = width;
    }

    /**
     * Sets the preferred height for the layout system for this
     * widget.
     *
     * @param height  preferred/maximum height
     */
    protected void setPreferredHeight(float height) {
        preferredHeight = height;
    }

    /**
     * Gets default color for drawing headers.
     */
    public static int getHeadingBgColor() {
        return headingBgColor;
    }

    /**
     * Sets default color for drawing headers.
     * @param bgColor  argb color value
     */
    public static void setHeadingBgColor(int bgColor) {
        headingBgColor = bgColor;
    }

    /**
     * Min, preferred and max all return the same pair, so a layout can neither stretch nor shrink
     * this widget. Both values start at 0.
     */
    @Override
    public float getMinWidth() {
        return preferredWidth;
    }

    @Override
    public float getMinHeight() {
        return preferredHeight;
    }

    @Override
    public float getPrefWidth() {
        return preferredWidth;
    }

    @Override
    public float getPrefHeight() {
        return preferredHeight;
    }

    @Override
    public float getMaxWidth() {
        return preferredWidth;
    }

    @Override
    public float getMaxHeight() {
        return preferredHeight;
    }

    /**
     * Converts 32-bit integer color value into libGdx color.
     *
     * @param colorIn  32-bit argb color
     * @return Gdx color
     */
    private Color argbToColor(int colorIn) {
        // Input is ARGB, so 0xffffffff gives opaque white.
        Color colorOut = new Color();
        Color.argb8888ToColor(colorOut, colorIn);
        return colorOut;
    }
}
