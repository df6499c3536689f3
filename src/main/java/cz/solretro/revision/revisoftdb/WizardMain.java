/*
 * Runs the desktop main window. It loads settings from an ini file, opens the customer table
 * through a DatabaseDataSource, copies the bundled form files into the base directory, and then
 * puts one of several button panels in as the content pane. Each button either switches screens
 * through showPanel or opens a child window (table views, barcode and form printing views, the
 * form designer, instrument setup), which setWindowPosition positions and tracks. Every handler
 * shares Settings.settings and databaseSource, and handlers that need appliance data first make
 * sure an appliance table is open through openAppliances. Backup and restore close the database,
 * move its data files to or from a zip archive, and reopen the customer table. On close the
 * database is closed and modified settings are written back to the ini file.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentAbstract;
import cz.solretro.revision.instrument.InstrumentPu294Setup;
import cz.solretro.revision.instrument.InstrumentTest;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main GUI windows of application.
 */
public class WizardMain extends javax.swing.JFrame {
    
    /**
     * Resource names of the built-in form files. checkForms copies each one into the base
     * directory at start-up, but only when no file of that name is there yet, so an existing file
     * of the same name is left untouched.
     */
    private static final String[] buildInForms = new String[] {
        "appliance.rsx",
        "customer.rsx",
        "barcode.rsx",
        "app_simple.rsx",
        "medic.rsx",
        "tools.rsx",
    };
    
    /**
     * Images that go with the forms, handled the same way as buildInForms. Separate loops walk the
     * two arrays, so their lengths and order need not match.
     */
    private static final String[] buildInFormGifs = new String[] {
        "appliance.gif",
        "customer.gif",
        "barcode.gif",
        "app_simple.gif",
        "medic.gif",
        "tools.gif",
    };
    
    /**
     * Access to the customer and appliance tables and to the instrument. It is created once in the
     * constructor and kept for the life of the window, also across base-directory changes, where
     * it is only closed and reopened.
     */
    private DatabaseDataSource databaseSource;
    /**
     * Dialog messages. The bundle is loaded again after the ini file sets the default locale and
     * again when the setup dialog changes the language, so handlers read this field at use time.
     */
    private static ResourceBundle resBundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
    /**
     * The settings file. main sets it from its first argument; otherwise the constructor and
     * formWindowClosing use ReviSoftDB.ini in the user's home directory.
     */
    private static File iniFile = null;
    
    /** Creates new form ReviSoftDB */
    public WizardMain() {
        // Settings are loaded first because the locale, base directory, instrument, serial port
        // and user used below all come from them. If the ini file cannot be read, the error dialog
        // uses the bundle loaded when the class was initialised, before any configured locale was
        // set, and then saveNew is called.
        try {
            if (iniFile == null) {
                iniFile = new File(System.getProperty("user.home")+File.separatorChar+"ReviSoftDB.ini");
            }
            Settings.settings.load(iniFile);
            // set locale
            Locale locale = Settings.settings.getLocale();
            // The default locale must be set before the bundle is fetched again, so that
            // ResourceBundle.getBundle picks the configured language.
            Locale.setDefault(locale);
            // Messages follow the configured language too.
            resBundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(WizardMain.this, resBundle.getString("OpenIniFileError"));
            Settings.settings.saveNew();
        }
        try {
            // The data source is bound to the configured instrument and serial port before any
            // table is opened. If the customer table cannot be opened, an empty one is created, so
            // the handlers that call getCustomerTable still have a table.
            databaseSource = new DatabaseDataSource(Settings.settings.getInstrument(), Settings.settings.getSerialPortName());
            databaseSource.setActualUser(Settings.settings.getActualUser());
            databaseSource.openCustomerTable();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(WizardMain.this, resBundle.getString("OpenCustomersError"));
            databaseSource.createCustomerTable();
        }
        // The order matters. Form files are copied before any component exists. initComponents
        // creates jPanel2 with a null layout, which is then replaced by the shared layout field
        // (already set by its initialiser before this body runs). showPanel then sizes the frame
        // to firstPanel and fills in the customer labels.
        checkForms();
        initComponents();
        jPanel2.setLayout(layout);
		showPanel(firstPanel);
    }
    
    /**
     * Goes through every built-in form and then every image. Skipping files that are already
     * present happens inside copyIfNeeded.
     */
    private void checkForms() {
        for (String name: buildInForms) {
            copyIfNeeded(name);
        }
        for (String name: buildInFormGifs) {
            copyIfNeeded(name);
        }
    }

    /**
     * Copies one classpath resource from the form package into the base directory, only when the
     * target file does not exist yet. An absent resource (a null stream) is skipped without a
     * message. An IOException while copying ends the copy, also without a message.
     */
    private void copyIfNeeded(String formName) {
        File form = new File(Settings.settings.getBaseDirectory(), formName);
        if (!form.exists()) {
            try {
                InputStream in = getClass().getResourceAsStream("/cz/solretro/revision/revisoftdb/form/" + formName);
                if (in != null) {
                    // try-with-resources on the existing variable closes both the resource stream
                    // and the output file, output first, even when a read or write throws. Each
                    // pass writes only the len bytes actually read. The loop ends when read
                    // returns -1 at the end of the stream.
                    try (in; FileOutputStream out = new FileOutputStream(form)) {
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    }
                }
            } catch (IOException ex) {
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // Builds every screen panel with its controls but shows none of them; the caller then
        // picks the content pane through showPanel. Calling this again, as the language switch
        // does, replaces every component field with a new object and adds another window listener.
        // That is why the switch removes the old listener first.
        firstPanel = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton23 = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JSeparator();
        jButton3 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jButton16 = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jButton7 = new javax.swing.JButton();
        jComboBox1 = new javax.swing.JComboBox();
        jSeparator12 = new javax.swing.JSeparator();
        jButton21 = new javax.swing.JButton();
        backupPanel = new javax.swing.JPanel();
        jButton9 = new javax.swing.JButton();
        jButton25 = new javax.swing.JButton();
        jSeparator10 = new javax.swing.JSeparator();
        jButton22 = new javax.swing.JButton();
        databasePanel = new javax.swing.JPanel();
        jButton24 = new javax.swing.JButton();
        jButton12 = new javax.swing.JButton();
        jButton8 = new javax.swing.JButton();
        jSeparator11 = new javax.swing.JSeparator();
        jButton35 = new javax.swing.JButton();
        jSeparator5 = new javax.swing.JSeparator();
        jButton13 = new javax.swing.JButton();
        printPanel = new javax.swing.JPanel();
        jButton14 = new javax.swing.JButton();
        jButton15 = new javax.swing.JButton();
        jSeparator6 = new javax.swing.JSeparator();
        jButton17 = new javax.swing.JButton();
        templatePanel = new javax.swing.JPanel();
        jButton18 = new javax.swing.JButton();
        jButton19 = new javax.swing.JButton();
        jSeparator8 = new javax.swing.JSeparator();
        jButton20 = new javax.swing.JButton();
        printBarcodePanel = new javax.swing.JPanel();
        jButton26 = new javax.swing.JButton();
        jButton27 = new javax.swing.JButton();
        jPanel1 = new javax.swing.JPanel();
        jButton28 = new javax.swing.JButton();
        jTextField1 = new javax.swing.JTextField();
        jTextField2 = new javax.swing.JTextField();
        jSeparator7 = new javax.swing.JSeparator();
        jButton29 = new javax.swing.JButton();
        printFormPanel = new javax.swing.JPanel();
        jButton34 = new javax.swing.JButton();
        jButton30 = new javax.swing.JButton();
        jButton31 = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jButton32 = new javax.swing.JButton();
        jTextField3 = new javax.swing.JTextField();
        jTextField4 = new javax.swing.JTextField();
        jPanel4 = new javax.swing.JPanel();
        jButton36 = new javax.swing.JButton();
        jDateChooser1 = new com.toedter.calendar.JDateChooser();
        jDateChooser2 = new com.toedter.calendar.JDateChooser();
        jSeparator9 = new javax.swing.JSeparator();
        jButton33 = new javax.swing.JButton();

        // showPanel sizes the frame from this minimum size plus the frame insets, so changing it
        // changes the window size for this screen.
        firstPanel.setMinimumSize(new java.awt.Dimension(230, 500));

        // A local bundle, looked up under the default locale current at call time. A rebuild after
        // a language change therefore gets the new button texts.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
        jButton1.setText(bundle.getString("Send_database_to_instrument"));
        jButton1.setPreferredSize(new java.awt.Dimension(200, 25));
        // Each listener only forwards to a named handler method further down, so behaviour is
        // changed there and not in this wiring.
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton1);

        jButton2.setText(bundle.getString("Read_data_from_instrument"));
        jButton2.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton2);

        jButton23.setText(bundle.getString("Setup_instrument"));
        jButton23.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton23.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton23ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton23);

        jSeparator1.setPreferredSize(new java.awt.Dimension(200, 5));
        firstPanel.add(jSeparator1);

        jButton3.setText(bundle.getString("Database"));
        jButton3.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton3);

        jButton4.setText(bundle.getString("Print"));
        jButton4.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton4);

        jButton5.setText(bundle.getString("Template"));
        jButton5.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton5);

        jButton16.setText(bundle.getString("Setup"));
        jButton16.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton16.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton16ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton16);

        // jPanel2 is the box that shows the selected customer: showSelectedCustomer fills jLabel1
        // and jLabel2. The fixed bounds given here go with its null layout, which the constructor
        // and the language rebuild replace with the shared layout.
        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("ActualCustomer")));
        jPanel2.setPreferredSize(new java.awt.Dimension(200, 100));
        jPanel2.setLayout(null);

        jLabel1.setPreferredSize(new java.awt.Dimension(120, 15));
        jPanel2.add(jLabel1);
        jLabel1.setBounds(10, 20, 180, 15);

        jLabel2.setPreferredSize(new java.awt.Dimension(120, 15));
        jPanel2.add(jLabel2);
        jLabel2.setBounds(10, 40, 180, 15);

        jButton7.setText(bundle.getString("Select_customer"));
        jButton7.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });

        jPanel2.add(jButton7);
        jButton7.setBounds(10, 60, 180, 25);

        firstPanel.add(jPanel2);

        // The combo box uses the users list model from Settings directly, so the list it offers is
        // the one kept in the shared settings.
        jComboBox1.setModel(Settings.settings.getUsersListModel());
        jComboBox1.setBorder(javax.swing.BorderFactory.createTitledBorder(bundle.getString("SelectUser")));
        jComboBox1.setPreferredSize(new java.awt.Dimension(200, 48));
        jComboBox1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });

        firstPanel.add(jComboBox1);

        jSeparator12.setPreferredSize(new java.awt.Dimension(200, 5));
        firstPanel.add(jSeparator12);

        jButton21.setText(bundle.getString("Exit"));
        jButton21.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton21.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton21ActionPerformed(evt);
            }
        });

        firstPanel.add(jButton21);

        // The other screens start with a null layout. showPanel installs the shared layout on a
        // panel each time that panel is shown.
        backupPanel.setMinimumSize(new java.awt.Dimension(230, 330));
        backupPanel.setLayout(null);

        jButton9.setText(bundle.getString("Backup"));
        jButton9.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });

        backupPanel.add(jButton9);
        jButton9.setBounds(0, 0, 0, 0);

        jButton25.setText(bundle.getString("Restore"));
        jButton25.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton25.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton25ActionPerformed(evt);
            }
        });

        backupPanel.add(jButton25);
        jButton25.setBounds(0, 0, 0, 0);

        jSeparator10.setPreferredSize(new java.awt.Dimension(200, 5));
        backupPanel.add(jSeparator10);
        jSeparator10.setBounds(0, 0, 0, 0);

        jButton22.setText(bundle.getString("Back"));
        jButton22.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton22.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton22ActionPerformed(evt);
            }
        });

        backupPanel.add(jButton22);
        jButton22.setBounds(0, 0, 0, 0);

        databasePanel.setMinimumSize(new java.awt.Dimension(230, 330));
        databasePanel.setPreferredSize(new java.awt.Dimension(220, 330));
        databasePanel.setRequestFocusEnabled(false);
        databasePanel.setLayout(null);

        jButton24.setText(bundle.getString("Open_customer_database"));
        jButton24.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton24.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton24ActionPerformed(evt);
            }
        });

        databasePanel.add(jButton24);
        jButton24.setBounds(0, 0, 0, 0);

        jButton12.setText(bundle.getString("Open_appliance_database"));
        jButton12.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton12.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton12ActionPerformed(evt);
            }
        });

        databasePanel.add(jButton12);
        jButton12.setBounds(0, 0, 0, 0);

        jButton8.setText(bundle.getString("Select_customer"));
        jButton8.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton8.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton8ActionPerformed(evt);
            }
        });

        databasePanel.add(jButton8);
        jButton8.setBounds(0, 0, 0, 0);

        jSeparator11.setPreferredSize(new java.awt.Dimension(200, 5));
        databasePanel.add(jSeparator11);
        jSeparator11.setBounds(0, 0, 0, 0);

        // This button only switches to the backup screen. The archive work happens in
        // jButton9ActionPerformed and jButton25ActionPerformed.
        jButton35.setText(bundle.getString("Backup"));
        jButton35.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton35.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton35ActionPerformed(evt);
            }
        });

        databasePanel.add(jButton35);
        jButton35.setBounds(0, 0, 200, 25);

        jSeparator5.setPreferredSize(new java.awt.Dimension(200, 5));
        databasePanel.add(jSeparator5);
        jSeparator5.setBounds(0, 0, 0, 0);

        jButton13.setText(bundle.getString("Back"));
        jButton13.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton13.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton13ActionPerformed(evt);
            }
        });

        databasePanel.add(jButton13);
        jButton13.setBounds(0, 0, 0, 0);

        printPanel.setMinimumSize(new java.awt.Dimension(230, 330));
        printPanel.setPreferredSize(new java.awt.Dimension(220, 330));
        printPanel.setRequestFocusEnabled(false);
        printPanel.setLayout(null);

        jButton14.setText(bundle.getString("Print_forms"));
        jButton14.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton14.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton14ActionPerformed(evt);
            }
        });

        printPanel.add(jButton14);
        jButton14.setBounds(0, 0, 200, 25);

        jButton15.setText(bundle.getString("Print_barcodes"));
        jButton15.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton15.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton15ActionPerformed(evt);
            }
        });

        printPanel.add(jButton15);
        jButton15.setBounds(0, 0, 0, 0);

        jSeparator6.setPreferredSize(new java.awt.Dimension(200, 5));
        printPanel.add(jSeparator6);
        jSeparator6.setBounds(0, 0, 0, 0);

        jButton17.setText(bundle.getString("Back"));
        jButton17.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton17.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton17jButton13ActionPerformed(evt);
            }
        });

        printPanel.add(jButton17);
        jButton17.setBounds(0, 0, 0, 0);

        templatePanel.setMinimumSize(new java.awt.Dimension(230, 330));
        templatePanel.setPreferredSize(new java.awt.Dimension(220, 330));
        templatePanel.setRequestFocusEnabled(false);
        templatePanel.setLayout(null);

        jButton18.setText(bundle.getString("Open_existing_template"));
        jButton18.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton18ActionPerformed(evt);
            }
        });

        templatePanel.add(jButton18);
        jButton18.setBounds(0, 0, 0, 0);

        jButton19.setText(bundle.getString("Create_new_template"));
        jButton19.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton19.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton19ActionPerformed(evt);
            }
        });

        templatePanel.add(jButton19);
        jButton19.setBounds(0, 0, 0, 0);

        jSeparator8.setPreferredSize(new java.awt.Dimension(200, 5));
        templatePanel.add(jSeparator8);
        jSeparator8.setBounds(0, 0, 0, 0);

        jButton20.setText(bundle.getString("Back"));
        jButton20.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton20.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton20jButton13ActionPerformed(evt);
            }
        });

        templatePanel.add(jButton20);
        jButton20.setBounds(0, 0, 0, 0);

        printBarcodePanel.setMinimumSize(new java.awt.Dimension(230, 330));
        printBarcodePanel.setPreferredSize(new java.awt.Dimension(220, 330));
        printBarcodePanel.setRequestFocusEnabled(false);
        printBarcodePanel.setLayout(null);

        // The barcode screen offers new appliances, all appliances and a numeric range; each
        // choice opens its own BarcodeView.
        jButton26.setText(bundle.getString("NewAppliances"));
        jButton26.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton26.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton26ActionPerformed(evt);
            }
        });

        printBarcodePanel.add(jButton26);
        jButton26.setBounds(0, 0, 70, 40);

        jButton27.setText(bundle.getString("All_appliances"));
        jButton27.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton27.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton27ActionPerformed(evt);
            }
        });

        printBarcodePanel.add(jButton27);
        jButton27.setBounds(0, 0, 0, 0);

        // jPanel1 groups the numeric range. jButton28ActionPerformed parses jTextField1 and
        // jTextField2 as the from and to BigInteger values.
        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel1.setPreferredSize(new java.awt.Dimension(200, 70));
        jButton28.setText(bundle.getString("From_to"));
        jButton28.setPreferredSize(new java.awt.Dimension(190, 25));
        jButton28.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton28ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton28);

        jTextField1.setPreferredSize(new java.awt.Dimension(90, 22));
        jPanel1.add(jTextField1);

        jTextField2.setPreferredSize(new java.awt.Dimension(90, 22));
        jPanel1.add(jTextField2);

        printBarcodePanel.add(jPanel1);
        jPanel1.setBounds(0, 0, 0, 0);

        jSeparator7.setPreferredSize(new java.awt.Dimension(200, 5));
        printBarcodePanel.add(jSeparator7);
        jSeparator7.setBounds(0, 0, 0, 0);

        jButton29.setText(bundle.getString("Back"));
        jButton29.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton29.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton29ActionPerformed(evt);
            }
        });

        printBarcodePanel.add(jButton29);
        jButton29.setBounds(0, 0, 0, 0);

        // The form printing screen offers new-revision, new, all, a number range (jPanel3 with
        // jTextField3 and jTextField4) and a date range (jPanel4 with the two date choosers).
        printFormPanel.setMinimumSize(new java.awt.Dimension(230, 330));
        printFormPanel.setRequestFocusEnabled(false);
        printFormPanel.setLayout(null);

        jButton34.setText(bundle.getString("NewRevisionAppliances"));
        jButton34.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton34.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton34ActionPerformed(evt);
            }
        });

        printFormPanel.add(jButton34);
        jButton34.setBounds(0, 0, 0, 0);

        jButton30.setText(bundle.getString("NewAppliances"));
        jButton30.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton30.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton30ActionPerformed(evt);
            }
        });

        printFormPanel.add(jButton30);
        jButton30.setBounds(0, 0, 0, 0);

        jButton31.setText(bundle.getString("All_appliances"));
        jButton31.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton31.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton31ActionPerformed(evt);
            }
        });

        printFormPanel.add(jButton31);
        jButton31.setBounds(0, 0, 0, 0);

        jPanel3.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel3.setPreferredSize(new java.awt.Dimension(200, 70));
        jButton32.setText(bundle.getString("From_to"));
        jButton32.setPreferredSize(new java.awt.Dimension(190, 25));
        jButton32.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton32ActionPerformed(evt);
            }
        });

        jPanel3.add(jButton32);

        jTextField3.setPreferredSize(new java.awt.Dimension(90, 22));
        jPanel3.add(jTextField3);

        jTextField4.setPreferredSize(new java.awt.Dimension(90, 22));
        jPanel3.add(jTextField4);

        printFormPanel.add(jPanel3);
        jPanel3.setBounds(10, 80, 220, 80);

        jPanel4.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel4.setPreferredSize(new java.awt.Dimension(200, 70));
        jButton36.setText(bundle.getString("From_to_date"));
        jButton36.setPreferredSize(new java.awt.Dimension(190, 25));
        jButton36.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton36ActionPerformed(evt);
            }
        });

        jPanel4.add(jButton36);

        // jDateChooser1 and jDateChooser2 hold the from and to days that jButton36ActionPerformed
        // widens to whole days.
        jDateChooser1.setPreferredSize(new java.awt.Dimension(100, 25));
        jPanel4.add(jDateChooser1);

        jDateChooser2.setPreferredSize(new java.awt.Dimension(100, 25));
        jPanel4.add(jDateChooser2);

        printFormPanel.add(jPanel4);
        jPanel4.setBounds(0, 0, 220, 80);

        jSeparator9.setPreferredSize(new java.awt.Dimension(200, 5));
        printFormPanel.add(jSeparator9);
        jSeparator9.setBounds(0, 0, 0, 0);

        jButton33.setText(bundle.getString("Back"));
        jButton33.setPreferredSize(new java.awt.Dimension(200, 25));
        jButton33.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton33ActionPerformed(evt);
            }
        });

        printFormPanel.add(jButton33);
        jButton33.setBounds(0, 0, 0, 0);

        // With EXIT_ON_CLOSE the window listeners receive windowClosing before the JVM exits. That
        // makes formWindowClosing the place where the database is closed and settings are saved
        // when the frame is closed.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("ReviSoftDB 1.26");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // pack makes the frame displayable, which gives getInsets real values for the showPanel
        // call that follows and sets the final bounds.
        pack();
    }//GEN-END:initComponents

    /**
     * Stores the bounds of tracked child windows. When a window registered with addFrame is moved
     * or resized, its new bounds go into Settings under that window's name. Events from components
     * that were never registered find no name in the map and are ignored.
     */
    private static class SaveComponentListener implements ComponentListener {

        // Weak keys: a disposed window is not kept alive by this map.
        private Map<Component,String> frameNames = new WeakHashMap<Component,String>();

        /**
         * Several windows can share a name; for example every barcode view is registered as
         * barcodeView. Whichever of them was moved or resized last sets the stored bounds for that
         * name.
         */
        public void addFrame(Window win, String frameName) {
            frameNames.put(win, frameName);
        }

        public void componentResized(ComponentEvent e) {
            String frameName = frameNames.get(e.getComponent());
            if (frameName != null) {
                Settings.settings.setWindowPosition(frameName, e.getComponent().getBounds());
            }
        }

        public void componentMoved(ComponentEvent e) {
            String frameName = frameNames.get(e.getComponent());
            if (frameName != null) {
                Settings.settings.setWindowPosition(frameName, e.getComponent().getBounds());
            }
        }

        /**
         * Showing or hiding a window does not change its bounds, so these two events store
         * nothing.
         */
        public void componentShown(ComponentEvent e) {
        }

        public void componentHidden(ComponentEvent e) {
        }

    }

    /**
     * One listener instance serves every tracked child window; its map tells their events apart by
     * component.
     */
    private transient SaveComponentListener saveWindow = new SaveComponentListener();
    /**
     * getDefaultPosition reuses this rectangle on every call, so the next call overwrites a
     * returned value.
     */
    private Rectangle defaultPosition = new Rectangle();

    /**
     * Works out the screen area to the right of this frame: it takes the rest of the screen width
     * and the full height minus 40 pixels. Example: on a 1920x1080 screen with this frame at x=0
     * and 246 pixels wide, the result is x=246, y=0, width 1674, height 1040.
     */
    private Rectangle getDefaultPosition() {
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        int x = getX()+getWidth();
        defaultPosition.setBounds(x, 0, dim.width-x, dim.height-40);
        return defaultPosition;
    }

    /**
     * Hands the window, its name and the default area to Settings.setWindowBounds, then registers
     * the window so that later moves and resizes are saved under frameName. Every caller here does
     * this before making the window visible.
     */
    private void setWindowPosition(Window frame, String frameName, Rectangle defaultPos) {
        Settings.settings.setWindowBounds(frameName, frame, defaultPos);
        saveWindow.addFrame(frame, frameName);
        frame.addComponentListener(saveWindow);
    }

    /**
     * Uses the area to the right of the main frame as the default position.
     */
    private void setWindowPosition(Window frame, String frameName) {
        setWindowPosition(frame, frameName, getDefaultPosition());
    }

/**
 * The view is created before the fields are parsed. If either field does not hold an integer, for
 * example it is empty or reads 12a, BigInteger throws NumberFormatException, the catch ends the
 * handler, and the view is never positioned or shown.
 */
private void jButton28ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton28ActionPerformed
    try {
        BarcodeView barcodeView = new BarcodeView(this, databaseSource);
        BigInteger from = new BigInteger(jTextField1.getText());
        BigInteger to = new BigInteger(jTextField2.getText());
        barcodeView.addBarcodeFromTo(databaseSource, from, to);
        setWindowPosition(barcodeView, "barcodeView");
        barcodeView.setVisible(true);
    } catch(NumberFormatException ex) {
    }
}//GEN-LAST:event_jButton28ActionPerformed

/**
 * Which appliances count as new is decided by BarcodeView.addBarcodeNew from the data source.
 */
private void jButton26ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton26ActionPerformed
    BarcodeView barcodeView = new BarcodeView(this, databaseSource);
    barcodeView.addBarcodeNew(databaseSource);
    setWindowPosition(barcodeView, "barcodeView");
    barcodeView.setVisible(true);
}//GEN-LAST:event_jButton26ActionPerformed

private void jButton29ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton29ActionPerformed
    showPanel(printPanel);
}//GEN-LAST:event_jButton29ActionPerformed

private void jButton27ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton27ActionPerformed
    BarcodeView barcodeView = new BarcodeView(this, databaseSource);
    barcodeView.addBarcodeAll(databaseSource);
    setWindowPosition(barcodeView, "barcodeView");
    barcodeView.setVisible(true);
}//GEN-LAST:event_jButton27ActionPerformed

/**
 * The barcode screen works on an appliance table, so if none is open a customer is asked for
 * first. With createEmpty true, openAppliances returns false only when no customer is chosen, and
 * then the print screen stays.
 */
private void jButton15ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton15ActionPerformed
    if (!databaseSource.isApplianceTableOpen()) {
        if (!openAppliances(true)) {
            return;
        }
    }
    showPanel(printBarcodePanel);
}//GEN-LAST:event_jButton15ActionPerformed

/**
 * Both Select customer buttons run the same selection. With createEmpty true, a customer whose
 * appliance table cannot be read gets an empty one instead.
 */
private void jButton8ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
    openAppliances(true);
}//GEN-LAST:event_jButton8ActionPerformed

private void jButton7ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
    openAppliances(true);
}//GEN-LAST:event_jButton7ActionPerformed

/**
 * Opens the form designer with no file given, as opposed to jButton18ActionPerformed, which passes
 * the chosen template.
 */
private void jButton19ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton19ActionPerformed
    FormDesigner formView = new FormDesigner(this, databaseSource);
    setWindowPosition(formView, "FormDesigner");
    formView.open();
}//GEN-LAST:event_jButton19ActionPerformed

/**
 * The Exit button also calls this directly with a null event, so evt is not used. The database is
 * closed first, and the ini file is written only when the settings report a change, using the same
 * home-directory default path as the constructor.
 */
private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
    databaseSource.close();
    if (Settings.settings.isModified()) {
        try {
            if (iniFile == null) {
                iniFile = new File(System.getProperty("user.home")+File.separatorChar+"ReviSoftDB.ini");
            }
            Settings.settings.save(iniFile);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(WizardMain.this, resBundle.getString("SaveIniFileError"));
        }
    }
}//GEN-LAST:event_formWindowClosing

/**
 * Applies the result of the setup dialog, which is a separate Settings object, or does nothing
 * when the dialog returns null. A language change rebuilds the interface first. The base directory
 * is compared before any values are copied, and a new directory leads to closing the database and
 * then reopening the customer table once the instrument and user have been set.
 */
private void jButton16ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton16ActionPerformed
    SettingsDialog dialog = new SettingsDialog(this);
    Settings dlgSettings = dialog.showSetup(Settings.settings);
    if (dlgSettings != null) {
        // The new locale is taken from dlgSettings because Settings.settings still holds the old
        // one at this point; setLocale further down copies it across.
        if (!Settings.settings.getLocale().equals(dlgSettings.getLocale())) {
            // rebuild the interface and messages for the new locale; the frame's own close
            // listener goes first, since initComponents adds it again
            Locale.setDefault(dlgSettings.getLocale());
            resBundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
            // Only listeners whose class is nested in WizardMain are removed, which means the
            // anonymous one added by initComponents. Without this, each rebuild would add another
            // listener and the closing code would run once per rebuild.
            for (java.awt.event.WindowListener listener : getWindowListeners()) {
                if (listener.getClass().getEnclosingClass() == WizardMain.class) {
                    removeWindowListener(listener);
                }
            }
            initComponents();
            jPanel2.setLayout(layout);
		    showPanel(firstPanel);
        }
        // The old directory is read before any values are copied from dlgSettings. The two
        // comparisons below both rely on this value.
        String oldDir = Settings.settings.getBaseDirectory();
        if (!oldDir.equals(dlgSettings.getBaseDirectory())) {
            // close database for new directory
            databaseSource.close();
        }
        // store changed settings
        Settings.settings.setModified(dlgSettings.isModified());
        // The shared instance is updated part by part rather than replaced, because every other
        // part of this class reads Settings.settings.
        Settings.settings.setProperties(dlgSettings.getProperties());
        Settings.settings.setMeasurementLimits(dlgSettings.getMeasurementLimits());
        Settings.settings.setUsers(dlgSettings.getUsers());
        Settings.settings.revisionPeriodProperties = dlgSettings.revisionPeriodProperties;
        Settings.settings.setLocale(dlgSettings.getLocale());
        // The instrument, serial port and user are set on the data source each time the dialog is
        // confirmed, whether or not they changed.
        databaseSource.setInstrument(Settings.settings.getInstrument(), Settings.settings.getSerialPortName());
        databaseSource.setActualUser(Settings.settings.getActualUser());
        // This repeats the directory comparison from above, still against the value from before
        // the dialog. When the directory changed, the customer table of the new directory is
        // opened and the customer labels are refreshed.
        if (!oldDir.equals(dlgSettings.getBaseDirectory())) {
            openCustomerTable();
            showSelectedCustomer();
        }
    }
}//GEN-LAST:event_jButton16ActionPerformed

/**
 * Setup needs both setup flags; they are ORed into one mask for a single capability check.
 */
private void jButton23ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton23ActionPerformed
    if (!databaseSource.checkInstrumentCapability(InstrumentAbstract.READ_SETUP | InstrumentAbstract.WRITE_SETUP)) {
        JOptionPane.showMessageDialog(this, resBundle.getString("CapabilityError"));
        return;
    }
    // Unlike the other child windows, this one is registered with a null default position.
    InstrumentPu294Setup setup = new InstrumentPu294Setup(databaseSource.getInstrument(), this, true);
    try {
        setWindowPosition(setup, "Pu294Setup", null);
        setup.setupFrame();
        setup.setVisible(true);
    } catch (IOException ex) {
        JOptionPane.showMessageDialog(this, resBundle.getString("InstrumentError"));
    }
    // dispose runs both when setupFrame and setVisible finished and when the instrument error was
    // shown, so the setup window is released on both paths.
    setup.dispose();
}//GEN-LAST:event_jButton23ActionPerformed

/**
 * The customer table view needs no appliance table, so it opens without asking for a customer.
 */
private void jButton24ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton24ActionPerformed
    DatabaseTableView customersView = new DatabaseTableView(this, databaseSource, databaseSource.getCustomerTable());
    setWindowPosition(customersView, "customersView");
    customersView.showWindow();
}//GEN-LAST:event_jButton24ActionPerformed

/**
 * The appliance view needs an open appliance table. If none is open and no customer is chosen,
 * nothing opens.
 */
private void jButton12ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton12ActionPerformed
    if (!databaseSource.isApplianceTableOpen()) {
        if (!openAppliances(true)) {
            return;
        }
    }
    DatabaseTableView appliancesView = new DatabaseTableView(this, databaseSource, databaseSource.getApplianceTable());
    setWindowPosition(appliancesView, "appliancesView");
    appliancesView.showWindow();
}//GEN-LAST:event_jButton12ActionPerformed

/**
 * Restores database files from a chosen zip archive into the base directory.
 */
private void jButton25ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton25ActionPerformed
    // The database is closed before the chooser opens, so the data files are not held by the data
    // source while the archive overwrites them. The customer table is reopened on every way out.
    databaseSource.close();
    JFileChooser chooser = new JFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter(
        resBundle.getString("BackupFiles"),
        "zip");
    chooser.setFileFilter(filter);
    int returnVal = chooser.showOpenDialog(this);
    // Cancelling the chooser skips the restore but still reaches the reopen below.
    if (returnVal == JFileChooser.APPROVE_OPTION) {
        BackupFiles zip = new BackupFiles();
        File file = chooser.getSelectedFile();
        String path = file.getAbsolutePath();
        // The ".zip" suffix is added only when the path does not already end with it, in any case.
        if (!path.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            // Example: choosing backup gives backup.zip, while backup.ZIP is used unchanged.
            file = new File(path+".zip");
        }
        // Restoring overwrites files in the base directory, so it runs only after an explicit Yes.
        if (JOptionPane.showConfirmDialog(
            this,
            resBundle.getString("ConfirmRestore"),
            resBundle.getString("Confirm"),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
        {
            try {
                // Every failure, including an entry rejected for pointing outside the base
                // directory, is reported with the same RestoreError message.
                zip.restore(file);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(WizardMain.this, resBundle.getString("RestoreError"));
            }
        }
    }
    openCustomerTable();
    // Returning to the main screen also refreshes the customer labels from whatever the data
    // source holds after it was closed and its customer table reopened.
    showPanel(firstPanel);
}//GEN-LAST:event_jButton25ActionPerformed

/**
 * Reads measured data from the instrument. Clicking with both Shift and Ctrl held swaps in
 * InstrumentTest. Any other click sets the configured instrument again, which also undoes a test
 * instrument left from an earlier click.
 */
private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
    if (!databaseSource.checkInstrumentCapability(InstrumentAbstract.READ_DATA)) {
        JOptionPane.showMessageDialog(this, resBundle.getString("CapabilityError"));
        return;
    }
    int mod = evt.getModifiers();
    // Both masks must be present: Shift alone or Ctrl alone uses the configured instrument.
    if ((mod & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK &&
        (mod & ActionEvent.CTRL_MASK) == ActionEvent.CTRL_MASK)
    {
        databaseSource.setInstrument(new InstrumentTest());
    } else {
        databaseSource.setInstrument(Settings.settings.getInstrument(), Settings.settings.getSerialPortName());
    }
    // When the transfer ends, true opens the dialog that assigns the read results and false shows
    // the instrument error. Both dialogs are given a null parent.
    TransferDialog.TransferListener done = new TransferDialog.TransferListener() {
        public void transferFinished(boolean result) {
            // The import may have opened another customer's appliances.
            showSelectedCustomer();
            if (result) {
                // show assign dialog
                AssignResultDialog dialog = new AssignResultDialog(null, true, databaseSource);
                dialog.showWindow();
            } else {
                JOptionPane.showMessageDialog(null, resBundle.getString("InstrumentError"));
            }
        }
    };
    // The result is handled only in the listener above; nothing after receiveData looks at the
    // outcome.
    TransferDialog transferDialog = new TransferDialog(WizardMain.this);
    transferDialog.receiveData(databaseSource, done);
}//GEN-LAST:event_jButton2ActionPerformed

/**
 * Zip backup and restore of the database files in the base directory. Each handler creates a new
 * instance, and every entry of one operation reuses the same buffer.
 */
private static class BackupFiles {

    /**
     * Copy buffer shared by compressFile and extractFile; extractFile reads at most its 1024 bytes
     * per call.
     */
    private byte[] buffer = new byte[1024];

    /**
     * Each entry is named by the bare file name without any directory, so a restore writes it
     * straight back into the base directory.
     */
    private void compressFile(File file, ZipOutputStream out) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            out.putNextEntry(new ZipEntry(file.getName()));
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.closeEntry();
        }
    }

    /**
     * Archives the regular files in the base directory whose text after the last dot is data, in
     * any case, and nothing from subdirectories. Example: a.data and b.DATA are included;
     * notes.txt and a folder named c.data are not. A name without a dot gives the whole name as
     * the extension, so a file named just data is included too.
     */
    public void backup(File backupFile) throws IOException {
        // createNewFile returns false when the file already exists. FileOutputStream then
        // truncates it, so an existing archive of that name is overwritten.
        backupFile.createNewFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(backupFile))) {
            File dir = new File(Settings.settings.getBaseDirectory());
            for (File file: dir.listFiles()) {
                String fileName = file.getName();
                int dotIndex = fileName.lastIndexOf('.');
                String extension = fileName.substring(dotIndex+1);
                if (file.isFile() && extension.equalsIgnoreCase("data")) {
                    compressFile(file, out);
                }
            }
        }
    }

    /**
     * Writes one entry into the base directory. The entry's canonical path must start with the
     * canonical base path plus a separator. Example: with base /d/db, the entry ../db2/x.data
     * resolves to /d/db2/x.data, which does not start with /d/db/, so an IOException is thrown
     * before any file is opened.
     */
    private void extractFile(ZipEntry entry, ZipInputStream zis) throws IOException {
        int count;
        File file = new File(Settings.settings.getBaseDirectory(), entry.getName());
        // Resolving the directory with . gives the canonical base itself. The trailing separator
        // added below keeps a sibling such as /d/db2 from passing the prefix test for /d/db.
        String basePath = new File(Settings.settings.getBaseDirectory(), ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target directory: " + entry.getName());
        }
        try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(file), 1024)) {
            // Reads only the current entry: ZipInputStream returns -1 at the end of the entry, not
            // at the end of the archive.
            while ((count = zis.read(buffer, 0, 1024)) != -1) {
                dest.write(buffer, 0, count);
            }
        }
    }

    /**
     * Extracts entries in archive order until getNextEntry returns null. An exception from any
     * entry stops the loop and closes the archive; files written by earlier entries stay in place.
     */
    private void restore(File file) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                extractFile(entry, zis);
            }
        }
    }

}
    
/**
 * Writes the database files into a zip archive chosen in a save dialog.
 */
private void jButton9ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton9ActionPerformed
    // The database is closed before its files are read into the archive. The customer table is
    // reopened on every way out.
    databaseSource.close();
    JFileChooser chooser = new JFileChooser();
    FileNameExtensionFilter filter = new FileNameExtensionFilter(
        resBundle.getString("BackupFiles"),
        "zip");
    chooser.setFileFilter(filter);
    int returnVal = chooser.showSaveDialog(this);
    if (returnVal == JFileChooser.APPROVE_OPTION) {
        BackupFiles zip = new BackupFiles();
        File file = chooser.getSelectedFile();
        String path = file.getAbsolutePath();
        // The same suffix rule applies as for restore: ".zip" in any case is kept, and it is
        // appended when missing.
        if (!path.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            file = new File(path+".zip");
        }
        // Failures while creating, listing or writing are reported with the same BackupError
        // message.
        try {
            zip.backup(file);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(WizardMain.this, resBundle.getString("BackupError"));
        }
    }
    openCustomerTable();
    showPanel(firstPanel);
}//GEN-LAST:event_jButton9ActionPerformed

/**
 * Template screen; its Back button returns to the main screen.
 */
private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
    showPanel(templatePanel);
}//GEN-LAST:event_jButton5ActionPerformed

private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
    showPanel(printPanel);
}//GEN-LAST:event_jButton4ActionPerformed

private void jButton20jButton13ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton20jButton13ActionPerformed
    showPanel(firstPanel);
}//GEN-LAST:event_jButton20jButton13ActionPerformed

private void jButton17jButton13ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton17jButton13ActionPerformed
    showPanel(firstPanel);
}//GEN-LAST:event_jButton17jButton13ActionPerformed

private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
    showPanel(databasePanel);
}//GEN-LAST:event_jButton3ActionPerformed

private void jButton13ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton13ActionPerformed
    showPanel(firstPanel);
}//GEN-LAST:event_jButton13ActionPerformed

/**
 * Back on the backup screen returns to the database screen, which is where the backup screen is
 * opened from.
 */
private void jButton22ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton22ActionPerformed
    showPanel(databasePanel);
}//GEN-LAST:event_jButton22ActionPerformed

/**
 * Sends the database to the instrument. The capability is checked first, and then an appliance
 * table is ensured. With createEmpty false, an appliance table that cannot be read stops the send
 * instead of sending an empty table.
 */
private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
    if (!databaseSource.checkInstrumentCapability(InstrumentAbstract.WRITE_DATABASE)) {
        JOptionPane.showMessageDialog(this, resBundle.getString("CapabilityError"));
        return;
    }
    TransferDialog.TransferListener done = new TransferDialog.TransferListener() {
        public void transferFinished(boolean result) {
            if (!result) {
                JOptionPane.showMessageDialog(null, resBundle.getString("InstrumentError"));
            } else if (Settings.settings.isMessageAfterTransfer()) {
                JOptionPane.showMessageDialog(null, resBundle.getString("TransferFinished"));
            }
        }
    };
    if (!databaseSource.isApplianceTableOpen()) {
        if (!openAppliances(false)) {
            return;
        }
    }
    TransferDialog transferDialog = new TransferDialog(this);
    transferDialog.sendDatabase(databaseSource, done);
}//GEN-LAST:event_jButton1ActionPerformed

/**
 * Calls the closing code directly because System.exit does not deliver a windowClosing event.
 * formWindowClosing does not use its argument, so the null event is harmless.
 */
private void jButton21ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton21ActionPerformed
    formWindowClosing(null);
    System.exit(0);
}//GEN-LAST:event_jButton21ActionPerformed

/**
 * Form printing needs an appliance table, asked for in the same way as the barcode screen.
 */
private void jButton14ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton14ActionPerformed
    if (!databaseSource.isApplianceTableOpen()) {
        if (!openAppliances(true)) {
            return;
        }
    }
    showPanel(printFormPanel);
}//GEN-LAST:event_jButton14ActionPerformed

/**
 * The label view dialog picks a template under the base directory. Null means nothing was chosen,
 * and the designer stays closed. Read errors from the dialog and from the designer share one
 * message.
 */
private void jButton18ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton18ActionPerformed
    try {
        FormLabelViewDialog dialog = new FormLabelViewDialog(this);
        File selectedFile = dialog.open(new File(Settings.settings.getBaseDirectory(),"."));
        if (selectedFile != null) {
            FormDesigner formView = new FormDesigner(this, databaseSource);
            setWindowPosition(formView, "FormDesigner");
            formView.open(selectedFile);
        }
    } catch (IOException ex) {
        JOptionPane.showMessageDialog(this, resBundle.getString("ReadFormError"));
    }
}//GEN-LAST:event_jButton18ActionPerformed

/**
 * Each form printing handler builds a PrintFormView on the customer table, registers it as
 * printFormView and differs only in which appliances it adds.
 */
private void jButton30ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton30ActionPerformed
    PrintFormView pview = new PrintFormView(this, databaseSource, databaseSource.getCustomerTable());
    setWindowPosition(pview, "printFormView");
    pview.addNewForms(databaseSource);
    pview.setVisible(true);
}//GEN-LAST:event_jButton30ActionPerformed

private void jButton31ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton31ActionPerformed
    PrintFormView pview = new PrintFormView(this, databaseSource, databaseSource.getCustomerTable());
    setWindowPosition(pview, "printFormView");
    pview.addAllForms(databaseSource);
    pview.setVisible(true);
}//GEN-LAST:event_jButton31ActionPerformed

/**
 * Same range parsing as the barcode range. Here the view is already positioned and registered when
 * a bound fails to parse, and it is then never shown.
 */
private void jButton32ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton32ActionPerformed
    try {
        PrintFormView pview = new PrintFormView(this, databaseSource, databaseSource.getCustomerTable());
        setWindowPosition(pview, "printFormView");
        BigInteger from = new BigInteger(jTextField3.getText());
        BigInteger to = new BigInteger(jTextField4.getText());
        pview.addFormsFromTo(databaseSource, from, to);
        pview.setVisible(true);
    } catch(NumberFormatException ex) {
    }
}//GEN-LAST:event_jButton32ActionPerformed

private void jButton33ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton33ActionPerformed
    showPanel(printPanel);
}//GEN-LAST:event_jButton33ActionPerformed

/**
 * The cast relies on the model installed in initComponents from Settings.getUsersListModel.
 */
private void jComboBox1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
    ((Settings.UsersListModel)jComboBox1.getModel()).setSelectedItem(jComboBox1.getSelectedItem());
}//GEN-LAST:event_jComboBox1ActionPerformed

private void jButton34ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton34ActionPerformed
    PrintFormView pview = new PrintFormView(this, databaseSource, databaseSource.getCustomerTable());
    setWindowPosition(pview, "printFormView");
    pview.addNewRevisionForms(databaseSource);
    pview.setVisible(true);
}//GEN-LAST:event_jButton34ActionPerformed

private void jButton35ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton35ActionPerformed
    showPanel(backupPanel);
}//GEN-LAST:event_jButton35ActionPerformed

/**
 * Widens the chosen days by one second on each side. Example: from 3 May and to 5 May become 2 May
 * 23:59:59 and 6 May 00:00:00. The handler returns before this when either chooser is empty.
 */
private void jButton36ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton36ActionPerformed
    try {
        PrintFormView pview = new PrintFormView(this, databaseSource, databaseSource.getCustomerTable());
        setWindowPosition(pview, "printFormView");
        Date from = jDateChooser1.getDate();
        Date to = jDateChooser2.getDate();
        // Without both dates the click does nothing, as with a number bound that does not parse.
        if (from == null || to == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(from);
        // This set call leaves the MILLISECOND field as it was, so only the hours, minutes and
        // seconds of the chosen time are reset.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        cal.add(Calendar.SECOND, -1);
        from = cal.getTime();
        cal.setTime(to);
        // The end of the to day, moved one second on to the next midnight.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        cal.add(Calendar.SECOND, +1);
        to = cal.getTime();
        pview.addFormsFromTo(databaseSource, from, to);
        pview.setVisible(true);
    } catch(NumberFormatException ex) {
    }
}//GEN-LAST:event_jButton36ActionPerformed

	/**
	 * One layout instance is shared by jPanel2 and by every panel that showPanel shows.
	 */
	private FlowDownLayoutManager layout = new FlowDownLayoutManager();
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JPanel backupPanel;
    private javax.swing.JPanel databasePanel;
    private javax.swing.JPanel firstPanel;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton12;
    private javax.swing.JButton jButton13;
    private javax.swing.JButton jButton14;
    private javax.swing.JButton jButton15;
    private javax.swing.JButton jButton16;
    private javax.swing.JButton jButton17;
    private javax.swing.JButton jButton18;
    private javax.swing.JButton jButton19;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton20;
    private javax.swing.JButton jButton21;
    private javax.swing.JButton jButton22;
    private javax.swing.JButton jButton23;
    private javax.swing.JButton jButton24;
    private javax.swing.JButton jButton25;
    private javax.swing.JButton jButton26;
    private javax.swing.JButton jButton27;
    private javax.swing.JButton jButton28;
    private javax.swing.JButton jButton29;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton30;
    private javax.swing.JButton jButton31;
    private javax.swing.JButton jButton32;
    private javax.swing.JButton jButton33;
    private javax.swing.JButton jButton34;
    private javax.swing.JButton jButton35;
    private javax.swing.JButton jButton36;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton7;
    private javax.swing.JButton jButton8;
    private javax.swing.JButton jButton9;
    private javax.swing.JComboBox jComboBox1;
    private com.toedter.calendar.JDateChooser jDateChooser1;
    private com.toedter.calendar.JDateChooser jDateChooser2;
    /**
     * jLabel1 and jLabel2 show the identification and description of the actual customer; both are
     * empty while no appliance table is open.
     */
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator10;
    private javax.swing.JSeparator jSeparator11;
    private javax.swing.JSeparator jSeparator12;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    private javax.swing.JSeparator jSeparator7;
    private javax.swing.JSeparator jSeparator8;
    private javax.swing.JSeparator jSeparator9;
    /**
     * Number range bounds for barcodes; jTextField3 and jTextField4 are the same for forms.
     */
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JTextField jTextField3;
    private javax.swing.JTextField jTextField4;
    private javax.swing.JPanel printBarcodePanel;
    private javax.swing.JPanel printFormPanel;
    private javax.swing.JPanel printPanel;
    private javax.swing.JPanel templatePanel;
    // End of variables declaration//GEN-END:variables
	
    /**
     * Opens the customer table of the base directory; one that cannot be read is reported and an
     * empty one is created, as at start-up.
     */
    private void openCustomerTable() {
        try {
            databaseSource.openCustomerTable();
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(WizardMain.this, resBundle.getString("OpenCustomersError"));
            databaseSource.createCustomerTable();
        }
    }

    /**
     * An open appliance table is taken as the sign that a customer is selected. The texts
     * themselves are read from the customer table's actual entry.
     */
    private void showSelectedCustomer() {
        if (databaseSource.isApplianceTableOpen()) {
            DatabaseTable ctab = databaseSource.getCustomerTable();
            jLabel1.setText(ctab.getActualIdentification());
            jLabel2.setText(ctab.getActualDescription());
        } else {
            jLabel1.setText("");
            jLabel2.setText("");
        }
    }
    
    /**
     * Installs the shared layout, then resizes the frame to the panel's minimum size plus the
     * frame insets and moves it to the screen's top-left corner. Example: firstPanel at 230x500
     * with insets of 8 left, 8 right, 31 top and 8 bottom gives frame bounds 0, 0, 246, 539.
     */
    private void showPanel(JPanel panel) {
        panel.setLayout(layout);
        Insets insets = getInsets();
        setBounds(0,0,panel.getMinimumSize().width+(insets.left+insets.right),
            panel.getMinimumSize().height+(insets.top+insets.bottom));
        panel.setBounds(0,0,panel.getMinimumSize().width,panel.getMinimumSize().height);
        setContentPane(panel);
        // Coming back to the main screen refreshes the customer labels, which actions on other
        // screens may have changed.
        if (panel == firstPanel) {
            showSelectedCustomer();
        }
    }

    /**
     * Asks for a customer and opens that customer's appliance table, returning whether one is open
     * afterwards. Chosen and readable returns true. Chosen but unreadable creates and reports an
     * empty table when createEmpty is set and returns true, and returns false otherwise. No
     * customer chosen returns false. Each false path closes the appliance table first.
     */
    private boolean openAppliances(boolean createEmpty) {
        // show customers selection dialog and open appliances
        SelectCustomerDialog selectCustomer = new SelectCustomerDialog(WizardMain.this, databaseSource.getCustomerTable());
        String customer = selectCustomer.getCustomer();
        if (customer != null) {
            try {
                databaseSource.openAppliances(customer);
                showSelectedCustomer();
                return true;
            } catch (IOException ex) {
                if (createEmpty) {
                    databaseSource.createAppliances(customer);
                    showSelectedCustomer();
                    // The labels are refreshed before the message, so they already show the new
                    // customer while the dialog is open.
                    JOptionPane.showMessageDialog(WizardMain.this, resBundle.getString("OpenApplianceError"));
                    return true;
                }
            }
        }
        databaseSource.closeAppliances();
        return false;
    }
    
    /** Run a application.
     */
    public static void main(String[] args) {
        // An optional first argument names the ini file. It has to be set before the constructor
        // reads iniFile.
        if (args.length > 0) {
            iniFile = new File(args[0]);
        }
        // If a native library cannot be linked while the window is being built, a message is shown
        // and the program ends with exit status 1. The bundle for that message is loaded directly
        // here.
        try {
            new WizardMain().setVisible(true);
        } catch (UnsatisfiedLinkError ex) {
            String msg = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString("RXTXError");
            JOptionPane.showMessageDialog(null, msg);
            System.exit(1);
        }
    }

}
