package com.ellaria.logic;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.FontPool;
import com.ellaria.core.Prefs;
import com.ellaria.core.RenderNeederScrollPane;
import com.ellaria.core.Util;

/**
 * Scroll pane that lists the clues in a puzzle.
 * 
 */
public class PuzzleClues extends RenderNeederScrollPane {

	//----------------------------------------------------------------------
	// Member variables
	//----------------------------------------------------------------------

    private final float width;
    private final float height;
    private final float zoomSlop;
    private final CluesParent parent;
    
    private final VerticalGroup clueGroup;
    private final MessageLabel msgLabel;
    private ClueLabel[] clues;
    private float cluesHeight;
    
    //----------------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------------

    public PuzzleClues(CluesParent parent, float width, float height) {
		super(null, App.getUiSkin());
        this.width = width;
    	this.height = height;
    	this.parent = parent;
    	
    	// calc the zoom increment
    	zoomSlop = CustomWidget.scalePixels(20);
    	
    	// set up gui
    	clueGroup = new VerticalGroup();
    	// The scroll pane is built without a widget and gets the clue group here.
    	setWidget(clueGroup);
		msgLabel = new MessageLabel(width, parent);

		addListener(new GestureReceiver());
	}
	
    //----------------------------------------------------------------------
	// Public methods
	//----------------------------------------------------------------------
    
	/**
	 * Call to build clues from the current puzzle.  Optimize the text size.
	 */
	public void buildClues() {
        Puzzle p = parent.getPuzzle();
        
    	// build the list of clues
    	clueGroup.clearChildren();
        clues = new ClueLabel[p.clueCount()];
        cluesHeight = 0;
        for (int i = 0; i < clues.length; i++) {
        	// Clues are numbered from 1 and start at the saved size, or scaleFont(22) if none is
        	// saved.
        	clues[i] = new ClueLabel(i+1, p.clue(i), width, Prefs.readInt("clueTextSize", CustomWidget.scaleFont(22)));
        	clueGroup.addActor(clues[i]);
        	cluesHeight += clues[i].getPrefHeight();
        }
        
        // step up the font size until the clues fill 80% of the pane height
        int[] sizes = FontPool.initializedLightFonts();
        int fontSizeIndex = 0;
        float minHeight = 0.8f * height;
        while(cluesHeight < minHeight && fontSizeIndex+1 < sizes.length) {
        	cluesHeight = 0;
        	fontSizeIndex++;
        	for(int i=0;i<clues.length;i++) {
            	clues[i].changeTextSize(sizes[fontSizeIndex]);
        		cluesHeight += clues[i].getPrefHeight();
            }
        }
        
        // disable scrolling if on one pane
        if (cluesHeight < height) {
    		setScrollingDisabled(true, true);
        }
    }
    
	/**
	 * Put the message on top of the clues.  Scrolling is enabled and reset
	 * to the top only if the message and clues don't fit in the pane.
	 * @param msg
	 */
	void showMessage(String msg) {
		msgLabel.setMessage(msg);
		// Index 0 puts the message above all clues.
		clueGroup.addActorAt(0, msgLabel);
		for(int i = 0; i < clues.length; i++) {
        	clues[i].refreshText();
        }
        // cluesHeight is recalculated only by buildClues; zooming leaves it unchanged.
        if (cluesHeight + msgLabel.getPrefHeight() < height) {
    		setScrollingDisabled(true, true);
        }
		else {
    		setScrollingDisabled(true, false);
    		// Scroll to the top so the message is in view.
    		setScrollY(0f);
		}
	}
	
	void clearMessage() {
		// Does nothing if the message is not shown.
		if (msgLabel.hasParent()) {
			clueGroup.removeActor(msgLabel);
	        for(int i = 0; i < clues.length; i++) {
	        	clues[i].refreshText();
	        }
	        if (cluesHeight < height) {
	    		setScrollingDisabled(true, true);
	        }
			else {
	    		setScrollingDisabled(true, false);
			}
		}
	}
	
	/**
	 * clueNum is the zero-based array index, one less than the number shown on the clue.
	 */
	void setCrossedOff(int clueNum, boolean val) {
		clues[clueNum].setCrossedOff(val);
	}
	
	boolean isCrossedOff(int clueNum) {
		return clues[clueNum].isCrossedOff();
	}
	
	void clearAllClues() {
		for (int i = 0; i < clues.length; i++) {
			clues[i].setCrossedOff(false);
		}
	}

    //----------------------------------------------------------------------
	// Private methods
	//----------------------------------------------------------------------

	private void doZoom(int incrementAmount) {
		// Needs at least one clue; all clues share one size, so the first one stands for all.
		int textSize = clues[0].getCurrentTextSize();
		
		if (incrementAmount < 0) {
			// zooming down.  if it won't scroll, don't allow it
	    	int min = CustomWidget.scaleFont(Util.isSmallScreen() ? 12 : 20);
	    	if (textSize <= min) {
		    	float ch;
		        if (msgLabel.hasParent()) {
		        	ch = msgLabel.getPrefHeight();
		        }
		        else {
		        	ch = 0;
		        }
	        	for(int i=0;i<clues.length;i++) {
	        		ch += clues[i].getPrefHeight();
	            }
	        	if (ch < height) {
	        		return;
	        	}
	    	}
		}
		
		// do zoom
		int[] sizes = FontPool.initializedLightFonts();
		int fontSizeIndex = 0;
		// If textSize is not in the list, the index ends at sizes.length; -1 then selects the
		// largest size and +1 changes nothing.
		while(fontSizeIndex < sizes.length && textSize != sizes[fontSizeIndex]) {
			fontSizeIndex++;
		}
		fontSizeIndex += incrementAmount;
		
		// do not allow to go out of range of valid font sizes
		if (fontSizeIndex >= 0 && fontSizeIndex < sizes.length) {
			float ch;
	        if (msgLabel.hasParent()) {
	        	ch = msgLabel.getPrefHeight();
	        }
	        else {
	        	ch = 0;
	        }
        	for(int i=0;i<clues.length;i++) {
            	clues[i].changeTextSize(sizes[fontSizeIndex]);
        		ch += clues[i].getPrefHeight();
            }
    		// Vertical scrolling is turned off when everything fits.
    		setScrollingDisabled(true, ch < height);
    		msgLabel.refreshText();
    		parent.refreshText();
    		invalidateHierarchy();
    		// Saved so the next buildClues starts from this size.
    		Prefs.writeInt("clueTextSize", sizes[fontSizeIndex]);
		}
	}

	//----------------------------------------------------------------------
	// Overridden methods
	//----------------------------------------------------------------------
	
	@Override
	public float getPrefHeight() {
		// Never taller than the pane, however long the clue list.
		return Math.min(height, clueGroup.getPrefHeight());
	}
	
    //----------------------------------------------------------------------
    // Listeners
    //----------------------------------------------------------------------

    private class GestureReceiver extends ActorGestureListener {
    	private float zoomMovement;
    	private float lastZoomDistance;

        @Override
        public void zoom(InputEvent event, float initialDistance, float distance) {
    		// accumulate pinch movement and change the text size one step
        	// each time it exceeds the slop
        	if (distance == initialDistance) {
        		zoomMovement = 0;
        		lastZoomDistance = distance;
        	}
        	else {
        		float diff = distance - lastZoomDistance;
        		lastZoomDistance = distance;
        		zoomMovement += diff;
        		// With a slop of 20, moves of 8, 8 and 8 reach 24 and give one step; the movement
        		// then resets and the extra is dropped.
        		if (Math.abs(zoomMovement) > zoomSlop) {
        			if (zoomMovement > 0) {
        				doZoom(1);
        			}
        			else {
        				doZoom(-1);
        			}
        			zoomMovement = 0;
        		}
        	}
        }
        
        @Override
        public void tap(InputEvent event, float x, float y, int count, int button) {
        	// convert to clue group coordinates and toggle the tapped clue
        	y += (clueGroup.getHeight()-(PuzzleClues.this.getHeight() + PuzzleClues.this.getScrollY()));
        	for(int i=0; i<clues.length;i++) {
	        	if (y >= clues[i].getY() && y <= clues[i].getTop()) {
	       			clues[i].setCrossedOff(!clues[i].isCrossedOff());
	        		// Only the first matching clue toggles, even when a tap lands on a shared
	        		// edge.
	        		break;    		
	        	}
        	}
        }
    }

}
