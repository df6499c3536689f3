/*
 * Runs a modal progress dialog while a background SwingWorker moves data between a measuring
 * instrument and the application's database. Each public entry method sizes the window, stores a
 * listener, starts a TransferWorker and then shows the dialog, which blocks the caller until the
 * worker's done() hides it. The worker prepares the appliance list first when writing the
 * database, opens the instrument transfer, and pulls packets until the instrument reports
 * completion or the user cancels. For a database read it then merges the measurements into the
 * appliance tables. The listener hears true after a transfer whose result is true and false when
 * the worker fails or is interrupted; a cancelled transfer does not call it.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentAbstract;
import cz.solretro.revision.instrument.InstrumentDataAccess;
import cz.solretro.revision.instrument.InstrumentDatabaseAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class TransferDialog extends javax.swing.JDialog {
    
    /**
     * Worker for the transfer now running; the Cancel button cancels it, so each entry method sets
     * it before the dialog appears.
     */
    private transient TransferWorker worker;
    /**
     * Listener for the current transfer; done() clears it after notifying, so a listener hears at
     * most one result.
     */
    private transient TransferListener tdone;
    /**
     * Refers to this dialog itself; the worker and the data-access callbacks use it as the parent
     * for message and customer dialogs and to hide the window.
     */
    private JDialog dialog;
    
    /**
     * Told the outcome once a transfer ends; imported is true only when the worker finished and
     * returned true.
     */
    public interface TransferListener {
        void transferFinished(boolean imported);
    }
    
    /**
     * Action WRITE_DATABASE exports the appliance list to the instrument, action READ_DATA imports
     * measurements from it into the database source, if any; any other value only runs the packet
     * loop.
     */
    private class TransferWorker extends SwingWorker {

        /**
         * Null for bare-instrument transfers, in which case only the packet loop runs;
         * exportDatabase and importData need it non-null.
         */
        private DatabaseDataSource databaseSource;
        /**
         * Device the packet loop talks to; exportDatabase and importData reach the instrument
         * through the data source rather than through this field.
         */
        private InstrumentAbstract instrument;
        private int action;

        /**
         * Takes the source's own instrument, so the packet loop and the export or import work on
         * the same device.
         */
        public TransferWorker(DatabaseDataSource databaseSource, int action) {
            this(databaseSource, databaseSource.getInstrument(), action);
        }

        /**
         * With a null databaseSource only the instrument's memory is transferred.
         */
        public TransferWorker(DatabaseDataSource databaseSource, InstrumentAbstract instrument, int action) {
            this.databaseSource = databaseSource;
            this.instrument = instrument;
            this.action = action;
        }
        
        /**
         * Copies every appliance identification into a list up front, then gives the instrument a
         * read view: count and identification come from that list, while description, location and
         * last revision move the shared table cursor to the requested row and read from it.
         * Because those getters reposition the table cursor, code that relies on the table's
         * current row can see it changed while the instrument reads.
         */
        public void exportDatabase() {
            final List<String> idList = new ArrayList<String>();
            final DatabaseTable table = databaseSource.getApplianceTable();
            int cnt = table.getRowCount();
            for (int i = 0; i<cnt; i++) {
                table.setActualRow(i);
                idList.add(table.getActualIdentification());
            }
            
            databaseSource.getInstrument().setDatabase(new InstrumentDatabaseAccess() {

                public int getCount() {
                    return idList.size();
                }
                
                public String getIdentification(int index) {
                    return idList.get(index);
                }

                public String getDescription(int index) {
                    table.setActualRow(index);
                    return table.getActualDescription();
                }
                
                public String getLocation(int index) {
                    table.setActualRow(index);
                    return table.getActualLocation();
                }
                
                public Date getLastRevision(int index) {
                    table.setActualRow(index);
                    return table.getActualLastRevision();
                }
                
                public String getDatabaseIdentification() {
                   return table.getTableName();
                }
            });
            
        }
        /**
         * Column names used to address identification, user and last-revision cells by name in the
         * appliance tables.
         */
        private static final String USER = "USER";
        private static final String IDENTIFICATION = "IDENTIFICATION";
        private static final String LAST_REVISION = "LAST_REVISION";

        /**
         * Reads measurements from the instrument into a scratch table, then merges them. Each
         * transferred identification that matches an existing appliance row updates that row; any
         * other becomes a row in the source's new-appliances table. The appliances that received
         * nothing are split into expired and not-yet-expired sets stored on the source. Protocol
         * numbers continue after the highest number already in the appliance table. Returns false
         * only when the instrument's getData reports failure; errors during the merge are printed
         * and still yield true.
         */
        public boolean importData() {
            final Map<String, Integer> unassignedAppliances = new HashMap<String, Integer>();
            unassignedAppliances.clear();
            // The new-appliances table is reset and given the appliance columns, so each import
            // starts from an empty list of unknown appliances.
            DatabaseTableMemory newAppliancesTable = databaseSource.getNewAppliancesDatabase();
            newAppliancesTable.clear();
            databaseSource.createApplianceColumns(newAppliancesTable);
            final List<String> colNames = new ArrayList<String>();
            // Scratch table holding one row per transferred appliance, with a column added for
            // each measurement type the instrument sends.
            final DatabaseTableMemory transferredAppliances = new DatabaseTableMemory();
            databaseSource.createApplianceColumns(transferredAppliances);
            // Maps an identification to its row in the scratch table so that repeated data for the
            // same appliance merges into one row.
            final Map<String, Integer> identifiers = new HashMap<String, Integer>();
            boolean result = databaseSource.getInstrument().getData(new InstrumentDataAccess() {
                // Pending identification and date from the instrument; the next setDataItem
                // applies and clears them, so they attach to the row that receives the following
                // measurement.
                private String revisionId;
                private Date revisionDate;

                // Lets the user confirm or change the customer id, and returning false tells the
                // instrument to stop. If the appliance list for the id cannot be opened, a new
                // list and a new customer are created and the user is told.
                public boolean setIdentification(String id) {
                    id = CustomerIdDialog.showDialog(dialog, databaseSource, id);
                    if (id != null) {
                        try {
                            databaseSource.openAppliances(id);
                        } catch (IOException ex) {
                            databaseSource.createAppliances(id);
                            databaseSource.newCustomer(id);
                            JOptionPane.showMessageDialog(dialog, ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString("OpenApplianceError")); // NOI18N
                        }
                        return true;
                    } else
                        return false;
                }

                public void setNumber(String number) {
                    this.revisionId = number;
                }

                public void setLastRevision(Date date) {
                    this.revisionDate = date;
                }

                // Stores one measurement. The first item after setNumber selects or creates that
                // appliance's row; later items arriving without a new number land in the row that
                // is still current.
                public void setDataItem(String type, float value) {
                    if (revisionId != null) {
                        Integer row = identifiers.get(revisionId);
                        if (row != null) {
                            transferredAppliances.setActualRow(row);
                        } else {
                            identifiers.put(revisionId, transferredAppliances.getRowCount());
                            transferredAppliances.newRow();
                            transferredAppliances.setValue(IDENTIFICATION, revisionId);
                            transferredAppliances.setValue(USER, Settings.settings.getActualUser());
                        }
                        revisionId = null;
                    }
                    if (revisionDate != null) {
                        transferredAppliances.setValue(LAST_REVISION, revisionDate);
                        revisionDate = null;
                    }
                    // An unknown measurement type gets a Float column and is remembered in
                    // colNames, so the merge can create the same column in the destination tables.
                    int col = transferredAppliances.findColumn(type);
                    if (col == -1) {
                        transferredAppliances.newColumn(type, type, Float.class, null, DatabaseTable.DEFAULT_COLUMN_WIDTH);
                        colNames.add(type);
                    }
                    // Only worse or empty values will be replaced
                    Object obj = transferredAppliances.getValue(type);
                    // With a stored value and a known limit, the new value is written only if
                    // limit.isWorse(value, oldvalue) is true. Without a limit the newest value is
                    // written, and a stored value that is not a Float is simply overwritten.
                    if (obj != null) {
                        try {
                            final float oldvalue = (Float) obj;
                            final SettingsLimit.Limit limit = Settings.settings.getMeasurementLimit(type);
                            if (limit != null && ! limit.isWorse(value, oldvalue)) {
                                return;
                            }
                        } catch (ClassCastException ex) {
                        }
                    }
                    transferredAppliances.setValue(type, value);
                }
            });
            // A failed instrument read leaves the appliance table untouched, although the
            // new-appliances table has already been cleared.
            if (!result) return false;
            try {
                DatabaseTable appliancesDatabase = databaseSource.getApplianceTable();
                int cnt = appliancesDatabase.getRowCount();
                int protocolNumber = 1;
                // Finds the next free protocol number and indexes every appliance row by
                // identification; e.g. existing numbers 3 and 7 make numbering start at 8, and
                // with none present it starts at 1. When an identification repeats, only its last
                // row is kept in the map.
                for (int i = 0; i<cnt; i++) {
                    appliancesDatabase.setActualRow(i);
                    final Integer apn = appliancesDatabase.getActualProtocolNumber();
                    if (apn != null && protocolNumber <= apn) protocolNumber = apn + 1;
                    unassignedAppliances.put(appliancesDatabase.getActualIdentification(), i);
                }
                // Each measurement column seen in the transfer must exist in both destination
                // tables before values are copied into them.
                cnt = colNames.size();
                for (int i = 0; i<cnt; i++) {
                    final String colName = colNames.get(i);
                    if (appliancesDatabase.findColumn(colName) == -1) {
                        appliancesDatabase.newColumn(colName, colName, Float.class, null, DatabaseTable.DEFAULT_COLUMN_WIDTH);
                    }
                    if (newAppliancesTable.findColumn(colName) == -1) {
                        newAppliancesTable.newColumn(colName, colName, Float.class, null, DatabaseTable.DEFAULT_COLUMN_WIDTH);
                    }
                }
                // LAST_REVISION is appended only after the column-creation loop, so it is not
                // created as a Float column but is still copied along with the measurements.
                colNames.add(LAST_REVISION);
                cnt = transferredAppliances.getRowCount();
                final int colCnt = colNames.size();
                for (int i = 0; i<cnt; i++) {
                    transferredAppliances.setActualRow(i);
                    final String id = transferredAppliances.getActualIdentification();
                    // Matched appliances are removed from the unassigned map, so whatever remains
                    // at the end received no measurement.
                    final Integer applRow = unassignedAppliances.get(id);
                    if (applRow != null) {
                        appliancesDatabase.setActualRow(applRow);
                        appliancesDatabase.setValue(USER, Settings.settings.getActualUser());
                        // Protocol numbers are handed out in scratch-table order and shared
                        // between updated and new appliances.
                        appliancesDatabase.setValue(DatabaseTable.PROTOCOL_NUMBER, protocolNumber);
                        protocolNumber++;
                        if (Settings.settings.isSupposeVisualTest())
                            appliancesDatabase.setValue(DatabaseTable.VISUAL_TEST, true);
                        if (Settings.settings.isSupposeFunctionTest())
                            appliancesDatabase.setValue(DatabaseTable.FUNCTION_TEST, true);
                        unassignedAppliances.remove(id);
                        // Delete all measurements 
                        for (String colid: InstrumentAbstract.IDENTIFIERS) appliancesDatabase.setValue(colid, null);
                        // Copy new measurements
                        for (int j = 0; j<colCnt; j++) {
                            final String name = colNames.get(j);
                            appliancesDatabase.setValue(name, transferredAppliances.getValue(name));
                        }
                        // Set next revision
                        final Date date = appliancesDatabase.getActualLastRevision();
                        final ApplianceType type = appliancesDatabase.getActualType();
                        if (date != null && type != null && Settings.settings.isFillRevisionInterval()) {
                            final int interval = Settings.settings.getDefaultRevisionInterval(type);
                            if (interval != -1) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(date);
                                cal.add(Calendar.MONTH, interval);
                                appliancesDatabase.setValue(DatabaseTable.NEXT_REVISION, cal.getTime());
                            }
                        }
                    } else { // Is not in appliances database, add id to newappliances
                        // Unknown identifications become new rows stamped with the current time as
                        // creation date and given the same defaults as matched appliances.
                        newAppliancesTable.newRow();
                        newAppliancesTable.setValue(IDENTIFICATION, id);
                        newAppliancesTable.setValue(USER, Settings.settings.getActualUser());
                        newAppliancesTable.setValue(DatabaseTable.PROTOCOL_NUMBER, protocolNumber);
                        protocolNumber++;
                        newAppliancesTable.setValue(DatabaseTable.CREATED, new java.util.Date());
                        if (Settings.settings.isSupposeVisualTest())
                            newAppliancesTable.setValue(DatabaseTable.VISUAL_TEST, true);
                        if (Settings.settings.isSupposeFunctionTest())
                            newAppliancesTable.setValue(DatabaseTable.FUNCTION_TEST, true);
                        // Copy new measurements
                        for (int j = 0; j<colCnt; j++) {
                            final String name = colNames.get(j);
                            newAppliancesTable.setValue(name, transferredAppliances.getValue(name));
                        }
                    }
                }
                // Remaining unassigned appliances are split by comparing their next revision with
                // the present time; one with no next revision counts as expired.
                Map<String, Integer> unassignedExpiredAppliances = new HashMap<String, Integer>();
                Map<String, Integer> unassignedNonExpiredAppliances = new HashMap<String, Integer>();
                Iterator<String> iter = unassignedAppliances.keySet().iterator();
                final Date date = new Date();
                while (iter.hasNext()) {
                    String id = iter.next();
                    final Integer applRow = unassignedAppliances.get(id);
                    appliancesDatabase.setActualRow(applRow);
                    java.util.Date nextrev = appliancesDatabase.getActualNextRevision();
                    if (nextrev != null)
                        if (nextrev.before(date))
                            unassignedExpiredAppliances.put(id, unassignedAppliances.get(id));
                        else
                            unassignedNonExpiredAppliances.put(id, unassignedAppliances.get(id));
                    else
                        unassignedExpiredAppliances.put(id, unassignedAppliances.get(id));
                }
                databaseSource.setUnassignedExpiredAppliances(unassignedExpiredAppliances);
                databaseSource.setUnassignedNonExpiredAppliances(unassignedNonExpiredAppliances);
            } catch (Exception e) {
                // Merge errors are only printed; the method still returns true.
                e.printStackTrace();
            }
            return true;
        }

        /**
         * Runs off the event thread, so every widget change is posted with invokeLater. An
         * IOException from the instrument propagates and reaches done() wrapped in an
         * ExecutionException. Returns false when cancelled, otherwise the import result, or true
         * when there is no import.
         */
        @Override
        protected Object doInBackground() throws IOException {
            // Progress widgets are updated on the event thread.
            SwingUtilities.invokeLater(() -> jProgressBar1.setIndeterminate(true));
            // WRITE_DATABASE = export database to the instrument
            if (action == InstrumentAbstract.WRITE_DATABASE) {
                SwingUtilities.invokeLater(() -> jLabel1.setText(ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString("PreparingData"))); // NOI18N
                exportDatabase();
            }
            SwingUtilities.invokeLater(() -> {
                jProgressBar1.setIndeterminate(false);
                jLabel1.setText(ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString("TransferingData")); // NOI18N
            });
            // Opened after exportDatabase, so the instrument already holds the database view when
            // a write begins.
            instrument.openTransfer(action);
            int ret = 0;
            do {
                // Progress is published before each packet, so the shown value lags one packet
                // behind; the first pass shows 0.
                final int progress = ret;
                SwingUtilities.invokeLater(() -> jProgressBar1.setValue(progress));
                try {
                    // A return of TRANSFER_DONE ends the loop; other values are shown as progress on
                    // the next pass.
                    ret = instrument.transferDataPacket();
                } catch (IOException ex) {
                    instrument.closeTransfer();
                    // The instrument transfer is closed before the failure is passed on, so it is
                    // not left open.
                    throw ex;
                }
                // Cancellation is checked only between packets, because cancel(false) does not
                // interrupt a packet in progress.
                if (this.isCancelled()) {
                    instrument.closeTransfer();
                    return false;
                }
            } while (ret != InstrumentAbstract.TRANSFER_DONE);
            SwingUtilities.invokeLater(() -> jProgressBar1.setIndeterminate(true));
            boolean result = true;
            // READ_DATA = import measured data from the instrument
            if (action == InstrumentAbstract.READ_DATA && databaseSource != null) {
                SwingUtilities.invokeLater(() -> jLabel1.setText(ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString("ProcessingData"))); // NOI18N
                result = importData();
            }
            SwingUtilities.invokeLater(() -> jLabel1.setText("")); // NOI18N
            // A cancel that arrives during the import still reports false, although the import may
            // already have changed the tables.
            if (this.isCancelled())
                return false;
            else
                return result;
        }
        
        /**
         * Runs on the event thread after doInBackground ends or is cancelled. It resets and hides
         * the dialog, turns the worker's result into a listener call, and then disposes the
         * dialog.
         */
        @Override
        protected void done() {
            try {
                jProgressBar1.setValue(0);
                dialog.setVisible(false);
                // get() throws CancellationException after cancel.
                boolean result = (Boolean)this.get();
                if (tdone != null && result) {
                    tdone.transferFinished(true);
                    tdone = null;
                }
            } catch (CancellationException ex) {
                // A cancelled transfer is a false result, which does not notify the listener.
            } catch (InterruptedException ex) {
                if (tdone != null) tdone.transferFinished(false);
                tdone = null;
            } catch (ExecutionException ex) {
                // Instrument failures arrive here wrapped and are logged after the listener is
                // told.
                if (tdone != null) tdone.transferFinished(false);
                tdone = null;
                Logger.getLogger(TransferDialog.class.getName()).log(Level.SEVERE, null, ex);
            }
            dispose();
        }
    }
    
    /** Creates new form TransferDialog */
    public TransferDialog(java.awt.Frame parent) {
        // Modal, so setVisible(true) in the entry methods blocks until done() hides the dialog.
        super(parent, true);
        dialog = this;
        initComponents();
    }
    
    /**
     * Exports the appliance table to the data source's instrument. The worker starts before the
     * dialog is shown because showing the modal dialog blocks this call.
     */
    public void sendDatabase(DatabaseDataSource dataSource, TransferListener done) {
        Settings.settings.setWindowBounds("TransferDialog", this, null); // NOI18N
        setTitle(dataSource.getInstrument().toString());
        worker = new TransferWorker(dataSource, InstrumentAbstract.WRITE_DATABASE);
        this.tdone = done;
        worker.execute();
        this.setVisible(true);        
    }
    
    /**
     * Reads measurements and merges them into the source's appliance tables; the listener gets
     * true if the import went through.
     */
    public void receiveData(DatabaseDataSource dataSource, TransferListener done) {
        Settings.settings.setWindowBounds("TransferDialog", this, null); // NOI18N
        setTitle(dataSource.getInstrument().toString());
        worker = new TransferWorker(dataSource, InstrumentAbstract.READ_DATA);
        this.tdone = done;
        worker.execute();
        this.setVisible(true);        
    }

    /**
     * Reads the memory of a bare instrument (no database import).
     */
    public void receiveData(InstrumentAbstract instrument, TransferListener done) {
        // Window bounds are restored under the same key for every kind of transfer.
        Settings.settings.setWindowBounds("TransferDialog", this, null); // NOI18N
        setTitle(instrument.toString());
        worker = new TransferWorker(null, instrument, InstrumentAbstract.READ_DATA);
        this.tdone = done;
        worker.execute();
        this.setVisible(true);
    }

    /**
     * Writes the memory of a bare instrument into it.
     */
    public void writeData(InstrumentAbstract instrument, TransferListener done) {
        Settings.settings.setWindowBounds("TransferDialog", this, null); // NOI18N
        setTitle(instrument.toString());
        worker = new TransferWorker(null, instrument, InstrumentAbstract.WRITE_DATA);
        this.tdone = done;
        worker.execute();
        this.setVisible(true);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jProgressBar1 = new javax.swing.JProgressBar();
        jButton1 = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        setMinimumSize(new java.awt.Dimension(400, 25));
        setResizable(false);
        // Each move stores the window position, so the next transfer dialog reopens there.
        addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentMoved(java.awt.event.ComponentEvent evt) {
                formComponentMoved(evt);
            }
        });

        getContentPane().add(jProgressBar1, java.awt.BorderLayout.CENTER);

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        jButton1.setText(bundle.getString("Cancel")); // NOI18N
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        getContentPane().add(jButton1, java.awt.BorderLayout.EAST);

        jLabel1.setPreferredSize(new java.awt.Dimension(0, 20));
        getContentPane().add(jLabel1, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        try {
            // Only flags the worker; the packet loop notices it after the current packet and
            // closes the transfer.
            worker.cancel(false);
        } catch (CancellationException ex) {            
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void formComponentMoved(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_formComponentMoved
        // Stored under the same key that the entry methods pass to setWindowBounds.
        Settings.settings.setWindowPosition("TransferDialog", this.getBounds()); // NOI18N
    }//GEN-LAST:event_formComponentMoved

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JProgressBar jProgressBar1;
    // End of variables declaration//GEN-END:variables

}
