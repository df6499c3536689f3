/*
 * Drives TransferDialog against the StandIn device, which serves a memory image file on a named
 * port. dataSource builds customer 4711 with two appliances, and transfer starts a job on the
 * event thread, answers the customer-id dialog when one is expected and blocks until the job's
 * listener puts TRUE into finished. A send is checked by reading bytes back out of the image file.
 * A read is checked by looking rows up by identification in the appliance table or in the table of
 * new appliances. The default locale is US during each test and restored afterwards.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.StandIn;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

/**
 * ReviSoftDB's instrument jobs through TransferDialog against the device stand-in: send the
 * database to a PU294, read data from a PU294 and a PU194 (each with one page sent with a wrong
 * CRC first, and bytes that go escaped over the line).
 */
public class TransferDialogTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Every job gets finished::add as its listener, so a TRUE here marks a finished transfer, and
     * an empty queue means the listener was never called.
     */
    private final BlockingQueue<Boolean> finished = new LinkedBlockingQueue<>();
    /**
     * Captured when JUnit builds the instance for a test, which happens before setUp changes the
     * default, so tearDown can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private File image;

    @Before
    public void setUp() throws Exception {
        Locale.setDefault(Locale.US);
        Settings.settings.setBaseDirectory(dir.getRoot().getPath());
        Settings.settings.saveNew();
        // The StandIn reads and writes the device memory through this file; tests fill it before a
        // read and inspect it after a send.
        image = new File(dir.getRoot(), "device.img");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** Customer 4711 with appliances 1002 (Drill, Workshop, revised 15 March 2026) and 1001. */
    private DatabaseDataSource dataSource(String instrument, String port) {
        DatabaseDataSource ds = new DatabaseDataSource(instrument, port);
        ds.createCustomerTable();
        ds.newCustomer("4711");
        ds.createAppliances("4711");
        DatabaseTable table = ds.getApplianceTable();
        table.newRow();
        table.setValue("IDENTIFICATION", "1002");
        table.setValue("DESCRIPTION", "Drill");
        table.setValue("LOCATION", "Workshop");
        table.setValue("LAST_REVISION", new GregorianCalendar(2026, Calendar.MARCH, 15).getTime());
        // 1001 is added after 1002 and gets no revision date, which lets the send test check both
        // the sort order and the date written for a missing one.
        table.newRow();
        table.setValue("IDENTIFICATION", "1001");
        table.setValue("DESCRIPTION", "Kettle");
        table.setValue("LOCATION", "Kitchen");
        return ds;
    }

    /** Starts the transfer on the event thread, answers the customer dialog, waits for the end. */
    private void transfer(Consumer<TransferDialog> start, String shownId, String customerId) throws Exception {
        // invokeLater, not invokeAndWait: the dialog may be modal, and the test thread must stay
        // free to answer it.
        SwingUtilities.invokeLater(() -> start.accept(new TransferDialog((java.awt.Frame) null)));
        if (customerId != null) {
            // shownId is what the dialog offers before the test types: the PU294 read offers 4711
            // from the image header, and the PU194 read offers an empty field.
            CustomerIdDialog dialog = StandIn.find(CustomerIdDialog.class);
            JTextField field = StandIn.find(dialog, JTextField.class);
            assertEquals(shownId, field.getText());
            SwingUtilities.invokeAndWait(() -> field.setText(customerId));
            StandIn.click(dialog, "OK");
        }
        // poll returns null after 60 seconds, so a job that never reports fails here instead of
        // hanging the test.
        assertEquals(Boolean.TRUE, finished.poll(60, TimeUnit.SECONDS));
    }

    private Object value(DatabaseTable table, String id, String column) {
        for (int i = 0; i < table.getRowCount(); i++) {
            if (id.equals(table.getValueAt(i, "IDENTIFICATION"))) {
                return table.getValueAt(i, column);
            }
        }
        // A missing row returns this text, so the assert that follows fails and shows which id was
        // absent.
        return "no row " + id;
    }

    @Test
    public void sendDatabaseWritesTheSortedRowsIntoThePu294() throws Exception {
        DatabaseDataSource ds = dataSource("PU294", "/dev/ttyUSB1");
        // an identification longer than the instrument keeps, revised before 2000
        DatabaseTable table = ds.getApplianceTable();
        table.newRow();
        table.setValue("IDENTIFICATION", "1234567890123456");
        table.setValue("LOCATION", "Kitchen");
        table.setValue("LAST_REVISION", new GregorianCalendar(1999, Calendar.MARCH, 15).getTime());
        // The device is closed only after the transfer has reported, and only then is the image
        // file opened for reading.
        try (StandIn device = new StandIn("/dev/ttyUSB1", "PU294", image)) {
            transfer(d -> d.sendDatabase(ds, finished::add), null, null);
        }
        // Three rows of 36 bytes each, in id order 1001, 1002, then the long id, even though 1002
        // was entered first: the ids end at bytes 6, 42 and 78, and location and date follow at
        // 32, 68 and 104.
        byte[] row = new byte[108];
        try (RandomAccessFile memory = new RandomAccessFile(image, "r")) {
            memory.seek(0x200);
            assertEquals(1, memory.readByte());
            memory.seek(0x206);
            assertEquals(0x4711, memory.readShort());
            memory.seek(0x1A000);
            memory.readFully(row);
        }
        // 1001 first: id in BCD, "Ke" of Kettle in 12-bit characters, location 2, no date = 1.1.2000
        assertEquals(0x1001, (row[5] & 0xFF) << 8 | row[6] & 0xFF);
        assertArrayEquals(new byte[]{0x4B, 0x50, 0x06}, java.util.Arrays.copyOfRange(row, 7, 10));
        // The date word for 1.1.2000 is 0 + (1 << 7) + (1 << 11) = 2176 = 0x0880, stored low byte
        // first as 0x80, 0x08.
        assertArrayEquals(new byte[]{2, 0, (byte) 0x80, 0x08}, java.util.Arrays.copyOfRange(row, 32, 36));
        // 1002: location 1, 15.3.2026 = 26 + (3 << 7) + (15 << 11)
        assertEquals(0x1002, (row[41] & 0xFF) << 8 | row[42] & 0xFF);
        // 26 + 384 + 30720 = 31130 = 0x799A, stored low byte first as 0x9A, 0x79.
        assertArrayEquals(new byte[]{1, 0, (byte) 0x9A, 0x79}, java.util.Arrays.copyOfRange(row, 68, 72));
        // its first 14 digits, and 1.1.2000 for the date out of range
        assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78, (byte) 0x90, 0x12, 0x34}, java.util.Arrays.copyOfRange(row, 72, 79));
        assertArrayEquals(new byte[]{2, 0, (byte) 0x80, 0x08}, java.util.Arrays.copyOfRange(row, 104, 108));
    }

    /** Cancel during a read closes the dialog; the listener hears nothing of a cancelled read. */
    @Test
    public void cancelledReadClosesTheDialog() throws Exception {
        DatabaseDataSource ds = dataSource("PU294", "/dev/ttyUSB1");
        StandIn.image(image, 0x40000, 0);
        try (StandIn device = new StandIn("/dev/ttyUSB1", "PU294", image)) {
            SwingUtilities.invokeLater(() -> new TransferDialog((java.awt.Frame) null).receiveData(ds, finished::add));
            TransferDialog dialog = StandIn.find(TransferDialog.class);
            StandIn.click(dialog, "Cancel");
            // After Cancel, the dialog has up to 100 × 100 ms = 10 seconds to stop being
            // displayable.
            for (int i = 0; i < 100 && dialog.isDisplayable(); i++) {
                Thread.sleep(100);
            }
            assertFalse(dialog.isDisplayable());
            // One second with nothing in the queue counts as proof that the listener was not
            // called.
            assertNull(finished.poll(1, TimeUnit.SECONDS));
        }
    }

    @Test
    public void readDataFromPu294KeepsTheWorseReadings() throws Exception {
        DatabaseDataSource ds = dataSource("PU294", "/dev/ttyUSB1");
        // This is the header the send test checks, with a 1 at 0x200 and 0x4711 read big-endian at
        // 0x206, which is why the customer dialog offers 4711.
        StandIn.image(image, 0x40000, 0x200, 1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x47, 0x11);
        try (RandomAccessFile memory = new RandomAccessFile(image, "rw")) {
            memory.seek(0x280);
            // These bytes are written from 0x280 on, after the header; the values asserted at the
            // end are what the read must make of them, including keeping the worse of repeated
            // readings.
            for (int b : StandIn.records(new int[]{0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x10, 0x01},
                    new int[]{2, 0, 0, 0x08, 2, 0x01, 0x12, 0x26},
                    new int[]{1, 2, 250, 0}, new int[]{1, 1, 0xAD, 0}, new int[]{1, 2, 250, 0},
                    new int[]{1, 8, 12, 0}, new int[]{1, 8, 27, 0},
                    new int[]{0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xAB, 0x02},
                    new int[]{1, 4, 0xFD, 0x08}, new int[]{1, 0x40, 0xDC, 0x05, 0x7E, 0x04})) {
                memory.write(b);
            }
        }
        // Counted before the read, so that the check after it shows the customer dialog removed
        // the listener it had added to the shared model.
        int listeners = Settings.settings.getUsersListModel().getListDataListeners().length;
        try (StandIn device = new StandIn("/dev/ttyUSB1", "PU294", image, "badcrc=2")) {
            transfer(d -> d.receiveData(ds, finished::add), "4711", "4711");
        }
        // the customer dialog is gone and no longer listens to the shared users model
        assertEquals(listeners, Settings.settings.getUsersListModel().getListDataListeners().length);
        DatabaseTable table = ds.getApplianceTable();
        // Values come back as Float objects, so the expected literals must be floats; a Double
        // would never be equal.
        assertEquals(1.73e6f, value(table, "1001", "RISO"));
        assertEquals(0.27f, value(table, "1001", "RPE"));
        // The time is compared in whole seconds, 8:00 on 1 December 2026 in the default time zone,
        // dropping any milliseconds.
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 1, 8, 0).getTimeInMillis() / 1000,
                ((java.util.Date) value(table, "1001", "LAST_REVISION")).getTime() / 1000);
        // 0xAB holds no digit: the number reads "02"
        DatabaseTable added = ds.getNewAppliancesDatabase();
        assertEquals(230.1f, value(added, "02", "ULN"));
        assertEquals(150f, value(added, "02", "U0"));
        assertEquals(115f, value(added, "02", "U0P"));
    }

    @Test
    public void readDataFromPu194() throws Exception {
        DatabaseDataSource ds = dataSource("PU194", "/dev/ttyUSB2");
        StandIn.image(image, 8192, 0, StandIn.records(new int[]{0x0F, 0x59, 0x01, 0x0C, 0},
                new int[]{1, 0x01, 0x09, 0, 0, 0, 0, 0}, new int[]{3, 0xD2, 0x04, 0, 0, 3},
                new int[]{4, 15, 0, 0, 0, 2, 0, 0}, new int[]{0x0F, 0x0B, 0, 0, 0},
                new int[]{13, 0xE8, 0x03, 0, 0, 0, 0, 0}));
        try (StandIn device = new StandIn("/dev/ttyUSB2", "PU194", image, "badcrc=1")) {
            // The PU194 read offers no id to the customer dialog, so an empty shownId is expected
            // and 4711 is typed.
            transfer(d -> d.receiveData(ds, finished::add), "", "4711");
        }
        DatabaseTable added = ds.getNewAppliancesDatabase();
        // Both appliances read from the PU194 are looked up in the new-appliances table by their
        // eight-digit ids.
        assertEquals(230.5f, value(added, "00120345", "ULN"));
        assertEquals(1.234e7f, value(added, "00120345", "RISO"));
        assertEquals(0.15f, value(added, "00120345", "RPE"));
        assertEquals(0.01f, value(added, "00000011", "IDELTA"));
    }
}
