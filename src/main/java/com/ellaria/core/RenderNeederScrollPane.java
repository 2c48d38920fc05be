/*
 * A ScrollPane that reports it needs rendering while flinging and for a while afterwards, so its
 * scroll bars can finish fading. act keeps a countdown, and setupFadeScrollBars sets its length.
 */
package com.ellaria.core;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;

public class RenderNeederScrollPane extends ScrollPane implements RenderNeeder {

    /**
     * Defaults to two seconds; setupFadeScrollBars replaces it with the fade time plus the delay.
     */
    protected float scrollBarFadeOutDuration = 2;
    protected float scrollBarFadeOutTime;

    public RenderNeederScrollPane(Actor widget) {
        super(widget);
    }
    
    public RenderNeederScrollPane(Actor widget, ScrollPane.ScrollPaneStyle style) {
	super(widget, style);
    }

    public RenderNeederScrollPane(Actor widget, Skin skin) {
	super(widget, skin);
    }

    public RenderNeederScrollPane(Actor widget, Skin skin, String styleName) {
	super(widget, skin, styleName);
    }

    @Override
    public void act(float delta) {
	super.act(delta);

	// While flinging, the timer is held at the full duration; after the fling it drops each frame.
	// For example, a 2-second duration at a delta of 0.016 needs 125 frames to reach zero.
	if(!isFlinging())
	    scrollBarFadeOutTime -= delta;
	else
	    scrollBarFadeOutTime = scrollBarFadeOutDuration;
    }

    @Override
    public void setupFadeScrollBars(float fadeAlphaSeconds, float fadeDelaySeconds) {
	super.setupFadeScrollBars(fadeAlphaSeconds, fadeDelaySeconds);
	scrollBarFadeOutDuration = fadeAlphaSeconds + fadeDelaySeconds;
    }
    
    @Override
    public boolean needsRendering() {
	return isFlinging() || scrollBarFadeOutTime > 0;
    }
}
