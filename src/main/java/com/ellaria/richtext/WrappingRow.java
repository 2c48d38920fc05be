/*
 * Lays out actors left to right and wraps them onto new rows when the next one would overflow the
 * available width. The widgets list holds the logical order. Each layout pass after invalidation
 * or a width change tears down the rows and rebuilds them as HorizontalGroups stacked in a
 * VerticalGroup. Row groups are recycled through a static pool shared by every instance. When
 * wrapIndent is positive, each wrapped row starts with a pooled WrapWedge whose width follows that
 * indent.
 */
package com.ellaria.richtext;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Pool;
import com.badlogic.gdx.utils.Pools;

public class WrappingRow extends Container<VerticalGroup> {
  /**
   * Shared by every WrappingRow: clearRows pushes finished rows here and addRow pops them, so a
   * row may come from another instance.
   */
  private static final Array<HorizontalGroup> horizGroupPool = new Array<HorizontalGroup>(false, 16);

  private final VerticalGroup stack = new VerticalGroup();
  /**
   * Authoritative order of the wrapped actors; row children are rebuilt from this list on every
   * buildWrap.
   */
  private final Array<Actor> widgets = new Array<Actor>();
  private float minWidth;
  private float prefWidth;
  private float padLeft;
  private float padRight;
  private boolean needsBuilding = true;
  /**
   * Inner width used by the last build; any change forces a rebuild in layout.
   */
  private float lastWidth;
  private HorizontalGroup currentRow;
  private float wrapIndent;

  public WrappingRow() {
    // Creating a row up front guarantees currentRow is non-null before the first buildWrap calls
    // setWidth on it.
    this.setActor(this.stack);
    this.addRow();
  }

  /** Adds the actor to the end of the row. If there is not enough room for it, a new row is added. */
  @Override
  public void addActor (Actor actor) {
    // Detaching first means the actor is only recorded here and gets parented into a row at the
    // next layout.
    actor.remove();
    this.widgets.add(actor);
    this.invalidate();
  }

  @Override
  public void addActorAt(int index, Actor actor) {
    actor.remove();
    // An index at or past the end appends instead of failing.
    if (index >= widgets.size) {
      widgets.add(actor);
    } else {
      widgets.insert(index, actor);
    }
    this.invalidate();
  }

  @Override
  public void addActorBefore(Actor actorBefore, Actor actor) {
    actor.remove();
    int index = widgets.indexOf(actorBefore, true);
    widgets.insert(index, actor);
    this.invalidate();
  }

  @Override
  public void addActorAfter(Actor actorAfter, Actor actor) {
    actor.remove();
    int index = widgets.indexOf(actorAfter, true);
    if (index == widgets.size) {
      widgets.add(actor);
    } else {
      // Inserting one past actorAfter's position places the new actor directly after it.
      widgets.insert(index + 1, actor);
    }
    this.invalidate();
  }

  /**
   * Returns the live list; editing it directly does not call invalidate, so no rebuild is
   * scheduled.
   */
  public Array<Actor> getWidgets() {
    return this.widgets;
  }

  @Override
  public void layout () {
    // Inner width excludes the container padding: a 300-wide row with 10 padding on each side
    // wraps at 280.
    float width = this.getWidth() - super.getPadLeft() - super.getPadRight();
    if (this.lastWidth != width) {
      this.lastWidth = width;
      this.needsBuilding = true;
      // Preferred sizes depend on width, so parents must re-query them after a width change.
      this.invalidateHierarchy();
    }
    if (this.needsBuilding) {
      this.buildWrap(width);
      this.needsBuilding = false;
    }
    super.layout();
  }

  private void buildWrap (float width) {
    this.currentRow.setWidth(width);
    this.clearRows();

    this.stack.setWidth(width);
    this.prefWidth = width;
    this.minWidth = 0;

    float rowWidth = 0;

    for (Actor widget : this.widgets) {

      float widgetWidth = widget.getWidth();

      // Wraps only when the row already holds something, so an over-wide widget sits alone on a
      // row. With width 100 and widgets 60 then 50, 60+50=110 exceeds 100, so 50 starts a new row.
      if (rowWidth + widgetWidth > width && this.currentRow.getChildren().size > 0) {
        this.addRow();
        this.currentRow.setWidth(width);
        rowWidth = 0;
        if (this.wrapIndent > 0f) {
          // The wedge reads wrapIndent live, and rowWidth counts the indent so later widgets wrap
          // earlier.
          this.currentRow.addActor(Pools.obtain(WrapWedge.class).setContext(this));
          rowWidth += this.wrapIndent;
        }
      }

      this.prefWidth += widgetWidth;
      rowWidth += widgetWidth;
      this.minWidth = Math.max(this.minWidth, widgetWidth);
      this.currentRow.addActor(widget);
    }
  }

  @Override
  public void invalidate () {
    // The flag is set before delegating so every add, insert or indent change leads to a rebuild
    // at the next layout.
    this.needsBuilding = true;
    super.invalidate();
  }

  /**
   * A pooled group may carry leftovers, so it is cleared and given this row's padding and current
   * alignment before it becomes currentRow.
   */
  private void addRow() {
    this.currentRow = horizGroupPool.size > 0
            ? horizGroupPool.pop()
            : new HorizontalGroup();
    this.currentRow.clear();
    this.currentRow.padLeft(this.padLeft).padRight(this.padRight);
    this.currentRow.align(this.getAlign());
    this.stack.addActor(this.currentRow);
  }

  private void clearRows() {
    for (Actor actor : stack.getChildren()) {
      if (actor instanceof HorizontalGroup) {
        for (Actor actor2 : ((HorizontalGroup) actor).getChildren()) {
          actor2.remove();
          // Wedges go back to their pool. Real widgets are only detached and stay in the widgets
          // list for the rebuild.
          if (actor2 instanceof WrapWedge) {
            Pools.free(actor2);
          }
        }
        actor.remove();
        actor.clear();
        horizGroupPool.add((HorizontalGroup) actor);
      }
    }
    stack.clear();
    // Leaves one fresh empty row as currentRow for buildWrap to fill.
    this.addRow();
  }

  /** Removes all actors and rows. */
  @Override
  public void clear () {
    this.clearRows();
    this.clearActions();
    this.clearListeners();
    this.widgets.clear();
    // This empties the static pool, which also discards rows recycled by other instances.
    horizGroupPool.clear();
    this.wrapIndent = 0f;
    // Resetting lastWidth makes the next layout at any nonzero width count as a width change and
    // rebuild.
    this.lastWidth = 0;
    this.minWidth = 0;
    this.prefWidth = 0;
  }

  @Override
  public float getMinWidth () { return 0; }

  @Override
  public float getMinHeight () {
    this.validate();
    // Minimum height equals preferred height, so parents cannot compress the wrapped rows.
    return this.getPrefHeight();
  }

  @Override
  public float getPrefWidth () {
    this.validate();
    return this.prefWidth;
  }

  @Override
  public float getPrefHeight () {
    this.validate();
    // The VerticalGroup's preferred height stacks the heights of all current rows.
    return this.stack.getPrefHeight();
  }

  @Override
  public Container<VerticalGroup> align(int align) {
    // Existing rows are realigned here, and addRow copies getAlign into any row created later.
    for (Actor actor : stack.getChildren()) {
      if (actor instanceof HorizontalGroup) {
        ((HorizontalGroup) actor).align(align);
      }
    }
    stack.align(align);
    return super.align(align);
  }

  @Override
  public Container<VerticalGroup> center() {
    // The super call only updates the container's alignment bits; passing them to align pushes
    // them down to the stack and every row.
    super.center();
    return this.align(this.getAlign());
  }

  @Override
  public Container<VerticalGroup> top() {
    super.top();
    return this.align(this.getAlign());
  }

  @Override
  public Container<VerticalGroup> left() {
    super.left();
    return this.align(this.getAlign());
  }

  @Override
  public Container<VerticalGroup> bottom() {
    super.bottom();
    return this.align(this.getAlign());
  }

  @Override
  public Container<VerticalGroup> right() {
    super.right();
    return this.align(this.getAlign());
  }

  public float getWrapIndent() {
    return this.wrapIndent;
  }

  public void setWrapIndent(final float indent) {
    this.wrapIndent = indent;
    // Changing the indent alters where rows wrap, so the layout must be rebuilt.
    this.invalidate();
  }

  /**
   * Indentation pseudo-actor.
   */
  public static class WrapWedge extends Actor implements Pool.Poolable {
    private WrappingRow row;

    public WrapWedge() {
      super();
    }

    public WrapWedge setContext(final WrappingRow row) {
      this.row = row;
      return this;
    }

    @Override
    public float getWidth() {
      // The width is computed from the owning row on each call; a wedge that has been reset to the
      // pool reports 0.
      return this.row != null ? this.row.wrapIndent : 0f;
    }

    @Override public void reset() {
      // Called when the wedge is freed to the pool, dropping the reference to its row.
      this.row = null;
    }

  }
}
