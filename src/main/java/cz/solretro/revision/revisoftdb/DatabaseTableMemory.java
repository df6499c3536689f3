/*
 * Keeps a table entirely in memory: each row is a list of cell objects, and a cell's position in
 * the row matches its column's position in the columns list. The columnIdentifiers map turns a
 * column identifier into that position. The "current row" (actualRow) is the row that getValue,
 * setValue and the getActual... accessors work on, so callers position it first with setActualRow
 * or newRow. The methods that change columns, rows or cells set the modified flag. Each column
 * also carries a separate display order, which deleteColumn and moveColumn renumber without moving
 * any stored cells.
 */
package cz.solretro.revision.revisoftdb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseTableMemory implements DatabaseTable {

    /**
     * Raised by the changing methods and never cleared here; DatabaseTableXmlFile clears it after
     * loading or saving and writes its file only while it is true.
     */
    protected boolean modified = false;

    @Override
    public void deleteRows( int[] selectedIndices )
    {
        // The row objects are collected before anything is removed, because removing by index one
        // at a time would shift later indices. For example, deleting {1, 3} from five rows
        // captures both rows first, so index 3 does not end up pointing at the former row 4.
        List[] del = new List[ selectedIndices.length ];
        for ( int idx=0; idx<selectedIndices.length; idx++ ) {
            int selidx = selectedIndices[idx];
            // Indices past the end leave a null slot, and remove(null) then finds no row, because
            // every stored row is a list.
            if ( selidx < objects.size() ) {
                del[idx] = objects.get( selidx );
            }
        }

        for ( int idx=0; idx<selectedIndices.length; idx++ ) {
            objects.remove( del[idx] );
        }
        // The actual row is kept inside the shorter table.
        setActualRow( actualRow );

        modified = true;
    }

    /**
     * Describes one column: its identifier, display label, width, cell class, and display order.
     * The display order can differ from the column's position in the columns list.
     */
    protected class Column {
        String name;
        String label;
        int width;
        int order;
        Class cls;

        public Column( String name, String label, int width, Class cls, int order)
        {
            this.name = name;
            this.label = label;
            this.width = width;
            this.cls = cls;
            this.order = order;
        }

        public String toString()
        {
            return "Column " + name + " " + order;
        }


    }

    /**
     * Every row holds exactly one entry per column, in the same order as the columns list;
     * newColumn, deleteColumn and newRow keep that invariant.
     */
    List<List<Object>> objects = new ArrayList<>();
    List<Column> columns = new ArrayList<>();
    /**
     * Maps a column identifier to its position in columns and in every row; this map must be
     * rebuilt whenever a column is removed, because later positions shift down.
     */
    Map<String,Integer> columnIdentifiers = new HashMap<>();
    String name;
    int actualRow=0;

    @Override
    public void deleteColumn(int col)
    {
        // Columns whose identifier is in the reserved list are never deleted, and the call then
        // returns silently. The customer table uses its own list, and every other table uses the
        // appliance list.
        String[] ids = RESERVED_APPLIANCE_IDENTIFIERS;
        if (  CUSTOMER_DATABASE.equals(name) ) {
            ids = RESERVED_CUSTOMER_IDENTIFIERS;
        }

        for ( String id : ids ) {
            if (id.equals(columns.get(col).name) ) {
                return;
            }
        }


        // Closes the gap in display order left by the removed column; for example, orders 0,1,2,3
        // with order 1 deleted become 0,1,2.
        int colOrder = columns.get(col).order;
        for ( int i=0; i<columns.size(); i++ )
            if ( columns.get(i).order > colOrder)
                columns.get(i).order --;

        columnIdentifiers.remove( columns.get(col).name );
        columns.remove( col );

        // Every position after the removed column has shifted down by one, so the whole map is
        // refilled rather than adjusted.
        for ( int i=0; i<columns.size(); i++ )
            columnIdentifiers.put( columns.get(i).name , i );

        // The int argument selects removal by index, dropping the removed column's cell from each
        // row.
        for ( int i=0; i<objects.size(); i++ ) {
            List<Object> row = objects.get(i);
            row.remove( col );
        }
        modified = true;
    }

    @Override
    public int findColumn(String id)
    {
        // Returns -1 for an unknown identifier, which callers test for instead of null.
        Integer idx = columnIdentifiers.get(id);
        if ( idx != null )
            return idx;

        return -1;
    }

    @Override
    public int getRowCount()
    {
        return objects.size();
    }

    @Override
    public int getColumnCount()
    {
        return columns.size();
    }

    @Override
    public String getColumnName(int columnIndex)
    {
        return columns.get(columnIndex).name;
    }

    @Override
    public String getColumnLabel(int columnIndex)
    {
        return columns.get(columnIndex).label;
    }

    @Override
    public void setColumnLabel( int columnIndex, String label )
    {
        columns.get(columnIndex).label = label;
        modified = true;
    }

    @Override
    public int getColumnWidth(int columnIndex)
    {
        return columns.get(columnIndex).width;
    }

    @Override
    public Class getColumnClass(int columnIndex)
    {
        return columns.get(columnIndex).cls;
    }

    @Override
    public String getTableName()
    {
        return name;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        return objects.get( rowIndex ).get( columnIndex );
    }

    @Override
    public Object getValueAt(int rowIndex, String columnName )
    {
        // A null result means either that the column is unknown or that the cell holds null.
        int idx = findColumn( columnName );
        if ( idx != -1 )
            return getValueAt(rowIndex, idx );

        return null;
    }

    /**
     * A duplicate identifier is ignored, leaving the existing column and its cells untouched. The
     * new column is always appended at the end of the storage order. An order of -1 puts it last
     * in display order as well. Existing rows get defValue, while rows added later by newRow start
     * with null.
     */
    protected void newColumn( String id, String text, Class type, Object defValue, int width, int order )
    {
        if ( columnIdentifiers.containsKey(id) )
            return;

        columnIdentifiers.put(id, columns.size());
        if ( order == -1)
            order = columns.size();
        columns.add(new Column(id,text, width, type, order));
        int cnt = objects.size();
        for ( int i=0; i<cnt; i++ ) {
            objects.get(i).add( defValue );
        }
        modified = true;
    }

    @Override
    public void newColumn( String id, String text, Class type, Object defValue, int width )
    {
        newColumn( id, text, type, defValue, width, -1 );
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        // Identification strings are trimmed, as in setValue, so every path that writes the
        // identification column stores the same trimmed form.
        if ( IDENTIFICATION.equals( columns.get( columnIndex ).name ) && aValue instanceof String ) {
            aValue = ((String)aValue).trim();
        }
        objects.get( rowIndex ).set( columnIndex , aValue );
        modified = true;
    }

    @Override
    public int getActualRow()
    {
        return actualRow;
    }

    @Override
    public void setActualRow( int row )
    {
        // Clamps the row to the table. For example, with 5 rows, a request for row 7 gives 4, and
        // an empty table gives 0.
        int cnt = getRowCount();
        if ( row < cnt )
            actualRow = row;
        else if ( cnt > 0 )
            actualRow = cnt - 1;
        else
            actualRow = 0;
    }

    @Override
    public void create( String table )
    {
        name = table;
    }

    @Override
    public void open( String table ) throws IOException
    {
        // A memory table has nothing to load from, so open always fails; DatabaseTableXmlFile
        // overrides it.
        throw new IOException();
    }

    @Override
    public void close() throws IOException
    {
        // Drops all columns and rows; actualRow keeps its value and is only clamped on the next
        // setActualRow.
        clear();
    }

    @Override
    public String getActualForm()
    {
        // Each getActual... accessor returns null when its column is absent and reads the cell of
        // the current row.
        Integer idx = columnIdentifiers.get( FORM );
        if ( idx == null )
            return null;

        return (String)getValueAt( actualRow, idx );
    }

    @Override
    public String getActualIdentification()
    {
        Integer idx = columnIdentifiers.get( IDENTIFICATION );
        if ( idx == null )
            return null;

        return (String)getValueAt( actualRow, idx );
    }

    @Override
    public String getActualDescription()
    {
        Integer idx = columnIdentifiers.get( DESCRIPTION );
        if ( idx == null )
            return null;

        return (String)getValueAt( actualRow, idx );
    }

    @Override
    public Date getActualCreated()
    {
        Integer idx = columnIdentifiers.get( CREATED );
        if ( idx == null )
            return null;

        return (Date)getValueAt( actualRow, idx );
    }

    @Override
    public void newRow()
    {
        modified = true;
        // The new row's index is the old row count, and it becomes current so that following
        // setValue calls fill it.
        actualRow = objects.size();
        ArrayList<Object> row = new ArrayList<>();
        objects.add(row);
        for ( int i=0; i<columns.size(); i++ ) {
            row.add(null);
        }

    }

    @Override
    public void setValue( String columnName, Object value )
    {
        // A column name that is not present is ignored, and modified is then left unchanged.
        if ( IDENTIFICATION.equals(columnName) && value instanceof String) {
            value = ((String)value).trim();
        }
        Integer idx = columnIdentifiers.get( columnName );
        if ( idx != null ) {
            objects.get( actualRow ).set( idx, value );
            modified = true;
        }
    }

    @Override
    public Date getActualLastRevision()
    {
        Integer idx = columnIdentifiers.get( LAST_REVISION );
        if ( idx == null )
            return null;

        Object obj = getValueAt( actualRow, idx );
        // A cell holding something other than a Date gives null here, rather than a cast failure.
        if ( obj instanceof Date )
            return (Date)obj;

        return null;
    }

    @Override
    public String getActualLocation()
    {
        Integer idx = columnIdentifiers.get( LOCATION );
        if ( idx == null )
            return null;

        return (String)getValueAt( actualRow, idx );
    }

    @Override
    public ApplianceType getActualType()
    {
        Integer idx = columnIdentifiers.get( TYPE );
        if ( idx == null )
            return null;

        return (ApplianceType)getValueAt( actualRow, idx );
    }

    public void clear()
    {
        columns.clear();
        columnIdentifiers.clear();
        objects.clear();
        modified = true;
    }

    @Override
    public Object getValue( String columnName )
    {
        Integer idx = columnIdentifiers.get( columnName );
        if ( idx == null )
            return null;

        return getValueAt( actualRow, idx );
    }

    @Override
    public void setColumnWidth( int columnIndex, int width )
    {
        columns.get( columnIndex).width = width;
        modified = true;
    }

    @Override
    public Date getActualNextRevision()
    {
        Integer idx = columnIdentifiers.get( NEXT_REVISION );
        if ( idx != null ) {
            // The row check makes an empty table return null instead of indexing a missing row.
            if ( actualRow < objects.size() )
                return (Date)getValueAt( actualRow, idx );
        }

        return null;
    }

    @Override
    public Integer getActualProtocolNumber()
    {
        Integer idx = columnIdentifiers.get( PROTOCOL_NUMBER );
        if ( idx == null )
            return null;

        return (Integer)getValueAt( actualRow, idx );
    }

    @Override
    public String getActualUser()
    {
        Integer idx = columnIdentifiers.get( USER );
        if ( idx == null )
            return null;

        return (String)getValueAt( actualRow, idx );

    }

    /**
     * Works on display order values, not storage positions. The first pass closes the gap at
     * fromIndex and marks the moved column -1; the second pass opens a gap at toIndex and puts the
     * marked column there. For example, A0 B1 C2 D3 with 0→2 becomes A-1 B0 C1 D2 after the first
     * pass, then B0 C1 A2 D3.
     */
    @Override
    public void moveColumn(int fromIndex, int toIndex)
    {
        if ( fromIndex != toIndex ) {
            for ( int i = 0; i < columns.size(); i++ ) {
                if ( columns.get( i ).order > fromIndex ) {
                    columns.get( i ).order = columns.get( i ).order - 1;
                }
                else
                if ( columns.get( i ).order == fromIndex ) {
                    columns.get( i ).order = -1;
                }
            }
            for ( int i = 0; i < columns.size(); i++ ) {
                if ( columns.get( i ).order >= toIndex ) {
                    columns.get( i ).order = columns.get( i ).order + 1;
                }
                if ( columns.get( i ).order == -1 ) {
                    columns.get( i ).order = toIndex;
                }
            }
            modified = true;
        }
    }

    @Override
    public int getColumnOrder(int columnIndex)
    {
        return columns.get(columnIndex).order;
    }

    @Override
    public boolean getActualFunctionTest()
    {
        Integer idx = columnIdentifiers.get( FUNCTION_TEST );
        // A missing column and an empty cell both read as false.
        if ( idx == null )
            return false;

        Boolean b = (Boolean)getValueAt( actualRow, idx );
        if ( b == null )
            return false;

        return b;

    }

    @Override
    public boolean getActualVisualTest()
    {
        Integer idx = columnIdentifiers.get( VISUAL_TEST );
        if ( idx == null )
            return false;

        Boolean b = (Boolean)getValueAt( actualRow, idx );
        if ( b == null )
            return false;

        return b;
    }
}
