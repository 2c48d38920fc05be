/*
 * Turns pinch gestures and plus/minus key presses into one-step changes of an integer zoom level,
 * reporting each change through zoomChanged(old, new). Pinch distance changes accumulate across
 * events, and one step fires each time the net movement passes zoomSlop. checkKeyDown polls
 * just-pressed keys, so the caller must invoke it every frame.
 */
package com.ellaria.richtext;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;

public abstract class ZoomController extends ActorGestureListener {

  private int zoom;
  private final float zoomSlop;
  private float lastZoomDistance;
  private float zoomMovement;

  public ZoomController (final float zoomSlop) {
    // These are ActorGestureListener's tap square half-size, tap count interval, long press
    // duration and max fling delay.
    super(20, 0.4f, 1.1f, 0.15f);
    this.zoomSlop = zoomSlop;
  }

  @Override
  public void zoom (final InputEvent event, final float initialDistance, final float distance) {
    // Equal distances mark the start of a pinch, so the accumulator starts from zero at this
    // distance.
    if (distance == initialDistance) {
      this.zoomMovement = 0f;
      this.lastZoomDistance = distance;
    } else {
      this.zoomMovement += distance - this.lastZoomDistance;
      this.lastZoomDistance = distance;

      // With zoomSlop 30, moves of +20 then +15 sum to 35, giving one step up before the
      // accumulator resets. Each event yields at most one step.
      if (Math.abs(this.zoomMovement) > zoomSlop) {
        if (this.zoomMovement > 0) {
          // The old level is read before the pre-increment, so the arguments are n and n+1.
          zoomChanged(this.zoom, ++this.zoom);
        } else if (this.zoomMovement < 0) {
          zoomChanged(this.zoom, --this.zoom);
        }
        this.zoomMovement = 0;
      }
    }
  }

  public void checkKeyDown() {
    if (Gdx.input.isKeyJustPressed(Input.Keys.PLUS)) {
      zoomChanged(this.zoom, ++this.zoom);
    } else if (Gdx.input.isKeyJustPressed(Input.Keys.MINUS)) {
      zoomChanged(this.zoom, --this.zoom);
    }
  }

  public abstract void zoomChanged(int originalLevel, int newLevel);
}
