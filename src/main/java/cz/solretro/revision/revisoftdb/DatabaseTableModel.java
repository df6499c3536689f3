/*
 * Presents a DatabaseTable to Swing as a table model with one extra empty row at the bottom; a
 * value written into that row creates a new record. A new record is stamped with its creation date
 * and the current user; for tables other than the customer table, the visual and function tests
 * are set from the settings. Edits to existing rows are recorded in an undo list, which undo and
 * redo walk with a pointer. Identification values already held by some row are refused, and the
 * call then changes nothing.
 */
package cz.solretro.revision.revisoftdb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DatabaseTableModel extends AbstractTableModel {

    private DatabaseTable table;

    static final long serialVersionUID = 1382343668L;

    DatabaseTableModel( DatabaseTable tab )
    {
        table = tab;
    }

    public DatabaseTable getTable()
    {
        return table;
    }

    public int getColumnWidth(int idx)
    {
        return table.getColumnWidth(idx);
    }

    public void setColumnWidth( int idx, int width )
    {
        table.setColumnWidth(idx,width);
    }

    @Override
    public int getRowCount()
    {
        // One more than the stored rows, for the blank entry row at the bottom.
        return table.getRowCount()+1;
    }

    @Override
    public int getColumnCount()
    {
        return table.getColumnCount();
    }

    @Override
    public Object getValueAt( int rowIndex, int columnIndex )
    {
        // The entry row has no stored data and shows empty cells.
        if ( table.getRowCount() == rowIndex )
            return null;

        return table.getValueAt(rowIndex, columnIndex);

    }

    /**
     * One recorded cell edit: undo writes oldObject back, and redo writes newObject again.
     */
    private class UndoItem {
        Object oldObject;
        Object newObject;
        int row;
        int column;

        public UndoItem( Object oldObject, Object newObject, int row, int column )
        {
            this.oldObject = oldObject;
            this.newObject = newObject;
            this.row = row;
            this.column = column;
        }

    }

    private List<UndoItem> undoList = new ArrayList<>();
    /**
     * Number of items currently applied; items at or beyond it can be redone. For example, with 3
     * items and the pointer at 3, undo moves it to 2 and returns true because more can be undone.
     */
    private int undoPointer;

    public boolean undo()
    {
        if ( undoPointer > 0 ) {
            undoPointer--;
            UndoItem item = undoList.get(undoPointer);
            table.setValueAt(item.oldObject, item.row, item.column);
            fireTableCellUpdated(item.row, item.column);
        }
        return undoPointer > 0;
    }

    public boolean redo()
    {
        if ( undoPointer < undoList.size() ) {
            UndoItem item = undoList.get(undoPointer);
            undoPointer++;
            table.setValueAt(item.newObject, item.row, item.column);
            fireTableCellUpdated(item.row, item.column);
        }
        return undoPointer < undoList.size();
    }

    private void addToUndoList( UndoItem item ) {
        // A new edit made after an undo discards the items that could still have been redone.
        while ( undoList.size() > undoPointer )
            undoList.remove(undoPointer);

        undoList.add(item);
        undoPointer++;
    }

    public void clearUndoList() {
        undoList.clear();
        undoPointer = 0;
    }


    /**
     * Returns true when any stored row, including the one being edited, already holds an equal
     * value. A null newid never matches.
     */
    private boolean checkIdentifier( Object newid, int identifierIndex )
    {
        int rcnt = table.getRowCount();
        for ( int i=0; i<rcnt; i++ ) {
            Object value = table.getValueAt( i, identifierIndex );
            if ( value != null && value.equals( newid ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setValueAt( Object value, int rowIndex, int columnIndex )
    {
        // Writing into the entry row creates a record; this path adds nothing to the undo list.
        // newRow appends at the old row count, so rowIndex is the new row's index, and the new row
        // is current for the setValue stamps that follow.
        if ( table.getRowCount() == rowIndex ) {
            if ( DatabaseTable.IDENTIFICATION.equals( table.getColumnName( columnIndex ) ) ) {
                if ( checkIdentifier(value, columnIndex) )
                    return;
            }
            table.newRow();
            table.setValueAt( value, rowIndex, columnIndex );
            table.setValue( DatabaseTable.CREATED, new Date() );
            table.setValue( DatabaseTable.USER, Settings.settings.getActualUser() );
            if ( !DatabaseTable.CUSTOMER_DATABASE.equals( table.getTableName() ) ) {
                if ( Settings.settings.isSupposeVisualTest() )
                    table.setValue(DatabaseTable.VISUAL_TEST, Boolean.TRUE );
                if ( Settings.settings.isSupposeFunctionTest() )
                    table.setValue(DatabaseTable.FUNCTION_TEST, Boolean.TRUE );
            }
            fireTableRowsInserted( rowIndex, rowIndex );
            return;
        }

        if ( DatabaseTable.IDENTIFICATION.equals( table.getColumnName( columnIndex ) ) ) {
            if ( checkIdentifier(value, columnIndex) )
                return;
        }

        // The old value is captured before the write so that undo can restore it.
        addToUndoList(new UndoItem( table.getValueAt(rowIndex, columnIndex), value, rowIndex, columnIndex ) );
        table.setValueAt( value, rowIndex, columnIndex );
        // The edited row is made current so the user stamp lands on it rather than on whatever row
        // was current before.
        table.setActualRow(rowIndex);
        table.setValue(DatabaseTable.USER,Settings.settings.getActualUser() );
        fireTableRowsUpdated(rowIndex,rowIndex);
    }

    @Override
    public boolean isCellEditable( int rowIndex, int columnIndex )
    {
        // The user column is filled automatically on every edit, so it is read-only here; the
        // match ignores case.
        return !DatabaseTable.USER.equalsIgnoreCase( table.getColumnName(columnIndex ) );
    }

    @Override
    public String getColumnName( int column )
    {
        // Shows "label (identifier)" when a label exists, e.g. "Serial (ID)"; otherwise only the
        // identifier.
        String label = table.getColumnLabel(column);
        if ( label != null && !label.isEmpty() ) {
            return label + " (" + table.getColumnName(column) + ")" ;
        }

        return table.getColumnName( column );
    }

    @Override
    public Class getColumnClass( int column )
    {
        return table.getColumnClass(column);
    }

    String getColumnIdentifier(int column )
    {
        return table.getColumnName(column );
    }

}
