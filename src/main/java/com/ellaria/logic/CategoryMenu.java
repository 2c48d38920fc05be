/*
 * Lays out the whole-screen menu as a tab widget plus one content actor. The tabs sit above the
 * content in a vertical group on small screens and beside it in a horizontal group otherwise.
 * showMenu removes the current content and builds a fresh actor for the chosen tab. refresh
 * rebuilds the shown content while carrying its scroll offset over, and scroll posts a deferred
 * scroll of whichever scroller belongs to the active tab. The holder's child order (tab first,
 * content second) and the view fields that showMenu resets are state shared by these methods.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Pack;
import com.ellaria.core.RenderNeederScrollPane;
import com.ellaria.core.Spacer;
import com.ellaria.core.Util;
import com.ellaria.richtext.RichTextArea;
import com.ellaria.ui.BorderedDrawable;
import com.ellaria.ui.PackTable;

public class CategoryMenu extends Container<WidgetGroup> {

    /**
     * Options for scroll(): any value other than NO_SCROLL and SCROLL_TO_TOP, such as
     * SCROLL_TO_IAP, scrolls past every category label except the last.
     */
    static final int NO_SCROLL=0;
    static final int SCROLL_TO_TOP=1;
    static final int SCROLL_TO_IAP=2;
    
    private TabWidget tab;
    /**
     * Child 0 is always the tab widget, added in the constructor; child 1, when present, is the
     * content actor that showMenu replaces.
     */
    private WidgetGroup holder;

    private RenderNeederScrollPane puzzleScroller;
    private CategoryLabel[] categoryLabels;
    private Spacer[] categorySpacers;
    
    private RenderNeederScrollPane purchaseScroller;
    private VerticalGroup purchaseScrollable;
    private PackTable[] buyMoreLabels;
    
    private RenderNeederScrollPane packScroller;
    private VerticalGroup packScrollable;
    private PackTable[] myPuzzlesLabels;

    /**
     * showMenu sets all three to null before building, so a non-null helpView or moreView tells
     * refresh which rich text view is currently shown.
     */
    private Actor helpView, moreView, accountView;
    
    public CategoryMenu(PuzzleList puzzles) {
        // Empty arrays rather than null, so scroll() can sum label heights before any menu is
        // built; with no labels it simply computes 0.
        categoryLabels=new CategoryLabel[]{};
        categorySpacers=new Spacer[]{};
        buyMoreLabels=new PackTable[]{};
        myPuzzlesLabels=new PackTable[]{};
        // Small screens stack the tabs on top (TabTop), larger ones put them at the side
        // (TabSide); getContentsWidth and getContentsHeight subtract the tab size to match.
        if (Util.isSmallScreen()) {
            VerticalGroup vHolder = new VerticalGroup();
            vHolder.align(Align.top);
            holder = vHolder;
            
            tab = new TabTop(this);
        } else {
            HorizontalGroup hHolder = new HorizontalGroup();
            hHolder.align(Align.left);
            holder = hHolder;
            
            tab = new TabSide(this);
        }
        this.setActor(holder);
        // Added first so it stays at index 0, which showMenu depends on when it removes index 1.
        holder.addActor(tab);
        
        tab.restoreActiveTab();
        this.minWidth(Util.screenWidth());
    }

    /**
     * Lets the tab update itself, then rebuilds the content of whichever tab is active.
     */
    void updateStatus() {
        if (tab!=null) {
            tab.update();
            showMenu(tab.getActiveTab());
        }
    }
    
    /** scroll to the top, or past all but the last category */
    public void scroll(final int scrollOption) {
        if (scrollOption!=NO_SCROLL) {
            float dest=0.0f;
            if (scrollOption==SCROLL_TO_TOP)
                dest=0.0f;
            else {
                // Sums the heights of all labels but the last; for labels 100, 150 and 200 high
                // the destination is 250, the top of the third label.
                for (int i=0; i<categoryLabels.length-1; i++)
                    dest+=categoryLabels[i].getHeight();
            }
            final float scrollDest = dest;
            // Runs on the render thread later, so the scroller for the tab active at that moment
            // is used; tabs without a scroller are ignored.
            Gdx.app.postRunnable(new Runnable() {
                @Override public void run() {
                    switch (tab.getActiveTab()) {
                    case PLAYING:
                        puzzleScroller.setScrollY(scrollDest);
                        break;
                    case BUYMORE:
                        purchaseScroller.setScrollY(scrollDest);
                        break;
                    case MYPUZZLES:
                        packScroller.setScrollY(scrollDest);
                        break;
                    default:
                        break;
                    }
                }
            });
        }
    }
    
    private void buildPlayingMenu() {
        // Daily volumes show WeeklyPuzzlesMenu instead of category labels; the label arrays are
        // emptied so a later scroll to the last category computes 0.
        if (Packs.current().dailyVolume()) {
            LogicPack buyPack = Packs.getRelevantBuyPack();
            puzzleScroller=new WeeklyPuzzlesMenu(getContentsWidth(), getContentsHeight(), buyPack, App.getPuzzleList());
            categoryLabels = new CategoryLabel[] {};
            categorySpacers = new Spacer[] {};
        } else {
            final PuzzleList puzzles = App.getPuzzleList();
            // Preferred height equals getContentsHeight(): the screen minus the action bar, and
            // minus the tab strip on small screens.
            puzzleScroller=new RenderNeederScrollPane(null, App.getUiSkin()) {
                @Override public float getPrefHeight() {
                    return Util.screenHeight() - App.getActionBarHeight() - (Util.isSmallScreen()?tab.getPrefHeight():0);
                }
            };
            VerticalGroup puzzleScrollable=new VerticalGroup();
            // Only vertical scrolling is allowed.
            puzzleScroller.setScrollingDisabled(true,false);
            puzzleScrollable.setRound(false);
            puzzleScrollable.align(Align.top);
            if (Packs.hasIndividualStories()) {
                // One label per puzzle, numbered 1 to puzzleCount, each followed by a spacer, so
                // children alternate label at index 2i and spacer at 2i+1.
                categoryLabels = new CategoryLabel[puzzles.puzzleCount()];
                categorySpacers = new Spacer[categoryLabels.length];
                for (int i=0; i<categoryLabels.length; i++) {
                    categoryLabels[i]=new CategoryLabel(puzzles,i+1, Util.isSmallScreen() ? Util.screenWidth() : (Util.screenWidth()-tab.getPrefWidth()));
                    puzzleScrollable.addActorAt(i*2,categoryLabels[i]);
                    // A 1-pixel line in the action bar background colour, as wide as the contents
                    // area.
                    categorySpacers[i]=new Spacer((Util.isSmallScreen() ? Util.screenWidth() : (Util.screenWidth()-tab.getPrefWidth())), 1, AppColors.ACTION_BAR_BG);
                    puzzleScrollable.addActorAt(i*2+1,categorySpacers[i]);
                }
            } else {
                // One label per category id with spacers only between labels, so the last label
                // has none; this expects at least one id, since the spacer array is sized
                // ids.length-1.
                final int[] ids = puzzles.categoryIDs();
                categoryLabels = new CategoryLabel[ids.length];
                categorySpacers = new Spacer[ids.length-1];
                for (int i=0; i<ids.length; i++) {
                    categoryLabels[i]=new CategoryLabel(puzzles,ids[i], Util.isSmallScreen() ? Util.screenWidth() : (Util.screenWidth()-tab.getPrefWidth()));
                    puzzleScrollable.addActorAt(i*2,categoryLabels[i]);
                    if (i<categorySpacers.length) {
                        categorySpacers[i]=new Spacer((Util.isSmallScreen() ? Util.screenWidth() : (Util.screenWidth()-tab.getPrefWidth())), 1, AppColors.ACTION_BAR_BG);
                        puzzleScrollable.addActorAt(i*2+1,categorySpacers[i]);
                    }
                }
            }
            puzzleScroller.setWidget(puzzleScrollable);
        }
    }
    
    /**
     * Builds one bordered PackTable per pack for sale, followed by an info text; with nothing for
     * sale only the sold-out text is shown.
     */
    private void buildBuyMoreMenu(float contentsWidth) {
        purchaseScrollable=new VerticalGroup();
        purchaseScrollable.setRound(false);
        purchaseScrollable.align(Align.top);
        purchaseScroller = new RenderNeederScrollPane(purchaseScrollable, App.getUiSkin()) {
            @Override public float getPrefHeight() {
                return Util.screenHeight() - App.getActionBarHeight() - (Util.isSmallScreen()?tab.getPrefHeight():0);
            }
        };
        purchaseScroller.setScrollingDisabled(true,false);
        Pack[] packsForSale = Packs.get().forSale();
        buyMoreLabels = new PackTable[packsForSale.length];

        if (Packs.get().forSale().length>0) {  // if SOME puzzles are for sale
            int forSalePos=0;
            for (Pack pack : packsForSale) {
                buyMoreLabels[forSalePos] = new PackTable(contentsWidth, (LogicPack) pack);
                
                // Packs that are Facebook-enabled but not yet playable get the Facebook
                // background; all others get the normal pack label colour.
                Color color1=(pack.facebookEnable()&&!pack.canPlay()) ? AppColors.FACEBOOK_BG_COLOR : AppColors.PACK_LABEL_BG_COLOR;
                BorderedDrawable bg = new BorderedDrawable(ImagePool.getRect(), AppColors.ACTION_BAR_BG_COLOR, color1, PackTable.borderWidth());
                bg.setBorders(8);
                buyMoreLabels[forSalePos].setBackground(bg);
                
                purchaseScrollable.addActor(buyMoreLabels[forSalePos]);
                forSalePos++;
            }
            RichTextArea rta = new RichTextArea(Updater.getDataFileContents("buyMoreInfo.txt"), App.richTextAdapter, AppColors.RICH_TEXT_STYLE);
            // Fixed to the contents width and sized in height by the text's preferred height;
            // validate lays it out before it joins the list.
            Container<RichTextArea> infoContainer = new Container<RichTextArea>(rta).size(new Value.Fixed(contentsWidth), Value.prefHeight);
            infoContainer.setBackground(RichTextView.createBackground());
            infoContainer.validate();
            purchaseScrollable.addActor(infoContainer);
        } else {
            RichTextArea rtaSoldOut = new RichTextArea(Updater.getDataFileContents("soldout.txt"), App.richTextAdapter, AppColors.RICH_TEXT_STYLE);
            Container<RichTextArea> soldoutContainer = new Container<RichTextArea>(rtaSoldOut).size(new Value.Fixed(contentsWidth), Value.prefHeight);
            soldoutContainer.setBackground(RichTextView.createBackground());
            soldoutContainer.validate();
            purchaseScrollable.addActor(soldoutContainer);
        }
    }
 
    /**
     * Lists every playable pack as a bordered PackTable, then appends the purchases info text.
     */
    private void buildMyPuzzlesMenu(float contentsWidth) {
        packScrollable=new VerticalGroup();
        packScrollable.setRound(false);
        packScrollable.align(Align.top);
        packScroller = new RenderNeederScrollPane(packScrollable, App.getUiSkin()) {
            @Override public float getPrefHeight() {
                return Util.screenHeight() - App.getActionBarHeight() - (Util.isSmallScreen()?tab.getPrefHeight():0);
            }
        };
        packScroller.setScrollingDisabled(true,false);
        Pack[] packsCanPlay = Packs.get().canPlay();
        myPuzzlesLabels = new PackTable[packsCanPlay.length];
        int canPlayPos=0;
        for (Pack pack : packsCanPlay) {
            // getContentsWidth() gives the same value that showMenu passes as contentsWidth.
            myPuzzlesLabels[canPlayPos] = new PackTable(getContentsWidth(), (LogicPack) pack);
            BorderedDrawable bg = new BorderedDrawable(ImagePool.getRect(), AppColors.ACTION_BAR_BG_COLOR, AppColors.PACK_LABEL_BG_COLOR, PackTable.borderWidth());
            bg.setBorders(8);
            myPuzzlesLabels[canPlayPos].setBackground(bg);
            packScrollable.addActor(myPuzzlesLabels[canPlayPos]);
            canPlayPos++;
        }
        RichTextArea rta = new RichTextArea(Updater.getDataFileContents("purchasesInfo.txt"), App.richTextAdapter, AppColors.RICH_TEXT_STYLE);
        Container<RichTextArea> moreContainer = new Container<RichTextArea>(rta).size(new Value.Fixed(contentsWidth), Value.prefHeight);
        moreContainer.validate();
        moreContainer.setBackground(RichTextView.createBackground());
        packScrollable.addActor(moreContainer);
    }

    private void buildHelpView() {
        // Width is the screen minus the tab's preferred width and height the screen minus the
        // action bar, on both small and large screens.
        helpView = new RichTextView(Updater.getDataFileHandle("help.txt"), Util.screenWidth()-tab.getPrefWidth(), Util.screenHeight()-App.getActionBarHeight());
    }
 
    private void buildMoreView() {
        moreView = new RichTextView(Updater.getDataFileHandle("more.txt"), Util.screenWidth()-tab.getPrefWidth(), Util.screenHeight()-App.getActionBarHeight());
    }
    
    private void buildAccountView() {
        // When reached through showMenu the field has just been set to null, so a new
        // AccountStatus is built each time.
        if (accountView==null)
            accountView=new AccountStatus(Util.screenWidth()-tab.getPrefWidth(), Util.screenHeight()-App.getActionBarHeight());
    }
    
    private float getContentsWidth() {
        // For a 1080-wide screen with a 200-wide side tab this gives 880; on a small screen the
        // full 1080.
        return Util.isSmallScreen() ? Util.screenWidth() : (Util.screenWidth()-tab.getPrefWidth());
    }
    
    private float getContentsHeight() {
        // For a 1920-high small screen with a 120 action bar and a 96 tab strip this gives 1704.
        return Util.screenHeight() - App.getActionBarHeight() - (Util.isSmallScreen()?tab.getPrefHeight():0);
    }

    void showMenu(TabSet.Tab tab) {
        // Reads the children through the snapshot begin/end pair and removes the current content
        // at index 1, leaving the tab at index 0.
        Actor[] children = holder.getChildren().begin();
        if (children.length>1)
            holder.removeActor(children[1]);
        holder.getChildren().end();
        helpView = moreView = accountView = null;
        App.logToPasteboard("enter showMenu");
        switch (tab) {
        case PLAYING:
            buildPlayingMenu();
            holder.addActor(puzzleScroller);
            break;
        case BUYMORE:
            // When BUYMORE is disabled nothing is added, so only the tab shows.
            if (TabSet.Tab.BUYMORE.enabled) {
                buildBuyMoreMenu(getContentsWidth());
                holder.addActor(purchaseScroller);
            }
            break;
        case MYPUZZLES:
            buildMyPuzzlesMenu(getContentsWidth());
            holder.addActor(packScroller);
            break;
        case HELP:
            buildHelpView();
            holder.addActor(helpView);
            break;
        case MORE:
            buildMoreView();
            holder.addActor(moreView);
            break;
        case ACCOUNT:
            buildAccountView();
            holder.addActor(accountView);
            break;
        default: 
            break;
        }
        App.logToPasteboard("exiting showMenu");
    }

    public TabWidget getTab() {
        return tab;
    }

    /**
     * All size getters return the screen size, so the menu always fills exactly one screen
     * whatever its children want.
     */
    @Override public float getMinWidth() {
        return Util.screenWidth();
    }

    @Override public float getMinHeight() {
        return Util.screenHeight();
    }

    @Override public float getPrefWidth() {
        return Util.screenWidth();
    }

    @Override public float getPrefHeight() {
        return Util.screenHeight();
    }

    @Override public float getMaxWidth() {
        return Util.screenWidth();
    }

    @Override public float getMaxHeight() {
        return Util.screenHeight();
    }

    /**
     * Rebuilds the current content and restores its scroll offset: the offset is read from the old
     * actor before showMenu replaces it, then applied to the new one.
     */
    public void refresh() {
        float scroll = 0.0f;
        if (helpView!=null) {
            scroll = ((RichTextView)helpView).getScrollY();
            showMenu(TabSet.Tab.HELP);
            ((RichTextView)helpView).setScrollY(scroll);
        } else if (moreView!=null) {
            scroll = ((RichTextView)moreView).getScrollY();
            showMenu(TabSet.Tab.MORE);
            ((RichTextView)moreView).setScrollY(scroll);
        } else {
            // Scroller tabs read their offset from the pane that the active tab maps to; other
            // tabs get null and keep 0.
            RenderNeederScrollPane pane = getActivePane();
            if (pane!=null)
                scroll = pane.getScrollY();
            showMenu(tab.activeTab);
            pane = getActivePane();
            if (pane!=null) {
                // Layout runs first so the new pane knows its scroll range before setScrollY;
                // updateVisualScroll then jumps there instead of animating from the top.
                pane.validate();
                pane.setScrollY(scroll);
                pane.updateVisualScroll();
            }
        }
    }
 
    /**
     * Maps the active tab to its scroller field, or null for help, more, account and any other
     * tab; the local variable shadows the field of the same name.
     */
    private RenderNeederScrollPane getActivePane() {
        RenderNeederScrollPane puzzleScroller;
        switch (tab.getActiveTab()) {
        case PLAYING:
            puzzleScroller = this.puzzleScroller;
            break;
        case BUYMORE:
            puzzleScroller = purchaseScroller;
            break;
        case MYPUZZLES:
            puzzleScroller = packScroller;
            break;
        default:
            puzzleScroller = null;
            break;
        }
        return puzzleScroller;
    }

}
