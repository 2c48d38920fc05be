/*
 * Draws a vertical tab bar down the side of the category menu and turns taps on it into tab
 * changes. Each tab is a row `buttonHeight` tall, with row i starting at `i * buttonHeight`, where
 * i comes from `TabSet.indexOf`. `draw` paints the separators, the highlight for `activeTab`, and
 * then each tab's text and icon through the two `addTab` overloads. Counts and the pack title come
 * from the `TabWidget` fields. `GestureReceiver` maps a tap's y back to a row index and passes the
 * matching tab to `setActiveTab`.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.core.AppConstants;
import com.ellaria.core.Util;

public class TabSide extends TabWidget {
	/**
	 * Number of rows, taken once from `TabSet.count()`; it sets how many separators are drawn and
	 * the height of the tappable area.
	 */
	private final int numTabs;
	private final float buttonHeight;
	
	public TabSide(CategoryMenu parent) {
		super(parent);
		numTabs = TabSet.count();
		setTextSizeScaledToScreen(18);
		setTextStyle(0);
		setTextAlign(2);
		// Fixed here from the size-18 text, so later style changes inside `draw` do not change the
		// row height.
		buttonHeight = 3 * getTextLineHeight();
		// Portrait uses a quarter of the screen width and landscape uses width/3.5; the height is
		// the screen height minus the action bar.
		if (Util.portrait()) {
			setPreferredSize(Util.screenWidth()/4f, Util.screenHeight()-App.getActionBarHeight());	
		}
		else {
			setPreferredSize(Util.screenWidth()/3.5f, Util.screenHeight()-App.getActionBarHeight());
		}
		addListener(new GestureReceiver());
	}

	@Override
	public void draw(Batch canvas, float parentAlpha) {
		beforeDraw(canvas);
		setPenColor(AppColors.ACTION_BAR_BG);
		// One-scaled-pixel strip down the right edge, in the action bar colour.
		drawRect(getWidth()-scalePixels(1), 0, scalePixels(1), getHeight());
		float x = 0.10f*getWidth();
		// Separators begin just below the first row and repeat every `buttonHeight`; with
		// `buttonHeight` 60 and one scaled pixel as 1, they fall at y 61, 121, 181 and so on,
		// spanning 80% of the width from a 10% inset.
		float y = buttonHeight + scalePixels(1);
		setPenColor(AppColors.TAB_ACTIVE_BG);
		for (int i = 0; i < numTabs; ++i) {
			drawRect(x, y, 0.8f*getWidth(), scalePixels(2));
			y += buttonHeight;
		}
		// The highlight covers 90% of the active row and is followed by an action-bar-coloured
		// bar; for active index 2 and `buttonHeight` 60, the highlight spans 121–175 and the bar
		// spans 175–183.
		y = (buttonHeight * TabSet.indexOf(activeTab)) + scalePixels(1);
		float height = 0.9f * buttonHeight;
		drawRect(0, y, getWidth(), height);		
		setPenColor(AppColors.ACTION_BAR_BG);
		y += height;
		height = 0.1f * buttonHeight + scalePixels(2);
		drawRect(0, y, getWidth(), height);
		// Tab text is placed by each tab's `TabSet` index rather than by call order, so BUYMORE
		// and ACCOUNT only fill their rows when their flags are on.
		addTab(TabSet.Tab.PLAYING, playingName);
		if (TabSet.Tab.BUYMORE.enabled) {
			addTab(TabSet.Tab.BUYMORE, ""+forSaleCount);
		}
		addTab(TabSet.Tab.MYPUZZLES, ""+canPlayCount);
		addTab(TabSet.Tab.HELP);
		addTab(TabSet.Tab.MORE);
		if (AppConstants.USE_CLOUD)
			addTab(TabSet.Tab.ACCOUNT);
		afterDraw();
	}

	/**
	 * Two-line tab made of a value line and the label. Portrait stacks them, with the label one
	 * line height below the value. Landscape puts both on the row's middle baseline, the label at
	 * 15% of the width and the value at 85%.
	 */
	private void addTab(TabSet.Tab tab, String line1) {
		setPenColor(tab == activeTab ? AppColors.TAB_ACTIVE_FG : AppColors.TAB_FG);
		if (Util.portrait()) {
			setTextStyle(0);
			setTextAlign(2);
			float y = (buttonHeight * TabSet.indexOf(tab)) + (buttonHeight/3) + getTextCapHeight()/2;
			drawText(line1, getWidth()/2f, y);
			y += getTextLineHeight();
			setTextStyle(1);
			drawText(tab.label, getWidth()/2f, y);
		}
		else {
			setTextStyle(1);
			setTextAlign(0);
			float y = (buttonHeight * TabSet.indexOf(tab)) + (buttonHeight/2) + getTextCapHeight()/2;
			drawText(tab.label, getWidth() * 0.15f, y);
			setTextStyle(0);
			setTextAlign(1);
			drawText(line1, getWidth() * 0.85f, y);		
		}
	}
	
	private void addTab(TabSet.Tab tab) {
		int penColor;
		if (tab == activeTab) {
			penColor = AppColors.TAB_ACTIVE_FG;
		}
		else {
			penColor = AppColors.TAB_FG;
		}
		setPenColor(penColor);
		if (Util.portrait()) {
			// Allow 25% for padding
			float totalWidth = getActiveFont().getBounds(tab.label).width * 1.25f;
			totalWidth += getWidth() / 5f;
			float x = (getWidth()/2f) - (totalWidth/2f);
			// Adjust to center of tab, instead of overall widget
			x -= getWidth()/20f;
			float y = (buttonHeight * TabSet.indexOf(tab)) + 1.5f * getTextLineHeight();
			if (tab.icon != null) {
				setTextAlign(1);
				// The icon is drawn width/5 wide with the height returned by
				// `Util.heightForWidth`, centred vertically on y and tinted with the same pen
				// colour as the text.
				float height = Util.heightForWidth(tab.icon.getImage(), (int)(getWidth()/5f));
				drawImageShaded(tab.icon.getImage(), x, y - height/2f, (getWidth()/5f), height, penColor);
				drawText(tab.label, x + totalWidth, y + getTextCapHeight()/2);
			}
			else {
				setTextAlign(2);
				drawText(tab.label, getWidth()/2f, y+getTextCapHeight()/2);				
			}
		}
		else {
			// Landscape rows are centred vertically. The icon sits at 12.5% of the width and is
			// width/10 wide, and the label starts at 30%; without an icon the label starts at
			// 12.5%.
			float y = (buttonHeight * TabSet.indexOf(tab)) + (buttonHeight/2) + getTextCapHeight()/2;
			setTextAlign(0);
			setTextStyle(1);
			if (tab.icon != null) {
				float height = Util.heightForWidth(tab.icon.getImage(), (int)(getWidth()/10f));
				drawImageShaded(tab.icon.getImage(), getWidth()*0.125f, y - height / 2f, (getWidth()/10f), height, penColor);
				drawText(tab.label, getWidth() * 0.30f, y + getTextCapHeight() / 2);
			}
			else {
				drawText(tab.label, getWidth()*0.125f, y+getTextCapHeight()/2);
			}
		}
	}
	
	private class GestureReceiver extends ClickListener {
		@Override
		public void clicked(InputEvent event, float x, float rawY) {
			// Converts the listener's y into the same top-down space the drawing uses, so row 0 is
			// at the top.
			float y = flipY(rawY);
			float tabArea = buttonHeight * numTabs;
			// Taps below the last row are ignored.
			if (y > tabArea) return;
			// This reduces to y / `buttonHeight`; with `buttonHeight` 60, a tap at y 130 gives
			// index 2.
			int index = (int)((y / tabArea) * numTabs);
			setActiveTab(TabSet.index(index));
		}
	}
}
