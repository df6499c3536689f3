/*
 * Provides a modal picker that lists the form template files of one directory as a wrapping grid
 * of icons with names, and returns the chosen file. open scans the directory, fills the list model
 * and the icon map the renderer reads, then shows the dialog. Because the dialog is modal,
 * setVisible blocks until OK, a double-click or Cancel hides it, and open then returns
 * selectedFile. OK and double-click set the file only when a list entry is selected; Cancel sets
 * it to null.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class FormLabelViewDialog extends javax.swing.JDialog {

    /**
     * Result of the pick, read by open after the dialog is hidden; null after Cancel.
     */
    private File selectedFile = null;

    /**
     * Creates new form FormLabelViewDialog
     */
    public FormLabelViewDialog(java.awt.Frame parent) {
        // Modal, so setVisible(true) in open blocks until the dialog is hidden.
        super(parent, true);
        initComponents();
        // The custom renderer draws each file as an icon with its name below.
        jList1.setCellRenderer(new FormListRenderer());        
    }

    /**
     * Creates new form FormLabelViewDialog
     */
    public FormLabelViewDialog(java.awt.Dialog parent) {
        super(parent, true);
        initComponents();
        jList1.setCellRenderer(new FormListRenderer());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("FormLabelViewTitle")); // NOI18N

        // The list holds File objects; the handlers and the renderer cast entries back to File.
        jList1.setModel(new DefaultListModel());
        jList1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Horizontal wrap with a visible row count of -1 lays the cells out in rows as wide as the
        // viewport allows.
        jList1.setLayoutOrientation(javax.swing.JList.HORIZONTAL_WRAP);
        jList1.setVisibleRowCount(-1);
        jList1.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jList1MouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(500, 400));

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jButton1.setText(bundle.getString("OK")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        jButton2.setText(bundle.getString("Cancel")); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Clearing the result makes open return null.
        selectedFile = null;
        setVisible(false);
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Without a selection OK does nothing and the dialog stays open.
        File file = (File)jList1.getSelectedValue();
        if (file != null) {
            selectedFile = file;
            setVisible(false);
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jList1MouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jList1MouseClicked
        // A left double-click accepts the entry the first click selected, just like OK; single
        // clicks only select.
        if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1) {
            File file = (File) jList1.getSelectedValue();
            if (file != null) {
                selectedFile = file;
                setVisible(false);
            }
        }
    }//GEN-LAST:event_jList1MouseClicked
    
    /**
     * Icon for each listed file, rebuilt by open and looked up by the renderer with the File as
     * key.
     */
    Map<File, Icon> icons = new HashMap<>();
    /**
     * One label instance renders every cell: fixed at 120 by 120 pixels, with the icon centred and
     * the file name under it.
     */
    private class FormListRenderer extends JLabel implements ListCellRenderer {

        public FormListRenderer() {
            setPreferredSize(new Dimension(120, 120));
            setHorizontalTextPosition(JButton.CENTER);
            setVerticalTextPosition(JButton.BOTTOM);
            setVerticalAlignment(JButton.CENTER);
            setHorizontalAlignment(JButton.CENTER);
            setOpaque(true);
        }

        
        @Override
        public Component getListCellRendererComponent(JList list, Object object, int index, boolean isSelected, boolean cellHasFocus) {
            File file = (File)object;
            String name = file.getName();
            setText(name);
            setIcon(icons.get(file));

            if (isSelected) {
                // when selected revert the default
                // highlight colors
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                // apply the list element's colors to
                // the renderer
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            // apply the state of the list to the
            // renderer
            setEnabled(list.isEnabled());
            setFont(list.getFont());

            // The same label is returned for every cell, so each property it shows must be set
            // again on every call.
            return this;
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JList jList1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables

    public File open(File dir) {
        //list .rsx form files
        File[] files = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Only names ending in the template suffix are listed.
                return pathname.getName().endsWith(DatabaseDataSource.TEMPLATE_SUFFIX);
            }
        });
        // Model and icon map are cleared, so a later call shows only the new directory's files.
        DefaultListModel model = (DefaultListModel)jList1.getModel();
        model.clear();
        icons.clear();

        // Fallback icon for templates without a loadable picture next to them.
        ImageIcon noIcon = new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/NoIcon.png"));
        for(File file : files) {
            model.addElement(file);   
            StringBuilder iconName = new StringBuilder(file.getAbsolutePath());
            int idx = iconName.indexOf(DatabaseDataSource.TEMPLATE_SUFFIX);
            // The preview is the template path with the suffix replaced by .gif, e.g. a template
            // named label plus the suffix yields label.gif in the same folder; the replace starts
            // at the first place the suffix occurs in the full path.
            String gifName = iconName.replace(idx, iconName.length(), ".gif").toString();
            ImageIcon icon = new ImageIcon(gifName);
            // An image that did not finish loading, as when the gif is missing, falls back to the
            // NoIcon picture.
            if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
                icon = noIcon;
            }
            icons.put(file, icon);
        }
        Settings.settings.setWindowBounds("FormSelect", this, null);
        // Blocks here until one of the handlers hides the dialog; the result is whatever they left
        // in selectedFile.
        setVisible(true);
        return selectedFile;
    }


}
