/*
 * Holds one grid cell's identifier, a highlight flag and a three-way mark of clear, X or O, plus
 * the square it occupies when drawn.
 */
package com.ellaria.logic;

import com.ellaria.core.Rect;

/**
 * A single cell of a category table
 * 
 */
public class PuzzleCell {
	public static final int STATE_CLEAR = 0;
	public static final int STATE_XED = 1;
	public static final int STATE_OED = 2;
	
	String identifier;
	boolean highlighted;
	/**
	 * Starts at 0, which is STATE_CLEAR, since the constructor leaves it unset.
	 */
	int state;

	// location for drawing, etc.
	Rect loc;	
	
	PuzzleCell(String identifier) {
		this.identifier = identifier;
		highlighted = false;
	}
	
	void position(float x, float y, float size) {
		// loc stays null until this is called; size is used for both width and height.
		loc = new Rect(x,y,size,size);
	}
	
	public void clear() {
		state = STATE_CLEAR;
	}
	
	public void setX() {
		state = STATE_XED;
	}
	
	public void setO() {
		state = STATE_OED;
	}
	
	public boolean isClear() {
		return state == STATE_CLEAR;
	}
	
	public boolean isX() {
		return state == STATE_XED;
	}
	
	public boolean isO() {
		return state == STATE_OED;
	}

	public boolean isNotClear() {
		return state != STATE_CLEAR;
	}
	
	public boolean isNotX() {
		return state != STATE_XED;
	}
	
	public boolean isNotO() {
		return state != STATE_OED;
	}
}
