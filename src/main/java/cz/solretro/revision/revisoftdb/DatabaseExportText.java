package cz.solretro.revision.revisoftdb;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Export of table data to a tab separated text file.
 */
public class DatabaseExportText implements DatabaseExport {

    BufferedWriter writer;
    
    /**
     * Constructor
     * @param file Destination file for text: tab separated table.
     * @throws java.io.IOException Cannot open or create file.
     */
    public DatabaseExportText(File file) throws IOException {
        writer = new BufferedWriter(new FileWriter(file));
    }
    /**
     * Scientific pattern with one integer digit and at most one fraction digit, e.g. 2500000
     * becomes "2.5E6" and 0.0042 becomes "4.2E-3".
     */
    private DecimalFormat numFormatSmall = new DecimalFormat("#0.#E0");
    
    /**
     * Change number format to single line.
     * @param num Float number to represent
     * @return String
     */
    private String formatNumber(float num) {
        
        // Magnitudes above one million use the exponent form so a cell stays short and on a single
        // line.
        if ((num > 1e6f) || (num < -1e6f)) {
            return numFormatSmall.format(num);
        }
        
        // Zero is handled before the small-value test, otherwise it would print as "0E0".
        if (num == 0f) {
            return NumberFormat.getInstance().format(num);
        }
        // Non-zero values closer to zero than 0.01 would round away in the locale format, so they
        // keep their digits in exponent form.
        if ((num < 0.01) && (num > -0.01)) {
            return numFormatSmall.format(num);
        }
        
        // Locale default format, so the decimal separator follows the current locale.
        return NumberFormat.getInstance().format(num);
    }
    
    /**
     * Write all content to text table.
     * @param table Input table for export.
     * @param exportedItems Set of exported items (active row).
     * @throws java.io.IOException Write error.
     */
    public void write(DatabaseTable table, ArrayList<Integer> exportedItems) throws IOException {
        try {
            int rcnt = table.getRowCount();
            int cnt = table.getColumnCount();

            // The header row holds column identifiers, not labels; every cell, the last included,
            // is followed by a tab.
            for (int i = 0; i < cnt; i++) {
                String id = table.getColumnName(i);

                writer.write(id);
                writer.write('\t');
            }

            writer.newLine();

            // Short format, as import (castTo) reads it.
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

            // Rows are written in the order of exportedItems; duplicates are written again.
            for (int i = 0; i < exportedItems.size(); i++) {           
                int row = exportedItems.get(i);
                // An index past the row count is skipped; later valid indexes are still written.
                if (row >= rcnt) {
                    continue;
                }
                for (int j = 0; j < cnt; j++) {
                    Object obj = table.getValueAt(row, j);
                    // A null value leaves an empty cell but still writes the tab, keeping columns
                    // aligned.
                    if (obj != null) {
                        if (obj instanceof ApplianceType) {
                            // Types are exported as hexadecimal of their integer code.
                            obj = Integer.toHexString(ApplianceType.toInteger((ApplianceType)obj));
                        }
                        if (obj instanceof Date) {
                            obj = df.format((Date)obj);
                        }
                        if (obj instanceof Float) {
                            obj = formatNumber((Float)obj);
                        }
                        if (obj instanceof Double) {
                            // Doubles are narrowed to float before formatting, so precision beyond
                            // float is lost.
                            obj = formatNumber(((Double)obj).floatValue());
                        }
                        writer.write(obj.toString());
                    }
                    writer.write('\t');
                }
                writer.newLine();
            }
        } finally {
            // Closing flushes the writer and releases the file, also after a write error.
            writer.close();
        }
    } 
}
