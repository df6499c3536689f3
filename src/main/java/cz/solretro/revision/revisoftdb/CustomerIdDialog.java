/*
 * Shows a modal dialog in which the user types a customer identification and sees that customer's
 * description as confirmation. The constructor indexes every customer table row by its
 * identification. Each caret move looks the typed text up in that index and moves the table to the
 * matching row to read its description. showDialog presets the text, blocks while the dialog is
 * visible, and returns the text on OK, or null on Cancel or window close. A combo box on the
 * shared users list model lets the user pick the current user at the same time.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;

public class CustomerIdDialog extends javax.swing.JDialog {
    
    /**
     * Stays null unless OK is pressed, so closing the window or pressing Cancel makes showDialog
     * return null.
     */
    String returnValue;

    private Map<String,Integer> identifiersMap=new HashMap<String, Integer>();
    private DatabaseTable custTable;

    static
    String showDialog(JDialog dialog,DatabaseDataSource databaseSource,String id) {
        CustomerIdDialog input = new CustomerIdDialog(dialog,databaseSource);
        input.jTextField1.setText(id);
        input.jTextField1.setSelectionStart(0);
        if (id!=null) input.jTextField1.setSelectionEnd(id.length());
        input.updateName();
        
        Settings.settings.setWindowBounds("CustomerIdDialog", input,null);
        
        input.setVisible(true);
        // The closed dialog is released, and its combo box leaves the shared users model.
        input.dispose();
        input.jComboBox1.setModel(new DefaultComboBoxModel<String>());

        return input.returnValue;
    }    
    
    public CustomerIdDialog(Dialog parent,DatabaseDataSource databaseSource) {
        super(parent, true);
        custTable=databaseSource.getCustomerTable();
        // Walks the table through its shared actual-row cursor, which is left on the last row.
        // When two rows share an identification, the later row wins in the map.
        for (int i=0;i<custTable.getRowCount();i++) {
            custTable.setActualRow(i);
            identifiersMap.put(custTable.getActualIdentification(),i);
        }
        initComponents();
    }

    /** 
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jComboBox1 = new javax.swing.JComboBox<String>();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("SetApplianceNumber")); // NOI18N
        setResizable(false);

        jPanel1.setPreferredSize(new java.awt.Dimension(100, 35));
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

        // The button panel goes in the center and the input panel at the top of the content pane.
        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        jPanel2.setPreferredSize(new java.awt.Dimension(315, 160));

        jLabel3.setBorder(BorderFactory.createTitledBorder(bundle.getString("Customer"))); // NOI18N

        // Every caret move, including each keystroke, refreshes the description label.
        jTextField1.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                jTextField1CaretUpdate(evt);
            }
        });

        // The model comes from Settings and is shared beyond this dialog; showDialog swaps in an
        // empty model after closing.
        jComboBox1.setModel(Settings.settings.getUsersListModel());
        jComboBox1.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("SelectUser"))); // NOI18N
        jComboBox1.setPreferredSize(new java.awt.Dimension(200, 48));
        jComboBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jComboBox1, GroupLayout.Alignment.LEADING, 0, 260, Short.MAX_VALUE)
                    .addComponent(jLabel3, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                    .addComponent(jTextField1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
                .addGap(43, 43, 43))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGap(24, 24, 24)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel3, GroupLayout.PREFERRED_SIZE, 43, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBox1, GroupLayout.PREFERRED_SIZE, 54, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel2, java.awt.BorderLayout.PAGE_START);

        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // Returns the raw text whether or not it matched a known customer.
        returnValue=jTextField1.getText();
        setVisible(false);
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        returnValue=null;
        setVisible(false);
    }

    private void jTextField1CaretUpdate(CaretEvent evt) {
        updateName();
    }

    /**
     * Passes the chosen user to the shared model and asks it to update.
     */
    private void jComboBox1ActionPerformed(ActionEvent evt) {
        Settings.UsersListModel model = (Settings.UsersListModel) jComboBox1.getModel();
        model.setSelectedItem(jComboBox1.getSelectedItem());
        model.update();
    }
    
    /**
     * Unknown identifications, and rows whose description is not a String, leave the label empty.
     * A successful lookup also moves the customer table's actual row.
     */
    private void updateName(){
        String id=jTextField1.getText();
        Integer row=identifiersMap.get(id);
        if (row!=null) {
            custTable.setActualRow(row);
            Object obj=custTable.getValue(DatabaseTable.DESCRIPTION);
            if (obj instanceof String) jLabel3.setText((String)obj);
            else jLabel3.setText("");
        }
        else jLabel3.setText("");
    }
    
    private JButton jButton1;
    private JButton jButton2;
    private JComboBox jComboBox1;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JTextField jTextField1;
    
}
