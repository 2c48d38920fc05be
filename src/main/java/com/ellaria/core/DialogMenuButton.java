/*
 * One row of a dialog menu. It sizes itself from its label, draws a white bar with the label
 * centred in grey, and on a click passes its item's tag to the callback.
 */
package com.ellaria.core;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

/**
 * A button within a dialog menu which displays one of its items and calls the
 * DialogInterface's select() method when clicked.
 */
public class DialogMenuButton extends CustomWidget {
    
    private MenuItem item;
    private DialogInterface callback;
    
    public DialogMenuButton(MenuItem item, DialogInterface callback) {
        super();
        
        this.item = item;
        this.callback = callback;
        
        // Font style and size are set before measuring, so the measured width matches the drawn
        // text.
        setTextStyle(1);
        setTextSizeScaled(22);
        float textWidth = getActiveFont().getBounds(item.text).width;
        // Preferred width is the text width plus 40 px of padding. Height is two text lines.
        setPreferredSize(scalePixels(40) + textWidth, getTextLineHeight() * 2);
        
        addListener(new GestureReceiver());
    }
    
    @Override
    public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        
        setPenColor(-1);
        // The bar is inset 2 px on each side, so stacked buttons in the 1 px-spaced list look like
        // separate rows. DialogMenu's extra 4 px of width covers this inset.
        drawRect(scalePixels(2), 0, getWidth() - scalePixels(4), getHeight());
        
        setPenColor(0xff4c4c4c);
        setTextAlign(2);
        drawText(item.text, getWidth() / 2, getHeight() / 2 + getTextCapHeight() / 2);
        
        afterDraw();
    }
    
    private class GestureReceiver extends ClickListener {
        
        @Override
        public void clicked(InputEvent event, float x, float y) {
            // The item's tag is passed on, not the button's index, so callers decide what each
            // choice means.
            callback.select(item.tag);
        }
    }
}
