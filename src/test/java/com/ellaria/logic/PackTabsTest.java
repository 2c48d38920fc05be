/*
 * On a fresh start, opens the Purchased tab and expects packs 0 and 1, with PLAY on pack 1;
 * tapping it must make pack 1 current and return to the playing tab with the weekly menu. Buy more
 * must then list pack 2 with BUY and pack 3 with Invite, and a tap on pack 2 must leave it
 * unpurchased. The helpers read a PackTable's labels and its private pack field.
 */
package com.ellaria.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.ellaria.ui.PackTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The Purchased tab plays another purchased pack; Buy more lists the packs for sale. */
public class PackTabsTest extends DesktopAppTest {

  private static List<String> texts(PackTable table) {
    List<String> texts = new ArrayList<String>();
    for (Label label : find(table, Label.class))
      texts.add(label.getText().toString());
    return texts;
  }

  private static int id(PackTable table) {
    // The table's pack is private, so it is read by reflection.
    return DesktopAppTest.<LogicPack>field(table, "pack").id();
  }

  @Test
  public void purchasedPlaysAnotherPackBuyMoreOffersTheRest() {
    clean();
    start(480, 800);
    // BACK closes the first-run greeting before the tabs are used.
    key(Keys.BACK);
    tapTab(TabSet.Tab.MYPUZZLES);
    List<PackTable> owned = find(PackTable.class);
    assertEquals(2, owned.size());
    assertEquals(0, id(owned.get(0)));
    assertEquals(1, id(owned.get(1)));
    assertTrue(texts(owned.get(1)).contains(App.i18ng("PLAY")));
    // Tapping the centre of the table plays its pack.
    tap(owned.get(1));
    assertEquals(1, Packs.current().id());
    assertEquals(TabSet.Tab.PLAYING, find(TabWidget.class).get(0).getActiveTab());
    assertEquals(1, find(WeeklyPuzzlesMenu.class).size());

    tapTab(TabSet.Tab.BUYMORE);
    List<PackTable> forSale = find(PackTable.class);
    assertEquals(2, forSale.size());
    assertEquals(2, id(forSale.get(0)));
    assertTrue(texts(forSale.get(0)).contains(App.i18ng("BUY")));
    assertEquals(3, id(forSale.get(1)));
    // Pack 3 is offered through an invite rather than a purchase.
    assertTrue(texts(forSale.get(1)).contains(App.i18ng("Invite")));
    // No store on the desktop: BUY leaves the pack unpaid.
    tap(forSale.get(0));
    assertFalse(Packs.get(2).isPurchased());
    stop();
  }
}
