package com.ellaria.core;

/**
 * A rectangle with a top-left origin and y running downward.
 */
public class Rect {
    public float x, y, width, height;

    public Rect() {
    }

    public Rect(float x, float y, float width, float height) {
        set(x, y, width, height);
    }

    public Rect set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    public float right() {
        return x + width;
    }

    public float bottom() {
        return y + height;
    }

    // Half-open, so an empty rectangle contains no point.
    public boolean contains(float px, float py) {
        return px >= x && px < right() && py >= y && py < bottom();
    }

    // Edges included.
    public boolean contains(Rect r) {
        return r.x >= x && r.right() <= right() && r.y >= y && r.bottom() <= bottom();
    }
}
