package cz.solretro.revision.revisoftdb;

/**
 * Class for align property of Text object.
 */
public class TextObjectAlign {

    /** this is vertical align top. */
    public static final int ALIGN_TOP = 0x10;
    /** this is vertical align vertical center. */
    public static final int ALIGN_VCENTER = 0;
    /** this is vertical align bottom. */
    public static final int ALIGN_BOTTOM = 0x20;

    /** this is bits for vertical align. */
    public static final int ALIGN_VERTICAL_MASK = ALIGN_TOP | ALIGN_VCENTER | ALIGN_BOTTOM;
    /** this is left align. */
    public static final int ALIGN_LEFT = 0x01;
    /** this is horizontal center align. */
    public static final int ALIGN_HCENTER = 0;
    /** this is right align. */
    public static final int ALIGN_RIGHT = 0x02;

    /** this is bits for horizontal align. */
    public static final int ALIGN_HORIZONTAL_MASK = ALIGN_LEFT | ALIGN_HCENTER | ALIGN_RIGHT;
    /** this is text without rotation. */
    public static final int ALIGN_ROTATE_0 = 0x000;
    /** this has text 90st rotation. */
    public static final int ALIGN_ROTATE_90 = 0x100;
    /** this is bits for rotation. */
    public static final int ALIGN_ROTATE_MASK = ALIGN_ROTATE_90;

    /**.
     *
     * Construct object with align
     *
     * @param algn  the align
     */
    public TextObjectAlign(final int algn) {
        // The value is a bit set combining one vertical, one horizontal and an optional rotation
        // flag.
        align = algn;
    }

    /**.
     *
     * Construct default object.
     *
     */
    public TextObjectAlign() {
        // Default value 0 means vertically and horizontally centred with no rotation, since both
        // centre constants are zero.
        this(0);
    }

    /** this is constant top left. */
    public static final TextObjectAlign ALIGN_TOP_LEFT = new TextObjectAlign(ALIGN_TOP | ALIGN_LEFT);
    /** this is constant top center. */
    public static final TextObjectAlign ALIGN_TOP_CENTER = new TextObjectAlign(ALIGN_TOP | ALIGN_HCENTER);
    /** this is constant top right. */
    public static final TextObjectAlign ALIGN_TOP_RIGHT = new TextObjectAlign(ALIGN_TOP | ALIGN_RIGHT);
    /** this is constant center left. */
    public static final TextObjectAlign ALIGN_CENTER_LEFT = new TextObjectAlign(ALIGN_VCENTER | ALIGN_LEFT);
    /** this is constant center center. */
    public static final TextObjectAlign ALIGN_CENTER_CENTER = new TextObjectAlign(ALIGN_VCENTER | ALIGN_HCENTER);
    /** this is constant center right. */
    public static final TextObjectAlign ALIGN_CENTER_RIGHT = new TextObjectAlign(ALIGN_VCENTER | ALIGN_RIGHT);
    /** this is constant bottom left. */
    public static final TextObjectAlign ALIGN_BOTTOM_LEFT = new TextObjectAlign(ALIGN_BOTTOM | ALIGN_LEFT);
    /** this is constant bottom center. */
    public static final TextObjectAlign ALIGN_BOTTOM_CENTER = new TextObjectAlign(ALIGN_BOTTOM | ALIGN_HCENTER);
    /** this is constant bottom right. */
    public static final TextObjectAlign ALIGN_BOTTOM_RIGHT = new TextObjectAlign(ALIGN_BOTTOM | ALIGN_RIGHT);

    /** this is constant top left. */
    public static final TextObjectAlign ALIGN_TOP_LEFT_R90 = new TextObjectAlign(ALIGN_TOP | ALIGN_LEFT
            | ALIGN_ROTATE_90);
    /** this is constant top center. */
    public static final TextObjectAlign ALIGN_TOP_CENTER_R90 = new TextObjectAlign(ALIGN_TOP | ALIGN_HCENTER
            | ALIGN_ROTATE_90);
    /** this is constant top right. */
    public static final TextObjectAlign ALIGN_TOP_RIGHT_R90 = new TextObjectAlign(ALIGN_TOP | ALIGN_RIGHT
            | ALIGN_ROTATE_90);
    /** this is constant center left. */
    public static final TextObjectAlign ALIGN_CENTER_LEFT_R90 = new TextObjectAlign(ALIGN_VCENTER | ALIGN_LEFT
            | ALIGN_ROTATE_90);
    /** this is constant center center. */
    public static final TextObjectAlign ALIGN_CENTER_CENTER_R90 = new TextObjectAlign(ALIGN_VCENTER | ALIGN_HCENTER
            | ALIGN_ROTATE_90);
    /** this is constant center right. */
    public static final TextObjectAlign ALIGN_CENTER_RIGHT_R90 = new TextObjectAlign(ALIGN_VCENTER | ALIGN_RIGHT
            | ALIGN_ROTATE_90);
    /** this is constant bottom left. */
    public static final TextObjectAlign ALIGN_BOTTOM_LEFT_R90 = new TextObjectAlign(ALIGN_BOTTOM | ALIGN_LEFT
            | ALIGN_ROTATE_90);
    /** this is constant bottom center. */
    public static final TextObjectAlign ALIGN_BOTTOM_CENTER_R90 = new TextObjectAlign(ALIGN_BOTTOM | ALIGN_HCENTER
            | ALIGN_ROTATE_90);
    /** this is constant bottom right. */
    public static final TextObjectAlign ALIGN_BOTTOM_RIGHT_R90 = new TextObjectAlign(ALIGN_BOTTOM | ALIGN_RIGHT
            | ALIGN_ROTATE_90);

    /** this is align. */
    private int align;

    /**
     *
     * Get align.
     *
     * @return align
     */
    public int getAlign() {
        return align;
    }

    /**
     *
     * Set align.
     *
     * @param algn
     *            the align to set
     */
    public void setAlign(final int algn) {
        // No range check: any integer is stored, and bits outside the masks are simply ignored by
        // the painting code.
        this.align = algn;
    }

    /**
     *
     * equals function, compares the align value.
     */
    public boolean equals(final Object obj) {
        // Two alignments are equal exactly when their integer values match, consistent with
        // hashCode returning that value.
        if (obj instanceof TextObjectAlign) {
            final TextObjectAlign alg = (TextObjectAlign) obj;
            if (alg.getAlign() == align) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * hashCode function.
     *
     * @return hash
     */
    public int hashCode() {
        // Hash is the align value itself, so equal alignments always hash alike.
        return align;
    }
}
