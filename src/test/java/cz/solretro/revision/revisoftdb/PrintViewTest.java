/*
 * Drives the form-printing and barcode views as a user would, on one fixture built in setUp: a
 * temporary base directory, a customer with six appliances, a 99 mm template and the maps of
 * unassigned expired and non-expired appliances. Tests create a view, read the identifiers from
 * its first JList, count pages by printing to an in-memory PostScript stream, and close a modal
 * view from a helper thread to capture the error dialog shown for a printer that does not exist.
 * The data source and the Settings singleton are shared by every test. The printer name set by
 * printWithoutPrinter stays set for the tests that run after it.
 */
package cz.solretro.revision.revisoftdb;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.DocFlavor;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12/J13: PrintFormView and BarcodeView called as WizardMain calls them, on a table of six
 * appliances and a half-page template made in a temporary base directory.
 */
public class PrintViewTest {

    /**
     * Created once in setUp and used by every test.
     */
    private static DatabaseDataSource ds;

    /**
     * Builds a local-time Date from a 1-based month, converting it to Calendar's 0-based month;
     * clear() zeroes the milliseconds so equal arguments give equal Dates; day(1, 12, 2026, 0) is
     * the midnight that starts 1 December 2026.
     */
    private static Date day(int d, int m, int y, int h) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(y, m - 1, d, h, 0, 0);
        return cal.getTime();
    }

    @BeforeClass
    public static void setUp() throws Exception {
        // Settings is pointed at the new directory before DatabaseDataSource is built, so anything
        // resolved against the base directory lands in the temporary one.
        File base = Files.createTempDirectory("printing").toFile();
        Settings.settings.setBaseDirectory(base.getPath());
        ds = new DatabaseDataSource("PU294", "ttyNONE");
        ds.createCustomerTable();
        ds.newCustomer("ACME");
        ds.createAppliances("ACME");
        DatabaseTable t = ds.getApplianceTable();
        Date old = day(1, 3, 2025, 12);
        // Columns are identification, CREATED and LAST_REVISION; 1010 and A-7 are created now and
        // the rest on 1 March 2025, and A-7 has no revision and an identifier that is not a
        // number.
        Object[][] rows = {
            {"1001", old, day(1, 12, 2026, 0)},   // first second of the first day
            {"1002", old, day(5, 12, 2026, 23)},
            {"1003", old, day(20, 11, 2026, 9)},
            {"1010", new Date(), day(6, 12, 2026, 0)}, // midnight after the last day
            {"A-7", new Date(), null},
            {"1005", old, day(10, 6, 2026, 9)},
        };
        // Each newRow is filled before the next one, and every row names the form "printtest"
        // written below.
        for (Object[] r : rows) {
            t.newRow();
            t.setValue("IDENTIFICATION", r[0]);
            t.setValue("DESCRIPTION", "item" + r[0]);
            t.setValue("CREATED", r[1]);
            t.setValue("LAST_REVISION", r[2]);
            t.setValue("FORM", "printtest");
        }
        // a 99 mm high template: two fit on an A4 page, one on A5
        PageObject page = new PageObject(210, 99);
        page.add(new DatabaseObject(ds, 10, 10, 60, 10, "=A:IDENTIFICATION"));
        new XmlFormWriter().write("printtest.rsx", page);
        // what the last reading (importData) left: 1003 and 1005 were not read
        Map<String, Integer> expired = new HashMap<String, Integer>();
        expired.put("1005", 5);
        Map<String, Integer> valid = new HashMap<String, Integer>();
        valid.put("1003", 2);
        // selections expects addNewRevisionForms to leave out exactly the two appliances named in
        // these maps.
        ds.setUnassignedExpiredAppliances(expired);
        ds.setUnassignedNonExpiredAppliances(valid);
    }

    /**
     * Depth-first search that returns the first match in component order, or null; when text is
     * given the match is cast to JButton, so text must be null for any other class.
     */
    private static <T> T find(Container c, Class<T> cls, String text) {
        for (Component child : c.getComponents()) {
            if (cls.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return cls.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, cls, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Keeps each list entry's text up to its first space as the identifier.
     */
    private static List<String> listed(Container view) {
        ListModel model = find(view, JList.class, null).getModel();
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < model.getSize(); i++) {
            ids.add(model.getElementAt(i).toString().split(" ")[0]);
        }
        return ids;
    }

    /** Prints the page set through PrintDialog to a PostScript stream and counts the pages. */
    private static int printedPages(JDialog owner, PrintPageSet set) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Takes the first stream service that turns a Pageable into PostScript and writes it into
        // out.
        StreamPrintService service = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(
                DocFlavor.SERVICE_FORMATTED.PAGEABLE, "application/postscript")[0].getPrintService(out);
        new PrintDialog(owner).print(set, service);
        // ISO-8859-1 maps each byte to one character, so the page markers are found whatever
        // binary data surrounds them; split gives one more part than there are markers, hence the
        // minus one.
        return out.toString("ISO-8859-1").split("%%Page: ").length - 1;
    }

    /**
     * Shows the modal view, presses Print with no printer chosen and returns the message shown.
     */
    private static String printWithoutPrinter(final JDialog view) throws Exception {
        // The name stays set in the shared Settings after this call.
        Settings.settings.setPrinterName("no such printer");
        // An array, so the lambda can store the message it finds.
        final String[] message = new String[1];
        // setVisible on the modal view blocks until it is disposed, so this thread presses Print
        // on the event thread, polls every showing JDialog for a JOptionPane, records its message
        // and disposes that dialog.
        Thread driver = new Thread(() -> {
            try {
                while (!view.isShowing()) Thread.sleep(20);
                SwingUtilities.invokeLater(() -> find(view, JButton.class, "Print").doClick());
                while (message[0] == null) {
                    Thread.sleep(20);
                    for (Window w : Window.getWindows()) {
                        JOptionPane pane = w.isShowing() && w instanceof JDialog ? find((JDialog) w, JOptionPane.class, null) : null;
                        if (pane != null) {
                            message[0] = pane.getMessage().toString();
                            SwingUtilities.invokeLater(w::dispose);
                        }
                    }
                }
            } catch (InterruptedException ex) {
            }
            // Disposes the view even after an interrupt, which lets setVisible below return.
            SwingUtilities.invokeLater(view::dispose);
        });
        driver.start();
        view.setVisible(true);
        // Waits at most ten seconds; if no option pane was seen by then, the result is null.
        driver.join(10000);
        return message[0];
    }

    @Test
    public void printFormViewJob() throws Exception {
        PrintFormView pview = new PrintFormView(null, ds, ds.getCustomerTable());
        pview.addAllForms(ds);
        // Listed in the order the rows were inserted, A-7 included.
        assertEquals(List.of("1001", "1002", "1003", "1010", "A-7", "1005"), listed(pview));
        FormPrintPanel panel = find(pview, FormPrintPanel.class, null);
        assertEquals(1f, panel.getScale(), 0.001f);
        // Six 99 mm forms on the default paper give three pages, that is, two forms a page.
        assertEquals(3, printedPages(pview, panel.getPrintPageSet()));
        panel.getListModel().setPaperSize(148f, 210f);
        assertEquals(3, panel.getPrintPageSet().getNumberOfPages());
        // 148 mm in points is 148 / 25.4 * 72 ≈ 419.53.
        assertEquals(148 / 25.4 * 72, panel.getPrintPageSet().getPaper(0).getWidth(), 0.01);
        assertEquals(java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource")
                .getString("PrinterNotSelectedError"), printWithoutPrinter(pview));
    }

    @Test
    public void barcodeViewJob() throws Exception {
        BarcodeView barcodeView = new BarcodeView(null, ds);
        barcodeView.addBarcodeAll(ds);
        assertEquals(6, listed(barcodeView).size());
        BarcodePage page = find(barcodeView, BarcodePanel.class, null).getPage();
        // With the default layout all six labels fit on one page.
        assertEquals(1, page.getNumberOfPages());
        // two labels a page, set in the property table: six labels are exactly three pages
        PropertyTable table = find(barcodeView, PropertyTable.class, null);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
        // Property rows are matched by their localized name in column 0, and the value is set in
        // column 1.
        for (int row = 0; row < table.getRowCount(); row++) {
            if (bundle.getString("verticalcount").equals(table.getValueAt(row, 0))) {
                table.setValueAt(1, row, 1);
            } else if (bundle.getString("horizontalcount").equals(table.getValueAt(row, 0))) {
                table.setValueAt(2, row, 1);
            }
        }
        // The edit made through the table reaches the page's own property.
        assertEquals(1, page.getProperty("verticalcount"));
        assertEquals(3, page.getNumberOfPages());
        assertEquals(3, printedPages(barcodeView, page));
        // Only checks that some message appears, not its text.
        assertNotNull(printWithoutPrinter(barcodeView));
    }

    @Test
    public void selections() {
        PrintFormView v = new PrintFormView(null, ds, ds.getCustomerTable());
        v.addNewRevisionForms(ds);
        // Everything except 1003 and 1005, which are in the maps set up earlier.
        assertEquals(List.of("1001", "1002", "1010", "A-7"), listed(v));
        v = new PrintFormView(null, ds, ds.getCustomerTable());
        v.addNewForms(ds);
        // Only the two appliances created today.
        assertEquals(List.of("1010", "A-7"), listed(v));
        v = new PrintFormView(null, ds, ds.getCustomerTable());
        v.addFormsFromTo(ds, new BigInteger("1001"), new BigInteger("1005"));
        // Numeric bounds are inclusive: 1001 and 1005 stay, 1010 is above the range and A-7 is not
        // a number.
        assertEquals(List.of("1001", "1002", "1003", "1005"), listed(v));
        // 1 to 5 December, widened by WizardMain to 30 Nov 23:59:59 .. 6 Dec 00:00:00
        v = new PrintFormView(null, ds, ds.getCustomerTable());
        v.addFormsFromTo(ds, new Date(day(1, 12, 2026, 0).getTime() - 1000), day(6, 12, 2026, 0));
        // 1001 (1 Dec 00:00) and 1002 (5 Dec 23:00) are inside; 1010's revision falls exactly on
        // the upper bound and is not expected, so that bound must be excluded; 1003 (20 Nov) is
        // before the range.
        assertEquals(List.of("1001", "1002"), listed(v));
        BarcodeView b = new BarcodeView(null, ds);
        b.addBarcodeNew(ds);
        assertEquals(List.of("1010", "A-7"), listed(b));
        b = new BarcodeView(null, ds);
        b.addBarcodeFromTo(ds, new BigInteger("1003"), new BigInteger("1010"));
        // Entries keep insertion order, so 1005 comes after 1010.
        assertEquals(List.of("1003", "1010", "1005"), listed(b));
    }

    @Test
    public void barcodePagesAndPreview() {
        BarcodePanel panel = new BarcodePanel(ds);
        BarcodePage page = panel.getPage();
        page.setProperty("horizontalcount", 2);
        page.setProperty("verticalcount", 4);
        // Two columns by four rows hold eight labels a page.
        assertEquals(1, page.getNumberOfPages());
        for (int i = 0; i < 8; i++) {
            // i % 6 keeps the argument within the six appliances, 0 to 5.
            panel.addBarcode(i % 6);
        }
        assertEquals(1, page.getNumberOfPages());
        panel.addBarcode(0);
        // The ninth label starts a second page.
        assertEquals(2, page.getNumberOfPages());
        // the cached preview follows the list
        panel.setSize(panel.getPreferredSize());
        panel.clear();
        BufferedImage empty = paint(panel);
        panel.addBarcode(0);
        assertFalse(same(empty, paint(panel)));
        panel.clear();
        // The image after clear() matches the first empty one, so the preview is not left showing
        // the removed label.
        assertTrue(same(empty, paint(panel)));
        // the margins are drawn in orange: the left one 10 mm (62.5 px) from the edge
        boolean margin = false;
        // Scans x = 55 to 69 around 62.5 px (10 mm at 6.25 px per mm) on row 300 for an orange
        // pixel: red above 200, green above 150, blue below 60.
        for (int x = 55; x < 70; x++) {
            java.awt.Color c = new java.awt.Color(empty.getRGB(x, 300));
            margin |= c.getRed() > 200 && c.getGreen() > 150 && c.getBlue() < 60;
        }
        assertTrue(margin);
    }

    /** A print job the printer refuses reaches the caller, which then tells the user. */
    @Test
    public void refusedPrintJobIsReported() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        // Held in an array so the job proxy can return the service before the variable is
        // assigned.
        javax.print.PrintService[] refusing = new javax.print.PrintService[1];
        // A proxy PrintService that accepts every flavor, offers PAGEABLE and creates jobs whose
        // print() throws PrintException.
        refusing[0] = (javax.print.PrintService) java.lang.reflect.Proxy.newProxyInstance(loader,
                new Class<?>[]{javax.print.PrintService.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isDocFlavorSupported":
                            return true;
                        case "getSupportedDocFlavors":
                            return new DocFlavor[]{DocFlavor.SERVICE_FORMATTED.PAGEABLE};
                        case "createPrintJob":
                            return java.lang.reflect.Proxy.newProxyInstance(loader, new Class<?>[]{javax.print.DocPrintJob.class},
                                    (job, m, a) -> {
                                        if (m.getName().equals("print")) {
                                            throw new javax.print.PrintException("refused");
                                        }
                                        return m.getName().equals("getPrintService") ? refusing[0] : null;
                                    });
                        case "equals":
                            // Identity equality and a constant hash let the proxy be compared and
                            // stored in collections.
                            return proxy == args[0];
                        case "hashCode":
                            return 0;
                        default:
                            // Other methods return false for boolean, "refusing" for String, and
                            // null otherwise.
                            return method.getReturnType() == boolean.class ? false : method.getReturnType() == String.class ? "refusing" : null;
                    }
                });
        PrintFormView pview = new PrintFormView(null, ds, ds.getCustomerTable());
        pview.addAllForms(ds);
        try {
            // The refused PrintException is expected to come out of PrintDialog.print as a
            // java.awt.print.PrinterException.
            new PrintDialog(pview).print(find(pview, FormPrintPanel.class, null).getPrintPageSet(), refusing[0]);
            fail("the refused job was reported as printed");
        } catch (java.awt.print.PrinterException expected) {
        }
        pview.dispose();
    }

    private static BufferedImage paint(BarcodePanel panel) {
        // An RGB image of the panel's current size; paint draws into it without the panel being
        // shown.
        BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        panel.paint(img.getGraphics());
        return img;
    }

    /**
     * Compares pixel by pixel over a's size; b must be at least as large as a.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
