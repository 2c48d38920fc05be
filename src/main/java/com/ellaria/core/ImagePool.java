/*
 * Lazily loads and caches textures for the UI. Bundled images come from internal "graphics/"
 * assets: each getter loads its image once with linear filtering and then returns the same
 * instance. Pack icons are loaded per pack tag from data files and kept in an IntMap. init() must
 * run before getImageFromManifest or shrinkPool, because the map starts out null. shrinkPool frees
 * the Image enum images and the icon cache but keeps the bundled textures; dispose() frees both
 * and nulls the fields, so the next getter call loads its file again.
 */
package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.utils.IntMap;
import com.ellaria.logic.Image;
import com.ellaria.logic.Updater;

/**
 * A place to create singleton icons and cache pack icons from the manifest.
 */
public class ImagePool {
	
	/**
	 * Pack icon cache keyed by pack tag. While this is null, getImageFromManifest (for an existing
	 * tag) and shrinkPool fail with a NullPointerException.
	 */
	private static IntMap<Texture> manifestImages = null;
	
	/**
	 * Each field stays null until its getter first loads it. dispose() resets it to null, so a
	 * later call reloads the file.
	 */
	private static Texture rect = null;
	private static Texture circle = null;
	private static NinePatch roundRect = null;
	private static Texture shift = null;	
	private static Texture enter = null;
	private static Texture backspace = null;
	private static Texture menu = null;
	private static Texture roundTexture = null;
	private static Texture menuPressed = null;
				
	public static void init() {
		// The null check means calling init again keeps the icons already loaded instead of
		// replacing the map.
		if (manifestImages == null)
			manifestImages = new IntMap<>();
	}

	/**
	 * Returns null when no pack has the tag or when its icon file is absent. Otherwise it loads
	 * the icon on the first request and serves the cached texture after that. A missing file is
	 * never cached, so each later call repeats the file lookup.
	 */
	public static Texture getImageFromManifest(PackList packs,int tag){
		Texture result = null;
		if (packs.packExists(tag)) {
			if (!manifestImages.containsKey(tag)) {
				FileHandle file = Updater.getDataFileHandle(packs.getPack(tag).icon());
				if (file != null && file.exists()) {
					// The true argument has the texture generate mipmaps.
					Texture t = new Texture(file, true);
					t.setFilter(TextureFilter.Linear, TextureFilter.Linear);
					manifestImages.put(tag, t);
				}
			}
			result = manifestImages.get(tag);
		}
		return result;
	}
		
	public static Texture getRect() {
		if (rect == null) {
			rect = new Texture(Gdx.files.internal("graphics/rect.png"));
			rect.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		
		return rect;
	}
	
	public static Texture getCircle() {
		if (circle == null) {
			circle = new Texture(Gdx.files.internal("graphics/circle.png"));
			circle.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		
		return circle;
	}

	public static NinePatch getRoundRect() {
		if (roundRect == null) {
			Texture texture = new Texture(Gdx.files.internal("graphics/round_rect.png"));
			texture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			// The 10-pixel borders on every side stay unscaled while the middle stretches, so the
			// corners keep their shape at any size.
			roundRect = new NinePatch(texture,10,10,10,10);
		}
		
		return roundRect;
	}
	
	
	/**
	 * Loads the same file as getRoundRect into a separate texture, so two copies can be alive at
	 * once and dispose() frees each one on its own.
	 */
	public static Texture getRoundTexture() {
		if (roundTexture == null) {
			roundTexture = new Texture(Gdx.files.internal("graphics/round_rect.png"));
			roundTexture.setFilter(TextureFilter.Linear, TextureFilter.Linear);
		}
		
		return roundTexture;
	}
	
	public static Texture getMenuIcon() {
		if(menu == null){
			menu = new Texture(Gdx.files.internal("graphics/navbar/menu-depressed.png"));
			menu.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			}
		return menu;
	}
	
	public static Texture getMenuPressedIcon() {
		if(menuPressed == null){
			menuPressed = new Texture(Gdx.files.internal("graphics/navbar/menu-pressed.png"));
			menuPressed.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			}
		return menuPressed;
	}
	
	
	public static Texture getShiftIcon() {
		if(shift == null){
			shift = new Texture(Gdx.files.internal("graphics/shift.png"));
			shift.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			}
		
		return shift;
	}
	
	public static Texture getReturnIcon() {
		if(enter == null){
			enter = new Texture(Gdx.files.internal("graphics/enter.png"));
			enter.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			}
		
		return enter;
	}
	
	public static Texture getBackspaceIcon() {
		if(backspace == null){
			backspace = new Texture(Gdx.files.internal("graphics/backspace.png"));
			backspace.setFilter(TextureFilter.Linear, TextureFilter.Linear);
			}
		
		return backspace;
	}
		
	/**
	 * Dispose of all enum images and cached manifest images.
	 * 
	 */
	public static void shrinkPool() {
		// Every constant of the Image enum is asked to dispose, whether or not it was ever used.
		for (Image i : Image.class.getEnumConstants())
			i.dispose();
		for (Texture t : manifestImages.values()) 
			t.dispose();
		
		// Clearing after disposal makes getImageFromManifest reload icons instead of returning
		// textures that are already freed.
		manifestImages.clear();
	}

	public static void dispose() {
		// The cached images are freed first, then each bundled texture that was actually loaded.
		shrinkPool();
		
		if (rect != null) {
			rect.dispose();
			rect = null;
		}
		
		if (circle != null) {
			circle.dispose();
			circle = null;
		}
		
		if (roundRect != null) {
			// The NinePatch does not own a disposable handle here, so its texture is freed
			// directly.
			roundRect.getTexture().dispose();
			roundRect = null;
		}
		
		if (roundTexture != null) {
			roundTexture.dispose();
			roundTexture = null;
		}
		
		if (shift != null) {
			shift.dispose();
			shift = null;
		}
		
		if (enter != null) {
			enter.dispose();
			enter = null;
		}
			
		if (backspace != null) {
			backspace.dispose();
			backspace = null;
		}
			
		if (menu != null) {
			menu.dispose();
			menu = null;
		}

		if (menuPressed != null) {
			menuPressed.dispose();
			menuPressed = null;
		}
	}
}
