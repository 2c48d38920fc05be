/*
 * Draws an on-screen keyboard and turns taps on it into key events sent to the application's
 * stage. plotKeyboard computes a rectangle for each of the 43 keys from the screen size and
 * returns the total height, which the constructor and replot use as the preferred height. draw and
 * the touch listener both work from that same keys array, indexed so that slots below
 * BACKSPACE_KEY match positions in the two character tables. The shifted flag, toggled by either
 * shift key, picks which table is drawn and typed, and highlightedKey records the key under the
 * finger between touchDown and touchUp.
 */
package com.ellaria.core;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.logic.App;

public class SoftKeyboard extends CustomWidget {
    /**
     * Both tables hold 38 characters, laid out row by row to match keys 0 to 37; the same index in
     * either table is the same key on screen, shown from one table when shifted and from the other
     * when not.
     */
    private static final char[] keyboardCharsUpper = {
            '<', '>', '-', '$', '%', '=', '&', '+', '(', ')',
            'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P',
            'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L',
            'Z', 'X', 'C', 'V', 'B', 'N', 'M',
            '!', '?'
    };
    private static final char[] keyboardCharsLower = {
            '1', '2', '3', '4', '5', '6', '7', '8', '9', '0',
            'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p',
            'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l',
            'z', 'x', 'c', 'v', 'b', 'n', 'm',
            ',', '.'
    };

    /**
     * Special keys take the slots right after the 38 character keys, so the test key <
     * BACKSPACE_KEY alone separates character keys from special ones.
     */
    private static final int BACKSPACE_KEY = 38;
    private static final int RETURN_KEY = 39;
    private static final int LEFT_SHIFT = 40;
    private static final int RIGHT_SHIFT = 41;
    private static final int SPACE_BAR = 42;

    private Rect[] keys;//key[i] describes rect
    /**
     * -1 means no key is under the finger.
     */
    private int highlightedKey;//key active under finger
    private boolean shifted;

    public SoftKeyboard() {
        setTextStyle(0);
        setTextSizeScaledToScreen(24);
        // plotKeyboard has to run here, because it builds the keys array that draw and the touch
        // listener index.
        setPreferredSize(Util.screenWidth(), plotKeyboard(Util.screenWidth()));
        highlightedKey = -1;
        shifted = false;
        addListener(new GestureReceiver());
    }

    /**
     * Key size and spacing scale with width/600 and screen height/700, so a 600x700 screen gives
     * 45-pixel keys with 10-pixel gaps. Each row is centred by subtracting its total span from the
     * width and halving; on that screen the first row spans 10*45+9*10 = 540 and starts at x = 30.
     * The returned height is 6 gaps plus 5 key heights, 285 in that example.
     */
    public float plotKeyboard(float width) {
        float height = Util.screenHeight();
        float widthRatio = width/600f;
        float heightRatio = height/700f;

        float keyWidth = 45 * widthRatio;
        float keyHeight = 45 * heightRatio;
        float xSpace = 10 * widthRatio;
        float ySpace = 10 * heightRatio;

        float x, y;
        int i;

        keys = new Rect[43];

        x = (width - (10 * keyWidth + 9 * xSpace)) / 2;
        y = ySpace;
        for (i = 0; i < 10; i++) {
            keys[i] = new Rect(x, y, keyWidth, keyHeight);
            x += keyWidth + xSpace;
        }

        // This row is centred as 11 key widths because backspace is placed after its ten letters.
        x = (width - (11 * keyWidth + 10 * xSpace)) / 2;
        y = 2 * ySpace + keyHeight;
        for (i = 10; i < 20; i++) {
            keys[i] = new Rect(x, y, keyWidth, keyHeight);
            x += keyWidth + xSpace;
        }
        keys[BACKSPACE_KEY] = new Rect(x, y, keyWidth, keyHeight);

        // Eleven key widths with nine gaps: nine letters plus a return key twice as wide.
        x = (width - (11 * keyWidth + 9 * xSpace)) / 2;
        y = 3 * ySpace + 2 * keyHeight;
        for (i = 20; i < 29; i++) {
            keys[i] = new Rect(x, y, keyWidth, keyHeight);
            x += keyWidth + xSpace;
        }
        keys[RETURN_KEY] = new Rect(x, y, 2 * keyWidth, keyHeight);

        x = (width - (9 * keyWidth + 8 * xSpace)) / 2;
        y = 4 * ySpace + 3 * keyHeight;
        for (i = 29; i < 38; i++) {
            keys[i] = new Rect(x, y, keyWidth, keyHeight);
            x += keyWidth + xSpace;
        }

        y += keyHeight + ySpace;
        // Bottom-row keys are 1.5 times wider (67.5 at 600 wide). Left shift starts at 300 - 270 -
        // 10 = 20, right shift at 20 + 472.5 + 20 = 512.5, and the six-wide space bar spans 97.5
        // to 502.5, leaving one gap on each side.
        keyWidth = keyWidth + keyWidth/2;
        x = (width/2) - 4*keyWidth - xSpace;

        keys[LEFT_SHIFT] = new Rect(x, y, keyWidth, keyHeight);
        x = x + 7*keyWidth + 2*xSpace;
        keys[RIGHT_SHIFT] = new Rect(x, y, keyWidth, keyHeight);

        keyWidth = keyWidth * 6;
        keys[SPACE_BAR] = new Rect((width/2) - (keyWidth/2), y, keyWidth, keyHeight);

        y += keyHeight + ySpace;
        return y;
    }

    @Override
    public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        setPenColor(-6250336);
        drawRect(0, 0, getWidth(), getHeight());
        // Every key is drawn, and only highlightedKey gets the pressed colour.
        for (int i=0; i < keys.length; i++)
            drawKey(i, i == highlightedKey, canvas);
        afterDraw();
    }

    private void drawKey(int key, boolean pressed, Batch canvas) {
        setPenColor(pressed  ? -6250336 : -1);
        drawRoundRect(keys[key]);
        setPenColor(-16777216);
        char keyboardChars[];
        if (shifted)
            keyboardChars = keyboardCharsUpper;
        else
            keyboardChars = keyboardCharsLower;
        setTextAlign(0);
        if (key < BACKSPACE_KEY) {
            String text = new String(keyboardChars, key, 1);
            // The label is centred horizontally by its measured width, and its baseline sits half
            // a cap height past the key's middle.
            drawText(text, keys[key].x + (keys[key].width - getActiveFont().getBounds(text).width)/2f,
                    keys[key].y + (keys[key].height/2f + getTextCapHeight()/2f));
        }
        else
        {
            Texture icon;
            float iw, ih;
            // The space bar has no case here, so it is drawn as a bare key with no label or icon.
            switch (key){
                case BACKSPACE_KEY:
                    // Icon width is derived from the chosen height to keep the texture's aspect
                    // ratio. Backspace uses a third of the key height, offset by a third so it
                    // sits centred, while return and shift use half the height, offset by a
                    // quarter.
                    iw = (float)Util.widthForHeight(ImagePool.getBackspaceIcon(), (int)(keys[key].height/3f));
                    icon = ImagePool.getBackspaceIcon();
                    drawImage(icon, keys[key].x + (keys[key].width/2) - iw/2, keys[key].y + (keys[key].height/3f),
                            iw, (keys[key].height/3f));
                    break;
                case RETURN_KEY:
                    iw = (float)Util.widthForHeight(ImagePool.getReturnIcon(), (int)(keys[key].height/2f));
                    icon = ImagePool.getReturnIcon();
                    drawImage(icon, keys[key].x + (keys[key].width/2) - iw/2, keys[key].y + (keys[key].height/4f),
                            iw, keys[key].height/2f);
                    break;
                case LEFT_SHIFT:
                case RIGHT_SHIFT:
                    iw = (float)Util.widthForHeight(ImagePool.getShiftIcon(), (int)(keys[key].height/2f));
                    icon = ImagePool.getShiftIcon();
                    drawImage(icon, keys[key].x + (keys[key].width/2) - iw/2, keys[key].y + (keys[key].height/4f),
                            iw, keys[key].height/2f);
                    break;
            }
        }
    }

    /**
     * Returns the first key, in index order, whose rectangle contains the point, or -1 when the
     * point falls between keys or outside them.
     */
    private int tappedInKey(float x, float y) {
        for (int i=0; i < keys.length; i++)
            if (keys[i].contains(x, y))
                return i;
        return -1;
    }

    /**
     * Rebuilds the key rectangles for the current screen size and updates the preferred height to
     * match.
     */
    public void replot() {
        refreshText();
        setPreferredSize(Util.screenWidth(), plotKeyboard(Util.screenWidth()));
    }

    private class GestureReceiver extends ClickListener {
        @Override
        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
            // The touch y goes through flipY before hit-testing, so it is compared in the
            // coordinates that plotKeyboard laid the keys out in.
            y = flipY(y);
            highlightedKey = tappedInKey(x, y);
            switch (highlightedKey) {
                case -1:
                    break;
                case BACKSPACE_KEY:
                    // Each typed key is sent as keyTyped followed by keyUp with key code -1.
                    App.getStage().keyTyped('\b');//simulate delete
                    App.getStage().keyUp(-1);
                    break;
                case RETURN_KEY:
                    App.getStage().keyTyped('\r');
                    App.getStage().keyUp(-1);
                    break;
                case LEFT_SHIFT:
                case RIGHT_SHIFT:
                    refreshText();
                    // Shift only toggles the case; it types nothing.
                    shifted = !shifted;
                    break;
                case SPACE_BAR:
                    App.getStage().keyTyped(' ');
                    App.getStage().keyUp(-1);
                    break;
                default:
                    char keyboardChars[];
                    if (shifted)
                        keyboardChars = keyboardCharsUpper;
                    else
                        keyboardChars = keyboardCharsLower;
                    App.getStage().keyTyped(keyboardChars[highlightedKey]);
                    App.getStage().keyUp(-1);
                    // Shift applies to one character only: after a shifted character is typed, the
                    // keyboard goes back to the lower table.
                    if (shifted) {
                        shifted = false;
                        refreshText();
                    }
                    break;
            }
            // Returning true claims the touch, so this listener also receives the matching
            // touchUp, which clears the highlight.
            return true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
            highlightedKey = -1;
        }

    }
}
