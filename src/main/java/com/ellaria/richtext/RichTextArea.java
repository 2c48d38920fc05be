/*
 * Builds a scene2d table from tagged text. The parser turns the raw string into blocks of spans.
 * dataToUi then adds one table row per block: either a single fitted image, or a wrapping row of
 * word labels, images and space actors. Each span's actors are kept in spanActorMap, so setStyle
 * and zoom can later restyle and recolor the same labels without rebuilding. Label styles are
 * cached per size, style and zoom key, and click listeners are cached per path.
 */
package com.ellaria.richtext;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ArrayMap;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Pools;
import com.badlogic.gdx.utils.Scaling;

public class RichTextArea extends Table {
    /**
     * Colors that, when set, override a span's own color for plain text, links and run spans. A
     * null field falls back to the span color.
     */
    public static class RichTextStyle extends Object {
        public Color fontColor;
        public Color linkColor;
        public Color runColor;
    }

    // values used for temporary concatenation tasks
    private final com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder(32);
    /**
     * Width and height of a space glyph at the document's average text size. They are set in
     * dataToUi before any row is built and used by SpaceActor and wrap indents.
     */
    private float charHeight;
    private float charWidth;

    private final ObjectMap<CharSequence, ClickListener> linkListeners = new ObjectMap<>(8);
    private final ObjectMap<CharSequence, ClickListener> runListeners = new ObjectMap<>(8);
    private final IntMap<Label.LabelStyle> labelStyles = new IntMap<>();
    /**
     * Extremes of the text sizes seen per style while building rows, passed to the adapter in
     * zoom. A style with no text keeps its MAX_VALUE or MIN_VALUE start.
     */
    private int smallestLightSize = Integer.MAX_VALUE;
    private int smallestBoldSize = Integer.MAX_VALUE;

    private int biggestLightSize = Integer.MIN_VALUE;
    private int biggestBoldSize = Integer.MIN_VALUE;

    private final RichTextAdapter adapter;
    private final RichTextData data;
    
    private RichTextStyle style;
    /**
     * Keys are spans and values are the actors built for each one. Image-only blocks are never put
     * here, so zoom and setStyle never touch them.
     */
    private final ArrayMap<RichTextData.Span, Array<Actor>> spanActorMap;

    

    /**
     * Zoom steps relative to the base fonts. It starts at 0 and is part of every label style key.
     */
    private int zoom;

    public RichTextArea(String rawText, RichTextAdapter adapter, RichTextStyle style) {
        data = new RichTextParser(adapter).parse(rawText);
        this.adapter = adapter;

        this.style = style;
        
        // spanActorMap size to "about" the number of characters
        spanActorMap = new ArrayMap<>(false, (int)(rawText.length()*0.75f));
        dataToUi();
    }

    // CONSTRUCTION
    private void dataToUi() {
        // Metrics must be measured first because the wrap indents of the rows below are multiples
        // of charWidth.
        BitmapFont font = adapter.getFont(data.avgTextSize(), 0, 0);
        BitmapFont.TextBounds bounds = font.getBounds(" ");
        charWidth = bounds.width;
        charHeight = bounds.height - 2 * font.getDescent();

        for (RichTextData.RichTextBlock block : data.getBlocks()) {
            // The margin is a percentage of screen width: a margin of 3 on an 800 px wide screen
            // gives 24 px on each side.
            float margin = block.margin * 0.01f * Gdx.graphics.getWidth();
            // if the only span is an image span, add a whole generic row
            Array<RichTextData.Span> spans = block.getSpans();
            if (spans.size == 1 && (spans.first() instanceof RichTextData.ImageSpan)) {
                RichTextData.ImageSpan span = (RichTextData.ImageSpan)spans.first();
                Image image = new Image(adapter.getDrawable(span.getText().toString())) {
                    @Override
                    public float getPrefHeight() {
                        // Before the cell has sized the image its height is 0, so the drawable's
                        // own preferred height is reported. Afterwards layout applies Scaling.fit
                        // and the fitted image height is returned, letting the row shrink to the
                        // scaled picture.
                        if (getHeight() == 0) return super.getPrefHeight();
                        layout();
                        return getImageHeight();
                    }
                };
                // ceci va fit completement dans l'espace qu'on lui donne
                image.setScaling(Scaling.fit);
                // w and h are percentages turned into fill fractions, so W 50 gives 0.5. The
                // parser zeroes whichever dimension was not given.
                add(image)
                    .fill(span.w/100f, span.h/100f)
                    .padLeft(margin).padRight(margin)
                    .align(block.align)
                    .row();
            } else {
                // flow container
                WrappingRow row = new WrappingRow();
                row.align(gdxAlign(block.align));
                row.padLeft(margin).padRight(margin);
                // wrapIndent counts characters, so an indent of 4 with a charWidth of 8 gives 32
                // px.
                row.setWrapIndent(charWidth * block.wrapIndent);

                buildRow(block, row);
                // add to main table
                add(row).expandX().fillX()
                        .row();
            }
        }
    }

    private void buildRow(RichTextData.RichTextBlock block, WrappingRow row) {
        // An empty block, such as a blank line, gets a single space actor so the row still has a
        // height.
        if (block.spanCount() == 0) {
            row.addActor(new SpaceActor());
        }
        for (RichTextData.Span span : block.getSpans()) {
            Array<Actor> actors = new Array<>(4);
            if (span instanceof RichTextData.TextSpan) {
                int size = ((RichTextData.TextSpan) span).size;
                int style = ((RichTextData.TextSpan) span).style;
                // Only BOLD and LIGHT sizes are tracked. Other style values still get labels but
                // never affect the zoom limits.
                if (style == RichTextParser.BOLD) {
                    if (size < smallestBoldSize) smallestBoldSize = size;
                    if (size > biggestBoldSize) biggestBoldSize = size;
                } else if (style == RichTextParser.LIGHT) {
                    if (size < smallestLightSize) smallestLightSize = size;
                    if (size > biggestLightSize) biggestLightSize = size;
                }

                Label.LabelStyle labelStyle = getLabelStyle(size, style);
                CharSequence text = span.getText();
                // space character signals a word break
                sb.setLength(0);
                // Each space stays attached to the word before it: "ab cd" becomes labels "ab "
                // and "cd", which lets the row break between labels.
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    sb.append(c);
                    if (c == ' ') {
                        actors.add(newLabel((RichTextData.TextSpan)span, sb, labelStyle));
                        sb.setLength(0);
                    }
                }

                // an empty span still takes the room of a space
                if (sb.length == 0 && actors.size == 0) {
                    actors.add(new SpaceActor());
                } else {
                    actors.add(newLabel((RichTextData.TextSpan) span, sb, labelStyle));
                    sb.setLength(0);
                }
            } else if (span instanceof RichTextData.ImageSpan) {
                // handle as run, because it is wrappable (not the whole block as for top image)
                Image image = new Image(adapter.getDrawable(span.getText().toString()));
                actors.add(image);
            }
            for (Actor actor : actors) row.addActor(actor);

            // Each span maps to its own fresh list; an image span's list holds only its Image.
            spanActorMap.put(span, actors);
        }
    }

    private LightLabel newLabel(RichTextData.TextSpan span, CharSequence text, Label.LabelStyle style) {
        LightLabel label = new LightLabel(text, style);
        label.setStyle(style);

        setLabelColor(span, label);

        // RUN COMMANDS
        if (span instanceof RichTextData.RunSpan) {
            // RunSpan is tested first because it extends LinkSpan and would otherwise match the
            // link branch. The cast to LinkSpan only reaches getPath.
            label.addListener(runListener(((RichTextData.LinkSpan)span).getPath()));
            label.setUnderline(true);
            // LINKS
        } else if (span instanceof RichTextData.LinkSpan) {
            label.addListener(linkListener(((RichTextData.LinkSpan)span).getPath()));
            label.setUnderline(true);
        } else {
            label.setUnderline(false);
        }
        return label;
    }

    private ClickListener linkListener(CharSequence path) {
        final String pathText = path.toString();
        // Listeners are cached by path string, so every word label of a link, and repeated links
        // to the same path, share one listener.
        if (!linkListeners.containsKey(pathText))
            linkListeners.put(pathText, new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    Gdx.net.openURI(pathText);
                }
            });
        return linkListeners.get(pathText);
    }

    private ClickListener runListener(CharSequence path) {
        final String pathText = path.toString();
        if (!runListeners.containsKey(pathText))
            runListeners.put(pathText, new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // The path from the RUN tag goes to the adapter instead of being opened as a
                    // URI.
                    adapter.run(pathText);
                }
            });
        return runListeners.get(pathText);
    }

    private int gdxAlign(int align) {
        switch (align) {
            case RichTextParser.CENTER: return com.badlogic.gdx.scenes.scene2d.utils.Align.center;
            case RichTextParser.RIGHT: return com.badlogic.gdx.scenes.scene2d.utils.Align.right;
            // Any value other than CENTER or RIGHT, including LEFT, maps to left alignment.
            default: return com.badlogic.gdx.scenes.scene2d.utils.Align.left;
        }
    }

    private Label.LabelStyle getLabelStyle(int size, int style) {
        // Styles are looked up by packed key. zoom clears this map, so fonts are fetched again at
        // the new zoom level.
        int key = h4000(size, style, zoom);
        Label.LabelStyle ls;
        if (labelStyles.containsKey(key)) {
            ls = labelStyles.get(key);
        } else {
            ls = new Label.LabelStyle();
            ls.font = adapter.getFont(size, style, zoom);
            labelStyles.put(key, ls);
        }
        return ls;
    }

    private void setLabelColor(RichTextData.TextSpan span, LightLabel label) {
        Color color = null;
        if (style != null) {
            if (span instanceof RichTextData.RunSpan) color = style.runColor;
            else if (span instanceof RichTextData.LinkSpan) color = style.linkColor;
            else color = style.fontColor;
        }
        if (color == null) {
            // With no override color, the span's rgba8888 int is unpacked into the label color,
            // for example a LinkSpan's default blue.
            label.getColor().set(span.getColor());
        } else {
            label.setColor(color);
        }
    }

    /**
     * Replacing the style only recolors existing labels; fonts and layout stay as they are.
     */
    public void setStyle(RichTextStyle style) {
        this.style = style;
        // handle default fontColor
        for (ObjectMap.Entry<RichTextData.Span, Array<Actor>> entry : spanActorMap.entries()) {
            if (entry.key instanceof RichTextData.TextSpan) {
                RichTextData.TextSpan key = (RichTextData.TextSpan)entry.key;
                for (Actor actor : entry.value) {
                    if (actor instanceof LightLabel) {
                        LightLabel label = (LightLabel)actor;
                        setLabelColor(key, label);
                    }
                }
            }
        }
    }
    
    public int getZoom() {
        return zoom;
    }

    /**
     * Change le facteur de zoom de la quantité donnée (négative pour réduire, positive pour agrandir)
     * si l'adapter dispose de polices plus petites ou plus grandes, puis publie l'événement.
     */
    public void zoom(int amount) {
         // Zoom moves only if, in the requested direction, the adapter has fonts beyond the
         // current extremes for at least one of the two styles. An amount of 0 never passes either
         // test.
         if ((amount < 0 && (adapter.hasSmallerFonts(smallestLightSize, RichTextParser.LIGHT, zoom)
                 || adapter.hasSmallerFonts(smallestBoldSize, RichTextParser.BOLD, zoom)))
                || (amount > 0 && (adapter.hasBiggerFonts(biggestLightSize, RichTextParser.LIGHT, zoom)
                || adapter.hasBiggerFonts(biggestBoldSize, RichTextParser.BOLD, zoom)))) {

            zoom += amount;
    
            // publication evenement de modification de donnees
            ChangeListener.ChangeEvent event = Pools.obtain(ChangeListener.ChangeEvent.class);
            fire(event);
            Pools.free(event);
    
            // The cache is cleared so that getLabelStyle below builds styles at the new zoom
            // instead of returning the old ones.
            labelStyles.clear();
            for (ObjectMap.Entry<RichTextData.Span, Array<Actor>> entry : spanActorMap.entries()) {
                if (entry.key instanceof RichTextData.TextSpan) {
                    RichTextData.TextSpan key = (RichTextData.TextSpan)entry.key;
                    for (Actor actor : entry.value) {
                        if (actor instanceof LightLabel) {
                            LightLabel label = (LightLabel)actor;
                            // label style
                            label.setStyle(getLabelStyle(key.size, key.style));
                            // label color
                            setLabelColor(key, label);
                        }
                    }
                }
            }
    
            // rows
            for (Actor actor : getChildren()) {
                // Rows are invalidated one by one so their wrapping is recomputed with the new
                // label sizes, then the table itself is invalidated.
                if (actor instanceof WrappingRow) {
                    ((WrappingRow) actor).invalidateHierarchy();
                }
            }
    
            // whole table
           invalidateHierarchy();
        }
    }
    
    // key for the LabelStyle map: size in the upper bits, style in bits 12-19, zoom in the lower 12 bits
    private static int h4000(int size, int style, int zoom) {
        // Size 20, style LIGHT (1) and zoom 0 give 20<<20 = 20971520 plus 1<<12 = 4096, so the key
        // is 20975616. Style is kept to 8 bits and zoom to 12, so a zoom of -1 is stored as 4095.
        return ((size << 20)   & ~0xFFFFF) |
               ((style << 12)  & 0xFF000) |
               (zoom           & 0xFFF);
    }

    /**
     * Filler for empty spans and blocks. Its width and height are read live from the char metrics
     * rather than stored, so it always reports one space's size.
     */
    private class SpaceActor extends Actor {
        public float getWidth() {
            return charWidth;
        }

        public float getHeight() {
            return charHeight;
        }
    }
}
