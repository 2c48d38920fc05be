/*
 * A tappable triangle that swaps the two children of a HorizontalGroup with a sliding animation
 * and stores the chosen side in Prefs under "isLandscapeGridLeft". A click calls swap, which
 * slides the children, then flips the flag, alignment and arrow halfway through, then reorders the
 * group at the end. layout calls swap with zero duration whenever the stored preference and the
 * flag disagree. Drawing tints the arrow with a packed skin colour, and the hit area is padded
 * beyond the image.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.ellaria.core.Prefs;

import java.util.HashMap;

public class LandscapeSwitcher extends com.badlogic.gdx.scenes.scene2d.ui.Image {

	/**
	 * Extra touch margin on every side of the drawn arrow; at density 1 a 20 by 40 arrow gets a 70
	 * by 90 hit area.
	 */
	private final static float touchPad = 25 * Gdx.graphics.getDensity();

	private final Color tmpColor = new Color();
	private final HorizontalGroup layout;
	/**
	 * Starts false while the stored default is true, so the first layout swaps instantly unless
	 * the stored value is false.
	 */
	private boolean isLandscapeGridLeft;

	public LandscapeSwitcher (HorizontalGroup layout) {
		super();
		this.layout = layout;

		TextureRegion triangleTX = new TextureRegion(Image.TRIANGLE.getImage());
		SpriteDrawable triangleD = new SpriteDrawable(new Sprite(triangleTX));
		setDrawable(triangleD);

		// Listeners
		setScaling(Scaling.none);
		setAlign(Align.right);
		addListener(new ClickListener() {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				swap(0.42f);
			}
		});
		invalidate();
	}

	public void swap(float duration) {
		// Swap right and left children
		Array<Actor> children = layout.getChildren();
		// With any other child count the call does nothing, not even logging.
		if (children.size == 2) {
			final Actor leftActor = children.first();
			final Actor rightActor = children.peek();

			// Order leftActor and rightActor
			if (isLandscapeGridLeft) {
				// The higher z-index puts one actor on top of the other while they slide past each
				// other; which one depends on the current flag.
				leftActor.setZIndex(42);
				rightActor.setZIndex(0);
			} else {
				leftActor.setZIndex(0);
				rightActor.setZIndex(42);
			}

			// Animate
			leftActor.addAction(Actions.sequence(Actions.moveBy(rightActor.getWidth(), 0f, duration), Actions.delay(0.0000001f)));
			rightActor.addAction(Actions.sequence(Actions.moveBy(-leftActor.getWidth(), 0f, duration), Actions.delay(0.0000001f)));

			// Update game resources on midpoint
			addAction(Actions.sequence(
				Actions.delay(duration / 2f),
				Actions.run(new Runnable() {
					public void run() {
						// Flag, stored preference, alignment and arrow direction change together
						// at half time, while the children are mid-slide.
						isLandscapeGridLeft = !isLandscapeGridLeft;
						Prefs.writeBoolean("isLandscapeGridLeft", isLandscapeGridLeft);
						setAlign(isLandscapeGridLeft ? Align.left : Align.right);
						((SpriteDrawable)getDrawable()).getSprite().flip(true, false);
						invalidate();
					}
				}),
				Actions.delay(duration / 2f),
				Actions.run(new Runnable() {
					@Override
					public void run() {
						// Reordering the children and invalidating lets the group lay them out in
						// the new order in place of the slid positions.
						leftActor.remove();
						layout.addActor(rightActor);
						layout.addActor(leftActor);
						layout.invalidateHierarchy();
					}
				})
			));

			HashMap<String, String> params = new HashMap<String, String>(1);
			// Read before the midpoint toggle runs, so this holds the side from before the swap.
			params.put("grid", isLandscapeGridLeft ? "left" : "right");
			App.logEvent("Swapped", params);
		}
	}

	@Override
	public void draw (Batch batch, float parentAlpha) {
		// Create color from packed int value
		Color.argb8888ToColor(tmpColor, AppColors.SKIN_SWITCHER_BUTTON);
		// Alpha is multiplied by parentAlpha so the arrow fades along with its parents.
		getColor().set(tmpColor.r, tmpColor.g, tmpColor.b, tmpColor.a * parentAlpha);
		super.draw(batch, parentAlpha);
		batch.flush();
	}

	@Override
	public Actor hit (float x, float y, boolean touchable) {
		// Tests the image's drawn bounds, not the actor's, widened by touchPad; the touchable
		// argument is ignored.
		return (x >= getImageX() - touchPad && x < getImageX() + getImageWidth() + touchPad
			&& y >= getImageY() - touchPad && y < getImageY() + getImageHeight() + touchPad) ? this : null;
	}

	@Override
	public void layout() {
		super.layout();

		// Keep landscapeGridLeft preference
		boolean landscapeGridLeft = Prefs.readBoolean("isLandscapeGridLeft", true);
		if (isLandscapeGridLeft != landscapeGridLeft)
			swap(0f);
	}
}
