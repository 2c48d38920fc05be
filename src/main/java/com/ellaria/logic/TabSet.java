package com.ellaria.logic;

import com.ellaria.core.AppCore;

/**
 * Utility class for managing the Tab enum which forms the tab bar.
 */
public class TabSet {
  private static final int PUZZLES_ACTIVE = 0;
  private static final int PURCHASE_ACTIVE = 1;
  private static final int PACK_SELECT_ACTIVE = 2;
  private static final int HELP_ACTIVE = 3;
  private static final int MORE_ACTIVE = 4;
  private static final int ACCOUNT_ACTIVE = 5;

  public static enum Tab {
    PLAYING   (AppCore.i18nf("Playing"), PUZZLES_ACTIVE),
    BUYMORE   (AppCore.i18nf("BUYMORE"),  PURCHASE_ACTIVE),
    MYPUZZLES (AppCore.i18nf("Purchased"), PACK_SELECT_ACTIVE),
    HELP      (AppCore.i18nf("Help"), HELP_ACTIVE, Image.NAVBAR_HELP_ICON_DEPRESSED),
    MORE      (AppCore.i18nf("More"), MORE_ACTIVE, Image.MORE_ICON),
		ACCOUNT		(AppCore.i18nf("CloudAccount"), ACCOUNT_ACTIVE, Image.CLOUD_ICON);

    final int id;
    final String label;
    final Image icon;
    /**
     * Tabs are enabled by default. count, indexOf and index all skip disabled tabs.
     */
    boolean enabled = true;

    Tab(String label, int tab, Image icon) {
      this.id = tab;
      this.label = label;
      this.icon = icon;
    }

    Tab(String label, int tab) {
      this(label, tab, null);
    }
  }

  /**
   * Return the number of active (enabled) tabs
   *
   * @return The number of enabled tabs currently active
   */
  public static int count() {
    int result = 0;
    for (Tab t: Tab.values()) {
      if (t.enabled) {
        result += 1;
      }
    }
    return result;
  }

  /**
   * Because the TabBar layout relies on position-based layout (while disabled tabs
   * interfere with this result), we need to determine what the position in the bar of a given
   * tab is.  If the given tab is not enabled, this method will return zero.
   *
   * @param thisTab The tab to check.
   * @return Either the position of the tab in the bar, or 0.
   */
  public static int indexOf(Tab thisTab) {
    // For example, with BUYMORE disabled, HELP is at position 2. A disabled tab also returns 0,
    // the same as the first tab.
    int result = 0;
    if (thisTab.enabled) {
      for (Tab t: Tab.values()) {
        if (thisTab == t) {
          break;
        } else if (t.enabled) {
          result += 1;
        }
      }
    }
    return result;
  }

  /**
   * This is the reverse of indexOf. A position with no matching tab gives PLAYING.
   */
  public static Tab index(final int indexOf) {
    for (Tab t: Tab.values()) {
      if (indexOf(t) == indexOf) {
        return t;
      }
    }
    return Tab.PLAYING;
  }
}
