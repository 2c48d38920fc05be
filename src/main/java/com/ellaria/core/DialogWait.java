/*
 * Shows a modal busy indicator: a looping GIF spinner, with an optional word-wrapped message on a
 * heading-coloured panel. init sizes the panel to 80% of the screen width and the spinner to one
 * eighth. draw() advances the animation by each frame's delta time, and needsRendering() always
 * returns true so the spinner keeps moving. hide() disposes the spinner's first-frame texture and
 * drops the animation; after that, draw() renders nothing. select() and cancel() do nothing, so
 * only a direct hide() closes it.
 */
package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.ellaria.logic.App;

import java.util.ArrayList;

/**
 * An in-game dialog box which displays a busy wheel and a message if given.
 * Must be closed from outside by calling its hide() method.
 */
public class DialogWait extends CustomWidget implements DialogInterface, RenderNeeder {
    private Animation spinner;
    private float spinnerWidth;
    private float spinnerHeight;
    private float spinnerX;
    private float spinnerY;
    /**
     * Null when no message was given. draw() uses it to decide whether to paint the background and
     * text.
     */
    private ArrayList<String> wrappedMessage;

    private Shroud shroud;
    /**
     * Seconds accumulated across draws. They pick the current frame of the looping animation.
     */
    private float stateTime;
    
    public DialogWait(String spinnerFile) {
        super();
        
        init(null, spinnerFile);
    }
    
    public DialogWait(String msg, String spinnerFile) {
        super();
        
        init(msg, spinnerFile);
    }
    
    private void init(String msg, String spinnerFile) {
        // Both constructors end here; msg may be null.
        shroud = new Shroud(this, 0);
        
        spinner = GifDecoder.loadGIFAnimation(Animation.PlayMode.LOOP, spinnerFile);
        
        float width = Util.screenWidth() * 0.8f;
        // The spinner's height comes from its first frame for a width of one eighth of the screen.
        // With no message, the panel is exactly this tall.
        float height = Util.heightForWidth(spinner.getKeyFrames()[0], (int)Util.screenWidth() / 8);
        spinnerWidth = Util.screenWidth() / 8;
        spinnerHeight = height;
        // An empty message is treated the same as no message.
        if(null != msg && msg.length() > 0) {
            setTextStyle(1);
            setTextSizeScaled(22);
            // Lines wrap at 60% of the screen inside an 80% panel, which leaves side margins. They
            // are measured in style 1 at size 22, the same font draw() uses.
            wrappedMessage = FontPool.breakAtSpaces(msg, Util.screenWidth() * 0.6f, 1, getTextSizeUnscaled());
            height += getTextLineHeight() * wrappedMessage.size();
            // Two extra line heights of padding are measured in style 0's line height, not the
            // message font's.
            setTextStyle(0);
            height += getTextLineHeight() * 2;
        }
        spinnerX = width / 2 - spinnerWidth / 2;
        // The spinner is placed at the far end of the panel height, past the message lines. With
        // no message this gives 0.
        spinnerY = height - spinnerHeight;
        
        setSize(width, height);
        setX(Util.screenWidth() / 2 - width / 2);
        setY(Util.screenHeight() / 2 - height / 2);
    }
    
    @Override
    public void draw(Batch canvas, float parentAlpha) {
        // After hide() the spinner is null, so this widget draws nothing.
        if(null != spinner) {
            beforeDraw(canvas);
            
            // The panel background is painted only when there is a message; otherwise just the
            // spinner shows.
            if(null != wrappedMessage) {
                setPenColor(getHeadingBgColor());
                drawRect(0, 0, getWidth(), getHeight());
                
                setTextStyle(1);
                setTextSizeScaled(22);
                setPenColor(-1);
                setTextAlign(2);
                float x = getWidth() / 2;
                // The first baseline is 30 px in plus the cap height; each later line moves one
                // line height further.
                float y = scalePixels(30) + getTextCapHeight();
                for(int i = 0; i < wrappedMessage.size(); i++) {
                    drawText(wrappedMessage.get(i), x, y);
                    y += getTextLineHeight();
                }
            }
            
            stateTime += Gdx.graphics.getDeltaTime();
            // Looping is requested here as well as through the play mode given at load time.
            TextureRegion currentFrame = spinner.getKeyFrame(stateTime, true);
            drawImage(currentFrame, spinnerX, spinnerY, spinnerWidth, spinnerHeight);
            
            afterDraw();
        }
    }
    
    @Override
    public void show() {
        // Unlike DialogMenu, the previous dialog is not remembered, so hiding this one does not
        // restore it.
        if(null != App.getActiveDialog()) App.getActiveDialog().hide();
        App.getStage().addActor(shroud);
        shroud.toFront();
        App.getStage().addActor(this);
        toFront();
        App.setActiveDialog(this);
    }
    
    @Override
    public void bringToFront() {
        shroud.toFront();
        toFront();
    }
    
    @Override
    public void hide() {
        shroud.remove();
        remove();
        // The texture is released here, and draw() checks for null, so a hidden instance stops
        // drawing.
        if(null != spinner) spinner.getKeyFrames()[0].getTexture().dispose();
        spinner = null;
        App.setActiveDialog(null);
    }
    
    @Override
    public void select(int tag) {
        // override to handle selection
    }
    
    /**
     * Cancelling does nothing by default, so the wait stays up until hide() is called.
     */
    @Override
    public void cancel() {
        // override to handle cancelation
    }

    @Override
    public boolean needsRendering() {
        // Always true, so the renderer keeps producing frames while the spinner animates.
        return true;
    }
}
