package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.Interpolation;
import com.ellaria.logic.App;

/**
 * A toast provides simple feedback about an operation in a small popup. It
 * only fills the amount of space required for the message. Toasts
 * automatically fade out and disappear after a timeout.
 */
public class Toast extends CustomWidget {

    private String text; //your messaging
    private int textColor, backgroundColor;
    /**
     * fadeAlpha counts down from fadeAlphaSeconds to 0 once fadeDelay has run out.
     */
    private float x, y, fadeAlpha, fadeAlphaSeconds, fadeDelaySeconds, fadeDelay;

    public Toast() {
        text = "";
        setTextStyle(0);
        setTextSizeScaled(24);
        textColor = -16777216;
        backgroundColor = -1;
        x = Util.screenWidth()/2;
        y =  Util.screenHeight()/2;
        // One second at full opacity, then one second of fading.
        fadeAlphaSeconds = 1000f/1000;
        fadeDelaySeconds = 1000f/1000;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Set font style.
     * @param style the font style constant.
     */
    @Override
    public void setTextStyle(int style) {
        super.setTextStyle(style);
    }

    /**
     * Set the text font.
     * @param size is in font points.
     */
    @Override
    public void setTextSize(int size) {
        super.setTextSize(size);
    }

    /**
     * Set the text font.
     * @param sp is in scaled pixels.
     */
    @Override
    public void setTextSizeScaled(int sp) {
        super.setTextSizeScaled(sp);
    }

    /**
     * Set font size relative to the screen resolution.
     * @param sp is a scaled pixel size value.
     */
    @Override
    public void setTextSizeScaledToScreen(int sp) {
        super.setTextSizeScaledToScreen(sp);
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * Defaults to center screen.
     * @param x
     * @param y
     */
    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void show() {
        // Sized to the text plus five scaled pixels, then centred on x and y.
        setSize(getActiveFont().getBounds(text).width + scalePixels(5),
                getTextLineHeight());
        setPosition((x - (getWidth() / 2)), (y - (getHeight() / 2)));
        // Calling show again restarts both the delay and the fade.
        resetFade();
        setZIndex(102); //constant so it is on top
        App.getStage().addActor(this);
    }

    @Override
    public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        // background fade
        int alpha = (backgroundColor & 0xff000000) >>> 24;
        // Scales only the alpha byte and keeps the RGB bits. For alpha 255 halfway through the
        // fade, Interpolation.fade gives 0.5 and the result is alpha 127.
        int fadedBackground = ((int) (alpha * Interpolation.fade.apply(fadeAlpha / fadeAlphaSeconds)) & 0xff) << 24 | (backgroundColor & 0x00ffffff);
        setPenColor(fadedBackground);
        drawRect(0, 0, getWidth(), getHeight());
        // text fade
        alpha = (textColor & 0xff000000) >>> 24;
        int fadedText = ((int) (alpha * Interpolation.fade.apply(fadeAlpha / fadeAlphaSeconds)) & 0xff) << 24 | (textColor & 0x00ffffff);
        setPenColor(fadedText);
        drawText(text, scalePixels(5), getHeight()/2f + getTextCapHeight()/2f);
        afterDraw();
    }

    @Override
    public void act(float delta) {
        if (fadeAlpha > 0) {
            // Keeps frames coming for as long as the toast is fading.
            Gdx.graphics.requestRendering();
            fadeDelay -= delta;
            if (fadeDelay <= 0) {
                fadeAlpha = Math.max(0, fadeAlpha - delta);
                refreshText();
            }
        }
        else {
            // Takes itself off the stage once fully faded.
            remove();
        }
    }

    private void resetFade () {
        fadeAlpha = fadeAlphaSeconds;
        fadeDelay = fadeDelaySeconds;
    }

}
