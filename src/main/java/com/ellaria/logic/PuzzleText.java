/*
 * A centred, modal text dialog: a wrapped title on a coloured header band, with a scrolling white
 * description pane below it, at most 80% of the screen high. The constructor sizes everything from
 * the title's wrapped lines and the description's preferred height. It then builds a scroll pane
 * that shares the widget's origin, and a shroud. show() stacks shroud, panel and scroller on the
 * stage, in that order, and registers the widget as the active dialog. hide() removes all three
 * and restores any DialogCompletion that show() stashed.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.DialogInterface;
import com.ellaria.core.FontPool;
import com.ellaria.core.RenderNeederScrollPane;
import com.ellaria.core.Shroud;
import com.ellaria.core.Util;

import java.util.ArrayList;

public class PuzzleText extends CustomWidget implements DialogInterface {
	/**
	 * General flow:
	 * If for some reason we are called while another DialogCompletion is active, we stash it temporarily,
	 * and reinstate it when this is hidden.
	 */
	private DialogCompletion stashedCompletion;
	private ArrayList<String> brokenTitle;
	private RenderNeederScrollPane scroller;
	private Shroud shroud;
	private TextPane scrollable;

	public PuzzleText(String title, String desc) {
		// Width is 80% of the screen, and the title wraps at 96% of that. For example, a 1000 px
		// screen gives a width of 800 and a wrap width of 768.
		final float width = Util.screenWidth() * 0.8f;
		setTextSizeScaled(27);
		setTextStyle(0);
		brokenTitle = FontPool.breakAtSpaces(title, 0.96f * width, 0, getTextSizeUnscaled());
		scrollable = new TextPane(desc, width);
		// Height is the description's preferred height, plus 40 scaled pixels of header padding
		// (20 on each side of the title, as in draw), plus one line height per title line.
		// Anything above 80% of the screen is clipped, and the scroller handles the rest.
		float height = scrollable.getPrefHeight() + scalePixels(40) + getTextLineHeight() * brokenTitle.size();
		if (height > Util.screenHeight() * 0.8f) {
			height = Util.screenHeight() * 0.8f;
		}
		setSize(width, height);
		// The panel is centred, with its position floored to whole pixels.
		setX((float)Math.floor(Util.screenWidth() / 2f - width / 2));
		setY((float)Math.floor(Util.screenHeight() / 2f - height / 2));
		scroller = new RenderNeederScrollPane(scrollable, App.getUiSkin()) {
			@Override
			public void scrollY(float pixelsY) {
				// The current scroll is floored and clamped to the range 0 to (content height −
				// viewport height), then handed to the pane before the normal scroll runs. For
				// example, content 1200, viewport 500 and scroll 900 give y = 700.
				float y = (float)Math.max(Math.floor(getScrollY()), 0.0);
				y = (float)Math.min(y, Math.floor(scrollable.getPrefHeight() - getHeight()));
				scrollable.setTextPosition(0, y);
				super.scrollY(pixelsY);
			}
		};
		scroller.setOverscroll(false, false);
		scroller.setWidth(width);
		// The scroller is only as tall as the text needs, or as tall as the space left after the
		// header block if that is smaller. Short descriptions therefore get a short scroller.
		scroller.setHeight(Math.min(scrollable.getPrefHeight(), height - scalePixels(40) - getTextLineHeight() * brokenTitle.size()));
		scroller.setX(getX());
		scroller.setY(getY());
		shroud = new Shroud(this, 0f);
	}

	/**
	 * Description body: wrapped at 96% of the width in text style 1. Its preferred height is the
	 * line count times the line height, plus half a line. For example, 10 lines at 30 px give 315.
	 */
	private class TextPane extends CustomWidget {
		private ArrayList<String> brokenText;

		public TextPane(String text, float width) {
			setTextSizeScaledToScreen(24);
			setTextStyle(1);
			final int textSize = getTextSizeUnscaled();
			brokenText = FontPool.breakAtSpacesEstimated(text, 0.96f * width, 1, textSize);
			setPreferredSize(width, brokenText.size() * getTextLineHeight() + getTextLineHeight() / 2f);
		}

		@Override
		public void draw(Batch batch, float parentAlpha) {
			beforeDraw(batch);
			setPenColor(AppColors.BLACK);
			// A 2% left inset, which together with the 96% wrap width leaves 2% on each side.
			float x = getWidth() * 0.02f;
			float y = 0;
			for (int i = 0; i < brokenText.size(); i++) {
				// y advances before each draw, so line i sits at (i + 1) line heights.
				y += getTextLineHeight();
				drawText(brokenText.get(i), x, y);
			}
			afterDraw();
		}
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		beforeDraw(batch);
		setPenColor(AppColors.ACTION_BAR_BG);
		drawRect(0, 0, getWidth(), getHeight());
		setPenColor(AppColors.WHITE);
		setTextAlign(2);
		// The first title line is centred in a line-height slot after 20 scaled pixels of padding,
		// and each later line is one line height further on.
		float y = scalePixels(20) + getTextLineHeight() / 2f + getTextCapHeight() / 2f;
		for (int i = 0; i < brokenTitle.size(); i++) {
			drawText(brokenTitle.get(i), getWidth() / 2, y);
			y += getTextLineHeight();
		}
		setPenColor(AppColors.WHITE);
		// The white body rectangle starts where the header band ends and covers the rest of the
		// height.
		drawRect(0, scalePixels(40) + getTextLineHeight() * brokenTitle.size(), getWidth(), getHeight() - (scalePixels(40) + getTextLineHeight() * brokenTitle.size()));
		afterDraw();
	}

	@Override
  public void show() {
		// An active DialogCompletion is kept and remembered for hide(), rather than closed. Any
		// other active dialog is hidden.
		if (App.getActiveDialog() != null) {
			if (App.getActiveDialog() instanceof DialogCompletion) {
				stashedCompletion = (DialogCompletion)App.getActiveDialog();
			} else {
				App.getActiveDialog().hide();
			}
		}
		// Each actor is added and then brought to front in turn, so the scroller ends up drawn
		// above the panel, which is above the shroud.
		App.getStage().addActor(shroud);
		shroud.toFront();
		App.getStage().addActor(this);
    toFront();
		App.getStage().addActor(scroller);
		scroller.toFront();
		App.setActiveDialog(this);
	}

	@Override
	public void bringToFront() {
		shroud.toFront();
		toFront();
		scroller.toFront();
	}

	@Override
	public void hide() {
		shroud.remove();
		remove();
		scroller.remove();
		// This restores the stashed completion, or null if there was none. The field is then
		// cleared so a later show() starts fresh.
		App.setActiveDialog(stashedCompletion);
		stashedCompletion = null;
	}

	@Override
	public void select(int selectedButtonId) {}

	@Override
	public void cancel() {
		hide();
	}
}
