/*
 * A fixed-size vertical panel that shows either a cloud login prompt or the connected account,
 * depending on the "cloudEnabled" preference. update() rebuilds the children through showSetup or
 * showActiveAccount and then asks for a frame. In the setup view, clicking the logo shows a
 * spinner, calls CloudStorage.connect, stores the outcome in the preference and rebuilds on
 * success. In the account view, a click at or past the line recorded as disconnectY disconnects,
 * clears the preference and rebuilds. The constructor's width and height fix the minimum,
 * preferred and maximum sizes alike.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.core.AppCore;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.DialogWait;
import com.ellaria.core.FontPool;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Prefs;
import com.ellaria.core.Util;

import java.util.ArrayList;

public class AccountStatus extends VerticalGroup {

  /**
   * Kept apart from the actor's size because the layout overrides below and the child widgets size
   * themselves from these values.
   */
  private float width;
  private float height;

  public AccountStatus(float width, float height) {
    this.width = width;
    this.height = height;
    setWidth(width);
    setHeight(height);
    // Runs only after the fields are set, since both views read width and height.
    update();
  }

  public void update() {
    if (Prefs.readBoolean("cloudEnabled")) {
      showActiveAccount();
    } else {
      showSetup();
    }

    // Needed when rendering is not continuous; otherwise the rebuilt children would not appear
    // until some other event triggered a frame.
    Gdx.graphics.requestRendering();
  }

  private void showSetup() {
    // Clearing first keeps repeated update() calls from stacking views on top of each other.
    clearChildren();
    final CustomWidget logo = new CustomWidget() {
      @Override
      public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        drawImage(Image.FACEBOOK_LOGIN.getImage(), 0, 0, getWidth(), getHeight());
        afterDraw();
      }

      @Override
      public float getPrefWidth() {
        // The logo takes 60% of the panel width, and its height follows the image's aspect ratio;
        // for example, a 500-wide panel gives a 300-wide logo.
        return AccountStatus.this.width * 0.6f;
      }

      @Override
      public float getPrefHeight() {
        return Util.heightForWidth(Image.FACEBOOK_LOGIN.getImage(), (int)getPrefWidth());
      }
    };
    logo.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        final DialogWait spinner = new DialogWait("graphics/spinner.gif");
        spinner.show();
        // postRunnable moves the preference write, the spinner hide and the rebuild onto the
        // rendering thread. On failure the preference is written false, the spinner closes and the
        // setup view stays as it is.
        CloudStorage.connect(new CloudConnectCallback() {
          @Override
          public void callback(final boolean successful) {
            Gdx.app.postRunnable(new Runnable() {
              @Override
              public void run() {
                Prefs.writeBoolean("cloudEnabled", successful);
                spinner.hide();
                if (successful) {
                  update();
                }
              }
            });
          }
        }, true);
      }
    });

    // Each blurb gets half the panel height minus half the logo, so the three children fill the
    // height exactly; for example, height 800 with a 200-high logo gives 300 + 200 + 300.
    RichTextView topBlurb = new RichTextView(Updater.getDataFileHandle("share.txt"), width, height / 2.0f - logo.getPrefHeight() / 2.0f);

    CustomWidget bottomBlurb = new CustomWidget() {
      private boolean textRendered;

      @Override
      public void draw(Batch canvas, float parentAlpha) {
        beforeDraw(canvas);
        setPenColor(AppColors.RICH_TEXT_BG);
        drawRect(0, 0, getWidth(), getHeight());

        if (!textRendered) {
          setPenColor(AppColors.RICH_TEXT_STYLE.fontColor);
          setTextStyle(1);
          setTextSizeScaled(Util.isSmallScreen() ? 12 : 20);
          // Wraps the localized text at spaces so each line fits the widget width at the current
          // unscaled text size.
          ArrayList<String> brokenText = FontPool.breakAtSpaces(AppCore.i18nf("CloudFacebookInfo"), getWidth(), 1, getTextSizeUnscaled());
          // Starts two line heights beyond the text block and steps one line height per line; for
          // example, height 300, line height 20 and 3 lines give y = 300 - 100 = 200, then 220 and
          // 240.
          float y = getHeight() - getTextLineHeight() * (brokenText.size() + 2);
          for (int i = 0; i < brokenText.size(); i++) {
            drawText(brokenText.get(i), 0, y);
            y += getTextLineHeight();
          }
          textRendered = true;
        }
        afterDraw();
      }

      @Override
      public float getPrefWidth() {
        return AccountStatus.this.width * 0.8f;
      }

      @Override
      public float getPrefHeight() {
        return AccountStatus.this.height / 2.0f - logo.getPrefHeight() / 2.0f;
      }
    };

    // The order added is the order the VerticalGroup stacks them: top blurb, logo, bottom blurb.
    addActor(topBlurb);
    addActor(logo);
    addActor(bottomBlurb);
  }

  private void showActiveAccount() {
    clearChildren();

    final ActiveAccount active = new ActiveAccount(width, height);
    addActor(active);
    active.addListener(new ClickListener() {
      @Override
      public void clicked(InputEvent event, float x, float y) {
        // The click y is flipped before it is compared with disconnectY, the value recorded during
        // the last draw. Before any draw, disconnectY is 0.
        y = active.flipY(y);
        if (y >= active.disconnectY) {
          CloudStorage.disconnect();
          Prefs.writeBoolean("cloudEnabled", false);
          update();
        }
      }
    });
  }

  /**
   * Min, preferred and max all return the constructor values, so a layout can never stretch or
   * shrink this panel.
   */
  @Override
  public float getMinWidth() {
    return width;
  }

  @Override
  public float getMinHeight() {
    return height;
  }

  @Override
  public float getPrefWidth() {
    return width;
  }

  @Override
  public float getPrefHeight() {
    return height;
  }

  @Override
  public float getMaxWidth() {
    return width;
  }

  @Override
  public float getMaxHeight() {
    return height;
  }

  @Override
  public void draw(Batch canvas, float parentAlpha) {
    // Fills the whole panel with the rich-text background before the children draw on top.
    canvas.setColor(AppColors.RICH_TEXT_BG);
    canvas.draw(ImagePool.getRect(), getX(), getY(), getWidth(), getHeight());
    super.draw(canvas, parentAlpha);
  }

  /**
   * Draws the sync status, the account name and a disconnect link, and records disconnectY for the
   * parent's click handler.
   */
  private class ActiveAccount extends CustomWidget {

    public float disconnectY;
    private String lastSync;

    public ActiveAccount(float width, float height) {
      setPreferredSize(width, height);
    }

    @Override
    public void draw(Batch canvas, float parentAlpha) {
      beforeDraw(canvas);
      setPenColor(AppColors.RICH_TEXT_BG);
      drawRect(0, 0, getWidth(), getHeight());

      setTextSizeScaledToScreen(20);
      setTextStyle(0);
      setTextAlign(2);
      setPenColor(AppColors.RICH_TEXT_STYLE.fontColor);
      // The status block starts two line heights short of the vertical middle.
      float y = getHeight() / 2.0f - getTextLineHeight() * 2.0f;

      drawText(AppCore.i18nf("CloudStatus"), getWidth() / 2.0f, y);
      y += getTextLineHeight();
      setTextStyle(1);

      if (CloudStorage.updateInProgress()) {
        drawText(AppCore.i18nf("CloudInProgress"), getWidth() / 2.0f, y);
      } else {
        // Read once per instance and then cached; a new sync time only shows after update() builds
        // a fresh ActiveAccount.
        if (lastSync == null) {
          lastSync = Prefs.readString("lastCloudSync", "");
        }
        // An empty stored value means no sync has been recorded, so the "never synced" text is
        // shown instead.
        if (lastSync.length() == 0) {
          drawText(AppCore.i18nf("CloudLastSync") + ": " + AppCore.i18nf("CloudNeverSynced"), getWidth() / 2.0f, y);
        } else {
          drawText(AppCore.i18nf("CloudLastSync") + ": " + lastSync, getWidth() / 2.0f, y);
        }
      }

      setTextSizeScaledToScreen(16);
      setPenColor(AppColors.RICH_TEXT_STYLE.fontColor);

      // draw FacebookAccount + name, centered, on a single line if possible, two lines otherwise
      setTextSizeScaledToScreen(20);

      // Measured with the same styles used to draw: the label in style 1 (still set from above)
      // and the name in style 0.
      float totalWidth = getTextWidth(AppCore.i18nf("CloudFacebookAccount"));
      setTextStyle(0);

      String name = " " + CloudStorage.getUserName();
      totalWidth += getTextWidth(name);
      setTextStyle(1);

      // Uses one line only if the text takes under 80% of the width; for example, a 400-wide
      // widget allows up to 320.
      if (totalWidth < getWidth() * 0.8f) {
        setTextAlign(0);
        // Left alignment with this start x centres the combined label and name as a single run.
        float x = getWidth() / 2.0f - totalWidth / 2.0f;
        y = getHeight() - getTextLineHeight() * 3;
        drawText(AppCore.i18nf("CloudFacebookAccount"), x, y);
        x += getTextWidth(AppCore.i18nf("CloudFacebookAccount"));
        setTextStyle(0);
        drawText(name, x, y);
        // Centre alignment is restored so the disconnect link below is centred in both branches.
        setTextAlign(2);
      } else {
        // The two-line case starts one line higher so the name line ends up where the single line
        // would be.
        y = getHeight() - getTextLineHeight() * 4;
        drawText(AppCore.i18nf("CloudFacebookAccount"), getWidth() / 2.0f, y);
        y += getTextLineHeight();
        setTextStyle(0);
        drawText(name, getWidth() / 2.0f, y);
      }

      setPenColor(AppColors.RICH_TEXT_STYLE.fontColor);
      setTextStyle(1);

      // draw small line under link
      disconnectY = y;
      y += getTextLineHeight() * 2.0f;
      drawText(AppCore.i18nf("CloudDisconnect"), getWidth() / 2.0f, y);
      float wordWidth = getTextWidth(AppCore.i18nf("CloudDisconnect"));
      // The underline sits two scaled pixels past the text baseline, is one scaled pixel thick and
      // matches the word's width, centred.
      drawRect(getWidth() / 2.0f - wordWidth / 2.0f, scalePixels(2.0f) + y, wordWidth, scalePixels(1.0f));

      afterDraw();
    }

  }


}
