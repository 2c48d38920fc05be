package com.ellaria.logic;

import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.Json;
import com.ellaria.core.Pack;

/**
 * List of all Packs and up to one pack that can be set as current.
 * 
 */
public class Packs {
	
	private static LogicPackList logicPackList;
	private static LogicPack currentPack;
	
	public static void init(boolean forceInit) {
        Json json = new Json();
        // Extra manifest fields are skipped instead of failing the parse.
        json.setIgnoreUnknownFields(true);
        // The manifest is re-read only when forced or when no non-empty list is cached.
        if (forceInit || logicPackList == null || logicPackList.count() == 0) {
            LogicPack packs[] = json.fromJson(LogicPack[].class, Updater.getDataFileContents("manifest.json"));
            logicPackList = new LogicPackList(packs);
        }
        
	}
	
	public static LogicPackList get() {
		return logicPackList;
	}

	public static LogicPack get(int id) {
		return logicPackList.getPack(id);
	}
	
	/**
	 * Null until setCurrent is called; hasIndividualStories needs it set.
	 */
	public static LogicPack current() {
		return currentPack;
	}
	
	public static void setCurrent(int id) {
		currentPack = logicPackList.getPack(id);
	}
	
	/**
	 * Whether the current Pack has individual stories.
	 */
	public static boolean hasIndividualStories() {
		return currentPack.individualStories();
	}
	
	/**
	 * Returns the relevant Pack for buying DLC: the first Pack for sale
	 * that is not for facebook purchase, or null if there is none.
	 */
	public static LogicPack getRelevantBuyPack() {
		for (Pack p : get().forSale()) {
			if (!p.facebookEnable()) {
				return (LogicPack) p;
			}
		}
		return null;
	}
	
	public static void setPrices(ArrayMap<String,String> iapkeyPrices) {
		// Prices that arrive before init are dropped and App is not notified.
		if (logicPackList != null) {
			logicPackList.setPrices(iapkeyPrices);
			App.onPricesRetrieved();
		}
	}

}
