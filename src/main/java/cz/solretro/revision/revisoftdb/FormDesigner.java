/*
 * Edits one print template in a modal dialog: a FormDesignPanel holding the PageObject sits in a
 * scroll pane with horizontal and vertical FormRuler headers, and the PropertyTable beside it
 * shows the properties of the selection. Every page the designer shows comes in through setPage,
 * which builds a fresh panel and resets the zoom, and every zoom goes through setScale so the
 * rulers follow the panel's scale and size. Toolbar buttons add objects, group and ungroup, print,
 * open and save. Opening another template and closing the window both pass through checkModified,
 * which may run save, so unsaved work is dropped only after the user answers No. formName holds
 * the name the template was last read or saved under and drives the window title.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.swing.JOptionPane;

/**
 * Template designer window: FormDesignPanel with rulers and PropertyTable. The dialog is the owner
 * of FormSaveDialog, FormLabelViewDialog and PrintDialog.
 */
public class FormDesigner extends javax.swing.JDialog {

    /**
     * Handed to every new panel, to the text, database and barcode objects, and to loadForm and
     * saveForm, so all of them read the same data.
     */
    private DatabaseDataSource databaseSource;
    /**
     * Replaced on every setPage; the handlers always read this field, so they act on the page
     * currently shown.
     */
    private FormDesignPanel panel;
    /**
     * Created once in the constructor and kept across page changes; only setScale updates their
     * scale and size.
     */
    private FormRuler rulerH;
    private FormRuler rulerV;
    /**
     * File name of the template in the base directory, null for a new template not saved yet.
     */
    private String formName;
    /**
     * Shared by all dialogs of this class for titles and error messages.
     */
    private static final ResourceBundle resource = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");

    /**
     * Creates new form FormDesigner
     */
    public FormDesigner(java.awt.Frame parent, DatabaseDataSource databaseSource) {
        // Modal, so the setVisible call in either open method returns only after the window is
        // disposed in formWindowClosing.
        super(parent, true);
        this.databaseSource = databaseSource;
        // Must run first: jScrollPane1 and propertyTable1 are created there, and setPage uses
        // both.
        initComponents();
        // The rulers must exist before setPage, because setScale sets their scale and preferred
        // size.
        rulerH = new FormRuler(FormRuler.HORIZONTAL);
        rulerV = new FormRuler(FormRuler.VERTICAL);
        jScrollPane1.setColumnHeaderView(rulerH);
        jScrollPane1.setRowHeaderView(rulerV);
        // The page size is in millimetres, A4 as in the form view.
        setPage(new PageObject(210, 297.5f));
    }

    /**
     * Shows the window with a new empty template.
     */
    public void open() {
        // The page is the empty A4 page set in the constructor, with formName still null, so the
        // first save starts from an empty name.
        setVisible(true);
    }

    /**
     * Shows the window with the template read from file.
     */
    public void open(File file) throws IOException {
        // Loaded before showing; if reading fails the exception reaches the caller and the window
        // is never shown.
        load(file);
        setVisible(true);
    }

    private void load(File file) throws IOException {
        // Filled by loadForm; setPage and formName follow only after it returns, so a failed read
        // leaves the shown page and name as they were.
        PageObject page = new PageObject();
        DatabaseDataSource.loadForm(page, file, databaseSource);
        setPage(page);
        // Only the bare file name is kept; save hands this name to saveForm and offers it as the
        // default.
        formName = file.getName();
        setTitle(resource.getString("FormDesignerTitle") + " - " + formName);
    }

    /**
     * A new panel for each page: the old page may be held by the form cache after a save.
     */
    private void setPage(PageObject page) {
        // The panel gets the shared propertyTable1 so selecting objects in it fills the table.
        panel = new FormDesignPanel(page, propertyTable1, databaseSource);
        jScrollPane1.setViewportView(panel);
        // Each new page starts at 100 % and the rulers are resized to the new panel.
        setScale(1f);
    }

    private void setScale(float scale) {
        // The panel is scaled first; the rulers then take the value read back from the panel
        // rather than the argument, so they match whatever the panel holds.
        panel.setScale(scale);
        rulerH.setScale(panel.getScale());
        rulerV.setScale(panel.getScale());
        // Set after the scale, since the panel's preferred size follows the scale; the rulers take
        // the panel's size so they scroll in line with it.
        rulerH.setPreferredSize(panel.getPreferredSize());
        rulerV.setPreferredSize(panel.getPreferredSize());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jToolBar1 = new javax.swing.JToolBar();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        jButton4 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jButton6 = new javax.swing.JButton();
        jButton7 = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        jButton8 = new javax.swing.JButton();
        jButton9 = new javax.swing.JButton();
        jSeparator3 = new javax.swing.JToolBar.Separator();
        jButton10 = new javax.swing.JButton();
        jButton11 = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        jScrollPane2 = new javax.swing.JScrollPane();
        propertyTable1 = new PropertyTable();

        // The close button only runs formWindowClosing, which disposes the window just when
        // checkModified allows it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("FormDesignerTitle")); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jToolBar1.setFloatable(false);

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-open.png"))); // NOI18N
        jButton1.setText(bundle.getString("Open_existing_template")); // NOI18N
        jButton1.setFocusable(false);
        jButton1.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton1.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton1);

        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-save-as.png"))); // NOI18N
        jButton2.setText(bundle.getString("SaveTemplate")); // NOI18N
        jButton2.setFocusable(false);
        jButton2.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton2.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton2);

        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-print.png"))); // NOI18N
        jButton3.setText(bundle.getString("Print")); // NOI18N
        jButton3.setFocusable(false);
        jButton3.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton3.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton3);
        jToolBar1.add(jSeparator1);

        jButton4.setText(bundle.getString("stext")); // NOI18N
        jButton4.setFocusable(false);
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton4);

        jButton5.setText(bundle.getString("dbtext")); // NOI18N
        jButton5.setFocusable(false);
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton5);

        jButton6.setText(bundle.getString("barcode")); // NOI18N
        jButton6.setFocusable(false);
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton6);

        jButton7.setText(bundle.getString("image")); // NOI18N
        jButton7.setFocusable(false);
        jButton7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton7);
        jToolBar1.add(jSeparator2);

        jButton8.setText(bundle.getString("group")); // NOI18N
        jButton8.setFocusable(false);
        jButton8.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton8ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton8);

        jButton9.setText(bundle.getString("Ungroup")); // NOI18N
        jButton9.setFocusable(false);
        jButton9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton9);
        jToolBar1.add(jSeparator3);

        jButton10.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/zoomin.png"))); // NOI18N
        jButton10.setText(bundle.getString("ZoomIn")); // NOI18N
        jButton10.setFocusable(false);
        jButton10.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton10.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton10.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton10ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton10);

        jButton11.setIcon(new javax.swing.ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/zoomout.png"))); // NOI18N
        jButton11.setText(bundle.getString("ZoomOut")); // NOI18N
        jButton11.setFocusable(false);
        jButton11.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButton11.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButton11.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton11ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton11);

        getContentPane().add(jToolBar1, java.awt.BorderLayout.NORTH);

        // Extra width goes entirely to the design area; the property table keeps its width.
        jSplitPane1.setResizeWeight(1.0);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(600, 500));
        jSplitPane1.setLeftComponent(jScrollPane1);

        jScrollPane2.setPreferredSize(new java.awt.Dimension(250, 500));
        jScrollPane2.setViewportView(propertyTable1);

        jSplitPane1.setRightComponent(jScrollPane2);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Opens another template chosen in the base directory, after the unsaved changes question.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Cancel in the question or a failed save keeps the current template open.
        if (!checkModified()) {
            return;
        }
        FormLabelViewDialog dialog = new FormLabelViewDialog(this);
        // A null file means nothing was chosen and the current page stays.
        File file = dialog.open(new File(Settings.settings.getBaseDirectory(), "."));
        if (file != null) {
            try {
                load(file);
            } catch (IOException ex) {
                // The previous page is still shown, since load changes nothing before loadForm
                // returns.
                JOptionPane.showMessageDialog(this, resource.getString("ReadFormError"));
            }
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // The result is not needed here; save itself reports a failed write.
        save();
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Prints on the printer chosen in the settings, as the form view does.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        try {
            // No printer chooser: the printer comes from the settings, and without one only a
            // message is shown.
            PrintService service = Settings.settings.getPrinterService();
            if (service != null) {
                PrintDialog print = new PrintDialog(this);
                // The design panel itself is printed.
                print.print(panel, service);
            } else {
                JOptionPane.showMessageDialog(this, resource.getString("PrinterNotSelectedError"));
            }
        } catch (PrinterException ex) {
            JOptionPane.showMessageDialog(this, resource.getString("PrinterError"));
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // Each of these buttons hands one new object to the panel; the text, database and barcode
        // objects get the data source to read their values.
        panel.newObject(new SimpleTextObject(databaseSource));
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        panel.newObject(new DatabaseObject(databaseSource));
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton6ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        panel.newObject(new BarcodeObject(databaseSource));
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton7ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
        // This constructor loads the placeholder picture; without a picture the object cannot be
        // saved.
        panel.newObject(new ImageObject(10, 10, 100, 50));
    }//GEN-LAST:event_jButton7ActionPerformed

    private void jButton8ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
        // The table is refreshed because grouping changes what is selected.
        panel.groupSelection();
        propertyTable1.showObjectProperties(panel.getSelection());
    }//GEN-LAST:event_jButton8ActionPerformed

    private void jButton9ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton9ActionPerformed
        panel.ungroupSelection();
        propertyTable1.showObjectProperties(panel.getSelection());
    }//GEN-LAST:event_jButton9ActionPerformed

    /**
     * Worked numbers: from 1.0 one step gives 1.41 and a second 1.9881.
     */
    private void jButton10ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton10ActionPerformed
        // Two steps of 1.41 roughly double the scale, as in the form view.
        setScale(panel.getScale() * 1.41f);
    }//GEN-LAST:event_jButton10ActionPerformed

    private void jButton11ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton11ActionPerformed
        // One step from 1.0 gives about 0.709 and two about 0.503; one step in and one out returns
        // to about 1.0, up to float rounding.
        setScale(panel.getScale() / 1.41f);
    }//GEN-LAST:event_jButton11ActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // True means the changes were saved or knowingly discarded; otherwise the window stays
        // open.
        if (checkModified()) {
            dispose();
        }
    }//GEN-LAST:event_formWindowClosing

    /**
     * Saves under a name chosen in FormSaveDialog, which asks before overwriting a file. False
     * after Cancel or an error.
     */
    private boolean save() {
        // A new dialog for each save, disposed as soon as getFileName returns.
        FormSaveDialog dialog = new FormSaveDialog(this);
        // A new template offers an empty name; after a load or save the current name is offered.
        String name = dialog.getFileName(formName == null ? "" : formName);
        dialog.dispose();
        // Cancel writes nothing and leaves formName, the modified flag and the title unchanged.
        if (name == null) {
            return false;
        }
        try {
            DatabaseDataSource.saveForm(panel.getPage(), name, databaseSource);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(this, resource.getString("SaveFormError"));
            return false;
        }
        // Name, modified flag and title are updated only after saveForm succeeds, so after a
        // failed write the template stays marked modified.
        formName = name;
        panel.setModified(false);
        setTitle(resource.getString("FormDesignerTitle") + " - " + formName);
        return true;
    }

    /**
     * With unsaved changes asks whether to save them. True when the template may be left.
     */
    private boolean checkModified() {
        if (!panel.isModified()) {
            return true;
        }
        // The order matters: index 0 is Yes, 1 is No and 2 is Cancel, as tested below.
        Object[] options = {resource.getString("Yes"), resource.getString("No"), resource.getString("Cancel")};
        int ret = JOptionPane.showOptionDialog(this, resource.getString("SaveChanges"), resource.getString("Confirm"),
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        // Yes leaves the answer to save, so a cancelled or failed save keeps the template open.
        if (ret == 0) {
            return save();
        }
        // Only No discards the changes; Cancel, and closing the question window
        // (JOptionPane.CLOSED_OPTION, -1), return false.
        return ret == 1;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton10;
    private javax.swing.JButton jButton11;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JButton jButton7;
    private javax.swing.JButton jButton8;
    private javax.swing.JButton jButton9;
    /**
     * Holds the design panel as its viewport and the two rulers as its column and row headers.
     */
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator2;
    private javax.swing.JToolBar.Separator jSeparator3;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JToolBar jToolBar1;
    /**
     * One table shared by every panel setPage creates.
     */
    private PropertyTable propertyTable1;
    // End of variables declaration//GEN-END:variables
}
