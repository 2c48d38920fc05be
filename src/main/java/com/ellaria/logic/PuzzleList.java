package com.ellaria.logic;

import com.badlogic.gdx.Gdx;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list of puzzles in a JSON array.
 * 
 */
public class PuzzleList {

	private JSONArray json;
	private boolean timesAvail;
	
	// the pack file is a JSON array of either categories (each holding
	// its puzzles in "levels") or, with individual stories, puzzles
	public PuzzleList(int packID) {
		try {
			// This makes the pack current; later calls read hasIndividualStories from whatever
			// pack is current when they run.
			Packs.setCurrent(packID);
			json = new JSONArray(Updater.getDataFileContents(Packs.current().file()));
		} catch (Exception e) {
			App.logError("PuzzleList","constructor", e.toString());
			Gdx.app.log("PuzzleList", "Likely Manifest Problem: Failed to open file " + Packs.current().file());
		}
	}
	
	public int[] categoryIDs() {
		int[] ids;
		if (Packs.hasIndividualStories()) {
			ids = new int[1];
			// Individual-story packs have no categories, so a single placeholder id -1 is
			// returned.
			ids[0] = -1;
		}
		else {
			ids = new int[json.length()];
			for (int i = 0; i < ids.length; i++) {
				try {
					// An entry that fails keeps id 0; ids are read as ints here but as strings in
					// folder().
					ids[i] = json.getJSONObject(i).getInt("folder");
				} catch (JSONException e) {
					App.logEvent("PuzzleList", "categoryIDs", e.toString());
				}
			}
			// After sorting, ids no longer follow the file's order.
			Arrays.sort(ids);
		}
		return ids;
	}
	
	/**
	 * Number of categories deep, or -1 if hasIndividualStories.
	 */
	public int categoryCount() {
	    return Packs.hasIndividualStories() ? -1 : json.length();
	}

	/**
	 * Get the folder name of the specified category number.  If
	 * "hasIndividualStories" then there is no category and the function
	 * returns null.
	 * 
	 * @param num
	 */
	public String folder(int num) {
		if (Packs.hasIndividualStories()) {
			return null;
		}
		else {
			try {
				// num is one-based: folder(1) reads element 0.
				return json.getJSONObject(num-1).getString("folder");
			} catch (JSONException e) {
				return null;
			}		    
		}
	}	

	public String title(int num) {
		if (Packs.hasIndividualStories()) {
			return null;
		}
		else {
			try {
				return json.getJSONObject(num-1).getString("storyTitle");
			} catch (JSONException e) {
				return null;
			}		    
		}
	}
	
	public String description(int num) {
		if (Packs.hasIndividualStories()) {
			return null;
		}
		else {
			try {
				return json.getJSONObject(num-1).getString("story");
			} catch (JSONException e) {
				return null;
			}		    
		}
	}
	
	public String storyID(int num) {
	    if (Packs.hasIndividualStories()) {
	        return null;
	    }
	    else {
	        try {
	            return json.getJSONObject(num-1).getString("storyID");
	        } catch (JSONException e) {
	            return null;
	        }                
	    }
	}
	
	/**
	 * Number of puzzles in a particular category.
	 */
	public int puzzleCount(int cat) {
	    if (Packs.hasIndividualStories()) {
	        // cat is ignored when stories are individual.
	        return json.length();
	    }
	    else {
			try {
				return json.getJSONObject(cat-1).getJSONArray("levels").length();
			} catch (JSONException e) {
				return 0;
			}		    
		}
	}

	/**
	 * Return total number of puzzles but only if hasIndividualStories.  Otherwise
	 * return -1.
	 */
	public int puzzleCount() {
	    return Packs.hasIndividualStories() ? json.length() : -1;
	}

	/**
	 * True if best times are available
	 */
	public boolean hasTimes() {
		return timesAvail;
	}
	
	/**
	 * Return the puzzle itself, or null if it can't be read.
	 * 
	 * @param cat
	 * @param puzzle
	 */
	public Puzzle getPuzzle(int cat, int puzzle) {
		// Returns null for a missing category, level or index.
		Puzzle pzzl = null;
		try {
		    if (Packs.hasIndividualStories()) {
		        pzzl = new Puzzle(json.getJSONObject(puzzle-1));
		    }
		    else {
		        pzzl = new Puzzle(json.getJSONObject(cat-1).getJSONArray("levels").getJSONObject(puzzle-1));
		    }
		} catch (JSONException e) {
		}
		return pzzl;
	}

	public Puzzle getPuzzle(int puzzle) {
		Puzzle pzzl = null;
		try {
	        // Always null for packs with categories.
	        pzzl = Packs.hasIndividualStories() ? new Puzzle(json.getJSONObject(puzzle-1)) : null;
		} catch (JSONException e) {
		}
		return pzzl;
	}

}
