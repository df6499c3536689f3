package cz.solretro.revision.revisoftdb;

import java.awt.Graphics2D;
import java.text.AttributedString;
import java.util.Properties;

/**
 * Static text on the form.
 */
public class SimpleTextObject extends TextObjectAbstract {

  private String text;

  /**
   * Constructor
   * @param databaseSource
   */
  public SimpleTextObject(DatabaseDataSource databaseSource) {
    super(databaseSource);
  }

  /**
   * Set text.
   * @param text
   */
  public void setText(String text) {
    this.text = text;
  }

  /**
   * Return text.
   * @return text
   */
  public String getText() {
    return text;
  }

  /**
   * Paint the text on the form.
   * @param gr
   */
  @Override
  public void paint(Graphics2D gr) {
    super.paint(gr);
    // With null text only what super.paint draws appears.
    if (text != null) {
      // The text holds style marks and is parsed again on every paint.
      AttributedString atext = MeasureStyledEditorKit.getAttributedString(text);
      paintText(gr, atext);
    }
  }

  /**
   * Paint the text to design window.
   * @param gr
   */
  @Override
  public void designPaint(Graphics2D gr) {
    super.designPaint(gr);
    if (text != null) {
      AttributedString atext = MeasureStyledEditorKit.getAttributedString(text);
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
    // Same name as getName returns; keep the two in step.
    prop.setProperty("name", "stext");
  }

  /**
   * Implements parent object.
   * @return "stext".
   */
  public String getName() {
    return "stext";
  }
}
