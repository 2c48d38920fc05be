/*
 * A widget spanning the screen width from the bottom up, drawn as one filled rectangle, that asks
 * the given dialog to cancel when it is clicked.
 */
package com.ellaria.core;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

public class Shroud extends CustomWidget {
	
	private DialogInterface callback = null;
	
	public Shroud(DialogInterface cb,float exposeAtTop) {
		this.callback = cb;
		
		setWidth(Util.screenWidth());
		// Because y is 0, this height leaves a strip exposeAtTop tall uncovered at the top of the
		// screen.
		setHeight(Util.screenHeight() - exposeAtTop);
		setX(0);
		setY(0);
		
		this.addListener(new GestureReceiver());
	}
	
	@Override
	public void draw(Batch batch,float parentAlpha) {
		beforeDraw(batch);
		
		setPenColor(Integer.MIN_VALUE);
		drawRect(0,0,getWidth(),getHeight());
		
		afterDraw();
	}
	
	private class GestureReceiver extends ClickListener {
		
		@Override 
		public void clicked(InputEvent event,float x,float y) {
			
			// With a null callback, clicks have no effect.
			if (callback != null) 
				callback.cancel();
			
		}
	}

}
