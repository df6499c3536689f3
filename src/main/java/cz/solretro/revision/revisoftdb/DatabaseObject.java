/*
 * Draws the value of one data source field on a report, resolving its identifiers string through
 * the DatabaseDataSource at each paint. Float values can be checked against a minimum and a
 * maximum; when out of range the object swaps the background or foreground colour or replaces the
 * text, as chosen by two limit types packed into one int. The limit settings are saved to and
 * restored from Properties, and the colour getters return the limit colour set by the last paint.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Class that show field content in component tree (ReportObject class).
 * Text comes from DatabaseDataSource based on identifiers string.
 */
public class DatabaseObject extends TextObjectAbstract {

  private String identifiers;

  /** Returns a copy of this object. */
  public Object clone () throws CloneNotSupportedException
  {
    try {
      // A CloneNotSupportedException is rethrown as an unchecked InternalError, so callers never
      // have to handle it.
      return (DatabaseObject) super.clone();
    }
    catch (CloneNotSupportedException ex) {
      throw new InternalError(ex.toString());
    }
  }

  /**
   * Constructor
   * @param databaseSource
   */
  public DatabaseObject(DatabaseDataSource databaseSource) {
    super(databaseSource);
    // Limits start at zero with both limit types off.
    minimum = 0f;
    maximum = 0f;
    limitType = LIMIT_TYPE_NO_LIMIT;
  }

  /**
   * Constructor
   * @param databaseSource
   * @param x
   * @param y
   * @param w
   * @param h
   */
  public DatabaseObject(DatabaseDataSource databaseSource, float x, float y, float w, float h) {
    super(databaseSource, x, y, w, h);
    minimum = 0f;
    maximum = 0f;
    limitType = LIMIT_TYPE_NO_LIMIT;
  }


  /**
   * Constructor
   * @param databaseSource
   * @param x
   * @param y
   * @param w
   * @param h
   * @param identifiers
   */
  public DatabaseObject(DatabaseDataSource databaseSource, float x, float y, float w, float h, String identifiers) {
    super(databaseSource, x, y, w, h);
    this.identifiers = identifiers;
    minimum = 0f;
    maximum = 0f;
    limitType = LIMIT_TYPE_NO_LIMIT;
  }

  /**
   * Set identifiers string that is decoded from DatabaseDataSource for text 
   * @param text
   */
  public void setText(String text) {
    identifiers = text;    
  }
  
  /**
   * Return identifiers.
   * @return Identification string.
   */
  public String getText() {
    return identifiers;
  }
  
  /**
   * Set only by paint when a value breaks a colour limit; null means the normal colour is used.
   */
  private Color limitBColor = null;
  @Override
  public Color getBColor()
  {
    if (limitBColor == null) return super.getBColor();
    return limitBColor;
  }

  private Color limitFColor = null;

  /**
   * No limit checking.
   */
  public static final int LIMIT_TYPE_NO_LIMIT = 0;
  /**
   * Types 1 to 3 select what changes for an out-of-range value: background colour, foreground
   * colour or the shown text.
   */
  public static final int LIMIT_TYPE_BACKGROUND = 1; 
  public static final int LIMIT_TYPE_FOREGROUND = 2;
  public static final int LIMIT_TYPE_TEXT = 3;
  
  private static final int LIMIT_TYPE_MASK = 0x03;
  
  @Override
  public Color getFColor()
  {
    if (limitFColor == null) return super.getFColor();
    return limitFColor;
  }

  /**
   * DatabaseObject must to preprocess data source.
   * @param gr
   */
  @Override
  public void paint(Graphics2D gr) {
    // Limit colours are cleared first so a value back in range shows normal colours again.
    limitBColor = null;
    limitFColor = null;
    
    // The identifiers string is first resolved to a field id, and the field value is then fetched
    // by that id.
    String id = databaseSource.getFieldIdentifier(identifiers);
    Object obj = databaseSource. getField(id);
    String str = null;
    if (obj != null) {
      if (obj instanceof Date) {
        str = DateFormat.getDateInstance().format((Date) obj);
      }
      // Only Float values are checked against limits; the minimum and maximum checks are separate,
      // and the maximum branch runs last, so it wins if both apply.
      if (obj instanceof Float) {
        float value = (Float) obj;
        if (getMinimumType() != LIMIT_TYPE_NO_LIMIT) {
          if (value < getMinimum()) {
            switch (getMinimumType()) {
              case LIMIT_TYPE_BACKGROUND:
                limitBColor = getMinimumColor();
              break;
              case LIMIT_TYPE_FOREGROUND:
                limitFColor = getMinimumColor();
              break;
              case LIMIT_TYPE_TEXT:
                str = getMinimumText();
              break;
            }
          }
        }
        if (getMaximumType() != LIMIT_TYPE_NO_LIMIT) {
          if (value > getMaximum()) {
            switch (getMaximumType()) {
              case LIMIT_TYPE_BACKGROUND:
                limitBColor = getMaximumColor();
              break;
              case LIMIT_TYPE_FOREGROUND:
                limitFColor = getMaximumColor();
              break;
              case LIMIT_TYPE_TEXT:
                str = getMaximumText();
              break;
            }
          }
        }
      
        // Without a limit text, the value is formatted for its appliance field.
        if (str == null) {
          str = InstrumentFormat.getInstance().format(value, databaseSource.getApplianceFieldIdentification(id));
        }
      }
      // Any other non-null value is shown with toString.
      if (str == null) {
        str = obj.toString();
      }
    }
    
    // The limit colours are set before the parent paint, and the text is drawn after it so it sits
    // on top.
    super.paint(gr);
    if (str != null) {
      AttributedString atext = MeasureStyledEditorKit.getAttributedString(str);
      paintText(gr, atext);
    }
  }
  
  /**
   * Paint the text to design window.
   * @param gr
   */  
  @Override
  public void designPaint(Graphics2D gr) {
    // In design view the raw identifiers string is shown instead of the field value.
    super.designPaint(gr);
    String str = getText();
    if (str != null) {
      AttributedString atext = MeasureStyledEditorKit.getAttributedString(str);
      paintText(gr, atext);
    }
  }
  
  /**
   * Implements parent object.
   * @param prop
   */
  @Override
  public void getProperties(Properties prop) {
    super.getProperties(prop);
    prop.setProperty("name", "dbtext");

    // Without limits no limit keys are written, so on loading the object keeps its existing limit
    // values, except the texts, which setProperties sets to null.
    if (limitType == LIMIT_TYPE_NO_LIMIT) return;
 
    if (minimumColor != null) prop.setProperty("mincolor", String.valueOf(minimumColor.getRGB()));
    if (minimum != null) prop.setProperty("minimum", String.valueOf(minimum));
    if (minimumText != null) prop.setProperty("mintext", minimumText);

    if (maximumColor != null) prop.setProperty("maxcolor", String.valueOf(maximumColor.getRGB()));
    if (maximum != null) prop.setProperty("maximum", String.valueOf(maximum));
    if (maximumText != null) prop.setProperty("maxtext", maximumText);   
    
    
    // Stored as the packed int from setLimitType, e.g. 259 for minimum type 1 and maximum type 3.
    prop.setProperty("limitType", String.valueOf(limitType));    
  }

  /**
   * Implements parent object.
   * @param prop
   */
  @Override
  public void setProperties(Properties prop)
  {
    super.setProperties(prop);
    String str = prop.getProperty("mincolor");
    if (str != null) {
      // Colours are stored as their packed RGB int; Color(int) discards the alpha part when
      // reading.
      minimumColor = new Color(Integer.parseInt(str));
    }

    str = prop.getProperty("minimum");
    if (str != null) {
      minimum = Float.parseFloat(str);
    }

    // A missing text key sets the text to null rather than keeping the old one.
    minimumText = prop.getProperty("mintext");


    str = prop.getProperty("maxcolor");
    if (str != null) {
      maximumColor = new Color(Integer.parseInt(str));
    }

    str = prop.getProperty("maximum");
    if (str != null) {
      maximum = Float.parseFloat(str);
    }
    maximumText = prop.getProperty("maxtext");   
    
    str = prop.getProperty("limitType");
    if (str != null) {
      // A missing key keeps the current limit types.
      limitType = Integer.parseInt(str);
    }
    
  }
  
  /**
   * Implements parent object.
   * @return "dbtext".
   */
  public String getName() {
    return "dbtext";
  }

  /**
   * Return string for paint in component tree on form.
   * @return
   */
  public String getPaintedText() {
    // Passes the unresolved identifiers string; the data source does the lookup.
    return databaseSource.getDatabaseString(identifiers);
  }
  
  /**
   * Set source string. Works only if string is editable.
   * @param text
   */
  void setPaintedText(String text) {
    databaseSource.setDatabaseString(identifiers, text);
  }

  /**
   * If text may be edited.
   * @return
   */
  boolean isEditable() {
    return databaseSource.isEditableField(identifiers);
  }

  /**
   * Boxed so a bound can be null; getProperties writes a bound only when it is non-null.
   */
  private Float minimum;
  private Float maximum;
  private int limitType;
  private String minimumText;
  private String maximumText;
  private Color minimumColor;
  private Color maximumColor;
  

    public Float getMinimum() {
        return minimum;
    }

    public void setMinimum(Float minimum) {
        this.minimum = minimum;
    }

    public Float getMaximum() {
        return maximum;
    }

    public void setMaximum(Float maximum) {
        this.maximum = maximum;
    }
    
    public void setLimitType(int min, int max) {
        // The minimum type goes in bits 8 and 9 and the maximum type in bits 0 and 1:
        // setLimitType(1, 3) gives 0x103, after which getMinimumType returns 1 and getMaximumType
        // returns 3. Values above 3 lose their higher bits.
        limitType = ((min & LIMIT_TYPE_MASK) << 8) | (max & LIMIT_TYPE_MASK);
    }
    
    public int getMinimumType() {
        return (limitType >> 8) & LIMIT_TYPE_MASK;
    }

    public int getMaximumType() {
        return limitType & LIMIT_TYPE_MASK;
    }    

    public String getMinimumText() {
        return minimumText;
    }

    public void setMinimumText(String minimumText) {
        this.minimumText = minimumText;
    }

    public String getMaximumText() {
        return maximumText;
    }

    public void setMaximumText(String maximumText) {
        this.maximumText = maximumText;
    }

    public Color getMinimumColor() {
        return minimumColor;
    }

    public void setMinimumColor(Color minimumColor) {
        this.minimumColor = minimumColor;
    }

    public Color getMaximumColor() {
        return maximumColor;
    }

    public void setMaximumColor(Color maximumColor) {
        this.maximumColor = maximumColor;
    }

}
