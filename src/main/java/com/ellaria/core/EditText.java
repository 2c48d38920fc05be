/*
 * Edits multi-line text inside a fixed-size box. The box is a vertical group whose single child is
 * a scroll pane wrapping an inner widget that holds the text and cursor. Text is soft-wrapped with
 * FontPool.breakAtSpaces on each draw and each input event. The cursor is a character offset into
 * the whole text, plus a flag that says whether an offset at a wrap boundary shows at the end of
 * one line or the start of the next. After each accepted keystroke, adjustScroll grows the inner
 * widget's preferred height to fit the lines and scrolls by the same amount. A half-second timer
 * toggles the cursor and requests rendering.
 */
package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Timer;
import com.ellaria.logic.App;

import java.util.ArrayList;

/**
 * A multi-line text editor with a flashing cursor and the rest of the behavior
 * you would expect from such a thing.
 */
public class EditText extends VerticalGroup {
    /**
     * Outer box size. The inner classes read it for the wrap width, the minimum height and their
     * own preferred sizes. changeSize replaces it.
     */
    private float width;
    private float height;
    private final EditTextCore editor;
    private final EditTextScroller scroller;

    public EditText(float width, float height) {
        this.width = width;
        this.height = height;

        // represents whole text dimensions
        editor = new EditTextCore();

        // scrollpane, if necessary
        scroller = new EditTextScroller();
        addActor(scroller);

        // Keyboard focus goes to the inner widget, which holds the key listener, through App's
        // stage.
        grabFocus();
    }

    @Override
    public float getPrefWidth() {
        return width;
    }

    @Override
    public float getPrefHeight() {
        return height;
    }

    public void setText(String text) {
        editor.setText(text);
    }

    public String getText() {
        // This can include a newline that a click below the last line appended.
        return editor.text;
    }

    public void grabFocus() {
        App.getStage().setKeyboardFocus(editor);
    }

    /**
     * Only the stored size changes here. The inner widget's preferred size is updated by
     * adjustScroll, which runs on setText and keystrokes.
     */
    public void changeSize(float newWidth, float newHeight) {
        width = newWidth;
        height = newHeight;
        editor.refreshText();
    }

    private class EditTextCore extends CustomWidget {
        private boolean cursorVisible;
        /**
         * Offset into text, from 0 to text.length(). An offset equal to text.length() means after
         * the last character.
         */
        private int cursorPos;
        /**
         * Breaks ties at wrap boundaries. When cursorPos equals the end of a wrapped line, true
         * draws the cursor at the start of the next line and false at the end of the current one.
         */
        private boolean cursorAtNextLine;
        private String text;
        private float margin;
        private Timer.Task blinkCursor;

        public EditTextCore() {
            super();

            // Preferred size starts at the outer box size; adjustScroll later enlarges the height
            // as text grows.
            setPreferredSize(width, height);
            setTextStyle(1);
            setTextSizeScaled(20);
            addListener(new InputReceiver());
            cursorPos = 0;
            cursorAtNextLine = false;
            text = "";
            // A floored 10 px margin insets the text on every side and is taken twice from the
            // wrap width.
            margin = (float) Math.floor(scalePixels(10));

            // The task stops itself once the widget is invisible. draw() schedules it again
            // whenever it is not scheduled, so blinking resumes on the next draw.
            blinkCursor = new Timer.Task() {
                @Override
                public void run() {
                    if (!isVisible()) {
                        cancel();
                    } else {
                        cursorVisible = !cursorVisible;
                        Gdx.graphics.requestRendering();
                    }
                }
            };
        }

        public void setText(String text) {
            this.text = text;
            // The cursor is placed after the last character, then the height is recomputed.
            cursorPos = text.length();
            adjustScroll();
        }

        private void adjustScroll() {
            ArrayList<String> brokenText = breakText();
            // Needed height is one line more than the wrapped lines, so a cursor on a new trailing
            // line fits, and never less than the box. For example, 5 lines at 24 px in a 100 px
            // box need 144. Growing from 100 scrolls 44 further, so the view follows the growth.
            float neededHeight = Math.max((brokenText.size() + 1) * getTextLineHeight(), height);
            if(neededHeight != getPrefHeight()) {
                float diff = neededHeight - getPrefHeight();
                setPreferredSize(width, neededHeight);
                scroller.scrollY(scroller.getScrollY() + diff);
                invalidateHierarchy();
            }
        }

        @Override
        public void draw(Batch canvas, float parentAlpha) {
            beforeDraw(canvas);

            setPenColor(-1);
            drawRect(0, 0, getWidth(), getHeight());

            setPenColor(0xff000000);
            ArrayList<String> brokenText = breakText();
            // The first baseline sits one line height below the margin, and each wrapped line
            // advances y by one line height.
            float y = margin + getTextLineHeight();
            int i;
            for (i = 0; i < brokenText.size(); i++) {
                drawText(brokenText.get(i), margin, y);
                y += getTextLineHeight();
            }

            if(cursorVisible) {
                int cursorX = 0;
                int cursorY = 0;
                int charCount = 0;
                for (i = 0; i < brokenText.size(); i++) {
                    if (cursorPos <= brokenText.get(i).length() + charCount) {
                        cursorY = i;
                        cursorX = Math.max(cursorPos - charCount, 0);
                        break;
                    }
                    charCount += brokenText.get(i).length();
                }

                // In that tie case, the flag moves the cursor to column 0 of the following line,
                // as for a position just after a newline or a wrap.
                if (cursorAtNextLine && cursorY < brokenText.size() && cursorX == brokenText.get(cursorY).length()) {
                    // cursor should be at the beginning of the next line rather than at the end of the current one
                    cursorY++;
                    cursorX = 0;
                }

                float x = margin;
                // A cursor beyond the last line, or at column 0, is drawn at the left margin
                // without measuring.
                if(cursorX > 0 && cursorY < brokenText.size()) {
                    x += getActiveFont().getBounds(brokenText.get(cursorY).substring(0, cursorX)).width;
                }
                y = margin + getTextLineHeight() * cursorY;
                drawRect(x, y, scalePixels(2), getTextLineHeight());
            }

            afterDraw();

            // The first blink fires at once, then every 0.5 s.
            if(!blinkCursor.isScheduled()) Timer.schedule(blinkCursor, 0, 0.5f);

            refreshText();
        }

        private ArrayList<String> breakText() {
            // Wraps at the box width minus both margins, at the current font size. Callers add up
            // line lengths into text offsets and test lines for '\n', so the lines are treated as
            // covering every character, newlines included.
            return FontPool.breakAtSpaces(text, width - margin * 2, 1, getTextSizeUnscaled());
        }

        private class InputReceiver extends ClickListener {
            /**
             * Together with keyUp, these stop a held key from inserting more than once: the same
             * character is ignored until any key is released.
             */
            private boolean keyProcessed;
            private char lastKey;

            @Override
            public boolean touchDown(InputEvent event, float x, float rawY, int pointer, int button) {
                cursorAtNextLine = false;
                float y = flipY(rawY);
                float f = x - margin;
                y -= margin;
                ArrayList<String> brokenText = breakText();
                int lineNum = (int)(y / getTextLineHeight());
                // A click below the last line sends the cursor to the end. For non-empty text, a
                // newline is appended first if the text does not already end with one, so the
                // cursor starts a fresh line.
                if(lineNum >= brokenText.size()) {
                    // "to the end"
                    if(text.isEmpty()) {
                        cursorPos = text.length();
                    } else {
                        if(text.charAt(Math.max(0, text.length() - 1)) != '\n') {
                            text = text + "\n";
                        }
                        cursorPos = text.length();
                        cursorAtNextLine = true;
                    }
                } else {
                    cursorPos = 0;
                    for(int i = 0; i < lineNum; i++) {
                        // advance cursorPos to line needed
                        cursorPos += brokenText.get(i).length();
                    }
                    // computeVisibleGlyphs counts the characters that fit within the click's x,
                    // and that count becomes the column. If none fit, or only a leading newline
                    // fits, the cursor stays at the line's start offset with the flag set. If the
                    // last counted character is a newline, the cursor steps back to sit before it.
                    int xAdjust = getActiveFont().computeVisibleGlyphs(brokenText.get(lineNum), 0, brokenText.get(lineNum).length(), f);
                    if(xAdjust == 0 || (xAdjust == 1 && brokenText.get(lineNum).charAt(0) == '\n')) {
                        cursorAtNextLine = true;
                    } else {
                        cursorPos += xAdjust;
                        if(brokenText.get(lineNum).charAt(Math.max(0, xAdjust - 1)) == '\n') cursorPos--;
                    }
                }
                return true;
            }

            @Override
            public boolean keyUp(InputEvent event, int keyCode) {
                keyProcessed = false;
                return true;
            }

            @Override
            public boolean keyDown(InputEvent event, int keyCode) {
                switch(keyCode) {
                case Input.Keys.LEFT:
                    // Moving left sets the flag, so a boundary position shows at the start of the
                    // later line.
                    cursorAtNextLine = true;
                    if(cursorPos > 0) cursorPos--;
                    break;
                case Input.Keys.RIGHT:
                    if(cursorPos < text.length()) cursorPos++;
                    // The flag is cleared only at the very end of the text, where there is no
                    // later line to show.
                    cursorAtNextLine = cursorPos < text.length();
                    break;
                case Input.Keys.UP:
                case Input.Keys.DOWN:
                    int adjust;
                    if(keyCode == Input.Keys.UP) adjust = -1;
                    else adjust = 1;
                    ArrayList<String> brokenText = breakText();
                    // When the final line ends with a newline, an empty line is added so UP/DOWN
                    // can reach the position after it.
                    if(brokenText.get(brokenText.size() - 1).charAt(brokenText.get(brokenText.size() - 1).length() - 1) == '\n') brokenText.add("");
                    int charCount = 0;
                    int lineNum = 0;
                    int xChar = 0;
                    // Finds the cursor's line with the same tie rule as draw(). It measures the
                    // cursor's pixel x in that line, then finds the column with the same x in the
                    // line above or below.
                    for(int i = 0; i < brokenText.size(); i++) {
                        // figure out where the cursor should follow to
                        charCount += brokenText.get(i).length();
                        if(charCount > cursorPos || !cursorAtNextLine && charCount == cursorPos || i == brokenText.size() - 1) {
                            lineNum = i;
                            if (!(keyCode == Input.Keys.UP && lineNum <= 0) && !(keyCode == Input.Keys.DOWN && lineNum >= brokenText.size() - 1)) {
                                int guideXChar = cursorPos - (charCount - brokenText.get(i).length());
                                float xSpace = getActiveFont().getBounds(brokenText.get(i).substring(0, guideXChar)).width;
                                xChar = getActiveFont().computeVisibleGlyphs(brokenText.get(i + adjust), 0, brokenText.get(i + adjust).length(), xSpace);
                                // Without the flag, a column past the end of the target line is
                                // pulled back by one, so the cursor lands before that line's
                                // newline.
                                if(!cursorAtNextLine && xChar >= brokenText.get(i + adjust).length()) {
                                    // pop off the newline character
                                    xChar = Math.max(xChar - 1, 0);
                                }
                                if (xChar == 0) cursorAtNextLine = true;
                                else cursorAtNextLine = false;
                            }
                            break;
                        }
                    }
                    // UP on the first line or DOWN on the last leaves the cursor where it is.
                    if((keyCode == Input.Keys.UP && lineNum <= 0) || (keyCode == Input.Keys.DOWN && lineNum >= brokenText.size() - 1)) break;
                    cursorPos = 0;
                    for(int i = 0; i < lineNum + adjust; i++) {
                        cursorPos += brokenText.get(i).length();
                    }
                    cursorPos += xChar;
                }
                return true;
            }

            @Override
            public boolean keyTyped(InputEvent event, char key) {
                if(!keyProcessed || key != lastKey) {
                    // skip repeated events for the same key until it is released
                    lastKey = key;
                    if(key > 0) {
                        keyProcessed = true;
                        cursorAtNextLine = false;
                        // Code 8 is backspace and 127 is forward delete. Any other positive
                        // character is inserted at the cursor.
                        if(key == 8) {
                            // backspace
                            if(cursorPos > 0) {
                                String newText = text.substring(0, cursorPos - 1);
                                newText += text.substring(cursorPos);
                                text = newText;
                                refreshText();
                                cursorPos--;
                                // After a backspace, a cursor that now follows a newline shows at
                                // the start of the next line.
                                if(cursorPos > 0 && text.charAt(cursorPos - 1) == '\n') {
                                    cursorAtNextLine = true;
                                } else {
                                    cursorAtNextLine = false;
                                }
                            }
                        } else if(key == 127) {
                            // delete
                            if(cursorPos < text.length()) {
                                String newText = text.substring(0, cursorPos);
                                newText += text.substring(cursorPos + 1);
                                text = newText;
                                refreshText();
                            }
                        } else {
                            // print this char
                            if(key == '\r') {
                                // A carriage return is stored as '\n', so line breaks inside the
                                // text are always '\n'.
                                key = '\n';
                                cursorAtNextLine = true;
                            }
                            String newText = text.substring(0, cursorPos);
                            newText += key;
                            newText += text.substring(cursorPos);
                            text = newText;
                            refreshText();
                            cursorPos++;
                        }
                    }
                    // The height is recomputed after every accepted character, including ones that
                    // did not change the text.
                    adjustScroll();
                }
                return true;
            }
        }
    }

    private class EditTextScroller extends RenderNeederScrollPane {
        public EditTextScroller() {
            super(null);

            // Overscroll is off, so content cannot be dragged past its ends.
            setOverscroll(false, false);
            setWidget(editor);
        }

        @Override
        public void scrollY(float pixels) {
            // Clamps the current scroll amount, not the requested one, to between 0 and the
            // content height minus the viewport height, floored. The result goes to the editor's
            // text position before the pane scrolls.
            float scrollY = (float)Math.max(Math.floor(getScrollY()), 0);
            scrollY = (float)Math.min(scrollY, Math.floor(editor.getPrefHeight() - getHeight()));
            editor.setTextPosition(0, scrollY);
            super.scrollY(pixels);
        }

        @Override
        public float getPrefWidth() {
            // The pane's preferred size is the outer box size, so it keeps that size while the
            // inner widget grows.
            return width;
        }

        @Override
        public float getPrefHeight() {
            return height;
        }
    }
}
