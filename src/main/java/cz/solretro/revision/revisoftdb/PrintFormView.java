/*
 * Shows and prints forms for chosen rows of the appliance table. After construction the public
 * add... methods fill the list: each walks the appliance table, makes every row actual, tests it
 * with a predicate and adds the matching row indexes to the list model of a FormPrintPanel, which
 * lays the rows out on pages. The static tests decide which rows count as new, as new revisions,
 * or as lying in a number or date range. The toolbar pages through the result, zooms, switches
 * between A4 and A5 paper, replaces the form with one template and prints the page set on the
 * printer from the settings. The list on the left shares the panel's model: selecting a row jumps
 * to its page and Delete removes rows from the print.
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
import java.util.Calendar;
import java.util.Date;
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
import javax.swing.event.ListSelectionEvent;

/**
 * Okno pro tisk protokolu vybranych spotrebicu. Rows are chosen by the add... methods, shown in
 * the list and laid out on pages by FormPrintPanel, and printed through PrintDialog.
 */
public class PrintFormView extends javax.swing.JDialog {

    /**
     * Shared by all dialogs of this class for the title and error messages.
     */
    private static final ResourceBundle resource = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");

    /**
     * Used when a template chosen with the form button is loaded by name.
     */
    private DatabaseDataSource databaseSource;
    /**
     * Created once in the constructor; its list model also backs jList1, so changes to the model
     * show in both.
     */
    private FormPrintPanel panel;

    /**
     * The customer table is only read for the title: its actual row is the chosen customer whose
     * appliances are printed.
     */
    public PrintFormView(Frame parent, DatabaseDataSource databaseSource, DatabaseTable customerTable) {
        // Modal: showing the dialog blocks its caller until the window is closed.
        super(parent, true);
        this.databaseSource = databaseSource;
        initComponents();
        // The customer is added to the title only when an actual identification exists.
        String customer = customerTable.getActualIdentification();
        if (customer != null) {
            setTitle(getTitle() + " - " + customer);
        }
        panel = new FormPrintPanel(databaseSource);
        jScrollPane2.setViewportView(panel);
        // The list displays the panel's own model rather than a copy, so rows added or removed
        // there appear in the list.
        jList1.setModel(panel.getListModel());
        // The list is still empty here; the add... methods show the first page again after filling
        // it.
        showScale();
        showPage(0);
    }

    /**
     * New appliances are the rows created today: added in the table by hand, or added from the new
     * appliances of the last reading (importData sets CREATED, AssignResultDialog copies it).
     */
    static boolean isNew(DatabaseTable table) {
        // A row without a creation date is never new.
        Date created = table.getActualCreated();
        // The calendar starts at the current time; the date fields are kept and the time is set to
        // local midnight.
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // set with six fields leaves the milliseconds of the current time, so they are cleared
        // separately.
        cal.set(Calendar.MILLISECOND, 0);
        // Anything at or after today's midnight passes: a row created today at 00:00:00.000 is
        // new, one from yesterday at 23:59 is not, and a later date also passes since only earlier
        // ones are rejected.
        return created != null && !created.before(cal.getTime());
    }

    /**
     * A new revision is one the last reading wrote: every appliance importData did not leave
     * unassigned (expired or not), that is the ones it measured and the new ones added after it.
     */
    static boolean isNewRevision(DatabaseDataSource ds, DatabaseTable table) {
        // A row listed in either map of unassigned appliances is not a new revision.
        String id = table.getActualIdentification();
        return !ds.getUnassignedExpiredAppliances().containsKey(id)
                && !ds.getUnassignedNonExpiredAppliances().containsKey(id);
    }

    /**
     * The identification read as a whole number lies within from..to, both included; an
     * identification that is not a number is never in range.
     */
    static boolean isInRange(DatabaseTable table, BigInteger from, BigInteger to) {
        // A row without identification is never in range.
        String id = table.getActualIdentification();
        if (id == null) {
            return false;
        }
        try {
            // Surrounding spaces are trimmed first: " 0042 " reads as 42 and lies in 10..50, while
            // "42a" throws and is out of range.
            BigInteger num = new BigInteger(id.trim());
            return num.compareTo(from) >= 0 && num.compareTo(to) <= 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * The last revision lies strictly between the bounds; WizardMain has already widened them to
     * the second before the first day and the midnight after the last one.
     */
    static boolean isInRange(DatabaseTable table, Date from, Date to) {
        Date date = table.getActualLastRevision();
        // Strict on both ends: a revision exactly at from or to is left out, and a row without a
        // last revision never matches.
        return date != null && date.after(from) && date.before(to);
    }

    /**
     * The row is made actual before it is added, since the list model takes its form and
     * identification from the actual row.
     */
    private void addForms(DatabaseDataSource ds, Predicate<DatabaseTable> rule) {
        // Reads the table of the data source passed in, not the field. After the loop the table's
        // actual row is the last row tested.
        DatabaseTable table = ds.getApplianceTable();
        for (int i = 0; i < table.getRowCount(); i++) {
            table.setActualRow(i);
            if (rule.test(table)) {
                // Only the row index is stored; the model reads the row's data itself.
                panel.getListModel().addElement(i);
            }
        }
        // Back to the first page so the page count in the label covers the rows just added.
        showPage(0);
    }

    public void addNewRevisionForms(final DatabaseDataSource ds) {
        // The data source is captured by the predicate, since isNewRevision reads its maps of
        // unassigned appliances.
        addForms(ds, table -> isNewRevision(ds, table));
    }

    public void addNewForms(DatabaseDataSource ds) {
        addForms(ds, table -> isNew(table));
    }

    public void addAllForms(DatabaseDataSource ds) {
        // Every row of the appliance table is added.
        addForms(ds, table -> true);
    }

    public void addFormsFromTo(DatabaseDataSource ds, BigInteger from, BigInteger to) {
        // Rows whose identification is a whole number between from and to, both included.
        addForms(ds, table -> isInRange(table, from, to));
    }

    public void addFormsFromTo(DatabaseDataSource ds, Date from, Date to) {
        // Rows whose last revision lies strictly between the two dates.
        addForms(ds, table -> isInRange(table, from, to));
    }

    /**
     * The panel clamps the page; the field and the label then show the page actually used.
     */
    private void showPage(int page) {
        panel.setActualPage(page);
        // The field is 1-based: panel page 0 is shown as 1.
        jTextField1.setText(String.valueOf(panel.getActualPage() + 1));
        // The label shows the total after the slash, for example " / 5 ".
        jLabel1.setText(" / " + panel.getPrintPageSet().getNumberOfPages() + " ");
        panel.repaint();
    }

    private void showScale() {
        // The scale is shown as a percentage with at most one decimal: 1.41 becomes "141%" and
        // 1.9881 becomes "198.8%".
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(1);
        jComboBox1.getEditor().setItem(format.format(panel.getScale()));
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
        jComboBox2 = new JComboBox<String>();
        jButton8 = new JButton();
        jSplitPane1 = new JSplitPane();
        jScrollPane1 = new JScrollPane();
        jList1 = new JList();
        jScrollPane2 = new JScrollPane();

        // Closing only disposes the window; nothing here needs saving.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("Print_forms")); // NOI18N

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
        // Preset zoom values; the box is editable, so any percentage may be typed in.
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

        jComboBox2.setModel(new DefaultComboBoxModel<String>(new String[] { "A4", "A5" }));
        jComboBox2.setMaximumSize(new Dimension(60, 24));
        jComboBox2.setPreferredSize(new Dimension(60, 24));
        jComboBox2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBox2ActionPerformed(evt);
            }
        });
        jToolBar1.add(jComboBox2);

        jButton8.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-open.png"))); // NOI18N
        jButton8.setText(bundle.getString("FORM")); // NOI18N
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

        jList1.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                jList1ValueChanged(evt);
            }
        });
        jList1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jList1KeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);
        jScrollPane1.setPreferredSize(new Dimension(200, 400));

        jSplitPane1.setLeftComponent(jScrollPane1);

        jScrollPane2.setPreferredSize(new Dimension(560, 600));
        jSplitPane1.setRightComponent(jScrollPane2);

        getContentPane().add(jSplitPane1, BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        showPage(0);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // At the first page this asks for page -1, which the panel clamps.
        showPage(panel.getActualPage() - 1);
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        showPage(panel.getActualPage() + 1);
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // The last page index is the page count minus one.
        showPage(panel.getPrintPageSet().getNumberOfPages() - 1);
    }//GEN-LAST:event_jButton4ActionPerformed

    /**
     * The field holds a 1-based page number; text that is not a number shows the actual page
     * again.
     */
    private void jTextField1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextField1ActionPerformed
        try {
            // Typing 3 shows page index 2.
            showPage(Integer.parseInt(jTextField1.getText().trim()) - 1);
        } catch (NumberFormatException ex) {
            showPage(panel.getActualPage());
        }
    }//GEN-LAST:event_jTextField1ActionPerformed

    private void jButton5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        try {
            PrintService service = Settings.settings.getPrinterService();
            if (service != null) {
                PrintDialog print = new PrintDialog(this);
                // Unlike the designer, the whole laid-out page set is printed, not just the page
                // on screen.
                print.print(panel.getPrintPageSet(), service);
            } else {
                JOptionPane.showMessageDialog(this, resource.getString("PrinterNotSelectedError"));
            }
        } catch (PrinterException ex) {
            JOptionPane.showMessageDialog(this, resource.getString("PrinterError"));
        }
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        // Same factor as the designer: two steps roughly double the scale.
        panel.setScale(panel.getScale() * 1.41f);
        showScale();
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
        panel.setScale(panel.getScale() / 1.41f);
        showScale();
    }//GEN-LAST:event_jButton7ActionPerformed

    /**
     * Reads the leading digits of the edited text as a percentage, as the table view does.
     */
    private void jComboBox1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
        String str = ((String) jComboBox1.getEditor().getItem()).trim();
        int cnt = 0;
        // Counts the leading digits only: "150 %" yields "150" and a scale of 1.5, "12.5%" yields
        // "12" and 0.12 with the decimals dropped.
        while (cnt < str.length() && Character.isDigit(str.charAt(cnt))) {
            cnt++;
        }
        // Text starting with no digit, such as "abc", leaves the scale unchanged.
        if (cnt == 0) {
            return;
        }
        panel.setScale(Float.parseFloat(str.substring(0, cnt)) / 100f);
        showScale();
    }//GEN-LAST:event_jComboBox1ActionPerformed

    /**
     * Paper sizes in millimetres; A4 keeps the panel's own height.
     */
    private void jComboBox2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBox2ActionPerformed
        // Index 1 is A5 at 148 x 210 mm; any other index gives A4.
        if (jComboBox2.getSelectedIndex() == 1) {
            panel.getListModel().setPaperSize(148f, 210f);
        } else {
            panel.getListModel().setPaperSize(210f, 295.7f);
        }
        panel.setScale(panel.getScale());
        // The layout changes with the paper, so the view returns to the first page.
        showPage(0);
    }//GEN-LAST:event_jComboBox2ActionPerformed

    /**
     * Prints every listed row with one template picked from the base directory instead of the
     * form each row names.
     */
    private void jButton8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
        FormLabelViewDialog dialog = new FormLabelViewDialog(this);
        // A null file means nothing was chosen and the form stays as it was.
        File file = dialog.open(new File(Settings.settings.getBaseDirectory()));
        if (file != null) {
            // The template is looked up by its file name through the data source; null means it
            // could not be read.
            PageObject page = DatabaseDataSource.getForm(file.getName(), databaseSource);
            if (page != null) {
                // The new form applies to every listed row, and the view returns to the first
                // page.
                panel.getListModel().setForm(page);
                showPage(0);
            } else {
                JOptionPane.showMessageDialog(this, resource.getString("ReadFormError"));
            }
        }
    }//GEN-LAST:event_jButton8ActionPerformed

    /**
     * Selecting a row shows the page it is printed on.
     */
    private void jList1ValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_jList1ValueChanged
        int idx = jList1.getSelectedIndex();
        // Events fired while the selection is still changing are ignored, and the index is checked
        // against the list size before it is used.
        if (!evt.getValueIsAdjusting() && idx >= 0 && idx < jList1.getModel().getSize()) {
            // elementToPage returns -1 for an element that is on no page, and then the current
            // page stays.
            int page = panel.elementToPage((String) panel.getListModel().getElementAtId(idx));
            if (page != -1) {
                showPage(page);
            }
        }
    }//GEN-LAST:event_jList1ValueChanged

    /**
     * Delete leaves the selected rows out of the print.
     */
    private void jList1KeyPressed(KeyEvent evt) {//GEN-FIRST:event_jList1KeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            // The indices are read before clearSelection, which would empty them.
            int[] selected = jList1.getSelectedIndices();
            jList1.clearSelection();
            panel.getListModel().removeElements(selected);
            // Removing rows can shorten the page set, so the current page is shown again and the
            // panel clamps it.
            showPage(panel.getActualPage());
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
     * Editable zoom box; its text is parsed by jComboBox1ActionPerformed and rewritten by
     * showScale.
     */
    private JComboBox<String> jComboBox1;
    private JComboBox<String> jComboBox2;
    private JLabel jLabel1;
    private JList jList1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JToolBar.Separator jSeparator1;
    private JToolBar.Separator jSeparator2;
    private JSplitPane jSplitPane1;
    /**
     * Holds the 1-based page number; showPage keeps it in step with the panel.
     */
    private JTextField jTextField1;
    private JToolBar jToolBar1;
    // End of variables declaration//GEN-END:variables
}
