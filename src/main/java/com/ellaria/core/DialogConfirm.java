package com.ellaria.core;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.logic.App;

import java.util.ArrayList;

/**
 * Asks the user to confirm an action. Includes cancel/ok button.
 */
public class DialogConfirm extends CustomWidget implements DialogInterface {
    // ok/cancel value passed to DialogInterface select()
    public static final int CANCEL = 0;
    public static final int OK = 1;

    private ArrayList<String> wrappedMessage;

    private Shroud shroud;
    private Rect cancelButton, okButton;

    public DialogConfirm(String message) {

        // base size for this popup follows from font and spacing
        float width = Util.screenWidth() * 0.8f;
        float height = scalePixels(60.0f);
        setTextStyle(STYLE_LIGHT);
        setTextSizeScaled(22);
        // with a preset text size, break the message at this width
        wrappedMessage = FontPool.breakAtSpaces(message, Util.screenWidth() * 0.6f,
                1, getTextSizeUnscaled());
        height += getTextLineHeight() * wrappedMessage.size();
        setTextStyle(STYLE_BOLD);
        height += getTextLineHeight() * 2;

        setSize(width, height);
        setX(Util.screenWidth() / 2.0f - width / 2.0f);
        setY(Util.screenHeight() / 2.0f - height / 2.0f);

        shroud = new Shroud(this, 0.0f);
        cancelButton = new Rect();
        okButton = new Rect();

        addListener(new GestureReceiver());
    }


    @Override
    public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        setPenColor(getHeadingBgColor());
        drawRect(0, 0, getWidth(), getHeight());
        float x, y;

        // print the message text in white
        setTextStyle(STYLE_LIGHT);
        setTextSizeScaled(22);
        setPenColor(0xffffffff);
        setTextAlign(ALIGN_CENTER);
        x = (float)getWidth() / 2.0f;
        // The first line's baseline sits 30 scaled pixels plus one cap height below the top.
        y = scalePixels(30) + getTextCapHeight();
        for (int i = 0; i < wrappedMessage.size(); ++i) {
            drawText(wrappedMessage.get(i), x, y);
            y += getTextLineHeight();
        }

        setTextStyle(STYLE_BOLD);
        setTextSizeScaled(22);
        // Cancel is a pill: its text width plus one line height of rounded end on each side. OK is
        // a circle whose diameter is its text width plus one line height. allWidth adds one line
        // height of gap between the two buttons.
        float button1Width = (float)getActiveFont().getBounds(AppCore.i18nf("Cancel")).width;
        button1Width += getTextLineHeight() * 2.0f;
        float button2Width = (float)getActiveFont().getBounds(AppCore.i18nf("OK")).width;
        button2Width += getTextLineHeight();
        float allWidth = button1Width + button2Width + getTextLineHeight();
        // button backgrounds are built from rectangle/circle primitives
        drawCircle((float)getWidth() / 2.0f - allWidth / 2.0f + getTextLineHeight(),
                getTextLineHeight() + y, getTextLineHeight());
        drawCircle((float)getWidth() / 2.0f - allWidth / 2.0f + button1Width - getTextLineHeight(),
                getTextLineHeight() + y, getTextLineHeight());
        drawRect((float)getWidth() / 2.0f - allWidth / 2.0f + getTextLineHeight(),
                y, button1Width - getTextLineHeight() * 2.0f, getTextLineHeight() * 2.0f);
        drawCircle((float)getWidth() / 2.0f + allWidth / 2.0f - button2Width / 2.0f,
                getTextLineHeight() + y, button2Width / 2.0f);
        // add text on the background
        setPenColor(getHeadingBgColor());
        // Adding half the cap height to the row center centers the capitals vertically on the
        // button.
        drawText(AppCore.i18nf("Cancel"),
                (float)getWidth() / 2.0f - allWidth / 2.0f + button1Width / 2.0f,
                getTextLineHeight() + y + getTextCapHeight() / 2.0f);
        drawText(AppCore.i18nf("OK"),
                (float)getWidth() / 2.0f + allWidth / 2.0f - button2Width / 2.0f,
                getTextLineHeight() + y + getTextCapHeight() / 2.0f);

        // define areas for flagging input events
        cancelButton.set((float)getWidth() / 2.0f - allWidth / 2.0f,
                y, button1Width, getTextLineHeight() * 2.0f);
        // Hit areas are recomputed on every draw in top-left coordinates. The OK area is the
        // square around its circle.
        okButton.set((float)getWidth() / 2.0f + allWidth / 2.0f - button2Width,
                y, button2Width, button2Width);

        afterDraw();
    }

    /**
     * Shows this confirmation dialog. Brings the shroud to the front
     * of the app and then this to the front of the shroud.
     */
    public void show() {
        // Only one dialog is active at a time, so showing this one hides the current one.
        if(App.getActiveDialog() != null)
            App.getActiveDialog().hide();

        // The shroud is added and raised first so that this dialog ends up above it.
        App.getStage().addActor(shroud);
        shroud.toFront();
        App.getStage().addActor(this);
        toFront();

        App.setActiveDialog(this);
    }

    /**
     * Brings this widget to the front as much as possible
     * while maintaining it above the shroud.
     */
    public void bringToFront() {
        shroud.toFront();
        toFront();
    }

    /**
     * Hides this dialog and shroud.
     */
    public void hide() {
        shroud.remove();
        remove();

        App.setActiveDialog(null);
    }

    /**
     * Handles user input from the dialog buttons.
     *
     * @param tag  OK or CANCEL
     */
    public void select(int tag) {
        // The tag is ignored, and both buttons only hide the dialog.
        hide();
    }

    /**
     * Handles the return key or other forms of cancelling.
     */
    public void cancel() {
        hide();
    }

    /**
     * Receives click events. Handles button taps.
     */
    private class GestureReceiver extends ClickListener {

        public void clicked(InputEvent event, float x, float rawY) {
            // This flips to the top-left coordinates used for the button rects.
            float y = flipY(rawY);
            // handle possible button presses
            if(cancelButton.contains(x, y))
                DialogConfirm.this.cancel();
            else if(okButton.contains(x, y))
                select(DialogConfirm.OK);
        }
    }
}
