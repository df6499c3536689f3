/*
 * Drives the form template designer and checks the template file format and how database fields
 * resolve against tables. Each test gets a new temporary base directory with a customer table. A
 * modal window such as FormDesigner is opened on one thread while a driver thread started by drive
 * finds it through Window.getWindows and clicks buttons, found by their resource-bundle text, on
 * the event thread; finish then joins the driver and rethrows its failure. Templates saved by the
 * designer or saveForm are read into a PageObject through loadForm and compared object by object.
 * Other tests act on objects directly: group geometry, the property table, and the painted text
 * and colours of database fields.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * J11: templates made in FormDesigner as WizardMain opens it, the form file format behind it, and
 * database fields resolved against the tables.
 */
public class FormDesignerTest {

    /**
     * Button and message texts come from this bundle, so the tests match whichever language it
     * resolves to.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
    private File dir;
    private DatabaseDataSource source;
    /**
     * Written by a driver thread or an event-thread task and read by the test thread in finish;
     * volatile makes that write visible.
     */
    private volatile Throwable driverError;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("designer").toFile();
        Settings.settings.setBaseDirectory(dir.getPath());
        source = new DatabaseDataSource("PU294", "/dev/null");
        source.createCustomerTable();
    }

    /** Runs the steps that drive the modal windows on another thread. */
    private Thread drive(ThrowingRunnable steps) {
        // On any failure every window is disposed, so the modal loop blocking the test thread
        // returns and finish can rethrow the error.
        Thread thread = new Thread(() -> {
            try {
                steps.run();
            } catch (Throwable ex) {
                driverError = ex;
                for (Window w : Window.getWindows()) {
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
        });
        thread.start();
        return thread;
    }

    private void finish(Thread thread) throws Throwable {
        // Waits up to 30 seconds, then rethrows what the driver recorded, making it the test's
        // failure.
        thread.join(30000);
        if (driverError != null) {
            throw driverError;
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    private static <T extends Window> T showing(Class<T> cls, Predicate<T> match) throws Exception {
        // Polls 200 times at 50 ms, about 10 seconds, because windows appear only after the event
        // thread handles the click that opens them.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (cls.isInstance(w) && w.isShowing() && match.test(cls.cast(w))) {
                    return cls.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(cls.getSimpleName() + " not shown");
    }

    private static <T extends Window> T showing(Class<T> cls) throws Exception {
        return showing(cls, w -> true);
    }

    /** The showing JOptionPane question. */
    private static JDialog question() throws Exception {
        // A JOptionPane shows inside a plain JDialog, so the dialog is recognised by the option
        // pane it holds.
        return showing(JDialog.class, d -> find(d, JOptionPane.class, p -> true) != null);
    }

    /**
     * Depth-first search that returns the component itself or the first match among its
     * descendants in child order.
     */
    private static <T extends Component> T find(Component c, Class<T> cls, Predicate<T> match) {
        if (cls.isInstance(c) && match.test(cls.cast(c))) {
            return cls.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, cls, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the button with the given text later on the event thread (it may open a modal window). */
    private static void press(Container c, String text) throws Exception {
        AbstractButton button = find(c, AbstractButton.class, b -> text.equals(b.getText()));
        assertNotNull(text, button);
        // invokeLater rather than invokeAndWait, because a click that opens a modal dialog would
        // not return until the dialog closed; idle returns once the queue reaches it, which also
        // happens while the modal dialog pumps events.
        SwingUtilities.invokeLater(button::doClick);
        idle();
    }

    private static void idle() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Sets the first text field that is not the editor of a combo box. */
    private static void setText(Container c, String text) throws Exception {
        // An editable combo box holds a text field of its own as its editor, which must not be the
        // one set.
        JTextField field = find(c, JTextField.class, f -> !(f.getParent() instanceof JComboBox));
        SwingUtilities.invokeAndWait(() -> field.setText(text));
    }

    private PageObject read(String name) throws Exception {
        PageObject page = new PageObject();
        DatabaseDataSource.loadForm(page, new File(dir, name), source);
        return page;
    }

    @Test
    public void templateIsCreatedSavedReopenedAndSavedUnderNewName() throws Throwable {
        JFrame frame = new JFrame();
        // New template, as WizardMain's "Create new template" button does.
        Thread driver = drive(() -> {
            FormDesigner designer = showing(FormDesigner.class);
            FormDesignPanel panel = find(designer, FormDesignPanel.class, p -> true);
            // Adds simple text, database text, barcode, image and a second barcode; the object
            // just added stays selected, which is what Delete below acts on.
            for (String key : new String[]{"stext", "dbtext", "barcode", "image", "barcode"}) {
                press(designer, bundle.getString(key));
            }
            // Delete removes the selected (last added) barcode.
            SwingUtilities.invokeAndWait(() -> panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED)));
            // Selects the simple text and the database text so the group button joins them; the
            // new group ends up last in the page's list.
            SwingUtilities.invokeAndWait(() -> {
                List<BaseObject> objects = panel.getPage().getObjects();
                panel.getSelection().add(objects.get(0));
                panel.getSelection().add(objects.get(1));
            });
            press(designer, bundle.getString("group"));
            press(designer, bundle.getString("SaveTemplate"));
            FormSaveDialog save = showing(FormSaveDialog.class);
            setText(save, "job");
            press(save, bundle.getString("OK"));
            SwingUtilities.invokeLater(() -> designer.dispatchEvent(new WindowEvent(designer, WindowEvent.WINDOW_CLOSING)));
        });
        // open blocks here in its modal loop; the driver, started first, waits in showing until
        // the designer appears.
        FormDesigner designer = new FormDesigner(frame, source);
        designer.open();
        finish(driver);

        PageObject page = read("job.rsx");
        // Five objects added, one deleted and two grouped into one leaves 3, with the group last
        // holding its members in their old order.
        assertEquals(3, page.getObjects().size());
        assertTrue(page.getObjects().get(0) instanceof BarcodeObject);
        assertTrue(page.getObjects().get(1) instanceof ImageObject);
        GroupObject group = (GroupObject) page.getObjects().get(2);
        assertTrue(group.getObjects().get(0) instanceof SimpleTextObject);
        assertTrue(group.getObjects().get(1) instanceof DatabaseObject);

        // Open existing template, add a text, close: the designer asks to save; saving over the
        // existing name asks first, No keeps the save dialog for another name.
        driver = drive(() -> {
            FormDesigner second = showing(FormDesigner.class);
            // A fourth top-level object, expected only in job2.rsx.
            press(second, bundle.getString("stext"));
            // Save over the existing name declined, then the save dialog closed: nothing is saved.
            press(second, bundle.getString("SaveTemplate"));
            FormSaveDialog declined = showing(FormSaveDialog.class);
            press(declined, bundle.getString("OK"));
            press(question(), bundle.getString("No"));
            // Closing the save dialog after declining saves nothing; job.rsx still holds 3 objects
            // at the end.
            SwingUtilities.invokeLater(() -> declined.dispatchEvent(new WindowEvent(declined, WindowEvent.WINDOW_CLOSING)));
            idle();
            SwingUtilities.invokeLater(() -> second.dispatchEvent(new WindowEvent(second, WindowEvent.WINDOW_CLOSING)));
            // Closing with unsaved changes asks whether to save; Yes opens the save dialog with
            // the current file name filled in.
            press(question(), bundle.getString("Yes"));
            FormSaveDialog save = showing(FormSaveDialog.class);
            assertEquals("job.rsx", find(save, JTextField.class, f -> true).getText());
            press(save, bundle.getString("OK"));
            press(question(), bundle.getString("No"));
            // Answering No to overwriting leaves the save dialog showing for another name.
            assertTrue(save.isShowing());
            setText(save, "job2");
            press(save, bundle.getString("OK"));
        });
        FormDesigner second = new FormDesigner(frame, source);
        second.open(new File(dir, "job.rsx"));
        finish(driver);
        // Saving under the new name also closes the designer.
        assertFalse(second.isShowing());
        assertEquals(3, read("job.rsx").getObjects().size());
        assertEquals(4, read("job2.rsx").getObjects().size());
        frame.dispose();
    }

    /** J11 open: more templates than fit in the list dialog can be scrolled to. */
    @Test
    public void templateListScrollsWhenTheTemplatesDoNotFit() throws Throwable {
        // One empty page template copied 14 times gives 15 files.
        DatabaseDataSource.saveForm(new PageObject(100, 150), "t0.rsx", source);
        for (int i = 1; i < 15; i++) {
            Files.copy(new File(dir, "t0.rsx").toPath(), new File(dir, "t" + i + ".rsx").toPath());
        }
        Thread driver = drive(() -> {
            FormDesigner designer = showing(FormDesigner.class);
            press(designer, bundle.getString("Open_existing_template"));
            FormLabelViewDialog list = showing(FormLabelViewDialog.class);
            javax.swing.JList<?> files = find(list, javax.swing.JList.class, l -> true);
            assertEquals(15, files.getModel().getSize());
            // The list is taller than its viewport, so it is scrolled rather than squeezed to fit.
            assertTrue(files.getHeight() > ((javax.swing.JViewport) files.getParent()).getHeight());
            press(list, bundle.getString("Cancel"));
            SwingUtilities.invokeLater(() -> designer.dispatchEvent(new WindowEvent(designer, WindowEvent.WINDOW_CLOSING)));
        });
        // opened on the event thread, so its modal loop runs before the clicks come
        SwingUtilities.invokeLater(() -> new FormDesigner(new JFrame(), source).open());
        finish(driver);
    }

    /**
     * A template written by hand with indentation, holding an image without data, opens with its
     * values and saves again.
     */
    @Test
    public void indentedTemplateWithAnEmptyImageOpensAndSaves() throws Exception {
        // The indentation puts whitespace text between elements, and the image element has no
        // picture data.
        Files.write(new File(dir, "hand.rsx").toPath(), String.join("\n",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
                "<ReviSoftDBForm Version=\"1.0\">",
                "  <page>",
                "    <width>100</width>",
                "    <height>150</height>",
                "    <stext>",
                "      <left>5</left>",
                "      <top>6</top>",
                "      <text>Protocol</text>",
                "      <align>18</align>",
                "      <size>6</size>",
                "    </stext>",
                "    <image>",
                "      <left>5</left>",
                "      <top>30</top>",
                "    </image>",
                "  </page>",
                "</ReviSoftDBForm>").getBytes("UTF-8"));
        PageObject page = read("hand.rsx");
        SimpleTextObject text = (SimpleTextObject) page.getObjects().get(0);
        assertEquals("Protocol", text.getText());
        assertEquals(18, text.getAlign());
        assertEquals(6, text.getSize());
        DatabaseDataSource.saveForm(page, "hand2.rsx", source);
        // Both objects are written again, the image without data included.
        assertEquals(2, read("hand2.rsx").getObjects().size());
    }

    /**
     * Left, top and width set on a group in the property table reach the objects of a group inside
     * it; a group flattened to a line is not corrupted by a later size.
     */
    @Test
    public void groupInsideAGroupFollowsItsGroup() {
        SimpleTextObject outerText = new SimpleTextObject(source);
        outerText.setPosition(new Rectangle2D.Float(10, 10, 20, 10));
        SimpleTextObject innerText = new SimpleTextObject(source);
        innerText.setPosition(new Rectangle2D.Float(30, 20, 20, 10));
        GroupObject inner = new GroupObject();
        inner.add(innerText);
        GroupObject outer = new GroupObject();
        outer.add(outerText);
        outer.add(inner);
        // The outer bounds span x 10..50 and y 10..30; left 20 shifts x by 10, top 15 shifts y by
        // 5, and width 80 over 40 scales x by 2: outerText x = 20 + (10 - 10) * 2 = 20, innerText
        // x = 20 + (30 - 10) * 2 = 60, both 40 wide, while heights stay 10.
        outer.setProperty("left", 20f);
        outer.setProperty("top", 15f);
        outer.setProperty("width", 80f);
        assertEquals(new Rectangle2D.Float(20, 15, 40, 10), outerText.getPosition());
        assertEquals(new Rectangle2D.Float(60, 25, 40, 10), innerText.getPosition());

        // barcodes flattened to a line keep finite positions when the group is set higher again
        BarcodeObject first = new BarcodeObject(source, 10, 10, 20, 8, "=A:IDENTIFICATION");
        BarcodeObject second = new BarcodeObject(source, 40, 10, 20, 8, "=A:IDENTIFICATION");
        GroupObject line = new GroupObject();
        line.add(first);
        line.add(second);
        // Height 0 flattens both barcodes to a line; a later height of 20 has nothing to scale
        // from, so the heights stay 0 while positions stay finite, and setPosition then moves the
        // line to y 30 with x unchanged.
        line.setProperty("height", 0f);
        line.setProperty("height", 20f);
        line.setPosition(new Rectangle2D.Float(10, 30, 50, 20));
        assertEquals(new Rectangle2D.Float(10, 30, 20, 0), first.getPosition());
        assertEquals(new Rectangle2D.Float(40, 30, 20, 0), second.getPosition());
    }

    /**
     * Property table: another object drops the selected row, and the closed alignment box shows
     * the alignment chosen, not the last one its list painted.
     */
    @Test
    public void propertyTableFollowsTheObjectShown() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            PropertyTable table = new PropertyTable();
            SimpleTextObject text = new SimpleTextObject(source);
            table.showObjectProperties(text);
            // A row is selected while the text object is shown, so switching objects must clear
            // it.
            table.setRowSelectionInterval(table.getRowCount() - 1, table.getRowCount() - 1);
            table.showObjectProperties(new ImageObject(0, 0, 10, 10));
            assertEquals(-1, table.getSelectedRow());

            // The alignment editor is a combo box; its renderer serves both the open list and the
            // closed box.
            JComboBox<?> box = (JComboBox<?>) table.getDefaultEditor(TextObjectAlign.class)
                    .getTableCellEditorComponent(table, TextObjectAlign.ALIGN_TOP_LEFT, true, 0, 1);
            javax.swing.JList<Object> list = new javax.swing.JList<>();
            javax.swing.ListCellRenderer<Object> renderer = (javax.swing.ListCellRenderer<Object>) box.getRenderer();
            // Rendering item 0, then the last item, then item 0 at index -1 (the closed box) must
            // give the icon of item 0 each time.
            javax.swing.Icon first = ((javax.swing.JLabel) renderer.getListCellRendererComponent(list, box.getItemAt(0), 0, false, false)).getIcon();
            int last = box.getItemCount() - 1;
            renderer.getListCellRendererComponent(list, box.getItemAt(last), last, false, false);
            assertSame(first, ((javax.swing.JLabel) renderer.getListCellRendererComponent(list, box.getItemAt(0), -1, false, false)).getIcon());
        });
    }

    /** Right click on an image object, then a file that is no image: the image is kept and the user told. */
    @Test
    public void imageFileThatCannotBeReadIsReported() throws Throwable {
        PageObject page = new PageObject(100, 150);
        page.add(new ImageObject(10, 10, 30, 20));
        DatabaseDataSource.saveForm(page, "img.rsx", source);
        File notImage = new File(dir, "note.png");
        Files.write(notImage.toPath(), "no picture".getBytes("UTF-8"));
        Thread driver = drive(() -> {
            FormDesigner designer = showing(FormDesigner.class);
            FormDesignPanel panel = find(designer, FormDesignPanel.class, p -> true);
            // A BUTTON3 press at a point inside the image object opens a file chooser.
            SwingUtilities.invokeLater(() -> panel.formMousePressed(20, 20, java.awt.event.MouseEvent.BUTTON3));
            JFileChooser chooser = find(showing(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null), JFileChooser.class, c -> true);
            SwingUtilities.invokeLater(() -> {
                chooser.setSelectedFile(notImage);
                chooser.approveSelection();
            });
            JDialog message = question();
            assertEquals(bundle.getString("ReadImageError"), find(message, JOptionPane.class, p -> true).getMessage());
            // The message dialog's button is matched by its literal text.
            press(message, "OK");
            SwingUtilities.invokeLater(() -> designer.dispatchEvent(new WindowEvent(designer, WindowEvent.WINDOW_CLOSING)));
        });
        // Opened on the event thread; an IOException from open is recorded in driverError so
        // finish reports it.
        SwingUtilities.invokeLater(() -> {
            try {
                new FormDesigner(new JFrame(), source).open(new File(dir, "img.rsx"));
            } catch (java.io.IOException ex) {
                driverError = ex;
            }
        });
        finish(driver);
    }

    /**
     * Image data is removed from the compared properties; the picture is checked by painting it
     * instead.
     */
    private static Properties props(BaseObject obj) {
        Properties prop = new Properties();
        obj.getProperties(prop);
        prop.remove("imagedata");
        return prop;
    }

    /**
     * Compares class and properties, then the members of groups recursively in order.
     */
    private static void assertSameObject(BaseObject expected, BaseObject actual) {
        assertEquals(expected.getClass(), actual.getClass());
        assertEquals(props(expected), props(actual));
        if (expected instanceof Group) {
            List<BaseObject> e = ((Group) expected).getObjects();
            List<BaseObject> a = ((Group) actual).getObjects();
            assertEquals(e.size(), a.size());
            for (int i = 0; i < e.size(); i++) {
                assertSameObject(e.get(i), a.get(i));
            }
        }
    }

    @Test
    public void everyObjectKindAndPropertySurvivesSaveAndLoad() throws Exception {
        PageObject page = new PageObject(100, 150);
        SimpleTextObject text = new SimpleTextObject(source);
        text.setText("Revision protocol");
        text.setPosition(new Rectangle2D.Float(5, 6, 40, 12));
        text.setFont("Monospaced");
        text.setSize(6);
        text.setAlign(TextObjectAlign.ALIGN_RIGHT | TextObjectAlign.ALIGN_BOTTOM);
        text.setFColor(Color.BLUE);
        text.setBColor(Color.YELLOW);
        text.setLeftBorder(2);
        text.setTopBorder(3);
        text.setRightBorder(4);
        text.setBottomBorder(5);
        DatabaseObject field = new DatabaseObject(source, 50, 6, 40, 12, "=A:RISO");
        field.setMinimum(2e6f);
        field.setMaximum(1e9f);
        field.setLimitType(DatabaseObject.LIMIT_TYPE_TEXT, DatabaseObject.LIMIT_TYPE_FOREGROUND);
        field.setMinimumText("LOW");
        field.setMaximumText("HIGH");
        field.setMinimumColor(Color.RED);
        field.setMaximumColor(Color.MAGENTA);
        GroupObject group = new GroupObject();
        group.add(text);
        group.add(field);
        page.add(group);
        page.add(new BarcodeObject(source, 5, 30, 60, 20, "=A:IDENTIFICATION"));
        ImageObject image = new ImageObject(5, 60, 30, 20);
        BufferedImage picture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D gr = picture.createGraphics();
        gr.setColor(Color.WHITE);
        gr.fillRect(0, 0, 16, 16);
        gr.setColor(Color.RED);
        gr.fillRect(4, 4, 4, 4);
        image.setImage(picture);
        page.add(image);

        // Saved and read back under the name all, without the template suffix.
        DatabaseDataSource.saveForm(page, "all", source);
        PageObject back = read("all");
        assertEquals(100f, back.getPosition().width, 0f);
        assertEquals(150f, back.getPosition().height, 0f);
        assertEquals(3, back.getObjects().size());
        for (int i = 0; i < 3; i++) {
            assertSameObject(page.getObjects().get(i), back.getObjects().get(i));
        }
        // The picture itself, stored as GIF data.
        BufferedImage readPicture = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        ImageObject readImage = (ImageObject) back.getObjects().get(2);
        // The image is placed on the 16 by 16 target with no borders, so the test expects the red
        // square drawn at 4..7 to cover pixel 5,5 and pixel 12,12 to stay white.
        readImage.setPosition(new Rectangle2D.Float(0, 0, 16, 16));
        readImage.setLeftBorder(0);
        readImage.setTopBorder(0);
        readImage.setRightBorder(0);
        readImage.setBottomBorder(0);
        readImage.paint(readPicture.createGraphics());
        assertEquals(Color.RED.getRGB(), readPicture.getRGB(5, 5));
        assertEquals(Color.WHITE.getRGB(), readPicture.getRGB(12, 12));
    }

    @Test
    public void databaseFieldEditedInDialogResolvesAgainstTables() throws Throwable {
        source.newCustomer("ACME");
        source.createAppliances("ACME");
        DatabaseTable appliances = source.getApplianceTable();
        // A Float RISO column and one row with identification 1001 and RISO 1.5e6 give the field a
        // value to resolve.
        appliances.newColumn("RISO", null, Float.class, null, 100);
        appliances.newRow();
        appliances.setValue("IDENTIFICATION", "1001");
        appliances.setValue("RISO", 1.5e6f);

        DatabaseObject field = new DatabaseObject(source);
        DbFieldEditorDialog dialog = new DbFieldEditorDialog(null, source);
        Thread driver = drive(() -> {
            DbFieldEditorDialog shown = showing(DbFieldEditorDialog.class);
            List<JComboBox> combos = new java.util.ArrayList<>();
            // The predicate adds every combo box and returns false, so the search visits all of
            // them instead of stopping at the first.
            find(shown, JComboBox.class, c -> !combos.add(c));
            // The list offers the columns of the open appliance table.
            assertTrue(((javax.swing.DefaultComboBoxModel) combos.get(0).getModel()).getIndexOf("=A:RISO") >= 0);
            SwingUtilities.invokeAndWait(() -> {
                combos.get(0).setSelectedItem("=A:RISO");
                // The second combo box selects the limit type by index, which equals the
                // LIMIT_TYPE constant.
                combos.get(1).setSelectedIndex(DatabaseObject.LIMIT_TYPE_BACKGROUND);
            });
            // A limit that does not parse keeps the dialog open.
            setText(shown, "two");
            press(shown, bundle.getString("OK"));
            assertTrue(shown.isShowing());
            setText(shown, "2 M");
            press(shown, bundle.getString("LimitColor"));
            JDialog chooser = showing(JDialog.class, d -> find(d, JColorChooser.class, c -> true) != null);
            SwingUtilities.invokeAndWait(() -> find(chooser, JColorChooser.class, c -> true).setColor(Color.RED));
            press(chooser, UIManager.getString("ColorChooser.okText"));
            press(shown, bundle.getString("OK"));
        });
        // editObject blocks in the modal dialog and returns true after OK.
        assertTrue(dialog.editObject(field));
        finish(driver);

        assertEquals("=A:RISO", field.getText());
        assertEquals(2e6f, field.getMinimum(), 1f);
        assertEquals(InstrumentFormat.getInstance().format(Float.valueOf(1.5e6f), "RISO"), field.getPaintedText());
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        field.paint(img.createGraphics());
        // 1.5e6 is below the 2e6 minimum and the limit type is background, so painting sets the
        // background to the chosen red; at 3e6 the value is no longer below the minimum and the
        // background is white.
        assertEquals(Color.RED, field.getBColor());
        appliances.setValue("RISO", 3e6f);
        field.paint(img.createGraphics());
        assertEquals(Color.WHITE, field.getBColor());

        // Alternatives: the first one with a value wins, here the customer's description.
        field.setText("=A:NOTE;C:DESCRIPTION");
        assertEquals("ACME", field.getPaintedText());
        // A single field name paints that column's value from the appliance row.
        field.setText("=A:IDENTIFICATION");
        assertEquals("1001", field.getPaintedText());
    }

    @Test
    public void defaultFormOfEveryApplianceTypeIsBuiltIn() throws Exception {
        Settings.settings.saveNew();
        for (ApplianceType.ApplianceSubType type : new ApplianceType.ApplianceSubType[]{ApplianceType.ApplianceSubType.TYPE12,
                ApplianceType.ApplianceSubType.TYPE3, ApplianceType.ApplianceSubType.TYPE45, ApplianceType.ApplianceSubType.TYPE6}) {
            String name = Settings.settings.getDefaultForm(type) + DatabaseDataSource.TEMPLATE_SUFFIX;
            // Each default form name must exist as a classpath resource under form/; it is copied
            // into the base directory because read loads from there, and it must hold at least one
            // object.
            try (java.io.InputStream in = getClass().getResourceAsStream("/cz/solretro/revision/revisoftdb/form/" + name)) {
                assertNotNull(name, in);
                Files.copy(in, new File(dir, name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            assertFalse(name, read(name).getObjects().isEmpty());
        }
    }
}
