/*
 * Maps each asset constant to a file under graphics/ and holds its Texture, loaded on the first
 * getImage call and freed by dispose. Two constants are not files: TRIANGLE is drawn into a pixmap
 * at a density-scaled size, and CIRCLE comes from ImagePool; dispose leaves both alone. The nested
 * region and sprite classes hold a constant rather than a fixed Texture and re-read getImage
 * before drawing or returning a texture, and the drawable refreshes such a region before each
 * draw, so after a dispose they pick up the reloaded texture.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Disposable;
import com.ellaria.core.ImagePool;

public enum Image implements Disposable {

	// Puzzle Table of Contents
	PORTRAIT_TOC_BANNER("Portrait-Top-Pencil-Bar.png"),
	LANDSCAPE_TOC_BANNER("Landscape-Top-Pencil-Bar.png"),

	// Grid Table of contents
	GRID_SIZE_3("grid-size-3.png"),
	GRID_SIZE_4("grid-size-4.png"),
	GRID_SIZE_5("grid-size-5.png"),
	GRID_SIZE_6("grid-size-6.png"),
	GRID_SIZE_7("grid-size-7.png"),

	// App
	APP_ICON("action_icon.png"),

	// Grid cell markers
	ARROWHEAD("arrowhead.png"),

	// Table of contents icons
	MORE_ICON("icon-about.png"),
	CLOUD_ICON("icon-cloud.png"),

	// Grid
	GRID_X("X.png"),

	// Main menu
	STORY_BUTTON("story-button.png"),
	STORY_BUTTON_PRESSED("story-button-pressed.png"),

	// Table of contents footer
	TRIANGLE("triangle"),
	CIRCLE("circle"),
	STAR("star.png"),
	SHOOTING_STARS("shooting-stars.png"),

	// Help
	HELP_HEADER("header.jpg"),
	HELP_EXAMPLE("example.gif"),
	HELP_DIFFICULTY("help-difficulty.png"),
	HELP_SOLVE("help-solve.png"),
	HELP_ZOOM("help-zoom.png"),
	HELP_TOOLBAR("help-toolbar.png"),
	HELP_MAIN_TOOLBAR("help-main-toolbar.png"),
	HELP_EXIT("help-exit.png"),
	HELP_MEDALS("help-medals.png"),

	// Windows
	WINDOW_CLOSE("close-x.png"),
	WINDOW_MOVE("4-way-arrow.png"),

	// Navbar
	NAVBAR_NOTES_ICON_DEPRESSED("navbar/notes-depressed.png"),
	NAVBAR_NOTES_ICON_PRESSED("navbar/notes-pressed.png"),
	NAVBAR_HELP_ICON_DEPRESSED("navbar/guide-depressed.png"),
	NAVBAR_HELP_ICON_PRESSED("navbar/guide-pressed.png"),
	NAVBAR_UNDO_ICON_DEPRESSED("navbar/undo-depressed.png"),
	NAVBAR_UNDO_ICON_PRESSED("navbar/undo-pressed.png"),
	NAVBAR_HINT_ICON("navbar/hint-icon.png"),
	NAVBAR_HINT_ICON_DEPRESSED("navbar/hint-lit-icon-depressed.png"),
	NAVBAR_HINT_ICON_PRESSED("navbar/hint-lit-icon-pressed.png"),
	NAVBAR_ERASE_ICON_DEPRESSED("navbar/erase-icon-depressed.png"),
	NAVBAR_ERASE_ICON_PRESSED("navbar/erase-icon-pressed.png"),
	NAVBAR_SOUND_OFF_ICON_DEPRESSED("navbar/sound-off-depressed.png"),
	NAVBAR_SOUND_OFF_ICON_PRESSED("navbar/sound-off-pressed.png"),
	NAVBAR_SOUND_ON_ICON_DEPRESSED("navbar/sound-on-depressed.png"),
	NAVBAR_SOUND_ON_ICON_PRESSED("navbar/sound-on-pressed.png"),
	NAVBAR_CLEAR_ICON_DEPRESSED("navbar/clear-depressed.png"),
	NAVBAR_CLEAR_ICON_PRESSED("navbar/clear-pressed.png"),
	NAVBAR_TABLE_ICON_DEPRESSED("navbar/table-depressed.png"),
	NAVBAR_TABLE_ICON_PRESSED("navbar/table-pressed.png"),
	NAVBAR_SETTINGS_ICON_DEPRESSED("navbar/settings-depressed.png"),
	NAVBAR_SETTINGS_ICON_PRESSED("navbar/settings-pressed.png"),

	// state
	STATE_NOT_STARTED_EASY("state/not-started-easy.png"),
	STATE_NOT_STARTED_MEDIUM("state/not-started-medium.png"),
	STATE_NOT_STARTED_HARD("state/not-started-hard.png"),
	STATE_IN_PROGRESS_EASY("state/in-progress-easy.png"),
	STATE_IN_PROGRESS_MEDIUM("state/in-progress-medium.png"),
	STATE_IN_PROGRESS_HARD("state/in-progress-hard.png"),
	STATE_FINISHED_EASY("state/finished-easy.png"),
	STATE_FINISHED_MEDIUM("state/finished-medium.png"),
	STATE_FINISHED_HARD("state/finished-hard.png"),
	STATE_MEDAL_EASY("state/expert-easy.png"),
	STATE_MEDAL_MEDIUM("state/expert-medium.png"),
	STATE_MEDAL_HARD("state/expert-hard.png"),

	// Other pack icons
	OTHER_ICON_DELL("other/dell.png"),
	OTHER_ICON_QLP("other/qlp.png"),
	OTHER_ICON_LP("other/lp.png"),
	OTHER_ICON_ELP("other/elp.png"),
	OTHER_ICON_VF("other/vf.png"),

	// Single Grid Cell
	QUARTER("quarter.png"),

	// Social
	ELLARIA_GAMES("ellaria-games.png"),
	FACEBOOK_LOGO("facebook_logo.png"),
	FACEBOOK_LOGIN("FBloginbutton.png")
	;

	// Enum fields
	private Texture image;
	/**
	 * Path relative to graphics/, except the markers "triangle" and "circle", which load and
	 * dispose compare against to choose the generated textures.
	 */
	private final String filename;

	Image(String filename) {
		this.filename = filename;
	}

	// Image Loading
	/** Gets an image either by loading it from an image file or a pooled image. The texture is loaded lazily on first use. */
	public Texture getImage() {
		// A failed load leaves image null, so every later call retries the load and can return
		// null.
		if (image == null) load();
		return image;
	}

	/** Return the number board image corresponding to a gridsize */
	public static Texture getGridImage(int gridSize) {
		Texture image;
		switch (gridSize) {
			case 3: image = GRID_SIZE_3.getImage(); break;
			case 4: image = GRID_SIZE_4.getImage(); break;
			case 5: image = GRID_SIZE_5.getImage(); break;
			case 6: image = GRID_SIZE_6.getImage(); break;
			case 7: image = GRID_SIZE_7.getImage(); break;
			// Only sizes 3 to 7 have artwork; any other size, including 0 or a negative one,
			// yields null.
			default: image = null;
		}
		return image;
	}

	private void load() {
		// Frees a previously loaded file texture before replacing it; for the two generated
		// textures this does nothing.
		dispose();
		try {
			if (filename.equals("triangle")) {
				// Scaled by density so the triangle keeps its physical size: at density 1.5, size
				// is 30 and the pixmap is 30 by 60 pixels; the cast drops any fraction.
				int size = (int)(20 * Gdx.graphics.getDensity());
				Pixmap oTPixmap = new Pixmap(size, size * 2, Pixmap.Format.RGBA8888);
				oTPixmap.setColor(Color.WHITE);
				// Vertices are the left edge's midpoint and the two right-hand corners of a pixmap
				// whose y runs downward, so the triangle points left; it is filled white, and the
				// drawing colour can tint it.
				oTPixmap.fillTriangle(0, size, size, size * 2, size * 1, 0);
				image = new Texture(oTPixmap);
				// The pixmap is released once the texture has been built from it; the texture
				// itself is kept, and dispose never frees it.
				oTPixmap.dispose();
			} else if (filename.equals("circle")) {
				// The circle texture comes from ImagePool, and dispose does not free it.
				image = ImagePool.getCircle();
			} else {
				// The true argument asks libGDX to build mipmaps; Linear filtering smooths both
				// shrinking and enlarging.
				image = new Texture(Gdx.files.internal("graphics/" + filename), true);
				image.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
			}
		} catch (Exception e) {
			App.logError("Image", "getImage", e.toString());
			Gdx.app.log("Image.java", "Error loading image file " + filename);
		}
	}

	@Override public void dispose() {
		// Generated textures stay loaded; only file textures are freed and nulled, so the next
		// getImage reloads them.
		if (image != null && !filename.equals("circle") && !filename.equals("triangle")) {
			image.dispose();
			image = null;
		}
	}

	// Subclasses

	/** A special TextureRegionDrawable that allows changing Image enums on the fly. */
	public static class ImageTextureRegionDrawable extends TextureRegionDrawable {

		public ImageTextureRegionDrawable() {}

		public ImageTextureRegionDrawable(TextureRegionDrawable region) {
			super(region);
		}

		public ImageTextureRegionDrawable(TextureRegion region) {
			super(region);
		}

		@Override public void draw(Batch batch, float x, float y, float width, float height) {
			// Re-points the region at the constant's current texture before each draw, so a
			// drawable made before a dispose still draws the reloaded texture.
			refreshRegionTexture();
			super.draw(batch, x, y, width, height);
		}

		@Override public void draw(Batch batch, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
			refreshRegionTexture();
			super.draw(batch, x, y, originX, originY, width, height, scaleX, scaleY, rotation);
		}

		protected void refreshRegionTexture() {
			// A plain TextureRegion is drawn unchanged; only an ImageTextureRegion can be
			// refreshed.
			if (getRegion() instanceof ImageTextureRegion)
				((ImageTextureRegion)getRegion()).refreshTexture();
		}
	}

	/** A special TextureRegion that allows changing Image enums on the fly. */
	public static class ImageTextureRegion extends TextureRegion {

		/**
		 * The constant whose texture this region follows; setImage or setRegion can change it.
		 */
		private Image image;

		public ImageTextureRegion(Image image) {
			super(image.getImage());
			this.image = image;
		}

		protected void refreshTexture() {
			// getImage can trigger a load, so a refresh can also rebuild a disposed texture.
			setTexture(image.getImage());
		}

		@Override public void setRegion(TextureRegion region) {
			// Copying another ImageTextureRegion also adopts its constant, so later refreshes
			// follow that constant.
			if (region instanceof ImageTextureRegion)
				image = ((ImageTextureRegion)region).image;
			super.setRegion(region);
			// Refreshing after super.setRegion swaps in the constant's current texture and keeps
			// the coordinates just copied.
			refreshTexture();
		}

		@Override public Texture getTexture() {
			// Refreshing on every read means callers get the texture the constant holds now,
			// reloaded if it was disposed.
			refreshTexture();
			return super.getTexture();
		}

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
			// Switching constants changes the texture at once; the region coordinates stay as they
			// were.
			refreshTexture();
		}
	}

	/** A special Sprite that allows changing Image enums on the fly. */
	public static class ImageSprite extends Sprite {

		private Image image;

		public ImageSprite(Image image) {
			super(image.getImage());
			this.image = image;
		}

		public ImageSprite(ImageTextureRegion region) {
			super(region);
			// Reads the region's field directly, so the sprite follows the same constant as the
			// region it was built from.
			this.image = region.image;
			refreshTexture();
		}

		protected void refreshTexture() {
			setTexture(image.getImage());
		}

		@Override public void draw(Batch batch) {
			// Refreshed on every draw for the same reason as ImageTextureRegion.getTexture.
			refreshTexture();
			super.draw(batch);
		}

		@Override public void setRegion(TextureRegion region) {
			if (region instanceof ImageTextureRegion)
				image = ((ImageTextureRegion)region).image;
			super.setRegion(region);
			refreshTexture();
		}

		@Override public Texture getTexture() {
			refreshTexture();
			return super.getTexture();
		}

		public Image getImage() {
			return image;
		}

		public void setImage(Image image) {
			this.image = image;
			// Changes only the texture; the sprite's size and region coordinates stay as before.
			refreshTexture();
		}
	}
}
