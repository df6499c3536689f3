/*
 * Paints a 2 of 5 barcode for the text that the data source returns for the object's stored text,
 * and can also paint that text beside the bars. paintBarcodeText takes the text's share out of the
 * object's position, then paintBarcode translates and scales the graphics so that the bars are
 * drawn on a fixed grid 10 units high, and restores the transform afterwards. Digit patterns come
 * from two int tables read bit by bit; for the interleaved form, codeDigit merges each pair of
 * digits into one value. Non-digit characters are painted as '0'.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Properties;

/**
 * Object painting a 2 of 5 barcode: interleaved for an even number of digits,
 * industrial for an odd one.
 */
public class BarcodeObject extends TextObjectAbstract {

    private String barcode;

    /**
     * super.clone gives a field-by-field copy; a CloneNotSupportedException is turned into an
     * InternalError, so callers never see the checked exception.
     */
    public Object clone() throws CloneNotSupportedException {
        try {
            return (BarcodeObject) super.clone();
        } catch (final CloneNotSupportedException ex) {
            throw new InternalError(ex.toString());
        }
    }

    public BarcodeObject(DatabaseDataSource dbs) {
        super(dbs);
        // The default text has even length, so it paints with the interleaved branch; all
        // constructors zero the four borders so the bars can fill the whole position.
        barcode = "01";
        setLeftBorder(0);
        setRightBorder(0);
        setBottomBorder(0);
        setTopBorder(0);
    }

    public BarcodeObject(DatabaseDataSource dbs, float x, float y, float w, float h) {
        super(dbs, x, y, w, h);
        // The default ten-character text in this constructor also has even length and paints
        // interleaved.
        barcode = "1234567890";
        setLeftBorder(0);
        setRightBorder(0);
        setBottomBorder(0);
        setTopBorder(0);
    }

    public BarcodeObject(DatabaseDataSource dbs, float x, float y, float w, float h, String txt) {
        super(dbs, x, y, w, h);
        barcode = txt;
        setLeftBorder(0);
        setRightBorder(0);
        setBottomBorder(0);
        setTopBorder(0);
    }

    //interleaved 2of5 table
    //0 nnwwn 0
    //1 wnnnw 1
    //2 nwnnw 2
    //3 wwnnn 3
    //4 nnwnw 4
    //5 wnwnn 5
    //6 nwwnn 6
    //7 nnnww 7
    //8 wnnwn 8
    //9 nwnwn 9
    //binary 0 = n 1 = w 
    private static final int digits[] = {
        0x028, //0
        0x202, //1
        0x082, //2
        0x280, //3
        0x022, //4
        0x220, //5
        0x0A0, //6
        0x00A, //7
        0x208, //8
        0x088  //9
    };

    /**
     * Non-digits are mapped to '0' first, so the table index stays between 0 and 9. The second
     * digit's pattern is shifted right by one and OR-ed onto the first, so paintDigitInterleave
     * reads bars from the bit at mask 512 and spaces from the bit at mask 256.
     */
    int codeDigit(char first, char second) {
        if (first > '9' || first < '0') {
            first = '0';
        }
        if (second > '9' || second < '0') {
            second = '0';
        }

        int f = digits[first - '0'];
        int s = digits[second - '0'];

        s >>= 1;
        return s | f;
    }

    @Override
    public Rectangle2D.Float getPosition() {
        return position;
    }

    @Override
    public void setPosition(Rectangle2D.Float position) {
        this.position = position;
    }

    /**
     * Paints five bar and space pairs from one merged value. A set 512 bit gives a bar 2 units
     * wide, otherwise 1. A set 256 bit gives a gap of 2, otherwise 1. A shift left by two then
     * brings the next pair to those masks.
     */
    private void paintDigitInterleave(Graphics2D gr, int x, int num) {
        for (int i = 0; i < 5; i++) {
            if ((num & 512) == 512) {
                gr.fillRect(x, 0, 2, 10);
                x += 2;
            } else {
                gr.fillRect(x, 0, 1, 10);
                x++;
            }
            if ((num & 256) == 256) {
                x += 2;
            } else {
                x++;
            }
            num <<= 2;
        }
    }

    //Industrial digits table
    //0 nnwwn 0
    //1 wnnnw 1
    //2 nwnnw 2
    //3 wwnnn 3
    //4 nnwnw 4
    //5 wnwnn 5
    //6 nwwnn 6
    //7 nnnww 7
    //8 wnnwn 8
    //9 nwnwn 9
    //binary 0 = n 1 = w
    private static final int industrialDigits[] = {
        0x006, //0
        0x011, //1
        0x009, //2
        0x018, //3
        0x005, //4
        0x014, //5
        0x00c, //6
        0x003, //7
        0x012, //8
        0x00a //9
    };

    /**
     * Only bars carry data here. The bit at mask 16 selects a bar 2 units wide with a step of 3;
     * otherwise the bar is 1 unit with a step of 2, so every gap is 1 unit. A shift left by one
     * moves to the next bar.
     */
    private void paintDigitIndustrial(Graphics2D gr, int x, int num) {
        for (int i = 0; i < 5; i++) {
            if ((num & 16) == 16) { //0x10
                gr.fillRect(x, 0, 2, 10);
                x += 3;
            } else {
                gr.fillRect(x, 0, 1, 10);
                x += 2;
            }
            num <<= 1;
        }
    }

    /**
     * A null text paints nothing. An odd length uses the industrial layout, 12 units per digit
     * plus 8 for start and 7 for stop; for 3 digits that is 51 units, so the scale is w/51. An
     * even length uses the interleaved layout, 7 units per digit plus 4 and 4; for 6 digits that
     * is 50 units. The empty string counts as even and gets only start and stop bars across 8
     * units.
     */
    private void paintBarcode(Graphics2D gr, float x, float y, float w, float h, String barcodeText) {
        if (barcodeText == null) {
            return;
        }

        int i;
        AffineTransform tr = gr.getTransform();
        int len;

        gr.translate(x, y);
        len = barcodeText.length();
        if (len % 2 != 0) {
            gr.scale(w / (len * 12 + 15), h / 10);

            gr.fillRect(0, 0, 2, 10);
            gr.fillRect(3, 0, 2, 10);
            gr.fillRect(6, 0, 1, 10);
            for (i = 0; i < len; i++) {
                int num = barcodeText.charAt(i);
                if (num > '9' || num < '0') {
                    num = '0';
                }
                num -= '0';
                paintDigitIndustrial(gr, i * 12 + 8, industrialDigits[num]);
            }
            gr.fillRect(len * 12 + 8, 0, 2, 10);
            gr.fillRect(len * 12 + 11, 0, 1, 10);
            gr.fillRect(len * 12 + 13, 0, 2, 10);
        } else {
            gr.scale(w / (len * 7 + 8), h / 10);

            gr.fillRect(0, 0, 1, 10);
            gr.fillRect(2, 0, 1, 10);
            for (i = 0; i < len; i += 2) {
                paintDigitInterleave(gr, i * 7 + 4, codeDigit(barcodeText.charAt(i), barcodeText.charAt(i + 1)));
            }
            gr.fillRect(len * 7 + 4, 0, 2, 10);
            gr.fillRect(len * 7 + 7, 0, 1, 10);
        }

        // Restores the saved transform so that the translate and scale do not affect later
        // painting.
        gr.setTransform(tr);
    }

    /**
     * The value returned by paintText is taken from the space given to the bars. With a 90 degree
     * rotation, left or right alignment narrows the width, and left alignment also shifts x.
     * Otherwise, top or bottom alignment reduces the height. Any other alignment paints no text
     * here, and the bars get the whole position.
     */
    private void paintBarcodeText(Graphics2D gr, String barcodeText) {
        float x, y, w, h, a;

        x = position.x;
        y = position.y;
        w = position.width;
        h = position.height;
        if (barcodeText == null) {
            return;
        }
        AttributedString text = new AttributedString(barcodeText);

        int alignment = getAlign();
        if ((alignment & TextObjectAlign.ALIGN_ROTATE_MASK) == TextObjectAlign.ALIGN_ROTATE_90) { //vertical
            switch (alignment & TextObjectAlign.ALIGN_HORIZONTAL_MASK) {
                case TextObjectAlign.ALIGN_LEFT:
                    a = paintText(gr, text);
                    w -= a;
                    x += a;
                    break;
                case TextObjectAlign.ALIGN_RIGHT:
                    a = paintText(gr, text);
                    w -= a;
                    break;
            }
        } else { //horizontal
            switch (alignment & TextObjectAlign.ALIGN_VERTICAL_MASK) {
                case TextObjectAlign.ALIGN_TOP:
                    a = paintText(gr, text);
                    h -= a;
                    y += a;
                    break;
                case TextObjectAlign.ALIGN_BOTTOM:
                    a = paintText(gr, text);
                    h -= a;
                    break;
            }
        }

        paintBarcode(gr, x, y, w, h, barcodeText);

    }

    public void paint(Graphics2D gr) {
        super.paint(gr);

        // The stored text is resolved through the data source, so the painted code is the returned
        // string; a null result paints nothing.
        String bstr = databaseSource.getDatabaseString(barcode);
        paintBarcodeText(gr, bstr);
    }

    public void designPaint(Graphics2D gr) {
        super.designPaint(gr);

        String bstr = databaseSource.getDatabaseString(barcode);
        // In design view a null or empty result, or one starting with '=', is replaced by "000000"
        // so that bars are always drawn.
        if (bstr == null || bstr.length() == 0 || bstr.charAt(0) == '=') {
            bstr = "000000";
        }
        paintBarcodeText(gr, bstr);
    }

    /**
     * Set text contained by object.
     *
     * @param text Text to be set
     */
    @Override
    public void setText(String text) {
        // Only the plain string is kept; any styling in the given text is dropped through
        // getPlainString.
        barcode = MeasureStyledEditorKit.getPlainString(text);
    }

    /**
     * Get text contained by object.
     *
     * @return actual text value
     */
    public String getText() {
        return barcode;
    }

    @Override
    public void getProperties(Properties p) {
        super.getProperties(p);
        // Runs after the superclass fills the properties, so "barcode" replaces any name the
        // superclass set.
        p.setProperty("name", "barcode");
    }

    @Override
    public void setProperties(Properties p) {
        super.setProperties(p);
    }

    /**
     * Get object property value.
     *
     * @param name Name of property
     * @return Actual value of selected object
     */
    @Override
    public Object getProperty(String name) {
        return super.getProperty(name);
    }

    /**
     * Set object property value.
     *
     * @param name Name of property
     * @param value Actual string representation of value
     */
    @Override
    public void setProperty(String name, Object value) {
        super.setProperty(name, value);
    }

    @SuppressWarnings("NonPublicExported")
    public String getName() {
        return "barcode";
    }

}
