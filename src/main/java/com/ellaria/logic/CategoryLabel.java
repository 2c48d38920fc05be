package com.ellaria.logic;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.ellaria.core.FontPool;
import com.ellaria.core.ImagePool;
import com.ellaria.core.Util;
import com.ellaria.ui.PuzzleIcon;
import com.ellaria.ui.UiUtil;

/**
 * One row of the category menu: the title and story of a category, or of one puzzle when the pack
 * has individual stories, above a status icon per puzzle. Tapping an icon opens that puzzle.
 */
public class CategoryLabel extends Table {

  public CategoryLabel(PuzzleList puzzles, int id, float width) {
    // Individual stories have no category: the id is the puzzle number and the category is -1.
    final boolean story = Packs.hasIndividualStories();
    final int category = story ? -1 : id;
    String title;
    String description;
    if (story) {
      Puzzle puzzle = puzzles.getPuzzle(id);
      title = puzzle.storyTitle();
      description = puzzle.story();
    } else {
      title = puzzles.title(id);
      description = puzzles.description(id);
    }

    int pad = (int) (0.015f * width);
    float baseFontSize = Util.getDensity() * (Util.isSmallScreen() ? 1 : 1.75f);
    Color titleColor = new Color();
    Color.argb8888ToColor(titleColor, AppColors.CATEGORY_LABEL_TITLE_TEXT);
    Label lblTitle = new Label(title, new LabelStyle(FontPool.getFont(0, (int) (16 * baseFontSize)), titleColor));
    Label lblDescr = new Label(description, new LabelStyle(FontPool.getFont(1, (int) (13 * baseFontSize)), titleColor));
    lblTitle.setWrap(true);
    lblDescr.setWrap(true);

    Color bg = new Color();
    Color.argb8888ToColor(bg, AppColors.CATEGORY_LABEL_BG);
    setBackground(UiUtil.tintedDrawable(ImagePool.getRect(), bg));
    add(lblTitle).width(width - pad * 4).pad(pad * 2).padBottom(pad).left();
    row();
    add(lblDescr).width(width - pad * 4).pad(0, pad * 2, pad, pad * 2).left();
    row();

    Table icons = new Table();
    float iconSize = 0.1f * Math.min(Util.screenWidth(), Util.screenHeight());
    int count = story ? 1 : puzzles.puzzleCount(id);
    for (int i = 1; i <= count; i++) {
      final int puzzleNum = story ? id : i;
      Image icon = new Image(new PuzzleIcon(App.retrievePuzzleStatus(category, puzzleNum)));
      icon.addListener(new ClickListener() {
        @Override
        public void clicked(InputEvent e, float x, float y) {
          App.showPuzzleView(category, puzzleNum);
        }
      });
      icons.add(icon).size(iconSize).pad(pad);
      // Icons wrap onto a new line when the next one would not fit.
      if (i % Math.max(1, (int) ((width - pad * 4) / (iconSize + pad * 2))) == 0)
        icons.row();
    }
    add(icons).width(width - pad * 4).pad(0, pad * 2, pad * 2, pad * 2).left();
    pack();
  }
}
