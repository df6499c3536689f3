/*
 * Tests that DatabaseTableXmlFile writes a table on close as gzip-compressed XML named after the
 * table with a .data suffix in the Settings base directory, and that open reads it back. setUp
 * points the base directory at a new temporary directory for each test and sets the default locale
 * to US, so date text parses the same on every machine; tearDown puts the old locale back. Two
 * tests write the gzip XML by hand, which feeds the reader files it did not write itself.
 */
package cz.solretro.revision.revisoftdb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Table files: gzip XML in the base directory, written on close and read on open.
 */
public class DatabaseTableXmlFileTest {

    private File dir;
    /**
     * Read when the test object is built, before setUp changes the default, so tearDown restores
     * the machine's own locale.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.US);
        // A new directory per test keeps the T.data of one test from being opened by another.
        dir = Files.createTempDirectory("tablefile").toFile();
        Settings.settings.setBaseDirectory(dir.getPath());
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void everyColumnTypeIsSavedAndLoaded() throws Exception {
        Class[] types = {String.class, Date.class, Float.class, Boolean.class, Integer.class, ApplianceType.class};
        // The string holds XML special characters so the escaping is checked, and 0.0005f checks
        // that a small fraction survives the text form; the appliance type is compared by its
        // integer form below.
        Object[] values = {"Drill <&>", new Date(126, 11, 1, 14, 30), 0.0005f, true, 17, ApplianceType.getInstance(0x322)};
        DatabaseTableXmlFile table = new DatabaseTableXmlFile();
        table.create("T");
        for (int i = 0; i < types.length; i++)
            table.newColumn("C" + i, "Label " + i, types[i], null, 10 * i);
        // Moves the last column to the front, which changes only the order values: getters by
        // index still return columns in creation order, so column 5 gets order 0 and column i gets
        // i + 1 (column 0 gets 1).
        table.moveColumn(5, 0);
        table.newRow();
        for (int i = 0; i < types.length; i++)
            table.setValue("C" + i, values[i]);
        // The second row is left empty; every one of its cells must come back as null or an empty
        // string.
        table.newRow();
        table.close();

        DatabaseTableXmlFile read = new DatabaseTableXmlFile();
        read.open("T");
        assertEquals(2, read.getRowCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], read.getColumnClass(i));
            assertEquals("Label " + i, read.getColumnLabel(i));
            assertEquals(10 * i, read.getColumnWidth(i));
            assertEquals(i == 5 ? 0 : i + 1, read.getColumnOrder(i));
            Object v = read.getValueAt(0, i);
            assertEquals(values[i] instanceof ApplianceType ? 0x322 : values[i], v instanceof ApplianceType ? ApplianceType.toInteger((ApplianceType) v) : v);
            assertTrue(read.getValueAt(1, i) == null || "".equals(read.getValueAt(1, i)));
        }
    }

    /** Dates saved in one language are read in another; a file with short dates of the locale still reads. */
    @Test
    public void datesSurviveALanguageChange() throws Exception {
        // The deprecated constructor counts years from 1900 and months from 0; seconds and
        // milliseconds are zero, so a text form that keeps only minutes, like the hand-written
        // cell below, still compares equal.
        Date revision = new Date(126, 11, 1, 14, 30);
        DatabaseTableXmlFile table = new DatabaseTableXmlFile();
        table.create("T");
        table.newColumn("D", "d", Date.class, null, 50);
        table.newRow();
        table.setValue("D", revision);
        table.close();
        // Reading under German defaults checks that saved dates do not depend on the locale used
        // for parsing.
        Locale.setDefault(Locale.GERMANY);
        DatabaseTableXmlFile read = new DatabaseTableXmlFile();
        read.open("T");
        assertEquals(revision, read.getValueAt(0, "D"));
        read.close();

        Locale.setDefault(Locale.US);
        // One column element per column (name, description, type, width, order), then rows with
        // one cell per column; the cell is the US short date-time text of the same moment, so the
        // locale is set back to US first.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(dir, "Old.data"))), "UTF-8")) {
            w.write("<?xml version=\"1.0\" encoding=\"utf8\"?><database version=\"1.0\">"
                    + "<column><name>D</name><description>d</description><type>Date</type><width>50</width><order>0</order></column>"
                    + "<row><cell>12/1/26, 2:30 PM</cell></row></database>");
        }
        // The same reader object is opened again after its close, under another table name.
        read.open("Old");
        assertEquals(revision, read.getValueAt(0, "D"));
    }

    /** A file cut off after its first row fails to open, is not held open and is not overwritten. */
    @Test
    public void truncatedFileIsLeftAsItWas() throws Exception {
        DatabaseTableXmlFile table = new DatabaseTableXmlFile();
        table.create("T");
        table.newColumn("A", "a", String.class, null, 50);
        // Halving the bytes of this file cuts the gzip stream before its end, so reading it must
        // fail.
        for (int i = 0; i < 200; i++) {
            table.newRow();
            table.setValue("A", "row " + i);
        }
        table.close();
        File file = new File(dir, "T.data");
        byte[] whole = Files.readAllBytes(file.toPath());
        byte[] cut = java.util.Arrays.copyOf(whole, whole.length / 2);
        Files.write(file.toPath(), cut);

        DatabaseTableXmlFile read = new DatabaseTableXmlFile();
        try {
            read.open("T");
            fail("a cut file opened");
        } catch (java.io.IOException expected) {
        }
        // After the failed open the file must not be held open.
        assertFalse(cz.solretro.revision.instrument.StandIn.isOpen(file));
        // Closing a reader whose open failed must not write the table back; the byte comparison
        // below checks the file is unchanged.
        read.close();
        assertArrayEquals(cut, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void orderThatDoesNotParseKeepsTheWidth() throws Exception {
        // Column A has the order text x, which is not a number.
        try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(new File(dir, "T.data"))), "UTF-8")) {
            w.write("<?xml version=\"1.0\" encoding=\"utf8\"?><database version=\"1.0\">"
                    + "<column><name>A</name><description>a</description><type>Integer</type><width>50</width><order>x</order></column>"
                    + "<column><name>B</name><description>b</description><type>String</type><width>60</width><order>0</order></column>"
                    + "<row><cell>5</cell><cell>b</cell></row></database>");
        }
        DatabaseTableXmlFile read = new DatabaseTableXmlFile();
        read.open("T");
        assertEquals(50, read.getColumnWidth(0));
        assertEquals(60, read.getColumnWidth(1));
        // The order that did not parse still gets a value different from B's order, and its width
        // and cell are read as usual.
        assertNotEquals(read.getColumnOrder(0), read.getColumnOrder(1));
        assertEquals(5, read.getValueAt(0, "A"));
    }
}
