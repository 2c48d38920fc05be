package com.ellaria.core;

import com.badlogic.gdx.graphics.g2d.Batch;

public class Spacer extends CustomWidget {
    private int color;

    /**
     * @param width
     * @param height To keep interface consistent and hide scaling, height is
     *               specified in scaled pixels like all other elements.
     */
    public Spacer(float width, float height, int color) {
        this.color = color;

        // Only the height is scaled here; the width is passed on unscaled.
        height = scalePixels(height);
        setPreferredSize(width, height);
    }

    @Override
    public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        setPenColor(color);
        drawRect(0, 0, getWidth(), getHeight());
        afterDraw();
    }

    public void setColor(int color) {
        this.color = color;
    }
}
