/*
 * Modal dialog that lets the user pick a customer from a DatabaseTable listed through a
 * DatabaseListModel, with a side panel showing the identification, description and creation date
 * and time of the row last clicked. getCustomer restores the stored window bounds, shows the
 * dialog and blocks until a handler hides it. List clicks move the table's actual row and fill the
 * labels, while OK, a double click or Cancel set customer before hiding. The result is the chosen
 * row's identification, or null after Cancel.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SelectCustomerDialog extends JDialog {
    
    private DatabaseTable table;
    private DatabaseListModel model;
    private String customer;

    public SelectCustomerDialog(Frame parent, DatabaseTable table) {
        // Modal, so the setVisible(true) in getCustomer waits until a handler hides the dialog.
        super(parent, true);
        // Components are built before table and model are set; the listeners use table only once
        // the dialog is shown.
        initComponents();
        this.table = table;        
        model = new DatabaseListModel(table);
        jList1.setModel(model);
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jList1 = new JList<>();
        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
        setTitle(bundle.getString("SelectCustomer"));
        setAlwaysOnTop(true);
        jScrollPane1.setPreferredSize(new Dimension(300, 132));

        jList1.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jList1.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jList1MouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setMinimumSize(new Dimension(100, 0));
        jPanel1.setPreferredSize(new Dimension(150, 350));
        // Null layout: the buttons and the info panel are placed by the absolute bounds below, and
        // the 150-pixel preferred width sizes the east column.
        jPanel1.setLayout(null);

        jButton1.setText(bundle.getString("OK"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);
        jButton1.setBounds(10, 10, 130, 25);

        jButton2.setText(bundle.getString("Cancel"));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2);
        jButton2.setBounds(10, 40, 130, 25);

        jPanel2.setBorder(BorderFactory.createTitledBorder(bundle.getString("ActualCustomer")));
        jPanel2.setLayout(null);

        jLabel1.setPreferredSize(new Dimension(120, 15));
        jPanel2.add(jLabel1);
        jLabel1.setBounds(10, 20, 130, 15);

        jLabel2.setPreferredSize(new Dimension(120, 15));
        jPanel2.add(jLabel2);
        jLabel2.setBounds(10, 40, 130, 15);

        jLabel3.setPreferredSize(new Dimension(120, 15));
        jPanel2.add(jLabel3);
        jLabel3.setBounds(10, 60, 130, 15);

        jLabel4.setPreferredSize(new Dimension(120, 15));
        jPanel2.add(jLabel4);
        jLabel4.setBounds(10, 80, 130, 15);

        jPanel1.add(jPanel2);
        jPanel2.setBounds(0, 70, 150, 120);

        getContentPane().add(jPanel1, java.awt.BorderLayout.EAST);

        pack();
    }

    private void jList1MouseClicked(MouseEvent evt) {
        if (evt.getButton() == MouseEvent.BUTTON1) {
            // Any left click makes the selected row the table's actual row, and the labels below
            // are then read from that row.
            table.setActualRow(jList1.getSelectedIndex());
            jLabel1.setText(table.getActualIdentification());
            jLabel2.setText(table.getActualDescription());
            Date date = table.getActualCreated();
            // Date and time of creation go on separate labels; a row without a created date blanks
            // both.
            if (date != null) {
                jLabel3.setText(DateFormat.getDateInstance(DateFormat.LONG).format(date));
                jLabel4.setText(DateFormat.getTimeInstance().format(date));
            } else {
                jLabel3.setText("");
                jLabel4.setText("");
            }
            // A double click also chooses the clicked customer and closes the dialog.
            if (evt.getClickCount() == 2) {
                customer = table.getActualIdentification();
                setVisible(false);
            }
        }
    }

    private void jButton2ActionPerformed(ActionEvent evt) {
        customer = null;
        setVisible(false);
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        int idx = jList1.getSelectedIndex();
        // With nothing selected, OK does nothing and the dialog stays open.
        if (idx != -1) {
            table.setActualRow(idx);
            customer = table.getActualIdentification();
            setVisible(false);
        }
    }
    
    public String getCustomer() {
        // Bounds saved under "selectCustomer" are applied before showing, and setVisible blocks
        // here because the dialog is modal.
        Settings.settings.setWindowBounds("selectCustomer", this, null);
        setVisible(true);
        // customer is not reset on each call, so closing the window with its own button returns
        // whatever the field last held, which is null on first use.
        return customer;
    }

    // Variables declaration - do not modify
    private JButton jButton1;
    private JButton jButton2;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JList jList1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    // End of variables declaration
}
