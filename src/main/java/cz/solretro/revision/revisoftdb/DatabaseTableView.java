/*
 * Shows one DatabaseTable in a modal dialog with two tabs: an editable, sortable and filterable
 * grid of its records, and a form tab that draws the page belonging to one record.
 * DatabaseTableModel wraps the table. The custom JTable rebuilds every view column on each model
 * event, taking the order stored in the table and the widths stored in the model. It also colors
 * rows for out-of-limit measurements and due revisions, and recomputes revision date and form
 * after a type is edited. Toolbar and popup handlers import and export files, undo and redo, copy
 * and paste rows as tab-separated clipboard text, add and delete rows and columns, and replace the
 * sorter's single row filter, which the filter field also sets. The navigation buttons move the
 * table selection and then call updateForm. Values are read through the table's actual-row cursor,
 * which the renderer, editors, paste and form code all move, so code reading actual-row values
 * sets that cursor first.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentFormat;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.JTextComponent;

/** Displays table view.
 *
 */
public class DatabaseTableView  extends JDialog implements ClipboardOwner {

    /**
     * Table model over the table; the inner column class stores and reads preferred widths here by
     * model column, and undo, redo and row or structure change events go through it.
     */
    private DatabaseTableModel model;
    /**
     * Passed to form lookups by name and asked for the current user when rows are generated.
     */
    private DatabaseDataSource databaseSource;
    /**
     * Page view shown on the Form tab; the zoom buttons and combo box drive its scale, and
     * updateForm swaps its page.
     */
    private FormViewPanel panel;
    /**
     * Record store behind the model. Many reads go through its actual-row cursor, which the
     * renderer, the type editor, paste and updateForm all move, so code reading actual-row values
     * must call setActualRow right before.
     */
    private DatabaseTable table;
    /**
     * Kept so the anonymous import listener can pass the dialog as parent, where this would mean
     * the listener itself.
     */
    private JDialog thisDialog=this;
    private static final ResourceBundle resource=ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
    /**
     * The one sorter of the table; it holds at most one row filter, so the text filter and the
     * date filters from the popup menu replace each other.
     */
    private final TableRowSorter<javax.swing.table.TableModel> sorter;
    private DatabaseJTable jTable1;

    /** Setup date and form of actual row.
     */
    void setupActualRowNextRevision(DatabaseTable table){
        // Recomputes two fields of the actual row, and is called after a type cell is edited. With
        // interval filling enabled and an interval other than -1, the next revision becomes the
        // last revision plus that many months, counted from today when no last revision exists; an
        // interval of 12 gives one year after the last revision, and Calendar clamps the day, so
        // the 31st plus one month lands on the last day of a shorter month. A form is assigned
        // only when none is set and a type is known, taken as the default for the type's subtype.
        ApplianceType type=table.getActualType();
        Date lastRevision=table.getActualLastRevision();
        if(Settings.settings.isFillRevisionInterval()){
            int interval=Settings.settings.getDefaultRevisionInterval(type);
            if(interval!=-1){
                Calendar cal=Calendar.getInstance();
                if(lastRevision==null){
                    lastRevision=new Date();
                }
                cal.setTime(lastRevision);
                cal.add(Calendar.MONTH, interval);
                table.setValue(DatabaseTable.NEXT_REVISION, cal.getTime());
            }
        }
        String form=table.getActualForm();
        if((form==null || form.isEmpty()) && type!=null){
            table.setValue(DatabaseTable.FORM, Settings.settings.getDefaultForm(type.getApplianceSubType()));
        }

    }


    /**
     * Required by ClipboardOwner; the dialog holds nothing to release when another owner takes the
     * clipboard.
     */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /** Custom JTable class.
     */
    private class DatabaseJTable extends JTable{

        /**
         * JTable subclass whose columns are rebuilt on every model event, whose column order and
         * widths live in the table and model, and whose renderer colors rows. These two fields are
         * the red and orange highlights blended with the selection background, used for selected
         * cells.
         */
        private Color orangeSelected;
        private Color redSelected;

        /** Compose selected color.
         */
        private Color composeColor(Color color1, Color color2){
            // Averages each RGB channel with integer division: orange (255, 200, 0) blended with a
            // selection color of (100, 100, 200) gives (177, 150, 100).
            int r=(color1.getRed()+color2.getRed())/2;
            int g=(color1.getGreen()+color2.getGreen())/2;
            int b=(color1.getBlue()+color2.getBlue())/2;
            return new Color(r,g,b);
        }

        /**
         * Passing a column model keeps JTable from creating columns by itself. The JTable
         * constructor already calls tableChanged, so createColumnsFromModel builds the first
         * columns from the outer table before these blends are made from the look and feel's
         * selection background.
         */
        private DatabaseJTable(DatabaseTableModel model) {
            super(model, new DefaultTableColumnModel());
            orangeSelected=composeColor(Color.ORANGE, getSelectionBackground());
            redSelected=composeColor(Color.RED, getSelectionBackground());
        }

        /**
         * Reused by prepareRenderer for every painted cell. now is taken when the JTable is built
         * and is not refreshed, so the orange highlight compares next-revision dates with that
         * moment.
         */
        Calendar calendar=Calendar.getInstance();
        Calendar now=Calendar.getInstance();

        /**
         * Column that keeps no width of its own: setPreferredWidth and getPreferredWidth go to the
         * model by model index, so widths survive the rebuild after each model event. minWidth 0
         * lets a column be dragged down to no width at all.
         */
        private class DatabaseTableColumn extends TableColumn{

            public DatabaseTableColumn(int idx) {
                super(idx);
                minWidth=0;
            }

            @Override
            public void setPreferredWidth(int width) {
                model.setColumnWidth(getModelIndex(), width);
            }

            @Override
            public int getPreferredWidth() {
                return model.getColumnWidth(getModelIndex());
            }

        }


        /**
         * Every model event, even a single cell update, drops and recreates all view columns,
         * which picks up columns added, removed or reordered in the table.
         */
        @Override
        public void tableChanged(TableModelEvent e) {
            super.tableChanged(e);
            createColumnsFromModel();
        }

        /**
         * Records the drag in the table's own column order, so the next rebuild by
         * createColumnsFromModel puts the column where the user left it.
         */
        @Override
        public void columnMoved(TableColumnModelEvent e) {
            super.columnMoved(e);
            table.moveColumn(e.getFromIndex(), e.getToIndex());
        }

        @Override
        public void moveColumn(int column, int targetColumn) {
            super.moveColumn(column, targetColumn);
        }

        /**
         * Named like JTable's own column builder but not overriding it; tableChanged calls it.
         * Model column i goes to position table.getColumnOrder(i): with three columns and orders
         * 2, 0, 1 for model columns 0, 1, 2, the view shows model columns 1, 2, 0. The orders must
         * form a permutation of 0 to count minus one; a repeated or out-of-range position makes
         * the build fail.
         */
        private void createColumnsFromModel() {
            javax.swing.table.TableModel model = getModel();
            if (model != null) {
                // Remove any current columns
                TableColumnModel cmodel = getColumnModel();
                while (cmodel.getColumnCount() > 0) {
                    cmodel.removeColumn(cmodel.getColumn(0));
                }
                int cnt=model.getColumnCount();
                TableColumn[] lcol=new TableColumn[cnt];
                // Create new columns from the data model info
                for (int i = 0; i < cnt; i++) {
                    TableColumn newColumn = new DatabaseTableColumn(i);
                    String lname=model.getColumnName(i);
                    newColumn.setHeaderValue(lname);
                    int idx=table.getColumnOrder(i);
                    lcol[idx]=newColumn;
                }
                for(int i=0; i<cnt; i++)
                {
                    cmodel.addColumn(lcol[i]);
                }
            }
        }

        /**
         * Row and column are read before super.editingStopped, which ends editing and resets
         * editingRow and editingColumn; the row is turned into a model index first, since storing
         * the value can re-sort the view. Only a finished type cell triggers the follow-up:
         * revision date and default form are recomputed for that record, and a row update event
         * repaints it.
         */
        @Override
        public void editingStopped(ChangeEvent e) {
            int edRow=convertRowIndexToModel(editingRow);
            int edCol=editingColumn;
            super.editingStopped(e);
            String colId=model.getColumnIdentifier(convertColumnIndexToModel(edCol));
            if(DatabaseTable.TYPE.equals(colId)){
                table.setActualRow(edRow);
                setupActualRowNextRevision(table);
                model.fireTableRowsUpdated(edRow, edRow);
            }
        }

        /**
         * Selecting all text makes typing replace the old value instead of appending to it.
         */
        @Override
        public Component prepareEditor(TableCellEditor editor, int row, int column) {
            Component c=super.prepareEditor(editor, row, column);
            if(c instanceof JTextComponent){
                JTextField e=(JTextField)c;
                e.selectAll();
            }
            return c;
        }

        /**
         * Only tables other than the customer database are colored. Red wins over orange: a Float
         * cell whose value is outside its measurement limit for the row's type is red; otherwise
         * every cell of a row whose next revision is missing or before now is orange; other cells
         * keep the normal or selection background. A cell with no type, no value or no configured
         * limit is never red.
         */
        @Override
        public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
            Component c=super.prepareRenderer(renderer, row, column);
            if(!DatabaseTable.CUSTOMER_DATABASE.equals(table.getTableName())){
                boolean limit=false;
                // The model row of the view row is made the actual row, because the type, values
                // and revision date below are read through the table's actual-row accessors.
                table.setActualRow(convertRowIndexToModel(row));
                int mcol=convertColumnIndexToModel(column);
                if(model.getColumnClass(mcol)==Float.class){
                    ApplianceType type=table.getActualType();
                    String colId=model.getColumnIdentifier(mcol);
                    Object obj=table.getValue(colId);
                    if(obj!=null && type !=null){
                        SettingsLimit.Limit limitValue=Settings.settings.getMeasurementLimit(colId);
                        if(limitValue!=null){
                            float value=(Float)obj;
                            if(limitValue.isOutOfLimit(value, type)){
                                limit=true;
                            }
                        }
                    }
                }
                // before starts true, so a row with no next revision date is highlighted like an
                // overdue one.
                boolean before=true;
                Date date=table.getActualNextRevision();
                if(date!=null){
                    calendar.setTime(date);
                    before=calendar.before(now);
                }
                Color red=Color.RED;
                Color orange=Color.ORANGE;
                Color norm=getBackground();
                // Selected cells use the blends made in the constructor, so highlighted rows stay
                // marked but still look selected.
                if(isCellSelected(row, column)){
                    red=redSelected;
                    orange=orangeSelected;
                    norm=getSelectionBackground();
                }
                if(limit){
                    c.setBackground(red);
                }else if(before){
                    c.setBackground(orange);
                }else{
                    c.setBackground(norm);
                }
            }
            return c;
        }
    }

    /** Construct table view.
     */
    public DatabaseTableView(Frame owner, DatabaseDataSource databaseSource, DatabaseTable table) {
        // The outer fields table and model must be set before the JTable is created, since its
        // constructor already rebuilds columns from them, and initComponents must run before the
        // scroll panes and popup menu are used here.
        super(owner,true);
        this.databaseSource=databaseSource;
        this.table=table;
        model=new DatabaseTableModel(table);
        initComponents();

        panel=new FormViewPanel(new PageObject(210, 297.5f));
        jScrollPane2.setRowHeaderView(new FormRuler(1));
        jScrollPane2.setColumnHeaderView(new FormRuler(0));
        jScrollPane2.setViewportView(panel);

        jTable1=new DatabaseJTable(model);

        // Ctrl+C and Ctrl+V in the focused table's input map are bound to the row copy and paste
        // handlers, so they produce and read the same clipboard format as the Copy and Paste
        // buttons instead of JTable's default cell transfer.
        jTable1.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), "copyLine");
        jTable1.getActionMap().put("copyLine", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jTable1.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), "pasteLine");
        jTable1.getActionMap().put("pasteLine", new AbstractAction() {
            public void actionPerformed(ActionEvent evt) {
                jButton17ActionPerformed(evt);
            }
        });

        // The revision filter popup is offered only for tables other than the customer database,
        // the same tables the renderer colors.
        if(!DatabaseTable.CUSTOMER_DATABASE.equals(model.getTable().getTableName())){
            jTable1.setComponentPopupMenu(jPopupMenu1);
        }
        // Column creation is left to createColumnsFromModel; auto resize is off so the stored
        // widths are used as given and the view scrolls sideways.
        jTable1.setAutoCreateColumnsFromModel(false);
        jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jScrollPane1.setViewportView(jTable1);
        // Rows are shown through this sorter, so every view index from jTable1 must be converted
        // before it is used with the table or the model.
        sorter = new TableRowSorter<javax.swing.table.TableModel>(model);
        jTable1.setRowSorter(sorter);


        // Renderers and editors are picked by the model's column class, so a column must report
        // Date, Float, Integer or ApplianceType to get them.
        jTable1.setDefaultRenderer(Date.class, new DateRenderer());
        jTable1.setDefaultEditor(Date.class, new DateEditor());

        jTable1.setDefaultRenderer(Float.class, new FloatRenderer());
        jTable1.setDefaultEditor(Float.class, new FloatEditor());

        jTable1.setDefaultEditor(Integer.class, new IntegerEditor());
        jTable1.setDefaultRenderer(ApplianceType.class, new ApplianceTypeRenderer());
        jTable1.setDefaultEditor(ApplianceType.class, new ApplianceTypeEditor());

        // All three document events rebuild the text filter, so the view is filtered again on each
        // keystroke.
        jTextField2.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent e) {
                newFilter();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                newFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                newFilter();
            }
        });

        // Starts at 100% and writes that scale into the combo box editor.
        panel.setScale(1f);
        showScale();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        // Builds the popup menu, the Table tab with its toolbar and filter field, and the Form tab
        // with navigation, print and zoom controls; each control forwards to one handler method
        // below.
        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        jMenuItem2 = new JMenuItem();
        jMenuItem3 = new JMenuItem();
        jMenuItem4 = new JMenuItem();
        jMenuItem5 = new JMenuItem();
        jMenuItem6 = new JMenuItem();
        jMenuItem7 = new JMenuItem();
        jTabbedPane1 = new JTabbedPane();
        jPanel4 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextField2 = new JTextField();
        jToolBar1 = new JToolBar();
        jButton2 = new JButton();
        jButton10 = new JButton();
        jSeparator4 = new JToolBar.Separator();
        jButton15 = new JButton();
        jButton16 = new JButton();
        jSeparator5 = new JToolBar.Separator();
        jButton1 = new JButton();
        jButton17 = new JButton();
        jSeparator2 = new JToolBar.Separator();
        jButton9 = new JButton();
        jButton3 = new JButton();
        jButton13 = new JButton();
        jSeparator3 = new JToolBar.Separator();
        jButton14 = new JButton();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jToolBar2 = new JToolBar();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jTextField1 = new JTextField();
        jButton6 = new JButton();
        jButton7 = new JButton();
        jButton8 = new JButton();
        jSeparator1 = new JToolBar.Separator();
        jButton11 = new JButton();
        jButton12 = new JButton();
        jComboBox1 = new JComboBox<String>();

        // Same bundle as the static resource field, loaded again here for the labels.
        ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N

        // Popup entries set the row filter: the first clears it, the second keeps overdue
        // revisions, the rest keep revisions due within one week, two weeks, or one, two or three
        // months.
        jMenuItem1.setText(bundle.getString("All revisions")); // NOI18N
        jMenuItem1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        jMenuItem2.setText(bundle.getString("OutOfDateRevision")); // NOI18N
        jMenuItem2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem2);

        jMenuItem3.setText(bundle.getString("Valid1w")); // NOI18N
        jMenuItem3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem3);

        jMenuItem4.setText(bundle.getString("Valid2w")); // NOI18N
        jMenuItem4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem4);

        jMenuItem5.setText(bundle.getString("Valid1m")); // NOI18N
        jMenuItem5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem5ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem5);

        jMenuItem6.setText(bundle.getString("Valid2m")); // NOI18N
        jMenuItem6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem6ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem6);

        jMenuItem7.setText(bundle.getString("Valid3m")); // NOI18N
        jMenuItem7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItem7ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem7);

        // The dialog is disposed when closed and keeps the size computed by pack.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        // The title is set each time the dialog is shown, from the table name at that moment.
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        // Switching tabs refreshes the view being entered; see jTabbedPane1StateChanged.
        jTabbedPane1.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                jTabbedPane1StateChanged(evt);
            }
        });

        jPanel4.setLayout(new BorderLayout());
        jPanel4.add(jScrollPane1, BorderLayout.CENTER);
        // The filter field sits under the table; its text feeds the text row filter.
        jPanel4.add(jTextField2, BorderLayout.SOUTH);

        jToolBar1.setRollover(true);

        jButton2.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-open.png"))); // NOI18N
        jButton2.setText(bundle.getString("Import")); // NOI18N
        jButton2.setFocusable(false);
        jButton2.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton2.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton2);

        jButton10.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-save-as.png"))); // NOI18N
        jButton10.setText(bundle.getString("Export")); // NOI18N
        jButton10.setFocusable(false);
        jButton10.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton10.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton10.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton10ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton10);
        jToolBar1.add(jSeparator4);

        jButton15.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/edit-undo.png"))); // NOI18N
        jButton15.setText(bundle.getString("Undo")); // NOI18N
        jButton15.setFocusable(false);
        jButton15.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton15.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton15.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton15ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton15);

        jButton16.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/edit-redo.png"))); // NOI18N
        jButton16.setText(bundle.getString("Redo")); // NOI18N
        jButton16.setFocusable(false);
        jButton16.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton16.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton16.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton16ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton16);
        jToolBar1.add(jSeparator5);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/edit-copy.png"))); // NOI18N
        jButton1.setText(bundle.getString("Copy")); // NOI18N
        jButton1.setFocusable(false);
        jButton1.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton1);

        jButton17.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/edit-paste.png"))); // NOI18N
        jButton17.setText(bundle.getString("Paste")); // NOI18N
        jButton17.setFocusable(false);
        jButton17.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton17.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton17.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton17ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton17);
        jToolBar1.add(jSeparator2);

        jButton9.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/table_insert_col_after.gif"))); // NOI18N
        jButton9.setText(bundle.getString("NewColumn")); // NOI18N
        jButton9.setFocusable(false);
        jButton9.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton9.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton9.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton9ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton9);

        jButton3.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/table_delete_row.gif"))); // NOI18N
        jButton3.setText(bundle.getString("DeleteRow")); // NOI18N
        jButton3.setFocusable(false);
        jButton3.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton3.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton3);

        jButton13.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/table_delete_col.gif"))); // NOI18N
        jButton13.setText(bundle.getString("DeleteColumn")); // NOI18N
        jButton13.setFocusable(false);
        jButton13.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton13.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton13.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton13ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton13);
        jToolBar1.add(jSeparator3);

        jButton14.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/preferences-system.png"))); // NOI18N
        jButton14.setText(bundle.getString("Settings")); // NOI18N
        jButton14.setFocusable(false);
        jButton14.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton14.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton14.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton14ActionPerformed(evt);
            }
        });
        jToolBar1.add(jButton14);

        jPanel4.add(jToolBar1, BorderLayout.NORTH);

        // Tab titles are fixed strings, not read from the bundle.
        jTabbedPane1.addTab("Table", jPanel4);

        jPanel2.setLayout(new BorderLayout());

        // Built-in wheel scrolling is off so the listener can move the form by a fixed share of
        // its range.
        jScrollPane2.setWheelScrollingEnabled(false);
        jScrollPane2.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent evt) {
                jScrollPane2MouseWheelMoved(evt);
            }
        });
        jPanel2.add(jScrollPane2, BorderLayout.CENTER);

        jToolBar2.setRollover(true);

        jButton4.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/first.png"))); // NOI18N
        jButton4.setText(bundle.getString("First")); // NOI18N
        jButton4.setFocusable(false);
        jButton4.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton4.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jToolBar2.add(jButton4);

        jButton5.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/prev.png"))); // NOI18N
        jButton5.setText(bundle.getString("Previous")); // NOI18N
        jButton5.setFocusable(false);
        jButton5.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton5.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton5.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton5ActionPerformed(evt);
            }
        });
        jToolBar2.add(jButton5);

        // Record number field, counted from 1; Enter jumps to that view row.
        jTextField1.setText("1");
        jTextField1.setMaximumSize(new Dimension(50, 25));
        jTextField1.setPreferredSize(new Dimension(50, 25));
        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });
        jToolBar2.add(jTextField1);

        jButton6.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/next.png"))); // NOI18N
        jButton6.setText(bundle.getString("Next")); // NOI18N
        jButton6.setFocusable(false);
        jButton6.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton6.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton6.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton6ActionPerformed(evt);
            }
        });
        jToolBar2.add(jButton6);

        jButton7.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/last.png"))); // NOI18N
        jButton7.setText(bundle.getString("Last")); // NOI18N
        jButton7.setFocusable(false);
        jButton7.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton7.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton7.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton7ActionPerformed(evt);
            }
        });
        jToolBar2.add(jButton7);

        jButton8.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/document-print.png"))); // NOI18N
        jButton8.setText(bundle.getString("Print")); // NOI18N
        jButton8.setFocusable(false);
        jButton8.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton8.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton8.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton8ActionPerformed(evt);
            }
        });
        jToolBar2.add(jButton8);
        jToolBar2.add(jSeparator1);

        jButton11.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/zoomin.png"))); // NOI18N
        jButton11.setText(bundle.getString("ZoomIn")); // NOI18N
        jButton11.setFocusable(false);
        jButton11.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton11.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton11.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton11ActionPerformed(evt);
            }
        });
        jToolBar2.add(jButton11);

        jButton12.setIcon(new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/zoomout.png"))); // NOI18N
        jButton12.setText(bundle.getString("ZoomOut")); // NOI18N
        jButton12.setFocusable(false);
        jButton12.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton12.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton12.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton12ActionPerformed(evt);
            }
        });
        jToolBar2.add(jButton12);

        // Editable so any percentage can be typed; the handler reads only the leading digits.
        jComboBox1.setEditable(true);
        jComboBox1.setModel(new DefaultComboBoxModel<String>(new String[] { "40%", "50%", "75%", "100%", "200%", "300%", "300%", "400%" }));
        jComboBox1.setMaximumSize(new Dimension(80, 24));
        jComboBox1.setPreferredSize(new Dimension(80, 24));
        jComboBox1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jComboBox1ActionPerformed(evt);
            }
        });
        jToolBar2.add(jComboBox1);

        jPanel2.add(jToolBar2, BorderLayout.NORTH);

        jTabbedPane1.addTab("Form", jPanel2);

        getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

        pack();
    }//GEN-END:initComponents

    /**
     * The typed number counts from 1, so "3" selects view row 2. A number out of range leaves the
     * selection unchanged, but updateForm still runs and the field then shows the typed number
     * again. Text that is not a number only empties the field.
     */
    private void jTextField1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jTextField1ActionPerformed
        try{
            int selected=Integer.parseInt(jTextField1.getText())-1;
            if(selected>=0 && selected<jTable1.getRowCount()){
                jTable1.setRowSelectionInterval(selected, selected);
            }
            updateForm();
            jTextField1.setText(String.valueOf(selected+1));
            }catch(NumberFormatException ex){
            jTextField1.setText("");
        }
    }//GEN-LAST:event_jTextField1ActionPerformed

    private void formComponentShown(ComponentEvent evt) {//GEN-FIRST:event_formComponentShown
        // Title is a fixed prefix followed by the table name.
        setTitle("Databáze - "+table.getTableName());
    }//GEN-LAST:event_formComponentShown

    private void jTabbedPane1StateChanged(ChangeEvent evt) {//GEN-FIRST:event_jTabbedPane1StateChanged
        // Entering the Form tab shows the selected record; entering the Table tab fires a
        // structure change, whose tableChanged rebuilds all columns so column changes made
        // meanwhile show up.
        if (jTabbedPane1.getSelectedComponent() == jPanel2) {
            updateForm();
        }
        if (jTabbedPane1.getSelectedComponent() == jPanel4) {
            model.fireTableStructureChanged();
        }
    }//GEN-LAST:event_jTabbedPane1StateChanged

    /**
     * Shows the form for the selected view row, or for the first record when nothing is selected.
     * Nothing happens on an empty table.
     */
    private void updateForm(){
        // table.getRowCount counts records only, so the empty new row of the model does not keep
        // an otherwise empty table from returning.
        int row=jTable1.getSelectedRow();
        if(table.getRowCount()<=0){
            return;
        }
        if(row<0){
            row=recordRow(false);
        }
        // A row inside the view is converted to its model index; otherwise the number is used as
        // it stands. The field shows the view row plus one. A record with no form name keeps the
        // page shown before, and a name that cannot be resolved shows the no-page instance.
        table.setActualRow(row<jTable1.getRowCount() ? jTable1.convertRowIndexToModel(row) : row);
        jTextField1.setText(String.valueOf(row+1));
        String formName=table.getActualForm();
        if(formName!=null){
            PageObject page=DatabaseDataSource.getForm(formName, databaseSource);
            if(page==null){
                page=PageObject.getNoPageInstance();
            }
            panel.setPage(page);
        }
        jScrollPane2.repaint();
    }

    /**
     * The view row of the first or the last record: the empty new row is skipped wherever the sort
     * puts it.
     */
    private int recordRow(boolean last){
        // The empty new row has model index table.getRowCount(). With 5 records and the new row
        // sorted to view row 0, the first record is view row 1, and a last-record search that
        // meets the new row at the bottom steps up one.
        int row=last ? jTable1.getRowCount()-1 : 0;
        if(row==jTable1.convertRowIndexToView(table.getRowCount())){
            row+=last ? -1 : 1;
        }
        return row;
    }

    /**
     * Out-of-range rows are ignored, so Previous on the first row and Next on the last do nothing.
     * The row is selected before updateForm, which reads the selection.
     */
    private void showForm(int selected){
        if(selected<jTable1.getRowCount() && selected >=0){
            jTable1.setRowSelectionInterval(selected, selected);
            updateForm();
        }
    }

    /**
     * Blocks until the dialog closes, since it was built modal.
     */
    void showWindow() {
        setVisible(true);
    }

    /**
     * Last record, skipping the empty new row.
     */
    private void jButton7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton7ActionPerformed
        showForm(recordRow(true));
    }//GEN-LAST:event_jButton7ActionPerformed

    private void jButton6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton6ActionPerformed
        // With no selection the start is view row 0, so Next then shows view row 1.
        int row=jTable1.getSelectedRow();
        if(row<0){
            row=0;
        }
        showForm(row+1);
    }//GEN-LAST:event_jButton6ActionPerformed

    private void jButton5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton5ActionPerformed
        // With no selection this asks for row -2, which showForm ignores.
        showForm(jTable1.getSelectedRow()-1);
    }//GEN-LAST:event_jButton5ActionPerformed

    private void jButton4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed
        showForm(recordRow(false));
    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        // Selected view rows are converted to model indices before deleting. The undo history is
        // then cleared, so undo cannot reach back past a deletion.
        int[] selected = jTable1.getSelectedRows();
        RowSorter lsorter = jTable1.getRowSorter();
        for (int i = 0; i < selected.length; i++) {
            selected[i] = lsorter.convertRowIndexToModel(selected[i]);
        }
        table.deleteRows(selected);
        model.fireTableDataChanged();
        model.clearUndoList();
    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed


        // Holding Ctrl and Shift while clicking Import fills the table with 10000 generated
        // appliances instead of opening a file.
        int mod=evt.getModifiers();
        if((mod&ActionEvent.CTRL_MASK)==ActionEvent.CTRL_MASK && (mod&ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK){
            // Generate 10000 test appliances
            String names[] = new String[]{"Lamp", "TV set", "Radio receiver", "", "Osciloscope", "Vacuum cleaner", "", "Oven", "Notebook"};
            String location[] = new String[]{"Kitchen", "Living room", "Room 742", "Room 743", "31258", "Workshop 1", "Workshop 2", "Workshop 3", "Workshop 4", "Workshop 12345"};
            // Last-revision dates go back one month per entry from now, 50 of them; next-revision
            // dates go forward one month per entry, 48 of them.
            Date lastRevision[] = new Date[50];
            Calendar cnow = Calendar.getInstance();
            for(int i=0; i<50; i++){
                lastRevision[i]=cnow.getTime();
                cnow.add(Calendar.MONTH, -1);
            }
            Date nextRevision[] = new Date[48];
            cnow = Calendar.getInstance();
            for(int i=0; i<48; i++){
                nextRevision[i]=cnow.getTime();
                cnow.add(Calendar.MONTH, 1);
            }
            Date now=new Date();
            int ncnt=names.length;
            int ucnt=location.length;
            // Each generated row picks values by its index modulo the array sizes: row 57 gets
            // names[3], location[7], a last revision 7 months back and a next revision 9 months
            // ahead. The identification is the row index as text.
            for(int i=0; i<10000; i++){
                table.newRow();
                table.setValue(DatabaseTable.IDENTIFICATION, String.valueOf(i));
                table.setValue(DatabaseTable.DESCRIPTION, names[i%ncnt]);
                table.setValue(DatabaseTable.LOCATION, location[i%ucnt]);
                table.setValue(DatabaseTable.LAST_REVISION, lastRevision[i%50]);
                table.setValue(DatabaseTable.CREATED, now);
                table.setValue(DatabaseTable.NEXT_REVISION, nextRevision[i%48]);
                table.setValue(DatabaseTable.USER, databaseSource.getActualUser());
            }
            model.fireTableDataChanged();

            return;
        }

        // A normal import reads a text file, offered through a txt filter, with DatabaseImportText
        // into the table.
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filter = new FileNameExtensionFilter(
                resource.getString("ImportFiles"), "txt");
        chooser.setFileFilter(filter);
        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try (Reader reader=new FileReader(chooser.getSelectedFile())) {
                DatabaseImport imp=new DatabaseImportText(reader);
                imp.read(table, new DatabaseImportEvent() {
                    // Once Cancel is chosen, every later conflicting identification is refused
                    // without asking; No refuses only the current one, Yes allows overwriting it.
                    private boolean canceled=false;
                    @Override
                    public boolean canOverwrite(String id) {
                        if(canceled){
                            return false;
                        }
                        String message=resource.getString("Appliance")+" "+id+" "+resource.getString("ImportOverwriteConfirm");
                        int ret=JOptionPane.showConfirmDialog(rootPane, message, resource.getString("Message"), JOptionPane.YES_NO_CANCEL_OPTION);
                        if(ret==JOptionPane.CANCEL_OPTION){
                            canceled=true;
                            return false;
                        }
                        return (ret==JOptionPane.YES_OPTION);
                    }
                    @Override
                    public void createNewColumn(String columnName) {
                        // A column named in the file but absent from the table is created through
                        // AddNewColumn, with the dialog as parent.
                        AddNewColumn ac = new AddNewColumn(columnName, table,thisDialog,true);
                        ac.newColumn();
                    }
                });
                // The reader is closed on every way out. On an IOException the error message is
                // shown.
                model.fireTableDataChanged();
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, resource.getString("ImportError"));
            }
        }
    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton9ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton9ActionPerformed
        // After the column dialog, the structure change rebuilds all view columns from the table.
        AddNewColumn ac = new AddNewColumn(table,this, true);
        ac.newColumn();
        model.fireTableStructureChanged();
        jTable1.repaint();
    }//GEN-LAST:event_jButton9ActionPerformed

    private void showScale(){
        // Percent format with at most one fraction digit: scale 1.41 shows as 141% and 1/1.41 as
        // 70.9%, with the locale's decimal separator.
        NumberFormat format = NumberFormat.getPercentInstance();
        format.setMaximumFractionDigits(1);
        jComboBox1.getEditor().setItem(format.format(panel.getScale()));
        repaint();
    }

    private void jButton11ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton11ActionPerformed
        // Each step multiplies or divides by 1.41, so two steps come close to doubling or halving:
        // 1 becomes 1.41, then 1.9881.
        float scale=panel.getScale()*1.41f;
        panel.setScale(scale);
        showScale();
    }//GEN-LAST:event_jButton11ActionPerformed

    private void jButton12ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton12ActionPerformed
        float scale=panel.getScale()/1.41f;
        panel.setScale(scale);
        showScale();
    }//GEN-LAST:event_jButton12ActionPerformed

    private void jComboBox1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jComboBox1ActionPerformed
        // Only the leading digits count: "141%" gives scale 1.41, "70.9%" gives 0.7, and empty
        // text or text starting with anything but a digit changes nothing. The new scale is
        // written back through showScale in the standard format.
        String str=(String)jComboBox1.getEditor().getItem();
        str=str.trim();
        int cnt=0;
        while(cnt<str.length()){
            if(!Character.isDigit(str.charAt(cnt))){
                if(cnt==0){
                    return;
                }
                break;
            }
            cnt++;
        }
        if(cnt==0){
            return;
        }
        float scale=Float.parseFloat(str.substring(0,cnt))/100f;
        panel.setScale(scale);
        showScale();
    }//GEN-LAST:event_jComboBox1ActionPerformed

    private void jButton8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton8ActionPerformed
        // The printer comes from the settings; with none selected a message is shown instead, and
        // a PrinterException becomes an error message.
        try {
            PrintDialog print = new PrintDialog(this);
            PrintService service = Settings.settings.getPrinterService();
            if(service!=null){
                print.print(panel, service);
            }else{
                JOptionPane.showMessageDialog(this, resource.getString("PrinterNotSelectedError"));
            }
        } catch (PrinterException ex) {
            JOptionPane.showMessageDialog(this, resource.getString("PrinterError"));
        }
    }//GEN-LAST:event_jButton8ActionPerformed

    private void jScrollPane2MouseWheelMoved(MouseWheelEvent evt) {//GEN-FIRST:event_jScrollPane2MouseWheelMoved
        // Each wheel notch moves a twentieth of the scroll bar range: with a range of 0 to 2000
        // that is 100 per notch, and a negative rotation scrolls up. setValue keeps the position
        // inside the bar's bounds.
        JScrollBar bar = jScrollPane2.getVerticalScrollBar();
        int pos = bar.getValue();
        int inc = (bar.getMaximum() - bar.getMinimum()) / 20;
        pos += evt.getWheelRotation() * inc;
        bar.setValue(pos);
    }//GEN-LAST:event_jScrollPane2MouseWheelMoved

    private void jButton10ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton10ActionPerformed
        // Export offers a text filter, selected first, and an Excel filter.
        JFileChooser chooser = new JFileChooser();
        FileNameExtensionFilter filterTxt = new FileNameExtensionFilter(
                resource.getString("ExportFilesTxt"), "txt");
        FileNameExtensionFilter filterXls = new FileNameExtensionFilter(
                resource.getString("ExportFilesXls"), "xls");
        chooser.setFileFilter(filterTxt);
        chooser.addChoosableFileFilter(filterXls);
        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            try {
                // The exporter depends on which filter object is active when the dialog closes;
                // anything other than the Excel filter writes text. The chosen file is used as
                // named, with no extension added.
                FileFilter usedFilter=chooser.getFileFilter();
                File selFile=chooser.getSelectedFile();
                DatabaseExport export;
                if(usedFilter==filterXls){
                    export=new DatabaseExportExcel(selFile);
                }else{
                    export=new DatabaseExportText(selFile);
                }
                ArrayList<Integer> exportedItems=new ArrayList<>();
                // Only rows passing the current filter are exported, in the current sort order,
                // given as model indices; the empty new row is left out wherever the sort puts it.
                for(int i=0; i<jTable1.getRowSorter().getViewRowCount(); i++){
                    if(jTable1.convertRowIndexToModel(i)<table.getRowCount()){
                        exportedItems.add(jTable1.convertRowIndexToModel(i));
                    }
                }
                export.write(table, exportedItems);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, resource.getString("ExportError"));
            }
        }
    }//GEN-LAST:event_jButton10ActionPerformed

    private void jButton13ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton13ActionPerformed
        // Asks first, then converts the selected view column to a model index; with no column
        // selected the conversion yields -1 and nothing is deleted. As with rows, undo history is
        // cleared after deletion.
        if (JOptionPane.showConfirmDialog(this, resource.getString("ConfirmDeleteColumn"), resource.getString("Confirm"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            int col = jTable1.convertColumnIndexToModel(jTable1.getSelectedColumn());
            if (col != -1) {
                table.deleteColumn(col);
                model.fireTableStructureChanged();
                model.clearUndoList();
            }
        }
    }//GEN-LAST:event_jButton13ActionPerformed

    private void jButton14ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton14ActionPerformed
        // After the column settings dialog, a structure change rebuilds the view columns so the
        // changed settings show.
        DatabaseColumnSettings settings = new DatabaseColumnSettings(this, table);
        settings.setupColumns();
        ((DatabaseTableModel)jTable1.getModel()).fireTableStructureChanged();
        jTable1.repaint();
    }//GEN-LAST:event_jButton14ActionPerformed

    private void jButton15ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton15ActionPerformed
        // Undo and redo are kept and applied by the model.
        model.undo();
    }//GEN-LAST:event_jButton15ActionPerformed

    private void jButton16ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton16ActionPerformed
        model.redo();
    }//GEN-LAST:event_jButton16ActionPerformed

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Clipboard text is the marker line ReviSoftDBTable, a header line with every column name
        // of the table, then one line per selected row in view order. Every field, including the
        // last, ends with a tab, and a null value leaves the field empty: columns A and B with one
        // row holding x and null give "ReviSoftDBTable\nA\tB\t\nx\t\t\n".
        StringBuilder builder = new StringBuilder();
        int cnt = table.getColumnCount();
        builder.append("ReviSoftDBTable\n");
        for (int i = 0; i < cnt; i++) {
            String id = table.getColumnName(i);
            builder.append(id);
            builder.append('\t');
        }
        builder.append('\n');
        RowSorter lsorter = jTable1.getRowSorter();
        AbstractTableModel lmodel=(AbstractTableModel)jTable1.getModel();
        // Each selected view row is read by its model index, and its columns in model order, not
        // in the order shown on screen.
        for (int i : jTable1.getSelectedRows()) {
            int idx=lsorter.convertRowIndexToModel(i);
            for (int j = 0; j<lmodel.getColumnCount(); j++) {
                Object obj = table.getValueAt(idx, j);
                if (obj != null) {
                    if(obj instanceof ApplianceType){
                        // Appliance types are written as a decimal integer, dates in the short
                        // locale format and floats in full, as paste (castTo) reads them.
                        obj=Integer.toString(ApplianceType.toInteger((ApplianceType)obj));
                    }
                    if (obj instanceof Date) {
                        obj= DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format((Date)obj);
                    }
                    if(obj instanceof Float){
                        obj=Float.toString((Float)obj);
                    }
                    if(obj instanceof Double){
                        obj=NumberFormat.getInstance().format((Double)obj);
                    }
                    builder.append(obj.toString());
                }
                builder.append('\t');
            }
            builder.append('\n');
        }
        // The StringSelection is passed as both contents and owner.
        Clipboard cb=Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(builder.toString());
        cb.setContents(selection, selection);
    }//GEN-LAST:event_jButton1ActionPerformed

    /** Split line by tabulator to string array.
     */
    private String[] splitLine(String str){
        // Fields split on tab only; tabs in a row give empty strings, and no quoting is handled.
        // "a\t\tb" yields a, empty and b; "a\tb\t" yields a and b with no empty last field; an
        // empty string yields no fields.
        ArrayList<String> list=new ArrayList<String>();
        int bgn=0;
        for(int i=0; i<str.length(); i++){
            if(str.charAt(i)=='\t'){
                list.add(str.substring(bgn,i));
                bgn=i+1;
            }
        }
        // The last field need not end with a tab, as in text from a spreadsheet.
        if(bgn<str.length()){
            list.add(str.substring(bgn));
        }
        String ret[]=new String[list.size()];
        for(int i=0; i<list.size(); i++){
            ret[i]=list.get(i);
        }
        return ret;
    }

    private void jButton17ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton17ActionPerformed
        // Only string content is pasted; any other clipboard content does nothing.
        Clipboard cb=Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = cb.getContents(null);
        boolean hasTransferableText =
                (contents != null) &&
                contents.isDataFlavorSupported(DataFlavor.stringFlavor);
        if ( hasTransferableText ) {
            try {
                String result = (String)contents.getTransferData(DataFlavor.stringFlavor);
                // Text without the marker, as from a spreadsheet, gets the marker and a header of
                // column identifiers in the current view order, so its fields must follow the
                // order the columns are shown in.
                if(!result.startsWith("ReviSoftDBTable")){
                    StringBuilder builder=new StringBuilder("ReviSoftDBTable\n");
                    int cnt=jTable1.getColumnCount();
                    for(int i=0; i<cnt; i++){
                        builder.append(((DatabaseTableModel)jTable1.getModel()).getColumnIdentifier(jTable1.convertColumnIndexToModel(i)));
                        builder.append('\t');
                    }
                    builder.append('\n');
                    builder.append(result);
                    result=builder.toString();
                }
                // rows[0] is the marker, rows[1] names each field's column and data starts at
                // rows[2]. The identification field's position comes from the header; without one,
                // no duplicate check is made.
                String rows[]=result.split("\n");
                String ids[]=splitLine(rows[1]);
                int idCol=-1;
                id:for(int i=0; i<ids.length; i++){
                    String str=ids[i];
                    if(DatabaseTable.IDENTIFICATION.equals(str)){
                        idCol=i;
                        break id;
                    }
                }
                // Each data line becomes a new record. If its identification equals that of an
                // existing record, the cell is set to null so the pasted record gets no
                // identification instead of a duplicate; the scan moves the table's actual row
                // through all records.
                for(int i=2; i<rows.length; i++){
                    String cells[]=splitLine(rows[i]);
                    if(idCol!=-1 && idCol<cells.length){
                        int cnt=table.getRowCount();
                        for(int j=0; j<cnt; j++){
                            table.setActualRow(j);
                            String id=cells[idCol];
                            if(id!=null && id.equals(table.getActualIdentification())){
                                cells[idCol]=null;
                            }
                        }
                    }
                    table.newRow();
                    for(int j=0; j<cells.length; j++){
                        String cell=cells[j];
                        Object obj=null;
                        // Created is always the time of pasting and User the current user from
                        // settings, whatever the text holds. Other fields are converted by the
                        // target column's class through castTo, and a header name with no matching
                        // column passes null to setValue.
                        if(DatabaseTable.CREATED.equals(ids[j])){
                            obj=new Date();
                        }else if(DatabaseTable.USER.equals(ids[j])){
                            obj=Settings.settings.getActualUser();
                        }else{
                            int idx=table.findColumn(ids[j]);
                            if(idx!=-1){
                                obj=DatabaseDataSource.castTo(table.getColumnClass(idx), cell);
                            }
                        }
                        table.setValue(ids[j], obj);
                    }
                }
            } catch (UnsupportedFlavorException ex) {
            } catch (IOException ex) {
            }
            // A failed clipboard read ends the paste without a message; the structure change and
            // repaint run in either case.
            model.fireTableStructureChanged();
            jTable1.repaint();
        }

    }//GEN-LAST:event_jButton17ActionPerformed

    private void jMenuItem2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem2ActionPerformed
        // Keeps records whose next revision is before this moment. If the table has no
        // next-revision column, the current filter stays.
        Calendar cal = Calendar.getInstance();
        int col=model.getTable().findColumn(DatabaseTable.NEXT_REVISION);
        if(col==-1){
            return;
        }
        sorter.setRowFilter(new DateRowFilter<javax.swing.table.TableModel, Object>(cal.getTime(), col));
    }//GEN-LAST:event_jMenuItem2ActionPerformed

    private void jMenuItem1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        // Removes any filter, the text filter included; the filter field keeps its text until it
        // is edited again.
        sorter.setRowFilter(null);
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    private void jMenuItem3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem3ActionPerformed
        // Cut-off is now plus 7 days, so the view keeps records due within a week, overdue ones
        // included.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 7);
        int col=model.getTable().findColumn(DatabaseTable.NEXT_REVISION);
        if(col==-1){
            return;
        }
        sorter.setRowFilter(new DateRowFilter<javax.swing.table.TableModel, Object>(cal.getTime(), col));
    }//GEN-LAST:event_jMenuItem3ActionPerformed

    private void jMenuItem4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem4ActionPerformed
        // Cut-off is now plus 14 days.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 14);
        int col=model.getTable().findColumn(DatabaseTable.NEXT_REVISION);
        if(col==-1){
            return;
        }
        sorter.setRowFilter(new DateRowFilter<javax.swing.table.TableModel, Object>(cal.getTime(), col));
    }//GEN-LAST:event_jMenuItem4ActionPerformed

    private void jMenuItem5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem5ActionPerformed
        // Cut-off one month ahead; the next two items use two and three months in the same way.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);
        int col=model.getTable().findColumn(DatabaseTable.NEXT_REVISION);
        if(col==-1){
            return;
        }
        sorter.setRowFilter(new DateRowFilter<javax.swing.table.TableModel, Object>(cal.getTime(), col));
    }//GEN-LAST:event_jMenuItem5ActionPerformed

    private void jMenuItem6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem6ActionPerformed
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 2);
        int col=model.getTable().findColumn(DatabaseTable.NEXT_REVISION);
        if(col==-1){
            return;
        }
        sorter.setRowFilter(new DateRowFilter<javax.swing.table.TableModel, Object>(cal.getTime(), col));
    }//GEN-LAST:event_jMenuItem6ActionPerformed

    private void jMenuItem7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem7ActionPerformed
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 3);
        int col=model.getTable().findColumn(DatabaseTable.NEXT_REVISION);
        if(col==-1){
            return;
        }
        sorter.setRowFilter(new DateRowFilter<javax.swing.table.TableModel, Object>(cal.getTime(), col));
    }//GEN-LAST:event_jMenuItem7ActionPerformed

    /**
    Row filter for date.
     */
    private class DateRowFilter<M, I> extends RowFilter<M, I> {
        /**
         * Holds the cut-off; column is the table's index of the next-revision column, used as the
         * entry's model column.
         */
        Calendar calendar=Calendar.getInstance();
        int column;
        /** Date will filtered before date in the specified column field.
         */
        public DateRowFilter(Date date, int dateColumn) {
            calendar.setTime(date);
            column=dateColumn;
        }

        @Override
        public boolean include(Entry<? extends M, ? extends I> entry) {
            // A record passes only when its value is a Date strictly before the cut-off; empty
            // cells and other types fail, so records with no next revision never show under these
            // filters.
            if(entry.getValue(column)==null){
                return false;
            }
            if(entry.getValue(column) instanceof Date){
                Calendar cal=Calendar.getInstance();
                cal.setTime((Date)entry.getValue(column));
                return cal.before(calendar);
            }
            return false;
        }

    }

    /**
    Row filter for text.
     */
    private class TextRowFilter<M, I> extends RowFilter<M, I> {
        /**
         * Text to search for, stored as given.
         */
        String str;
        private TextRowFilter(String text) {
            str=text;
        }

        @Override
        public boolean include(Entry<? extends M, ? extends I> entry) {
            // A row passes when any column's string value contains the text, as a case-sensitive
            // plain substring; an empty text matches every row that has a column.
            for(int i=entry.getValueCount()-1; i>=0; i--){
                if(entry.getStringValue(i).contains(str)){
                    return true;
                }
            }
            return false;
        }
    }

    /** Creates new filter.
     */
    private void newFilter() {
        // Each call replaces the sorter's filter, including a date filter set from the popup.
        RowFilter<javax.swing.table.TableModel, java.lang.Object> rf = new TextRowFilter<javax.swing.table.TableModel, java.lang.Object>(jTextField2.getText());
        sorter.setRowFilter(rf);
    }



    /** Special for display float numbers.
     */
    private class FloatRenderer extends DefaultTableCellRenderer{

        public FloatRenderer() {
        }

        /**
         * Reused for every cell and cleared before formatting, so no text from an earlier cell
         * remains.
         */
        private StringBuffer buffer=new StringBuffer();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // super sets colors and borders, then the text is replaced: a Float is formatted by
            // InstrumentFormat for that column's identifier, and any other value shows empty.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            String str="";
            if(value instanceof Float){
                float number=(Float)value;
                buffer.delete(0, buffer.length());
                int col=table.convertColumnIndexToModel(column);
                InstrumentFormat.getInstance().format(number, buffer, model.getColumnIdentifier(col));
                str=buffer.toString();
            }
            setText(str);
            return this;
        }



    }

    /** Special editor for integer.
     */
    private static class IntegerEditor extends DefaultCellEditor {

        public IntegerEditor() {
            // The integer format yields Long values; editing starts on a double-click.
            super(new JFormattedTextField(NumberFormat.getIntegerInstance()));
            setClickCountToStart(2);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JFormattedTextField ftf=(JFormattedTextField)getComponent();
            ftf.setValue(value);
            return ftf;
        }

        @Override
        public Object getCellEditorValue() {
            JFormattedTextField editor=(JFormattedTextField)getComponent();
            Object obj=editor.getValue();
            // Converted to Integer to match the column class; a Long beyond the int range keeps
            // only its low 32 bits. Any other value, null included, passes through.
            if(obj instanceof Long){
                return ((Long)obj).intValue();
            }
            return obj;
        }

    }

    /** Special editor for date.
     */
    private static class DateEditor extends DefaultCellEditor {

        private DateFormat format;

        public DateEditor() {
            super(new JTextField());
            // Short date style, so the time of day is dropped when a date is edited.
            format=DateFormat.getDateInstance(DateFormat.SHORT);
            setClickCountToStart(2);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JTextField tf = (JTextField) getComponent();
            // A cell without a date starts from today's date.
            if (value instanceof Date) {
                tf.setText(format.format(value));
            } else {
                tf.setText(format.format(new Date()));
            }
            return tf;
        }

        @Override
        public Object getCellEditorValue() {
            JTextField tf = (JTextField) getComponent();
            try {
                // Text that cannot be parsed gives null, which clears the cell.
                return format.parse(tf.getText());
            } catch (ParseException ex) {
                return null;
            }
        }
    }

    /** Renderer special for date column.
     */
    private static class DateRenderer extends DefaultTableCellRenderer {

        DateFormat formatter;

        public DateRenderer() {
        }

        @Override
        public void setValue(Object value) {
            // Created on first use, in the default date style, not the short style the editor
            // uses.
            if (formatter == null) {
                formatter = DateFormat.getDateInstance();
            }
            // Strings are shown as they are; a value that is neither string nor date shows empty.
            if (value instanceof String) {
                setText((String) value);
                return;
            }
            if (value instanceof Date) {
                setText(formatter.format(value));
                return;
            }
            setText("");
        }
    }

    /** Renderer special for ApplianceType column.
     */
    private static class ApplianceTypeRenderer extends DefaultTableCellRenderer {

        public ApplianceTypeRenderer() {
        }

        @Override
        public void setValue(Object value) {
            // Only ApplianceType values get text, from getApplianceTypeString; any other value
            // shows none.
            if(value==null){
                setText(null);
                return;
            }
            if(value instanceof ApplianceType){
                setText(ApplianceType.getApplianceTypeString((ApplianceType)value));
            }else{
                setText(null);
            }
        }
    }

    /** Edit appliance type.
     */
    private static class ApplianceTypeEditor extends AbstractCellEditor  implements TableCellEditor, ActionListener{

        /**
         * The cell editor is a borderless button; clicking it opens the type dialog.
         */
        ApplianceTypeDialog dialog=new ApplianceTypeDialog(null);
        JButton button=new JButton();
        protected static final String EDIT = "edit";
        Object value;

        public ApplianceTypeEditor() {
            button.setActionCommand(EDIT);
            button.addActionListener(this);
            button.setBorderPainted(false);
        }

        @Override
        public boolean isCellEditable(EventObject anEvent) {
            // Mouse editing starts on a double-click; other events, such as keys, start it at
            // once.
            if(anEvent instanceof MouseEvent){
                return  ((MouseEvent)anEvent).getClickCount()>=2;
            }
            return true;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The current value is kept until the dialog returns.
            this.value=value;
            return button;
        }

        @Override
        public Object getCellEditorValue() {
            return value;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if(EDIT.equals(e.getActionCommand())){
                // A null result from the dialog keeps the old type. Editing stops either way, so
                // DatabaseJTable.editingStopped sees the type column and recomputes revision date
                // and form.
                ApplianceType type=dialog.editType((ApplianceType)value);
                if(type!=null){
                    value=type;
                }
                fireEditingStopped();
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton10;
    private JButton jButton11;
    private JButton jButton12;
    private JButton jButton13;
    private JButton jButton14;
    private JButton jButton15;
    private JButton jButton16;
    private JButton jButton17;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JButton jButton9;
    private JComboBox<String> jComboBox1;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JMenuItem jMenuItem6;
    private JMenuItem jMenuItem7;
    private JPanel jPanel2;
    private JPanel jPanel4;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JToolBar.Separator jSeparator1;
    private JToolBar.Separator jSeparator2;
    private JToolBar.Separator jSeparator3;
    private JToolBar.Separator jSeparator4;
    private JToolBar.Separator jSeparator5;
    private JTabbedPane jTabbedPane1;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JToolBar jToolBar1;
    private JToolBar jToolBar2;
    // End of variables declaration//GEN-END:variables
}
