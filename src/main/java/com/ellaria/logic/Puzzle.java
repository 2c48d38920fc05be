/*
 * Wraps one puzzle's JSON object and reads its labels, goal texts, clues, true cells, story and
 * timing fields by key. Each reader catches JSONException and falls back to 0, null or false
 * instead of throwing. The two parsing constructors log a failure and leave json null.
 */
package com.ellaria.logic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puzzle information object.
 * 
 */
public class Puzzle {

	private JSONObject json;
	
	public Puzzle(JSONObject database, String name) {
		try {
			json = database.getJSONObject(name);
		} catch (JSONException e) {
			App.logEvent("Puzzle", "init", e.toString());
		}
	}
	
	public Puzzle(String JSONString) {
		try {
			json = new JSONObject(JSONString);
		} catch (JSONException e) {
			App.logEvent("Puzzle", "init2", e.toString());
		}
	}
	
	public Puzzle(JSONObject jsonObj) {
		json = jsonObj;
	}
	
	public int categoryCount()
	{
		// count consecutive "labelsN" arrays that hold more than one entry;
		// stop at the first missing or near-empty one
		try {
		    // For example, labels1 and labels2 with four entries each and no labels3 give 2, while
		    // a labels2 with a single entry ends the count at 1 even if labels3 exists.
		    int i = 1;
			int result = 0;
			while (true) {
			    String s = "labels" + i; 
				if (json.has(s) && json.getJSONArray(s).length() > 1) {
					result++;
					i++;
				}
				else
				{
					return result;
				}
			}			
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public int optionCount() {
		try {
			// The option count is taken from labels1 alone, so every category is read as having
			// that many options.
			return this.json.getJSONArray("labels1").length();
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public String category(int num) {
		try {
			return json.getJSONArray("goaltext").getString(num);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String option(int num, int opt) {
		try {
			// num is zero-based while the keys start at 1, so option(0, 2) reads the third entry
			// of labels1.
			return json.getJSONArray("labels" + (num + 1)).getString(opt);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public int clueCount() {
		try {
			return json.getJSONArray("clues").length();
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public String clue(int num) {
		try {
			return json.getJSONArray("clues").getString(num);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String trueCell(int num) {
		try {
			return json.getJSONArray("alltrues").getString(num);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public boolean cellInTrueList(String id) {
		try {
			JSONArray trueArray = json.getJSONArray("alltrues");			
			for (int i = 0; i < trueArray.length(); i++) {
				// Matches only an identical identifier string; a JSON read error is logged and
				// reported as not found.
				if (id.compareTo(trueArray.getString(i)) == 0) {
					return true;
				}
			}
		} catch (JSONException e) {
			App.logEvent("Puzzle", "cellinTrueList", e.toString());
			return false;
		}
		return false;
	}
	
	public String getPuzzleID() {
		try {
			return json.getString("id");
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String getStoryID() {
		try {
			return json.getString("storyID");
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String storyTitle() {
		try {
			return json.getString("storyTitle");
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String story() {
		try {
			return json.getString("story");
		} catch (JSONException e) {
			return null;
		}
	}
	
	public String getPuzzleAsString() {
		// Serializes the whole wrapped object, including any fields the readers here do not use.
		return json.toString();
	}
	
	public long averageTime() {
		try {
			// The fractional part of avtime is dropped, so 93.7 returns 93.
			return (int)json.getDouble("avtime");
		} catch (JSONException e) {
			return 0;
		}
	}

	public long bestTime() {
		try {
			return (int)json.getLong("besttime");
		} catch (JSONException e) {
			return 0;
		}
	}
	
	public int difficulty() {
		try {
			return json.getInt("difficulty");
		} catch (JSONException e) {
			return 0;
		}
	}

	public String answerText() {
		try {
			return json.getString("answerText");
		} catch (JSONException e) {
			return null;
		}
		
	}
}
