package com.ellaria.logic;

import com.ellaria.core.PackList;

/** The list of packs used for this app, typed as LogicPack.
 * @see PackList */
public class LogicPackList extends PackList {

	/**
	 * Static, so the most recently constructed list serves getPack for every instance.
	 */
	private static LogicPack[] logicPacks;

	public LogicPackList(LogicPack[] packs) {
		super(packs);
		logicPacks = packs;
	}

	/**
	 * Linear search by id; returns null when no pack matches.
	 */
	@Override public LogicPack getPack(int packId) {
		LogicPack result = null;
		for (LogicPack pack : logicPacks) {
			if (pack.id() == packId) {
				result = pack;
				break;
			}
		}
		return result;
	}
}
