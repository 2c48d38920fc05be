/*
 * Draws a puzzle's status as a state image over a tinted circle. The constructor picks one of
 * twelve textures from the completion value (0, 1, 2 or other) and the difficulty. Finished
 * puzzles get the medal texture and no background when times are shown and the time is at most the
 * average. draw paints the circle, then the enlarged state image.
 */
package com.ellaria.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Util;
import com.ellaria.logic.App;
import com.ellaria.logic.AppColors;
import com.ellaria.logic.Image;
import com.ellaria.logic.PuzzleStatus;

public class PuzzleIcon extends TextureRegionDrawable {
    private static final float PERCENT_BORDER_X = 0.12f;
    private static final float PERCENT_BORDER_BOTTOM = 0.45f;
    /**
     * Computed once, at class load, from the screen density.
     */
    private static final float BORDER_SIZE = 2.0f * Util.getDensity();
    private final Color color = new Color();
    /**
     * Scratch colours reused on every draw, so drawing creates no Color objects.
     */
    private final Color tmpColor = new Color();
    private final Color tmpColor2 = new Color();

    private final TextureRegion bgRegion;

    public PuzzleIcon(PuzzleStatus status) {
        // Starts from a circle region that setRegion replaces with the state texture.
        super(new TextureRegion(ImagePool.getCircle()));

        Color.argb8888ToColor(color, AppColors.ACTION_BAR_BG);
        boolean drawBg = true;
        Texture tex;
        if (status.completion == 0) {
            if (status.difficulty == 0) {
                tex = Image.STATE_NOT_STARTED_EASY.getImage();
            } else if (status.difficulty == 1 || status.difficulty == -1) {
                tex = Image.STATE_NOT_STARTED_MEDIUM.getImage();
            } else {
                tex = Image.STATE_NOT_STARTED_HARD.getImage();
            }
        } else if (status.completion == 1) {
            if (status.difficulty == 0) {
                tex = Image.STATE_IN_PROGRESS_EASY.getImage();
            } else if (status.difficulty == 1 || status.difficulty == -1) {
                tex = Image.STATE_IN_PROGRESS_MEDIUM.getImage();
            } else {
                tex = Image.STATE_IN_PROGRESS_HARD.getImage();
            }
        } else if (status.completion == 2 && (!App.getShowTimes() || (status.time > status.averageTime))) {//complete but slow or times are off
            if (status.difficulty == 0) {
                tex = Image.STATE_FINISHED_EASY.getImage();
            } else if (status.difficulty == 1 || status.difficulty == -1) {
                tex = Image.STATE_FINISHED_MEDIUM.getImage();
            } else {
                tex = Image.STATE_FINISHED_HARD.getImage();
            }
        } else {
            if (status.difficulty == 0) {
                tex = Image.STATE_MEDAL_EASY.getImage();
            } else if (status.difficulty == 1 || status.difficulty == -1) {
                tex = Image.STATE_MEDAL_MEDIUM.getImage();
            } else {
                tex = Image.STATE_MEDAL_HARD.getImage();
            }
            Color.argb8888ToColor(color, AppColors.MEDAL_HARD_BG);
            // Medal icons draw no background circle.
            drawBg = false;
        }
        setRegion(new TextureRegion(tex));
        if (drawBg) {
            bgRegion = new TextureRegion(ImagePool.getCircle());
        } else {
            bgRegion = null;
        }
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        tmpColor.set(batch.getColor());

        if (bgRegion != null) {
            tmpColor2.set(color);
            tmpColor2.mul(tmpColor);
            batch.setColor(tmpColor2);
            batch.draw(bgRegion, x, y, width, height);
        }

        batch.setColor(tmpColor);
        float xOffset = PERCENT_BORDER_X * width - BORDER_SIZE;
        float size = width + xOffset * 2.0f;
        super.draw(batch, x - xOffset, y - PERCENT_BORDER_BOTTOM * height / 2.0f + BORDER_SIZE,
                size, size);
    }

    @Override
    @Deprecated
    public void draw(Batch batch, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
        draw(batch, x, y, width, height);
    }
}
