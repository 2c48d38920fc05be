/*
 * Static helpers that read and write typed values in the libGDX Preferences store named by
 * AppConstants.APP_NAME, along with the key names the app uses. Each write flushes at once, so the
 * value is on disk even if the app stops right after. Each read returns a fallback when the key is
 * absent: the caller's value, or 0, false or "" for the one-argument overloads.
 */
package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

public abstract class Prefs {
	
	
	public final static String currentView = "currentView";
	public final static String previousView = "previousView";
	
	public final static String puzzlePack = "puzzlePack";
	public final static String currentPuzzle = "currentPuzzle";
	public final static String currentCategory = "currentCategory";

	
	public final static String soundEnabled = "soundEnabled";	
	public final static String colorScheme = "colorScheme";	
	public final static String clueTextSize = "clueTextSize";	
	public final static String isLandscapeGridLeft = "isLandscapeGridLeft";	
	public final static String cloudEnabled = "cloudEnabled";	
		
	/**
	 * Looks up the store on every call rather than holding it in a field.
	 */
	private static Preferences getPrefs() {
		Preferences result = Gdx.app.getPreferences(AppConstants.APP_NAME);
		return result;
	}
	
	public static boolean exists(String key) {
		Preferences prefs = getPrefs();
		
		boolean result = prefs.contains(key);
		
		return result;
	}
	
	public static void writeInt(String key,int num){
		Preferences prefs = getPrefs();
		prefs.putInteger(key, num);
		// Flushing after every put means a run of writes costs one flush each.
		prefs.flush();
	}
	/**
	 * valueIfNotExists is returned only when the key is absent; a stored value is returned even if
	 * it is 0.
	 */
	public static int readInt(String key,int valueIfNotExists){
		Preferences prefs = getPrefs();
		return prefs.getInteger(key, valueIfNotExists);
	}
	public static int readInt(String key){
		return readInt(key, 0);
	}
	
	public static void writeLong(String key,long num){
		Preferences prefs = getPrefs();
		prefs.putLong(key, num);
		prefs.flush();
	}
	public static long readLong(String key,long valueIfNotExists){
		Preferences prefs = getPrefs();
		return prefs.getLong(key, valueIfNotExists);
	}
	public static long readLong(String key){
		return readLong(key, 0);
	}
	
	public static void writeBoolean(String key,boolean Bool){
		Preferences prefs = getPrefs();
		prefs.putBoolean(key, Bool);
		prefs.flush();
	}
	public static boolean readBoolean(String key,boolean valueIfNotExists){
		Preferences prefs = getPrefs();
		return prefs.getBoolean(key, valueIfNotExists);
	}
	public static boolean readBoolean(String key){
		return readBoolean(key, false);
	}

	public static void writeString(String key,String value){
		Preferences prefs = getPrefs();
		prefs.putString(key, value);
		prefs.flush();
	}
	public static String readString(String key,String valueIfNotExists){
		Preferences prefs = getPrefs();
		return prefs.getString(key, valueIfNotExists);
	}
	public static String readString(String key){	
		return readString(key,"");	
	}
}
