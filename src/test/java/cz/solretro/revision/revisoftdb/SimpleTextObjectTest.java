package cz.solretro.revision.revisoftdb;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Static text saved by XmlFormWriter and read back by XmlFormReader.
 */
public class SimpleTextObjectTest {

    @Test
    public void staticTextRoundTripsThroughSaveAndLoadForm() throws Exception {
        File dir = Files.createTempDirectory("forms").toFile();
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
        assertEquals(new Rectangle2D.Float(10, 20, 80, 12), back.getPosition());
    }
}
