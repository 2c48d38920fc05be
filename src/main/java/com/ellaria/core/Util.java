/*
 * Static helpers used by the widgets: a shared reusable string builder, screen size and density
 * queries built on Gdx.graphics, aspect-preserving size conversions for textures and texture
 * regions, and a ROT13 string transform.
 */
package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.StringBuilder;

public class Util {

    private final static StringBuilder sb = new StringBuilder();

    /**
     * Every caller of sb() shares one builder, which is cleared on each call, so a caller must
     * finish with its text before anything else calls sb() again.
     */
    public static StringBuilder sb() {
        sb.setLength(0);
        return sb;
    }

    /**
     * Gives the screen density scale factor. Typically densities around 1
     * indicate lower resolution devices and vice versa.
     * @return density of the screen.
     */
    public static float getDensity() {
        return Gdx.graphics.getDensity();
    }

    public static float screenWidth() {
        return Gdx.graphics.getWidth();
    }

    public static float screenHeight() {
        return Gdx.graphics.getHeight();
    }

    public static float scaledScreenWidth() {
        // Dividing by density turns pixels into scaled units; at density 2, a 1600-pixel-wide
        // screen is 800 wide.
        return (float)Gdx.graphics.getWidth() / Util.getDensity();
    }

    public static float scaledScreenHeight() {
        return (float)Gdx.graphics.getHeight() / Util.getDensity();
    }

    public static boolean isSmallScreen() {
        // A screen counts as small only when both scaled dimensions are under 850, so 800x1200
        // scaled is not small.
        return ((Util.scaledScreenWidth() < 850) && (Util.scaledScreenHeight() < 850));
    }

    public static boolean portrait() {
        // A square screen is neither portrait nor landscape, because both checks use strict
        // comparisons.
        return screenHeight() > screenWidth();
    }

    public static boolean landscape() {
        return screenWidth() > screenHeight();
    }

    public static int heightForWidth(Texture image, int reqWidth) {
        // Scale is the requested size over the source size, and the result is truncated to int. A
        // 200x100 texture asked for width 50 gives scale 0.25 and height 25, while width 75 gives
        // 37.5, truncated to 37.
        float scale = (float)reqWidth/(float)image.getWidth();
        int reqHeight = (int)(image.getHeight() * scale);
        return reqHeight;
    }

    public static int widthForHeight(Texture image, int reqHeight) {
        float scale = (float)reqHeight/(float)image.getHeight();
        int reqWidth = (int)(image.getWidth() * scale);
        return reqWidth;
    }

    public static int heightForWidth(TextureRegion image, int reqWidth) {
        // This works like the Texture version, but it measures the region's own width and height
        // rather than the whole texture's.
        float scale = (float)reqWidth/(float)image.getRegionWidth();
        int reqHeight = (int)(image.getRegionHeight() * scale);
        return reqHeight;
    }

    public static int widthForHeight(TextureRegion image, int reqHeight) {
        float scale = (float)reqHeight/(float)image.getRegionHeight();
        int reqWidth = (int)(image.getRegionWidth() * scale);
        return reqWidth;
    }

    /**
     * Encrypt/decrypt a string with the ROT13 cipher,
     * eg. decrypt("Uryyb Jbeyq") => "Hello World"
     * @param in String to be decrypted
     * @return decrypted version of string
     */
    public static String decrypt(String in) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            // Letters in the first half of each alphabet move forward 13 and letters in the second
            // half move back 13, so applying this twice restores the input. Every other character
            // passes through unchanged.
            if (c >= 'A' && c <= 'M' || c >= 'a' && c <= 'm') c += 13;
            else if (c >= 'N' && c <= 'Z' || c >= 'n' && c <= 'z') c -= 13;
            out.append(c);
        }
        return out.toString();
    }
}
