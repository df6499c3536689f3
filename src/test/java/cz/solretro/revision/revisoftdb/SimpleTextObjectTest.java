/*
 * Checks a SimpleTextObject two ways: saved alone on a page and loaded into an empty page, its
 * text, font, size and position must come back unchanged; and text that ends in marks must paint
 * on an image's graphics while its plain string keeps only the letters.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Static text saved by XmlFormWriter and read back by XmlFormReader, and painted.
 */
public class SimpleTextObjectTest {

    @Test
    public void staticTextRoundTripsThroughSaveAndLoadForm() throws Exception {
        File dir = Files.createTempDirectory("forms").toFile();
        // saveForm gets only a file name, and the load below reads from this temporary directory,
        // so the form is written into the base directory set here.
        Settings.settings.setBaseDirectory(dir.getPath());
        DatabaseDataSource source = new DatabaseDataSource("PU294", "/dev/null");

        PageObject page = new PageObject(210, 297);
        SimpleTextObject text = new SimpleTextObject(source);
        text.setText("Revision protocol");
        text.setPosition(new Rectangle2D.Float(10, 20, 80, 12));
        text.setFont("Serif");
        text.setSize(7);
        page.add(text);
        DatabaseDataSource.saveForm(page, "stext" + DatabaseDataSource.TEMPLATE_SUFFIX, source);

        PageObject read = new PageObject();
        DatabaseDataSource.loadForm(read, new File(dir, "stext" + DatabaseDataSource.TEMPLATE_SUFFIX), source);
        assertEquals(1, read.getObjects().size());
        SimpleTextObject back = (SimpleTextObject) read.getObjects().get(0);
        assertEquals("Revision protocol", back.getText());
        assertEquals("Serif", back.getFont());
        assertEquals(7, back.getSize());
        // Rectangle2D.Float equality compares all four coordinates, so any rounding of the saved
        // position fails here.
        assertEquals(new Rectangle2D.Float(10, 20, 80, 12), back.getPosition());
    }

    /** Marks at the end of the text, or one after the other, set no characters and paint. */
    @Test
    public void staticTextEndingWithAMarkPaints() {
        SimpleTextObject text = new SimpleTextObject(new DatabaseDataSource("PU294", "/dev/null"));
        text.setPosition(new Rectangle2D.Float(0, 0, 80, 12));
        text.setText("R{D}ISO{N}{B}");
        // The test fails if painting throws; the assert below then shows that the three marks left
        // the four letters as they were.
        text.paint(new java.awt.image.BufferedImage(100, 20, java.awt.image.BufferedImage.TYPE_INT_RGB).createGraphics());
        assertEquals("RISO", MeasureStyledEditorKit.getPlainString(text.getText()));
    }
}
