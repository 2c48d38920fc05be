/*
 * Draws a horizontal tab bar across the screen with two or three equal slots, depending on whether
 * BUYMORE is enabled. Each slot shows a count or title above the tab label. A tap picks the slot
 * under its x position and hands the matching tab to `setActiveTab`.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.core.Util;

public class TabTop extends TabWidget {
	/**
	 * Fixed once when the class loads, so the flag has to be settled before this class is first
	 * used.
	 */
	private final static int numTabs = TabSet.Tab.BUYMORE.enabled ? 3 : 2;
	private final static float ratio = 1f / numTabs;
	
	public TabTop(CategoryMenu parent) {
		super(parent);
		setTextSizeScaledToScreen(24);	
		setTextStyle(0);
		setTextAlign(2);
		setPreferredSize(Util.screenWidth(), 3 * getTextLineHeight());
		addListener(new GestureReceiver());
	}
	
	@Override
	public void draw(Batch canvas, float parentAlpha) {
		beforeDraw(canvas);
		setPenColor(AppColors.ACTION_BAR_BG);
		drawRect(0, getHeight()-scalePixels(1), getWidth(), scalePixels(1));
		setPenColor(AppColors.WHITE);
		// Dividers sit between slots only; with 3 tabs and width 900 they fall at x 300 and 600.
		for (int i = 1; i <= numTabs-1; ++i) {
			drawRect(getWidth() * ratio * i - scalePixels(1), getHeight()*0.1f, scalePixels(2), getHeight() * 0.8f);
		}
		
		float width = getWidth() * ratio + scalePixels(1);
		// The highlight starts at the active tab's `TabSet` index times the slot width, with a
		// thin action bar strip across its bottom 10%.
		float x = getWidth() * ratio * TabSet.indexOf(activeTab) - scalePixels(1);
		setPenColor(AppColors.TAB_ACTIVE_BG);
		drawRect(x,  0, width, getHeight() * 0.9f);
		setPenColor(AppColors.ACTION_BAR_BG);
		drawRect(x, getHeight() * 0.9f, width, getHeight() * 0.1f);
				
		int slotIndex = 0;
		addTab(slotIndex++, TabSet.Tab.PLAYING, playingName);
		if (TabSet.Tab.BUYMORE.enabled)
			addTab(slotIndex++, TabSet.Tab.BUYMORE, ""+forSaleCount);
		addTab(slotIndex++, TabSet.Tab.MYPUZZLES, ""+canPlayCount);
		afterDraw();
	}

	private void addTab(int slot, TabSet.Tab tab, String line1) {
		// Slot centre: with width 900 and 3 slots, slot 1 gives 300 + 150 = 450.
		float x = slot * getWidth() / numTabs + getWidth() / (numTabs*2);
		setTextStyle(0);
		setPenColor(tab == activeTab ? AppColors.TAB_ACTIVE_FG : AppColors.TAB_FG);
		float y = getTextLineHeight() * 1.1f;
		drawText(line1, x, y);
		y += getTextLineHeight();
		setTextStyle(1);
		drawText(tab.label, x, y);
	}
	
	private class GestureReceiver extends ClickListener {
		@Override
		public void clicked(InputEvent event, float x, float y) {
			// Slot from the fraction of the width; x 500 of 900 with 3 slots gives (int) 1.66 = 1.
			int index = (int)((x / getWidth()) * numTabs);
			TabTop.this.setActiveTab(TabSet.index(index));
		}
	}
}
