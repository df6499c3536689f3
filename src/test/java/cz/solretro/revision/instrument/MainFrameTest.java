/*
 * Drives MainFrame's Read, Autodetect and Delete buttons against a PU298 device process that
 * StandIn starts on /dev/ttyUSB0 from a memory image file, then checks the tree, the button text,
 * the image and the dump file. One device process serves every test of the class, while show()
 * rewrites the image and opens a fresh frame before each test and hide() disposes it after. Clicks
 * are queued on the event thread and their results appear later, so each test polls with 100 ms
 * sleeps, up to 300 times (30 s), before it asserts.
 */
package cz.solretro.revision.instrument;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The instrument test program's jobs (Read, Autodetect, Delete) against a PU298 stand-in on
 * /dev/ttyUSB0, the port MainFrame uses.
 */
public class MainFrameTest {

    /**
     * Memory file the device process works on; removed before it starts so that only what show()
     * writes is in it.
     */
    private static final File IMAGE = new File("target/pu298-test.img");
    /**
     * Relative path, so it lands in the working directory; Read must leave it equal to the image,
     * Delete must leave it the image's length, and stopDevice removes it.
     */
    private static final File DUMP = new File("pu298.bin");
    /**
     * Taken when the class loads, before startDevice switches to US, so stopDevice can put it
     * back.
     */
    private static final Locale LOCALE = Locale.getDefault();
    private static StandIn device;
    private MainFrame frame;

    @BeforeClass
    public static void startDevice() throws Exception {
        // US locale makes readings format with a dot, as in "230.5 V" below.
        Locale.setDefault(Locale.US);
        IMAGE.delete();
        device = new StandIn("/dev/ttyUSB0", "PU298", IMAGE);
    }

    @AfterClass
    public static void stopDevice() throws Exception {
        // close destroys the socat process and waits for it to end.
        device.close();
        DUMP.delete();
        Locale.setDefault(LOCALE);
    }

    /**
     * Rewrites the image before each test: 0x20000 bytes of 0xFF with the packed 8-byte records at
     * address 0, so an earlier test's Delete does not leak into this one.
     */
    @Before
    public void show() throws Exception {
        // two appliances; 0xAB (number 171) and 0xAD (P = 173 W) go escaped over the line
        StandIn.image(IMAGE, 0x20000, 0, StandIn.records(
                new int[]{0, 0xFF, 171, 0}, new int[]{2, 0x15, 0x30, 0x09, 4, 0x10, 0x12, 0x26},
                new int[]{1, 0, 0x01, 0x09}, new int[]{1, 3, 145, 0}, new int[]{1, 6, 0xAD, 0},
                new int[]{1, 14, 0xD4, 0x03}, new int[]{1, 21, 123, 0, 45, 0},
                new int[]{0, 0xFF, 102, 0}, new int[]{2, 0, 5, 0x14, 5, 0x11, 0x12, 0x26},
                new int[]{1, 10, 0xF4, 0x01}, new int[]{1, 15, 35, 0}, new int[]{1, 18, 0xCF, 0x07}));
        // invokeAndWait guarantees frame is assigned and shown before the test method reads it.
        SwingUtilities.invokeAndWait(() -> {
            frame = new MainFrame();
            frame.setVisible(true);
        });
    }

    @After
    public void hide() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    /**
     * Labels of the node's direct children, in tree order, taken from toString.
     */
    private List<String> children(TreeNode node) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            list.add(node.getChildAt(i).toString());
        }
        return list;
    }

    @Test
    public void readShowsAppliancesWithDatesAndReadings() throws Exception {
        StandIn.click(frame, "Read");
        JTree tree = StandIn.find(frame, JTree.class);
        // The root gets children only once the queued Read job has filled the model; the loop
        // gives it up to 30 s.
        for (int i = 0; i < 300 && tree.getModel().getChildCount(tree.getModel().getRoot()) == 0; i++) {
            Thread.sleep(100);
        }
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        assertEquals("PU298", root.toString());
        // Appliances appear in the order of their records in the image, labelled with their
        // numbers.
        assertEquals(List.of("171", "102"), children(root));
        TreeNode first = root.getChildAt(0);
        // Each appliance node starts with a Date child, so the readings are compared from index 1
        // onward.
        assertTrue(((javax.swing.tree.DefaultMutableTreeNode) first.getChildAt(0)).getUserObject() instanceof Date);
        assertEquals(List.of("<HTML>U<SUB>LN</SUB>=230.5 V", "<HTML>I<SUB>N</SUB>=1.45 A", "<HTML>P=173 W",
                "<HTML>I<SUB>\u0394</SUB>=9.8 mA", "<HTML>U<SUB>0</SUB>=12.3 V", "<HTML>U<SUB>0P</SUB>=4.5 V"),
                children(first).subList(1, 7));
        assertEquals(List.of("<HTML>S=500 VA", "<HTML>I<SUB>PE</SUB>=0.35 mA", "<HTML>U<SUB>1M</SUB>=199.9 V"),
                children(root.getChildAt(1)).subList(1, 4));
        // Read also writes the whole memory to DUMP, and isOpen (which looks through
        // /proc/self/fd) must find no descriptor still holding it.
        assertArrayEquals(Files.readAllBytes(IMAGE.toPath()), Files.readAllBytes(DUMP.toPath()));
        assertFalse(StandIn.isOpen(DUMP));
    }

    @Test
    public void autodetectShowsTheInstrumentOnThePort() throws Exception {
        JButton button = (JButton) StandIn.button(frame, "Autodetect");
        assertEquals("Autodetect", button.getText());
        StandIn.click(frame, "Autodetect");
        // The button text changes from "Autodetect" to the detected type once detection finishes.
        for (int i = 0; i < 300 && !"PU298".equals(button.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals("PU298", button.getText());
    }

    @Test
    public void deleteFillsTheMemoryWithAA() throws Exception {
        // Removing the old dump makes the length wait below see only the file this Delete writes.
        DUMP.delete();
        StandIn.click(frame, "Delete");
        byte[] memory = null;
        // The read sits in the loop condition, so memory always holds the latest snapshot; the
        // loop waits for the last byte of the region Delete fills.
        for (int i = 0; i < 300 && (memory = Files.readAllBytes(IMAGE.toPath()))[320 * 256 - 1] != (byte) 0xAA; i++) {
            Thread.sleep(100);
        }
        for (int i = 0; i < memory.length; i++) {
            // Below the bound every byte must be 0xAA; above it the 0xFF written by show() must be
            // untouched.
            assertEquals("byte " + i, i < 320 * 256 ? (byte) 0xAA : (byte) 0xFF, memory[i]);
        }
        // the dump of the written memory is closed once written
        for (int i = 0; i < 300 && DUMP.length() < memory.length; i++) {
            Thread.sleep(100);
        }
        // An empty invokeAndWait lets event-thread work already queued run before the file is
        // checked.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals(memory.length, DUMP.length());
        assertFalse(StandIn.isOpen(DUMP));
    }
}
