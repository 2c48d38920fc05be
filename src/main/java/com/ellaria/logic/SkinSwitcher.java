/*
 * A quarter-circle pop-out menu for picking one of four colour schemes. The outer CircularGroup
 * rotates between angle offsets -90 and 0 under its drag manager. The open/close button returned
 * by getButton() starts that rotation by setting a velocity and a deceleration. The inner
 * CircularGroup places a flipped quarter-disc background at index 0 and fans the SkinButtons
 * across 90 degrees. Clicking a SkinButton runs changeColorScheme, which logs the old and new
 * scheme ids, asks App to switch, then refreshes label styles and the switcher's own colours.
 * needsRendering stays true until the last open or close animation has had time to finish.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.Timer;
import com.ellaria.core.AppCore;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.DialogInterface;
import com.ellaria.core.FontPool;
import com.ellaria.core.RenderNeeder;
import com.ellaria.core.Util;

import java.util.Hashtable;
import java.util.Map;

import net.dermetfan.gdx.scenes.scene2d.ui.CircularGroup;

public class SkinSwitcher extends CircularGroup implements RenderNeeder {
	public static final String event = "skin switch";
	public static final String oldSkinEventKey = "old skin";
	public static final String newSkinEventKey = "new skin";
	/**
	 * Reused for every logged event. Capacity 2 with load factor 1 holds both keys without
	 * growing.
	 */
	private final Map<String, String> eventParams = new Hashtable<>(2, 1f);
	private final com.badlogic.gdx.scenes.scene2d.ui.Image background;
	private final Button button;
	private final CircularGroup inner;
	private final IntMap<SkinButton> skinButtons = new IntMap<>();
	private final Sprite buttonSprite;
	private boolean needsRendering;
	private float prefWidth, prefHeight;
	final int fontSize;

	/**
	 * Constructor
	 *
	 * @param prefWidth           width of skin switcher
	 * @param prefHeight          height of skin switcher
	 * @param iconSize            diameter of icons in skin switcher
	 * @param buttonSize          diameter of the button that opens the skin switcher
	 * @param borderThickness     thickness of the border
	 * @param openAnimationLength length of the open and close animations in seconds
	 */
	public SkinSwitcher(float prefWidth, float prefHeight, float iconSize, float buttonSize, float borderThickness, float openAnimationLength) {
		// The stored preferred size is reduced by half an icon. For example, width 400 with icon
		// 40 stores 380.
		this.prefWidth = prefWidth - iconSize / 2;
		this.prefHeight = prefHeight - iconSize / 2;
		// Base size 20 on small screens and 30 otherwise, passed through CustomWidget.scaleFont.
		fontSize = CustomWidget.scaleFont(Util.isSmallScreen() ? 20 : 30);

		setPrefWidth(this.prefWidth);
		setPrefHeight(this.prefHeight);
		setMinAngleOffset(-90);
		setMaxAngleOffset(0);

		// Only children take touches, so the group's empty bounding box does not swallow input.
		setTouchable(Touchable.childrenOnly);

		// The inner area loses a border on each side and half an icon. For example, 380 − 2 × 12 −
		// 40 / 2 = 336.
		final float innerWidth = this.prefWidth - borderThickness * 2 - iconSize / 2;
		final float innerHeight = this.prefHeight - borderThickness * 2 - iconSize / 2;

		// The quarter image is flipped on both axes. Its minimum size reaches half the inner area,
		// plus half an icon, plus one border, so it extends past the icon centres.
		background = new com.badlogic.gdx.scenes.scene2d.ui.Image(new Image.ImageTextureRegionDrawable(new Image.ImageTextureRegion(Image.QUARTER) {{
			flip(true, true);
		}}) {
			@Override
			public float getMinWidth() {
				return innerWidth / 2 + iconSize / 2 + borderThickness;
			}

			@Override
			public float getMinHeight() {
				return innerHeight / 2 + iconSize / 2 + borderThickness;
			}
		}) {
			@Override
			public Actor hit(float x, float y, boolean touchable) {
				// Touches farther than the width from the top-right corner (width, height) are
				// rejected, so only the quarter-disc around that corner responds.
				return Vector2.dst(getWidth(), getHeight(), x, y) > getWidth() ? null : super.hit(x, y, touchable);
			}
		};

		inner = new CircularGroup(new CircularGroup.Modifier.Adapter() {

			@Override
			public float angle(float angle, Actor group, int index, int total, CircularGroup circularGroup) {
				// The background, at index 0, keeps the bare offset. Buttons are spaced evenly
				// from index 1: fullAngle / (total − 2) without a virtual child, or / (total − 1)
				// with one. For example, the background plus 4 buttons over 90° gives 30° steps:
				// 0, 30, 60, 90.
				final float f = group == background ? 0 : circularGroup.getFullAngle() / (total - 1 - (circularGroup.isVirtualChildEnabled() ? 0 : 1)) * (index - 1);
				return circularGroup.getAngleOffset() + f;
			}

			@Override
			public Vector2 anchorOffset(Vector2 anchorOffset, Actor child, int index, int numChildren, CircularGroup circularGroup) {
				if (child == background) {
					anchorOffset.set(iconSize / 2 + borderThickness, -child.getHeight() / 2 + iconSize / 2 + borderThickness);
				} else {
					// The position fraction runs from 0 to 1, is folded to peak at 0.5, then
					// doubled. With 4 buttons, 0, 1/3, 2/3, 1 become 0, 2/3, 2/3, 0, so the middle
					// buttons move out by up to one extra border.
					float childIndexPerc = (index - 1f) / (numChildren - 1f - (circularGroup.isVirtualChildEnabled() ? 0 : 1));
					if (childIndexPerc > 0.5f) {
						childIndexPerc -= 0.5f;
						childIndexPerc = 0.5f - childIndexPerc;
					}
					childIndexPerc *= 2;
					anchorOffset.set(-innerWidth / 2 + child.getWidth() + borderThickness + borderThickness * childIndexPerc, 0);
				}
				return anchorOffset;
			}
		}) {
			@Override
			public float getPrefWidth() {
				return innerWidth;
			}

			@Override
			public float getPrefHeight() {
				return innerHeight;
			}
		};
		inner.setTouchable(Touchable.childrenOnly);
		// The inner group uses the same -90..0 offset range as the outer group and spreads its
		// buttons over a 90° arc.
		inner.setFullAngle(90);
		inner.setMinAngleOffset(-90);
		inner.setMaxAngleOffset(0);
		inner.addActor(background);
		// Scheme ids 0–3 key skinButtons. The buttons follow the background in the inner group, at
		// indices 1–4.
		addSkin(iconSize, AppColors.SKIN_ICON_CLASSIC, 0, AppCore.i18nf("ClassicSkin"));
		addSkin(iconSize, AppColors.SKIN_ICON_EDUCATION, 1, AppCore.i18nf("EducationSkin"));
		addSkin(iconSize, AppColors.SKIN_ICON_LP, 2, AppCore.i18nf("SimpleSkin"));
		addSkin(iconSize, AppColors.SKIN_ICON_NIGHTTIME, 3, AppCore.i18nf("NightTimeSkin"));
		addActor(inner);

		setModifier(new CircularGroup.Modifier.Adapter() {
			@Override
			public Vector2 localAnchor(Vector2 localAnchor, Actor child, int index, int numChildren, CircularGroup circularGroup) {
				// Each child's anchor is its own centre, shifted by half the gap between the outer
				// and inner preferred sizes plus a quarter icon.
				return localAnchor.set(child.getWidth() / 2 + (SkinSwitcher.this.prefWidth - innerWidth) / 2 + iconSize / 4,
						child.getHeight() / 2 + (SkinSwitcher.this.prefHeight - innerHeight) / 2 + iconSize / 4);
			}
		});

		buttonSprite = new Image.ImageSprite(Image.CIRCLE);
		buttonSprite.setSize(buttonSize, buttonSize);
		final Drawable buttonDrawable = new SpriteDrawable(buttonSprite);
		final ImageButton openClose = new ImageButton(buttonDrawable, buttonDrawable);
		openClose.addListener(new ClickListener() {
			byte clickStack;
			boolean open;

			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clicks inside the switcher or on a dialog are ignored. The listener is also a
				// stage capture listener while the menu is open, so a click anywhere else closes
				// it, and a skin-button click does not.
				if (!event.getTarget().isDescendantOf(SkinSwitcher.this) && !(event.getTarget() instanceof DialogInterface)) {
					clickStack++;
					// Velocity is range × 2 / length and deceleration is velocity / length, so
					// motion stops after length seconds, having covered v × length / 2, the full
					// range. For example, length 0.5 gives 360°/s and 720°/s² over 90°. Opening
					// drives toward the minimum offset and closing toward the maximum.
					final float velocity = (getMaxAngleOffset() - getMinAngleOffset()) * (2 / openAnimationLength);
					getDragManager().setVelocity((open ? 1 : -1) * velocity);
					getDragManager().setDeceleration(velocity / openAnimationLength);
					if (!open) {
						event.getStage().addCaptureListener(this);
					} else {
						event.getStage().removeCaptureListener(this);
					}
					open = !open;
					needsRendering = true;
					// clickStack counts animations still running. Only the task that brings it
					// back to zero clears needsRendering, so a quick re-click keeps rendering
					// until the later animation ends.
					Timer.schedule(new Timer.Task() {
						@Override
						public void run() {
							if (--clickStack == 0) {
								needsRendering = false;
							}
						}
					}, openAnimationLength);
				}
			}
		});
		button = openClose;

		updateOwnSkin();
	}

	public SkinSwitcher(float prefWidth, float prefHeight, float openAnimationLength) {
		// Derives the icon, button and border sizes from the width. For example, width 400 gives
		// an icon of about 39.58, a button of about 20.83 and a border of 13.
		this(prefWidth, prefHeight, prefWidth * 0.098958336f, 0.098958336f * prefWidth * 0.5263158f, prefWidth * 0.0325f, openAnimationLength);
	}

	public SkinButton addSkin(float iconSize, int iconColor, int colorScheme, String name) {
		final SkinButton skinButton = new SkinButton(name, iconSize, iconColor, colorScheme);
		// Buttons are keyed by scheme id so updateBold and updateOwnSkin can match each one to its
		// scheme.
		skinButtons.put(colorScheme, skinButton);
		inner.addActor(skinButton);
		return skinButton;
	}

	public void updateBold() {
		for (final IntMap.Entry<SkinButton> skinButton : skinButtons.entries()) {
			// The current scheme's label gets font style 0, and every other label gets style 1.
			skinButton.value.getLabel().setFontStyle(skinButton.key == AppColorScheme.getColorScheme() ? 0 : 1);
		}
	}

	protected void changeColorScheme(int colorScheme) {
		// The old scheme id is read before the switch so the logged event records both values.
		eventParams.put(oldSkinEventKey, String.valueOf(AppColorScheme.getColorScheme()));
		eventParams.put(newSkinEventKey, String.valueOf(colorScheme));
		((App)Gdx.app.getApplicationListener()).changeColorScheme(colorScheme);
		App.logEvent(event, eventParams);
		updateBold();
		// Re-reads the AppColors values after the switch.
		updateOwnSkin();
	}

	private void updateOwnSkin() {
		// argb8888ToColor writes into the existing Color objects. A Sprite's colour must be set
		// again after its returned Color is changed, hence setColor.
		Color.argb8888ToColor(background.getColor(), AppColors.SKIN_SWITCHER_BG);
		final Color color = buttonSprite.getColor();
		Color.argb8888ToColor(color, AppColors.SKIN_SWITCHER_BUTTON);
		buttonSprite.setColor(color);
		for (final IntMap.Entry<SkinButton> entry : skinButtons.entries()) {
			final int iconColor;
			// Each key maps to its icon colour, and unknown keys fall back to the classic colour.
			switch (entry.key) {
				case 1:
					iconColor = AppColors.SKIN_ICON_EDUCATION;
					break;
				case 2:
					iconColor = AppColors.SKIN_ICON_LP;
					break;
				case 3:
					iconColor = AppColors.SKIN_ICON_NIGHTTIME;
					break;
				default:
					iconColor = AppColors.SKIN_ICON_CLASSIC;
					break;
			}
			entry.value.setIconColor(iconColor);
		}
	}

	@Override
	public boolean needsRendering() {
		return needsRendering;
	}

	public Button getButton() {
		return button;
	}

	@Override
	public float getPrefWidth() {
		return prefWidth;
	}

	@Override
	public float getPrefHeight() {
		return prefHeight;
	}

	public void setPrefHeight(float pH) {
		prefHeight = pH;
	}

	public void setPrefWidth(float pW) {
		prefWidth = pW;
	}

	private class SkinButton extends HorizontalGroup {
		private final Sprite iconSprite = new Image.ImageSprite(Image.CIRCLE);
		private final FontPool.FontPoolLabel label;

		public SkinButton(String name, float size, int iconColor, final int colorScheme) {
			this(name, size, colorScheme);
			setIconColor(iconColor);
		}

		public SkinButton(String name, float size, final int colorScheme) {
			iconSprite.setSize(size, size);
			com.badlogic.gdx.scenes.scene2d.ui.Image image = new com.badlogic.gdx.scenes.scene2d.ui.Image(new SpriteDrawable(iconSprite));
			// Same style rule as updateBold, applied when the button is built.
			final int fontStyle = colorScheme == AppColorScheme.getColorScheme() ? 0 : 1;
			// A leading space separates the label from the icon.
			label = new FontPool.FontPoolLabel(" ".concat(name), new Label.LabelStyle(FontPool.getFont(fontStyle, fontSize), Color.BLACK), fontStyle, fontSize);
			addActor(image);
			addActor(label);
			setTransform(true);
			addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// Uses the scheme id captured when this button was built.
					changeColorScheme(colorScheme);
				}
			});
		}

		public void setIconColor(int color) {
			final Color iconColor = iconSprite.getColor();
			Color.argb8888ToColor(iconColor, color);
			iconSprite.setColor(iconColor);
		}

		public FontPool.FontPoolLabel getLabel() {
			return label;
		}
	}
}
