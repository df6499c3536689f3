/*
 * Lets the user edit a copy of the application settings in a modal dialog with four tabbed panels.
 * showSetup fills every widget and table from the copy, then blocks in setVisible(true) until OK,
 * Cancel or the window's close box hides the dialog. Only when OK has set the accepted flag does
 * it write the widget values back into the copy and return it; otherwise it returns null. The
 * period table and the periodTypes list are built in one loop and read back by the same index, and
 * the form combo boxes pair with SUBTYPES by index. Two table listeners keep the dialog consistent
 * during editing: changes to the user table rebuild the actual-user choice, and a Minimum/Maximum
 * change on one limit row is copied to every row of the same measurement.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.revisoftdb.SettingsLimit.Limit;
import cz.solretro.revision.revisoftdb.SettingsLimit.LimitItem;
import cz.solretro.revision.revisoftdb.SettingsLimit.Maximum;
import cz.solretro.revision.revisoftdb.SettingsLimit.Minimum;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog that edits a copy of the settings. The live settings are left untouched; the caller
 * copies the returned settings back.
 */
public class SettingsDialog extends javax.swing.JDialog {

    /**
     * The order here is used by index: forms[i] in showSetup pairs jComboBox6 to 9 with
     * SUBTYPES[i] on load and on save, and the period table is filled subtype by subtype in this
     * order, so reordering the array changes which combo box and which block of period rows
     * belongs to which subtype.
     */
    private static final ApplianceType.ApplianceSubType[] SUBTYPES = {
        ApplianceType.ApplianceSubType.TYPE12, ApplianceType.ApplianceSubType.TYPE3,
        ApplianceType.ApplianceSubType.TYPE45, ApplianceType.ApplianceSubType.TYPE6};

    /** The copy being edited. */
    private Settings settings;
    /**
     * Set to true only by the OK handler, after all table edits were committed. showSetup resets
     * it to false before showing the dialog and reads it once setVisible(true) returns, so Cancel
     * and the close box both leave it false and yield null.
     */
    private boolean accepted;
    /** Appliance types of the rows of the revision period table. */
    private List<ApplianceType> periodTypes = new ArrayList<ApplianceType>();

    /**
     * The generated components are built first because the editors below are installed on columns
     * of jTable2, which initComponents creates with its six-column model.
     */
    public SettingsDialog(java.awt.Frame parent) {
        super(parent, true);
        initComponents();
        // Float values in the limit value column are then shown as their toString text by the
        // plain label renderer, instead of by JTable's built-in locale-formatted number renderer.
        jTable2.setDefaultRenderer(Float.class, new DefaultTableCellRenderer());
        // The kind column is edited by choosing one of these two strings, which must match the
        // literals compared in showSetup and in jTable2TableChanged. Columns 2 to 4 offer every
        // enum constant, UNKNOWN included, since the lists come from values().
        jTable2.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox(new String[] {"Minimum", "Maximum"})));
        jTable2.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox(ApplianceType.ApplianceGroup.values())));
        jTable2.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox(ApplianceType.ApplianceClass.values())));
        jTable2.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(new JComboBox(ApplianceType.ApplianceSubType.values())));
    }

    /**
     * Shows the dialog on a copy of the settings. Returns the edited copy on OK, null on Cancel.
     */
    public Settings showSetup(Settings source) {
        settings = new Settings(source);
        // The copy constructor puts the old entries in as defaults, which storeToXML does not
        // write, so the copy gets every entry itself.
        Properties properties = new Properties();
        // stringPropertyNames also returns keys that exist only in the source's default chain and
        // skips any entry whose key or value is not a String, so every string entry visible
        // through getProperty becomes an entry of its own here.
        for (String name : source.getProperties().stringPropertyNames()) {
            properties.setProperty(name, source.getProperties().getProperty(name));
        }
        settings.setProperties(properties);

        // Any stored instrument other than exactly "PU194", null included, selects "PU294", so the
        // box always shows one of its two fixed entries.
        jComboBox1.setSelectedItem("PU194".equals(settings.getInstrument()) ? "PU194" : "PU294");
        jComboBox2.setModel(new javax.swing.DefaultComboBoxModel(settings.getSerialPortNames().toArray()));
        // Selecting through the model keeps a stored port name shown even when it is not among the
        // detected ports; the box is also editable, so a port can be typed.
        jComboBox2.getModel().setSelectedItem(settings.getSerialPortName());
        // The TreeSet sorts printer names and drops duplicates. The stored printer is selected
        // through the model, so a printer that is no longer listed still appears as the selection.
        jComboBox3.setModel(new javax.swing.DefaultComboBoxModel(new TreeSet<String>(settings.getPrinterNames()).toArray()));
        jComboBox3.getModel().setSelectedItem(settings.getPrinterName());
        jTextField1.setText(settings.getBaseDirectory());
        Locale[] locales = Locale.getAvailableLocales();
        // Locales are listed in the order of their toString text, for example "cs" before "cs_CZ"
        // before "de".
        Arrays.sort(locales, Comparator.comparing(Locale::toString));
        jComboBox4.setModel(new javax.swing.DefaultComboBoxModel(locales));
        // This box is selected through JComboBox and is not editable, so a stored locale missing
        // from the available list leaves the first sorted locale selected, and that locale is what
        // OK then stores.
        jComboBox4.setSelectedItem(settings.getLocale());
        jTextField2.setText(settings.getProductNumber());
        jTextField3.setText(settings.getProtocolNumberFormat());
        jCheckBox1.setSelected(settings.isSupposeFunctionTest());
        jCheckBox2.setSelected(settings.isSupposeVisualTest());
        jCheckBox3.setSelected(settings.isMessageAfterTransfer());
        jCheckBox4.setSelected(settings.isFillRevisionInterval());
        // SaveWindows has no dedicated accessor; this generic boolean key must stay identical to
        // the one written back after OK.
        jCheckBox5.setSelected(settings.getBoolean("SaveWindows"));

        DefaultTableModel users = (DefaultTableModel) jTable1.getModel();
        // Each addRow fires jTable1TableChanged, which rebuilds jComboBox5 from the names, so the
        // box already lists the users when the actual user is selected just below.
        for (Settings.User user : settings.getUsers()) {
            users.addRow(new Object[] {user.getName(), user.getNote()});
        }
        jComboBox5.getModel().setSelectedItem(settings.getActualUser());

        DefaultTableModel limits = (DefaultTableModel) jTable2.getModel();
        // One row is added per LimitItem, so a measurement with three items gives three rows that
        // share its name and kind. These inserts also fire jTable2TableChanged, which ignores them
        // because they are not updates.
        for (String id : new TreeSet<String>(settings.getMeasurementNames())) {
            Limit limit = settings.getMeasurementLimit(id);
            for (LimitItem item : limit.getLimits()) {
                ApplianceType type = item.getType();
                // The kind text comes from the Limit class: a Minimum instance shows "Minimum" and
                // any other Limit shows "Maximum".
                limits.addRow(new Object[] {id, limit instanceof Minimum ? "Minimum" : "Maximum",
                    type.getApplianceGroup(), type.getApplianceClass(), type.getApplianceSubType(), item.getValue()});
            }
        }

        javax.swing.JComboBox[] forms = {jComboBox6, jComboBox7, jComboBox8, jComboBox9};
        TreeSet<String> formNames = new TreeSet<String>();
        // File.list returns null when the base directory does not exist, is not a directory or
        // cannot be read; the next line turns that into an empty array, so the form boxes then
        // start with no entries.
        String[] files = new File(settings.getBaseDirectory()).list();
        for (String name : files == null ? new String[0] : files) {
            // Only file names ending in the template suffix count, and the suffix is cut off, so a
            // file named report plus the suffix offers report. The list reflects the base
            // directory as it was when the dialog opened, not a new one chosen in jTextField1.
            if (name.endsWith(DatabaseDataSource.TEMPLATE_SUFFIX)) {
                formNames.add(name.substring(0, name.length() - DatabaseDataSource.TEMPLATE_SUFFIX.length()));
            }
        }
        for (int i = 0; i < SUBTYPES.length; i++) {
            // Each of the four boxes gets its own model over the same names. Because these boxes
            // are editable, a stored default form with no template file still shows through the
            // model selection.
            forms[i].setModel(new javax.swing.DefaultComboBoxModel(formNames.toArray()));
            forms[i].getModel().setSelectedItem(settings.getDefaultForm(SUBTYPES[i]));
        }

        DefaultTableModel periods = (DefaultTableModel) jTable3.getModel();
        // Rows are built subtype by subtype, then by group, then by class, skipping any pair where
        // either is UNKNOWN. periodTypes gets one entry per added row in the same order, which
        // lets the save loop read row i back as periodTypes.get(i). With, say, three known groups
        // and two known classes this gives 4 × 3 × 2 = 24 rows.
        for (ApplianceType.ApplianceSubType subType : SUBTYPES) {
            for (ApplianceType.ApplianceGroup group : ApplianceType.ApplianceGroup.values()) {
                for (ApplianceType.ApplianceClass cls : ApplianceType.ApplianceClass.values()) {
                    if (group != ApplianceType.ApplianceGroup.UNKNOWN && cls != ApplianceType.ApplianceClass.UNKNOWN) {
                        ApplianceType type = new ApplianceType(group, cls, subType);
                        periodTypes.add(type);
                        periods.addRow(new Object[] {type.toString(), settings.getPeriod(subType, group, cls)});
                    }
                }
            }
        }

        // Window placement goes through the global Settings.settings under the key settingsDialog,
        // not through the copy being edited.
        Settings.settings.setWindowBounds("settingsDialog", this, null);
        accepted = false;
        // The dialog is modal, so this call blocks until OK, Cancel or the close box hides it;
        // everything below runs afterwards.
        setVisible(true);
        if (!accepted) {
            return null;
        }

        // Values are written back only after OK. The serial port and form boxes are editable, so
        // their selected item may be text the user typed rather than a listed entry; it is still a
        // String, which the casts rely on.
        settings.setInstrument((String) jComboBox1.getSelectedItem());
        settings.setSerialPortName((String) jComboBox2.getSelectedItem());
        settings.setPrinterName((String) jComboBox3.getSelectedItem());
        if (!jTextField1.getText().equals(settings.getBaseDirectory())) {
            settings.setBaseDirectory(jTextField1.getText());
        }
        settings.setLocale((Locale) jComboBox4.getSelectedItem());
        settings.setProductNumber(jTextField2.getText());
        settings.setProtocolNumberFormat(jTextField3.getText());
        settings.setSupposeFunctionTest(jCheckBox1.isSelected());
        settings.setSupposeVisualTest(jCheckBox2.isSelected());
        settings.setMessageAfterTransfer(jCheckBox3.isSelected());
        settings.setFillRevisionInterval(jCheckBox4.isSelected());
        settings.setBoolean("SaveWindows", jCheckBox5.isSelected());

        List<Settings.User> userList = new ArrayList<Settings.User>();
        // Rows whose name is null or empty are dropped, so a row added with the Add button and
        // left blank disappears on OK. A missing note is stored as an empty string, and duplicate
        // names are kept as they are.
        for (int i = 0; i < users.getRowCount(); i++) {
            String name = (String) users.getValueAt(i, 0);
            String note = (String) users.getValueAt(i, 1);
            if (name != null && name.length() > 0) {
                userList.add(new Settings.User(name, note == null ? "" : note));
            }
        }
        settings.setUsers(userList);
        settings.setActualUser((String) jComboBox5.getSelectedItem());

        // New Limit objects: the old ones are shared with the live settings.
        Map<String, Limit> limitMap = new HashMap<String, Limit>();
        // Rows with no measurement name or no value are skipped, such as a row added with nothing
        // selected until its value is filled in. The first kept row of a name decides whether its
        // Limit is a Minimum or a Maximum. For example, two rows for U, both Maximum, for group A
        // with 0.5 and group B with 1.0, build one Maximum for U holding two items. A measurement
        // whose rows were all deleted or skipped is absent from the map.
        for (int i = 0; i < limits.getRowCount(); i++) {
            String id = (String) limits.getValueAt(i, 0);
            Float value = (Float) limits.getValueAt(i, 5);
            if (id == null || id.length() == 0 || value == null) {
                continue;
            }
            Limit limit = limitMap.get(id);
            if (limit == null) {
                limit = "Minimum".equals(limits.getValueAt(i, 1)) ? new Minimum(id) : new Maximum(id);
                limitMap.put(id, limit);
            }
            limit.setLimit(new LimitItem(new ApplianceType((ApplianceType.ApplianceGroup) limits.getValueAt(i, 2),
                (ApplianceType.ApplianceClass) limits.getValueAt(i, 3),
                (ApplianceType.ApplianceSubType) limits.getValueAt(i, 4)), value));
        }
        settings.setMeasurementLimits(limitMap);

        for (int i = 0; i < SUBTYPES.length; i++) {
            String form = (String) forms[i].getSelectedItem();
            // A null selection, meaning no form was chosen or typed, is stored as an empty string.
            settings.setDefaultForm(SUBTYPES[i], form == null ? "" : form);
        }
        // Row i is read as periodTypes.get(i). This holds because the type column is read-only and
        // no control adds or removes period rows after loading. A cleared cell gives null and
        // keeps the existing period, and setPeriod is called only when the period differs from the
        // current one.
        for (int i = 0; i < periodTypes.size(); i++) {
            ApplianceType type = periodTypes.get(i);
            Integer period = (Integer) periods.getValueAt(i, 1);
            if (period != null && period != settings.getPeriod(type.getApplianceSubType(), type.getApplianceGroup(), type.getApplianceClass())) {
                settings.setPeriod(type.getApplianceSubType(), type.getApplianceGroup(), type.getApplianceClass(), period);
            }
        }
        // OK marks the copy modified whether or not any field changed.
        settings.setModified(true);
        return settings;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jTabbedPane1 = new javax.swing.JTabbedPane();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jComboBox1 = new javax.swing.JComboBox();
        jLabel2 = new javax.swing.JLabel();
        jComboBox2 = new javax.swing.JComboBox();
        jLabel3 = new javax.swing.JLabel();
        jComboBox3 = new javax.swing.JComboBox();
        jLabel4 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jButton3 = new javax.swing.JButton();
        jLabel5 = new javax.swing.JLabel();
        jComboBox4 = new javax.swing.JComboBox();
        jLabel6 = new javax.swing.JLabel();
        jTextField2 = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        jTextField3 = new javax.swing.JTextField();
        jCheckBox1 = new javax.swing.JCheckBox();
        jCheckBox2 = new javax.swing.JCheckBox();
        jCheckBox3 = new javax.swing.JCheckBox();
        jCheckBox4 = new javax.swing.JCheckBox();
        jCheckBox5 = new javax.swing.JCheckBox();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jButton4 = new javax.swing.JButton();
        jButton5 = new javax.swing.JButton();
        jLabel8 = new javax.swing.JLabel();
        jComboBox5 = new javax.swing.JComboBox();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTable2 = new javax.swing.JTable();
        jButton6 = new javax.swing.JButton();
        jButton7 = new javax.swing.JButton();
        jPanel4 = new javax.swing.JPanel();
        jLabel9 = new javax.swing.JLabel();
        jComboBox6 = new javax.swing.JComboBox();
        jLabel10 = new javax.swing.JLabel();
        jComboBox7 = new javax.swing.JComboBox();
        jLabel11 = new javax.swing.JLabel();
        jComboBox8 = new javax.swing.JComboBox();
        jLabel12 = new javax.swing.JLabel();
        jComboBox9 = new javax.swing.JComboBox();
        jScrollPane3 = new javax.swing.JScrollPane();
        jTable3 = new javax.swing.JTable();
        jPanel5 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        // Closing the window with its close box hides it without touching accepted, so showSetup
        // treats that like Cancel and returns null.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Every caption comes from this bundle. getString throws MissingResourceException for a
        // key the bundle lacks, so a key renamed here must be renamed there as well.
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("Settings")); // NOI18N

        // With no layout manager, each component is placed only by its own setBounds call; a
        // component added without one keeps a zero size and cannot be seen.
        jPanel1.setLayout(null);

        jLabel1.setText(bundle.getString("InstrumentType")); // NOI18N
        jPanel1.add(jLabel1);
        jLabel1.setBounds(10, 10, 170, 22);

        // These two strings are the only instruments offered, and they must match the check in
        // showSetup that falls back to PU294.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "PU194", "PU294" }));
        jPanel1.add(jComboBox1);
        jComboBox1.setBounds(190, 10, 300, 22);

        jLabel2.setText(bundle.getString("SerialPort")); // NOI18N
        jPanel1.add(jLabel2);
        jLabel2.setBounds(10, 40, 170, 22);

        jComboBox2.setEditable(true);
        jPanel1.add(jComboBox2);
        jComboBox2.setBounds(190, 40, 300, 22);

        jLabel3.setText(bundle.getString("Printer")); // NOI18N
        jPanel1.add(jLabel3);
        jLabel3.setBounds(10, 70, 170, 22);
        jPanel1.add(jComboBox3);
        jComboBox3.setBounds(190, 70, 300, 22);

        jLabel4.setText(bundle.getString("BaseDirectory")); // NOI18N
        jPanel1.add(jLabel4);
        jLabel4.setBounds(10, 100, 170, 22);
        jPanel1.add(jTextField1);
        jTextField1.setBounds(190, 100, 250, 22);

        // The chooser only fills jTextField1; nothing is stored until OK.
        jButton3.setText("...");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton3);
        jButton3.setBounds(445, 100, 45, 22);

        jLabel5.setText(bundle.getString("Language")); // NOI18N
        jPanel1.add(jLabel5);
        jLabel5.setBounds(10, 130, 170, 22);
        jPanel1.add(jComboBox4);
        jComboBox4.setBounds(190, 130, 300, 22);

        jLabel6.setText(bundle.getString("ProductNumber")); // NOI18N
        jPanel1.add(jLabel6);
        jLabel6.setBounds(10, 160, 170, 22);
        jPanel1.add(jTextField2);
        jTextField2.setBounds(190, 160, 300, 22);

        jLabel7.setText(bundle.getString("ProtocolNumberFormat")); // NOI18N
        jPanel1.add(jLabel7);
        jLabel7.setBounds(10, 190, 170, 22);
        jPanel1.add(jTextField3);
        jTextField3.setBounds(190, 190, 300, 22);

        jCheckBox1.setText(bundle.getString("FUNCTION_TEST")); // NOI18N
        jPanel1.add(jCheckBox1);
        jCheckBox1.setBounds(10, 220, 240, 22);

        jCheckBox2.setText(bundle.getString("VISUAL_TEST")); // NOI18N
        jPanel1.add(jCheckBox2);
        jCheckBox2.setBounds(10, 245, 240, 22);

        jCheckBox3.setText(bundle.getString("MessageAfterTransfer")); // NOI18N
        jPanel1.add(jCheckBox3);
        jCheckBox3.setBounds(250, 220, 240, 22);

        jCheckBox4.setText(bundle.getString("FillRevisionInterval")); // NOI18N
        jPanel1.add(jCheckBox4);
        jCheckBox4.setBounds(250, 245, 240, 22);

        jCheckBox5.setText(bundle.getString("SaveWindows")); // NOI18N
        jPanel1.add(jCheckBox5);
        jCheckBox5.setBounds(10, 270, 240, 22);

        jTabbedPane1.addTab(bundle.getString("General"), jPanel1); // NOI18N

        jPanel2.setLayout(null);

        jTable1.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
            },
            new String [] {
                bundle.getString("name"), bundle.getString("Note")
            }
        ) {
            // Both user columns are String, so JTable edits them with its plain text editor and
            // the casts in showSetup hold.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        // Every change to the users model, including rows added in showSetup and by the Add and
        // Delete buttons, rebuilds the actual-user choice.
        jTable1.getModel().addTableModelListener(new javax.swing.event.TableModelListener() {
            public void tableChanged(javax.swing.event.TableModelEvent evt) {
                jTable1TableChanged(evt);
            }
        });
        jScrollPane1.setViewportView(jTable1);

        jPanel2.add(jScrollPane1);
        jScrollPane1.setBounds(10, 10, 370, 230);

        jButton4.setText(bundle.getString("Add")); // NOI18N
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton4);
        jButton4.setBounds(390, 10, 100, 25);

        jButton5.setText(bundle.getString("Delete")); // NOI18N
        jButton5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jPanel2.add(jButton5);
        jButton5.setBounds(390, 40, 100, 25);

        jLabel8.setText(bundle.getString("SelectUser")); // NOI18N
        jPanel2.add(jLabel8);
        jLabel8.setBounds(10, 250, 170, 22);
        jPanel2.add(jComboBox5);
        jComboBox5.setBounds(190, 250, 190, 22);

        jTabbedPane1.addTab(bundle.getString("Users"), jPanel2); // NOI18N

        jPanel3.setLayout(null);

        jTable2.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
            },
            new String [] {
                bundle.getString("Measurement"), bundle.getString("LimitKind"), bundle.getString("ApplianceGroup"), bundle.getString("Class"), bundle.getString("ApplianceType"), bundle.getString("value")
            }
        ) {
            // The last column is Float, so JTable's default number editor parses typed text into a
            // Float and refuses to stop editing on text that is not a number, which the OK handler
            // relies on. Columns 2 to 4 hold enum constants edited through the combo boxes set in
            // the constructor.
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Float.class
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        // Keeps the Minimum/Maximum kind equal across all rows of one measurement; see
        // jTable2TableChanged.
        jTable2.getModel().addTableModelListener(new javax.swing.event.TableModelListener() {
            public void tableChanged(javax.swing.event.TableModelEvent evt) {
                jTable2TableChanged(evt);
            }
        });
        jScrollPane2.setViewportView(jTable2);

        jPanel3.add(jScrollPane2);
        jScrollPane2.setBounds(10, 10, 370, 270);

        jButton6.setText(bundle.getString("Add")); // NOI18N
        jButton6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton6);
        jButton6.setBounds(390, 10, 100, 25);

        jButton7.setText(bundle.getString("Delete")); // NOI18N
        jButton7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton7);
        jButton7.setBounds(390, 40, 100, 25);

        jTabbedPane1.addTab(bundle.getString("MeasurementLimits"), jPanel3); // NOI18N

        jPanel4.setLayout(null);

        jLabel9.setText(bundle.getString("ApplianceType2")); // NOI18N
        jPanel4.add(jLabel9);
        jLabel9.setBounds(10, 10, 80, 22);

        // Editable, so a form name without a matching template file can be entered.
        jComboBox6.setEditable(true);
        jPanel4.add(jComboBox6);
        jComboBox6.setBounds(90, 10, 150, 22);

        jLabel10.setText(bundle.getString("ApplianceType3")); // NOI18N
        jPanel4.add(jLabel10);
        jLabel10.setBounds(250, 10, 80, 22);

        jComboBox7.setEditable(true);
        jPanel4.add(jComboBox7);
        jComboBox7.setBounds(330, 10, 150, 22);

        jLabel11.setText(bundle.getString("ApplianceType4")); // NOI18N
        jPanel4.add(jLabel11);
        jLabel11.setBounds(10, 40, 80, 22);

        jComboBox8.setEditable(true);
        jPanel4.add(jComboBox8);
        jComboBox8.setBounds(90, 40, 150, 22);

        jLabel12.setText(bundle.getString("ApplianceType6")); // NOI18N
        jPanel4.add(jLabel12);
        jLabel12.setBounds(250, 40, 80, 22);

        jComboBox9.setEditable(true);
        jPanel4.add(jComboBox9);
        jComboBox9.setBounds(330, 40, 150, 22);

        jTable3.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
            },
            new String [] {
                bundle.getString("ApplianceType"), bundle.getString("RevisionPeriod")
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.Integer.class
            };
            // Only the period is editable. The type column must stay fixed because row i is
            // matched to periodTypes.get(i) when the values are saved.
            boolean[] canEdit = new boolean [] {
                false, true
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane3.setViewportView(jTable3);

        jPanel4.add(jScrollPane3);
        jScrollPane3.setBounds(10, 75, 480, 215);

        jTabbedPane1.addTab(bundle.getString("DefaultForms"), jPanel4); // NOI18N

        getContentPane().add(jTabbedPane1, java.awt.BorderLayout.CENTER);

        jPanel5.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jButton1.setText(bundle.getString("OK")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel5.add(jButton1);

        jButton2.setText(bundle.getString("Cancel")); // NOI18N
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel5.add(jButton2);

        getContentPane().add(jPanel5, java.awt.BorderLayout.SOUTH);

        // The size is fixed rather than packed. The panels place components at absolute positions
        // up to 490 pixels across, which a window 520 wide holds.
        setSize(new java.awt.Dimension(520, 400));
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // A cell still being edited is taken in before the dialog closes.
        for (JTable table : new JTable[] {jTable1, jTable2, jTable3}) {
            // stopCellEditing returns false when the typed text cannot be converted, as the Float
            // column's editor does for text that is not a number. The dialog then stays open with
            // accepted still false.
            if (table.isEditing() && !table.getCellEditor().stopCellEditing()) {
                return;
            }
        }
        // The flag is set before hiding because setVisible(false) is what lets the blocked
        // setVisible(true) in showSetup return and read it.
        accepted = true;
        setVisible(false);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Hides the dialog without setting accepted, so showSetup returns null and no edit is
        // written into the copy.
        setVisible(false);
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        // The chooser starts in the path currently in the text field and accepts only directories.
        // The template list in the form boxes is not refreshed from the new directory.
        JFileChooser chooser = new JFileChooser(jTextField1.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextField1.setText(chooser.getSelectedFile().getAbsolutePath());
        }
    }//GEN-LAST:event_jButton3ActionPerformed

    /**
     * Through the table listener, the blank row also appears as an empty entry in the actual-user
     * box. It is dropped on OK unless a name is typed.
     */
    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        ((DefaultTableModel) jTable1.getModel()).addRow(new Object[] {"", ""});
    }//GEN-LAST:event_jButton4ActionPerformed

    /**
     * No row sorter is set on jTable1, so the selected view row is also the model row removed
     * here. With nothing selected the button does nothing.
     */
    private void jButton5ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        if (jTable1.getSelectedRow() != -1) {
            ((DefaultTableModel) jTable1.getModel()).removeRow(jTable1.getSelectedRow());
        }
    }//GEN-LAST:event_jButton5ActionPerformed

    /**
     * A new item copies the selected row, so a type is added to a measurement by changing it.
     */
    private void jButton6ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        DefaultTableModel model = (DefaultTableModel) jTable2.getModel();
        int row = jTable2.getSelectedRow();
        if (row == -1) {
            // With nothing selected, a blank Maximum row with UNKNOWN types and no value is
            // appended; showSetup skips it until a name and a value are filled in.
            model.addRow(new Object[] {"", "Maximum", ApplianceType.ApplianceGroup.UNKNOWN,
                ApplianceType.ApplianceClass.UNKNOWN, ApplianceType.ApplianceSubType.UNKNOWN, null});
        } else {
            // getDataVector returns the model's rows as Vectors, and toArray copies the selected
            // row's values. The new row therefore starts with the same measurement, kind, types
            // and value and is inserted just below, which keeps the shared-kind rule for that
            // measurement.
            model.insertRow(row + 1, ((java.util.Vector) model.getDataVector().get(row)).toArray());
        }
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton7ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
        // As with users, the selected view row is the model row because no row sorter is set.
        if (jTable2.getSelectedRow() != -1) {
            ((DefaultTableModel) jTable2.getModel()).removeRow(jTable2.getSelectedRow());
        }
    }//GEN-LAST:event_jButton7ActionPerformed

    /**
     * The actual user is chosen from the names in the table.
     */
    private void jTable1TableChanged(javax.swing.event.TableModelEvent evt) {
        // The current selection is saved first because removeAllItems and addItem change it while
        // the list is rebuilt.
        Object actual = jComboBox5.getSelectedItem();
        jComboBox5.removeAllItems();
        for (int i = 0; i < jTable1.getRowCount(); i++) {
            // Every row's name is added in table order, blank ones included.
            jComboBox5.addItem(jTable1.getModel().getValueAt(i, 0));
        }
        // DefaultComboBoxModel accepts a selection that is not among its items, so the previous
        // choice survives even after its row was renamed or removed, and showSetup then stores
        // that name as the actual user.
        jComboBox5.getModel().setSelectedItem(actual);
    }

    /**
     * Minimum or Maximum belongs to the measurement, so a change is applied to all its rows.
     */
    private void jTable2TableChanged(javax.swing.event.TableModelEvent evt) {
        // Only a single-cell edit of the kind column matters; inserts, deletes and edits of other
        // columns are ignored. For example, with rows 0 and 2 both for measurement U, changing row
        // 0 to Minimum sets row 2 to Minimum here. That setValueAt fires a nested event for row 2,
        // whose loop finds every U row already matching, so the !kind.equals check is what stops
        // the recursion.
        if (evt.getType() == javax.swing.event.TableModelEvent.UPDATE && evt.getColumn() == 1) {
            DefaultTableModel model = (DefaultTableModel) jTable2.getModel();
            Object id = model.getValueAt(evt.getFirstRow(), 0);
            Object kind = model.getValueAt(evt.getFirstRow(), 1);
            for (int i = 0; i < model.getRowCount(); i++) {
                if (id.equals(model.getValueAt(i, 0)) && !kind.equals(model.getValueAt(i, 1))) {
                    model.setValueAt(kind, i, 1);
                }
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JButton jButton7;
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JCheckBox jCheckBox2;
    private javax.swing.JCheckBox jCheckBox3;
    private javax.swing.JCheckBox jCheckBox4;
    private javax.swing.JCheckBox jCheckBox5;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JComboBox jComboBox2;
    private javax.swing.JComboBox jComboBox3;
    private javax.swing.JComboBox jComboBox4;
    /**
     * Lists the names from jTable1 and is rebuilt by jTable1TableChanged on every change to that
     * table.
     */
    private javax.swing.JComboBox jComboBox5;
    /**
     * jComboBox6 to jComboBox9 are used through the forms array in showSetup, matched by index to
     * SUBTYPES.
     */
    private javax.swing.JComboBox jComboBox6;
    private javax.swing.JComboBox jComboBox7;
    private javax.swing.JComboBox jComboBox8;
    private javax.swing.JComboBox jComboBox9;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel12;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JTable jTable1;
    /**
     * Columns are measurement name, kind text, group, class, subtype and Float value, and
     * showSetup reads them by these indices.
     */
    private javax.swing.JTable jTable2;
    /**
     * Rows stay parallel to periodTypes, one to one.
     */
    private javax.swing.JTable jTable3;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    private javax.swing.JTextField jTextField3;
    // End of variables declaration//GEN-END:variables
}
