/*
 * Shows a rich-text markup file in a RichTextArea, wrapped in a fading, smooth-scrolling
 * RichTextScroller, inside a table. build() reads the file, restores the zoom saved under the
 * "zoom" preference, and attaches a listener that saves later zoom changes. It then adds the
 * scroller at the size fixed at construction. The scroller's act() counts down renderTimeNeeded,
 * resetting it to one second while flinging, and needsRendering() reports whether any time
 * remains. refresh() swaps in Updater's handle for the same file name and rebuilds the content.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Prefs;
import com.ellaria.core.RenderNeeder;
import com.ellaria.core.Util;
import com.ellaria.richtext.RichTextArea;
import com.ellaria.richtext.RichTextScroller;

/**
 * The app's rich text view.
 */
public class RichTextView extends Table implements RenderNeeder {
	/**
	 * Preference key for the zoom level. The listener's own zoom field shadows it, hence the
	 * qualified RichTextView.zoom below.
	 */
	private static final String zoom			= "zoom";
	private RichTextArea area;
	private RichTextScroller scroller;
	/**
	 * Seconds of rendering still wanted. It is decremented by each frame's delta and set to 1
	 * during a fling.
	 */
	private float renderTimeNeeded;
	private FileHandle viewFile;
	/**
	 * Fixed at construction, so every rebuild by refresh() keeps the original size.
	 */
	private final float viewWidth, viewHeight;

	/**
	 * Construct a RichTextView object from a rich text formatted file.
	 *
	 * @param viewFile		File with the rich text markup
	 * @param width				Initial width
	 * @param height			Initial height
	 */
	public RichTextView(FileHandle viewFile, float width, float height) {
		this.viewFile = viewFile;
		viewWidth = width;
		viewHeight = height;
		setSkin(App.getUiSkin());
		build();
		setBackground(createBackground());
	}

	private void build() {
		String rawText = viewFile.readString();
		final float density = Util.getDensity();
		// Scales with screen density, for example 20 × 2 = 40 at density 2.
		float zoomSlop = 20 * density;
		area = new RichTextArea(rawText, App.richTextAdapter, AppColors.RICH_TEXT_STYLE);
		area.zoom(Prefs.readInt(zoom, 0));
		area.addListener(new ChangeListener() {
			// The last saved zoom, kept so the preference is written only when the zoom actually
			// changes, not on every change event.
			private int zoom = area.getZoom();

			@Override
			public void changed(ChangeEvent event, Actor actor) {
				int newZoom = area.getZoom();
				if (zoom != newZoom) {
					Prefs.writeInt(RichTextView.zoom, newZoom);
					zoom = newZoom;
				}
			}
		});
		scroller = new RichTextScroller(area, App.getUiSkin(), zoomSlop) {
			@Override
			public void act(float delta) {
				super.act(delta);
				// The countdown runs every frame, so needsRendering() turns false about one second
				// after a fling ends. While flinging, a render is also requested directly.
				renderTimeNeeded -= delta;
				if (isFlinging()) {
					Gdx.graphics.requestRendering();
					renderTimeNeeded = 1;
				}
				// On desktop, the zoom controller polls for zoom keys once per frame.
				if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
					getZoomController().checkKeyDown();
				}
			}

		};
		scroller.setOverscroll(false, false);
		scroller.setSmoothScrolling(true);
		scroller.setupFadeScrollBars(0.5f, 0.25f);
		add(scroller).size(viewWidth, viewHeight);
	}

	public static TextureRegionDrawable createBackground() {
		// Draws the shared rect texture tinted with RICH_TEXT_BG. The batch colour is saved first
		// and restored afterwards so later draws are not tinted. tmpColor is reused for every
		// draw.
		return new TextureRegionDrawable(new TextureRegion(ImagePool.getRect())) {
			private final Color tmpColor = new Color();

			@Override
			public void draw(Batch batch, float x, float y, float width, float height) {
				tmpColor.set(batch.getColor());
				batch.setColor(AppColors.RICH_TEXT_BG);
				super.draw(batch, x, y, width, height);
				batch.setColor(tmpColor);
			}
		};
	}

	/**
	 * Returns to the view stored in the "previousView" preference, falling back to the category menu.
	 */
	void exitToPreviousView() {
		// Codes 3 and 4 reopen the puzzle or notes view for the stored category and puzzle. Code
		// 1, and any other value, goes to the category menu.
		switch (Prefs.readInt("previousView")) {
			case 1:
				App.showCategoryMenu();
				break;
			case 3:
				App.showPuzzleView(Prefs.readInt("currentCategory"), Prefs.readInt("currentPuzzle"));
				break;
			case 4:
				App.showNotesView(Prefs.readInt("currentCategory"), Prefs.readInt("currentPuzzle"));
				break;
			default:
				App.showCategoryMenu();
				break;
		}
	}

	public void scrollToTop() {
		scroller.setScrollPercentY(0);
	}

	/**
	 * Reads the page's file again, from a downloaded update where there is one.
	 */
	public void refresh() {
		// clearChildren drops the old scroller so build() does not add a second one. The
		// background drawable is kept.
		viewFile = Updater.getDataFileHandle(viewFile.name());
		clearChildren();
		build();
	}

	@Override
	public boolean needsRendering() {
		return renderTimeNeeded > 0;
	}

	public float getScrollY() {
		return scroller.getScrollY();
	}

	public void setScrollY(float s) {
		// Validating first lets the scroll limits reflect the current layout. updateVisualScroll
		// then jumps to the new position instead of smooth-scrolling there.
		scroller.validate();
		scroller.setScrollY(s);
		scroller.updateVisualScroll();
	}
}
