package com.ellaria.richtext;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;

/**
 * The model data in the form of wysiwyg styled blocks.
 *
 * RichTextParser to generate from text, RichTextArea to construct UI.
 */
public class RichTextData {
    /**
     * Blocks are kept in text order, one per input line.
     */
    private final Array<RichTextBlock> blocks = new Array<>();

    public void addBlock(RichTextBlock block) {
        blocks.add(block);
    }

    public Array<RichTextBlock> getBlocks() {
        return blocks;
    }

    /**
     * This is the integer mean of the block means, not of all spans. A block with spans but no
     * text, such as an image line, counts as 0, so a block averaging 20 plus one image line gives
     * 10. It returns 0 when no block has spans.
     */
    public int avgTextSize() {
        int s = 0;
        int n = 0;
        for (RichTextBlock block : blocks) {
            if (block.spanCount() > 0) {
                s += block.avgTextSize();
                n++;
            }
        }
        return n == 0 ? 0 : s/n;
    }

    @Override
    public String toString() {
        String s = "-RichTextData\n";
        s = s + blocks.toString("\n--------------------------------------------------\n");
        return s;
    }

    /**
     * Represents one input line. align uses the parser constants, wrapIndent is in characters, and
     * margin is a percentage of screen width on each side.
     */
    public static class RichTextBlock {
        public int align;
        public int wrapIndent;
        public float margin;

        private Array<Span> spans; // lazy creation

        /**
         * Never returns null; an empty list is created on first use.
         */
        public Array<Span> getSpans() {
            if (spans == null) spans = new Array<Span>();
            return spans;
        }

        public void addSpan(Span span) {
            getSpans().add(span);
        }

        public int spanCount() {
            return spans == null ? 0 : spans.size;
        }

        /**
         * Only TextSpan sizes count, links and runs included. Returns 0 when there are no text
         * spans.
         */
        public int avgTextSize() {
            if (spans == null) return 0;
            int s = 0;
            int n = 0;
            for (Span span : spans) {
                if (span instanceof TextSpan) {
                    s += ((TextSpan)span).size;
                    n++;
                }
            }
            return n == 0 ? 0 : s/n;
        }

        @Override
        public String toString() {
            String s = "--RichTextBlock";
            s = s + "\nalign: " + align;
            s = s + "\nindent: " + wrapIndent;
            s = s + "\nmargin: " + margin;
            s = s + (spans == null ? "\nno spans." : "\n\n" + spans.toString("\n\n"));
            return s;
        }
    }

    /**
     * Chaque span est un contenu connu (image/texte)
     */
    public static abstract class Span {
        private com.badlogic.gdx.utils.StringBuilder text;
        // couleur au format rgba8888
        private int color = 0xFF;

        /**
         * Never returns null; an empty builder is created on first read.
         */
        public CharSequence getText() {
            ensureText(16);
            return text;
        }

        /**
         * The characters are copied, so the caller may reuse its buffer, as the parser does with
         * its line and value builders. The capacity matters only on first creation.
         */
        public void setText(CharSequence str) {
            ensureText(str.length());
            text.setLength(0);
            for (int i = 0, n = str.length(); i < n; i++) text.append((char)str.charAt(i));
        }

        private void ensureText(int size) {
            if (text == null) text = new com.badlogic.gdx.utils.StringBuilder(size);
        }

        public int getColor() {
            return color;
        }

        /**
         * <p>Convertit la couleur en format RGBA8888 et en conserve localement la valeur.</p>
         */
        public void setColor(Color color) {
            this.color = Color.rgba8888(color);
        }
    }

    /**
     * Les liens suite aux clics vont ouvrir des pages
     */
    public static class LinkSpan extends TextSpan {
        private com.badlogic.gdx.utils.StringBuilder path;

        /**
         * Color defaults to blue. The path is what a click opens or, for RunSpan, the command
         * passed to the adapter.
         */
        public LinkSpan() {
            setColor(Color.BLUE); // by default
        }

        public LinkSpan(CharSequence path, int size, int style) {
            setColor(Color.BLUE); // by default
            setPath(path);
            this.size = size;
            this.style = style;
        }

        /**
         * Never returns null; an empty builder is created on first read.
         */
        public CharSequence getPath() {
            ensurePath(REASONABLE_CHARSEQ_SIZE);
            return path;
        }

        /**
         * Copies the characters like setText, so the parser's shared value buffer can be reused
         * afterwards.
         */
        public void setPath(CharSequence str) {
            ensurePath(str.length());
            path.setLength(0);
            for (int i = 0, n = str.length(); i < n; i++) path.append((char)str.charAt(i));
        }

        private void ensurePath(int size) {
            if (path == null) path = new com.badlogic.gdx.utils.StringBuilder(size);
        }

        @Override
        public String toString() {
            String s = "---LinkSpan";
            s = s + super.toString();
            s = s + "\npath: " + getPath();
            return s;
        }
    }

    /**
     * The <RUN xxx> ... <ENDRUN> tags call the RichTextAdapter.run method on click.
     */
    public static class RunSpan extends LinkSpan {
        /**
         * Every instanceof LinkSpan test also matches runs, so run checks must come first.
         */
        public RunSpan(CharSequence path, int size, int style) {
            super(path, size, style);
        }

        @Override
        public String toString() {
            String s = "---RunSpan";
            s = s + super.toString();
            return s;
        }
    }

    /**
     * <p>Le texte lui-même plus les formats associés.</p>
     * <p>Chaque texte peut être une police avec un style et une taille associée
     * en conservant la position indépendante du zooming.</p>
     *
     * Always a part of a text block.
     */
    public static class TextSpan extends Span {
        /**
         * Entier associée à une police taille/style..
         */
        public int size;
        /**
         * Gras ou pas gras.
         */
        public int style;

        /**
         * size and style default to 0, and style 0 is RichTextParser.BOLD.
         */
        public TextSpan() {};

        public TextSpan(int size, int style) {
            this.size = size;
            this.style = style;
        }

        @Override
        public String toString() {
            String s = "---TextSpan";
            s = s + "\nsize: " + size;
            s = s + "\nstyle: " + style;
            s = s + "\ncolor: " + getColor();
            s = s + "\ntext: " + getText();
            return s;
        }
    }

    /**
     * <p>Contient les balises à l'image + les dimensions de l'image.</p>
     * <p>Le nom de l'image se trouve dans la propriété text</p>
     *
     * Always a part of a text block.
     */
    public static class ImageSpan extends Span {
        /**
         * La hauteur de l'image en pourcentage (si présente)
         */
        public int h;
        /**
         * Width in percent, like h. The parser keeps only the last of W and H given and sets the
         * other to 0.
         */
        public int w;

        @Override
        public String toString() {
            String s = "---ImageSpan";
            s = s + "\ntext: " + getText();
            s = s + "\ncolor: " + getColor();
            s = s + "\nw: " + w;
            s = s + "\nh: " + h;
            return s;
        }
    }

    private static final int REASONABLE_CHARSEQ_SIZE = 16;
}
