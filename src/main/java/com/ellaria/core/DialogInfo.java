package com.ellaria.core;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.logic.App;

import java.util.ArrayList;

/**
 * Popup that shows a message to the user at the center of the screen.
 */
public class DialogInfo extends CustomWidget implements DialogInterface {
    private ArrayList<String> wrappedMessage;

    private Shroud shroud;

    public DialogInfo(String message) {
        // base size for this popup follows from font and spacing
        float width = Util.screenWidth() * 0.8f;
        // Height is 60 scaled pixels, plus one light line height per message line, plus two bold
        // line heights for the button.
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

        addListener(new GestureReceiver());
    }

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
        y = scalePixels(30) + getTextCapHeight();
        for (int i = 0; i < wrappedMessage.size(); ++i) {
            drawText(wrappedMessage.get(i), x, y);
            y += getTextLineHeight();
        }
        // One line height of gap separates the message from the button, and y becomes the center
        // of the OK circle.
        y += getTextLineHeight();

        // the OK button background is a circle
        drawCircle((float)getWidth() / 2.0f, y, getTextLineHeight());
        // add text on the background
        setTextStyle(STYLE_BOLD);
        setPenColor(getHeadingBgColor());
        // A baseline half a cap height below the center centers the capitals on the circle.
        drawText(AppCore.i18nf("OK"), (float)getWidth() / 2.0f,
                getTextCapHeight() / 2.0f + y);

        afterDraw();
    }

    /**
     * Shows this information popup.
     */
    public void show() {
        if(App.getActiveDialog() != null)
            App.getActiveDialog().hide();

        App.getStage().addActor(shroud);
        // A z-index beyond the stage's actor count moves the actor to the front. With fewer actors
        // than that, both end up on top with the popup above the shroud.
        shroud.setZIndex(100);
        App.getStage().addActor(this);
        setZIndex(101);

        App.setActiveDialog(this);
    }

    /**
     * Brings this widget to the front as much as possible
     * while maintaining it above the shroud.
     */
    public void bringToFront() {
        shroud.setZIndex(100);
        setZIndex(101);
    }

    /**
     * Hides this popup and shroud.
     */
    public void hide() {
        shroud.remove();
        remove();

        App.setActiveDialog(null);
    }

    /**
     * Handles user input from the dialog buttons.
     * For informational dialogs, always hides
     * the information popup.
     *
     * @param tag  ignored value
     */
    public void select(int tag) {
        hide();
    }

    /**
     * Handles the return key or other forms of cancelling.
     * For informational dialogs, always hides
     * the information popup.
     */
    public void cancel() {
        hide();
    }

    /**
     * Receives click events. Any tap closes the popup.
     */
    private class GestureReceiver extends ClickListener {

        public void clicked(InputEvent event, float x, float y) {
            // Any tap anywhere on the popup closes it, and the tag value is ignored.
            select(0);
        }
    }
}
