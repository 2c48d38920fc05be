/*
 * Builds a tappable preview of one puzzle pack. The preview shows an icon, up to two grid-size
 * images, a headline and subheadline, three circled counts of unfinished puzzles by difficulty,
 * and a play, price or invite button. The constructor loads those counts from a per-pack JSON file
 * through the nested Cache, or computes and saves them with updateCache, and then calls refresh to
 * lay everything out. The Facebook colour scheme applies when the pack is Facebook-enabled and not
 * yet playable, and it adds a one-line description row below. A tap plays, unlocks by invite, or
 * buys the pack.
 */
package com.ellaria.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.Scaling;
import com.ellaria.core.AppConstants;
import com.ellaria.core.AppCore;
import com.ellaria.core.FontPool;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Util;
import com.ellaria.logic.App;
import com.ellaria.logic.AppColors;
import com.ellaria.logic.LogicPack;
import com.ellaria.logic.Packs;
import com.ellaria.logic.PuzzleList;
import com.ellaria.logic.PuzzleStatus;
import com.ellaria.logic.TabSet;
import com.ellaria.richtext.LightLabel;
import com.ellaria.social.FacebookFriendsInviteCallback;

/**
 * Renders a preview table for a puzzle pack.
 */
public class PackTable extends Table {
	/**
	 * Assigned by setColors, which refresh calls before buildBuyTable reads them.
	 */
	private Color colorBg, colorBorder;
	/**
	 * Final but refilled in place on every setColors call, so the circle that uses it sees the
	 * current value.
	 */
	private final Color colorHighlightBg = new Color();
    /**
     * The constructor replaces this empty Cache with the loaded or computed one, and its counts
     * become the circled numbers.
     */
    private Cache cache = new Cache();
	private final float pad;
	private final float width;
	private final LogicPack pack;
	private final String headline;
    /**
     * Fixed at construction, so refresh keeps the same scheme even if the pack later becomes
     * playable.
     */
    private final boolean useFbScheme;

	/**
	 * Written by buildBuyTable and used by facebookDescription as its starting size, so the buy
	 * table must be built first, as refresh does.
	 */
	private int largeFontSize;
    /**
     * Shared by Cache.save and Cache.load, which write and read the public count fields by name.
     */
    private static final Json json = new Json();
    
    public PackTable(float width, LogicPack pack){
        // Padding defaults to 1.5% of the width, truncated; for example, a width of 800 gives a
        // pad of 12.
        this((int)(0.015f * width), width, pack);
    }
    
	public PackTable(float pad, float width, LogicPack pack){
	    this(pad, width, pack, null);
	}
	
	public PackTable(float pad, float width, LogicPack pack, String headline){
        this.pad = pad;
        this.width = width;
		this.pack = pack;
		this.headline = headline;
        this.useFbScheme = pack != null && pack.facebookEnable() && !pack.canPlay();

        // Cache.load returns null when the file is missing or unreadable, and only then does
        // updateCache compute the counts.
        cache = Cache.load(pack.id());
        if(cache == null){
            updateCache();
		}
		refresh();
    }

    /**
     * The highlight comes from the packed ARGB constant passed through AppColors.colorAlphaOnWhite
     * with factor 0.25; the other two colours are shared constants chosen by scheme.
     */
    private void setColors() {
        Color.argb8888ToColor(colorHighlightBg, useFbScheme ? AppColors.FACEBOOK_BORDER : AppColors.ACTION_BAR_BG);
        AppColors.colorAlphaOnWhite(colorHighlightBg, 0.25f);
        colorBg = useFbScheme ? AppColors.FACEBOOK_BG_COLOR : AppColors.PACK_LABEL_BG_COLOR;
        colorBorder = useFbScheme ? AppColors.FACEBOOK_BORDER_COLOR : AppColors.ACTION_BAR_BG_COLOR;
    }

	/**
	 * Rebuilds all children. The inner width is width minus 4 pads because the cell adds 2 pads on
	 * each side; for example, width 800 and pad 12 give 752 plus 24 on each side.
	 */
	public void refresh() {
		clearChildren();
        setColors();
        add(buildBuyTable(pad, width - pad * 4, pack, headline)).pad(pad * 2);
        if (useFbScheme) {
            row();
            add(facebookDescription(width - pad * 4)).expandX().fillX();
        }
        // This is Table.pack(), which sizes this table to its preferred size, and not the pack
        // field.
        pack();
	}
    
	/**
	 * Returns an empty Table for a null pack; otherwise it returns a clickable two-row table.
	 */
	private Table buildBuyTable(float pad, float width, final LogicPack pack, String headline){
		Table table;
		if (pack == null) {
			table = new Table();
		} else {
            // Base size is density × 1 on small screens and × 1.75 otherwise, and landscape scales
            // the text by 1.2. For example, density 2 in portrait on a large screen gives base
            // 3.5, large 49, medium 42 and button font 63.
            float baseFontSize = Util.getDensity() * (Util.isSmallScreen() ? 1 : 1.75f);
            largeFontSize = (int)(14.0f * baseFontSize * (Util.landscape() ? 1.2f : 1));
            int mediumFontSize = (int)(12.0f * baseFontSize * (Util.landscape() ? 1.2f : 1));
            Label.LabelStyle buyLabelStyle = new Label.LabelStyle(
					FontPool.getFont(useFbScheme ? 0 : 1, (int)(18.0f * baseFontSize)), Color.WHITE);
			LabelStyle boldStyleLarge = new LabelStyle(FontPool.getFont(0, largeFontSize), AppColors.PACK_LABEL_FG_COLOR);
			LabelStyle lightStyleMedium = new LabelStyle(FontPool.getFont(1, mediumFontSize), AppColors.PACK_LABEL_FG_COLOR);

            float doublePad = pad * 2.0f;
            // Icon size follows the shorter screen side; for example, 1080 px on a large portrait
            // screen with pad 12 gives 0.17×1080−24 = 159.6, and the grid images get 159.6/2.3 ≈
            // 69.4.
            float baseSize = (float) Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			float iconWidth = (Util.isSmallScreen() ? 0.25f : 0.17f) * baseSize - 
					(Util.landscape() ? (pad) : doublePad);
			float gridSizeWidth = iconWidth / 2.3f;
            float circleBorder = 2.2f * Util.getDensity();

            // Insets the second row by this amount on each side: 10% of the width, truncated, in
            // landscape, otherwise half a grid image.
            float row2pad = Util.landscape() ? (int)(0.1f * width) : (gridSizeWidth / 2.0f);
			
			Image icon = new Image(ImagePool.getImageFromManifest(Packs.get(), pack.id()));
			
			int[] gridSizes = pack.gridsizes();
			Table gridSizeTable = new Table();
			// Shows at most the first two grid sizes, one per row, stacked vertically.
			for (int i = 0; i < 2 && i < gridSizes.length; i++) {
				gridSizeTable.row();
				// Fully qualified because scene2d's Image is imported under the same simple name.
				Image img = new Image(com.ellaria.logic.Image.getGridImage(gridSizes[i]));
				gridSizeTable.add(img).size(gridSizeWidth);
			}
			
			Label lblHeadline, lblSubHeadline;
			// With a custom headline, the subheadline becomes the localized "TapHereToBuy" text
			// formatted with the pack's short title.
			if(headline == null){
				lblHeadline = new Label(pack.title(), boldStyleLarge);
				lblSubHeadline = new Label(pack.description(), lightStyleMedium);
			} else{
				lblHeadline = new Label(headline, boldStyleLarge);
				lblSubHeadline = new Label(AppCore.i18nf("TapHereToBuy", pack.shortTitle()), lightStyleMedium);
			}
			lblHeadline.setWrap(true);
			lblSubHeadline.setWrap(true);

            Actor[] imgCircles;
			// Individual-story, non-daily packs show only the hard count, and two empty actors
			// keep it in the third slot.
			if(pack.individualStories() && !pack.dailyVolume()){
                imgCircles = new Actor[] {
                    new Actor(),
                    new Actor(),
                    UiUtil.circledNumberLabel(cache.hardCount, AppColors.PACK_LABEL_FG_COLOR,
                            colorBorder, AppColors.PACK_LABEL_BG_COLOR, circleBorder)
                };
			} else {
				// Body fill deepens from easy to hard: white or colorBg, then the 25% highlight,
				// then the full border colour.
				imgCircles = new Actor[] {
                    UiUtil.circledNumberLabel(cache.easyCount, AppColors.PACK_LABEL_FG_COLOR,
                            colorBorder, (useFbScheme ? Color.WHITE : colorBg), circleBorder),
                    UiUtil.circledNumberLabel(cache.mediumCount, AppColors.PACK_LABEL_FG_COLOR,
                            colorBorder, colorHighlightBg, circleBorder),
                    UiUtil.circledNumberLabel(cache.hardCount, AppColors.PACK_LABEL_FG_COLOR,
                            colorBorder, colorBorder, circleBorder)
                };
			}
			
			Table buyBg = new Table();
            if (useFbScheme) {
                Image fbIcon = new Image(com.ellaria.logic.Image.FACEBOOK_LOGO.getImage());
                fbIcon.setScaling(Scaling.fit);
                // The logo is 80% of the button's height, with a 10% left inset, so it scales with
                // the button.
                buyBg.add(fbIcon).align(Align.center | Align.left).size(Value.percentHeight(0.8f, buyBg))
                        .padLeft(Value.percentHeight(0.1f, buyBg));
                buyBg.add(new Label(AppCore.i18ng("Invite"), buyLabelStyle)).center().pad(pad).expandX();
                buyBg.setBackground(UiUtil.tintedDrawable(ImagePool.getRect(), AppColors.FACEBOOK_FG_COLOR));
            } else {
                // Text is set after the label is added: "PLAY" when playable, otherwise the price.
                Label lblBuy = new Label("", buyLabelStyle);
                buyBg.add(lblBuy).pad(pad);
                if (pack.canPlay()) {
                    lblBuy.setText(App.i18ng("PLAY"));
                    buyBg.setBackground(UiUtil.tintedDrawable(ImagePool.getRect(), AppColors.ACTION_BAR_BG_COLOR));
                } else {
                    lblBuy.setText(pack.getPrice());
                    buyBg.setBackground(UiUtil.tintedDrawable(ImagePool.getRect(), AppColors.BUY_BTN_COLOR));
                }
            }
			
			Table textTable = new Table();
			textTable.add(lblHeadline).fillX().pad(pad);
			textTable.row().expand();
			textTable.add(lblSubHeadline).fillX().pad(pad);
			
			Table row1 = new Table();
            row1.add(icon).size(iconWidth).pad(pad);
			row1.add(gridSizeTable).fill().expandY();
			row1.add(textTable).expandX().fillX().top();
			
			Table row2 = new Table();
			// Circles are 85% of the first grid image's height, so pack.gridsizes() needs at least
			// one entry, or get(0) throws.
			for (int i = 0; i < imgCircles.length; i++){
				row2.add(imgCircles[i]).size(
						Value.percentHeight(0.85f, gridSizeTable.getChildren().get(0))).pad(pad)
                        .expandX().left();
			}

            // The button is 88% of that same grid image height and takes the row's remaining
            // width.
            row2.add(buyBg).pad(pad).expandX().fillX().height(
                    Value.percentHeight(0.88f, gridSizeTable.getChildren().get(0)));

			table = new Table();
			table.add(row1).width(width);
			table.row();
			table.add(row2).width(width - 2 * row2pad).expandX().fillX();
			table.row();

			// A playable pack opens on the playing tab; a Facebook-enabled one starts an invite;
			// any other is bought.
			table.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent e, float x, float y) {
                    if (pack.canPlay()) {
                        App.setPuzzlePack(pack.id(), false);
                        App.setCategoryMenuTab(TabSet.Tab.PLAYING);
                    } else if (pack.facebookEnable()) {
                        App.facebookInviteFriends(new FacebookFriendsInviteCallback() {
                            @Override
                            public void callback(final boolean friendsInvited) {
                                if (friendsInvited) {
                                    // postRunnable runs the enabling on the render thread,
                                    // whichever thread delivers the callback.
                                    Gdx.app.postRunnable(new Runnable() {
                                        @Override
                                        public void run() {
                                            App.enablePuzzlePack(pack.id(), true);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
						App.buyPuzzlePack(pack.id());
					}
				}
			});
			// Makes the table itself receive touches, so its ClickListener fires.
			table.setTouchable(Touchable.enabled);
		}
		return table;
	}

	/**
	 * Starts one step below largeFontSize and lowers it until the summed estimated widths fit.
	 * Because textWidth starts at Float.MAX_VALUE, the loop always runs at least once. Bold pieces
	 * use font 0 and light pieces use font 1.
	 */
	private Actor facebookDescription(float width) {
        int facebookFontSize = largeFontSize;
        float textWidth = Float.MAX_VALUE;
        String unlock = AppCore.i18ng("Unlock") + " ";
        String volumeBySharing = AppCore.i18ng("volumeBySharing") + " ";
        String appName = AppConstants.APP_NAME + " ";
        String withA = AppCore.i18ng("withA") + " ";
        String facebook = AppCore.i18ng("Facebook") + " ";
        String friend = AppCore.i18ng("Friend");

        // shrink the font until the whole line fits
        while (textWidth > width) {
            facebookFontSize--;
            textWidth = FontPool.getEstimatedTextWidth(unlock, 0, facebookFontSize);
            textWidth += FontPool.getEstimatedTextWidth(volumeBySharing, 1, facebookFontSize);
            textWidth += FontPool.getEstimatedTextWidth(appName, 0, facebookFontSize);
            textWidth += FontPool.getEstimatedTextWidth(withA, 1, facebookFontSize);
            textWidth += FontPool.getEstimatedTextWidth(facebook, 0, facebookFontSize);
            textWidth += FontPool.getEstimatedTextWidth(friend, 1, facebookFontSize);
        }
        LabelStyle boldStyle = new LabelStyle(FontPool.getFont(0, facebookFontSize), AppColors.FACEBOOK_FG_COLOR);
        LabelStyle lightStyle = new LabelStyle(FontPool.getFont(1, facebookFontSize), AppColors.FACEBOOK_FG_COLOR);

        Table table = new Table();
        // Empty cells of height pad give vertical margin above and below the text row.
        table.add().height(pad);
        table.row();
        table.add(new LightLabel(unlock, boldStyle));
        table.add(new LightLabel(volumeBySharing, lightStyle));
        table.add(new LightLabel(appName, boldStyle));
        table.add(new LightLabel(withA, lightStyle));
        table.add(new LightLabel(facebook, boldStyle));
        table.add(new LightLabel(friend, lightStyle));
        table.row();
        table.add().height(pad);
        table.setBackground(UiUtil.tintedDrawable(ImagePool.getRect(), AppColors.FACEBOOK_FG_COLOR));
        return table;
    }

    /**
     * At least 1 px; for example, density 2 gives (int) 2.4 = 2.
     */
    public static int borderWidth() {
        return (int) Math.max(Util.getDensity() * 1.2f, 1.0f);
    }

    /**
     * Counts need the pack's puzzle list, so it makes that pack current, reads the list, and
     * restores the previous pack. The previous id is saved first for that reason.
     */
    public void updateCache(){
		int packId = pack.id();
		cache = Cache.load(packId);
        if(cache == null){
            int saveCurrentId = Packs.current().id();
            cache = new Cache();
			App.setPuzzlePack(packId, false);
			PuzzleList puzzles = App.getPuzzleList();
            cache.setDifficultyCounts(pack, puzzles);
			Cache.save(packId, cache);
			App.setPuzzlePack(saveCurrentId, false);
		}
	}

	/**
	 * Deleting the file makes the next construction or updateCache recompute the counts.
	 */
	public static void clearCache(int packId){
		Cache.clear(packId);
	}
    
	/**
	 * Counts of puzzles not yet completed (completion != 2) per difficulty, persisted as JSON.
	 */
	public static class Cache {
		public int easyCount;
		public int hardCount;
		public int mediumCount;
        
		public void setDifficultyCounts(LogicPack pack, PuzzleList puzzles) {
			PuzzleStatus status;
			easyCount = 0;
			mediumCount = 0;
			hardCount = 0;

            // Individual-story packs are read as category -1 with puzzles numbered from 1. Any
            // difficulty other than 0 or 1, including -1, counts as hard.
            if (pack.individualStories()) {
                for (int i = 1; i <= puzzles.puzzleCount(); i++) {
                    status = App.retrievePuzzleStatus(-1, i);
                    if (status.completion != 2) {
                        if (status.difficulty == 0) {
                            easyCount++;
                        } else if (status.difficulty == 1) {
                            mediumCount++;
                        } else {
                            hardCount++;
                        }
                    }
                }
            } else {
				for (int i = 1; i <= puzzles.categoryCount(); i++) {
					for (int j = 1; j <= puzzles.puzzleCount(i); j++) {
						status = App.retrievePuzzleStatus(i, j);
						if (status.completion != 2) {
							if (status.difficulty == 0) {
								easyCount++;
							} else if (status.difficulty == 1) {
								mediumCount++;
							} else {
								hardCount++;
							}
						}
					}
				}
			}
			// Packs without difficulties get -1 for easy and medium, so all unfinished puzzles sit
			// in hardCount.
			if (!pack.hasDifficulties()) {
				easyCount = -1;
				mediumCount = -1;
			}

        }
        
        private static FileHandle statusFile(int packId) {
            // One file per pack in local storage, named by the pack id plus ".st4".
            return Gdx.files.local(packId + ".st4");
        }
        
        public static void clear(int packId) {
            // Uses the lock shared with save and load; Java locks are reentrant, so save can call
            // clear while holding it.
            synchronized(App.getFileSync()) {
                FileHandle statusFile = statusFile(packId);
                if (statusFile.exists()) {
                    statusFile.delete();
                }
            }
        }
        
        /**
         * Deletes before writing. Errors are logged, not thrown, so a failed save only means
         * recomputing later.
         */
        public static void save(int packId, Cache cache) {
            synchronized(App.getFileSync()) {
                clear(packId);
                try {
					json.toJson(cache, statusFile(packId));
				}
                catch(Exception e) {
					App.logError("PackLabel:Cache:save", "packId: " + packId, e.getMessage());
				}
            }
        }
        
        /**
         * Checks that the file exists before taking the lock. It returns null for a missing file
         * or a parse error, and callers treat null as "recompute".
         */
        public static Cache load(int packId) {
            Cache rVal = null;
            FileHandle statusFile = statusFile(packId);
            if (statusFile.exists()) {
                synchronized(App.getFileSync()) {
	                try {
	                    rVal = json.fromJson(Cache.class, statusFile);
	                }
                    catch(Exception e) {
						App.logError("PackLabel:Cache:load", "packId: " + packId, e.getMessage());
					}
                }
            }
            return rVal;
        }

        /**
         * Deletes the count files of every pack id listed by Packs.get().
         */
        public static void clearAll() {
            int[] ids = Packs.get().ids();
            for (int i = 0; i < ids.length; ++i) {
                clear(ids[i]);
            }
        }
	}
}
