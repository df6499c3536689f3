/*
 * Shows one column of a DatabaseTable as a Swing list, one entry per row, reading values live from
 * the table, so listeners must be told through fireListChanged after the table changes.
 */
package cz.solretro.revision.revisoftdb;

import javax.swing.AbstractListModel;

/**
 * Appliance and customer lists model with selection.
 */
public class DatabaseListModel extends AbstractListModel {

    private DatabaseTable table;
    private String colId;
    static final long serialVersionUID = 1283541825L;
    /** Creates a new instance of DatabaseListModel */
    public DatabaseListModel(DatabaseTable db) {
        this (db, DatabaseTable.DESCRIPTION);
    }

    /**
     * @param db
     * @param showColumn Show column identification.
     */
    public DatabaseListModel(DatabaseTable db, String showColumn) {
        table = db; colId = showColumn;
    }
    
    public int getSize() {                
        return table.getRowCount();
    }

    public Object getElementAt(int index) {
        Object obj = table.getValueAt(index, colId);
        // An empty or missing display value falls back to the identification, then to a fixed
        // placeholder.
        if ((obj == null) || (obj.equals(""))) {
            obj = table.getValueAt(index,DatabaseTable.IDENTIFICATION);
            if ((obj == null) || (obj.equals(""))) obj = "unknown";
        }
        return obj; 
    }
    
    public void fireListChanged() {
        // Reports the whole row range as changed.
        fireContentsChanged(table, 0, table.getRowCount());
    }
}
