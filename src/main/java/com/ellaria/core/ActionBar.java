/*
 * A 55-pixel bar pinned to the top of the screen that draws an app icon and title, an optional
 * back arrow, a row of icon buttons and an overflow menu button, and reports taps to an
 * ActionBarCallback. Items added with addItem are kept in items; draw lazily calls buildMenu,
 * which splits them into icon buttons and overflow entries, shortens the title when space is tight
 * and demotes trailing icons into the overflow menu. While drawing, draw records each button's hit
 * rectangle, and GestureReceiver tests touches against those rectangles, so taps only resolve
 * after a draw. Changing the items empties the split lists so the next draw rebuilds them.
 */
package com.ellaria.core;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.logic.App;
import com.ellaria.logic.AppColors;
import com.ellaria.logic.Image;

import java.util.ArrayList;

public class ActionBar extends CustomWidget
{
    /**
     * Turns touches into highlight state and callbacks, using the rectangles that draw last
     * stored.
     */
    private class GestureReceiver extends ClickListener
    {
        @Override
        public boolean touchDown(final InputEvent event, final float rawX, final float rawY, final int pointer, final int button)
        {
            // The same flipped y is used for every contains check, so it must match the space the
            // draw-time rectangles were set in.
            final float y = flipY(rawY);
            if (icons != null)
            {
                // The loop does not stop at the first hit, so where rectangles overlap the last
                // matching icon wins.
                for (final MenuItem item : icons)
                {
                    if (item.loc.contains(rawX, y))
                    {
                        pressedIcon = item;
                        clickedIcon = item;
                    }
                }
            }
            if (overflowButton != null && overflowButton.contains(rawX, y))
            {
                menuButtonPressed = true;
            }
            return super.touchDown(event, rawX, rawY, pointer, button);
        }

        @Override
        public void touchUp(final InputEvent event, final float rawX, final float rawY, final int pointer, final int button)
        {
            // Only the highlight is dropped here; clickedIcon is kept so clicked can still confirm
            // the tap.
            menuButtonPressed = false;
            pressedIcon = null;
            super.touchUp(event, rawX, rawY, pointer, button);
        }

        @Override
        public void clicked(final InputEvent event, final float rawX, final float rawY)
        {
            final float y = flipY(rawY);
            menuButtonPressed = false;
            // An icon fires only when the release point still lies inside the icon that was
            // pressed; otherwise the tap falls through to the other checks. clickedIcon is cleared
            // before the callback so a re-entrant tap starts fresh.
            if (clickedIcon != null && clickedIcon.loc.contains(rawX, y))
            {
                final int tag = clickedIcon.tag;
                clickedIcon = null;
                callback.menuItemSelected(tag);
            }
            else if (overflowButton != null && overflowButton.contains(rawX, y))
            {
                showOverflowMenu();
            }
            else if (showBack && backButton != null && appNameButton != null && (backButton.contains(rawX, y) || appNameButton.contains(rawX, y)))
            {
                // Tapping the arrow or the title sends BACK through the stage's keyDown, the same
                // path as the hardware back key.
                App.getStage().keyDown(Keys.BACK);
            }
            else
            {
                // Any tap outside every live control, including gaps between icons, lands here.
                callback.blankSpaceTapped();
            }
        }
    }

    private boolean                  showBack;
    private Image customOverflowIcon;
    private Image   customOverflowIconPressed;
    private final String             appName;
    /**
     * Title actually drawn; buildMenu sets it to appName or to an abbreviation ending in "...".
     */
    private String                   displayedAppName;
    private final Image        icon;
    private boolean                  menuButtonPressed;
    private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();
    private final ArrayList<MenuItem> icons = new ArrayList<MenuItem>();
    private final ArrayList<MenuItem> nonIcons = new ArrayList<MenuItem>();
    private final Rect               backButton = new Rect();
    private final Rect               appNameButton = new Rect();
    private final Rect               overflowButton = new Rect();
    /**
     * pressedIcon only drives the pressed image and is cleared on touch up, while clickedIcon
     * survives until clicked decides whether the item fires.
     */
    private MenuItem                 clickedIcon;
    private MenuItem                 pressedIcon;
    /**
     * Padding in unscaled pixels added on each side of every button slot; buildMenu sets it to 10
     * when there is room, else 0.
     */
    private float                    extraIconSpace;
    private final ActionBarCallback  callback;

    public ActionBar(final String appName, final Image icon, final ActionBarCallback callback)
    {
        this.appName = appName;
        this.icon = icon;
        this.callback = callback;

        setTextStyle(0);
        setTextSizeScaled(20);

        measure();

        addListener(new GestureReceiver());
    }

    /**
     * Pins the bar to the top edge at full screen width; call again after the screen size changes
     * so the layout follows.
     */
    public void measure()
    {
        setX(0);
        setY(Util.screenHeight() - scalePixels(55));
        setWidth(Util.screenWidth());
        setHeight(scalePixels(55));
        refreshText();
    }

    /**
     * An existing tag is replaced in place, keeping its position, and the method returns early; a
     * new tag is appended and the split lists are emptied so the next draw rebuilds them.
     */
    public void addItem(final int tag, final String label, final Image icon, final Image PressedIcon)
    {
        final MenuItem newItem = new MenuItem(tag, label, icon, PressedIcon);
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).tag == tag)
            {
                items.set(i, newItem);
                return;
            }
        }
        items.add(newItem);
        clearOldDrawingCache();
    }

    public void addItem(final int tag, final String label)
    {
        addItem(tag, label, null, null);
    }

    @Override
    public void clear()
    {
        // Does not call super.clear(), so only the menu entries are removed.
        items.clear();
        clearOldDrawingCache();
    }

    public void showBackButton(final boolean back)
    {
        if (back != showBack)
        {
            showBack = back;
            refreshText();
        }
    }

    /**
     * A null pressed image falls back to the normal image; a null normal image makes draw use the
     * ImagePool menu icons again.
     */
    public void setCustomOverflowIcon(final Image newOverflowIcon, final Image overflowNewIconPressed)
    {
        customOverflowIcon = newOverflowIcon;
        customOverflowIconPressed = overflowNewIconPressed == null ? customOverflowIcon : overflowNewIconPressed;
    }

    @Override
    public void draw(final Batch canvas, float parentAlpha)
    {
        beforeDraw(canvas);

        // buildMenu runs whenever either list is empty, which covers the first draw and every call
        // after clearOldDrawingCache.
        if (icons.isEmpty() || nonIcons.isEmpty())
        {
            buildMenu();
        }

        // menu background
        setPenColor(AppColors.ACTION_BAR_BG);
        drawRect(0, 0, getWidth(), getHeight());

        // text
        float x;
        setPenColor(AppColors.WHITE);
        if (showBack)
        {
            // Alignment is switched for the arrow and set back to 0 before the title is drawn; the
            // arrow's hit area is the leftmost 60 scaled pixels, wider than the glyph.
            setTextAlign(2);
            final String msg = "<";
            drawText(msg, scalePixels(15) / 2, getHeight() / 2 + getTextCapHeight() / 2);
            backButton.set(0, 0, scalePixels(60), getHeight());
            setTextAlign(0);
        }

        drawImage(icon.getImage(), scalePixels(15), scalePixels(5), scalePixels(40), scalePixels(40));
        drawText(displayedAppName, scalePixels(65), getHeight() / 2 + getTextCapHeight() / 2);
        // The title's hit area spans its measured width and the full bar height, so the title also
        // acts as a back button when showBack is set.
        appNameButton.set(scalePixels(65), 0, getTextWidth(displayedAppName), getHeight());

        // icons
        x = getWidth() - scalePixels(50) * icons.size() - scalePixels(extraIconSpace * 2) * icons.size();
        // Icons are right-aligned in slots of 50 + 2·extraIconSpace scaled pixels, with one more
        // slot at the far right for the overflow button. For example, with padding 10, two icons
        // and an overflow button, the icons start 210 and 140 from the right edge and the overflow
        // button at 70.
        if (!nonIcons.isEmpty())
        {
            x -= scalePixels(50 + extraIconSpace * 2);
        }
        for (final MenuItem pair : icons)
        {
            drawImage((pressedIcon == pair ? pair.PressedIcon : pair.icon).getImage(), x, scalePixels(5),
                scalePixels(40), scalePixels(40));
            // The hit rect starts 5 + extraIconSpace scaled pixels left of the image, slot high.
            pair.loc.set(x - scalePixels(5 + extraIconSpace), 0, scalePixels(50 + extraIconSpace * 2), scalePixels(50));
            x += scalePixels(50 + extraIconSpace * 2);
        }
        if (!nonIcons.isEmpty())
        {
            // The overflow hit rectangle uses the same slot geometry as an icon.
            if (customOverflowIcon != null)
            {
                drawImage(menuButtonPressed ? customOverflowIconPressed.getImage() : customOverflowIcon
                    .getImage(), x, scalePixels(5), scalePixels(40), scalePixels(40));
            }
            else
            {
                drawImage(menuButtonPressed ? ImagePool.getMenuPressedIcon() : ImagePool.getMenuIcon(),
                    x, scalePixels(5), scalePixels(40), scalePixels(40));
            }
            overflowButton.set(x - scalePixels(5 + extraIconSpace), 0, scalePixels(50 + extraIconSpace * 2),
                scalePixels(50));
        }
        afterDraw();
    }

    /**
     * Budgets the width left of the title for buttons, then decides the title text, which items
     * stay as icons and whether the padding fits.
     */
    private void buildMenu()
    {
        final float fullTitleWidth = getActiveFont().getBounds(appName).width;
        // 75 scaled pixels cover the logo and margins; each icon and the overflow button each need
        // 50.
        float spaceAvail = getWidth() - scalePixels(75) - fullTitleWidth;
        float spaceNeeded = 0;
        icons.clear();
        nonIcons.clear();

        // Separate icons from non-icons
        boolean overflow = false;
        for (final MenuItem pair : items)
        {
            if (pair.icon != null)
            {
                icons.add(pair);
                spaceNeeded += scalePixels(50);
            }
            else
            {
                overflow = true;
                nonIcons.add(pair);
            }
        }
        if (overflow)
        {
            spaceNeeded += scalePixels(50);
        }

        // Abbreviate title if needed
        if (spaceNeeded > spaceAvail && fullTitleWidth > getWidth() / 4)
        {
            // The title is shortened only when the buttons do not fit and the title is wider than
            // a quarter of the bar. It grows character by character from the first word until it
            // reaches a fifth of the bar width.
            final float maxWidth = getWidth() / 5;
            int loc = appName.indexOf(' ');
            if (loc == -1)
            { // can't be abbreviated
                displayedAppName = appName;
            }
            else
            { // extend the first word until it reaches the maximum width
                displayedAppName = appName.substring(0, loc);
                while (getActiveFont().getBounds(displayedAppName).width < maxWidth && loc < appName.length())
                {
                    displayedAppName += appName.charAt(loc);
                    loc++;
                }
                // Ending within three characters of the full name saves too little, so the full
                // name is kept; for example, a 20-character title whose loop stops at index 17 is
                // shown in full.
                if (loc >= appName.length() - 3)
                {
                    displayedAppName = appName;
                }
                else
                {
                    displayedAppName += "...";
                    // The width freed by the shorter title is returned to the budget before icons
                    // are demoted.
                    spaceAvail += fullTitleWidth - getActiveFont().getBounds(displayedAppName).width;
                }
            }
        }
        else
        {
            displayedAppName = appName;
        }

        // move icons into the overflow menu until the rest fits
        while (spaceNeeded > spaceAvail && !icons.isEmpty())
        {
            // The last icon moves to the front of the overflow list, so demoted icons keep their
            // order ahead of text-only items. The first demotion also pays 50 for the overflow
            // button. For example, with four icons, no overflow and a budget of 160, the need goes
            // from 200 to 200 to 150, leaving two icons plus the overflow button.
            nonIcons.add(0, icons.get(icons.size() - 1));
            icons.remove(icons.size() - 1);
            spaceNeeded -= scalePixels(50);
            if (!overflow)
            {
                overflow = true;
                spaceNeeded += scalePixels(50);
            }
        }

        // Padding of 10 per side adds 20 per icon, plus 20 for the overflow slot; it is used only
        // if all of that still fits.
        final float totalWidth = spaceNeeded + icons.size() * scalePixels(20);
        final float extraSpace = overflow ? scalePixels(20) : 0;
        if (totalWidth + extraSpace <= spaceAvail)
        {
            extraIconSpace = 10.0f;
        }
        else
        {
            extraIconSpace = 0.0f;
        }
    }

    /**
     * Zeroes the old hit rectangles so taps cannot reach removed buttons before the next draw, and
     * empties the split lists so that draw rebuilds them.
     */
    private void clearOldDrawingCache()
    {
        for (final MenuItem pair : icons)
        {
            pair.loc.set(0, 0, 0, 0);
        }
        overflowButton.set(0, 0, 0, 0);
        icons.clear();
        nonIcons.clear();
        refreshText();
    }

    public void showOverflowMenu()
    {
        // Does nothing when every item is shown as an icon.
        if (nonIcons == null || nonIcons.isEmpty())
        {
            return;
        }
        final DialogMenu menu = new DialogMenu(AppCore.i18nf(CoreI18n.Menu), nonIcons.toArray(new MenuItem[0])) {
            @Override
            public void select(final int tag)
            {
                // The dialog is hidden before the tag is forwarded, so a handler that opens
                // another dialog is not affected by this one.
                hide();
                ActionBar.this.callback.menuItemSelected(tag);
            }
        };
        menu.show();
    }
}
