/*
 * Writes the selected rows of a DatabaseTable into a one-sheet Excel workbook with the jxl
 * library. The sheet takes the table's name. Row 0 holds column names and row 1 column labels, and
 * the entry at position r of the index list lands on sheet row r+2. Cells are typed by value:
 * dates, numbers, booleans, strings and appliance type text. Null values and other types leave the
 * cell empty. A write error deletes the partial file and is reported as IOException.
 */
package cz.solretro.revision.revisoftdb;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import jxl.Workbook;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Holds only the target file; each write call creates a new workbook in it.
 */
public class DatabaseExportExcel implements DatabaseExport {

    private File file;

    public DatabaseExportExcel(File file) {
        this.file = file;
    }

    @Override
    public void write(DatabaseTable db, ArrayList<Integer> exportedItems) throws IOException {
        WritableWorkbook workbook = Workbook.createWorkbook(file);
        try {
            WritableSheet sheet = workbook.createSheet(db.getTableName(), 0);
            int rcnt = db.getRowCount();
            int ccnt = db.getColumnCount();

            // HH is the 24-hour clock.
            final DateFormat customDateFormat = new DateFormat("dd.MM.yyyy HH:mm:ss");
            final WritableCellFormat dateFormat = new WritableCellFormat(customDateFormat);

            // first row holds column names, second row column labels
            for (int c = 0; c < ccnt; c++) {
                sheet.addCell(new Label(c, 0, db.getColumnName(c)));
                sheet.addCell(new Label(c, 1, db.getColumnLabel(c)));
            }

            // The sheet row follows the position in exportedItems, not the table row. Items [5, 2]
            // put table row 5 on sheet row 2 and table row 2 on sheet row 3.
            for (int r = 0; r < exportedItems.size(); r++) {

                int row = exportedItems.get(r);
                // Indices past the row count are skipped and leave their sheet row empty; later
                // valid indices are still written.
                if (row >= rcnt) {
                    continue;
                }
                int xlsrow = r + 2;
                for (int c = 0; c < ccnt; c++) {
                    try {
                        Object obj = db.getValueAt(row, c);
                        if (obj != null) {
                            // Integer, Double and Float values all become numeric cells, and an
                            // ApplianceType becomes its type string. Values of any other class
                            // produce no cell.
                            if (obj instanceof Date) {
                                DateTime dt = new DateTime(c, xlsrow, ((Date) obj), dateFormat);
                                sheet.addCell(dt);
                            }
                            if (obj instanceof Integer) {
                                jxl.write.Number num = new jxl.write.Number(c, xlsrow, ((Integer) obj).intValue());
                                sheet.addCell(num);
                            }
                            if (obj instanceof Double) {
                                jxl.write.Number num = new jxl.write.Number(c, xlsrow, (Double) obj);
                                sheet.addCell(num);
                            }
                            if (obj instanceof Float) {
                                jxl.write.Number num = new jxl.write.Number(c, xlsrow, ((Float) obj).floatValue());
                                sheet.addCell(num);
                            }
                            if (obj instanceof String) {
                                Label label = new Label(c, xlsrow, (String) obj);
                                sheet.addCell(label);
                            }
                            if (obj instanceof ApplianceType) {
                                Label label = new Label(c, xlsrow, ApplianceType.getApplianceTypeString((ApplianceType) obj));
                                sheet.addCell(label);
                            }
                            if (obj instanceof Boolean) {
                                jxl.write.Boolean b = new jxl.write.Boolean(c, xlsrow, (Boolean) obj);
                                sheet.addCell(b);
                            }
                        }

                    } catch (WriteException ex) {
                        // A new IOException is thrown, and the finally block then closes the
                        // workbook and deletes the file.
                        throw new IOException();
                    }
                }
            }
            workbook.write();
            workbook.close();
            // Clearing the reference after a successful close tells the finally block to keep the
            // file.
            workbook = null;
        } catch (WriteException ex) {
            throw new IOException();
        } finally {
            // After an error the workbook is closed and the incomplete file removed.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (WriteException | IOException ex) {
                }
                file.delete();
            }
        }
    }
}
