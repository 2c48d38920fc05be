package com.ellaria.core;

import com.badlogic.gdx.utils.ArrayMap;
import com.ellaria.ui.PackTable;

import java.util.ArrayList;
import java.util.List;

public class PackList {
	
	Pack[] packs = null;
	
	public PackList(Pack[] packList) {
		packs = packList;
	}
	
	/**
	 * Retrieve the pack with a given ID (tag).
	 * 
	 * @param tag
	 * @return
	 */
	public Pack getPack(int tag) {
		// Returns null when no pack has this tag. If ids repeat, the first match in array order
		// wins.
		Pack result = null;
		for (Pack p : packs) {
			if (p.id() == tag) {
				result = p;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The total number of packs, regardless of whether they're accessible in the store. 
	 * 
	 * @return
	 */
	public int count() {
		return packs.length;
	}
	
	/**
	 * The array of IDs for all packs.
	 * 
	 * Use this to loop over all packs regardless of availability in the store.
	 * 
	 * @return
	 */
	public int[] ids() {
		// Ids come back in the same order as the packs array.
		int[] result = new int[count()];
		for (int i = 0; i < result.length; i++) 
			result[i] = packs[i].id();
		return result;
	}
	
	/**
	 * The number of packs available for sale right now.
	 * 
	 * @return
	 */
	public int forSaleCount() {
		int count = 0;
		for (Pack p : packs) 
			if (p.forSale())
				count++;
		
		return count;
	}
	
	/**
	 * List of packs available for sale right now.
	 * 
	 * @return
	 */
	public Pack[] forSale() {
		ArrayList<Pack> result = new ArrayList<Pack>();
		for (Pack p : packs) 
			if (p.forSale())
				result.add(p);

		// Returns a new array in pack order, which is empty when nothing matches.
		return result.toArray(new Pack[0]);
	}
	
	/**
	 * The number of packs available for play right now (free or purchased).
	 * 
	 * @return
	 */
	public int canPlayCount() {
		int count = 0;
		for (Pack p : packs) 
			if (p.canPlay())
				count++;
		
		return count;
	}
	
	/**
	 * List of packs available for play right now.
	 * 
	 * @return
	 */
	public Pack[] canPlay() {
		ArrayList<Pack> result = new ArrayList<Pack>();
		for (Pack p : packs) 
			if (p.canPlay())
				result.add(p);

		return result.toArray(new Pack[0]);
	}
	
	/**
	 * Test whether a pack with the given ID exists.
	 * 
	 * Note that this is the complete list, regardless of purchase status.  Callers should
	 * check individual pack purchase status if needed.
	 * 
	 * @param tag
	 * @return
	 */
	public boolean packExists(int tag) {
		return getPack(tag) != null;
	}
	
	/**
	 * The list of all IAP keys.
	 * 
	 * This list includes all packs regardless of availability in the store.
	 * 
	 * @return
	 */
	public List<String> iapKeys() {
		ArrayList<String> result = new ArrayList<String>();
		for (Pack p : packs) {
		    // Packs with an empty purchase key are left out, so the list can be shorter than
		    // count().
		    if(!p.iapkey().isEmpty() && p.iapkey().length() > 0){
			result.add(p.iapkey());
		    }
		}
		return result;
	}
	
	/**
	 * Return the ID for a given IAP key, or -1 if no match.
	 * 
	 * This can match on both current and previous IAP keys (for backwards compatibility of older packs),
	 * regardless of availability in the store.
	 *
	 * @param iapKey
	 * @return
	 */
	public int idFromIAPKey(String iapKey) {
		// Packs are checked in array order. For each pack the current key is tried before its old
		// keys, and the first match wins.
		int result = -1;
		for (Pack p : packs) {
			if (iapKey.compareTo(p.iapkey()) == 0) {
				result = p.id();
				break;
			}
			
			// check for old keys for this pack
			for (String oldKey : p.oldIAPkeys()) {
				if (iapKey.compareTo(oldKey) == 0) {
					return p.id();
				}
			}
		}
		return result;
	}
	
	/**
	 * Clear caches for all packs.
	 */
	public void clearCache() {
		for (Pack p : packs) 
			PackTable.clearCache(p.id());
	}

    public void setPrices(ArrayMap<String, String> priceList) {
	for (int i = 0; i < priceList.size; i++) {
	    // Every key in priceList must match a current or old key of some pack, because the pack
	    // returned here is used directly.
	    getPack(idFromIAPKey(priceList.getKeyAt(i))).setPrice(priceList.getValueAt(i));
	}
    }

}
