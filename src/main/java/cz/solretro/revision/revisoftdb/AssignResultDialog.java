/*
 * Shows the outcome of assigning appliances. A list on the left holds the new appliances from the
 * data source, and a tree on the right holds appliances left without a revision. The constructor
 * runs initComponents first, then fills both views, walking the appliance table row by row through
 * its movable current row. The add button copies every new row into the appliance table and
 * empties the new table. The delete key removes the selected new rows. The save button writes the
 * two plain-text lists that the constructor built while it filled the tree.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.event.KeyEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Dialog showing new appliances and appliances left without a revision.
 */
public class AssignResultDialog extends javax.swing.JDialog {
    
    /**
     * Loaded once for the class; initComponents loads the same bundle again into a local variable
     * to set the component texts.
     */
    static private final ResourceBundle resource = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");

    /**
     * Backs jList1 through a DatabaseListModel, so any change to it needs fireListChanged on that
     * model before the list shows it.
     */
    private DatabaseTableMemory newApplianceTable;
    /**
     * Main appliance table; the constructor moves its current row with setActualRow and reads
     * fields through the getActual methods, and the add button appends rows to it.
     */
    private DatabaseTable applianceTable;
    
    /**
     * expiredList collects the expired appliances and nonExpiredList the non-expired ones. The
     * save handler writes expiredList under "Expired" and nonExpiredList under "Not expired", so
     * the file headings match the tree branches.
     */
    private List<String> expiredList = new ArrayList<String>();
    private List<String> nonExpiredList = new ArrayList<String>();
    /**
     * Creates new form AssignResultDialog
     */
    public AssignResultDialog(java.awt.Frame parent, boolean modal, DatabaseDataSource data) {
        super(parent, modal);
        // Must run before the models are set, because jList1 and jTree1 are only created inside
        // initComponents.
        initComponents();
        newApplianceTable = data.getNewAppliancesDatabase();
        applianceTable = data.getApplianceTable();
        jList1.setModel(new DatabaseListModel(newApplianceTable, DatabaseTable.IDENTIFICATION));
        // Maps a location string to its tree node, so all appliances with the same location share
        // one node under a branch.
        HashMap<String, DefaultMutableTreeNode> map = new HashMap<String, DefaultMutableTreeNode>();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        jTree1.setModel(new DefaultTreeModel(root));
        DefaultMutableTreeNode rootValid = new DefaultMutableTreeNode(resource.getString("Valid"));
        DefaultMutableTreeNode rootExpired = new DefaultMutableTreeNode(resource.getString("Expired"));
        root.add(rootValid);
        root.add(rootExpired);
        // The map values are row indices into the appliance table.
        for (Integer row : data.getUnassignedExpiredAppliances().values()) {
            // setActualRow moves the table's cursor, and every getActual call below reads from
            // that row, so the location, identification and description all belong to the same
            // appliance.
            applianceTable = data.getApplianceTable();
            applianceTable.setActualRow(row);
            String location = data.getApplianceTable().getActualLocation();
            // The first appliance seen at a location creates that location's node; a second
            // appliance at "Lab" finds the node in the map and is added under it.
            if (map.get(location) == null) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(location);
                map.put(location, node);
                rootExpired.add(node);
            }
            // Each appliance gives a tree leaf "id, description" under its location node and a
            // list line "id, description, location" for the saved file.
            String id = applianceTable.getActualIdentification();
            StringBuilder builder = new StringBuilder(id);
            builder.append(", ");
            builder.append(applianceTable.getActualDescription());
            map.get(location).add(new DefaultMutableTreeNode(builder.toString()));
            builder = new StringBuilder(id);
            builder.append(", ");
            builder.append(applianceTable.getActualDescription());
            builder.append(", ");
            builder.append(applianceTable.getActualLocation());
            expiredList.add(builder.toString());
        }
        // Cleared so the valid branch builds its own location nodes; without this, a location
        // already seen among the expired appliances would put valid appliances under the Expired
        // branch.
        map.clear();
        for (Integer row : data.getUnassignedNonExpiredAppliances().values()) {
            applianceTable = data.getApplianceTable();
            applianceTable.setActualRow(row);
            String location = data.getApplianceTable().getActualLocation();
            if (map.get(location) == null) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(location);
                map.put(location, node);
                rootValid.add(node);
            }
            String id = applianceTable.getActualIdentification();
            StringBuilder builder = new StringBuilder(id);
            builder.append(", ");
            builder.append(applianceTable.getActualDescription());
            map.get(location).add(new DefaultMutableTreeNode(builder.toString()));
            builder = new StringBuilder(id);
            builder.append(", ");
            builder.append(applianceTable.getActualDescription());
            builder.append(", ");
            builder.append(applianceTable.getActualLocation());
            nonExpiredList.add(builder.toString());
        }
        // getRowCount is read again on each pass, and expanding a row adds its children below it,
        // so the loop also opens the location nodes added as it goes.
        for (int i = 0; i < jTree1.getRowCount(); i++) {
            jTree1.expandRow(i);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jButton2 = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jList1 = new javax.swing.JList();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jButton3 = new javax.swing.JButton();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTree1 = new javax.swing.JTree();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("Assign result")); // NOI18N

        jPanel1.setPreferredSize(new java.awt.Dimension(100, 40));
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jButton2.setText(bundle.getString("Close")); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        jSplitPane1.setResizeWeight(0.5);

        jPanel2.setPreferredSize(new java.awt.Dimension(260, 400));
        jPanel2.setLayout(new java.awt.BorderLayout());

        jList1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jList1KeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);

        jPanel2.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jLabel1.setText(bundle.getString("NewAppliances")); // NOI18N
        jPanel2.add(jLabel1, java.awt.BorderLayout.PAGE_START);

        jButton1.setText(bundle.getString("AddToDatabase")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton1, java.awt.BorderLayout.PAGE_END);

        jSplitPane1.setLeftComponent(jPanel2);

        jPanel3.setLayout(new java.awt.BorderLayout());

        jLabel2.setText(bundle.getString("NotrevisionedAppliances")); // NOI18N
        jPanel3.add(jLabel2, java.awt.BorderLayout.PAGE_START);

        jButton3.setText(bundle.getString("SaveAsList")); // NOI18N
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton3, java.awt.BorderLayout.PAGE_END);

        jScrollPane2.setViewportView(jTree1);

        jPanel3.add(jScrollPane2, java.awt.BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel3);

        getContentPane().add(jSplitPane1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Column names are collected in the first loop so that the row loop can copy values by
        // name, since the two tables may order their columns differently.
        List<String> colIds = new ArrayList<String>();
        int colCnt = newApplianceTable.getColumnCount();
        for (int i = 0; i < colCnt; i++) {
            String id = newApplianceTable.getColumnName(i);
            colIds.add(id);
            // A column missing from the appliance table is created with the new table's label and
            // class before any row is copied, so every name in colIds exists when setValue uses
            // it.
            if (applianceTable.findColumn(id) == -1) {
                applianceTable.newColumn(id, newApplianceTable.getColumnLabel(i), newApplianceTable.getColumnClass(i), null, DatabaseTable.DEFAULT_COLUMN_WIDTH);
            }
        }
        int cnt = newApplianceTable.getRowCount();
        for (int row = 0; row < cnt; row++){
            // newRow appends a row, and the following setValue calls fill that row. USER is set to
            // the current user first, so a USER column in the new table, if one exists, overwrites
            // it in the copy loop.
            applianceTable.newRow();
            applianceTable.setValue(DatabaseTable.USER, Settings.settings.getActualUser());
            for (int col = 0; col < colCnt; col++){
                String colName = colIds.get(col);
                applianceTable.setValue(colName, newApplianceTable.getValueAt(row, colName));
            }
        }
        // The new table is emptied only after every row is copied, and the list model is then told
        // to refresh so the left list shows empty.
        newApplianceTable.clear();
        ((DatabaseListModel) jList1.getModel()).fireListChanged();
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jList1KeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jList1KeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            // Only the Delete key acts. It removes all selected rows at once by their indices,
            // then refreshes the list and moves the selection to the first entry.
            newApplianceTable.deleteRows(jList1.getSelectedIndices());
            ((DatabaseListModel) jList1.getModel()).fireListChanged();
            jList1.setSelectedIndex(0);

        }
    }//GEN-LAST:event_jList1KeyPressed

    @SuppressWarnings("NonPublicExported")
    public void showWindow() {
        // The dialog is passed to Settings under the key "AssignDialog" before it is shown. When
        // constructed modal, setVisible blocks until the dialog is hidden.
        Settings.settings.setWindowBounds("AssignDialog", this, null);
        setVisible(true);
    }

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Only hides the dialog; closing the window instead disposes it, because of the default
        // close operation set in initComponents.
        setVisible(false);
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        JFileChooser chooser = new JFileChooser();
        // The filter only narrows what the chooser displays; the chosen file name is used as
        // typed, with no ".txt" added.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                resource.getString("ExportFilesTxt"), "txt");
        int returnVal;
        chooser.setFileFilter(filter);
        returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            BufferedWriter writer = null;
            try {
                File file = chooser.getSelectedFile();
                // If opening the file throws, writer stays null, the error is logged and reported,
                // and the finally block skips close.
                writer = new BufferedWriter(new FileWriter(file));
                // Output is a heading line "Expired", one line per expired appliance, then "Not
                // expired" and its lines. The headings are fixed English text, not the resource
                // strings used for the tree labels.
                writer.write("Expired");
                writer.newLine();
                int size = expiredList.size();
                for (int cnt = 0; cnt < size; cnt++){
                    writer.write(expiredList.get(cnt));
                    writer.newLine();
                }
                writer.write("Not expired");
                writer.newLine();
                size = nonExpiredList.size();
                for (int cnt = 0; cnt < size; cnt++){
                    writer.write(nonExpiredList.get(cnt));
                    writer.newLine();
                }
                writer.flush();
            } catch (IOException ex) {
                Logger.getLogger(AssignResultDialog.class.getName()).log(Level.SEVERE, null, ex);
                // A write error is logged and the user sees the SaveListError message. Whatever
                // was written before the error stays in the file.
                JOptionPane.showMessageDialog(this, resource.getString("SaveListError"));
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(AssignResultDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JList jList1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTree jTree1;
    // End of variables declaration//GEN-END:variables
}
