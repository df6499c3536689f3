/*
 * Runs the ReviSoftDB main window end to end. start calls WizardMain.main with an ini path on the
 * event thread and returns the showing frame, and click and button find a button on the current
 * panel by its resource-bundle text. The when helpers start background watchers that answer modal
 * dialogs, file choosers and message boxes as they appear. A watcher must be registered before the
 * click that opens its dialog, because click waits until that modal dialog closes. answerMessages
 * records each message it answers in messages, which the tests compare with bundle texts, and
 * tearDown disposes the windows and resets the shared Settings.settings for later tests.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.StandIn;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.FileInputStream;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.*;

/**
 * ReviSoftDB as a user runs it: WizardMain started with an ini path, driven through its buttons
 * and the dialogs they open.
 */
public class WizardMainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Loaded when the test instance is built, before setUp sets English; button texts are matched
     * against this bundle, which does not follow a later language switch inside the application.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
    /**
     * Written on the event thread by the answered dialogs and read by the test thread.
     */
    private final List<Object> messages = Collections.synchronizedList(new ArrayList<Object>());
    private Locale locale;
    private String home;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        home = System.getProperty("user.home");
        Locale.setDefault(Locale.ENGLISH);
        // The shared settings start each test with empty properties, so nothing from an earlier
        // ini carries over.
        Settings.settings.setProperties(new Properties());
        Settings.settings.setLocale(Locale.ENGLISH);
    }

    @After
    public void tearDown() {
        // Disposes every window, shown or not, including dialogs left open by a failed test.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
        Locale.setDefault(locale);
        System.setProperty("user.home", home);
        // the shared settings as other tests find them
        Settings.settings.setProperties(new Properties());
        // Limits, revision periods and users are reset as well as the properties, because the
        // settings dialog test changes all of them on the shared object.
        Settings.settings.setMeasurementLimits(new java.util.HashMap<String, SettingsLimit.Limit>());
        Settings.settings.revisionPeriodProperties = new Properties();
        Settings.settings.setUsers(new ArrayList<Settings.User>());
    }

    /** J1 without an ini, J2 settings through SettingsDialog, J3 user, J14 exit: all kept in the ini. */
    @Test(timeout = 60000)
    public void settingsChangedInDialogAreSavedOnExit() throws Exception {
        // A fresh home directory; the check below shows that starting creates a ReviSoftDB folder
        // inside it.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
        File ini = new File(tmp.getRoot(), "ReviSoftDB.ini");
        String base = tmp.newFolder("base").getPath();
        // Registered before start, because main reports two errors in message boxes before the
        // first panel appears.
        answerMessages(2);
        WizardMain frame = start(ini);
        // no ini and no customer table: both are reported, then the first panel shows
        assertEquals(List.of(bundle.getString("OpenIniFileError"), bundle.getString("OpenCustomersError")), messages);
        assertTrue(new File(System.getProperty("user.home"), "ReviSoftDB").isDirectory());
        AbstractButton setup = button(frame, "Setup");
        assertEquals(230, setup.getWidth());
        assertTrue(setup.getY() > button(frame, "Template").getY());

        // Cancel keeps everything
        when(SettingsDialog.class, d -> {
            ((JComboBox) get(d, "jComboBox1")).setSelectedItem("PU194");
            ((JButton) get(d, "jButton2")).doClick();
        });
        // With empty properties the instrument is PU294, and after Cancel (jButton2) it still is.
        click(frame, "Setup");
        assertEquals("PU294", Settings.settings.getInstrument());

        // Kept so the check below can show that the dialog saves new limit objects: this one still
        // holds 0.3 after RPE was set to 0.2.
        SettingsLimit.Limit oldRpe = Settings.settings.getMeasurementLimit("RPE");
        // Fills every part of the dialog, then jButton1 saves. jComboBox3 is set through its
        // model, because JComboBox.setSelectedItem on a non-editable box ignores an item that is
        // not in its list.
        when(SettingsDialog.class, d -> {
            ((JComboBox) get(d, "jComboBox1")).setSelectedItem("PU194");
            ((JComboBox) get(d, "jComboBox2")).setSelectedItem("/dev/ttyUSB4");
            ((JComboBox) get(d, "jComboBox3")).getModel().setSelectedItem("PDF");
            ((JTextField) get(d, "jTextField1")).setText(base);
            ((JComboBox) get(d, "jComboBox4")).setSelectedItem(Locale.GERMANY);
            ((JTextField) get(d, "jTextField2")).setText("PN-7");
            ((JTextField) get(d, "jTextField3")).setText("R-%");
            // Boxes 1 to 4 are turned off and box 5 on; the reloaded ini shows these as four false
            // flags and SaveWindows true.
            for (int i = 1; i <= 4; i++) {
                ((JCheckBox) get(d, "jCheckBox" + i)).setSelected(false);
            }
            ((JCheckBox) get(d, "jCheckBox5")).setSelected(true);
            JButton addUser = get(d, "jButton4");
            TableModel users = ((JTable) get(d, "jTable1")).getModel();
            // Each click appends an empty user row; column 0 takes the name and column 1 a note,
            // which the reload returns as getUserNote.
            addUser.doClick();
            users.setValueAt("Anna", 0, 0);
            users.setValueAt("inspector", 0, 1);
            addUser.doClick();
            users.setValueAt("Bob", 1, 0);
            ((JComboBox) get(d, "jComboBox5")).setSelectedItem("Anna");
            TableModel limits = ((JTable) get(d, "jTable2")).getModel();
            // Column 5 of the RPE row takes 0.2 and column 1 of the RISO row takes the limit kind;
            // the reload finds both limits to be Maximum.
            for (int i = 0; i < limits.getRowCount(); i++) {
                if (limits.getValueAt(i, 0).equals("RPE")) {
                    limits.setValueAt(0.2f, i, 5);
                }
            }
            for (int i = 0; i < limits.getRowCount(); i++) {
                if (limits.getValueAt(i, 0).equals("RISO")) {
                    limits.setValueAt("Maximum", i, 1);
                    break;
                }
            }
            ((JComboBox) get(d, "jComboBox9")).setSelectedItem("medic");
            ((JTable) get(d, "jTable3")).getModel().setValueAt(36, 0, 1);
            ((JButton) get(d, "jButton1")).doClick();
        });
        // Registered before the click, because the dialog's save leads to one more message box:
        // the new base directory has no customer table.
        answerMessages(1);
        click(frame, "Setup");
        // new base directory without a customer table; the window was rebuilt in the new language
        assertEquals(List.of(bundle.getString("OpenIniFileError"), bundle.getString("OpenCustomersError"),
                bundle.getString("OpenCustomersError")), messages);
        assertEquals(Locale.GERMANY, Locale.getDefault());
        // one close listener of its own after the rebuild
        assertEquals(1, java.util.Arrays.stream(frame.getWindowListeners())
                .filter(l -> l.getClass().getEnclosingClass() == WizardMain.class).count());
        assertEquals(0.3f, oldRpe.getLimits().get(0).getValue(), 0f);

        JComboBox userBox = get(frame, "jComboBox1");
        // Index 1 of the user box, which the reload shows to be Bob, becomes the actual user.
        SwingUtilities.invokeAndWait(() -> userBox.setSelectedItem(userBox.getModel().getElementAt(1)));
        // Calls each close listener directly on the event thread instead of closing the window,
        // which runs the exit path that writes the ini.
        SwingUtilities.invokeAndWait(() -> {
            for (WindowListener l : frame.getWindowListeners()) {
                l.windowClosing(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            }
        });

        // A separate Settings reads the file, so the checks see what was written and not the
        // shared object's state.
        Settings back = new Settings();
        back.load(ini);
        assertEquals("PU194", back.getInstrument());
        assertEquals("/dev/ttyUSB4", back.getSerialPortName());
        assertEquals("PDF", back.getPrinterName());
        assertEquals(base, back.getBaseDirectory());
        assertEquals(Locale.GERMANY, back.getLocale());
        assertEquals("PN-7", back.getProductNumber());
        assertEquals("R-%", back.getProtocolNumberFormat());
        assertFalse(back.isSupposeFunctionTest() || back.isSupposeVisualTest()
                || back.isMessageAfterTransfer() || back.isFillRevisionInterval());
        assertTrue(back.getBoolean("SaveWindows"));
        assertEquals("[Anna, Bob]", back.getUsers().toString());
        assertEquals("inspector", back.getUserNote("Anna"));
        assertEquals("Bob", back.getActualUser());
        SettingsLimit.Limit rpe = back.getMeasurementLimit("RPE");
        assertTrue(rpe instanceof SettingsLimit.Maximum);
        assertEquals(0.2f, rpe.getLimits().get(0).getValue(), 0f);
        SettingsLimit.Limit riso = back.getMeasurementLimit("RISO");
        assertTrue(riso instanceof SettingsLimit.Maximum);
        // RISO keeps its four limit values after its kind changed to Maximum.
        assertEquals(4, riso.getLimits().size());
        assertEquals(10, back.getMeasurementNames().size());
        assertEquals("medic", back.getDefaultForm(ApplianceType.ApplianceSubType.TYPE6));
        assertEquals("appliance", back.getDefaultForm(ApplianceType.ApplianceSubType.TYPE12));
        // Only the period edited in the table moves to 36; the B_BF period for the same subtype
        // stays 6.
        assertEquals(36, back.getPeriod(ApplianceType.ApplianceSubType.TYPE12,
                ApplianceType.ApplianceGroup.A_B, ApplianceType.ApplianceClass.I));
        assertEquals(6, back.getPeriod(ApplianceType.ApplianceSubType.TYPE12,
                ApplianceType.ApplianceGroup.B_BF, ApplianceType.ApplianceClass.I));
    }

    /** Customers C1, with an appliance table, and C2, without, in a new base directory; the ini names it. */
    private File customers() throws Exception {
        File base = tmp.newFolder("base");
        Settings.settings.setBaseDirectory(base.getPath());
        DatabaseDataSource data = new DatabaseDataSource("PU294", "/dev/null");
        data.createCustomerTable();
        data.newCustomer("C1");
        data.newCustomer("C2");
        data.createAppliances("C1");
        // Closed so the tables are on disk before the ini is written and the application opens
        // them.
        data.close();
        File ini = new File(tmp.getRoot(), "wizard.ini");
        // Saves the shared settings, whose base directory is the folder just filled, to the ini
        // that the tests pass to start.
        Settings.settings.save(ini);
        return ini;
    }

    /** J1 with an ini, J4 select customer, J7 backup and restore from the database panel. */
    @Test(timeout = 60000)
    public void backupAndRestoreThroughTheDatabasePanel() throws Exception {
        WizardMain frame = start(customers());
        File base = new File(Settings.settings.getBaseDirectory());
        assertEquals(List.of(), messages);

        when(SelectCustomerDialog.class, d -> {
            ((JList) get(d, "jList1")).setSelectedIndex(0);
            ((JButton) get(d, "jButton1")).doClick();
        });
        click(frame, "Select_customer");
        assertEquals("C1", ((JLabel) get(frame, "jLabel1")).getText());

        // Database then Backup lead to a panel whose own Backup and Restore buttons open a file
        // chooser; button searches only the content pane the frame shows now.
        click(frame, "Database");
        click(frame, "Backup");
        when(JFileChooser.class, c -> {
            // The name is given without an extension, and the backup appears as save.zip.
            c.setSelectedFile(new File(tmp.getRoot(), "save"));
            c.approveSelection();
        });
        click(frame, "Backup");
        // after the backup no customer is open, so no empty nameless appliance table follows
        DatabaseDataSource source = get(frame, "databaseSource");
        assertFalse(source.isApplianceTableOpen());
        assertEquals("", ((JLabel) get(frame, "jLabel1")).getText());
        Set<String> names = new HashSet<String>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(tmp.getRoot(), "save.zip")))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                names.add(e.getName());
            }
        }
        // C2 has no appliance table, so the backup holds only the customer table and C1's file.
        assertEquals(Set.of("CUSTOMER.data", "C1.data"), names);

        // a backup named in upper case restores too
        File upper = new File(tmp.getRoot(), "SAVE.ZIP");
        assertTrue(new File(tmp.getRoot(), "save.zip").renameTo(upper));
        // Deleting C1.data makes the restore visible: the file is back afterwards.
        assertTrue(new File(base, "C1.data").delete());
        click(frame, "Database");
        click(frame, "Backup");
        when(JFileChooser.class, c -> {
            c.setSelectedFile(upper);
            c.approveSelection();
        });
        answerMessages(1);
        click(frame, "Restore");
        assertEquals(List.of(bundle.getString("ConfirmRestore")), messages);
        assertTrue(new File(base, "C1.data").isFile());
        assertEquals(2, source.getCustomerTable().getRowCount());
    }

    /**
     * J7 left by Cancel, by No, or by a failure: the customer table is open again. J4 of a customer
     * whose appliance table cannot be opened: the labels show that customer.
     */
    @Test(timeout = 60000)
    public void backupAndRestoreLeftEarlyKeepTheCustomerTable() throws Exception {
        WizardMain frame = start(customers());
        DatabaseDataSource source = get(frame, "databaseSource");
        File zip = new File(tmp.getRoot(), "save.zip");
        assertTrue(zip.createNewFile());
        // Cancel, then a path that can be neither written nor read (Restore answered Yes)
        String[] keys = {"Backup", "Backup", "Restore", "Restore"};
        // Even steps cancel the chooser, and odd steps pick a path inside a missing folder. The
        // answers 0, 1, 0, 2 match the boxes each step raises: none, BackupError, none, then
        // ConfirmRestore and RestoreError.
        int[] answers = {0, 1, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            click(frame, "Database");
            click(frame, "Backup");
            when(JFileChooser.class, i % 2 == 0 ? JFileChooser::cancelSelection : c -> {
                c.setSelectedFile(new File(tmp.getRoot(), "missing/save.zip"));
                c.approveSelection();
            });
            // With a count of 0, the watcher's loop ends at once and answers nothing.
            answerMessages(answers[i]);
            click(frame, keys[i]);
            assertEquals("CUSTOMER", source.getCustomerTable().getTableName());
            assertEquals(2, source.getCustomerTable().getRowCount());
        }
        assertEquals(List.of(bundle.getString("BackupError"), bundle.getString("ConfirmRestore"),
                bundle.getString("RestoreError")), messages);
        click(frame, "Database");
        click(frame, "Backup");
        when(JFileChooser.class, c -> {
            c.setSelectedFile(zip);
            c.approveSelection();
        });
        // Answering No turns down the restore of an existing zip, so both customers remain.
        when(JOptionPane.class, p -> p.setValue(JOptionPane.NO_OPTION));
        click(frame, "Restore");
        assertEquals(2, source.getCustomerTable().getRowCount());

        when(SelectCustomerDialog.class, d -> {
            ((JList) get(d, "jList1")).setSelectedIndex(1);
            ((JButton) get(d, "jButton1")).doClick();
        });
        answerMessages(1);
        click(frame, "Select_customer");
        // This is the fourth message, after the three from the loop.
        assertEquals(bundle.getString("OpenApplianceError"), messages.get(3));
        assertEquals("C2", ((JLabel) get(frame, "jLabel1")).getText());

        // J12 by date range with no dates chosen opens nothing
        click(frame, "Print");
        click(frame, "Print_forms");
        click(frame, "From_to_date");
        // Every window is checked, since a PrintFormView would open as a window of its own.
        for (Window w : Window.getWindows()) {
            assertFalse(w instanceof PrintFormView && w.isShowing());
        }
    }

    /**
     * J9: after a Shift+Ctrl click has read the test instrument, a plain click reads the PU294 of
     * the settings; the labels show the customer the data went into.
     */
    @Test(timeout = 60000)
    public void readDataUsesTheConfiguredInstrumentAgain() throws Exception {
        File image = new File(tmp.getRoot(), "pu294.img");
        // The same header as in the PU294 read of TransferDialogTest, so the customer dialog
        // offers 4711; one appliance record follows at 0x280.
        StandIn.image(image, 0x40000, 0x200, 1, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x47, 0x11);
        try (RandomAccessFile memory = new RandomAccessFile(image, "rw")) {
            memory.seek(0x280);
            for (int b : StandIn.records(new int[]{0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x10, 0x01}, new int[]{1, 2, 250, 0})) {
                memory.write(b);
            }
        }
        // Set before customers() saves the ini, so the application uses /dev/ttyUSB5, where the
        // StandIn below listens.
        Settings.settings.setSerialPortName("/dev/ttyUSB5");
        WizardMain frame = start(customers());
        List<String> titles = Collections.synchronizedList(new ArrayList<String>());
        // Records the title of the transfer that the Shift+Ctrl click opens, then presses its
        // jButton1.
        when(TransferDialog.class, d -> {
            titles.add(d.getTitle());
            ((JButton) get(d, "jButton1")).doClick();
        });
        AbstractButton read = button(frame, "Read_data_from_instrument");
        // doClick carries no modifiers, so the action listener is called directly with Shift and
        // Ctrl set; the titles list shows this opened the dialog titled Test.
        SwingUtilities.invokeAndWait(() -> read.getActionListeners()[0].actionPerformed(new ActionEvent(read,
                ActionEvent.ACTION_PERFORMED, read.getText(), ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK)));

        try (StandIn device = new StandIn("/dev/ttyUSB5", "PU294", image)) {
            // New watchers are needed, because the first TransferDialog watcher stopped after one
            // dialog.
            when(TransferDialog.class, d -> titles.add(d.getTitle()));
            when(CustomerIdDialog.class, d -> {
                titles.add(((JTextField) get(d, "jTextField1")).getText());
                ((JTextField) get(d, "jTextField1")).setText("C1");
                ((JButton) get(d, "jButton1")).doClick();
            });
            // the list of results saved where it cannot be written: the user is told
            when(AssignResultDialog.class, d -> {
                ((JButton) get(d, "jButton3")).doClick();
                ((JButton) get(d, "jButton2")).doClick();
            });
            // A path inside a missing folder, so saving the list fails and SaveListError is shown.
            when(JFileChooser.class, c -> {
                c.setSelectedFile(new File(tmp.getRoot(), "missing/list.txt"));
                c.approveSelection();
            });
            answerMessages(1);
            click(frame, "Read_data_from_instrument");
        }
        // In order: the Test dialog, the PU294 dialog, then the customer dialog offering 4711 from
        // the image.
        assertEquals(List.of("Test", "PU294", "4711"), titles);
        assertEquals(List.of(bundle.getString("SaveListError")), messages);
        assertEquals("C1", ((JLabel) get(frame, "jLabel1")).getText());
    }

    /**
     * invokeAndWait returns once main has run on the event thread; of all frames, only the showing
     * WizardMain is taken, so disposed frames from earlier tests are skipped.
     */
    private WizardMain start(File ini) throws Exception {
        SwingUtilities.invokeAndWait(() -> WizardMain.main(new String[] {ini.getPath()}));
        for (Frame f : Frame.getFrames()) {
            if (f instanceof WizardMain && f.isShowing()) {
                return (WizardMain) f;
            }
        }
        throw new AssertionError("no window");
    }

    /** Presses the button with this text on the panel the frame shows. */
    private void click(WizardMain frame, String key) throws Exception {
        AbstractButton b = button(frame, key);
        // invokeAndWait does not return while a modal dialog opened by the click is showing, so
        // that dialog's watcher must already be running.
        SwingUtilities.invokeAndWait(() -> b.doClick());
    }

    private AbstractButton button(WizardMain frame, String key) {
        for (AbstractButton b : all(frame.getContentPane(), AbstractButton.class)) {
            // bundle.getString throws for an unknown key; a known key that no button shows ends in
            // the AssertionError below.
            if (bundle.getString(key).equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError(key);
    }

    /** Answers the next count message or confirm dialogs with OK/Yes, noting their messages. */
    private void answerMessages(int count) {
        // Setting the value closes the dialog built around the option pane; for a plain message
        // box, YES_OPTION acts as OK.
        when(JOptionPane.class, count, p -> {
            messages.add(p.getMessage());
            p.setValue(JOptionPane.YES_OPTION);
        });
    }

    private <T extends Component> void when(Class<T> cls, Consumer<T> action) {
        when(cls, 1, action);
    }

    /**
     * Waits on another thread for a showing window holding a component of the class (a modal
     * dialog the next click opens) and hands it to action on the event thread, count times.
     */
    private <T extends Component> void when(Class<T> cls, int count, Consumer<T> action) {
        Thread thread = new Thread(() -> {
            // done holds the components already handed on, so a dialog still showing on the next
            // pass is not answered twice; count counts distinct components.
            Set<T> done = new HashSet<T>();
            while (done.size() < count) {
                for (Window w : Window.getWindows()) {
                    // Only showing windows are searched, so disposed or hidden dialogs from
                    // earlier steps are passed over; the first match in depth-first order is
                    // taken.
                    List<T> found = w.isShowing() ? all(w, cls) : List.of();
                    if (!found.isEmpty() && done.add(found.get(0))) {
                        // The action runs on the event thread, which a modal dialog keeps pumping,
                        // so it runs while the test thread is still waiting in click.
                        SwingUtilities.invokeLater(() -> action.accept(found.get(0)));
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // An interrupt ends the watcher before it reaches count.
                    return;
                }
            }
        });
        // Daemon, so a watcher whose dialog never appears keeps polling without keeping the JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Collects c itself and each descendant that is an instance of cls, depth first, parents
     * before their children.
     */
    private static <T> List<T> all(Component c, Class<T> cls) {
        List<T> list = new ArrayList<T>();
        if (cls.isInstance(c)) {
            list.add(cls.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                list.addAll(all(child, cls));
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses;
            // setAccessible allows reading private fields, and any reflection failure becomes an
            // AssertionError.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
