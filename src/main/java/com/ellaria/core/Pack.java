package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

/**
 * Model for a pack that appears in the app.
 * 
 */
public class Pack {

	private String title = "";			// full pack title
	private String shortTitle = "";		// short title (for use on buttons)
	private String description = "";	// blurb description of the pack
	private String file = "";			// pack data file
	private String icon = "";			// icon file
	private int id;						// unique identifier/tag
	private String iapkey = "";			// in-app purchase key, if restricted
	private boolean timesAvail = true;
	private String[] oldIAPkeys = {};	// keys for previous in-app purchases of this same pack (if backwards-compatible)
	private boolean facebookEnable = false;
	private boolean forSale = true;
	private String price = "";

	public int id() {
		return id;
	}

	public String title() {
		return title;
	}

	public String shortTitle() {
		// Falls back to the full title when no short title is set.
		return shortTitle.isEmpty() ? title : shortTitle;
	}

	public String description() {
		return description;
	}

	public String file() {
		return file;
	}

	public String icon() {
		return icon;
	}

	public String iapkey() {
		return iapkey;
	}

	public boolean timesAvail() {
		return timesAvail;
	}

	public String[] oldIAPkeys() {
		return oldIAPkeys;
	}

	public boolean forSale() {
		// The forSale flag alone is not enough: free packs and packs already bought are never
		// offered.
		return forSale && !isFree() && !isPurchased();
	}

	/**
	 * Whether this pack is free (no purchase key and not Facebook-enabled).
	 * 
	 * @return
	 */
	public boolean isFree() {
		// A Facebook-enabled pack is never free, even when it has no purchase key.
		if (iapkey.isEmpty() && !facebookEnable)
			return true;
		else
			return false;
	}
	
	/**
	 * Whether this pack is playable (free, or purchased).
	 * 
	 * @return
	 */
	public boolean canPlay() {
		return isFree() || isPurchased();
	}

	public boolean facebookEnable() {
		return facebookEnable;
	}
	
	/**
	 * Whether this pack was previously purchased on this device.
	 * 
	 * @return
	 */
	public boolean isPurchased() {
		// Purchase state is a local directory named after the id. For example, pack 7 is bought
		// when "7" exists as a directory.
		return dir().isDirectory();
	}
	
	/**
	 * Mark this pack as purchased.  Do not call unless the pack was actually purchased!
	 */
	public void markPurchased() {
		FileHandle d = dir();
		// Calling this twice has no further effect, because the directory is only created when it
		// does not exist.
		if (!d.exists())
			d.mkdirs();
	}

	/**
	 * Remove the purchased mark for this pack.
	 */
	public void unmarkPurchased() {
		FileHandle d = dir();
		if (d.exists())
			d.delete();
	}
	
		
	private FileHandle dir() {
		FileHandle result = Gdx.files.local("" + id);
		return result;
	}

    public void setPrice(String priceString) {
        price = priceString;
    }

    public String getPrice() {
        // With no price set, the localized "BUY" label is shown instead.
        return price.isEmpty() ? AppCore.i18ng("BUY") : price;
    }
}
