/*
 * A modal Swing dialog that turns chosen rows of the appliance table into barcode labels, previews
 * them page by page at an adjustable zoom, and prints them to the printer stored in the settings.
 * The BarcodePanel holds all the shared state: the label list, the page object, the current page
 * number, the scale and an optional template. Every toolbar, list and property-table handler
 * changes that panel and then reads its state back through showPage or showScale. Because the
 * dialog is modal, the addBarcode methods must run before setVisible(true), which blocks until the
 * window closes.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.print.PrintService;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Okno pro tisk stitku s carovym kodem. The chosen rows are listed, laid out on label sheets by
 * BarcodePanel/BarcodePage (layout edited in the property table) and printed through PrintDialog.
 * The rows are chosen by the same rules as in PrintFormView.
 */
public class BarcodeView extends javax.swing.JDialog {

    /**
     * The same bundle that initComponents loads for captions; here it is used only for the error
     * messages shown by the print and template handlers.
     */
    private static final ResourceBundle resource = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");

    /**
     * Kept after construction only so the template handler can pass it to
     * DatabaseDataSource.getForm.
     */
    private DatabaseDataSource databaseSource;
    /**
     * Created after initComponents, because its list model, page object and preview need the
     * widgets to exist before they can be attached.
     */
    private BarcodePanel panel;

    public BarcodeView(Frame parent, DatabaseDataSource databaseSource) {
        super(parent, true);
        this.databaseSource = databaseSource;
        initComponents();
        // The panel gets the data source directly; the rows it receives later are plain row
        // indices into the appliance table.
        panel = new BarcodePanel(databaseSource);
        jScrollPane2.setViewportView(panel);
        // The list shows the panel's own model, so a list index is also a label index in the
        // panel; the Delete handler relies on this.
        jList1.setModel(panel.getListModel());
        // The property table edits the page object in place; its model listener, wired in
        // initComponents, then re-lays the sheet out.
        propertyTable1.showObjectProperties(panel.getPage());
        // Both calls fill the toolbar from the panel's initial state, replacing the "1" set in
        // initComponents.
        showScale();
        showPage(0);
    }

    /**
     * Walks every row of the appliance table and adds the index of each row the rule accepts. On
     * an empty table nothing is added, but the view is still reset. The table is left positioned
     * on its last row.
     */
    private void addBarcodes(DatabaseDataSource ds, Predicate<DatabaseTable> rule) {
        DatabaseTable table = ds.getApplianceTable();
        for (int i = 0; i < table.getRowCount(); i++) {
            // The rule reads the row through the table's current-row cursor, so the cursor must be
            // moved before the test; without this step every row would be judged by the same row.
            table.setActualRow(i);
            if (rule.test(table)) {
                // The loop index is passed, not a copy of the row data, so the panel reads the row
                // again when it draws the label.
                panel.addBarcode(i);
            }
        }
        // Adding labels can change the page count, so the view returns to the first page and the "
        // / n" label is refreshed.
        showPage(0);
    }

    public void addBarcodeNew(DatabaseDataSource ds) {
        // Selects the rows that PrintFormView.isNew reports as new.
        addBarcodes(ds, table -> PrintFormView.isNew(table));
    }

    public void addBarcodeAll(DatabaseDataSource ds) {
        // Selects every row in the table.
        addBarcodes(ds, table -> true);
    }

    /**
     * The bounds go unchanged to PrintFormView.isInRange, which decides whether they are
     * inclusive.
     */
    public void addBarcodeFromTo(DatabaseDataSource ds, BigInteger from, BigInteger to) {
        addBarcodes(ds, table -> PrintFormView.isInRange(table, from, to));
    }

    /**
     * The panel clamps the page; the field and the label then show the page actually used.
     */
    private void showPage(int page) {
        // setPageNumber returns the 0-based page it settled on; adding one gives the 1-based text,
        // so page 0 is shown as "1".
        jTextField1.setText(String.valueOf(panel.setPageNumber(page) + 1));
        // The count comes from the page object, so it follows the layout values edited in the
        // property table.
        jLabel1.setText(" / " + panel.getPage().getNumberOfPages() + " ");
    }

    private void showScale() {
        // A percent formatter multiplies by 100 and uses the default locale, so a scale of 0.75 is
        // shown as 75 % and 1.9881 as 198.8 % with one fraction digit.
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(1);
        // The text goes into the editable editor rather than selecting a list item, so any scale
        // can be shown, even one that is not among the presets.
        jComboBox1.getEditor().setItem(format.format(panel.getScale()));
        // The preview must be redrawn at the new scale.
        repaint();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jToolBar1 = new JToolBar();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jTextField1 = new JTextField();
        jLabel1 = new JLabel();
        jButton3 = new JButton();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jSeparator1 = new JToolBar.Separator();
        jButton6 = new JButton();
        jButton7 = new JButton();
        jComboBox1 = new JComboBox<String>();
        jSeparator2 = new JToolBar.Separator();
        jButton8 = new JButton();
        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        jList1 = new JList();
        jScrollPane2 = new JScrollPane();
        jSplitPane2 = new JSplitPane();
        jScrollPane3 = new JScrollPane();
        propertyTable1 = new PropertyTable();

        // Closing the window disposes the dialog; the panel and its labels go with it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("Print_barcodes")); // NOI18N

        jToolBar1.setRollover(true);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/first.png"))); // NOI18N
        jButton1.setText(bundle.getString("First")); // NOI18N
        jButton1.setFocusable(false);
        jButton1.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton1);

        jButton2.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/prev.png"))); // NOI18N
        jButton2.setText(bundle.getString("Previous")); // NOI18N
        jButton2.setFocusable(false);
        jButton2.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton2.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton2);

        // Placeholder text only; the constructor's showPage(0) replaces it with the real page.
        jTextField1.setText("1");
        jTextField1.setMaximumSize(new Dimension(50, 25));
        jTextField1.setPreferredSize(new Dimension(50, 25));
        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jTextField1);
        jToolBar1.add(jLabel1);

        jButton3.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/next.png"))); // NOI18N
        jButton3.setText(bundle.getString("Next")); // NOI18N
        jButton3.setFocusable(false);
        jButton3.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton3.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton3);

        jButton4.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/last.png"))); // NOI18N
        jButton4.setText(bundle.getString("Last")); // NOI18N
        jButton4.setFocusable(false);
        jButton4.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton4.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton4);

        jButton5.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-print.png"))); // NOI18N
        jButton5.setText(bundle.getString("Print")); // NOI18N
        jButton5.setFocusable(false);
        jButton5.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton5.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton5);
        jToolBar1.add(jSeparator1);

        jButton6.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/zoomin.png"))); // NOI18N
        jButton6.setText(bundle.getString("ZoomIn")); // NOI18N
        jButton6.setFocusable(false);
        jButton6.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton6.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton6);

        jButton7.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/zoomout.png"))); // NOI18N
        jButton7.setText(bundle.getString("ZoomOut")); // NOI18N
        jButton7.setFocusable(false);
        jButton7.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton7.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton7);

        jComboBox1.setEditable(true);
        // Presets for the editable zoom box. Choosing one fires jComboBox1ActionPerformed, which
        // reads the leading digits, so "40%" gives a scale of 0.4.
        jComboBox1.setModel(new DefaultComboBoxModel<String>(new String[] { "40%", "50%", "75%", "100%", "200%", "300%", "400%" }));
        jComboBox1.setMaximumSize(new Dimension(80, 24));
        jComboBox1.setPreferredSize(new Dimension(80, 24));
        jComboBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jComboBox1);
        jToolBar1.add(jSeparator2);

        jButton8.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-open.png"))); // NOI18N
        jButton8.setText(bundle.getString("LabelTemplate")); // NOI18N
        jButton8.setFocusable(false);
        jButton8.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton8.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton8.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton8ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton8);

        getContentPane().add(jToolBar1, BorderLayout.NORTH);

        // The Delete key in the label list removes the selected labels from the print.
        jList1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jList1KeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);
        jScrollPane1.setPreferredSize(new Dimension(200, 300));

        jSplitPane2.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setTopComponent(jScrollPane1);

        // Any edit in the property table, to any cell, re-lays the sheet out and refreshes the
        // page controls.
        propertyTable1.getModel().addTableModelListener(new javax.swing.event.TableModelListener() {
            public void tableChanged(javax.swing.event.TableModelEvent evt) {
                propertyTable1TableChanged(evt);
            }
        });
        jScrollPane3.setViewportView(propertyTable1);
        jScrollPane3.setPreferredSize(new Dimension(200, 250));
        jSplitPane2.setBottomComponent(jScrollPane3);

        jSplitPane1.setLeftComponent(jSplitPane2);

        // The viewport receives the panel in the constructor, after this method returns.
        jScrollPane2.setPreferredSize(new Dimension(560, 600));
        jSplitPane1.setRightComponent(jScrollPane2);

        getContentPane().add(jSplitPane1, BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Jumps to the first page.
        showPage(0);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // On the first page this asks for -1 and leaves the panel's setPageNumber to settle on a
        // valid page.
        showPage(panel.getPageNumber() - 1);
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        // On the last page this asks for one past the end, again left for the panel to settle.
        showPage(panel.getPageNumber() + 1);
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // The last index is the page count minus one; with no pages this asks for -1.
        showPage(panel.getPage().getNumberOfPages() - 1);
    }//GEN-LAST:event_jButton4ActionPerformed

    /**
     * The field holds a 1-based page number; text that is not a number shows the actual page
     * again.
     */
    private void jTextField1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextField1ActionPerformed
        try {
            // Surrounding spaces are allowed. " 3 " is shown as page index 2, and the field then
            // shows the page the panel actually used.
            showPage(Integer.parseInt(jTextField1.getText().trim()) - 1);
        } catch (NumberFormatException ex) {
            // Putting back the current page rewrites the field, undoing the bad text.
            showPage(panel.getPageNumber());
        }
    }//GEN-LAST:event_jTextField1ActionPerformed

    private void jButton5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        try {
            // The printer is taken from the saved settings rather than chosen here; null means
            // none has been set up yet.
            PrintService service = Settings.settings.getPrinterService();
            if (service != null) {
                // The whole page object is passed, so the printed output is the laid-out sheets,
                // not the current preview page.
                PrintDialog print = new PrintDialog(this);
                print.print(panel.getPage(), service);
            } else {
                JOptionPane.showMessageDialog(this, resource.getString("PrinterNotSelectedError"));
            }
        } catch (PrinterException ex) {
            // A printing failure ends with a message; the dialog stays open and the labels are
            // kept.
            JOptionPane.showMessageDialog(this, resource.getString("PrinterError"));
        }
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        // 1.41 is close to the square root of 2, so two clicks roughly double the zoom: 1.0
        // becomes 1.41 and then 1.9881.
        panel.setScale(panel.getScale() * 1.41f);
        showScale();
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
        // Dividing by the same factor undoes a zoom-in, apart from float rounding.
        panel.setScale(panel.getScale() / 1.41f);
        showScale();
    }//GEN-LAST:event_jButton7ActionPerformed

    /**
     * Reads the leading digits of the edited text as a percentage, as the table view does.
     */
    private void jComboBox1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
        // The editor holds the raw typed text, so the text is read from it rather than from the
        // selected item.
        String str = ((String) jComboBox1.getEditor().getItem()).trim();
        int cnt = 0;
        // Counts the leading digits only, so "75%" and "75 %" both give 75, while "1,5" gives 1.
        while (cnt < str.length() && Character.isDigit(str.charAt(cnt))) {
            cnt++;
        }
        // Text that does not start with a digit, such as an empty field or "%50", leaves the scale
        // unchanged and the text as typed.
        if (cnt == 0) {
            return;
        }
        // The percent becomes a factor: 75 gives 0.75.
        panel.setScale(Float.parseFloat(str.substring(0, cnt)) / 100f);
        // Rewrites the editor in the formatter's form, so "75abc" is shown afterwards as 75 %.
        showScale();
    }//GEN-LAST:event_jComboBox1ActionPerformed

    /**
     * A template picked from the base directory is drawn in each label instead of the plain
     * IDENTIFICATION barcode; it is scaled to the label size.
     */
    private void jButton8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
        FormLabelViewDialog dialog = new FormLabelViewDialog(this);
        // The chooser starts in the base directory from the settings; null means it was cancelled
        // and nothing changes.
        File file = dialog.open(new File(Settings.settings.getBaseDirectory()));
        if (file != null) {
            // Only the file name, not its path, is passed to getForm; a null result is treated as
            // a read failure.
            PageObject page = DatabaseDataSource.getForm(file.getName(), databaseSource);
            if (page != null) {
                panel.setTemplate(page);
                // The new template changes how every label is drawn, so the preview is repainted.
                panel.repaint();
            } else {
                JOptionPane.showMessageDialog(this, resource.getString("ReadFormError"));
            }
        }
    }//GEN-LAST:event_jButton8ActionPerformed

    /**
     * A changed layout (page, margins, label size, counts) redraws the sheet at the same zoom and
     * may change the number of pages.
     */
    private void propertyTable1TableChanged(javax.swing.event.TableModelEvent evt) {//GEN-FIRST:event_propertyTable1TableChanged
        // Setting the scale the panel already has is what makes it recompute the layout.
        panel.setScale(panel.getScale());
        // Re-applying the current page lets the panel settle it against the new page count and
        // refreshes the " / n" label.
        showPage(panel.getPageNumber());
    }//GEN-LAST:event_propertyTable1TableChanged

    /**
     * Delete leaves the selected labels out of the print.
     */
    private void jList1KeyPressed(KeyEvent evt) {//GEN-FIRST:event_jList1KeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            // The indices must be captured before clearSelection, which would otherwise leave
            // nothing to remove.
            int[] selected = jList1.getSelectedIndices();
            jList1.clearSelection();
            // The indices refer to the panel's own list model, which the list displays.
            panel.clear(selected);
            // Removing labels may leave fewer pages, so the current page is settled again and the
            // count is refreshed.
            showPage(panel.getPageNumber());
        }
    }//GEN-LAST:event_jList1KeyPressed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    /**
     * Its editor shows the current zoom, written by showScale.
     */
    private JComboBox<String> jComboBox1;
    private JLabel jLabel1;
    /**
     * Its model is the panel's list model, set in the constructor.
     */
    private JList jList1;
    /**
     * Edits the page object's layout properties in place.
     */
    private PropertyTable propertyTable1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JToolBar.Separator jSeparator1;
    private JToolBar.Separator jSeparator2;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    /**
     * Shows the 1-based page number; a typed number takes effect when Enter fires the action.
     */
    private JTextField jTextField1;
    private JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
}
