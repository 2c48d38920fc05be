/*
 * Lets a widget report whether it still needs frames drawn.
 */
package com.ellaria.core;

public interface RenderNeeder {
    public boolean needsRendering();
}
