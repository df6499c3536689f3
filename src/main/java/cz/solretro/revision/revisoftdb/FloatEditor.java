package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentFormat;

import java.awt.Component;
import java.text.ParseException;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/** Special editor for float (measured values).
 * The number is edited with the decimal prefix of InstrumentFormat, e.g. "0.5 m" for 0.0005.
 * Empty text gives null, text left as shown keeps the value unchanged.
 */
public class FloatEditor extends DefaultCellEditor {

    private Object value;
    private String text;

    public FloatEditor() {
        super(new JTextField());
        // A single click selects the cell; two clicks are needed to start editing.
        setClickCountToStart(2);
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        this.value = value;
        // Values that are not Float, null included, start with empty text.
        text = (value instanceof Float) ? InstrumentFormat.getInstance().format(value) : "";
        return super.getTableCellEditorComponent(table, text, isSelected, row, column);
    }

    /**
     * Text that does not parse keeps the editor open.
     */
    @Override
    public boolean stopCellEditing() {
        String str = ((JTextField) getComponent()).getText();
        // Unchanged text is not parsed again. The original value is returned as it was, without a
        // round trip through the format.
        if (!str.equals(text)) {
            try {
                value = InstrumentFormat.getInstance().parse(str);
            } catch (ParseException ex) {
                // Returning false keeps the editor open with the invalid text.
                return false;
            }
        }
        return super.stopCellEditing();
    }

    @Override
    public Object getCellEditorValue() {
        return value;
    }
}
