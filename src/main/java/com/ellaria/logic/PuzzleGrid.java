/*
 * Lays out, draws and handles input for a triangular logic-puzzle grid: one OPT-by-OPT block for
 * every pair of categories, with column labels along the top, row labels down the left and a story
 * button in the top-left corner. buildGrid must run before the grid is drawn or tapped; it sizes
 * everything from the preferred size and creates the cells array, whose row-major order and
 * four-character identifiers all the navigation helpers depend on. Taps cycle a cell through
 * clear, X and O, and each change is pushed onto an undo stack that undo() pops. hint() tries a
 * series of local deductions, drawing highlights and arrows for the first that applies, and
 * otherwise falls back to the answers, a hint server or a random correct mark. Layout rectangles
 * stay unzoomed: draw multiplies them by the zoom and subtracts the pan offset, and tap divides
 * back.
 */
package com.ellaria.logic;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ActorGestureListener;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.badlogic.gdx.utils.Timer;
import com.ellaria.core.AppConstants;
import com.ellaria.core.AppCore;
import com.ellaria.core.CustomWidget;
import com.ellaria.core.DialogConfirm;
import com.ellaria.core.DialogInfo;
import com.ellaria.core.DialogWait;
import com.ellaria.core.FontPool;
import com.ellaria.core.Rect;
import com.ellaria.core.SoundPool;
import com.ellaria.core.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * This is the puzzle grid. It draws the entire area, including labels, cells and story button.
 */

public class PuzzleGrid extends CustomWidget {

    // ------------------------------------
    // data

    private float
            cellSize,
            cellBlockSize,
            labelSize,
            spacer,
            border;
    /**
     * Label font size, chosen in buildGrid by shrinking until the widest option label fits; draw
     * multiplies it by zoom. The unzoomed sizes declared just above are likewise set only by
     * buildGrid and scaled by zoom at draw time.
     */
    private int labelTextSize;
    /**
     * Widest option label found by the fitting loop; draw measures it with the active font to get
     * one inset, xAdj, that every label shares, so all labels line up and the longest is centred
     * in its strip.
     */
    private String longestLabel;

    /**
     * Hit areas of the column (h) and row (v) labels in unzoomed layout coordinates; the tap
     * handler compares them with the tap point after it has undone zoom and pan.
     */
    private Rect[]
            hLabelRects,
            vLabelRects;

    /**
     * Label index of the selected column and row, or -1 when none; the select and clear helpers
     * use these to find which cells to unhighlight, and tapping the same label a second time
     * clears the selection.
     */
    private int
            columnSelected,
            rowSelected;
    /**
     * Label index that draw paints in the highlight colours, or -1; set from the last tapped cell
     * or a selected row or column, and reset by clearHighlightedLabels.
     */
    private int
            hLabelHighlighted,
            vLabelHighlighted;


    /**
     * All grid cells in row-major order: block row by block row, each option row runs across every
     * block of that block row, so a grid line holds (CAT-1-blockRow)*OPT cells and every line
     * starts at a multiple of OPT. lineLength, cellLeft, cellRight, retrieveBlockByCellIndex and
     * draw's cell loop all rely on this order.
     */
    private PuzzleCell []cells;
    /**
     * Owning screen; supplies the puzzle data and receives messages, story requests, answer
     * requests and hint counts.
     */
    private final PuzzleSolve parent;

    /**
     * Index of the last cell the player tapped or a hint placed, or -1; a tap on this same cell
     * while it holds an O reverses the top undo entry through deselectAndClear instead of simply
     * clearing it.
     */
    private int lastCellSelected;
    /**
     * Whether the action bar currently shows undo; adjustUndoButton rebuilds the action bar only
     * when this flag has to flip.
     */
    private boolean undoVisible;

    /**
     * Undo stack: each entry is an array of (cell index, previous state) records that undo()
     * restores together and then removes. A plain tap adds a one-record entry, while selectCell,
     * deselectAndClear, eraseErrors and solve add multi-cell entries.
     */
    private ArrayList<UndoRecord[]> undoList;

    /**
     * Rectangles in unzoomed layout coordinates that draw fills after the grid, in the normal and
     * then the bold highlight colour; hint and undo code often add a cell's own loc rectangle
     * rather than a new one.
     */
    private final ArrayList<Rect>
            highlights,
            altHighlights;
    /**
     * Up to two hint arrows, each slot null when nothing is drawn; makeArrowPath returns null for
     * short paths, so a slot can stay empty even when a hint asks for an arrow.
     */
    private final ArrowPath[] arrows = new ArrowPath[]{null, null};

    /**
     * Cached vertical label text, one cache per text size; drawTextVertical fills it, afterDraw
     * draws it and refreshText empties it.
     */
    private final HashMap<Integer, VerticalBitmapFontCache> verticalMap;

    /**
     * True while a touch that began on the story button is down, so draw shows the pressed image.
     */
    private boolean storyPressed;

    // controls panning and zooming
    private float zoom;
    /**
     * The zoom factor just above runs from 1 to 2 in steps of 0.1; zoomSlop is the pinch movement,
     * in scaled pixels, that must build up before one step is taken.
     */
    private final float zoomSlop;
    /**
     * Pan centre in zoomed coordinates; the visible offset into the zoomed content is |pan -
     * size/2 * zoom|, so starting both at half the preferred size gives an offset of 0 at zoom 1.
     */
    private float panX, panY;

    // ------------------------------------
    // constructor

    /**
     * Sizes are assigned later in buildGrid().
     */
    public PuzzleGrid(PuzzleSolve parent){
        this.parent = parent;

        // The widget is square: the screen width in portrait, the screen height less the action
        // bar in landscape; buildGrid derives every size from this preferred size.
        if (Util.portrait())
            setPreferredSize(Util.screenWidth(), Util.screenWidth());
        else
            setPreferredSize(Util.screenHeight() - App.getActionBarHeight(),
                    Util.screenHeight() - App.getActionBarHeight());

        // -1 means no last cell and no selected row or column.
        lastCellSelected = -1;
        undoVisible = false;
        columnSelected = -1;
        rowSelected = -1;

        undoList = new ArrayList<UndoRecord[]>();
        highlights = new ArrayList<Rect>();
        altHighlights = new ArrayList<Rect>();
        verticalMap = new HashMap<Integer, VerticalBitmapFontCache>();

        storyPressed = false;
        zoom = 1f;
        zoomSlop = scalePixels(20);
        panX = getPrefWidth() / 2;
        panY = getPrefHeight() / 2;

        // One listener handles touch down and up, taps, pinch zoom and panning for the whole grid.
        addListener(new GestureReceiver());
    }

    // =======================================================================
    // init call

    void buildGrid()
    {
        // Must be called after the puzzle is loaded and before any draw or tap, since both index
        // the cells and label arrays created here. CAT is the number of categories and OPT the
        // number of options in each.
        int CAT = parent.getPuzzle().categoryCount();
        int OPT = parent.getPuzzle().optionCount();

        // create the label arrays
        // note these can be created before geometry calculations
        hLabelRects = new Rect[(CAT - 1) * OPT];
        // Each edge carries (CAT-1)*OPT label positions; with CAT=4 and OPT=5 each array holds 15
        // rects.
        vLabelRects = new Rect[(CAT - 1) * OPT];
        // Rebuilding resets every label highlight and row or column selection.
        hLabelHighlighted = -1;
        vLabelHighlighted = -1;
        columnSelected = -1;
        rowSelected = -1;

        float sum;
        // Both branches run the same calculation; portrait sizes from the preferred width and
        // landscape from the preferred height.
        if (Util.portrait())
        {
            // set spacer
            spacer = (float)Math.floor(getPrefWidth() / 200f);

            // set label size
            sum = getPrefWidth();
            // All sizes are floored to whole pixels. Worked example with a 600-pixel side, CAT=4
            // and OPT=5: spacer = floor(600/200) = 3; sum = 600 - 3*3 = 591; labelSize =
            // floor(591/6) = 98, one CAT+2 share.
            sum -= spacer * (CAT-1);
            labelSize = (float)Math.floor(sum / (CAT+2));

            // determine cell size
            sum -= labelSize;
            // The 493 pixels left after the label are shared by 15 cells: cellSize = floor(493/15)
            // = 32, a block is 160, and border = floor((493 - 480)/2) = 6, splitting the flooring
            // remainder into equal margins on both sides.
            cellSize = (float)Math.floor(sum / ((CAT-1) * OPT));

            // determine cell block size
            cellBlockSize = cellSize * OPT;

            // determine border
            border = (float)Math.floor((sum - cellBlockSize * (CAT-1)) / 2f);
        }
        else
        {
            // set spacer
            spacer = (float)Math.floor(getPrefHeight() / 200f);

            // set label size
            sum = getPrefHeight();
            // Same calculation as the portrait branch, driven by the preferred height.
            sum -= spacer * (CAT-1);
            labelSize = (float)Math.floor(sum / (CAT+2));

            // determine cell size
            sum -= labelSize;
            cellSize = (float)Math.floor(sum / ((CAT-1) * OPT));

            // determine cell block size
            cellBlockSize = cellSize * OPT;

            // determine border
            border = (float)Math.floor((sum - cellBlockSize * (CAT-1)) / 2f);
        }

        // determine text size, scaled on cell size
        float factor = cellSize / 12f;
        // The starting text size is three quarters of the cell size: with cellSize 32, 12 *
        // (32/12) * 0.75 = 24.
        labelTextSize = (int)(12 * factor * 0.75);
        float cur;

        // shrink the text until the longest label fits
        sum = 0;
        // Shrinks the size one step at a time until the estimated width of the widest label, over
        // every option of every category, is no more than the label strip less eight spacers; with
        // labelSize 98 and spacer 3 that limit is 74. sum is reset to 0 before each retry so the
        // maximum is measured again at the new size.
        for (;;)
        {
            for (int i = 0; i < CAT; i++)
                for (int j = 0; j < OPT; j++)
                {
                    String label = parent.getPuzzle().option(i,j);
                    // Style 0 is used when labels are bold and 1 otherwise, the same choice draw
                    // makes before drawing labels.
                    cur = FontPool.getEstimatedTextWidth(label,
                            AppColors.LABEL_BOLD ? 0 : 1, labelTextSize);
                    if (cur > sum)
                    {
                        sum = cur;
                        longestLabel = label;
                    }
                }
            if (sum > labelSize - spacer*8)
            {
                labelTextSize -= 1;
                sum = 0;
            }
            else
                break;
        }

        // Small screens get one scaled font step added back after fitting. Afterwards fonts are
        // requested at the label size times 1.0, 1.1 and so on up to about 2, the sizes draw asks
        // for across the zoom range, so they exist before they are needed.
        if (Util.isSmallScreen())
            labelTextSize += scaleFont(1);

        // force the font package to generate label textures ahead of time
        for (float f = 1f; f <= 2f; f+=0.1f)
            FontPool.getFont(1, (int)(labelTextSize*f));

        // create label rect arrays
        for (int i = 0; i < hLabelRects.length; i++)
        {
            // Column label rects run left to right, one cell wide and one label strip tall, with
            // an extra spacer after every OPT labels; with the example sizes label 5 starts at 6 +
            // 98 + 3 + 160 + 3 = 270.
            hLabelRects[i] = new Rect();
            hLabelRects[i].x =  border + labelSize + spacer + cellSize*i + spacer*(i/OPT);
            hLabelRects[i].y = border;
            hLabelRects[i].width = cellSize;
            hLabelRects[i].height = labelSize;
        }
        for (int i = 0; i < vLabelRects.length; i++)
        {
            // Row label rects mirror the column ones down the left edge, using the same offsets on
            // y.
            vLabelRects[i] = new Rect();
            vLabelRects[i].x = border;
            vLabelRects[i].y = border + labelSize + spacer + cellSize*i + spacer*(i/OPT);
            vLabelRects[i].width = labelSize;
            vLabelRects[i].height = cellSize;
        }

        // create the grid cell arrays and set locations
        int blockCount = 0;
        // Block count is 1 + 2 + ... + (CAT-1), one block per pair of categories; CAT=4 gives 6
        // blocks and, with OPT=5, 150 cells.
        for (int i = CAT-1; i > 0; i--)
            blockCount += i;
        cells = new PuzzleCell[OPT * OPT * blockCount];

        // curPos is the y of the current option row, and pos, reset for every row, walks across x;
        // both start after the border and label strip and gain a spacer before each block.
        int cellCount = 0;
        float curPos = border + labelSize;
        // Row letters start at 'A' (code 65) for the top block row and then step back from the
        // last category, so with CAT=4 block rows use A, D and C while their column letters run
        // B-C-D, B-C and B, giving each pair of categories exactly one block.
        char letter = 65;
        // Block row categoryIndex holds CAT-1-categoryIndex blocks, so the grid narrows by one
        // block per block row.
        for (int categoryIndex = 0; categoryIndex < CAT-1; categoryIndex++)
        {
            // add a spacer after the row of label cells
            curPos += spacer;

            for (int optionIndex = 0; optionIndex < OPT; optionIndex++)
            {
                // set the baseline for drawing cells
                float pos = border + labelSize;

                for (int i = 0; i < CAT-1-categoryIndex; i++)
                {
                    // add a spacer after each label cell
                    pos += spacer;

                    // Identifiers are four characters: row letter, row option digit, column letter
                    // from 'B' (code 66) on, column option digit, such as A1B1 for the top-left
                    // cell. cellAbove, cellBelow, xFromCellNum and yFromCellNum read fixed
                    // character positions, so option numbers must stay single digits.
                    for (int j = 0; j < OPT; j++)
                    {
                        // identifier: row letter, row option, column letter, column option
                        cells[cellCount] = new PuzzleCell(letter + "" + (optionIndex+1)
                                + (char)(i+66) + (j+1));
                        // Cell rects are kept in the same unzoomed coordinates as the label rects,
                        // which tap, highlights and arrows all assume.
                        cells[cellCount].position(pos, curPos, cellSize*zoom);

                        cellCount++;

                        // add size of a cell
                        pos += cellSize;
                    }
                }

                // add size of a cell
                curPos += cellSize;
            }

            // increment the current letter
            letter = (char)(65 + CAT - 1 - categoryIndex);
        }
    }

    // =======================================================================
    // draw call

    @Override
    public void draw(Batch canvas, float parentAlpha)
    {
        // refresh cached text while the parent is running actions
        if (getParent() != null && getParent().getActions().size > 0)
            refreshText();

        // Text caches are refreshed each frame while the parent runs actions because
        // drawTextVertical bakes the widget's stage position into cached text. beforeDraw may also
        // drop the caches; the scissor rectangle then clips all drawing, including zoomed content
        // that extends past the widget, to the widget's bounds.
        beforeDraw(canvas);

        final Rectangle scissors = new Rectangle();
        Rectangle clipBounds = new Rectangle(getX(), getY(), getWidth(), getHeight());
        ScissorStack.calculateScissors(App.getStage().getCamera(), canvas.getTransformMatrix(),
                clipBounds, scissors);
        ScissorStack.pushScissors(scissors);

        // Local copies shadow the layout fields with zoomed sizes; everything below is drawn at
        // these sizes, shifted left and up by the pan offsets.
        float cellSize = this.cellSize * zoom;
        float cellBlockSize = this.cellBlockSize * zoom;
        float labelSize = this.labelSize * zoom;
        float border = this.border * zoom;
        float spacer = this.spacer * zoom;
        int labelTextSize = (int)(this.labelTextSize * zoom);
        // Pan offsets into the zoomed content; tap and getCurrentDrawingRect use the same formula,
        // so drawing and hit testing agree.
        float xTransform = Math.abs(panX - getWidth()/2 * zoom);
        float yTransform = Math.abs(panY - getHeight()/2 * zoom);
        final int CAT = parent.getPuzzle().categoryCount();
        final int OPT = parent.getPuzzle().optionCount();
        // Each edge carries (CAT-1)*OPT labels.
        final int totalLabels = OPT * (CAT - 1);

        // draw background
        //--------------------------------------------------------------------------------------
        setPenColor(AppColors.GRID_BACKGROUND);
        drawRect(0, 0, getWidth(), getHeight());

        // draw column labels
        //--------------------------------------------------------------------------------------
        float curX = border + labelSize + spacer - xTransform;
        // Column labels start right of the story button plus the first spacer, in the top strip.
        float curY = border - yTransform;
        setTextStyle(AppColors.LABEL_BOLD ? 0 : 1);
        setTextSize(labelTextSize);
        float th = getTextLineHeight();
        // The inset xAdj is half of the strip left over by the longest label; every label is
        // placed that far from the strip's inner edge, which centres the longest label and lines
        // the others up with it.
        float tw = getActiveFont().getBounds(longestLabel).width;
        float xAdj = (labelSize - tw)/2;

        for (int i = 0; i < totalLabels; i++)
        {
            setPenColor(i == hLabelHighlighted ? AppColors.LABEL_HIGHLIGHT
                    : AppColors.LABEL_BG);
            drawRect(curX, curY, cellSize, labelSize + spacer);
            setPenColor(AppColors.GRID_BORDER);
            // A one-pixel line at the right of each label forms the column dividers.
            drawRect(curX+cellSize-1, curY, 1, labelSize + spacer);
            setPenColor(i == hLabelHighlighted ? AppColors.LABEL_TEXT_HIGHLIGHT
                    : AppColors.LABEL_TEXT);
            // Column label i shows option i%OPT of category i/OPT + 1, so category 0 never appears
            // along the top.
            String text = parent.getPuzzle().option((i / OPT) + 1, i % OPT);
            // Vertical text is queued into a per-size cache instead of being drawn now; afterDraw
            // draws the caches.
            drawTextVertical(text, curX + cellSize/2 + th/2, curY + labelSize - xAdj);
            curX += cellSize;
            // An extra spacer after every OPT labels matches the gaps between block columns.
            if ((i+1) % OPT == 0)
                curX += spacer;
        }

        // draw row labels
        //--------------------------------------------------------------------------------------
        curX = border - xTransform;
        curY = border + labelSize + spacer - yTransform;
        setTextAlign(1);

        for (int i = 0; i < totalLabels; i++)
        {
            setPenColor(i == vLabelHighlighted ? AppColors.LABEL_HIGHLIGHT
                    : AppColors.LABEL_BG);
            drawRect(curX, curY, labelSize + spacer, cellSize);
            setPenColor(AppColors.GRID_BORDER);
            drawRect(curX, curY+cellSize-1, labelSize + spacer, 1);
            // Row labels follow the grid's row letters: the first OPT show category 0, then block
            // row k shows category CAT-k; with CAT=4 and OPT=5, label 7 shows category 3, option
            // index 2.
            int labelLevel = i < OPT ? 0 : CAT - (i / OPT);
            setPenColor(i == vLabelHighlighted ? AppColors.LABEL_TEXT_HIGHLIGHT
                    : AppColors.LABEL_TEXT);
            // Row label text sits at the same inset from the strip's inner edge and is centred
            // vertically in the cell by its cap height.
            drawText(parent.getPuzzle().option(labelLevel, i % OPT), curX + labelSize
                    - xAdj, curY + cellSize / 2 + getTextCapHeight() / 2);
            curY += cellSize;
            if ((i+1) % OPT == 0)
                curY += spacer;
        }

        // draw blocks
        //--------------------------------------------------------------------------------------
        setPenColor(AppColors.GRID_BORDER);
        float rectY, rectX;
        int gridCount = 0;
        // This pass walks the cells in exactly the order buildGrid created them, so gridCount
        // stays in step with the cells array.
        rectY = border + labelSize - yTransform;

        // across rows
        // xc = xCell, yc = yCell
        for (int yc = 0; yc < CAT-1; yc++)
        {
            // account for spacer between cell groups
            rectY += spacer;

            for (int yo = 0; yo < OPT; yo++)
            {
                // account for upper left origin of grid
                rectX = border + labelSize - xTransform;

                for (int xc = 0; xc < CAT-1-yc; xc++)
                {
                    // account for spacer between cell groups
                    rectX += spacer;

                    for (int xo = 0; xo < OPT; xo++)
                    {
                        // if this square is highlighted, paint a little background first
                        if (cells[gridCount].highlighted)
                        {
                            // Highlighted cells from a selected row or column get a fill inset by
                            // one pixel so the frame drawn next stays visible, then the border
                            // colour is restored for that frame.
                            setPenColor(AppColors.LABEL_HIGHLIGHT);
                            drawRect(rectX+1, rectY+1, cellSize-2, cellSize-2);
                            setPenColor(AppColors.GRID_BORDER);
                        }

                        // draw the rectangle
                        drawFrame(rectX, rectY, cellSize, cellSize, 1);

                        // if the rectangle represents a false answer, add the image
                        if (cells[gridCount].isX()) {
                            // X marks are an image covering the middle 80% of the cell; O marks
                            // are circles of radius cellSize/2.5 in the action bar colour.
                            drawImage(Image.GRID_X.getImage(),
                                    rectX + 0.1f * cellSize, rectY + 0.1f * cellSize,
                                    cellSize * 0.8f, cellSize * 0.8f);
                        }
                        else if (cells[gridCount].isO())
                        {
                            setPenColor(AppColors.ACTION_BAR_BG);
                            drawCircle(rectX + cellSize / 2, rectY + cellSize/2,
                                    cellSize / 2.5f);
                            setPenColor(AppColors.GRID_BORDER);
                        }

                        // increment the grid count
                        gridCount++;

                        // increment rectX
                        rectX += cellSize;
                    }
                }

                // increment rectY
                rectY += cellSize;
            }
        }

        // The bars drawn next fill the spacer gaps between blocks in the grid highlight colour.
        setPenColor(AppColors.GRID_HIGHLIGHT);

        // draw top horizontal highlights
        //--------------------------------------------------------------------------------------
        rectX = border + labelSize + spacer - xTransform;
        // Horizontal bars sit in the gaps below each block row except the last, each one block
        // shorter than the one above to follow the narrowing grid; with CAT=4 there are two bars,
        // three blocks plus two spacers long and then two blocks plus two spacers.
        rectY = border + labelSize + spacer + cellBlockSize - yTransform;
        float longest = (CAT-1) * cellBlockSize + (CAT-2) * spacer;

        for (int i = 0; i < CAT-2; i++)
        {
            drawRect(rectX, rectY, longest, spacer);
            rectY += cellBlockSize + spacer;
            longest -= cellBlockSize;
        }

        // draw left side vertical highlights
        //--------------------------------------------------------------------------------------
        rectX = border + labelSize + spacer + cellBlockSize - xTransform;
        // Vertical bars mirror those in the gaps right of each block column except the last.
        rectY = border + labelSize + spacer- yTransform;
        longest = (CAT-1) * cellBlockSize + (CAT-2) * spacer;

        for (int i = 0; i < CAT-2; i++)
        {
            drawRect(rectX, rectY, spacer, longest);
            rectX += cellBlockSize + spacer;
            longest -= cellBlockSize;
        }

        // draw copyright information
        //--------------------------------------------------------------------------------------
        if (zoom == 1f)
        {
            setTextSizeScaled(16);
            setTextAlign(2);
            float left = border + labelSize + spacer * 2 + cellBlockSize;
            float right = getWidth() - border;
            ArrayList<String> breaks = FontPool.breakAtSpaces(Packs.current().copyright(),
                    right - left, 1, getTextSizeUnscaled());
            float currX = (right - left)/2 + left;
            float currY = getHeight() - getTextLineHeight() / 2;
            for (int i = breaks.size()-1; i >= 0; i--) {
                drawText(breaks.get(i), currX - xTransform, currY - yTransform);
                currY -= getTextLineHeight();
            }
        }

        // draw story button
        //--------------------------------------------------------------------------------------
        setPenColor(AppColors.STORY_BTN_BG);
        // The story button fills the top-left corner square, labelSize on each side, and pans with
        // the grid.
        drawRect(border - xTransform, border - yTransform, labelSize, labelSize);

        drawImage(storyPressed ? Image.STORY_BUTTON_PRESSED.getImage()
                : Image.STORY_BUTTON.getImage(),
                border - xTransform, border - yTransform, labelSize, labelSize);

        // check for and draw highlights
        //--------------------------------------------------------------------------------------
        for (int i = 0; i < highlights.size(); i++)
        {
            // Highlight rects are stored unzoomed, so they are scaled and shifted here like the
            // rest of the grid; the bold ones are drawn afterwards, on top.
            setPenColor(AppColors.CELL_HIGHLIGHT);
            Rect r = highlights.get(i);
            drawRect(r.x * zoom - xTransform, r.y * zoom - yTransform,
                    r.width * zoom, r.height * zoom);
        }
        for (int i = 0; i < altHighlights.size(); i++)
        {
            setPenColor(AppColors.CELL_HIGHLIGHT_BOLD);
            Rect r = altHighlights.get(i);
            drawRect(r.x * zoom - xTransform, r.y * zoom - yTransform,
                    r.width * zoom, r.height * zoom);
        }

        // check for and draw arrows
        //--------------------------------------------------------------------------------------
        for (int i = 0; i < arrows.length; i++)
        {
            // Both parts rotate about the arrow's start point: the tail sits half a cell past the
            // start with its origin half a cell back, and the head's origin reaches back over the
            // tail plus that half cell. Positions and sizes are multiplied by zoom while the
            // stored rotation is used as is.
            if (arrows[i] != null)
            {
                setPenColor(AppColors.CELL_HIGHLIGHT_BOLD);

                // body
                drawRect(arrows[i].tailX * zoom - xTransform, arrows[i].tailY * zoom - yTransform,
                        arrows[i].tailWidth * zoom, arrows[i].tailHeight * zoom,
                        -cellSize / 2, arrows[i].tailHeight * zoom / 2, arrows[i].rotation);

                // head
                drawImage(Image.ARROWHEAD.getImage(),
                        arrows[i].headX * zoom - xTransform, arrows[i].headY * zoom - yTransform,
                        arrows[i].headWidth * zoom, arrows[i].headHeight * zoom,
                        -(cellSize / 2 + arrows[i].tailWidth * zoom),
                        arrows[i].headHeight * zoom / 2, arrows[i].rotation);
            }
        }
        
        // afterDraw draws the queued vertical label text; the batch is flushed before the scissor
        // rectangle is popped so that everything drawn is clipped. An unbalanced scissor stack is
        // logged rather than thrown.
        afterDraw();
        canvas.flush();
        try {
            ScissorStack.popScissors();
        } catch (IllegalStateException e) {
            App.logEvent("PuzzleGrid", "popScissors", e.toString());
        }
    }

    // =======================================================================
    // input processing

    private class GestureReceiver extends ActorGestureListener
    {
        /**
         * Pinch state: the distance seen at the previous zoom callback and the movement built up
         * since the last zoom step.
         */
        private float
                lastZoomDistance,
                zoomMovement;

        // mark the story button as pressed when it is touched
        @Override
        public void touchDown(InputEvent event, float x, float y, int pointer, int button)
        {
            // y is converted with flipY before the corner test, the same conversion the tap
            // handler applies.
            y = flipY(y);
            if (x < labelSize && y < labelSize)
                storyPressed = true;
        }

        @Override
        public void touchUp(InputEvent event, float x, float y, int pointer, int button)
        {
            // Any release clears the pressed look, whether or not it began on the button.
            storyPressed = false;
        }

        /**
         * Converts the tap to unzoomed layout coordinates, then tests the story button, the cells
         * and finally the column and row labels, acting on the first hit. Once the puzzle was
         * auto-solved or the success dialog is up, only the story button still responds.
         */
        @Override
        public void tap(InputEvent event, float x, float y, int count, int button)
        {
            // once the puzzle is complete, keep the hint highlights
            if (!isPuzzleComplete())
                clearMessagesAndHighlights();

            // Adding the pan offset and dividing by zoom turns screen points back into the
            // coordinates of cell and label rects: at zoom 2 with an offset of 100, a tap at x=50
            // maps to (50+100)/2 = 75.
            y = flipY(y);
            float xTransform = Math.abs(panX - getWidth() / 2 * zoom);
            float yTransform = Math.abs(panY - getHeight() / 2 * zoom);

            // adjust for zoom and pan
            x = (x + xTransform) / zoom;
            y = (y + yTransform) / zoom;

            // check for story
            if (x < labelSize && y < labelSize)
            {
                parent.showPuzzleText();
                return;
            }

            float localX = x;
            float localY = y;

            // if the current puzzle was solved by the Show Answer command or autosolver,
            // don't respond to clicks anymore
            // also prevent grid click while the success dialog is up
            if (parent.isAutoSolved() || parent.successDialogUp())
                return;

            int i, j;
            int OPT = parent.getPuzzle().optionCount();

            // determine if a puzzle cell was clicked
            for (i = 0; i < cells.length; i++)
            {
                // if the cell box was clicked
                if (cells[i].loc.contains(x, y))
                {
                    // check for the old two boxes in a row paradox
                    if (cells[i].isX())
                    {
                        // check across for valid option
                        for (j=0; j < OPT; j++) {
                            // Tapping an X would turn it into an O, so for each option j the cell
                            // in the same block column (row digit replaced) and the one in the
                            // same block row (column digit replaced) are checked; if either
                            // already holds an O the tap is refused with a message and nothing
                            // changes. The tapped cell itself is an X, so its own position never
                            // triggers this.
                            char[] temp = cells[i].identifier.toCharArray();
                            temp[1] = (char)(j + '1');

                            // if a valid O is found
                            if (cellFromID(String.valueOf(temp)).isO()) {
                                SoundPool.playSound(3);
                                if (!isPuzzleComplete())
                                    parent.showMessage(AppCore.i18nf("TwoBoxesColumnParadox"));
                                else
                                    parent.showMessage(AppCore.i18nf("CompleteTapToCheck"));
                                return;
                            }
                            else {
                                // check down for valid option
                                temp = cells[i].identifier.toCharArray();
                                temp[3] = (char)(j + '1');

                                // if a valid O is found
                                if (cellFromID(String.valueOf(temp)).isO()) {
                                    SoundPool.playSound(3);
                                    if (!isPuzzleComplete())
                                        parent.showMessage(AppCore.i18nf("TwoBoxesColumnParadox"));
                                    else
                                        parent.showMessage(AppCore.i18nf("CompleteTapToCheck"));
                                    return;
                                }
                            }
                        }
                    }

                    // Tap cycle: an X becomes an O through selectCell, which also crosses out the
                    // rest of its block row and column; an O that was the last cell handled is
                    // reversed through deselectAndClear; any other O becomes clear and a clear
                    // cell becomes X, each saved as a one-record undo entry first.
                    if (cells[i].isX()) {
                        SoundPool.playSound(1);
                        selectCell(i);
                    }
                    else
                    {
                        // if we clicked a cell that is already a check and is the last one touched
                        // remove it. allows user to toggle through the states using clicks.
                        if (lastCellSelected == i && cells[i].isO())
                        {
                            SoundPool.playSound(0);
                            deselectAndClear(i);
                        }
                        else
                        {
                            addUndoRecord(i);

                            if (cells[i].isO()) {
                                SoundPool.playSound(0);
                                cells[i].clear();
                            }
                            else {
                                SoundPool.playSound(4);
                                cells[i].setX();
                            }
                        }
                    }

                    // clean up row and column highlights
                    clearHighlightedLabels();

                    // preserve current selection as lastCell responded to
                    hLabelHighlighted = xFromCellNum(i);
                    // After the selections are cleared, the tapped cell's column and row labels
                    // are highlighted and the cell becomes the last one handled for the next tap's
                    // toggle check; once every top-row segment holds an O the player is prompted
                    // to check answers.
                    vLabelHighlighted = yFromCellNum(i);
                    lastCellSelected = i;

                    // show or clear the message
                    if (isPuzzleComplete())
                        parent.showMessage(AppCore.i18nf("CheckAnswers"));
                    else
                        parent.clearMessage();

                    // done checking cells
                    return;
                }
            }

            // HORIZONTAL LABEL CHECKING
            //--------------------------------------------------------------------------------------
            for (i = 0; i < hLabelRects.length; i++)
            {
                // Labels are tested only when no cell matched; a second tap on the selected column
                // clears it, otherwise the column is selected and its cells highlighted.
                if (hLabelRects[i].contains(localX, localY))
                {
                    // event = deselection of current col
                    if (columnSelected == i)
                    {
                        clearColumnSelection();
                        return;
                    }

                    // selection of new column
                    selectColumn(i);
                    return;
                }
            }

            // VERTICAL LABEL CHECKING
            //--------------------------------------------------------------------------------------
            for (i = 0; i < vLabelRects.length; i++)
            {
                // Same handling for row labels: a repeat tap clears the selected row, any other
                // selects it.
                if (vLabelRects[i].contains(localX, localY))
                {
                    // event = deselection of current row
                    if (rowSelected == i)
                    {
                        clearRowSelection();
                        return;
                    }

                    // selection of new row
                    selectRow(i);
                    return;
                }
            }
        }

        /**
         * Pinch zoom: a callback whose distance equals the initial distance starts a gesture and
         * resets the accumulator. Later changes add up, and each time their total passes zoomSlop
         * one 0.1 step is taken in that direction, clamped to 1..2; with a slop of 20, spreading
         * the fingers by 8, 8 and 6 zooms in once, on the third callback.
         */
        @Override
        public void zoom(InputEvent event, float initialDistance, float distance)
        {
            // pinch-based zoom
            if (distance == initialDistance)
            {
                zoomMovement = 0;
                lastZoomDistance = distance;
            }
            else
            {
                zoomMovement += (distance - lastZoomDistance);
                lastZoomDistance = distance;
                if (Math.abs(zoomMovement) > zoomSlop)
                {
                    if (zoomMovement > 0)
                        doPanAndZoom(panX, panY, Math.min(zoom+0.1f, 2f));
                    else
                        doPanAndZoom(panX, panY, Math.max(zoom-0.1f, 1f));
                    zoomMovement = 0;
                }
            }
        }

        @Override
        public void pan(InputEvent event, float x, float y, float deltaX, float deltaY)
        {
            // Pan deltas move the pan centre with the finger; deltaY is subtracted to match the
            // flipped y used elsewhere, and doPanAndZoom clamps the result to the content.
            doPanAndZoom(panX+deltaX, panY-deltaY, zoom);
        }
    }

    // =======================================================================
    // grid interaction and control

    private void clearRowAndColumnSelections()
    {
        // Unhighlights every cell and forgets both selections, leaving the label highlights as
        // they are.
        for (int i = 0; i < cells.length; i++)
            cells[i].highlighted = false;
        rowSelected = -1;
        columnSelected = -1;
    }

    private void clearRowSelection()
    {
        // Finds the selected line's first cell by adding line lengths from the top, unhighlights
        // that line, then reapplies any column selection because the crossing cell lost its
        // highlight too.
        if (rowSelected == -1)
            return;

        int cellIndex = 0;
        for (int i = 0; i < rowSelected; i++)
            cellIndex += lineLength(cellIndex);
        int end = cellIndex + lineLength(cellIndex);
        for (int i = cellIndex; i < end; i++)
            cells[i].highlighted = false;
        rowSelected = -1;
        if (columnSelected != -1)
            selectColumn(columnSelected);
    }

    private void clearColumnSelection()
    {
        // Walks down the selected column from its index in the top line, one line length at a
        // time, unhighlighting each cell; the column spans (CAT-1)*OPT lines less OPT per block
        // column to its left, so with CAT=4 and OPT=5 column 7 lies in block column 1 and spans 10
        // lines. Any row selection is then reapplied for the crossing cell.
        if (columnSelected != -1)
        {
            int CAT = parent.getPuzzle().categoryCount();
            int OPT = parent.getPuzzle().optionCount();
            int append = columnSelected;

            int appendV = append / OPT;
            int appendVEnd = (CAT - 1) * OPT - OPT * appendV;

            for (int i = 0; i < appendVEnd; i++)
            {
                cells[append].highlighted = false;
                // Adding the current line's length lands on the same column of the next line,
                // because every line starts at block column 0.
                append += lineLength(append);
            }
        }
        columnSelected = -1;
        if (rowSelected != -1)
            selectRow(rowSelected);
    }

    private void clearMessagesAndHighlights()
    {
        // Drops hint highlights, both arrows and the message; row and column selections are left
        // alone.
        highlights.clear();
        altHighlights.clear();

        for (int i = 0; i < arrows.length; i++)
            arrows[i] = null;

        parent.clearMessage();
    }

    private void selectRow(int row)
    {
        // if a different row was selected, remove highlight
        // this will reselect column if necessary
        clearRowSelection();

        // clear all label highlights
        if (columnSelected == -1)
            clearHighlightedLabels();

        // clearRowSelection has already reapplied any column selection, so label highlights are
        // cleared only when no column is selected, keeping that column's label lit. The row's
        // cells are then found and highlighted by the same walk clearRowSelection uses.
        vLabelHighlighted = row;
        int cellIndex = 0;
        for (int i = 0; i < row; i++)
            cellIndex += lineLength(cellIndex);
        int end = cellIndex + lineLength(cellIndex);
        for (int i = cellIndex; i < end; i++)
            cells[i].highlighted = true;
        rowSelected = row;
    }

    private void selectColumn(int column)
    {
        // Mirror of selectRow for a column: clearColumnSelection reapplies any row, label
        // highlights are cleared only when no row is selected, and the column is highlighted along
        // the same walk clearColumnSelection uses.
        int CAT = parent.getPuzzle().categoryCount();
        int OPT = parent.getPuzzle().optionCount();

        // deselect and clear current column highlight
        // if another is selected

        // this will reselect row if necessary
        clearColumnSelection();

        // clear all label highlights
        if (rowSelected == -1)
            clearHighlightedLabels();

        hLabelHighlighted = column;
        int append = column;

        int appendV = column / OPT;
        int appendVEnd = (CAT - 1) * OPT - OPT * appendV;

        for (int i = 0; i < appendVEnd; i++)
        {
            cells[append].highlighted = true;
            append += lineLength(append);
        }

        columnSelected = column;
    }

    private void clearHighlightedLabels()
    {
        // Also drops every row and column cell highlight and the last-cell memory, so the next tap
        // on an O clears it instead of reversing a selectCell entry.
        clearRowAndColumnSelections();
        lastCellSelected = -1;
        hLabelHighlighted = -1;
        vLabelHighlighted = -1;
    }

    // grid undo button API
    //########################################################################################
    void adjustUndoButton()
    {
        // Rebuilds the action bar only when visibility must change; undo shows while the stack is
        // non-empty and the puzzle was not auto-solved.
        if (!undoVisible && !undoList.isEmpty() && !parent.isAutoSolved())
        {
            undoVisible = true;
            App.actionBarPuzzleSolve();
        }
        else if (undoVisible && (undoList.isEmpty() || parent.isAutoSolved()))
        {
            undoVisible = false;
            App.actionBarPuzzleSolve();
        }
    }

    // select cell action
    // when a location is clicked and must become a single true
    //########################################################################################
    private void selectCell(int xy)
    {
        // The entry holds the target plus the OPT-1 other cells of its block column and the OPT-1
        // of its block row, 2*OPT-1 records, so 9 for OPT=5. The record order, target then above,
        // below, left and right, is the order deselectAndClear replays.
        int OPT = parent.getPuzzle().optionCount();
        int i = 0;
        UndoRecord[] undoRecs = new UndoRecord[OPT*2-1];

        // set the initial platform
        undoRecs[i] = new UndoRecord(xy, cells[xy].state);
        // Each state is recorded before it changes, so undo brings back earlier Xs, Os or clear
        // cells exactly as they were.
        cells[xy].setO();
        i++;

        // set the rest
        for (int above = cellAbove(xy); above != -1; above = cellAbove(above))
        {
            undoRecs[i] = new UndoRecord(above, cells[above].state);
            cells[above].setX();
            i++;
        }
        for (int below = cellBelow(xy); below != -1; below = cellBelow(below))
        {
            undoRecs[i] = new UndoRecord(below, cells[below].state);
            cells[below].setX();
            i++;
        }
        for (int left = cellLeft(xy); left != -1; left = cellLeft(left))
        {
            undoRecs[i] = new UndoRecord(left, cells[left].state);
            cells[left].setX();
            i++;
        }
        for (int right = cellRight(xy); right != -1; right = cellRight(right))
        {
            undoRecs[i] = new UndoRecord(right, cells[right].state);
            cells[right].setX();
            i++;
        }

        // save the undo list
        undoList.add(undoRecs);
        adjustUndoButton();
    }

    // deselect and clear action
    // when a location is clicked again after triggering selectCell
    //########################################################################################
    private void deselectAndClear(int xy)
    {
        // Reverses the selectCell that made this O: the top undo entry is read but not removed,
        // its recorded states are copied back onto the same neighbours visited in the same order,
        // and the current states go into a new entry so undo can bring the O back. It relies on
        // the top entry being that cell's selectCell entry, which is why the tap handler only
        // calls it for the last cell handled.
        if (undoList.isEmpty())
            return;

        // an existing selection of cells that needs to be reversed
        UndoRecord[] oldUndos = undoList.get(undoList.size() - 1);

        // the reversal data to store in case of undo
        UndoRecord[] undoRecs = new UndoRecord[oldUndos.length];

        int i = 0;

        // return immediately if new array is of 0 length (shouldn't happen)
        if (undoRecs.length == 0)
            return;

        // set the cell to default
        undoRecs[i] = new UndoRecord(xy, cells[xy].state);
        // The target is cleared rather than restored, so the cell leaves the O state; the i <
        // oldUndos.length tests stop the walks from reading past the old entry.
        cells[xy].clear();

        // increment position counter
        i++;

        // proceed through each direction
        for (int above = cellAbove(xy); above != -1 && i < oldUndos.length; i++, above = cellAbove(above))
        {
            undoRecs[i] = new UndoRecord(above, cells[above].state);
            // i keeps counting across all four walks, matching the positions selectCell filled.
            cells[above].state = oldUndos[i].state;
        }
        for (int below = cellBelow(xy); below != -1 && i < oldUndos.length; i++, below = cellBelow(below))
        {
            undoRecs[i] = new UndoRecord(below, cells[below].state);
            cells[below].state = oldUndos[i].state;
        }
        for (int left = cellLeft(xy); left != -1 && i < oldUndos.length; i++, left = cellLeft(left))
        {
            undoRecs[i] = new UndoRecord(left, cells[left].state);
            cells[left].state = oldUndos[i].state;
        }
        for (int right = cellRight(xy); right != -1 && i < oldUndos.length; i++, right = cellRight(right))
        {
            undoRecs[i] = new UndoRecord(right, cells[right].state);
            cells[right].state = oldUndos[i].state;
        }

        // add this onto the stack
        undoList.add(undoRecs);
        adjustUndoButton();
    }

    // coordinate translation API
    //########################################################################################
    private int cellAbove(int xy)
    {
        // The cell above has the same row letter and column pair with the row digit one lower, so
        // A3B2 looks up A2B2; cells whose row digit is '1' have nothing above and return -1.
        int result;
        String temp = cells[xy].identifier;

        // return -1 if the cell is on the top row
        if (temp.charAt(1) == '1')
            return -1;

        // get above cell
        String tempID = temp.substring(0, 1);
        tempID += (char)(temp.charAt(1) - 1);
        tempID += temp.substring(2,4);
        result = cellIndexFromID(tempID);

        return result;
    }

    //--------------------------------------------------------------------------------------

    private int cellBelow(int xy)
    {
        // The bottom is reached when the row digit equals the option count; otherwise the digit is
        // raised by one, so A3B2 looks up A4B2.
        int result;
        String temp = cells[xy].identifier;

        // return -1 if the cell is on the bottom row
        if (Integer.parseInt(temp.substring(1, 2)) >= parent.getPuzzle().optionCount())
            return -1;

        // get below cell
        String tempID = temp.substring(0, 1);
        tempID += (char)(temp.charAt(1) + 1);
        tempID += temp.substring(2,4);
        result = cellIndexFromID(tempID);

        return result;
    }

    //--------------------------------------------------------------------------------------

    private int cellLeft(int xy)
    {
        // Horizontal neighbours stay inside one OPT-wide block segment: with OPT=5, cell 9 has
        // left neighbour 8, but cell 10 has none because 9/5 and 10/5 differ.
        int OPT = parent.getPuzzle().optionCount();
        int result;

        // get left cell
        result = xy - 1;
        if (result / OPT != xy / OPT)
            return -1;
        return result;
    }

    //--------------------------------------------------------------------------------------

    private int cellRight(int xy)
    {
        // With OPT=5, cell 13 has right neighbour 14, but cell 14 has none because 15/5 = 3
        // differs from 14/5 = 2.
        int OPT = parent.getPuzzle().optionCount();
        int result;

        // get right cell
        result = xy + 1;
        if (result / OPT != xy / OPT)
            return -1;
        return result;
    }

    //--------------------------------------------------------------------------------------

    private PuzzleCell cellFromID(String ID)
    {
        // Returns the cell with this identifier, or null. Each pair of categories is stored once,
        // so an ID naming them in the other order, such as B2C3 when the grid holds C3B2, is found
        // by swapping its halves and searching again.
        int j;

        for (j = 0; j < cells.length; j++)
            if (cells[j].identifier.compareTo(ID) == 0)
                return cells[j];
        String tempID = ID.substring(2, 4) + ID.substring(0, 2);
        for (j = 0; j < cells.length; j++)
            if (cells[j].identifier.compareTo(tempID) == 0)
                return cells[j];

        return null;
    }

    //--------------------------------------------------------------------------------------

    private int cellIndexFromID(String ID)
    {
        // Same two-pass lookup as cellFromID, returning the index or -1.
        int i;

        for (i = 0; i < cells.length; i++)
            if (cells[i].identifier.compareTo(ID) == 0)
                return i;
        String tempID = ID.substring(2, 4) + ID.substring(0, 2);
        for (i = 0; i < cells.length; i++)
            if (cells[i].identifier.compareTo(tempID) == 0)
                return i;

        return -1;
    }

    //--------------------------------------------------------------------------------------

    private int xFromCellNum(int cellNum)
    {
        int result;
        int OPT = parent.getPuzzle().optionCount();

        // Column label index: the column letter's distance from 'B' times OPT plus the column
        // digit minus one; for A1C4 with OPT=5 that is 1*5 + 3 = 8.
        result = (cells[cellNum].identifier.charAt(2) - 66) * OPT;
        result += Integer.parseInt(cells[cellNum].identifier.substring(3, 4)) - 1;

        return result;
    }

    //--------------------------------------------------------------------------------------

    private int yFromCellNum(int cellNum) {
        // Row label index: block rows use A and then letters from CAT-1 down, so a non-A letter
        // with offset L sits at block row CAT-L; for D2C1 with CAT=4 and OPT=5 this gives (4-3)*5
        // + 2 - 1 = 6.
        int result = 0;
        int CAT = parent.getPuzzle().categoryCount();
        int OPT = parent.getPuzzle().optionCount();

        char letter1 = cells[cellNum].identifier.charAt(0);
        if (letter1 - 65 > 0)
            result += (CAT - (letter1 - 65)) * OPT;

        result += Integer.parseInt(cells[cellNum].identifier.substring(1, 2)) - 1;
        return result;
    }


    //--------------------------------------------------------------------------------------

    private void addUndoRecord(int cellNum)
    {
        // One-record entry holding the cell's state before the caller changes it; adjustUndoButton
        // may then show the undo button.
        UndoRecord[] rec = new UndoRecord[1];
        rec[0] = new UndoRecord(cellNum, cells[cellNum].state);
        undoList.add(rec);
        adjustUndoButton();
    }

    //--------------------------------------------------------------------------------------

    void undo() {

        // Clears hint drawing, drops the auto-solved flag, writes back each recorded state of the
        // top entry, highlights each restored cell and zooms out until it is visible, then removes
        // the entry. A record whose restore throws is logged and skipped while the rest still
        // apply.
        if (undoList.isEmpty())
            return;

        clearMessagesAndHighlights();

        // if autosolved, it's no longer true
        parent.setAutoSolved(false);

        UndoRecord[] undoRecs = undoList.get(undoList.size() - 1);
        for (int i = 0; i < undoRecs.length; i++) {
            try {
                cells[undoRecs[i].cell].state = undoRecs[i].state;

                // add this cell highlight to the highlight list
                Rect cell = cells[undoRecs[i].cell].loc;
                highlights.add(cell);

                // zoom out if necessary
                while (!getCurrentDrawingRect().contains(cell))
                    doPanAndZoom(panX, panY, zoom - 0.1f);
            }
            catch (Exception e)
            {
                App.logError("Exception in undo()", "Malformed undo record. Exception caught." +
                        " This failure will not be noticed by the player.", "");
            }
        }
        undoList.remove(undoList.size() - 1);

        clearRowAndColumnSelections();

        // show message
        if (isPuzzleComplete())
            parent.showMessage(AppCore.i18nf("CheckAnswers"));
        adjustUndoButton();
    }

    //--------------------------------------------------------------------------------------

    boolean isPuzzleComplete()
    {
        // Counts as complete when each of the first (CAT-1)*OPT segments of OPT cells holds an O;
        // those segments are the option rows of every block in the top block row, the first 75 of
        // 150 cells for CAT=4 and OPT=5.
        int CAT = parent.getPuzzle().categoryCount();
        int OPT = parent.getPuzzle().optionCount();

        // every block row must contain an O

        int cellNum = 0;
        for (int i = 0; i < OPT; i++)
        {
            for (int j = 0; j < CAT - 1; j++)
            {
                boolean check = false;

                for (int k = 0; k < OPT; k++)
                {
                    // if we find a O, then this row is complete
                    if (cells[cellNum].isO())
                        check = true;
                    cellNum++;
                }

                // if this row isn't complete, puzzle is incomplete
                if (!check)
                    return false;
            }
        }

        return true;
    }

    //--------------------------------------------------------------------------------------

    boolean isPuzzleCorrect()
    {
        // Correct when the cells named by the first OPT*(CAT-1) entries of the puzzle's true list
        // all hold O; cellFromID accepts either order of the pair.
        int cellCount = parent.getPuzzle().optionCount() * (parent.getPuzzle().categoryCount() - 1);
        for (int i = 0; i < cellCount; i++)
            if (cellFromID(parent.getPuzzle().trueCell(i)).isNotO())
                return false;
        return true;
    }

    //--------------------------------------------------------------------------------------

    boolean showUndo()
    {
        return undoVisible;
    }

    //--------------------------------------------------------------------------------------

    PuzzleCell[] getCells()
    {
        // Returns the live array, so callers see and change the grid's own cells.
        return cells;
    }

    //--------------------------------------------------------------------------------------

    ArrayList<UndoRecord[]> getUndoList()
    {
        // Returns the live list; changes made by the caller change the undo stack.
        return undoList;
    }

    //--------------------------------------------------------------------------------------

    void setUndoList(ArrayList<UndoRecord[]> newList)
    {
        // Replaces the undo stack with the caller's list without updating the undo button.
        undoList = newList;
    }

    //--------------------------------------------------------------------------------------

    void eraseErrors()
    {
        // Repeatedly takes the first wrong mark from checkForErrors, records and clears it,
        // highlights it and zooms out until it is visible; clearing removes that error, so the
        // loop ends when none remain. Each erased mark adds one to the hint counter, and all of
        // them go into a single undo entry.
        clearMessagesAndHighlights();
        int error;
        ArrayList<UndoRecord> found = new ArrayList<UndoRecord>();

        error = checkForErrors();
        while (error != -1)
        {
            parent.incrementHintCounter();
            found.add(new UndoRecord(error, cells[error].state));
            cells[error].clear();

            highlights.add(cells[error].loc);

            // zoom out
            while (!getCurrentDrawingRect().contains(cells[error].loc))
                doPanAndZoom(panX, panY, zoom - 0.1f);

            error = checkForErrors();
        }

        if (!found.isEmpty())
        {
            clearRowAndColumnSelections();
            // The erase is now the top undo entry, so a tap on the last O must not reverse it.
            lastCellSelected = -1;
            undoList.add(found.toArray(new UndoRecord[found.size()]));
        }
        else
        {
            // Finding nothing still counts as one hint.
            parent.incrementHintCounter();
            DialogInfo dialog = new DialogInfo("No errors found!");
            dialog.show();
        }
    }

    private int checkForErrors()
    {
        // A marked cell is wrong when it is an X but listed as true, or an O but not listed; the
        // lowest such index is returned, or -1.
        Puzzle puz = parent.getPuzzle();

        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i].isNotClear())
            {
                if (puz.cellInTrueList(cells[i].identifier))
                {
                    if (cells[i].isX())
                        return i;
                }
                else
                {
                    if (cells[i].isO())
                        return i;
                }
            }
        }

        return -1;
    }

    void hint()
    {
        // The hint is counted before any check, so refused hints count too. The deductions below
        // run in a fixed order and the first that finds a cell marks it and returns; if none
        // applies, or one throws, the fallback at the end runs.
        clearMessagesAndHighlights();

        parent.incrementHintCounter();

        // don't allow solvers to provide hints until any mistakes are corrected
        if (checkForErrors() != -1)
        {
            // Hints are refused while any mark is wrong, pointing the player to erase errors, and
            // refused again once the top block row is complete.
            DialogInfo dialog = new DialogInfo(AppCore.i18nf("PuzzleErrors",
                    AppCore.i18nf("EraseErrors")));
            dialog.show();
            return;
        }

        // don't allow hints when puzzle is complete
        if (isPuzzleComplete())
        {
            DialogInfo dialog = new DialogInfo(AppCore.i18nf("PuzzleComplete"));
            dialog.show();
            return;
        }

        try {

            int index2, i;
            final int CAT = parent.getPuzzle().categoryCount();
            final int OPT = parent.getPuzzle().optionCount();

            // LOW HANGING FRUIT
            // -------------------------------------------------
            // a block row with only one clear cell left

            int counter = 0;
            // Single-gap rows: counter counts marked cells in each OPT-wide segment and is checked
            // when i reaches the next multiple of OPT; the bounds test comes after that check so
            // the final segment is still examined. With OPT=5 and cells 0 to 3 marked, at i=5 the
            // clear cell 4 is hinted.
            for (i = 0; ; i++) {
                // if starting a new block row
                if (i%OPT == 0) {
                    if (counter == OPT-1) {
                        // this row must have 1 unfilled cell, locate it
                        for (index2=i-OPT; index2<i; index2++) {
                            if (cells[index2].isClear()) {
                                prepareHintForDrawing(index2);
                                parent.showMessage(AppCore.i18nf("FillCellHint"));
                                return;
                            }
                        }
                    }
                    counter = 0;
                }

                if (i >= cells.length)
                    break;

                // keep counting marked cells
                if (cells[i].isNotClear())
                    counter++;
            }

            // a block column with only one clear cell left
            int xAvail, yAvail;

            // Single-gap columns: each grid column is walked top to bottom by line lengths,
            // counting marks per OPT cells, one block's worth. xAvail shrinks by OPT*OPT times the
            // block column number when a new block column starts, since that column crosses fewer
            // block rows; with CAT=4 and OPT=5 it goes from 150 to 125 at column 5 and to 75 at
            // column 10.
            xAvail = cells.length;
            yAvail = OPT * (CAT - 1);

            counter = 0;
            int seen = 0;
            int prev = 0;
            int column = 0;
            i = 0;
            while (column < yAvail) {
                // if moving on to the next column
                if (i >= xAvail) {
                    column++;
                    i = column;

                    // reduce array length
                    if (column % OPT == 0)
                        xAvail -= OPT * OPT * (column / OPT);
                }

                if (seen == OPT) {
                    if (counter == OPT-1) {
                        // this column must have 1 unfilled cell, locate it
                        for (index2=prev-lineLength(prev)*(OPT-1); index2 <= prev; index2+=lineLength(prev)) {
                            if (cells[index2].isClear()) {
                                prepareHintForDrawing(index2);
                                parent.showMessage(AppCore.i18nf("FillCellHint"));
                                return;
                            }
                        }
                    }
                    seen = 0;
                    counter = 0;
                }

                // keep counting marked cells
                if (cells[i].isNotClear())
                    counter++;
                prev = i;
                seen++;
                i += lineLength(i);
            }

            // ROW AND COLUMN CELL CHECK
            // -------------------------------------------------

            // droplet check
            xAvail = cells.length - OPT*OPT;
            // Droplet check: each O outside the bottom block is paired with every other O or X in
            // its grid line but another block. Both share the row option, so the cell relating
            // their two column options follows, O for an O-O pair and X for an O-X pair, and if
            // still clear it is hinted with arrows from both sources. i - xFromCellNum(i) is the
            // line's first cell.
            for (i = 0; i < xAvail; i++)
            {
                if (cells[i].isO())
                {
                    // check to see if there's a valid row to fill
                    int property = 0;
                    for (property = 0; property < lineLength(i); property++)
                    {
                        if (cells[i-xFromCellNum(i)+property].isO())
                        {
                            // check for valid cell
                            String result = cells[i].identifier.substring(2,4)
                                    + cells[i-xFromCellNum(i)+property].identifier.substring(2,4);
                            // Matching letters mean both cells lie in the same block, which would
                            // relate a category to itself, so the pair is skipped.
                            if (result.charAt(0) != result.charAt(2))
                            {
                                if (cellFromID(result).isClear())
                                {
                                    prepareHintForDrawing(cellIndexFromID(result));
                                    prepareArrowForDrawing(i, i - xFromCellNum(i) + property,
                                            cellIndexFromID(result));
                                    return;
                                }
                            }
                        }
                    }

                    // check for open space in row match
                    for (property = 0; property < lineLength(i); property++)
                    {
                        if (cells[i-xFromCellNum(i)+property].isX())
                        {
                            // check for clear space
                            String result = cells[i].identifier.substring(2,4)
                                    + cells[i-xFromCellNum(i)+property].identifier.substring(2,4);
                            if (result.charAt(0) != result.charAt(2))
                            {
                                if (cellFromID(result).isClear())
                                {
                                    prepareHintForDrawing(cellIndexFromID(result));
                                    prepareArrowForDrawing(i, i - xFromCellNum(i) + property,
                                            cellIndexFromID(result));
                                    return;
                                }
                            }

                        }
                    }
                }
            }

            // waterfall check
            //########################################################################################
            xAvail = cells.length;
            // Waterfall check: the column-wise counterpart, walking columns with the same
            // shrinking xAvail and skipping the last block column. Other Os and Xs in an O's grid
            // column share its column option, so the cell relating their two row options is hinted
            // when clear.
            yAvail = OPT * (CAT - 2);

            i = 0;
            column = 0;
            while (column < yAvail) {
                // if moving on to the next column
                if (i >= xAvail) {
                    column++;
                    i = column;

                    // reduce array length
                    if (column % OPT == 0) {
                        xAvail -= OPT * OPT * (column / OPT);
                    }
                }

                if (cells[i].isO())
                {
                    for (index2 = column; index2 < xAvail; index2+=lineLength(index2))
                    {
                        if (cells[index2].isO())
                        {
                            // check for valid cell
                            String result = cells[i].identifier.substring(0, 2)
                                    + cells[index2].identifier.substring(0, 2);

                            if (result.charAt(0) != result.charAt(2))
                            {
                                if (cellFromID(result).isClear())
                                {
                                    prepareHintForDrawing(cellIndexFromID(result));
                                    prepareArrowForDrawing(i, index2, cellIndexFromID(result));
                                    return;
                                }
                            }
                        }
                    }
                    for (index2 = column; index2 < xAvail; index2+=lineLength(index2))
                    {
                        if (cells[index2].isX())
                        {
                            // check for valid cell
                            String result = cells[i].identifier.substring(0, 2)
                                    + cells[index2].identifier.substring(0, 2);

                            if (result.charAt(0) != result.charAt(2))
                            {
                                if (cellFromID(result).isClear())
                                {
                                    prepareHintForDrawing(cellIndexFromID(result));
                                    prepareArrowForDrawing(i, index2, cellIndexFromID(result));
                                    return;
                                }
                            }
                        }
                    }
                }
                i += lineLength(i);
            }

            // BLOCK CHECKS
            // -------------------------------------------------
            // a clear cell whose row in one block and column in a matching block
            // are blocked by Xs at every option

            // blocks in the same block row
            for (int catRow = 0; catRow < CAT-2; catRow++)
            {
                // Row block check: offBlock1 and thirdBlock share a block row and so its row
                // category, and offBlock2 relates thirdBlock's column category to offBlock1's,
                // found by ID in whichever order the grid stores it. A clear thirdBlock cell is
                // hinted when, for every option of offBlock1's column category, either its row's
                // cell in offBlock1 or its column option's cell in offBlock2 is X, so the two
                // options share no match.
                for (int catColumn = 0; catColumn < CAT-2-catRow; catColumn++)
                {
                    // retrieveBlock arrays are indexed [column option][row option].
                    PuzzleCell[][] offBlock1 = retrieveBlock(catColumn, catRow);
                    for (int catColumn2 = catColumn+1; catColumn2 <= CAT-2-catRow; catColumn2++)
                    {
                        PuzzleCell[][] thirdBlock = retrieveBlock(catColumn2, catRow);
                        PuzzleCell[][] offBlock2 = retrieveBlockByCellIndex(
                                cellIndexFromID(thirdBlock[0][0].identifier.substring(2, 4)
                                        + offBlock1[0][0].identifier.substring(2, 4)));
                        for (int colMember = 0; colMember < OPT; colMember++)
                        {
                            for (int rowMember = 0; rowMember < OPT; rowMember++)
                            {
                                if (!thirdBlock[colMember][rowMember].isNotClear())
                                {
                                    boolean blocked = true;
                                    for (int other = 0; other < OPT; other++)
                                    {
                                        if (offBlock1[other][rowMember].isNotX()
                                                && offBlock2[other][colMember].isNotX())
                                        {
                                            blocked = false;
                                            break;
                                        }
                                    }
                                    if (blocked)
                                    {
                                        // The two blocking lines are drawn bold across their whole
                                        // blocks, and arrows run from the middle of each line to
                                        // the hinted cell.
                                        altHighlights.add(new Rect(
                                                offBlock1[0][rowMember].loc.x,
                                                offBlock1[0][rowMember].loc.y,
                                                offBlock1[OPT-1][rowMember].loc.right() - offBlock1[0][rowMember].loc.x,
                                                offBlock1[0][rowMember].loc.height));
                                        altHighlights.add(new Rect(
                                                offBlock2[0][colMember].loc.x,
                                                offBlock2[0][colMember].loc.y,
                                                offBlock2[OPT-1][colMember].loc.right() - offBlock2[0][colMember].loc.x,
                                                offBlock2[0][colMember].loc.height));
                                        int index = cellIndexFromID(thirdBlock[colMember][rowMember].identifier);
                                        prepareHintForDrawing(index);
                                        arrows[0] = makeArrowPath(
                                                offBlock1[0][rowMember].loc.x + cellSize * OPT / 2,
                                                offBlock1[0][rowMember].loc.y + cellSize / 2,
                                                thirdBlock[colMember][rowMember].loc.x + cellSize / 2,
                                                thirdBlock[colMember][rowMember].loc.y + cellSize / 2);
                                        arrows[1] = makeArrowPath(
                                                offBlock2[0][colMember].loc.x + cellSize * OPT / 2,
                                                offBlock2[0][colMember].loc.y + cellSize / 2,
                                                thirdBlock[colMember][rowMember].loc.x + cellSize / 2,
                                                thirdBlock[colMember][rowMember].loc.y + cellSize / 2);
                                        parent.showMessage(AppCore.i18nf("RowsHint"));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // blocks in the same block column
            for (int catColumn = 0; catColumn < CAT-2; catColumn++)
            {
                // Column block check: the same test for two blocks in one block column, with
                // offBlock1's and offBlock2's blocking lines running down instead of across.
                for (int catRow = 0; catRow < CAT-2-catColumn; catRow++)
                {
                    PuzzleCell[][] offBlock1 = retrieveBlock(catColumn, catRow);
                    for (int catRow2 = catRow+1; catRow2 <= CAT-2-catColumn; catRow2++)
                    {
                        PuzzleCell[][] thirdBlock = retrieveBlock(catColumn, catRow2);
                        PuzzleCell[][] offBlock2 = retrieveBlockByCellIndex(
                                cellIndexFromID(thirdBlock[0][0].identifier.substring(0, 2)
                                        + offBlock1[0][0].identifier.substring(0, 2)));
                        for (int rowMember = 0; rowMember < OPT; rowMember++)
                        {
                            for (int colMember = 0; colMember < OPT; colMember++)
                            {
                                if (!thirdBlock[colMember][rowMember].isNotClear())
                                {
                                    boolean blocked = true;
                                    for (int other = 0; other < OPT; other++)
                                    {
                                        if (offBlock1[colMember][other].isNotX()
                                                && offBlock2[rowMember][other].isNotX())
                                        {
                                            blocked = false;
                                            break;
                                        }
                                    }
                                    if (blocked)
                                    {
                                        altHighlights.add(new Rect(
                                                offBlock1[colMember][0].loc.x,
                                                offBlock1[colMember][0].loc.y,
                                                offBlock1[colMember][0].loc.width,
                                                offBlock1[colMember][OPT-1].loc.bottom() - offBlock1[colMember][0].loc.y));
                                        altHighlights.add(new Rect(
                                                offBlock2[rowMember][0].loc.x,
                                                offBlock2[rowMember][0].loc.y,
                                                offBlock2[rowMember][0].loc.width,
                                                offBlock2[rowMember][OPT-1].loc.bottom() - offBlock2[rowMember][0].loc.y));
                                        int index = cellIndexFromID(thirdBlock[colMember][rowMember].identifier);
                                        prepareHintForDrawing(index);
                                        arrows[0] = makeArrowPath(
                                                offBlock1[colMember][0].loc.x + cellSize / 2,
                                                offBlock1[colMember][0].loc.y + cellSize * OPT / 2,
                                                thirdBlock[colMember][rowMember].loc.x + cellSize / 2,
                                                thirdBlock[colMember][rowMember].loc.y + cellSize / 2);
                                        arrows[1] = makeArrowPath(
                                                offBlock2[rowMember][0].loc.x + cellSize / 2,
                                                offBlock2[rowMember][0].loc.y + cellSize * OPT / 2,
                                                thirdBlock[colMember][rowMember].loc.x + cellSize / 2,
                                                thirdBlock[colMember][rowMember].loc.y + cellSize / 2);
                                        parent.showMessage(AppCore.i18nf("ColumnsHint"));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // PAIR CHECKS
            // -------------------------------------------------
            // two lines in a block with the same two clear cells claim those
            // options, so the other lines can't use them

            // rows
            for (int catRow = 0; catRow < CAT-1; catRow++)
            {
                // Pair check on rows: when two option rows of a block have their only two clear
                // cells in the same two columns, those column options belong to those rows, so a
                // clear cell in either column on any other row can be hinted. Both paired rows are
                // drawn bold.
                for (int catColumn = 0; catColumn < CAT-1-catRow; catColumn++)
                {
                    PuzzleCell[][] block = retrieveBlock(catColumn, catRow);
                    for (int line = 0; line < OPT; line++)
                    {
                        int empties = 0;
                        for (int member = 0; member < OPT; member++)
                            if (block[member][line].isClear())
                                empties++;

                        if (empties == 2)
                        {
                            for (int line2 = line+1; line2 < OPT; line2++)
                            {
                                boolean paired = true;
                                for (int member = 0; member < OPT; member++)
                                {
                                    if (block[member][line].isClear() && block[member][line2].isNotClear()
                                            || block[member][line2].isClear() && block[member][line].isNotClear())
                                    {
                                        paired = false;
                                        break;
                                    }
                                }
                                if (paired)
                                {
                                    for (int other = 0; other < OPT; other++)
                                    {
                                        if (other != line && other != line2)
                                        {
                                            for (int member = 0; member < OPT; member++)
                                            {
                                                if (block[member][line].isClear() && block[member][line2].isClear()
                                                        && block[member][other].isClear())
                                                {
                                                    altHighlights.add(new Rect(
                                                            block[0][line2].loc.x,
                                                            block[0][line2].loc.y,
                                                            block[OPT-1][line2].loc.right() - block[0][line2].loc.x,
                                                            block[0][line2].loc.height));
                                                    altHighlights.add(new Rect(
                                                            block[0][line].loc.x,
                                                            block[0][line].loc.y,
                                                            block[OPT-1][line].loc.right() - block[0][line].loc.x,
                                                            block[0][line].loc.height));
                                                    int index = cellIndexFromID(block[member][other].identifier);
                                                    prepareHintForDrawing(index);
                                                    parent.showMessage(AppCore.i18nf("OrangeRowsHint"));
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // columns
            for (int catRow = 0; catRow < CAT-1; catRow++)
            {
                // Column counterpart of the pair check, treating the block's columns as lines.
                for (int catColumn = 0; catColumn < CAT-1-catRow; catColumn++)
                {
                    PuzzleCell[][] block = retrieveBlock(catColumn, catRow);
                    for (int line = 0; line < OPT; line++)
                    {
                        int empties = 0;
                        for (int member = 0; member < OPT; member++)
                            if (block[line][member].isClear())
                                empties++;

                        if (empties == 2)
                        {
                            for (int line2 = line+1; line2 < OPT; line2++)
                            {
                                boolean paired = true;
                                for (int member = 0; member < OPT; member++)
                                {
                                    if (block[line][member].isClear() && block[line2][member].isNotClear()
                                            || block[line2][member].isClear() && block[line][member].isNotClear())
                                    {
                                        paired = false;
                                        break;
                                    }
                                }
                                if (paired)
                                {
                                    for (int other = 0; other < OPT; other++)
                                    {
                                        if (other != line && other != line2)
                                        {
                                            for (int member = 0; member < OPT; member++)
                                            {
                                                if (block[line][member].isClear() && block[line2][member].isClear()
                                                        && block[other][member].isClear())
                                                {
                                                    altHighlights.add(new Rect(
                                                            block[line2][0].loc.x,
                                                            block[line2][0].loc.y,
                                                            block[line2][0].loc.width,
                                                            block[line2][OPT-1].loc.bottom() - block[line2][0].loc.y));
                                                    altHighlights.add(new Rect(
                                                            block[line][0].loc.x,
                                                            block[line][0].loc.y,
                                                            block[line][0].loc.width,
                                                            block[line][OPT-1].loc.bottom() - block[line][0].loc.y));
                                                    int index = cellIndexFromID(block[other][member].identifier);
                                                    prepareHintForDrawing(index);
                                                    parent.showMessage(AppCore.i18nf("OrangeColumnsHint"));
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // a quiet exception
            StringBuilder buf = new StringBuilder(e.toString());
            // Any exception during the search is logged with its first ten stack frames and
            // treated as no deduction found, so the fallback below still runs.
            buf.append("\n\n");
            StackTraceElement[] stack = e.getStackTrace();
            for (int s = 0; s < Math.min(stack.length, 10); s++)
            {
                buf.append(stack[s].getClassName());
                buf.append('.');
                buf.append(stack[s].getMethodName());
                buf.append('(');
                buf.append(stack[s].getFileName());
                buf.append(':');
                buf.append(stack[s].getLineNumber());
                buf.append(")\n");
            }
            App.logError("HintException", buf.toString(), "");
        }

        // offer answers, query server if hinting is enabled, or give a random hint
        if (Packs.current().hasAnswers()) {
            // show dialog
            DialogConfirm dialog = new DialogConfirm(
                    AppCore.i18nf("ShowAnswersPrompt")) {
                // Only a selection with tag 1 shows the answers; any other selection or a cancel
                // just closes the dialog. Without answers, a pack that supports hints asks the
                // server and any other pack gets a random correct mark.
                @Override
                public void select(int tag) {
                    super.select(tag);
                    if (tag == 1)
                        PuzzleGrid.this.parent.showAnswers();
                }

                @Override
                public void cancel() {
                    super.cancel();
                }
            };
            dialog.show();
        }
        else
        if (Packs.current().supportsHints())
            serverHint();
        else
            dumbHint();
    }

    private void serverHint()
    {

        // The message shows at once; a spinner dialog appears only if no answer has come within
        // 0.7 seconds, and a second timer cancels the request after 5 seconds.
        parent.showMessage("Looking for a hint...");

        Net.HttpRequest request = new Net.HttpRequest("POST");
        request.setUrl(System.getProperty("logic.hintUrl", "http://hints.example/hints/solve-app.php"));
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setTimeOut(0);

        // Form body: pid, then json holding an object of every marked cell's identifier mapped to
        // 1 for an X and 9 for any other mark, such as {"A1B1":1,"A2B1":9}, followed by the app
        // version, the app field and old=1 for packs that use old hints.
        StringBuilder buf = new StringBuilder();
        buf.append("pid=");
        buf.append(parent.getPuzzleID());
        buf.append("&json={");
        boolean followUp = false;
        for (int i = 0; i < cells.length; i++)
        {
            if (!cells[i].isClear())
            {
                if (followUp)
                    buf.append(',');
                buf.append('"');
                buf.append(cells[i].identifier);
                buf.append('"');
                buf.append(':');
                buf.append(cells[i].isX() ? 1 : 9);
                followUp = true;
            }
        }
        buf.append('}');
        buf.append("&v=");
        buf.append(AppConstants.APP_VERSION);
        buf.append("&app=");
        buf.append("YOUR_APP_ID");
        if (Packs.current().oldHints())
            buf.append("&old=1");
        request.setContent(buf.toString());

        final DialogWait spinner = new DialogWait("graphics/spinner.gif");

        final Timer.Task task = new Timer.Task(){
            @Override
            public void run() {
                spinner.show();
            }
        };
        Timer.schedule(task, 0.7f);

        final Timer.Task timeoutTask = new Timer.Task() {
            @Override
            public void run() {
                Gdx.net.cancelHttpRequest(request);
            }
        };
        Timer.schedule(timeoutTask, 5f);

        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            // Only the first of the response, failure or cancel callbacks acts; later ones see
            // this flag and return.
            private boolean beenHandled = false;

            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                if (!beenHandled) {
                    final String result = httpResponse.getResultAsString();
                    int code = httpResponse.getStatus().getStatusCode();
                    // A non-200 status is logged with its body and answered with a random hint; a
                    // 200 body is handled on the application thread through postRunnable.
                    if (code != 200) {
                        cleanup();
                        reportResultError("Invalid Status code: " + code, result);
                        dumbHint(true);
                    } else {
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    cleanup();
                                    // Expected body: four '|'-separated fields, clue number (may
                                    // be empty), cell identifier, a field this code does not read,
                                    // and message text. An identifier not in the grid leaves
                                    // cellIndex at cells.length, so the following access throws
                                    // and the catch below falls back to a random hint.
                                    String[] split = result.split("\\|");
                                    if (split.length != 4) {
                                        reportResultError("result split length != 4.", result);
                                        dumbHint(true);
                                    } else {
                                        int cellIndex = 0;
                                        while (cellIndex < cells.length && !cells[cellIndex].identifier
                                                .equals(split[1])) { cellIndex++; }
                                        if (isValidServerResult(result, split, cells[cellIndex])) {
                                            String message = split[3];
                                            // A non-empty clue number prefixes the message, giving
                                            // text such as "Clue 3: " followed by the server's
                                            // message.
                                            if (split[0].length() > 0)
                                                message = "Clue " + split[0] + ": " + message;
                                            parent.showMessage(message);
                                            prepareHintForDrawing(cellIndex);
                                        } else
                                            dumbHint(true);
                                    }
                                } catch (Exception e) {
                                    reportResultError("Unkown error caught: " + e.toString(), result);
                                    dumbHint(true);
                                }
                            }
                        });
                    }
                    beenHandled = true;
                }
            }

            @Override
            public void failed(final Throwable t) {
                if (!beenHandled) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Failures and cancels are logged with the puzzle ID and answered with
                            // a random hint plus a connection message.
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("pid", parent.getPuzzleID());
                            params.put("exception", t.toString());
                            App.logEvent("ServerHintException", params);
                            cleanup();
                            dumbHint(true);
                        }
                    });
                    beenHandled = true;
                }
            }

            @Override
            public void cancelled() {
                if (!beenHandled) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("pid", parent.getPuzzleID());
                            params.put("message", "HttpRequest was cancelled.");
                            App.logEvent("ServerHintException", params);
                            cleanup();
                            dumbHint(true);
                        }
                    });
                    beenHandled = true;
                }
            }

            // Clears the waiting message and undoes the timers: if the spinner timer has not fired
            // it is cancelled, so the spinner never shows; otherwise the spinner is hidden if it
            // is still on the stage. The timeout is cancelled so it cannot cancel a finished
            // request.
            private void cleanup()
            {
                parent.clearMessage();
                if (task.isScheduled())
                    task.cancel();
                else if (spinner.getParent() != null)
                    spinner.hide();
                timeoutTask.cancel();
            }
        });
    }

    private boolean isValidServerResult(String result, String[] split, PuzzleCell cell)
    {
        // Accepts a result only with four fields, message text longer than five characters, a
        // named cell that is still clear, and any clue number that parses and is not above the
        // puzzle's clue count; the first rule that fails is logged with the raw result.
        boolean valid = true;
        String message = "";
        if (split.length != 4)
        {
            message = "Result split length != 4.";
            valid = false;
        }
        else if (split[3].length() <= 5)
        {
            message = "Result text length() is not greater than 5 chars.";
            valid = false;
        }
        else if (cell.isNotClear())
        {
            message = "Cell was not clear.";
            valid = false;
        }
        else if (split[0].length() > 0)
        {
            try {
                int clue = Integer.parseInt(split[0]);
                if (clue > parent.getPuzzle().clueCount())
                {
                    message = "Clue number is greater or equal to clueCount.";
                    valid = false;
                }
            }
            catch (NumberFormatException e)
            {
                message = "Error parsing clue int.";
                valid = false;
            }
        }

        if (!valid)
            reportResultError(message, result);
        return valid;
    }

    private void reportResultError(String message, String result)
    {
        // Logs the puzzle ID, the reason and the raw server body under one event name.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pid", parent.getPuzzleID());
        params.put("message", message);
        params.put("result", result);
        App.logEvent("ServerHintException", params);
    }

    private void dumbHint(boolean showServerFailMessage)
    {
        if (showServerFailMessage)
            parent.showMessage("Error contacting hint server. Random hint given. (Is your internet on?)");
        dumbHint();
    }

    private void dumbHint()
    {
        // Picks random indexes until one lands on a clear cell, then marks it with its true value:
        // selectCell for a true cell, so its block row and column are crossed out too, or a
        // one-record X otherwise. Both push undo entries; the grid then zooms out until the cell
        // is visible and highlights it like any hint.
        Random r = new Random();
        int index;
        do {
            index = r.nextInt(cells.length);
        } while (cells[index].isNotClear());

        // fill the random cell with its correct value
        if (parent.getPuzzle().cellInTrueList(cells[index].identifier))
            selectCell(index);
        else {
            addUndoRecord(index);
            cells[index].setX();
        }

        // zoom to random cell for an easier find
        while (!getCurrentDrawingRect().contains(cells[index].loc))
            doPanAndZoom(panX, panY, zoom - 0.1f);

        prepareHintForDrawing(index);
    }

    // number of cells in the grid row that contains index
    private int lineLength(int index)
    {
        // Lines in block row k hold (CAT-1-k)*OPT cells. stopper is the running end index of each
        // block row, each adding the next block row's cell count, which is OPT*OPT smaller every
        // time; CAT=4 and OPT=5 give ends 75, 125 and 150, so index 80 returns 10. Past the last
        // end, add turns negative, stopper eventually drops below 0 and 0 is returned.
        int OPT = parent.getPuzzle().optionCount();

        int add = (parent.getPuzzle().categoryCount() - 1) * OPT * OPT;

        for (int stopper = (parent.getPuzzle().categoryCount() - 1) * OPT * OPT;
                stopper >= 0; stopper += add)
        {
            if (index < stopper)
                return add / OPT;

            add -= OPT*OPT;
        }

        return 0;
    }

    // target cell is upper left corner of PuzzleCells array block
    private PuzzleCell[][] retrieveBlock(int catX, int catY)
    {
        // Finds the top-left cell of block catX in block row catY by skipping catY block rows, OPT
        // lines of the current length each, and then catX block widths along the line.
        int index = 0;
        int OPT = parent.getPuzzle().optionCount();

        for (int i = 0; i < catY; i++)
            index += lineLength(index) * OPT;
        index += OPT * catX;

        return retrieveBlockByCellIndex(index);
    }

    private PuzzleCell[][] retrieveBlockByCellIndex(int index)
    {
        // Builds result[column][row] from the OPT-wide segment starting at index on each of OPT
        // consecutive lines; index must be a block's top-left cell.
        int i, j;
        int OPT = parent.getPuzzle().optionCount();

        PuzzleCell[][] result = new PuzzleCell[OPT][OPT];
        for (i = 0; i < result.length; i++) {
            for (j = 0; j < result.length; j++)
                result[j][i] = cells[index + j];
            index += lineLength(index);
        }
        return result;
    }

    /**
     * Highlights the hinted cell, zooms out only while zoomed in and the cell is off screen, and
     * stores its column, row and index as the current selection without highlighting those lines,
     * so a tap on either label acts as a deselection and a tap on the cell, if it holds an O,
     * reverses the top undo entry. Once the top block row is complete the continue message is
     * shown.
     */
    private void prepareHintForDrawing(int cellIndex)
    {
        // highlight the location of the hint
        highlights.add(cells[cellIndex].loc);

        // zoom out a bit if necessary
        while (zoom > 1f && !getCurrentDrawingRect().contains(cells[cellIndex].loc))
            doPanAndZoom(panX, panY, zoom - 0.1f);

        // select this location as if the player did it
        // get cell coordinates (vertical and horizontal)
        columnSelected = xFromCellNum(cellIndex);
        rowSelected = yFromCellNum(cellIndex);
        lastCellSelected = cellIndex;

        // show continue message if puzzle is complete
        if (isPuzzleComplete())
            parent.showMessage(AppCore.i18nf("Continue"));
    }

    /**
     * Resets to zoom 1 so both arrows fit, then draws arrows from the centres of the two source
     * cells to the hinted cell and bold-highlights the sources, all in unzoomed coordinates like
     * the cell rects.
     */
    private void prepareArrowForDrawing(int source1, int source2, int dest)
    {
        // reset the zoom so the arrows can be seen
        doPanAndZoom(panX, panY, 1f);
        arrows[0] = makeArrowPath(cells[source1].loc.x + cellSize / 2,
                cells[source1].loc.y + cellSize / 2,
                cells[dest].loc.x + cellSize / 2,
                cells[dest].loc.y + cellSize / 2);
        arrows[1] = makeArrowPath(cells[source2].loc.x + cellSize / 2,
                cells[source2].loc.y + cellSize / 2,
                cells[dest].loc.x + cellSize / 2,
                cells[dest].loc.y + cellSize / 2);

        // bold highlight the origin cells
        altHighlights.add(cells[source1].loc);
        altHighlights.add(cells[source2].loc);

        parent.showMessage(AppCore.i18nf("CellsHint"));
    }

    private ArrowPath makeArrowPath(float startX, float startY, float endX, float endY)
    {
        // Builds an arrow lying along +x from the start, with a rotation draw applies about the
        // start point; paths shorter than two cells return null and theta is the negated angle in
        // degrees. With cellSize 20, start (0,0) and end (0,100): distance 100, theta -90, tail at
        // x 10, y -3.4, 50 by 6.6, head at x 60, y -10, 20 by 20, so the head meets the tail and
        // ends one cell short of the end point.
        ArrowPath result;

        float diffX = endX - startX;
        float diffY = endY - startY;
        float distance = (float)Math.sqrt(diffX*diffX + diffY*diffY);
        if (distance < cellSize*2) // don't draw if it'll look sloppy
            return null;

        // adjust for angle
        double radian = Math.atan2(diffY, diffX);
        float theta = (float)((radian * -180) / Math.PI);

        // generate the two rects
        result = new ArrowPath();
        result.tailX = startX + cellSize*0.5f;
        result.tailY = startY - cellSize * 0.17f;
        result.tailWidth = distance - (2.5f * cellSize);
        result.tailHeight = cellSize*0.33f;
        result.headX = startX + distance - (2 * cellSize);;
        result.headY = startY - cellSize/2;
        result.headWidth = cellSize;
        result.headHeight = cellSize;
        result.rotation = theta;

        return result;
    }

    /**
     * Tail and head rectangles in unzoomed coordinates before rotation, plus the rotation in
     * degrees applied by draw.
     */
    private class ArrowPath
    {
        float
                tailX,
                tailY,
                tailWidth,
                tailHeight,
                headX,
                headY,
                headWidth,
                headHeight,
                rotation;
    }

    /**
     * Clears every mark and the undo stack, hides undo if it was shown, and drops hints and
     * selections.
     */
    void clearGrid() {
        for (PuzzleCell cell : cells)
            cell.clear();
        undoList.clear();
        adjustUndoButton();
        clearMessagesAndHighlights();
        clearRowAndColumnSelections();
    }

    /**
     * Fills every cell from the puzzle's true list, O where listed and X elsewhere, saving the
     * previous board as one undo entry so it can be undone.
     */
    void solve() {
        Puzzle puzzle = parent.getPuzzle();

        clearMessagesAndHighlights();
        clearRowAndColumnSelections();

        UndoRecord[] undoRecs = new UndoRecord[cells.length];
        for (int i = 0; i < cells.length; i++)
        {
            undoRecs[i] = new UndoRecord(i, cells[i].state);
            if (puzzle.cellInTrueList(cells[i].identifier))
                cells[i].setO();
            else
                cells[i].setX();
        }
        undoList.add(undoRecs);
    }

    /**
     * Applies a new pan centre and zoom, clamping the horizontal offset w/2*zoom - panX into
     * 0..w*zoom - w so the view stays on the content; with w 400 at zoom 1.5 the offset is kept
     * within 0..200, meaning panX within 100..300. The vertical offset is clamped at 0 and
     * adjusted at its far end in the same way. Text is refreshed since positions and sizes change;
     * unchanged values do nothing.
     */
    private void doPanAndZoom(float panX, float panY, float zoom)
    {
        if (panX != this.panX || panY != this.panY || zoom != this.zoom)
        {
            Rect srcDraw = new Rect();
            srcDraw.x = -(panX - (getWidth()/2 * zoom));
            srcDraw.y = -(panY - (getHeight()/2 * zoom));
            srcDraw.width = getWidth();
            srcDraw.height = getHeight();

            if (srcDraw.x < 0)
                panX = getWidth()/2 * zoom;
            if (srcDraw.right() > getWidth() * zoom)
                panX += srcDraw.right() - (getWidth() * zoom);

            if (srcDraw.y < 0)
                panY = getHeight()/2 * zoom;
            if (srcDraw.bottom() > getHeight() * zoom)
                panY += srcDraw.bottom() - (getWidth() * zoom);

            this.panX = panX;
            this.panY = panY;
            this.zoom = zoom;

            refreshText();
        }
    }

    /**
     * At zoom 2 with an offset of 100 on a 400-wide widget this covers x 50 to 250; zoom-out loops
     * call it until a cell rect fits, and at zoom 1 with the offset clamped to 0 it spans the
     * whole widget.
     */
    private Rect getCurrentDrawingRect()
    {
        Rect result = new Rect();
        // The visible area in unscaled layout coordinates, checked against cell rects before
        // zooming out.
        result.x = Math.abs(panX - getWidth()/2 * zoom) / zoom;
        result.y = Math.abs(panY - getHeight()/2 * zoom) / zoom;
        result.width = getWidth() / zoom;
        result.height = getHeight() / zoom;
        return result;
    }

    /**
     * Queues vertical text into the cache for the active text size, creating that cache from the
     * active font on first use; positions become stage coordinates measured up from the widget's
     * bottom and are rounded to whole pixels. Nothing is queued while textSetup is set, so the
     * caches keep what earlier frames added until refreshText clears them.
     */
    private void drawTextVertical(String text, float x, float y)
    {
        if (!textSetup)
        {
            x += this.getX();
            y = this.getY() + getHeight() - y;
            x = (int)x;
            y = (int)y;

            if (verticalMap.containsKey(activeTextSize))
            {
                VerticalBitmapFontCache cache = verticalMap.get(activeTextSize);
                cache.setColor(activeColor);
                cache.addText(text, x, y);
            }
            else
            {
                BitmapFont font = getActiveFont();
                VerticalBitmapFontCache cache = new VerticalBitmapFontCache(font, false);
                cache.setColor(activeColor);
                cache.addText(text, x, y);
                verticalMap.put(activeTextSize, cache);
            }
        }
    }

    @Override
    protected void beforeDraw(Batch canvas) {
        // If any vertical cache's font reports that it does not own its texture, all cached text
        // is refreshed so the caches are rebuilt on this frame.
        super.beforeDraw(canvas);
        if (textSetup)
        {
            VerticalBitmapFontCache[]caches = verticalMap.values()
                    .toArray(new VerticalBitmapFontCache[0]);
            for (int i = 0; i < caches.length; i++)
                if (!caches[i].getFont().ownsTexture()) {
                    refreshText();
                    return;
                }
        }
    }

    @Override
    protected void afterDraw()
    {
        // The vertical label caches are drawn before the base class finishes, while the scissor
        // rectangle pushed in draw is still active.
        VerticalBitmapFontCache[]caches = verticalMap.values().toArray(new VerticalBitmapFontCache[0]);
        for (int i = 0; i < caches.length; i++)
            caches[i].draw(activeCanvas);
        super.afterDraw();
    }

    @Override
    public void refreshText() {
        // Clearing the map makes drawTextVertical rebuild the vertical label caches at the current
        // sizes and position.
        super.refreshText();
        verticalMap.clear();
    }
}
