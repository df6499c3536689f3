/*
 * A modal dialog that edits a DatabaseObject field: its identifier, chosen from a list of known
 * identifiers or typed freely, and a minimum and a maximum limit. Each limit has a value, a type
 * index, a text and a colour. editObject copies the object into the widgets and blocks in
 * setVisible. The OK handler parses both limit values into the minimum and maximum fields and
 * hides the dialog only when both parse; editObject then writes everything back. Cancel or closing
 * the window writes nothing. The window position is restored and saved under the key
 * "DbFieldDialog".
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentAbstract;
import cz.solretro.revision.instrument.InstrumentFormat;

import java.awt.Color;
import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Editor for a database field: the "=A:COLUMN" / "=C:COLUMN" identifier and the limits of the
 * value.
 */
public class DbFieldEditorDialog extends javax.swing.JDialog {

    /**
     * Read only while building the identifier list in the constructor.
     */
    private DatabaseDataSource databaseSource;
    /**
     * True after OK, false after Cancel or closing the window.
     */
    private boolean accepted;
    /**
     * The current colour choices. They start from the object, are changed by the colour buttons,
     * are shown as the buttons' backgrounds, and are written back only after OK.
     */
    private Color minimumColor;
    private Color maximumColor;
    /**
     * The parsed limit values, filled in by the OK handler. Both are non-null whenever accepted is
     * true.
     */
    private Float minimum;
    private Float maximum;

    /**
     * Creates new form DbFieldEditorDialog
     */
    public DbFieldEditorDialog(java.awt.Frame parent, DatabaseDataSource databaseSource) {
        // Modal, so setVisible(true) in editObject blocks until OK, Cancel or close.
        super(parent, true);
        this.databaseSource = databaseSource;
        initComponents();
        // The list is built once, from the tables as they are now; columns added later appear only
        // in a new dialog.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(getIdentifiers().toArray()));
    }

    /**
     * The reserved identifiers DatabaseDataSource computes, the measurements, then the columns of
     * the open appliance and customer tables.
     */
    private Set<String> getIdentifiers() {
        // Insertion order sets the order of the combo entries, and a repeated identifier, such as
        // a column with a reserved name, appears only once, at its first position.
        Set<String> ids = new LinkedHashSet<String>();
        // The computed identifiers carry no table prefix, only "=".
        ids.add("=" + DatabaseDataSource.INSTRUMENT);
        ids.add("=" + DatabaseDataSource.PRODUCT_NUMBER);
        ids.add("=" + DatabaseDataSource.PROTOCOL_NUMBER_FORMAT);
        ids.add("=" + DatabaseDataSource.CLASS);
        ids.add("=" + DatabaseDataSource.GROUP);
        ids.add("=" + DatabaseDataSource.SUBTYPE);
        ids.add("=" + DatabaseDataSource.USER_NOTE);
        // The reserved and measurement identifiers take the appliance prefix "=A:", like the
        // appliance columns.
        for (String id : DatabaseTable.RESERVED_APPLIANCE_IDENTIFIERS) {
            ids.add("=A:" + id);
        }
        for (String id : InstrumentAbstract.IDENTIFIERS) {
            ids.add("=A:" + id);
        }
        // The appliance table's columns are listed by name.
        DatabaseTable table = databaseSource.getApplianceTable();
        for (int i = 0; i < table.getColumnCount(); i++) {
            ids.add("=A:" + table.getColumnName(i));
        }
        // The customer table's columns take the prefix "=C:".
        table = databaseSource.getCustomerTable();
        for (int i = 0; i < table.getColumnCount(); i++) {
            ids.add("=C:" + table.getColumnName(i));
        }
        return ids;
    }

    /**
     * Shows the dialog for the field; after OK the identifier and limits are written back and true
     * is returned.
     */
    boolean editObject(DatabaseObject obj) {
        // The combo is editable, so the object's text is shown even when it is not one of the
        // listed identifiers.
        jComboBox1.setSelectedItem(obj.getText());
        // The limits are shown with InstrumentFormat's decimal prefixes, the same format the OK
        // handler parses back.
        jTextField1.setText(InstrumentFormat.getInstance().format(obj.getMinimum()));
        // The stored type must be a valid index into the four entries None, Background, Foreground
        // and Text; JComboBox.setSelectedIndex throws IllegalArgumentException for anything
        // outside -1 to 3.
        jComboBox2.setSelectedIndex(obj.getMinimumType());
        jTextField2.setText(obj.getMinimumText());
        minimumColor = obj.getMinimumColor();
        jButton1.setBackground(minimumColor);
        jTextField3.setText(InstrumentFormat.getInstance().format(obj.getMaximum()));
        jComboBox3.setSelectedIndex(obj.getMaximumType());
        jTextField4.setText(obj.getMaximumText());
        maximumColor = obj.getMaximumColor();
        jButton2.setBackground(maximumColor);
        // Reset on every call, so an OK from an earlier use of the same dialog cannot carry over.
        accepted = false;

        // Restores the saved bounds before showing.
        Settings.settings.setWindowBounds("DbFieldDialog", this, null);
        // Blocks here until a handler or the window close hides the dialog.
        setVisible(true);

        if (accepted) {
            // Reads the editor, so typed text is kept even when it is not one of the listed items.
            obj.setText((String) jComboBox1.getEditor().getItem());
            // These were set by the OK handler, which only accepts when both parsed.
            obj.setMinimum(minimum);
            obj.setMaximum(maximum);
            // Both types are saved in one call, as indices in the order of the combo entries.
            obj.setLimitType(jComboBox2.getSelectedIndex(), jComboBox3.getSelectedIndex());
            obj.setMinimumText(jTextField2.getText());
            obj.setMaximumText(jTextField4.getText());
            obj.setMinimumColor(minimumColor);
            obj.setMaximumColor(maximumColor);
        }
        return accepted;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel4 = new javax.swing.JPanel();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jComboBox1 = new javax.swing.JComboBox();
        jPanel2 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jComboBox2 = new javax.swing.JComboBox();
        jLabel3 = new javax.swing.JLabel();
        jTextField2 = new javax.swing.JTextField();
        jButton1 = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jLabel4 = new javax.swing.JLabel();
        jTextField3 = new javax.swing.JTextField();
        jComboBox3 = new javax.swing.JComboBox();
        jLabel5 = new javax.swing.JLabel();
        jTextField4 = new javax.swing.JTextField();
        jButton2 = new javax.swing.JButton();

        // Closing the window leaves accepted false, so editObject returns false and changes
        // nothing.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("DbFieldEditorTitle")); // NOI18N
        // Each move saves the bounds under the same key editObject restores from.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentMoved(java.awt.event.ComponentEvent evt) {
                formComponentMoved(evt);
            }
        });

        jPanel4.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jButton3.setText(bundle.getString("OK")); // NOI18N
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton3);

        jButton4.setText(bundle.getString("Cancel")); // NOI18N
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel4.add(jButton4);

        getContentPane().add(jPanel4, java.awt.BorderLayout.SOUTH);

        // Absolute layout, so every child below needs explicit bounds.
        jPanel1.setPreferredSize(new java.awt.Dimension(420, 300));
        jPanel1.setLayout(null);

        jLabel1.setText(bundle.getString("FieldIdentifier")); // NOI18N
        jPanel1.add(jLabel1);
        jLabel1.setBounds(20, 20, 120, 22);

        jComboBox1.setEditable(true);
        jPanel1.add(jComboBox1);
        jComboBox1.setBounds(140, 20, 260, 24);

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("LimitMinimum"))); // NOI18N
        jPanel2.setLayout(null);

        jLabel2.setText(bundle.getString("LimitValue")); // NOI18N
        jPanel2.add(jLabel2);
        jLabel2.setBounds(10, 25, 100, 22);
        jPanel2.add(jTextField1);
        jTextField1.setBounds(110, 25, 100, 24);

        // The order of these entries fixes the integer type stored on the object: 0 None, 1
        // Background, 2 Foreground, 3 Text.
        jComboBox2.setModel(new javax.swing.DefaultComboBoxModel(new String[] { bundle.getString("LimitNone"), bundle.getString("LimitBackground"), bundle.getString("LimitForeground"), bundle.getString("LimitText") }));
        jPanel2.add(jComboBox2);
        jComboBox2.setBounds(220, 25, 160, 24);

        jLabel3.setText(bundle.getString("text")); // NOI18N
        jPanel2.add(jLabel3);
        jLabel3.setBounds(10, 55, 100, 22);
        jPanel2.add(jTextField2);
        jTextField2.setBounds(110, 55, 100, 24);

        jButton1.setText(bundle.getString("LimitColor")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton1);
        jButton1.setBounds(220, 55, 160, 24);

        jPanel1.add(jPanel2);
        jPanel2.setBounds(10, 60, 400, 95);

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("LimitMaximum"))); // NOI18N
        jPanel3.setLayout(null);

        jLabel4.setText(bundle.getString("LimitValue")); // NOI18N
        jPanel3.add(jLabel4);
        jLabel4.setBounds(10, 25, 100, 22);
        jPanel3.add(jTextField3);
        jTextField3.setBounds(110, 25, 100, 24);

        // The same order as the minimum's combo, so the two indices mean the same thing.
        jComboBox3.setModel(new javax.swing.DefaultComboBoxModel(new String[] { bundle.getString("LimitNone"), bundle.getString("LimitBackground"), bundle.getString("LimitForeground"), bundle.getString("LimitText") }));
        jPanel3.add(jComboBox3);
        jComboBox3.setBounds(220, 25, 160, 24);

        jLabel5.setText(bundle.getString("text")); // NOI18N
        jPanel3.add(jLabel5);
        jLabel5.setBounds(10, 55, 100, 22);
        jPanel3.add(jTextField4);
        jTextField4.setBounds(110, 55, 100, 24);

        jButton2.setText(bundle.getString("LimitColor")); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton2);
        jButton2.setBounds(220, 55, 160, 24);

        jPanel1.add(jPanel3);
        jPanel3.setBounds(10, 170, 400, 95);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // The chooser opens on the current colour, with the button's caption as its title.
        Color color = javax.swing.JColorChooser.showDialog(this, jButton1.getText(), minimumColor);
        // Cancel in the chooser keeps the previous colour.
        if (color != null) {
            minimumColor = color;
            jButton1.setBackground(color);
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Cancelling the chooser returns null, which keeps the current maximum colour.
        Color color = javax.swing.JColorChooser.showDialog(this, jButton2.getText(), maximumColor);
        if (color != null) {
            maximumColor = color;
            jButton2.setBackground(color);
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    /**
     * Limit values take unit prefixes ("0,5 m"). A value that does not parse keeps the dialog open.
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        try {
            // If this throws, the next line is skipped; if the next line throws, minimum is
            // cleared anyway. Either way the check below fails.
            minimum = InstrumentFormat.getInstance().parse(jTextField1.getText());
            maximum = InstrumentFormat.getInstance().parse(jTextField3.getText());
        } catch (ParseException ex) {
            // Clearing minimum on any parse error makes the null check reject the input, whichever
            // field was at fault.
            minimum = null;
        }
        // A null from either field is also rejected; the dialog stays open and editObject keeps
        // waiting.
        if ((minimum == null) || (maximum == null)) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }
        accepted = true;
        // Hiding, rather than disposing, returns control to editObject, which can still read the
        // widgets.
        setVisible(false);
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        // Cancel hides the dialog without writing anything back.
        accepted = false;
        setVisible(false);
    }//GEN-LAST:event_jButton4ActionPerformed

    private void formComponentMoved(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentMoved
        // getBounds includes the size as well as the position.
        Settings.settings.setWindowPosition("DbFieldDialog", getBounds());
    }//GEN-LAST:event_formComponentMoved

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    /**
     * The editable identifier box, filled from getIdentifiers.
     */
    private javax.swing.JComboBox jComboBox1;
    /**
     * The minimum's type index, read back in editObject.
     */
    private javax.swing.JComboBox jComboBox2;
    /**
     * The maximum's type index, in the same order.
     */
    private javax.swing.JComboBox jComboBox3;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    /**
     * The minimum value text, parsed by InstrumentFormat on OK.
     */
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    /**
     * The maximum value text, parsed the same way.
     */
    private javax.swing.JTextField jTextField3;
    private javax.swing.JTextField jTextField4;
    // End of variables declaration//GEN-END:variables
}
