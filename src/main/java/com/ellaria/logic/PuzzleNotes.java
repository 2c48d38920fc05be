/*
 * Lays out a note-taking screen with the puzzle's clue list and a text editor side by side above a
 * soft keyboard. update stores the puzzle and rebuilds the clues from it. It then restores which
 * clues were crossed off from a saved local state file when one exists, and loads and focuses the
 * editor text. The class serves as the CluesParent of its PuzzleClues, supplying the puzzle that
 * buildClues reads.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.ellaria.core.EditText;
import com.ellaria.core.SoftKeyboard;
import com.ellaria.core.Util;

import java.io.ObjectInputStream;

public class PuzzleNotes extends VerticalGroup implements CluesParent {
	
	//----------------------------------------------------------------------
	// Member variables
	//----------------------------------------------------------------------

	private Puzzle puzzle;
	
	private SoftKeyboard keyboard = new SoftKeyboard();
	private HorizontalGroup layout = new HorizontalGroup();
	private PuzzleClues clues;
	private EditText editor;

	//----------------------------------------------------------------------
	// Construction
	//----------------------------------------------------------------------

	public PuzzleNotes() {
		// Each half gets half the screen width and the height left after the action bar and
		// keyboard.
		clues = new PuzzleClues(this, Util.screenWidth()/2f, Util.screenHeight() - App.getActionBarHeight() - keyboard.getPrefHeight());
		editor = new EditText(Util.screenWidth()/2f, Util.screenHeight() - App.getActionBarHeight() - keyboard.getPrefHeight());
		layout.addActor(clues);
		layout.addActor(editor);
		addActor(layout);
		addActor(keyboard);
	}
	
	//----------------------------------------------------------------------
	// Public methods
	//----------------------------------------------------------------------

	void update(Puzzle p, String text) {
		puzzle = p;
		// The puzzle must be stored first, because buildClues reads it back through getPuzzle.
		clues.buildClues();
		try {
			FileHandle f = Gdx.files.local(p.getPuzzleID() + ".sta");
			if (f.exists()) {
				// The ObjectInputStream constructor consumes the serialization stream header, so
				// the offset below counts from after it.
				ObjectInputStream in = new ObjectInputStream(f.read());
				// skip a 14 byte header plus one byte per grid cell
				int offset = 14;
				// With 3 categories of 4 options the loop adds 4*4*2 and 4*4*1, giving 14 + 32 +
				// 16 = 62.
				for (int cat = p.categoryCount() - 1; cat > 0; cat--) {
					offset += (p.optionCount()*p.optionCount()*cat);
				}
				in.skip(offset);
				// clues follow each with 1 byte indicating if Xed
				for (int i = 0; i < p.clueCount(); i++) {
					// Any nonzero byte marks a crossed-off clue; read returns -1 at end of stream,
					// which leaves the clue uncrossed.
					clues.setCrossedOff(i, in.read() > 0);
				}
				in.close();
			}
		} catch (Exception e) {
			// A failure is only logged; clues keep whatever state was set so far and the editor is
			// still filled.
			App.logError("PuzzleNotes", "update", e.toString());
		}

		editor.setText(text);
		editor.grabFocus();
	}
	
	void focus() {
		editor.grabFocus();
	}
	
	String getText() {
		return editor.getText();
	}
	
	boolean[] getClueStates() {
		boolean[] result = new boolean[puzzle.clueCount()];
		for (int i = 0; i < result.length; i++) {
			result[i] = clues.isCrossedOff(i);
		}
		return result;
	}

	//----------------------------------------------------------------------
	// Interface methods
	//----------------------------------------------------------------------
	
	@Override
	public void refreshText() {
		// not needed
	}
	
	@Override
	public Puzzle getPuzzle() {
		return puzzle;
	}
	
	@Override
	public void messageTapped() {
		// not needed
	}
	
	//----------------------------------------------------------------------
	// Overridden methods
	//----------------------------------------------------------------------

	@Override
	public void sizeChanged() {
		// Replotting the keyboard first makes the editor height below use the keyboard's current
		// preferred height.
		keyboard.replot();
		editor.changeSize(Util.screenWidth()/2f, Util.screenHeight() - App.getActionBarHeight() - keyboard.getPrefHeight());
		super.sizeChanged();
	}
	
}
