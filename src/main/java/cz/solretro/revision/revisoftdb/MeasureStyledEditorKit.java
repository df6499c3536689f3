package cz.solretro.revision.revisoftdb;

import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Implementation own styled editor. Include methods to convert text and styled text with simple format:
 * <ul>
 *  <li>{NDU} mark normal, superscript (up), subscript (down)</li>
 *  <li>{B} mark bold text</li>
 *  <li>{I} mark italic text</li>
 * </ul>
 * Text can be in multiple lines. Text within line feed can have different format.
 */

public class MeasureStyledEditorKit extends StyledEditorKit {

    /**
     * Gets from string all simple format marks and returns string without marks.
     * 
     * @param text text string
     * @return text string without format marks
     */
    public static String getPlainString(String text) {
        // "{{" yields a literal '{'; any other '{' starts a mark that is dropped through the next
        // '}' or to the end of text. Example: "H{D}2{{x" gives "H2{x".
        StringBuilder builder = new StringBuilder();

        int len = text.length();
        for(int i = 0; i < len; i++) {
            char chr = text.charAt(i);
            if (chr == '{') {
                i++;
                for ( ; i < len; i++) {
                    char fmt = text.charAt(i);
                    if (fmt == '{') {
                        builder.append(chr);
                        break;
                    }
                    if (fmt == '}')
                        break;
                }
            }
            else
                builder.append(chr);
        }

        return builder.toString();
    }

    /**
     * Decodes the string and then fills collections positions and formats.
     *
     * @param text text to decode
     * @param builder clear string from marks
     * @param positions format start positions
     * @param attributes format attributes
     */
    private static void parseString(String text, StringBuilder builder, List<Integer> positions, List<String> attributes) {
        // The output collections are cleared first, so callers may reuse them across calls.
        builder.delete(0, builder.length());
        positions.clear();
        attributes.clear();

        int len = text.length();
        for (int i = 0; i < len; i++) {

            char chr = text.charAt(i);

            // if new format mark start
            if (chr == '{') {
                // check second bracket
                if (++i < len) {
                    chr = text.charAt(i);
                    if (chr != '{') {

                        // Mark text runs from the first character after '{' up to but not
                        // including '}'; an unterminated mark is discarded and adds no position.
                        int bgn = i;

                        // search format mark end
                        while (i < len) {
                            chr = text.charAt(i);
                            if (chr == '}') {
                                // positions[k] is where attribute k starts in the plain text, and
                                // positions[k+1] is where it ends; the trailing end entry makes
                                // positions one longer than attributes.
                                attributes.add(text.substring(bgn, i));
                                // position is index of clear string given by <code>builder</code>
                                positions.add(builder.length());
                                break;
                            }
                            else
                                i++;
                        }

                    }
                    else
                        builder.append(chr);
                }

            }
            else
                builder.append(chr);
        }

        // store end position
        positions.add(builder.length());
    }

    /**
     * Creates attributed string for input string, which has marks of simple format:
     * <ul>
     *  <li>{NDU} mark normal, superscript (up), subscript (down)</li>
     *  <li>{B} mark bold text</li>
     *  <li>{I} mark italic text</li>
     * </ul>
     *
     * @param text text string with marks of simple format
     * @return attributed string with following attributes:
     * <ul>
     *  <li>SUPERSCRIPT Attribute: with following values SUPERSCRIPT_SUB, SUPERSCRIPT_SUPER, integer 0</li>
     *  <li>WEIGHT Attribute: with values WEIGHT_REGULAR, WEIGHT_BOLD</li>
     *  <li>POSTURE Attribute: with following values: POSTURE_REGULAR, POSTURE_OBLIQUE</li>
     * </ul>
     */
    public static AttributedString getAttributedString(String text) {

        List<Integer> positions = new ArrayList<Integer>();
        List<String> attributes = new ArrayList<String>();
        StringBuilder builder = new StringBuilder();
        // Example: "a{U}b{B}c" gives plain "abc", positions [1,2,3] and attributes ["U","B"]; text
        // before the first mark keeps default attributes.
        parseString(text, builder, positions, attributes);

        AttributedString astr = new AttributedString(builder.toString());

        int cnt = attributes.size();
        for(int i = 0; i < cnt; i++) {
            int from = positions.get(i).intValue();
            // i + 1 is always valid because parseString appends the final end position.
            int to = positions.get(i + 1).intValue();
            String attr = attributes.get(i);
            // A mark at the end of the text, or followed straight by another mark, covers no
            // characters and sets nothing.
            if (from == to)
                continue;

            int len = attr.length();
            // Normal
            astr.addAttribute(TextAttribute.SUPERSCRIPT, Integer.valueOf(0), from, to);
            astr.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR, from, to);
            astr.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_REGULAR, from, to);

            for(int j = 0; j < len; j++) {
                switch (attr.charAt(j)) {
                    // Normal
                    case 'n', 'N' -> astr.addAttribute(TextAttribute.SUPERSCRIPT, Integer.valueOf(0), from, to);

                    // Down
                    case 'd', 'D' -> astr.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB, from, to);

                    // Up
                    case 'u', 'U' -> astr.addAttribute(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER, from, to);

                    // Bold
                    case 'b', 'B' -> astr.addAttribute(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD, from, to);

                    // Italic
                    case 'i', 'I' -> astr.addAttribute(TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE, from, to);
                }
            }

        }

        return astr;
    }

    /**
     * Returns text string with format marks of styled elements.
     *
     * @param builder text of element with marks of format
     * @param el styled element
     * @throws BadLocationException 
     */
    private void writeElement(StringBuilder builder, Element el) throws BadLocationException {
        // Only leaf elements carry text, so branches are walked depth first to emit the runs in
        // document order.
        if (!el.isLeaf()) {
            int len = el.getElementCount();
            for(int i = 0; i < len; i++)
                writeElement(builder, el.getElement(i));
        }
        else {

            // check start offset
            int start = el.getStartOffset();
            // The element at offset 0 gets a mark only when it has attributes of its own.
            if (start != 0 || el.getAttributes().getAttributeCount() > 0) {
                builder.append('{');
                char attr = 'N';
                AttributeSet set = el.getAttributes();
                // Subscript wins over superscript when both are set, so exactly one of N, D or U
                // is written.
                if (StyleConstants.isSubscript(set))
                    attr = 'D';
                else if (StyleConstants.isSuperscript(set))
                    attr = 'U';
                builder.append(attr);

                if (StyleConstants.isBold(set))
                    builder.append('B');
                if (StyleConstants.isItalic(set))
                    builder.append('I');
                builder.append('}');
            }

            int end = el.getEndOffset();
            String txt = el.getDocument().getText(start, end - start);
            int len = txt.length();
            for(int i = 0; i < len; i++) {
                char ch = txt.charAt(i);
                // Each literal '{' is doubled so that readers treat it as text rather than as the
                // start of a mark.
                if (ch == '{')
                    builder.append('{');
                builder.append(ch);
            }
        }
    }

    /**
     * Computes index of the string with format mark from index of the plain string.
     *
     * @param builder string with format mark
     * @param idx index to get
     * @return index of the string with format mark
     */
    private int convertIndex(StringBuilder builder, int idx) {
        
        // Walks past marks without counting them until idx plain characters are consumed; a
        // doubled "{{" counts as one character, because the inner loop stops on the second '{'.
        int i = 0;
        int len = builder.length();
        int cnt = 0;

        // browse format marks
        while (cnt < idx) {
            if (builder.charAt(i) == '{') { // if format mark found
                i++;
                // do not count marks and format categories
                while (i < len) { // search end of mark
                    char ch = builder.charAt(i);
                    if ((ch == '{') || (ch == '}'))
                        break;
                    i++;
                }
                if (i < len && builder.charAt(i) == '{')
                    cnt++;
            }
            else
                cnt++;
            i++;
        }

        return i;
    }

    /**
     * Writes styled element as string with format marks.
     *
     * @param out output writer
     * @param doc document of the styled element
     * @param pos start position to write
     * @param len length of the maximal writing block
     * @throws IOException
     * @throws BadLocationException 
     */
    @Override
    public void write(Writer out, Document doc, int pos, int len) throws IOException, BadLocationException {
        Element el = doc.getDefaultRootElement();

        StringBuilder builder = new StringBuilder();
        writeElement(builder, el);

        // pos and len are plain document offsets and are mapped into the marked string. The end
        // offset of the last leaf includes the trailing newline of the Swing document.
        out.write(builder.substring(convertIndex(builder, pos), convertIndex(builder, pos + len)));
    }

    /**
     * Reads styled element.
     *
     * @param in input stream reader
     * @param doc document to store data
     * @param pos document position to store from
     * @throws IOException
     * @throws BadLocationException 
     */
    @Override
    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
        
        SimpleAttributeSet st = new SimpleAttributeSet();
        StringBuilder builder = new StringBuilder();

        // Attributes persist for the run after a mark until the next mark replaces the whole set.
        int ch = -1;
        do {
            ch = in.read();

            switch (ch) {
                case '{':
                    ch = in.read();
                    // Reading "{{" falls out of the switch and appends a single '{'.
                    if (ch != '{') {

                        // Text gathered so far is flushed with the previous attributes before the
                        // new mark is parsed.
                        doc.insertString(pos, builder.toString(), st);
                        st = new SimpleAttributeSet();
                        pos += builder.length();
                        builder.delete(0, builder.length());

                        do {
                            switch (ch) {
                                // Bold
                                case 'b', 'B' ->  StyleConstants.setBold(st, true);
                                
                                // Italic
                                case 'i', 'I' -> StyleConstants.setItalic(st, true);

                                // Down
                                case 'd', 'D' -> StyleConstants.setSubscript(st, true);
                                
                                // Normal
                                case 'n', 'N' -> {
                                    StyleConstants.setSubscript(st, false);
                                    StyleConstants.setSuperscript(st, false);
                                }

                                // Up
                                case 'u', 'U' -> StyleConstants.setSuperscript(st, true);
                            }

                            // Characters in a mark are read until '}' or end of stream; unknown
                            // letters are ignored.
                            ch = in.read();

                        } while ((ch != '}') && (ch != -1));

                        // Skips appending the closing '}' so that it does not end up in the text.
                        continue;
                    }
            }

            if (ch != -1)
                builder.append((char) ch);

        } while(ch != -1);

        if (builder.length() > 0)
            doc.insertString(pos, builder.toString(), st);
    }
}
