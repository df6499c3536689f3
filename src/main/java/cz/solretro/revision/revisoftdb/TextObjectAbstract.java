package cz.solretro.revision.revisoftdb;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Abstract base class of text objects.
 */
public abstract class TextObjectAbstract extends BaseObject {

    /** Alignment of text see public constants. */
    private TextObjectAlign align;

    /**
     *
     * Set text.
     *
     * @param txt the text
     */
    public abstract void setText(final String txt);

    /**
     *
     * Get text.
     *
     * @return the text
     */
    public abstract String getText();

    /**
     *
     * Constructors without parameters.
     *
     * @param dbs the database source from what are texts loaded
     */
    TextObjectAbstract(final DatabaseDataSource dbs) {
        super();
        databaseSource = dbs;
        align = new TextObjectAlign();
        // Defaults shared by both constructors: font size 5 and the SansSerif family.
        size = 5;
        fontName = "SansSerif";
    }

    /**
     *
     * Constructors with parameters.
     *
     * @param dbs  the database source from what are texts loaded
     * @param x  the x
     * @param y  the y
     * @param w  the w
     * @param h  the h
     */
    TextObjectAbstract(final DatabaseDataSource dbs, final float x, final float y, final float w, final float h) {
        super(x, y, w, h);
        databaseSource = dbs;
        align = new TextObjectAlign();
        size = 5;
        fontName = "SansSerif";
    }

    /**
     *
     * Clone - for copy object.
     *
     * @return object
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            // The copy gets its own alignment and layouts, so changing it leaves the original.
            final TextObjectAbstract obj = (TextObjectAbstract) super.clone();
            obj.align = new TextObjectAlign(align.getAlign());
            obj.layouts = new ArrayList<TextLayout>();
            return obj;
        } catch (final CloneNotSupportedException ex) {
            // Superclass is expected to support cloning, so failure is reported as an internal
            // error rather than a checked exception.
            throw new InternalError(ex.toString());
        }
    }

    /**
     *
     * Reference to database from where are texts loaded.
     */
    protected DatabaseDataSource databaseSource;

    /**
     *
     * Get align.
     *
     * @return align
     */
    public int getAlign() {
        return align.getAlign();
    }

    /**
     *
     * Set align.
     *
     * @param align
     *            the align to set
     */
    public void setAlign(final int align) {
        this.align.setAlign(align);
    }

    /**
     *
     * List of layouts for paiting.
     */
    private List<TextLayout> layouts = new ArrayList<TextLayout>();

    /**
     *
     * paint text.
     *
     * @param gr  the graphics
     */
    public void paint(final Graphics2D gr) {
        super.paint(gr);
    }

    /**
     *
     * For designer paint text.
     *
     * @param grAwt
     *            the grAwt
     */
    public void designPaint(final Graphics2D grAwt) {
        super.designPaint(grAwt);
    }

    /**
     *
     * Defined sixe of text.
     *
     * @param i  the size
     */
    void setTextSize(final int i) {
        size = i;
    }

    /**
     *
     * Private utility function. Find ocurence of next new line sighn.
     *
     * @param iter  the iteretor through text
     * @param from  position from where to start search.
     *
     * @return the next new line
     */
    private int getNextNewLine(final CharacterIterator iter, final int from) {
        // Default result when no newline remains: the end index, so the line may run to the end of
        // the text.
        int ret = iter.getEndIndex();
        char c;

        iter.setIndex(from);
        for (c = iter.current(); c != CharacterIterator.DONE; c = iter.next()) {
            if (c == '\n') {
                ret = iter.getIndex();
                // Returns the position after the newline, not the newline itself.
                return ret + 1;
            }
        }
        return ret;

    }

    /**
     *
     * Paint attributed string.
     *
     * @param gr
     *            the gr
     * @param text
     *            the text
     *
     * @return the float
     */
    protected float paintText(final Graphics2D gr, final AttributedString text) {
        if (text != null) {
            try {
                // Size and family are applied over the whole string, replacing any per-run size or
                // family it carried. An empty string throws here, and nothing is painted and 0 is
                // returned.
                text.addAttribute(TextAttribute.SIZE, Integer.valueOf(size));
                text.addAttribute(TextAttribute.FAMILY, fontName);
            } catch (final IllegalArgumentException ex) {
                return 0.0f;
            }
            final AffineTransform tr = gr.getTransform();
            int lalign = getAlign();

            // Layouts are rebuilt on every call and cleared afterwards, so the list holds nothing
            // between paints.
            layouts.clear();
            float width = position.width;
            float height = position.height;
            float orgX = 0.0f;

            gr.translate(position.x, position.y);
            // Rotation is the only flag in ALIGN_ROTATE_MASK; when set, the canvas is turned a
            // quarter turn counter-clockwise, so the box's height becomes the line width and its
            // width the available height.
            if ((lalign & TextObjectAlign.ALIGN_ROTATE_MASK) == TextObjectAlign.ALIGN_ROTATE_90) {
                gr.rotate(-Math.PI / 2.0);
                width = position.height;
                height = position.width;
                // After the rotation the box occupies negative x, so pen x starts at -width;
                // dropping this would draw the text outside the box.
                orgX = -width;

                // map the original alignment onto the rotated axes
                final int alg = lalign;
                // Vertical alignment of the unrotated box becomes horizontal alignment along the
                // rotated line: top maps to right, bottom to left, centre stays centre. The
                // mapping starts from a plain value so stale bits of the original are discarded.
                switch (alg & TextObjectAlign.ALIGN_VERTICAL_MASK) {
                case TextObjectAlign.ALIGN_TOP:
                    lalign = TextObjectAlign.ALIGN_RIGHT;
                    break;
                case TextObjectAlign.ALIGN_BOTTOM:
                    lalign = TextObjectAlign.ALIGN_LEFT;
                    break;
                case TextObjectAlign.ALIGN_VCENTER:
                    lalign = TextObjectAlign.ALIGN_HCENTER;
                    break;
                default:
                    break;
                }
                // Horizontal alignment is then ORed in as the rotated vertical: left becomes top,
                // right becomes bottom. Because the centre values are zero, a centred original
                // adds no bits and still reads as centre.
                switch (alg & TextObjectAlign.ALIGN_HORIZONTAL_MASK) {
                case TextObjectAlign.ALIGN_LEFT:
                    lalign |= TextObjectAlign.ALIGN_TOP;
                    break;
                case TextObjectAlign.ALIGN_RIGHT:
                    lalign |= TextObjectAlign.ALIGN_BOTTOM;
                    break;
                case TextObjectAlign.ALIGN_HCENTER:
                    lalign |= TextObjectAlign.ALIGN_VCENTER;
                    break;
                default:
                    break;
                }
            }

            final AttributedCharacterIterator characterIterator = text.getIterator();
            final FontRenderContext fontRenderContext = gr.getFontRenderContext();
            final LineBreakMeasurer measurer = new LineBreakMeasurer(characterIterator, BreakIterator.getWordInstance(),
                    fontRenderContext);
            // Get lines in paragraph
            float textHeight = 0;
            while (measurer.getPosition() < characterIterator.getEndIndex()) {
                // Each line is capped at the next newline so explicit breaks are honoured; the
                // limit lies just past the '\n', so the newline belongs to the line it ends.
                final int limit = getNextNewLine(characterIterator, measurer.getPosition());
                // Passing false means a word that does not fit is still broken rather than
                // yielding an empty layout, so the loop always advances.
                final TextLayout textLayout = measurer.nextLayout(width, limit, false);
                layouts.add(textLayout);
                // Total height is the sum of ascent, descent and leading over all lines and is
                // what the method returns.
                textHeight += textLayout.getAscent() + textLayout.getDescent() + textLayout.getLeading();
            }

            float offsetY = 0.0f;

            switch (lalign & TextObjectAlign.ALIGN_VERTICAL_MASK) {
            case TextObjectAlign.ALIGN_VCENTER:
                // Example: a box height of 100 and text height of 40 give a top offset of 30. Text
                // taller than the box gives a negative offset and overflows on both sides.
                offsetY = (height - textHeight) / 2.0f;
                break;
            case TextObjectAlign.ALIGN_TOP:
                break;
            case TextObjectAlign.ALIGN_BOTTOM:
                offsetY = height - textHeight;
                break;
            default:
                break;
            }

            for (final TextLayout textLayout : layouts) {
                // Baseline of each line sits one ascent below the running offset; descent and
                // leading are added after drawing.
                offsetY += textLayout.getAscent();
                final Rectangle2D rect = textLayout.getBounds();
                float offsetX = 0.0f;
                // Compute pen x position.
                switch (lalign & TextObjectAlign.ALIGN_HORIZONTAL_MASK) {
                case TextObjectAlign.ALIGN_HCENTER:
                    // Centring uses the visual bounds of the laid-out line, so trailing spaces do
                    // not shift it.
                    offsetX = (float) (width - rect.getWidth()) / 2.0f;
                    break;
                case TextObjectAlign.ALIGN_LEFT:
                    break;
                case TextObjectAlign.ALIGN_RIGHT:
                    offsetX = (float) (width - rect.getWidth());
                    break;
                default:
                    break;
                }
                textLayout.draw(gr, offsetX + orgX, offsetY);
                offsetY += (textLayout.getDescent() + textLayout.getLeading());
            }
            layouts.clear();
            // The transform saved before translate and rotate is restored so later painting on the
            // same graphics is unaffected.
            gr.setTransform(tr);
            return textHeight;
        } else {
            return 0;
        }

    }

    /**
     *
     * put to colecion properties.
     *
     * @param prop  the properties
     *
     */
    public void getProperties(final Properties prop) {
        super.getProperties(prop);
        // Align is stored as its raw integer so setProperties can read it back with parseInt.
        prop.setProperty("align", String.valueOf(align.getAlign()));
        prop.setProperty("size", String.valueOf(size));
        final String txt = getText();
        if (txt != null) {
            prop.setProperty("text", txt);
        }
        final String fnt = getFont();
        if (fnt != null) {
            prop.setProperty("font", fnt);
        }

    }

    /**
     *
     * Set properties from properties collection.
     *
     * @param prop
     *            the properties
     */
    public void setProperties(final Properties prop) {
        super.setProperties(prop);
        // A stored align of 0 (centre, centre, unrotated) is not applied and leaves the current
        // value, which is also 0 after construction.
        final int algn = Integer.parseInt(prop.getProperty("align", "0"));
        if (algn != 0) {
            align.setAlign(algn);
        }
        // Missing size falls back to 5, matching the constructors; a non-numeric value throws
        // NumberFormatException.
        size = Integer.parseInt(prop.getProperty("size", "5"));
        final String txt = prop.getProperty("text");
        if (txt != null) {
            setText(txt);
        }
        final String fnt = prop.getProperty("font");
        if (fnt != null) {
            setFont(fnt);
        }

    }

    /**
     *
     * Add names of available object properties - used for designer component
     * in window properties.
     *
     * @param names the collection of property names to fill
     */
    public void getPropertiesNames(final ObjectProperties names) {
        super.getPropertiesNames(names);
        names.add("text", String.class);
        names.add("font", Font.class);
        names.add("align", TextObjectAlign.class);
        names.add("size", Integer.class);
    }

    /**
     *
     * getProperty from name, used by desginer component window properties.
     *
     * @param n  the name
     *
     * @return the property
     */
    public Object getProperty(final String n) {
        // The superclass lookup runs first; its result is returned only if none of the text
        // properties match.
        final Object ret = super.getProperty(n);
        if (n.equals("font")) {
            return getFont();
        }
        if (n.equals("text")) {
            return getText();
        }
        if (n.equals("align")) {
            return align;
        }
        if (n.equals("size")) {
            return Integer.valueOf(size);
        }
        return ret;
    }

    /**
     *
     * Set property by name.
     *
     * @param n  the name
     * @param v  the value
     */
    public void setProperty(final String n, final Object v) {
        super.setProperty(n, v);
        if (n.equals("font")) {
            setFont((String) v);
        }
        if (n.equals("text")) {
            setText((String) v);
        }
        if (n.equals("align")) {
            // Replaces the align object rather than copying its value, so this object then shares
            // the instance passed in.
            align = (TextObjectAlign) v;
        }
        if (n.equals("size")) {
            size = ((Integer) v).intValue();
        }
    }

    /**
     *
     * Get font.
     *
     * @return font name
     */
    public String getFont() {
        return fontName;
    }

    /**
     *
     * Set Font.
     *
     * @param font name to set
     */
    public void setFont(final String font) {
        // Any name not among the installed family names falls back to SansSerif, so the stored
        // font is always one the system can render or the default.
        fontName = "SansSerif";
        for (int i = 0; i < fonts.length; i++) {
            if (font.equals(fonts[i])) {
                fontName = font;
                return;
            }
        }
    }

    /** Installed fonts on system. */
    static String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    /** Selected font for this object. */
    private String fontName;
    /** Size of text font. */
    private int size;

    /**
     *
     * Get size.
     *
     * @return size
     */
    public int getSize() {
        return size;
    }

    /**
     *
     * Set size.
     *
     * @param size
     *            the size to set
     */
    public void setSize(final int size) {
        this.size = size;
    }

}
