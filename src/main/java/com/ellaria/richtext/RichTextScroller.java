/*
 * Wraps a RichTextArea in a vertically scrolling pane and turns ZoomController level changes into
 * relative area.zoom calls.
 */
package com.ellaria.richtext;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class RichTextScroller extends ScrollPane {
    private final RichTextArea area;
    private final ZoomController zoomController;

    public RichTextScroller(RichTextArea rta, Skin skin, float zoomSlop) {
        super(rta, skin);
        area = rta;

        zoomController = new ZoomController(zoomSlop) {
            // Only the difference between levels reaches the area, so going from 2 to 3 calls
            // zoom(1).
            public void zoomChanged(int oldZoom, int newZoom) {
                area.zoom(newZoom - oldZoom);
            }
        };

        addListener(zoomController);
        setScrollingDisabled(true, false);
    }

    public RichTextArea getArea() {
        return area;
    }

    public ZoomController getZoomController() {
        return zoomController;
    }
}
