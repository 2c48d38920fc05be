package com.ellaria.richtext;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.CharArray;

/**
 * Turns tagged text into RichTextData, one block per line. Size, style, alignment, margin and wrap
 * indent carry over to following lines until changed, and parse resets them. Parse state lives in
 * fields, so calls on one instance must not overlap.
 */
public class RichTextParser {
    /**
     * These are the numbers written in STYLE and ALIGN tags, so a style value of 0 means bold.
     */
    public static final int BOLD = 0;
    public static final int LIGHT = 1;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int CENTER = 2;
    
    // these static so few compare attributes performance
    private static final com.badlogic.gdx.utils.StringBuilder STYLE = const_sb("STYLE");
    private static final com.badlogic.gdx.utils.StringBuilder SIZE = const_sb("SIZE");
    private static final com.badlogic.gdx.utils.StringBuilder ALIGN = const_sb("ALIGN");
    private static final com.badlogic.gdx.utils.StringBuilder WRAPINDENT = const_sb("WRAPINDENT");
    private static final com.badlogic.gdx.utils.StringBuilder MARGIN = const_sb("MARGIN");
    private static final com.badlogic.gdx.utils.StringBuilder LINK = const_sb("LINK");
    private static final com.badlogic.gdx.utils.StringBuilder ENDLINK = const_sb("ENDLINK");
    private static final com.badlogic.gdx.utils.StringBuilder IMAGE = const_sb("IMAGE");
    private static final com.badlogic.gdx.utils.StringBuilder RUN = const_sb("RUN");
    private static final com.badlogic.gdx.utils.StringBuilder ENDRUN = const_sb("ENDRUN");

    private final RichTextAdapter adapter;
    // update par les méthodes locales append
    private final com.badlogic.gdx.utils.StringBuilder sbLine;
    private final com.badlogic.gdx.utils.StringBuilder sbTag;
    private final com.badlogic.gdx.utils.StringBuilder sbVal;

    // valeur courante (par défaut si elles ne sont pas affectées, bien sûr)
    private int currentStyle;
    private int currentSize;
    private int currentAlign;
    private int currentWrapIndent;
    private float currentMargin;

    // cache
    RichTextData data; // whole data
    RichTextData.RichTextBlock block; // current block line

    /**
     * Current generation span, must be initialized at null.
     *
     * Correspond au tag. null if no more current span.
     */
    RichTextData.Span span;

    public RichTextParser(RichTextAdapter adapter) {
        this.adapter = adapter;
        sbLine = new com.badlogic.gdx.utils.StringBuilder(64);
        sbTag = new com.badlogic.gdx.utils.StringBuilder();
        sbVal = new com.badlogic.gdx.utils.StringBuilder();
    }

    /**
     * Analyse le texte avec les tags et construit les blocs de données.
     */
     public RichTextData parse(String rawText) {
        data = new RichTextData();
        setDefaultParseAttributes();

        /**
        * ligne courante dans le texte brute
        */
        CharArray charArray;
        int start; // start at the beginning of text
        // split par ligne non stocke
        final int length = rawText.length();
        start = 0; // caractere courant dans le texte brut
        charArray = new CharArray();
        do {
            // Lines are split on '\n' and each '\r' is dropped. Empty input still yields one empty
            // block, a final '\n' adds none, and "\n\n" in the middle gives an empty block.
            int ns = rawText.indexOf('\n', start);
            int end = (ns == -1 ? length : ns);
            if (start <= end) {
                charArray.clear();
                // skip carriage return, can be handled as a sole symbol
                for (int i = start; i < end; i++)
                    if (rawText.charAt(i) != '\r')
                        charArray.add(rawText.charAt(i));
                parseLine(charArray);
            }
            start = end + 1;
        } while (start < length);

        return data;
     }

    /**
     * Text collects in sbLine and is stored into the current span when a tag switches spans or the
     * line ends. The block takes the attributes current at the end of the line, so an ALIGN tag
     * anywhere applies to the whole line.
     */
    private void parseLine(CharArray rawText) {
        block = new RichTextData.RichTextBlock();
        sbLine.setLength(0);
        for (int i = 0; i < rawText.size; i++) {
            // process open tag
            if (rawText.get(i) == '<') {
                // A '<' with no closing '>' on the line is dropped, and the rest is read as text.
                int end = i + 1; // end (closing tag)
                while (end < rawText.size && rawText.get(end) != '>') end++;

                // check if closed
                if (end < rawText.size) {
                    // herit of previous span if its text, otherwise create our own
                    final boolean isTextSpan = (span != null && span.getClass() == RichTextData.TextSpan.class);
                    // only create a new text span if needed. anyway in case a growing-enough text line has been collected
                    RichTextData.Span newSpan = parseTag(rawText, i, end, !isTextSpan || sbLine.length > 0);
                    // Tags that return the current span, such as ALIGN, leave text collecting into
                    // it.
                    if (newSpan != span) {
                        // set the current sbLine to current text span
                        if (sbLine.length > 0 && span instanceof RichTextData.TextSpan) {
                            span.setText(sbLine);
                            sbLine.setLength(0);
                        }
                        newSpan(newSpan);
                    }
                    i = end;
                }
            } else {
                // Text at line start, after a closing tag or after an image opens a TextSpan with
                // the current size and style.
                if (!(span instanceof RichTextData.TextSpan))
                    newSpan(new RichTextData.TextSpan(currentSize, currentStyle));
                // ne pas oublier qu'on inclut aussi les espaces dans le buffer
                sbLine.append(rawText.get(i));
            }
        }

        // end of text.
        if (sbLine.length > 0 && span != null) {
            span.setText(sbLine);
            sbLine.setLength(0);
        }

        // utiliser le dernier style genere
        block.align = currentAlign;
        block.margin = currentMargin;
        block.wrapIndent = currentWrapIndent;

        data.addBlock(block);
        block = null;
        // span is cleared so the next line starts a new span, while size and style still carry
        // over.
        span = null;
    }

    /**
     * @param open index of the opening '<' in rawText
     * @param close index of the closing '>' in rawText
     * @return a span object
     */
    private RichTextData.Span parseTag(CharArray rawText, int open, int close,
                                 boolean flushTextSpan) {
        // This local stays null, so ENDLINK and ENDRUN return null, which ends the link or run.
        RichTextData.Span span = null;
        sbTag.setLength(0);
        int i = open + 1;
        while (i < rawText.size) {
            char c = rawText.get(i);
            // Tags with an argument are recognised at the first space, and tags without one at
            // '>'.
            if (c == ' ') {
                if (sbTag.equals(STYLE)) { // NB sbTag is a CharSequence (stacks up)
                    currentStyle = getValue(rawText, i + 1);
                    adapter.ensureFontSize(currentStyle, currentSize);
                    // Only a plain TextSpan with no text yet is changed in place; otherwise a new
                    // span begins here.
                    if (flushTextSpan || !(this.span instanceof RichTextData.TextSpan)) {
                        return new RichTextData.TextSpan(currentSize, currentStyle);
                    } else {
                        ((RichTextData.TextSpan)this.span).style = currentStyle;
                        return this.span;
                    }
                } else if (sbTag.equals(SIZE)) {
                    currentSize = getValue(rawText, i + 1);
                    adapter.ensureFontSize(currentStyle, currentSize);
                    if (flushTextSpan || !(this.span instanceof RichTextData.TextSpan)) {
                        return new RichTextData.TextSpan(currentSize, currentStyle);
                    } else {
                        ((RichTextData.TextSpan)this.span).size = currentSize;
                        return this.span;
                    }
                } else if (sbTag.equals(ALIGN)) {
                    currentAlign = getValue(rawText, i + 1);
                    return this.span;
                } else if (sbTag.equals(MARGIN)) {
                    currentMargin = getValue(rawText, i + 1);
                    return this.span;
                } else if (sbTag.equals(LINK)) {
                    return new RichTextData.LinkSpan(getChars(rawText, i + 1), currentSize, currentStyle);
                } else if (sbTag.equals(IMAGE)) {
                    return newImageSpan(rawText, i + 1);
                } else if (sbTag.equals(RUN)) {
                    return new RichTextData.RunSpan(getChars(rawText, i + 1), currentSize, currentStyle);
                }
            } else if (c == '>') {
                if (sbTag.equals(WRAPINDENT)) {
                    // The indent is the index of '<' in the line after '\r' removal, earlier tags
                    // included, so "1. " before the tag gives 3 space widths.
                    currentWrapIndent = open; // position en dur pour l'instant
                    return this.span;
                } else if (sbTag.equals(ENDLINK) || sbTag.equals(ENDRUN)) {
                    return span;
                }
            } else {
                sbTag.append(c);
            }
            i++;
        }

        return this.span;
    }

    /**
     * After the image name, each space followed by W or H skips one more character and reads a
     * number: " Wx50" sets w to 50. Only the last W or H given counts.
     */
    private RichTextData.ImageSpan newImageSpan(CharArray rawText, int start) {
        RichTextData.ImageSpan imageSpan = new RichTextData.ImageSpan();
        imageSpan.setText(getChars(rawText, start));
        for (int i = start + 1; i < rawText.size; i++) {
            char c = rawText.get(i);

            if (c == '>') {
                break;
            } else if (c == ' ') {
                // There must be room after the space for the letter, one skipped character and at
                // least one digit.
                if (i + 3 < rawText.size) {
                    i++;
                    c = rawText.get(i);

                    if (c == 'W') {
                        i += 2;
                        imageSpan.w = getValue(rawText, i);
                        imageSpan.h = 0;
                    } else if (c == 'H') {
                        i += 2;
                        imageSpan.h = getValue(rawText, i);
                        imageSpan.w = 0;
                    }
                }
            }
        }
        return imageSpan;
    }

    /**
     * A malformed number is logged and read as 0.
     */
    private int getValue(CharArray rawText, int start) {
        CharSequence val = getChars(rawText, start);
        int n = 0;
        try {
            n = Integer.parseInt(val.toString());
        } catch (NumberFormatException e) {
            Gdx.app.error("Error parsing value at", rawText.toString());
        }
        return n;
    }

    /**
     * Returns the shared sbVal, which the next call overwrites. Callers copy it (setText, setPath)
     * or parse it before reading another value.
     */
    private CharSequence getChars(CharArray rawText, int start) {
        sbVal.setLength(0);
        for (int i = start; i < rawText.size; i++) {
            char c = rawText.get(i);
            if (c == '>' || c == ' ') {
                return sbVal;
            } else {
                sbVal.append(rawText.get(i));
            }
        }
        return sbVal;
    }

    /**
     * The same span is never added twice, and null clears the current span without adding
     * anything.
     */
    private void newSpan(RichTextData.Span span) {
        if (this.span == span) return;

        this.span = span;
        if (this.span != null) block.addSpan(span);
    }

    private void setDefaultParseAttributes() {
        currentStyle = LIGHT;
        currentSize = 20;
        currentAlign = CENTER;
        currentWrapIndent = 0;
        // Margin 3 is 3% of screen width on each side.
        currentMargin = 3;
    }

    private static com.badlogic.gdx.utils.StringBuilder const_sb(String s) {
        com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder(s.length());
        sb.append(s);
        return sb;
    }
}
