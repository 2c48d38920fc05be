/*
 * Word-wraps a message to a fixed width and draws it as centred lines over a khaki box, sizing
 * itself to fit. A tap anywhere on it is forwarded to the CluesParent through messageTapped.
 * setMessage must run before the first draw, because draw walks the line list that setMessage
 * fills.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.FontPool;

import java.util.ArrayList;

/**
 * Puzzle clues label allows line break, can display a message and tells
 * parent when touched.
 * 
 */
public class MessageLabel extends CustomWidget {

	private float width;
	private ArrayList<String> brokenText;
	private CluesParent parent;
	
    public MessageLabel(float width, CluesParent parent) {
    	this.width = width;
    	this.parent = parent;
        setTextStyle(1);
        setTextAlign(2);
        setTextSizeScaled(20);
        addListener(new GestureReceiver());
    }

    //----------------------------------------------------------------------
    // Public methods
    //----------------------------------------------------------------------

    void setMessage(String msg) {
    	refreshText();
    	// Lines are broken at spaces to fit width. The height then allows one line height per line
    	// plus a quarter line of padding, so three lines at a line height of 20 give 60 + 5 = 65.
    	brokenText = FontPool.breakAtSpaces(msg, width, 1, getTextSizeUnscaled());
    	setPreferredSize(width, brokenText.size()*getTextLineHeight() + 0.25f*getTextLineHeight());
    }
    
    @Override
    public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        
        // background
        setPenColor(AppColors.KHAKI);
        drawRect(0, 0, getWidth(), getHeight());
        
        // text
    	setPenColor(AppColors.MESSAGE_TEXT);
    	float y = 0.0f;
    	// y advances before each line is drawn, so line i is drawn at (i + 1) line heights,
    	// horizontally centred on the box.
    	for(int i = 0; i < brokenText.size(); i++) {
    		y+=getTextLineHeight();
	        drawText(brokenText.get(i), getWidth()/2f, y);
    	}
        
        afterDraw();
    }

    //----------------------------------------------------------------------
    // Listeners
    //----------------------------------------------------------------------

    private class GestureReceiver extends ClickListener {

        @Override
        public void clicked(InputEvent event, float x, float rawY) {
        	// let parent decide what to do
        	parent.messageTapped();
        }
    }

}
