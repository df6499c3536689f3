/*
 * Drives DatabaseTableView on an appliance table as a user would, through cell editors, toolbar
 * buttons, modal dialogs, the row sorter and filter, the Form tab and import and export files, and
 * checks the results in DatabaseTable and in files read back. setUp builds a fresh base directory
 * with a customer table and the appliances of C1, adds a Float column IPE and one row A1 "Drill",
 * then opens the view. Swing work runs through edt, which waits on the event thread, while clicks
 * that may open a modal dialog go through press, which only queues them; drive then finds that
 * dialog and operates it, so the test thread is never held in a modal loop. The view shows one
 * empty row past the table's rows: editing it adds a row, and under an ascending sort it comes
 * first.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import jxl.DateCell;
import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * The customer and appliance table jobs, run through DatabaseTableView on an appliance table of
 * DatabaseDataSource in a temporary base directory. US locale: its medium dates are not read back
 * by the short formats.
 */
public class DatabaseTableViewTest {

    /**
     * Buttons are found by resource key through this bundle, so the tests depend on keys rather
     * than literal labels; getString throws for a missing key.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
    private File dir;
    private DatabaseDataSource source;
    private DatabaseTable table;
    private DatabaseTableView view;
    private JTable jt;
    private final Locale locale = Locale.getDefault();

    /**
     * A Runnable that may throw checked exceptions.
     */
    interface Action { void run() throws Exception; }

    /**
     * invokeAndWait wraps anything the action throws, assertion errors included, in an
     * InvocationTargetException, so a failure on the event thread still fails the test.
     */
    private static void edt(Action action) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Depth-first search of c's descendants (not c itself): a child is tested, then its subtree,
     * before the next sibling; returns the first match or null.
     */
    private static <T extends Component> T find(Container c, Class<T> cls, Predicate<T> p) {
        for (Component child : c.getComponents()) {
            if (cls.isInstance(child) && p.test(cls.cast(child)))
                return cls.cast(child);
            if (child instanceof Container) {
                T t = find((Container) child, cls, p);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    /**
     * Match is by the localized text of the key, so it finds any AbstractButton, toggle and check
     * buttons included.
     */
    private static AbstractButton button(Container c, String key) {
        return find(c, AbstractButton.class, b -> bundle.getString(key).equals(b.getText()));
    }

    /** Presses the button later on the event thread, as a click that may open a modal dialog. */
    private static void press(AbstractButton b) {
        // doClick on a button that opens a modal dialog returns only when the dialog closes, so it
        // must not be run through edt.
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for a showing modal window of the class (not the view) and drives it. */
    private <T extends Window> void drive(Class<T> cls, Consumer<T> driver) throws Exception {
        // Polls every window 20 ms apart, up to 500 tries (about 10 s); the view is skipped
        // because it may itself be of the class asked for. If several match, the last one in
        // getWindows order is taken.
        T found = null;
        for (int i = 0; found == null; i++) {
            assertTrue("no " + cls.getSimpleName() + " shown", i < 500);
            for (Window w : Window.getWindows())
                if (cls.isInstance(w) && w.isShowing() && w != view)
                    found = cls.cast(w);
            if (found == null)
                Thread.sleep(20);
        }
        T w = found;
        // The driver runs on the event thread; the empty edt after it lets the events it caused
        // (the dialog closing, the action that opened it returning) be handled before the test
        // checks results.
        edt(() -> driver.accept(w));
        edt(() -> {});
    }

    private void edit(int row, String id, String text) throws Exception {
        edt(() -> {
            // row is a view row, while the column id is turned from a model index into a view
            // index, so edits land correctly after columns are moved; editCellAt must start an
            // editor or the test fails.
            assertTrue(jt.editCellAt(row, jt.convertColumnIndexToView(table.findColumn(id))));
            JTextField f = (JTextField) jt.getEditorComponent();
            f.setText(text);
            // A formatted field keeps typed text uncommitted until commitEdit, so without it
            // stopCellEditing could store the old value.
            if (f instanceof JFormattedTextField)
                ((JFormattedTextField) f).commitEdit();
            // stopCellEditing returning true means the editor accepted the text; a value the table
            // refuses afterwards still passes this check.
            assertTrue(jt.getCellEditor().stopCellEditing());
        });
    }

    /**
     * Reads the model by row and column id, bypassing any sorting or filtering in the view.
     */
    private Object value(int row, String id) {
        return table.getValueAt(row, id);
    }

    private void open(DatabaseTable t) throws Exception {
        table = t;
        edt(() -> view = new DatabaseTableView(null, source, t));
        // showWindow is queued rather than waited for, so the test thread does not wait on it; the
        // loop then gives the view up to 500 × 20 ms to show.
        SwingUtilities.invokeLater(view::showWindow);
        for (int i = 0; !view.isShowing(); i++) {
            assertTrue(i < 500);
            Thread.sleep(20);
        }
        // The first JTable under the content pane is the one the tests edit.
        jt = find(view.getContentPane(), JTable.class, x -> true);
    }

    @Before
    public void setUp() throws Exception {
        // The locale is set before the source and the view are created, so editors and date
        // formats use US rules.
        Locale.setDefault(Locale.US);
        dir = Files.createTempDirectory("tables").toFile();
        // A fresh temporary base directory per test keeps the saved tables and forms of one test
        // away from the others.
        Settings.settings.setBaseDirectory(dir.getPath());
        source = new DatabaseDataSource("PU294", "/dev/null");
        source.createCustomerTable();
        source.createAppliances("C1");
        DatabaseTable t = source.getApplianceTable();
        t.newColumn("IPE", "Leakage", Float.class, null, 100);
        t.newRow();
        t.setValue("IDENTIFICATION", "A1");
        t.setValue("DESCRIPTION", "Drill");
        // The Form-tab tests save their page as appliance.rsx, and
        // sortedTableExportsAndShowsItsRecords gives its added rows this same FORM value.
        t.setValue("FORM", "appliance");
        open(t);
    }

    @After
    public void tearDown() throws Exception {
        // savedOnCloseAndReopenedTheSame replaces view and source, so this disposes and closes
        // whichever are current.
        edt(view::dispose);
        source.close();
        Locale.setDefault(locale);
    }

    @Test
    public void addEditAndDeleteRows() throws Exception {
        // The last view row is the empty one past the table; giving it an identification adds
        // model row 1 and fills USER and CREATED.
        int last = jt.getRowCount() - 1;
        edit(last, "IDENTIFICATION", "A2");
        assertEquals(2, table.getRowCount());
        assertEquals(Settings.settings.getActualUser(), value(1, "USER"));
        assertNotNull(value(1, "CREATED"));
        edit(1, "DESCRIPTION", "Lamp");
        edit(1, "LAST_REVISION", "12/1/26");
        edit(1, "PROTOCOL_NUMBER", "17");
        // The SI prefix is applied by the float editor: "0.5 m" becomes 0.5 × 0.001 = 0.0005.
        edit(1, "IPE", "0.5 m");
        assertEquals("Lamp", value(1, "DESCRIPTION"));
        // The US short format reads "12/1/26" as month/day/two-digit year, which names the same
        // midnight as the Date constructor's 1900-based year and zero-based month.
        assertEquals(new Date(126, 11, 1), value(1, "LAST_REVISION"));
        assertEquals(17, value(1, "PROTOCOL_NUMBER"));
        assertEquals(0.0005f, value(1, "IPE"));
        // the float editor shows the value with a prefix; left as shown it stays the same
        table.setValueAt(0.00047f, 1, table.findColumn("IPE"));
        edt(() -> {
            jt.editCellAt(1, jt.convertColumnIndexToView(table.findColumn("IPE")));
            assertEquals("0.47 m", ((JTextField) jt.getEditorComponent()).getText());
            ((JTextField) jt.getEditorComponent()).setText("x");
            // Text that does not parse makes stopCellEditing return false, and cancelling leaves
            // the value as it was.
            assertFalse(jt.getCellEditor().stopCellEditing());
            jt.getCellEditor().cancelCellEditing();
        });
        // Typing back the shown text must restore 0.00047f exactly, and an empty text stores null.
        edit(1, "IPE", "0.47 m");
        assertEquals(0.00047f, value(1, "IPE"));
        edit(1, "IPE", "");
        assertNull(value(1, "IPE"));

        // appliance type through its dialog; the next revision follows the type
        edt(() -> jt.editCellAt(1, jt.convertColumnIndexToView(table.findColumn("TYPE"))));
        // The TYPE editor is a button; pressing it opens the modal ApplianceTypeDialog, so it is
        // queued through press and the dialog is worked by drive.
        press((AbstractButton) jt.getEditorComponent());
        drive(ApplianceTypeDialog.class, d -> {
            button(d, "ApplianceType3").doClick();
            button(d, "ApplianceGroupB").doClick();
            button(d, "ApplianceClassII").doClick();
            button(d, "OK").doClick();
        });
        // The three choices together give the type integer asserted here; NEXT_REVISION is
        // recomputed from the new type and is checked by its year only.
        assertEquals(0x322, ApplianceType.toInteger((ApplianceType) value(1, "TYPE")));
        Calendar next = Calendar.getInstance();
        next.setTime((Date) value(1, "NEXT_REVISION"));
        assertEquals(2027, next.get(Calendar.YEAR));

        // a duplicate identification is refused, in a new row and in an existing one
        edit(jt.getRowCount() - 1, "IDENTIFICATION", "A1");
        edit(1, "IDENTIFICATION", "A1");
        assertEquals(2, table.getRowCount());
        assertEquals("A2", value(1, "IDENTIFICATION"));

        // the actual row (last painted) stays inside the shorter table
        edt(() -> {
            table.setActualRow(1);
            jt.setRowSelectionInterval(0, 0);
            button(view, "DeleteRow").doClick();
            assertEquals("A2", table.getActualIdentification());
        });
        assertEquals(1, table.getRowCount());
        assertEquals("A2", value(0, "IDENTIFICATION"));
    }

    @Test
    public void newColumn() throws Exception {
        // NewColumn opens the modal AddNewColumn dialog; index 2 of its type combo gives the Float
        // class asserted below.
        press(button(view, "NewColumn"));
        drive(AddNewColumn.class, d -> {
            find(d, JTextField.class, f -> true).setText("RISO");
            find(d, JComboBox.class, c -> true).setSelectedIndex(2);
            button(d, "OK").doClick();
        });
        int col = table.findColumn("RISO");
        assertEquals(Float.class, table.getColumnClass(col));
        // The view must add a table column of its own, and "2.5 M" uses the mega prefix: 2.5 ×
        // 10^6.
        assertEquals(table.getColumnCount(), jt.getColumnCount());
        edit(0, "RISO", "2.5 M");
        assertEquals(2.5e6f, value(0, "RISO"));
    }

    @Test
    public void deleteColumn() throws Exception {
        int count = table.getColumnCount();
        int col = jt.convertColumnIndexToView(table.findColumn("IPE"));
        // Selection works in view indexes, hence the conversion from the model index of IPE.
        edt(() -> jt.setColumnSelectionInterval(col, col));
        press(button(view, "DeleteColumn"));
        // Setting the option pane's value to YES_OPTION closes its dialog with a Yes answer, as
        // clicking Yes would.
        drive(JDialog.class, d -> find(d, JOptionPane.class, p -> true).setValue(JOptionPane.YES_OPTION));
        assertEquals(-1, table.findColumn("IPE"));
        assertEquals(count - 1, jt.getColumnCount());
    }

    @Test
    public void columnSettings() throws Exception {
        int ipe = table.findColumn("IPE");
        int user = table.findColumn("USER");
        press(button(view, "Settings"));
        // The settings table has one row per model column; column 1 holds the label and column 2
        // the width, as the asserts below show.
        drive(DatabaseColumnSettings.class, d -> {
            JTable t = find(d, JTable.class, x -> true);
            t.setValueAt("Idelta", ipe, 1);
            t.setValueAt(0, user, 2);
            t.setRowSelectionInterval(ipe, ipe);
            // MoveUp moves the selected IPE row one place earlier, so IPE ends at view position
            // ipe - 1 and the column model must follow.
            button(d, "MoveUp").doClick();
            button(d, "Close").doClick();
        });
        assertEquals("Idelta", table.getColumnLabel(ipe));
        assertEquals(0, table.getColumnWidth(user));
        assertEquals(ipe - 1, table.getColumnOrder(ipe));
        assertEquals(ipe, jt.getColumnModel().getColumn(ipe - 1).getModelIndex());
        assertEquals(0, jt.getColumnModel().getColumn(user).getPreferredWidth());

        // a value over its limit is painted red in the moved column only
        SettingsLimit.Limit max = new SettingsLimit.Maximum("IPE");
        max.setLimit(new SettingsLimit.LimitItem(new ApplianceType(), 0.0035f));
        Settings.settings.addLimit(max);
        table.setValue("TYPE", ApplianceType.getInstance(0x111));
        // 0.01 > 0.0035, so Maximum.isWorse reports the value out of limit once the row has a TYPE
        // to look the limit up by.
        table.setValue("IPE", 0.01f);
        edt(() -> {
            // Red must follow the IPE model column to its new view position ipe - 1, not stay at
            // view index ipe.
            assertEquals(Color.RED, jt.prepareRenderer(jt.getCellRenderer(0, ipe - 1), 0, ipe - 1).getBackground());
            assertNotEquals(Color.RED, jt.prepareRenderer(jt.getCellRenderer(0, ipe), 0, ipe).getBackground());
        });
    }

    @Test
    public void sortAndTextFilter() throws Exception {
        edit(1, "IDENTIFICATION", "A2");
        edit(1, "DESCRIPTION", "Boiler");
        // RowSorter keys are model column indexes, so findColumn is passed as is; the first toggle
        // sorts ascending.
        edt(() -> jt.getRowSorter().toggleSortOrder(table.findColumn("DESCRIPTION")));
        // ascending: the empty row first, then Boiler, Drill
        assertEquals(1, jt.convertRowIndexToModel(1));
        // the Form tab shows the selected row of the sorted view
        PageObject page = new PageObject(210, 297);
        page.add(new DatabaseObject(source, 20, 40, 120, 10, "=A:DESCRIPTION"));
        DatabaseDataSource.saveForm(page, "appliance.rsx", source);
        edt(() -> {
            // View row 2 is Drill (model row 0); the Form tab must convert the selection to the
            // model row to show it.
            jt.setRowSelectionInterval(2, 2);
            find(view.getContentPane(), JTabbedPane.class, x -> true).setSelectedIndex(1);
        });
        assertEquals("Drill", ((DatabaseObject) page.getObjects().get(0)).getPaintedText());
        edt(() -> find(view.getContentPane(), JTabbedPane.class, x -> true).setSelectedIndex(0));
        // The filter field is private to the view and is read by its field name through
        // reflection.
        JTextField filter = (JTextField) field("jTextField2");
        edt(() -> filter.setText("Dri"));
        // "Dri" leaves Drill only; the empty new row is filtered out as well.
        assertEquals(1, jt.getRowCount());
        assertEquals(0, jt.convertRowIndexToModel(0));

        // types that differ only in the subtype sort apart (TYPE3 before TYPE12, as compareTo orders)
        edt(() -> filter.setText(""));
        // Model row 1 gets 0x311 and row 0 gets 0x111; sorted ascending, after the empty row, row
        // 1 must come first.
        table.setValueAt(ApplianceType.getInstance(0x111), 0, table.findColumn("TYPE"));
        table.setValueAt(ApplianceType.getInstance(0x311), 1, table.findColumn("TYPE"));
        edt(() -> jt.getRowSorter().toggleSortOrder(table.findColumn("TYPE")));
        assertEquals(1, jt.convertRowIndexToModel(1));
        assertEquals(0, jt.convertRowIndexToModel(2));
    }

    @Test
    public void undoRedo() throws Exception {
        // An edit through the cell editor is recorded for Undo, and Redo applies it again.
        edit(0, "DESCRIPTION", "Hammer drill");
        edt(() -> button(view, "Undo").doClick());
        assertEquals("Drill", value(0, "DESCRIPTION"));
        edt(() -> button(view, "Redo").doClick());
        assertEquals("Hammer drill", value(0, "DESCRIPTION"));
    }

    @Test
    public void copyPasteKeepsTypesDatesAndFloats() throws Exception {
        // The time of day is included, so the paste must keep the whole Date and not just the day.
        Date revision = new Date(126, 11, 1, 14, 30);
        table.setValue("TYPE", ApplianceType.getInstance(0x322));
        table.setValue("LAST_REVISION", revision);
        table.setValue("IPE", 0.0005f);
        table.setValue("PROTOCOL_NUMBER", 17);
        edt(() -> {
            jt.setRowSelectionInterval(0, 0);
            button(view, "Copy").doClick();
            button(view, "Paste").doClick();
        });
        assertEquals(2, table.getRowCount());
        // The pasted row is appended with no identification, so the identification rule is not
        // broken, while every other value keeps its class: ApplianceType, Date, Float and Integer.
        assertNull(value(1, "IDENTIFICATION"));
        assertEquals("Drill", value(1, "DESCRIPTION"));
        assertEquals(0x322, ApplianceType.toInteger((ApplianceType) value(1, "TYPE")));
        assertEquals(revision, value(1, "LAST_REVISION"));
        assertEquals(0.0005f, value(1, "IPE"));
        assertEquals(17, value(1, "PROTOCOL_NUMBER"));
    }

    /** Text from a spreadsheet: lines without a closing tab, in the visible column order. */
    @Test
    public void pasteSpreadsheetLines() throws Exception {
        // Clipboard text is split on line breaks and tabs and laid into the visible columns from
        // the first one; the second line has one cell, so only its IDENTIFICATION is set.
        java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                new java.awt.datatransfer.StringSelection("X1\tKettle\nX3"), null);
        edt(() -> button(view, "Paste").doClick());
        assertEquals(3, table.getRowCount());
        assertEquals("X1", value(1, "IDENTIFICATION"));
        assertEquals("Kettle", value(1, "DESCRIPTION"));
        assertEquals("X3", value(2, "IDENTIFICATION"));
    }

    @Test
    public void importTextWithNewColumn() throws Exception {
        File in = new File(dir, "in.txt");
        try (FileWriter w = new FileWriter(in)) {
            // RISO is not a column of the table yet, so the import asks for it through
            // AddNewColumn; TYPE is given as text and LAST_REVISION in US short form.
            w.write("IDENTIFICATION\tDESCRIPTION\tTYPE\tRISO\tLAST_REVISION\nA5\tKettle\t322\t2.5E6\t12/5/26\n");
        }
        press(button(view, "Import"));
        // The import's file chooser is shown inside a modal JDialog; approving the selection
        // closes it and starts the import.
        drive(JDialog.class, d -> {
            JFileChooser fc = find(d, JFileChooser.class, x -> true);
            fc.setSelectedFile(in);
            fc.approveSelection();
        });
        drive(AddNewColumn.class, d -> {
            find(d, JComboBox.class, c -> true).setSelectedIndex(2);
            button(d, "OK").doClick();
        });
        assertEquals(Float.class, table.getColumnClass(table.findColumn("RISO")));
        assertEquals(2, table.getRowCount());
        assertEquals("Kettle", value(1, "DESCRIPTION"));
        assertEquals(0x322, ApplianceType.toInteger((ApplianceType) value(1, "TYPE")));
        assertEquals(2.5e6f, value(1, "RISO"));
        assertEquals(new Date(126, 11, 5), value(1, "LAST_REVISION"));
    }

    /**
     * Chooses the filter whose description is the bundle text of filterKey; if none matches, the
     * chooser keeps its current filter, and then the file is approved.
     */
    private void export(File file, String filterKey) throws Exception {
        press(button(view, "Export"));
        drive(JDialog.class, d -> {
            JFileChooser fc = find(d, JFileChooser.class, x -> true);
            for (FileFilter f : fc.getChoosableFileFilters())
                if (bundle.getString(filterKey).equals(f.getDescription()))
                    fc.setFileFilter(f);
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
    }

    @Test
    public void exportTextAndExcelReadBack() throws Exception {
        Date revision = new Date(126, 11, 1, 14, 30);
        table.setValue("TYPE", ApplianceType.getInstance(0x322));
        table.setValue("LAST_REVISION", revision);
        table.setValue("IPE", 0.0005f);
        table.setValue("PROTOCOL_NUMBER", 17);
        table.setValue("VISUAL_TEST", true);
        File txt = new File(dir, "out.txt");
        File xls = new File(dir, "out.xls");
        export(txt, "ExportFilesTxt");
        // The text export must close its file; isOpen looks through /proc/self/fd.
        assertFalse(cz.solretro.revision.instrument.StandIn.isOpen(txt));
        export(xls, "ExportFilesXls");

        // the text file imports back into a table of the same columns
        DatabaseTableMemory back = new DatabaseTableMemory();
        source.createApplianceColumns(back);
        // The appliance columns alone lack IPE, which setUp added to the view's table, so it is
        // added here too.
        back.newColumn("IPE", null, Float.class, null, 100);
        back.newRow();
        try (BufferedReader r = new BufferedReader(new FileReader(txt))) {
            new DatabaseImportText(r).read(back, null);
        }
        // Types are compared by their integers and dates by their SHORT date-time text, so both
        // are compared to the minute; other values compare by equals.
        for (int c = 0; c < table.getColumnCount(); c++) {
            Object v = table.getValueAt(0, c);
            Object b = back.getValueAt(0, back.findColumn(table.getColumnName(c)));
            if (v instanceof ApplianceType)
                assertEquals(ApplianceType.toInteger((ApplianceType) v), ApplianceType.toInteger((ApplianceType) b));
            else if (v instanceof Date)
                assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(v), DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(b));
            else // empty text cells come back as ""
                assertEquals(table.getColumnName(c), v == null ? "" : v, b == null ? "" : b);
        }

        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        // Sheet columns follow the model indexes: row 0 holds column ids, row 1 labels and row 2
        // the first record.
        assertEquals("IPE", sheet.getCell(table.findColumn("IPE"), 0).getContents());
        assertEquals("Leakage", sheet.getCell(table.findColumn("IPE"), 1).getContents());
        // The number cell holds a double; cast back to float, it must equal 0.0005f exactly (delta
        // 0).
        assertEquals(0.0005f, (float) ((NumberCell) sheet.getCell(table.findColumn("IPE"), 2)).getValue(), 0f);
        assertEquals(17, ((NumberCell) sheet.getCell(table.findColumn("PROTOCOL_NUMBER"), 2)).getValue(), 0);
        // jxl reads dates back as GMT
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Formatting the read-back Date in GMT and the original in the local zone must give the
        // same wall-clock text.
        assertEquals(local.format(revision), gmt.format(((DateCell) sheet.getCell(table.findColumn("LAST_REVISION"), 2)).getDate()));
        assertEquals("Drill", sheet.getCell(table.findColumn("DESCRIPTION"), 2).getContents());
        assertEquals("01.12.2026 14:30:00", sheet.getCell(table.findColumn("LAST_REVISION"), 2).getContents());
    }

    /** Sorted ascending, the empty new row comes first: export and First/Last pass over it. */
    @Test
    public void sortedTableExportsAndShowsItsRecords() throws Exception {
        String[] names = {"Boiler", "Cooker"};
        for (int i = 1; i <= 2; i++) {
            // The first edit of view row 1 adds model row 1 and moves the empty row to view row 2,
            // which the next pass fills.
            edit(i, "IDENTIFICATION", "A" + (i + 1));
            edit(i, "DESCRIPTION", names[i - 1]);
            // FORM is set in the model directly so that the Form tab can show these rows with
            // appliance.rsx.
            table.setValueAt("appliance", i, table.findColumn("FORM"));
        }
        edt(() -> jt.getRowSorter().toggleSortOrder(table.findColumn("DESCRIPTION")));
        File txt = new File(dir, "sorted.txt");
        File xls = new File(dir, "sorted.xls");
        export(txt, "ExportFilesTxt");
        export(xls, "ExportFilesXls");
        int description = table.findColumn("DESCRIPTION");
        java.util.List<String> lines = Files.readAllLines(txt.toPath());
        Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        // Header line plus three records, and ids, labels plus three records in the sheet: the
        // empty row is not exported, and records go out in sorted order (Boiler, Cooker, Drill).
        assertEquals(4, lines.size());
        assertEquals(5, sheet.getRows());
        for (int i = 0; i < 3; i++) {
            String name = i < 2 ? names[i] : "Drill";
            assertEquals(name, lines.get(i + 1).split("\t")[description]);
            assertEquals(name, sheet.getCell(description, i + 2).getContents());
        }

        PageObject page = new PageObject(210, 297);
        page.add(new DatabaseObject(source, 20, 40, 120, 10, "=A:DESCRIPTION"));
        DatabaseDataSource.saveForm(page, "appliance.rsx", source);
        DatabaseObject field = (DatabaseObject) page.getObjects().get(0);
        edt(() -> find(view.getContentPane(), JTabbedPane.class, x -> true).setSelectedIndex(1));
        // First and Last follow the sorted view and skip the empty row, which is first when
        // ascending.
        edt(() -> button(view, "First").doClick());
        assertEquals("Boiler", field.getPaintedText());
        edt(() -> button(view, "Last").doClick());
        assertEquals("Drill", field.getPaintedText());
        // descending, the empty new row comes last
        edt(() -> jt.getRowSorter().toggleSortOrder(description));
        edt(() -> button(view, "Last").doClick());
        assertEquals("Boiler", field.getPaintedText());
    }

    /**
     * Reads a private field of the view by name; renaming that field breaks the tests that use
     * this.
     */
    private Object field(String name) throws Exception {
        java.lang.reflect.Field f = DatabaseTableView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    @Test
    public void formTabShowsAndEditsTheRow() throws Exception {
        // The =C: field needs a customer row for C1 to read and write.
        source.newCustomer("C1");
        PageObject page = new PageObject(210, 297);
        page.add(new DatabaseObject(source, 20, 40, 120, 10, "=A:DESCRIPTION"));
        page.add(new DatabaseObject(source, 20, 60, 120, 10, "=C:NOTE"));
        DatabaseDataSource.saveForm(page, "appliance.rsx", source);
        edt(() -> find(view.getContentPane(), JTabbedPane.class, x -> true).setSelectedIndex(1));
        FormViewPanel panel = (FormViewPanel) field("panel");
        DatabaseObject db = (DatabaseObject) panel.getPage().getObjects().get(0);
        assertEquals("Drill", db.getPaintedText());

        // right click on the field: Cancel keeps the text, OK stores the styled text
        SwingUtilities.invokeLater(() -> panel.formMousePressed(30, 45, MouseEvent.BUTTON3));
        drive(TextFieldEditorDialog.class, d -> {
            find(d, JTextPane.class, x -> true).setText("changed");
            button(d, "Cancel").doClick();
        });
        assertEquals("Drill", value(0, "DESCRIPTION"));
        SwingUtilities.invokeLater(() -> panel.formMousePressed(30, 45, MouseEvent.BUTTON3));
        drive(TextFieldEditorDialog.class, d -> {
            // {B}, {D} and {N} switch style, and "{{" stands for a literal "{", as the plain text
            // "H2O x{y" asserted below shows.
            find(d, JTextPane.class, x -> true).setText("{B}H{D}2{N}O x{{y");
            button(d, "OK").doClick();
        });
        String text = (String) value(0, "DESCRIPTION");
        assertEquals("H2O x{y", MeasureStyledEditorKit.getPlainString(text));
        // Only the tail is checked, since the stored text may begin with style marks added around
        // the typed ones.
        assertTrue(text, text.endsWith("{N}O x{{y"));
        assertEquals(java.awt.font.TextAttribute.WEIGHT_BOLD, MeasureStyledEditorKit.getAttributedString(text)
                .getIterator().getAttribute(java.awt.font.TextAttribute.WEIGHT));

        // a customer field whose column does not exist yet gets it in the customer table
        SwingUtilities.invokeLater(() -> panel.formMousePressed(30, 65, MouseEvent.BUTTON3));
        drive(TextFieldEditorDialog.class, d -> {
            find(d, JTextPane.class, x -> true).setText("Gate 2");
            button(d, "OK").doClick();
        });
        assertEquals("Gate 2", MeasureStyledEditorKit.getPlainString(source.getDatabaseString("=C:NOTE")));
    }

    @Test
    public void savedOnCloseAndReopenedTheSame() throws Exception {
        edit(0, "IPE", "0.5 m");
        edit(0, "LAST_REVISION", "12/1/26");
        table.setColumnLabel(table.findColumn("IPE"), "Idelta");
        // A WINDOW_CLOSING event makes the view save and close, as the window's close button
        // would.
        edt(() -> view.dispatchEvent(new WindowEvent(view, WindowEvent.WINDOW_CLOSING)));
        assertFalse(view.isShowing());
        source.close();

        // The old source is closed and replaced, so the reopened table is read back from the files
        // in the base directory.
        source = new DatabaseDataSource("PU294", "/dev/null");
        source.openAppliances("C1");
        open(source.getApplianceTable());
        // Only A1 comes back: the view's empty row is not saved.
        assertEquals(1, table.getRowCount());
        assertEquals(0.0005f, value(0, "IPE"));
        assertEquals(new Date(126, 11, 1), value(0, "LAST_REVISION"));
        assertEquals("Idelta", table.getColumnLabel(table.findColumn("IPE")));
        assertEquals(table.getColumnCount(), jt.getColumnCount());
    }
}
