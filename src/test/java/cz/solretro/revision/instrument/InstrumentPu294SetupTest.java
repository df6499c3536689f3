package cz.solretro.revision.instrument;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

/**
 * PU294 setup (read, change, write) and firmware upgrade from a file through InstrumentPu294Setup
 * against the device stand-in on /dev/ttyUSB3.
 */
public class InstrumentPu294SetupTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Locale locale = Locale.getDefault();
    private File image;
    private InstrumentPu294Setup setup;

    @Before
    public void setUp() throws Exception {
        // US locale, so the limit shows with a decimal point ("1.5") and the buttons carry their
        // English texts.
        Locale.setDefault(Locale.US);
        image = new File(dir.getRoot(), "pu294.img");
        // The dialog is built on the event thread; tearDown disposes of it there as well.
        SwingUtilities.invokeAndWait(() -> setup = new InstrumentPu294Setup(new InstrumentPu294("/dev/ttyUSB3"), null, false));
    }

    @After
    public void tearDown() throws Exception {
        SwingUtilities.invokeAndWait(setup::dispose);
        Locale.setDefault(locale);
    }

    /** Reads the setup from the device into the dialog on the event thread. */
    private void readSetup() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                // Run on the event thread; an IOException fails the test as an AssertionError.
                setup.setupFrame();
            } catch (java.io.IOException ex) {
                throw new AssertionError(ex);
            }
        });
    }

    @Test
    public void setupIsReadChangedAndWritten() throws Exception {
        // English, RPE beep on, beep limit 1.50 Ohm, number beep off
        StandIn.image(image, 0x40000, 0, 1, 1, 150, 0, 0);
        try (StandIn device = new StandIn("/dev/ttyUSB3", "PU294", image)) {
            readSetup();
            SwingUtilities.invokeAndWait(() -> setup.setVisible(true));
            JComboBox<?> language = StandIn.find(setup, JComboBox.class);
            JTextField limit = StandIn.find(setup, JTextField.class);
            JCheckBox rpeBeep = (JCheckBox) StandIn.button(setup, "Enable");
            JCheckBox numberBeep = (JCheckBox) StandIn.button(setup, "Edit number beep");
            assertEquals(1, language.getSelectedIndex());
            assertTrue(rpeBeep.isSelected());
            assertEquals("1.5", limit.getText());
            assertFalse(numberBeep.isSelected());
            SwingUtilities.invokeAndWait(() -> {
                language.setSelectedIndex(2);
                limit.setText("0.8");
                numberBeep.setSelected(true);
            });
            StandIn.click(setup, "OK");
            // the dialog hides when the setup is written
            for (int i = 0; i < 100 && setup.isVisible(); i++) {
                Thread.sleep(100);
            }
            assertFalse(setup.isVisible());
            // Written setup: language 2, RPE beep 1, limit 0.80 Ohm as 80 hundredths (low byte
            // first: 80, 0), number beep 1. The original limit bytes 150, 0 were 1.50 Ohm.
            assertArrayEquals(new byte[]{2, 1, 80, 0, 1}, Arrays.copyOf(Files.readAllBytes(image.toPath()), 5));
        }
    }

    /** A device in its boot loader fails the setup read; the port is free for the next try. */
    @Test
    public void failedSetupReadClosesThePort() throws Exception {
        StandIn.image(image, 0x40000, 0, 1, 1, 150, 0, 0);
        // With "boot=256" the device answers as its boot loader, so the setup read must fail.
        try (StandIn device = new StandIn("/dev/ttyUSB3", "PU294", image, "boot=256")) {
            // Called from the test thread rather than through readSetup, so the IOException
            // reaches the catch below unwrapped.
            setup.setupFrame();
            fail("the setup was read from the boot loader");
        } catch (java.io.IOException expected) {
        }
        // A second device on the same port; the read succeeds only if the failed attempt let go of
        // the port.
        try (StandIn device = new StandIn("/dev/ttyUSB3", "PU294", image)) {
            readSetup();
        }
        assertEquals("1.5", StandIn.find(setup, JTextField.class).getText());
    }

    private static int fcs(int crc, byte[] data) {
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // Bit-reflected CRC-16 with polynomial 0x8408, one bit per step, low bit first.
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
            }
        }
        return crc;
    }

    /**
     * Firmware file: signature, block size 256, memory size 1024, then four blocks each with its
     * FCS (low byte first); the block numbered bad gets a wrong FCS.
     */
    private byte[] firmware(File firmware, int bad) throws Exception {
        byte[] flash = new byte[1024];
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(firmware))) {
            out.write("PU294FW1".getBytes("US-ASCII"));
            // Low byte first: 0, 1 is 256 (block size) and 0, 4 is 1024 (memory size).
            out.write(new byte[]{0, 1, 0, 4, 0, 0});
            for (int k = 0; k < 4; k++) {
                byte[] block = new byte[256];
                for (int i = 0; i < 256; i++) {
                    // Each block gets different contents, so a block written to the wrong address
                    // shows up in the image compare.
                    block[i] = (byte) (k * 31 + i * 7);
                }
                System.arraycopy(block, 0, flash, k * 256, 256);
                // Flipping the lowest bit spoils the FCS of block bad only; -1 matches no block.
                int crc = fcs(0xFFFF, block) ^ (k == bad ? 1 : 0);
                out.write(block);
                out.write(new byte[]{(byte) crc, (byte) (crc >> 8)});
            }
        }
        return flash;
    }

    /** Upgrade from the firmware file chosen in the setup dialog; returns the message shown at the end. */
    private Object upgrade(File firmware) throws Exception {
        try (StandIn device = new StandIn("/dev/ttyUSB3", "PU294", image, "boot=256")) {
            SwingUtilities.invokeLater(() -> setup.setVisible(true));
            StandIn.click(setup, "Upgrade from file...");
            JFileChooser chooser = StandIn.find(JFileChooser.class);
            // The chooser's dialog is modal; its file is set and approved from the event thread.
            SwingUtilities.invokeLater(() -> {
                chooser.setSelectedFile(firmware);
                chooser.approveSelection();
            });
            JOptionPane message = StandIn.find(JOptionPane.class);
            // The message window is closed so the next find does not return this message again.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(message).dispose());
            return message.getMessage();
        }
    }

    @Test
    public void firmwareUpgradeFromFile() throws Exception {
        File firmware = new File(dir.getRoot(), "new.bin");
        byte[] flash = firmware(firmware, -1);
        assertEquals("Upgrade finished", upgrade(firmware));
        // Only the first 1024 bytes, the memory size in the file header, are compared.
        assertArrayEquals(flash, Arrays.copyOf(Files.readAllBytes(image.toPath()), 1024));
    }

    /** A block the device does not take, or a file that cannot be opened, is reported as failed. */
    @Test
    public void failedFirmwareUpgradeIsReported() throws Exception {
        File firmware = new File(dir.getRoot(), "bad.bin");
        firmware(firmware, 1);
        assertEquals("The firmware upgrade failed.", upgrade(firmware));
        // A missing file gives the same message as a refused block.
        assertEquals("The firmware upgrade failed.", upgrade(new File(dir.getRoot(), "missing.bin")));
    }
}
