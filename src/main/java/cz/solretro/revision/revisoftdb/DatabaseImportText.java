/*
 * Reads a tab separated text table into a DatabaseTable. The first line names the columns and must
 * include the identification column; each later line is one item. Items are matched by
 * identification against the table's existing rows: a match is updated only when the event allows
 * it, otherwise a new row is created. Values are converted to each column's class before being
 * stored in the table's actual row.
 */
package cz.solretro.revision.revisoftdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;

/**
 * Text import of tab separated data.
 */
public class DatabaseImportText implements DatabaseImport {
    
    BufferedReader reader;
    
    /** Creates a new instance of DatabaseImportText */
    public DatabaseImportText(Reader read) {
        reader = new BufferedReader(read);
    }

    /**
     * Maps each identification to its row index; it is filled from the table's rows at the start
     * of read and kept as a field.
     */
    HashMap<String, Integer> rowIdentifiers = new HashMap<>();
    
    /**
     * This method read tab separated data to database.
     * @param db
     * @param event
     * @throws java.io.IOException
     */
    public void read(DatabaseTable db, DatabaseImportEvent event) throws IOException {
        
        //first line only identifiers
        
        String line = reader.readLine();
        
        if (line == null) {
            return;
        }
        
        String[] identifiers = line.split("\t");
        boolean contains = false;
        int colId = 0;
        
        for (String str : identifiers) {
            if (DatabaseTable.IDENTIFICATION.equals(str)) contains = true;

            // A header with no matching column is offered to the event; if the column still does
            // not exist, its values are skipped at the findColumn check below.
            if (db.findColumn(str) == -1) {
                event.createNewColumn(str);
            }
            // Counting stops once the identification header is seen, so colId ends as that
            // header's index, e.g. 2 for headers A, B, IDENTIFICATION.
            if (!contains) colId++;
        }
        // A header line without the identification column rejects the whole file.
        if (!contains) throw new IOException();

        int cnt = db.getRowCount();
        for (int i = 0; i < cnt; i++) {
            rowIdentifiers.put((String)db.getValueAt(i, DatabaseTable.IDENTIFICATION), i);
        }
        
        
        for (;;) {
            line = reader.readLine();
            if (line == null) break;
            
            String[] values = line.split("\t");
            if (line.isEmpty()) continue;
            
            try {
                // A line too short to reach the identification field throws here and is skipped by
                // the catch below.
                String identification = values[colId];
            
                // With a null event no row is chosen or created, so values go to whichever row is
                // actual.
                if (event != null) {
                    Integer exRow = rowIdentifiers.get(identification);
                
                    if (exRow != null) {
                        if (event.canOverwrite(identification)) {
                            db.setActualRow(exRow);
                        }
                        else {
                            continue;//skip
                        }
                    }
                    else {
                        //new item
                        db.newRow();
                        //create item
                        db.setValue(DatabaseTable.IDENTIFICATION, identification);              
                        db.setValue(DatabaseTable.USER, Settings.settings.getActualUser());     
                    }
                }
                
                int i = 0;
                // split drops trailing empty fields, so lcnt can be less than the header count;
                // columns past it keep their old values.
                int lcnt = values.length;
            
                for (String col : identifiers) {
                    if (i < lcnt) {
                        String value = values[i++];
                        if (col.equals(DatabaseTable.TYPE)) {
                            try {
                                int t = Integer.parseInt(value);
                                // Decimal digits are packed into hex nibbles, e.g. 123 becomes
                                // 0x123 = 291, so the hex type text written by the text export
                                // reads back as the same value.
                                int type = (((t / 100) % 10) << 8) | (((t / 10) % 10) << 4) | (t % 10); 
                                value = String.valueOf(type);
                            }
                            catch (NumberFormatException ex) {
                                // Non-numeric type text leaves the column unset.
                                value = null;
                            }
                        }
                        if (value != null) {
                            int cidx = db.findColumn(col);
                            if (cidx != -1) {
                                db.setValue(col, DatabaseDataSource.castTo(db.getColumnClass(cidx), value)); 
                            }
                        }
                    }
                }      
            }
            catch (IndexOutOfBoundsException ex) {
                continue;//skip line
            }
        }
    }
}
