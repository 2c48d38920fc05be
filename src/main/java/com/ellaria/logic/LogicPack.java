/*
 * Pack settings for puzzle volumes, defaulting to five-by-five grids with difficulties on and the
 * other features off; file() turns a daily volume's base path into a per-week file.
 */
package com.ellaria.logic;

import com.badlogic.gdx.utils.StringBuilder;
import com.ellaria.core.Pack;
import com.ellaria.core.Util;

import java.util.Calendar;
import java.util.Locale;

public class LogicPack extends Pack {

	private String copyright = "";
	private boolean hasDifficulties = true;
	/**
	 * gridsizes returns this array itself, so a caller's changes alter the pack.
	 */
	private int[] gridSizes = new int[] { 5 };
	private boolean supportsHints;
	private boolean individualStories;
	private boolean hasAnswers;
	private boolean oldHints;
	private boolean dailyVolume;

	public String copyright() {
		return copyright;
	}

	public boolean individualStories() {
		return individualStories;
	}

	public boolean hasDifficulties() {
		return hasDifficulties;
	}

	public int[] gridsizes() {
		return gridSizes;
	}

	public boolean supportsHints() {
		return supportsHints;
	}

	public boolean hasAnswers() {
		return hasAnswers;
	}

	public boolean oldHints() {
		return oldHints;
	}

	public boolean dailyVolume() {
		return dailyVolume;
	}

	@Override public String file() {
		if (!dailyVolume)
			return super.file();
		else {
			// Daily volumes are stored per week: <file>/weekNN.json
			Calendar cal = Calendar.getInstance(Locale.FRANCE);
			StringBuilder sb = Util.sb();
			sb.append(super.file());
			sb.append("/week");
			// Week number is zero-padded to two digits under French week rules, where weeks start
			// on Monday, so week 7 gives base/week07.json.
			sb.append(cal.get(Calendar.WEEK_OF_YEAR), 2);
			sb.append(".json");
			return sb.toString();
		}
	}
}
