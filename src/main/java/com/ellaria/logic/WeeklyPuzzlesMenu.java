/*
 * Builds a vertically scrolling screen with one row per puzzle in the list, where row index i
 * stands for a weekday counted from Monday as 0, optionally topped by a purchasable pack panel.
 * The constructor derives padding, colors and label styles first, then buildPuzzlesTable creates
 * each row. Each row's colors, dimming and click behaviour depend on how its index compares with
 * currentDayOfWeek, which is computed once per instance. Every row stores its day-strip cell in
 * dayCells so that the row's overridden layout can grow that cell to fit a rotated day label.
 */
package com.ellaria.logic;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Value;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.IntMap;
import com.ellaria.core.AppCore;
import com.ellaria.core.FontPool;
import com.ellaria.core.ImagePool;
import com.ellaria.core.RenderNeederScrollPane;
import com.ellaria.core.Toast;
import com.ellaria.core.Util;
import com.ellaria.ui.BorderedDrawable;
import com.ellaria.ui.PackTable;
import com.ellaria.ui.PuzzleIcon;
import com.ellaria.ui.UiUtil;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class WeeklyPuzzlesMenu extends RenderNeederScrollPane {
  /**
   * Indexed by Calendar day constants, so entries 1 to 7 run Sunday to Saturday and index 0 is
   * never read by dayName.
   */
  private static final String[] weekdays = new DateFormatSymbols().getShortWeekdays();
  /**
   * Day-strip cell of each row, keyed by row index; it is filled in buildPuzzlesTable and read
   * back in that row's layout to raise its height.
   */
  private final IntMap<Cell<?>> dayCells = new IntMap<Cell<?>>();
  private final Color colorHighlightBg = new Color();
  private final Color colorNegativeFg = new Color();
  private final Color colorNegativeBg = new Color();
  /**
   * Evaluated once at construction, 0 for Monday through 6 for Sunday; every row comparison and
   * the day names use this snapshot.
   */
  private final int currentDayOfWeek = currentDayOfWeek();
  private final float prefHeight;
  private final int pad;
  private final int padDouble;
  private final int largeFontSize;
  private final int mediumFontSize;
  private final LabelStyle boldStyleLarge;
  private final LabelStyle lightStyleMedium;
  private final Table puzzlesTable;
  private final Table table;

  public WeeklyPuzzlesMenu(float width, float height, LogicPack buyPack, PuzzleList puzzles) {
    super(null, App.getUiSkin());
    prefHeight = height;
    // Spacing scales with the screen width: at width 1000, pad is 15 and padDouble is 30.
    pad = (int) (0.015f * width);
    padDouble = pad * 2;

    // The highlight background starts as the action-bar color and is then adjusted in place by
    // colorAlphaOnWhite with 0.25; it backs today's row and the buy panel.
    Color.argb8888ToColor(colorHighlightBg, AppColors.ACTION_BAR_BG);
    AppColors.colorAlphaOnWhite(colorHighlightBg, 0.25f);
    Color.argb8888ToColor(colorNegativeFg, AppColors.TAB_ACTIVE_BG);
    Color.argb8888ToColor(colorNegativeBg, AppColors.ACTION_BAR_BG);

    // Text scales with density, and by a further 1.75 on screens that are not small; at density 2
    // on a large screen, both sizes come to 14 * 3.5 = 49.
    float baseFontSize = Util.getDensity() * (Util.isSmallScreen() ? 1 : 1.75f);
    largeFontSize = (int) (14 * baseFontSize);
    mediumFontSize = (int) (14 * baseFontSize);
    
    boldStyleLarge = new LabelStyle(FontPool.getFont(0, largeFontSize), AppColors.PACK_LABEL_FG_COLOR);
    lightStyleMedium = new LabelStyle(FontPool.getFont(1, mediumFontSize), AppColors.PACK_LABEL_FG_COLOR);
    
    // Rows are built before the outer table because buildPuzzlesTable relies on the pads, colors
    // and styles set above.
    puzzlesTable = buildPuzzlesTable(width, buyPack, puzzles);

    String headline = AppCore.i18nf("NeedMorePuzzlesNow");
    table = new Table();
    // Without a buy pack, the pane holds only the day rows; otherwise the pack panel sits in its
    // own row above them, and tapping it here only logs an analytics event.
    if (buyPack != null) {
      PackTable buyTable = new PackTable(pad, width, buyPack, headline);
      buyTable.setBackground(new BorderedDrawable(ImagePool.getRect(), AppColors.ACTION_BAR_BG_COLOR, colorHighlightBg, PackTable.borderWidth()));
      buyTable.addListener(new ClickListener() {
        @Override
        public void clicked(InputEvent e, float x, float y) {
          App.logEvent("ClickedWeeklyBuy");
        }
      });
      table.add(buyTable);
      table.row();
    }
    table.add(puzzlesTable);

    setWidget(table);
    // Horizontal scrolling is off and vertical scrolling stays on, since rows are laid out at
    // exactly the given width.
    setScrollingDisabled(true, false);
    scrollBarFadeOutTime = 0.1f;
  }

  private Table buildPuzzlesTable(final float width, LogicPack pack, PuzzleList puzzles) {
    final int mainPad = padDouble;
    final int mainPadDouble = mainPad * 2;
    // Column widths worked from width 1000 (pad 15): iconWidth = 100 - 30 = 70, and textWidth =
    // 1000 - 70 - 60 - 60 = 810.
    int iconWidth = (int) (width * 0.10f - padDouble);
    int textWidth = (int) (width - iconWidth - padDouble * 2 - mainPadDouble);
    Table table = new Table();
    int puzzleCount = puzzles.puzzleCount();
    for (int i = 0; i < puzzleCount; ++i) {
      // Puzzles and their stored status are numbered from 1, so row i uses number i + 1, with the
      // same -1 first argument that opening the puzzle uses below.
      final Puzzle puzzle = puzzles.getPuzzle(i + 1);
      final PuzzleStatus status = App.retrievePuzzleStatus(-1, i + 1);

      Color colorDayText;
      Color colorDayBg;
      Color colorRowBg;
      // Today's row gets the highlight background, earlier days get a light day strip on the
      // normal background, and later days get the negative colors; the past-day strip is a new
      // Color because colorAlphaOnWhite changes its argument in place and would otherwise alter
      // the shared constant.
      if (i == currentDayOfWeek) {
        colorDayText = AppColors.PACK_LABEL_FG_COLOR;
        colorDayBg = AppColors.PACK_LABEL_BG_COLOR;
        colorRowBg = colorHighlightBg;
      } else if (i < currentDayOfWeek) {
        colorDayText = AppColors.PACK_LABEL_FG_COLOR;
        colorDayBg = new Color(AppColors.ACTION_BAR_BG_COLOR);
        AppColors.colorAlphaOnWhite(colorDayBg, 0.25f);
        colorRowBg = AppColors.PACK_LABEL_BG_COLOR;
      } else {
        colorDayText = colorNegativeFg;
        colorDayBg = colorNegativeBg;
        colorRowBg = AppColors.PACK_LABEL_BG_COLOR;
      }

      // The label gets its own copy of the style, because setting fontColor on the shared
      // lightStyleMedium would recolor every label that uses it.
      final Label lblDay = new Label(dayName(i), new LabelStyle(lightStyleMedium));
      final Table tblDay = new Table();
      lblDay.getStyle().fontColor.set(colorDayText);
      // Rotation only takes effect with transform enabled; after turning by 90 degrees, the
      // label's height becomes its horizontal extent, which is why dayWidth is read from
      // getHeight.
      tblDay.setRotation(90);
      tblDay.setTransform(true);
      tblDay.add(lblDay);
      int dayWidth = (int) lblDay.getHeight();
      int lblWidth = textWidth - dayWidth - padDouble;
      final Image imgCircle = new Image(new PuzzleIcon(status));
      final Label lblTitle = new Label(puzzle.storyTitle(), boldStyleLarge);
      final Label lblDescr = new Label(UiUtil.concat(lightStyleMedium.font, puzzle.story(), lblWidth, 2), lightStyleMedium);

      lblDescr.setWrap(true);
      lblTitle.setWrap(true);
      BorderedDrawable rowBg = new BorderedDrawable(ImagePool.getRect(), AppColors.ACTION_BAR_BG_COLOR, colorRowBg, PackTable.borderWidth());
      BorderedDrawable dayBg = new BorderedDrawable(ImagePool.getRect(), colorNegativeFg, colorDayBg, PackTable.borderWidth());
      Image imgDayBg = new Image(dayBg);
      rowBg.setBorders(9);
      dayBg.setBorders(i != puzzleCount - 1 ? 8 : 0);

      Table texts = new Table();
      texts.add(lblTitle).width(lblWidth).left().pad(pad).padBottom(0);
      texts.row();
      texts.add(lblDescr).width(lblWidth).left().pad(pad).padTop(0);

      final int myIndex = i;
      // Layout is overridden because the table does not measure the rotated label: the row's day
      // cell is stretched to the label's length plus padding, and the label is then placed by
      // hand.
      Table row = new Table() {
        @Override
        public void layout() {
          // the rotated day label needs enough row height to fit
          int minRowHeight = (int) Math.ceil(lblDay.getWidth() + padDouble * 2);
          // For a label 120 wide with padDouble 30, a row shorter than 180 gets a day cell 180
          // high; the dayCells entry exists because it is stored below before the row is added to
          // the table.
          if (minRowHeight > getHeight()) {
            dayCells.get(myIndex).height(minRowHeight);
          }
          super.layout();

          // Placed after super.layout so that getHeight holds the final row height; this centres
          // the label vertically and keeps it pad away from the right edge.
          tblDay.setPosition(
            Math.round(width - lblDay.getHeight() * 0.5f - pad),
            Math.round(getHeight() * 0.5f));
        }
      };

      // Past days whose status completion is 0 are drawn at half opacity.
      if (i < currentDayOfWeek && status.completion == 0) {
        lblTitle.getColor().a = 0.5f;
        lblDescr.getColor().a = 0.5f;
        imgCircle.getColor().a = 0.5f;
      }

      Table leftSide = new Table();
      leftSide.add(texts).expandX().fillX().left();
      // The status icon is sized to a third of the row height, so it follows any height change
      // made in layout.
      leftSide.add(imgCircle).size(Value.percentHeight(0.333f, row)).pad(pad);
      row.add(leftSide).expandX().fill().left().pad(mainPad);
      Cell<?> imgDayCell = row.add(imgDayBg).width(padDouble + dayWidth).bottom().right().expandY().fill();
      dayCells.put(myIndex, imgDayCell);
      // The rotated label is added as a free actor rather than a cell, so it floats over the day
      // strip and is positioned only by the layout override.
      row.addActor(tblDay);
      row.setBackground(rowBg);
      
      table.row();
      table.add(row).width(width);

      // Only today's row opens its puzzle; tapping any other day shows a toast instead.
      if (i == currentDayOfWeek) {
        row.addListener(new ClickListener() {
          @Override
          public void clicked(InputEvent e, float x, float y) {
            App.showPuzzleView(-1, myIndex + 1);
          }
        });
      } else {
        row.addListener(new ClickListener() {
          @Override
          public void clicked(InputEvent e, float x, float y) {
            Toast toast = new Toast();
            toast.setText(AppCore.i18nf("CannotPlayToday"));
            toast.setTextColor(AppColors.WHITE);
            toast.setBackgroundColor(AppColors.ACTION_BAR_BG);
            toast.setTextSizeScaledToScreen(28);
            toast.show();
          }
        });
      }
    }
    return table;
  }

  private CharSequence dayName(int i) {
    // Row i maps to Calendar day (i + 1) % 7 + 1: row 0 gives 2 (Monday) and row 6 gives 1
    // (Sunday), matching the numbering of currentDayOfWeek.
    return i == currentDayOfWeek ? "Today" : weekdays[(i + 1) % 7 + 1];
  }

  private static int currentDayOfWeek() {
    // Shifts Calendar's Sunday=1 numbering to Monday=0; adding 7 before the second modulo keeps
    // Sunday from going negative: (1 - 2) % 7 = -1, then (-1 + 7) % 7 = 6.
    int day =
      ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2) % 7 + 7)
        % 7;
    return day;
  }

  @Override
  public float getPrefHeight() {
    return prefHeight;
  }
}
