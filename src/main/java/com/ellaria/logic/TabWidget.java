/*
 * Holds the state shared by the tab bars: the active tab, the pack title and counts, and the
 * parent menu to notify. `update` reloads the title and counts from `Packs`. `setActiveTab`
 * switches the menu and stores the tab id in `Prefs`, and `restoreActiveTab` reads that id back
 * later. `getActiveTab` falls back to PLAYING and logs an event when no tab is set.
 */
package com.ellaria.logic;

import com.ellaria.core.CustomWidget;
import com.ellaria.core.Prefs;

public abstract class TabWidget extends CustomWidget {

	private static final String activeTabProp = "activeTab";
	protected TabSet.Tab activeTab;
	protected CategoryMenu parent;
	protected int forSaleCount;
	protected int canPlayCount;
	protected String playingName;
	
	public TabWidget(CategoryMenu parent) {
		this.parent = parent;
		// Runs before any subclass constructor body, so it must not depend on subclass fields.
		update();
	}
	
	public void update() {
		refreshText();
		playingName = Packs.current().shortTitle();
		forSaleCount = Packs.get().forSaleCount();
		canPlayCount = Packs.get().canPlayCount();
	}
	
	void setActiveTab(TabSet.Tab tab) {
		// Reselecting the current tab does nothing, so the menu is not shown again and the
		// preference is not rewritten.
		if (tab != activeTab) {
			refreshText();
			activeTab = tab;
			parent.showMenu(tab);
			Prefs.writeInt(activeTabProp, tab.id);	
		}
	}

	TabSet.Tab getActiveTab() {
		// An unset tab cannot be switched on
		if (activeTab == null) {
			App.logEvent("BUGUnsetTab");
			activeTab = TabSet.Tab.PLAYING;
			return activeTab;
		}
		switch (activeTab) {
		case PLAYING:
		case BUYMORE:
		case MYPUZZLES:
		case HELP:
		case MORE:
		case ACCOUNT:
			break;
		default:
			App.logEvent("BUGUnsetTab");
			activeTab = TabSet.Tab.PLAYING;
			break;
		}
		return activeTab;
	}
	
	void restoreActiveTab() {
		// Defaults to PLAYING's id; if the stored id matches no tab, nothing is set.
		int id = Prefs.readInt(activeTabProp, TabSet.Tab.PLAYING.id);
		for (TabSet.Tab tab : TabSet.Tab.values()) {
			if (tab.id == id) {
				setActiveTab(tab);
			}
		}
		
	}
}
