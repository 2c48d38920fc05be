/*
 * Shows the end-of-puzzle summary: a grid of category headers with the solved options under them,
 * the hint count and, when the current pack offers times, a Casual-to-Master track with a star
 * placed by solve time. The constructor calls measure(), which fills the grid, picks a text size
 * and sizes and centers the widget. show() then stacks the shroud, the dialog and the star on the
 * stage and starts the star's move. draw() colors the track up to the star's current position, so
 * the fill follows that move, while animInProgress tells needsRendering() whether the move is
 * still running. Clicks on the dialog or on the shroud go to one listener class that tells the two
 * apart.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.core.AppCore;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.DialogInterface;
import com.ellaria.core.FontPool;
import com.ellaria.core.RenderNeeder;
import com.ellaria.core.Shroud;
import com.ellaria.core.Util;

public class DialogCompletion extends CustomWidget implements DialogInterface, RenderNeeder {

    /**
     * One header per category, indexed by category.
     */
    private String[] categories;
    /**
     * Solved options indexed [category][row]; entries in one row belong together, and each
     * category is drawn as one column.
     */
    private String[][] options;
    /**
     * One width shared by every cell, taken from the widest header or option plus padding.
     */
    private float cellWidth;
    private float cellHeight;
    private float border;
    private float spacer;
    private int textSize;
    private int hintCount;
    /**
     * Solve time in seconds, as timeAsString reads it; expertTime and masterTime use the same
     * unit.
     */
    private long timeTaken;
    private long expertTime;
    private long masterTime;
    private Star star;
    /**
     * Overlay placed under the dialog; it gets its own click listener.
     */
    private Shroud shroud;
    /**
     * Set when the star move starts and cleared by its final action; needsRendering() reports it.
     */
    private boolean animInProgress;

    public DialogCompletion(Puzzle puzzle, final int hintCount, long timeTaken) {
        // measure() runs before the shroud exists; the setVisible override checks for a null
        // shroud for that reason.
        measure(puzzle);
        this.hintCount = hintCount;
        this.timeTaken = timeTaken;
        shroud = new Shroud(this, App.getActionBarHeight());
        addListener(new GestureReceiver());
        shroud.addListener(new GestureReceiver());
    }

    /**
     * Fills the grid and sets the text size, cell size, widget size and position. The star is
     * created only when the current pack has times.
     */
    private void measure(Puzzle puzzle) {
        int rows = puzzle.categoryCount();
        int cols = puzzle.optionCount();
        cellWidth = 0;
        expertTime = puzzle.averageTime();
        masterTime = puzzle.bestTime();
        categories = new String[rows];
        for (int i = 0; i < categories.length; i++) { categories[i] = puzzle.category(i); }
        options = new String[rows][cols];
        boolean[][] done = new boolean[rows][cols];
        for (int i = 0; i < done.length; i++) {
            for (int j = 0; j < done[i].length; j++) {
                done[i][j] = false;
            }
        }
        // Walks the puzzle's true cells until trueCell returns null. Each is read as letter,
        // digit, letter, digit: a category letter and a 1-based row, twice.
        for (int i = 0; ; i++) {
            String trueCell = puzzle.trueCell(i);
            if (trueCell == null) { break; }
            // Only pairs whose first category is 'A' are used, so col is always 0 and the first
            // category sets the row order.
            if (trueCell.charAt(0) == 'A') {
                int col = trueCell.charAt(0) - 'A';
                int row = Integer.parseInt(trueCell.substring(1,2)) - 1;
                if (!done[col][row]) {
                    options[col][row] = puzzle.option(col, row);
                    done[col][row] = true;
                }
                int col2 = trueCell.charAt(2) - 'A';
                int row2 = Integer.parseInt(trueCell.substring(3,4)) - 1;
                // The matching option is placed on the same row as its partner from the first category.
                if (!done[col2][row]) {
                    options[col2][row] = puzzle.option(col2, row2);
                }
                done[col2][row] = true;
            }
        }
        // longestString keeps the widest text so that later size changes can re-estimate the cell
        // width from that one string.
        String longestString = "";
        setTextStyle(1);
        setTextSizeScaledToScreen(Util.portrait() ? 22 : 26);
        textSize = getTextSizeUnscaled();
        BitmapFont font = getActiveFont();
        for (int i = 0; i < categories.length; i++) {
            float width = font.getBounds(categories[i]).width;
            if (width > cellWidth) {
                cellWidth = width;
                longestString = categories[i];
            }
        }
        for (int i = 0; i < options.length; i++) {
            for (int j = 0; j < options[i].length; j++) {
                float width = font.getBounds(options[i][j]).width;
                if (width > cellWidth) {
                    cellWidth = width;
                    longestString = options[i][j];
                }
            }
        }
        // In portrait the text grows until the layout reaches 95% of the screen width and then
        // shrinks until it fits. The result lies between 95% and 100% of the width unless one step
        // jumps past both bounds.
        if (Util.portrait()) {
            while (neededWidth(cellWidth, rows) < Util.screenWidth() * 0.95f) {
                textSize += 1;
                cellWidth = FontPool.getEstimatedTextWidth(longestString, 1, textSize);
            }
            while (neededWidth(cellWidth, rows) > Util.screenWidth()) {
                textSize -= 1;
                cellWidth = FontPool.getEstimatedTextWidth(longestString, 1, textSize);
            }
        }
        // The font is fetched again after the final size is set, so the spacer and line height
        // below match the size used by draw().
        setTextSize(textSize);
        font = getActiveFont();
        border = scalePixels(6);
        spacer = font.getSpaceWidth() / 2;
        // Pads each cell by one spacer per category, the same padding term neededWidth() uses.
        cellWidth += spacer * rows;
        float width = cellWidth * rows;
        width += spacer * (rows - 1);
        width += border * 2;
        // The height holds one header row plus one row per option, with spacers between rows and a
        // border on each side.
        cellHeight = font.getLineHeight() + 4;
        float height = cellHeight * (cols + 1);
        height += spacer * cols;
        height += border * 2;
        if (Packs.current().timesAvail()) {
            // Three extra cell heights make room for the time track and the hint line. The star is
            // two cell heights tall, with its width taken from the image's aspect ratio.
            height += cellHeight * 3;
            star = new Star();
            star.setSize(Util.widthForHeight(Image.STAR.getImage(), (int) (cellHeight * 2)), cellHeight * 2);
        } else {
            // Without times, only one line of 21-size text is added for the hint count.
            setTextSizeScaled(21);
            height += getTextLineHeight();
        }
        setSize(width, height);
        setX(Util.screenWidth() / 2f - width / 2);
        setY(Util.screenHeight() / 2f - height / 2);
    }

    /**
     * Estimates the full widget width for a given cell width. It follows the layout in measure()
     * but derives the spacer from textSize, because the font is not yet resized when this runs.
     */
    private float neededWidth(float cellWidth, int rows) {
        float border = scalePixels(6);
        float spacer = textSize / 4;
        float fullWidth = (cellWidth + spacer * rows) * rows;
        fullWidth += (rows - 1) * spacer;
        fullWidth += border * 2;
        return fullWidth;
    }

    @Override
    public void draw(Batch canvas, float parentAlpha) {
        if (isVisible()) {
            beforeDraw(canvas);
            setPenColor(AppColors.ACTION_BAR_BG);
            drawRect(0, 0, getWidth(), getHeight());

            float x = border;
            float y = border;
            setTextAlign(2);
            setTextSize(textSize);
            setTextStyle(1);
            // Headers go in one row, left to right, each one cellWidth plus a spacer apart.
            for (int i = 0; i < categories.length; i++) {
                setPenColor(AppColors.MESSAGE_TEXT);
                drawRect(x, y, cellWidth, cellHeight);
                setPenColor(AppColors.WHITE);
                drawText(categories[i], x + cellWidth / 2, y + cellHeight / 2 + getTextCapHeight() / 2);
                x += cellWidth + spacer;
            }
            x = border;
            // Each category column restarts its y just past the header row. After the loop, y
            // holds the position after the last option row, which is where the track and the hint
            // line are drawn from.
            for (int i = 0; i < options.length; i++) {
                y = border + cellHeight + spacer;
                for (int j = 0; j < options[i].length; j++) {
                    setPenColor(AppColors.WHITE);
                    drawRect(x, y, cellWidth, cellHeight);
                    setPenColor(AppColors.MESSAGE_TEXT);
                    drawText(options[i][j], x + cellWidth / 2, y + cellHeight / 2 + getTextCapHeight() / 2);
                    y += cellHeight + spacer;
                }
                x += cellWidth + spacer;
            }
            if (star != null) {
                // The track starts 1.25 cell heights past the grid, with "Casual" left-aligned at
                // the left border and "Master" right-aligned at the right border.
                y += cellHeight * 1.25f;
                setPenColor(AppColors.WHITE);
                setTextAlign(0);
                setTextSizeScaledToScreen(16);
                drawText(AppCore.i18nf("Casual"), border, y + getTextCapHeight() / 2);
                setTextAlign(1);
                drawText(AppCore.i18nf("Master"), getWidth() - border, y + getTextCapHeight() / 2);
                float lineLeft = border + getActiveFont().getBounds(AppCore.i18nf("Casual")).width + spacer;
                float lineLength = getWidth() - lineLeft - border;
                lineLength -= getActiveFont().getBounds(AppCore.i18nf("Master")).width + spacer;
                drawRect(lineLeft, y - spacer / 4, lineLength, spacer / 2);
                // The short cross bar at the track's midpoint marks the expert time, where the
                // star stops when timeTaken equals expertTime.
                drawRect((lineLength / 2) + lineLeft - spacer / 4, y - cellHeight / 2, spacer / 2, cellHeight);
                setPenColor(AppColors.UNPURCHASED_BG);
                // The filled part runs from the track start to the star's center, measured
                // relative to the dialog. It is read every frame, so it grows while the star's
                // move action runs.
                lineLength = star.getX() - getX() - lineLeft + star.getWidth() / 2;
                drawRect(lineLeft, y - spacer / 4, lineLength, spacer / 2);
                setTextStyle(0);
                setPenColor(AppColors.HINTS_BG);
                // Six trailing spaces widen the measured text so the hint box has padding around
                // its label.
                float boxWidth = getActiveFont().getBounds(AppCore.i18nf("HintsTaken") + " " + hintCount + "      ").width;
                y = getHeight() - border - getTextLineHeight();
                drawRect(border, y, boxWidth, getTextLineHeight());
                y += getTextLineHeight() / 2 + getTextCapHeight() / 2;
                setPenColor(AppColors.MESSAGE_TEXT);
                setTextAlign(2);
                setTextSizeScaledToScreen(14);
                drawText(AppCore.i18nf("HintsTaken") + " " + hintCount, border + boxWidth / 2, y);
                setPenColor(AppColors.WHITE);
                drawText(AppCore.i18nf("ExpertTime") + " " + timeAsString(expertTime), getWidth() / 2, y);
            } else {
                // Without a track, the hint count is centered just past the grid.
                setTextSizeScaled(21);
                setTextStyle(0);
                setPenColor(AppColors.MESSAGE_TEXT);
                setTextAlign(2);
                y += getTextLineHeight() / 2 + getTextCapHeight() / 2;
                drawText(AppCore.i18nf("HintsTaken") + " " + hintCount, getWidth() / 2, y);
            }
            afterDraw();
        }
    }

    /**
     * Formats seconds as m:ss. For example 125 gives 2 minutes and 5 seconds, so "2:05"; 0 gives
     * "0:00"; 3600 gives "60:00".
     */
    private String timeAsString(long time) {
        long seconds = time;
        long minutes = time / 60;
        seconds -= 60 * minutes;
        StringBuilder result = new StringBuilder("");
        if (minutes > 0) {
            result.append(Long.toString(minutes));
            result.append(':');
        } else {
            result.append("0:");
        }
        if (seconds > 0) {
            if (seconds < 10) { result.append('0'); }
            result.append(Long.toString(seconds));
        } else {
            result.append("00");
        }
        return result.toString();
    }

    /**
     * Places the star at the track start and moves it along the track by solve time. The time
     * range is masterTime to masterTime + 2 × (expertTime − masterTime), so expertTime sits at the
     * middle. With a master time of 60 and an expert time of 120, the range ends at 180; a time of
     * 90 gives 30/120 = 0.25, so timePercent is 0.75.
     */
    private void prepareStarAnim(boolean playAnim) {
        setTextSizeScaledToScreen(14);
        setTextStyle(1);
        star.setX(getX() + border + getActiveFont().getBounds(AppCore.i18nf("Casual")).width + spacer - star.getWidth() / 4);
        star.setY(getY() + border + cellHeight / 2);
        App.getStage().addActor(star);
        star.setZIndex(102);
        // Times are clamped to that range, so anything at or under masterTime lands at the Master
        // end (percent 1). Anything at or over the range's end stays at the Casual end (percent
        // 0).
        long timeMax = masterTime + (expertTime - masterTime) * 2;
        float workingTime = (float) Math.min(timeTaken, timeMax);
        workingTime = Math.max(workingTime, masterTime);
        workingTime -= masterTime;
        timeMax -= masterTime;
        float timePercent = workingTime / timeMax;
        timePercent = 1.0f - timePercent;
        // The travel span stops short of the "Master" label by 0.75 star widths, a border and a
        // spacer.
        float pixelSpan = getRight() - star.getX() - star.getWidth() * 0.75f - border - spacer;
        pixelSpan -= getActiveFont().getBounds(AppCore.i18nf("Master")).width;
        float ending = star.getX() + pixelSpan * timePercent;
        // Without animation every move takes zero time, and the cleanup waits the full 0.4s
        // instead. Either way animInProgress clears about 0.4s after the start.
        float duration = playAnim ? 0.4f : 0f;
        float durationInv = 0.4f - duration;
        Action cleanup = Actions.sequence(Actions.delay(durationInv), Actions.run(new Runnable() {
            public void run() {
                animInProgress = false;
            }
        }));
        star.showShootingStars = false;
        // timeMax has already had masterTime taken off, so this branch covers times at or faster
        // than expert. The star goes halfway, turns on the shooting-stars image, then doubles in
        // scale while moving on to its end point.
        if (workingTime <= timeMax / 2) {
            star.addAction(
                    Actions.sequence(
                            Actions.moveTo(star.getX() + pixelSpan / 2, star.getY(), duration),
                            Actions.run(new Runnable() {
                                public void run() {
                                    star.showShootingStars = true;
                                }
                            }),
                            Actions.parallel(Actions.scaleTo(2, 2, duration),
                                    Actions.moveTo(ending, star.getY(), duration)),
                            cleanup));
        } else if (workingTime <= timeMax * 0.75f) {
            star.addAction(
                    Actions.sequence(
                            Actions.moveTo(ending, star.getY(), duration, Interpolation.sine),
                            Actions.scaleTo(1.25f, 1.25f, duration / 2),
                            Actions.scaleTo(1, 1, duration / 2),
                            cleanup));
        } else {
            star.addAction(
                    Actions.sequence(Actions.moveTo(ending, star.getY(), duration, Interpolation.sine), cleanup));
        }
        animInProgress = true;
    }

    public void show() {
        show(false);
    }

    /**
     * Any other active dialog is hidden first. The shroud, the dialog and later the star get z
     * indexes 100, 101 and 102, so each sits above the one before.
     */
    public void show(boolean playAnim) {
        if (App.getActiveDialog() != null) {
            App.getActiveDialog().hide();
        }
        App.setActiveDialog(this);
        App.getStage().addActor(shroud);
        shroud.setZIndex(100);
        App.getStage().addActor(this);
        setZIndex(101);
        if (star != null) {
            prepareStarAnim(playAnim);
        }
    }

    public void bringToFront() {
        shroud.setZIndex(100);
        setZIndex(101);
    }

    /**
     * Removes the shroud, the dialog and the star from the stage and clears the active dialog,
     * undoing show().
     */
    public void hide() {
        shroud.remove();
        remove();
        if (star != null) {
            star.remove();
        }
        App.setActiveDialog(null);
    }

    @Override
    public void select(int tag) {
        // Every tag closes the dialog and opens the category menu.
        hide();
        App.showCategoryMenu();
    }

    @Override
    public void cancel() {

    }

    /**
     * The star is a separate stage actor, so it asks the dialog whether it may draw; hiding the
     * dialog hides the star as well.
     */
    boolean showStar() {
        return isVisible();
    }

    // You must pass all visibility changes to the shroud.
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (shroud != null) { shroud.setVisible(visible); }
    }

    @Override
    public boolean needsRendering() {
        return animInProgress;
    }

    /**
     * The star that marks the solve time on the track. Its move and scale come from the actions
     * set in prepareStarAnim.
     */
    private class Star extends CustomWidget {
        boolean showShootingStars;

        public void draw(Batch canvas, float parentAlpha) {
            if (showStar()) {
                beforeDraw(canvas);
                if (showShootingStars) {
                    Texture image = Image.SHOOTING_STARS.getImage();
                    // Both images are scaled about the widget's center using scaleX on both axes.
                    // Once shooting stars show, the star itself is drawn at scale 1 on top of
                    // them.
                    float offsetX = 0 + (getWidth() - getWidth() * getScaleX()) / 2;
                    float offsetY = 0 + (getHeight() - getHeight() * getScaleX()) / 2;
                    float width = getWidth() * getScaleX();
                    float height = getHeight() * getScaleX();
                    drawImage(image, offsetX, offsetY, width, height);
                }
                float scale = showShootingStars ? 1 : getScaleX();
                drawImage(Image.STAR.getImage(),
                        0 + (getWidth() - getWidth() * scale) / 2,
                        0 + (getHeight() - getHeight() * scale) / 2,
                        getWidth() * scale,
                        getHeight() * scale);
                // Times of 99 minutes or more are not shown on the star.
                if (timeTaken < 5940L) {
                    refreshText();
                    String text = timeAsString(timeTaken);
                    setTextSizeScaledToScreen(12);
                    // The time text is drawn at the star's scale, and the font scale is set back
                    // to 1 afterward so later text drawn with this font is not scaled.
                    getActiveFont().setScale(scale);
                    setPenColor(AppColors.MESSAGE_TEXT);
                    setTextAlign(2);
                    drawText(text, getWidth() / 2, getHeight() / 2 + getTextCapHeight() / 2);
                    getActiveFont().setScale(1);
                }
                afterDraw();
            }
        }
    }

    private class GestureReceiver extends ClickListener {

        /**
         * The same listener is on the dialog and on the shroud. A click on the dialog goes to
         * select(0). A click on the shroud only hides the dialog and the shroud, without removing
         * them or clearing the active dialog, and then calls the action bar's solve handler.
         */
        public void clicked(InputEvent event, float x, float y) {
            if (event.getListenerActor() instanceof DialogCompletion) {
                DialogCompletion.this.select(0);
            } else {
                DialogCompletion.this.setVisible(false);
                App.actionBarPuzzleSolve();
            }
        }
    }
}
