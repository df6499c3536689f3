/*
 * Shows the properties of one ObjectProperty as a two-column table of localized names and editable
 * values. showObjectProperties fills the shared ObjectProperties list with the object's property
 * names, and the inner table model reads each value from the object and writes edits back to it
 * row by row. Because every row can hold a different type, the editor is picked from the row's
 * property type and the renderer from the value's runtime class, not from the column. The nested
 * classes supply those renderers and editors: combo boxes for colors, text alignments and line
 * strokes, and locale-aware text fields for floating-point and integer numbers.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PropertyTable extends JTable implements Serializable {    
    
    /**
     * The object whose properties are shown; the value column reads and writes through it, and it
     * stays null until showObjectProperties is first called.
     */
    private transient ObjectProperty propertyObject;            
    /**
     * Names and types of the shown rows, entry i describing table row i; being transient it can be
     * null after deserialization, which is why getRowCount checks it.
     */
    private transient ObjectProperties properties;
        
    public PropertyTable() {   
        super();       
        properties = new ObjectProperties(); // objekt s vlastnostmi má prázdné propertis
        // properties is created before the model is installed because installing it makes the
        // table ask the model for its row count at once.
        setModel(new PropertyTableModel());
        setMinimumSize(new Dimension(200,150));        
        // Editors and renderers are registered per value class here; the overridden getCellEditor
        // and getCellRenderer choose among them for each row.
        setDefaultRenderer(Color.class, new ColorRenderer());        
        setDefaultEditor(Color.class, new ColorEditor());
        setDefaultEditor(Double.class, new FloatEditor());
        setDefaultEditor(Float.class, new FloatEditor());
        setDefaultRenderer(TextObjectAlign.class, new AlignRenderer());        
        setDefaultEditor(TextObjectAlign.class, new AlignEditor());
        setDefaultRenderer(BasicStroke.class, new StrokeRenderer());        
        setDefaultEditor(BasicStroke.class, new StrokeEditor());
        setDefaultEditor(Integer.class, new IntegerEditor());
        // Font values are picked in a plain combo box from the TextObjectAbstract.fonts list.
        setDefaultEditor(Font.class, new  DefaultCellEditor(new JComboBox(TextObjectAbstract.fonts)));
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);        
        // tab má fungovat tak jako enter, při editaci se nabídne další buňka 
        InputMap im = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke tab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        // Tab gets whatever action Enter has in this input map, so during editing it moves on to
        // the next cell the same way.
        im.put(tab, im.get(enter));
    }
    
    // Zobrazení property v tabulce, t.j. zkopírování do propertis    
    public void showObjectProperties(ObjectProperty obj) {           
        // po přepnutí se tabulka musí zbavit editoru, aby ho znovu nehledala.        
        TableCellEditor editor = getCellEditor();
        // Cancelling rather than stopping drops an edit in progress, so it is not written into the
        // object that is about to be replaced.
        if (editor!=null) editor.cancelCellEditing();     
        propertyObject = obj;
        properties.clear();
        // obj must not be null, since it is asked directly to fill the cleared list with its
        // property names.
        obj.getPropertiesNames(properties);
        // The rows now stand for other properties: the selection and row count start anew.
        ((AbstractTableModel) getModel()).fireTableDataChanged();
        revalidate();
        repaint();
    }
    
    // Nastavení editoru, podle typu buňky ve sloupci 1            
    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        // Only the row's property type picks the editor; the column is ignored because only column
        // 1 is editable. A type with no registered editor falls back along its superclasses, as
        // JTable.getDefaultEditor does, and ends at the Object editor.
        return getDefaultEditor(properties.getType(row)); 
    }
    
    // Nastavení rendereru podle objektu v buňce, nikoliv podle třídy.
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // A Color value gets ColorRenderer, while a String name in column 0 has no entry of its
        // own and falls back to the Object renderer; null values use the column class, which is
        // always Object.
        Object obj = getValueAt(row, column);        
        if (obj!=null) {
            return getDefaultRenderer(obj.getClass()); 
        } else {
            return super.getCellRenderer(row, column);
        }
    }
    
    // Správa obsahu - jméno a hodnota.
    private class PropertyTableModel extends AbstractTableModel {
        
        @Override
        public String getColumnName(int column) {
            // Headers come from the "name" and "value" keys; a missing key throws, because nothing
            // here catches MissingResourceException.
            String name = column==0 ? "name" : "value";            
            ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");            
            return bundle.getString(name);
        }
        
        @Override
        public int getRowCount() {
            if (properties!=null) {
                return properties.size();   
            } else {
                return 0;
            }
        }
        
        @Override
        public int getColumnCount() {
            return 2;
        }
        
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return columnIndex != 0;
        }
        
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // A name with no key in the bundle is reported on the console and shown as the raw
                // property name.
                String name = properties.getName(rowIndex);
                try {
                    return ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString(name); 
                }
                catch (MissingResourceException ex) {
                    System.out.println("! Chybí jméno:" + name + " v Resource ");
                }
                return name;
            } else {
                // Read afresh from propertyObject on every call, so the cell always reflects the
                // object's current state.
                return propertyObject.getProperty(properties.getName(rowIndex));
            }            
        }
        
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 1) {
                propertyObject.setProperty(properties.getName(rowIndex), aValue);
                // The whole table is refreshed rather than one cell, so every row is read again
                // from propertyObject after the change.
                fireTableDataChanged();
            }            
        }
        
        @Override
        public Class getColumnClass(int c) {
            // Every column reports Object, so the per-class editors and renderers are reached only
            // through the overridden getCellEditor and getCellRenderer.
            return Object.class;
        }
    }

    // Renderer a editor pro objekt Color
    private static class ColorRenderer extends JLabel implements TableCellRenderer, ListCellRenderer {

    /**
     * A JLabel is not opaque by default; without this its background, which carries the color,
     * would not be painted.
     */
    public ColorRenderer() {
        super();
        setOpaque(true);        
    }
    
    @Override    
    public Component getTableCellRendererComponent(JTable table, Object color, boolean isSelected, boolean hasFocus, int row, int column) {        
        // Only the background is set and no text, so the cell shows a plain swatch of the color;
        // any value that is not a Color fails the cast.
        setBackground((Color) color);
        return this;
    }    
    
    @Override
    public Component getListCellRendererComponent(JList list, Object color, int index, boolean isSelected, boolean cellHasFocus) {        
        // The combo list rows and the closed combo display get the same swatch.
        setBackground((Color) color);
        return this;
    }
}
   
    // *** Render a editor pro výběr zarovnání do 9 pozic (i otočených o 90°) ****
    // Musí implementovat pro comboboxy i pro tabulku.
    private static class AlignRenderer extends JLabel implements TableCellRenderer, ListCellRenderer {

    int align;    
    
    public AlignRenderer() {
        super();
        setOpaque(true);        
    }
    
    /**
     * Kept in the same order as ALIGNS, so icons[i] pictures ALIGNS[i]; each array has 18 entries,
     * the nine positions followed by their nine rotated forms.
     */
    private final Icon[] icons =
    new Icon[] {new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-lt.png")), 
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-ct.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-rt.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-lc.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-cc.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-rc.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-lb.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-cb.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-rb.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-lt90.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-ct90.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-rt90.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-lc90.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-cc90.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-rc90.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-lb90.png")),                
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-cb90.png")),
                new ImageIcon(getClass().getResource("/cz/solretro/revision/revisoftdb/images/align-rb90.png"))
    };
    /**
     * This order sets both the icon index and the order in which AlignEditor adds its combo items.
     */
    public static final TextObjectAlign[] ALIGNS =
    new TextObjectAlign[] {TextObjectAlign.ALIGN_TOP_LEFT, 
                           TextObjectAlign.ALIGN_TOP_CENTER,
                           TextObjectAlign.ALIGN_TOP_RIGHT,
                           TextObjectAlign.ALIGN_CENTER_LEFT,
                           TextObjectAlign.ALIGN_CENTER_CENTER, 
                           TextObjectAlign.ALIGN_CENTER_RIGHT,
                           TextObjectAlign.ALIGN_BOTTOM_LEFT,
                           TextObjectAlign.ALIGN_BOTTOM_CENTER,
                           TextObjectAlign.ALIGN_BOTTOM_RIGHT,
                           TextObjectAlign.ALIGN_TOP_LEFT_R90, 
                           TextObjectAlign.ALIGN_TOP_CENTER_R90,
                           TextObjectAlign.ALIGN_TOP_RIGHT_R90,
                           TextObjectAlign.ALIGN_CENTER_LEFT_R90,
                           TextObjectAlign.ALIGN_CENTER_CENTER_R90, 
                           TextObjectAlign.ALIGN_CENTER_RIGHT_R90,
                           TextObjectAlign.ALIGN_BOTTOM_LEFT_R90,
                           TextObjectAlign.ALIGN_BOTTOM_CENTER_R90,
                           TextObjectAlign.ALIGN_BOTTOM_RIGHT_R90
    };

    @Override    
    public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {        
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setBackground(table.getBackground());
            setForeground(table.getForeground());
        }    
        // Linear search for the value's index: ALIGN_CENTER_CENTER stops at idx 4 and shows
        // align-cc.png, while a value not in ALIGNS runs the loop to its end, leaving idx at 17
        // and showing the last icon.
        int idx = -1;
        for (TextObjectAlign algn : ALIGNS) {
            idx++;
            if (algn.equals(object)) break;
        }        
        setIcon(icons[idx]);   
        return this;
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object object, int index, boolean isSelected, boolean cellHasFocus) {        
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }    
        // Index -1 is the combo's closed display, where the icon is looked up by the value.
        if (index == -1) index = Arrays.asList(ALIGNS).indexOf(object);
        // Open list rows pass their position, which matches the ALIGNS index because AlignEditor
        // adds items in that order; when the value is not found, the label keeps the icon it had
        // before.
        if (index != -1) setIcon(icons[index]);       
        return this;
    }
    
}
    
    private static class AlignEditor extends DefaultCellEditor {
        
        public AlignEditor() {
            // A combo-based DefaultCellEditor selects the cell's current value when editing starts
            // and returns the selected item as the new value.
            super(new JComboBox());
            JComboBox box = (JComboBox) getComponent();
            AlignRenderer renderer = new AlignRenderer();
            // The renderer's preferred size sets the size of each row in the drop-down list.
            renderer.setPreferredSize(new Dimension(200, 20));
            box.setRenderer(renderer);
            for (TextObjectAlign align : AlignRenderer.ALIGNS) {
                box.addItem(align);
            }            
        }                
    }
    
    // **************************************************************************
    // * Render a editor pro výběr tloušťky čáry                                *
    // * Musí implementovat pro comboboxy i pro tabulku.                        *
    // **************************************************************************
    
    private static class StrokeRenderer extends JLabel implements TableCellRenderer, ListCellRenderer {

    int stroke;    
    
    public StrokeRenderer() {
        super();
        setOpaque(true);        
    }

    @Override    
    public Component getTableCellRendererComponent(JTable table, Object object, boolean isSelected, boolean hasFocus, int row, int column) {        
        if (isSelected) {
            setForeground(table.getSelectionForeground());
            setBackground(table.getSelectionBackground());
        } else {
            setBackground(table.getBackground());
            setForeground(table.getForeground());
        }          
        if (object != null) {
            // The width is formatted with the default locale's number format, so a width of 0.5
            // reads "0,5 mm" under a Czech locale and "0.5 mm" under an English one.
            setText(NumberFormat.getNumberInstance().format( ((BasicStroke)object).getLineWidth()) +" mm");
        } else {
            setText("? mm");
        }
        return this;        
    }
    
    @Override
    public Component getListCellRendererComponent(JList list, Object object, int index, boolean isSelected, boolean cellHasFocus) {        
        if (isSelected) {
            setBackground(list.getSelectionBackground());
            setForeground(list.getSelectionForeground());
        } else {
            setBackground(list.getBackground());
            setForeground(list.getForeground());
        }          
        if (object != null) {
            // Same text as in the table, so the closed combo matches the cell it edits.
            setText(NumberFormat.getNumberInstance().format( ((BasicStroke)object).getLineWidth()) +" mm");
        } else {
            setText("? mm");
        }        
        return this;
    }
    
    }
    
    private static class StrokeEditor extends DefaultCellEditor {
        
        public StrokeEditor() {
            super(new JComboBox());
            JComboBox box = (JComboBox) getComponent();
            StrokeRenderer renderer = new StrokeRenderer();
            renderer.setPreferredSize(new Dimension(200, 20));
            box.setRenderer(renderer);
            // The choices are the strokes in BaseObject.borderLine, in that order; the combo
            // preselects the entry equal to the cell value, and BasicStroke equality compares
            // width, cap, join and dash together.
            for (BasicStroke stroke : BaseObject.borderLine) {
                box.addItem(stroke);
            }            
        }
    }

    // * Editor pro výběr barvy ***********************************************
    private static class ColorEditor extends DefaultCellEditor {
        
        public ColorEditor() {
            super(new JComboBox());
            JComboBox box = (JComboBox) getComponent();
            ColorRenderer renderer = new ColorRenderer();
            // Each drop-down entry is a 200 by 15 swatch drawn by ColorRenderer.
            renderer.setPreferredSize(new Dimension(200, 15));
            box.setRenderer(renderer);            
            // The choice is limited to these 13 Color constants.
            box.addItem(Color.BLACK);            
            box.addItem(Color.BLUE);            
            box.addItem(Color.CYAN);            
            box.addItem(Color.DARK_GRAY);            
            box.addItem(Color.GRAY);            
            box.addItem(Color.GREEN);            
            box.addItem(Color.LIGHT_GRAY);  
            box.addItem(Color.MAGENTA);            
            box.addItem(Color.ORANGE);            
            box.addItem(Color.PINK);            
            box.addItem(Color.WHITE);            
            box.addItem(Color.YELLOW);            
            box.addItem(Color.RED);
        }
    }

    // **************************************************************************
    // * Editor odlišný pro float a double                                      *
    // **************************************************************************
    private static class FloatEditor extends DefaultCellEditor {
          public FloatEditor() {
            // Uses the default locale's number format, so the decimal separator the user types
            // must be the locale's own.
            super(new JFormattedTextField(NumberFormat.getInstance()));
        }
            @Override        
            public Component getTableCellEditorComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    int row,
                    int column) {
                // The superclass fills the field from value.toString(); setValue then shows the
                // number again through the locale format, and selectAll lets typing replace it.
                JFormattedTextField ftf =
                        (JFormattedTextField) super.getTableCellEditorComponent(
                            table, value, isSelected, row, column);
                ftf.setValue(value);
                ftf.selectAll();
                return ftf;
            }

            @Override
            public Object getCellEditorValue() {
                JFormattedTextField editor = (JFormattedTextField) getComponent();
                try {
                    // Parses the typed text; a ParseException is logged, and the field keeps the
                    // value it was given when editing began.
                    editor.commitEdit();
                } catch (ParseException ex) {
                    Logger.getLogger(PropertyTable.class.getName()).log(Level.SEVERE, null, ex);
                }
                Object obj = editor.getValue();
                // NumberFormat parses whole numbers to Long and others to Double, and both are
                // narrowed to Float: "3" gives 3.0f and 2.5 typed in the locale's form gives 2.5f,
                // so Double cells, which use this editor too, also receive a Float.
                if (obj instanceof Long) return Float.valueOf(((Long) obj).floatValue());
                else if (obj instanceof Double) return Float.valueOf(((Double) obj).floatValue());
                else return obj;
            }
    }

    // **************************************************************************
    // * Editor pro integer			                                          *
    // **************************************************************************
    
    private static class IntegerEditor extends DefaultCellEditor {
	public IntegerEditor() {
            // An integer-only format, so parsing stops at a decimal separator.
            super(new JFormattedTextField(NumberFormat.getIntegerInstance()));
	}

	@Override        
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            JFormattedTextField ftf = (JFormattedTextField) super.getTableCellEditorComponent(table, value, isSelected, row, column);
            // As in FloatEditor, the value is shown again through the format and selected for
            // overtyping.
            ftf.setValue(value);
            ftf.selectAll();
            return ftf;
        }

	@Override
        public Object getCellEditorValue() {
        JFormattedTextField editor = (JFormattedTextField) getComponent();
        try {
            // A ParseException is logged, and the value from the start of editing is returned.
            editor.commitEdit();
        } catch (ParseException ex) {
            Logger.getLogger(PropertyTable.class.getName()).log(Level.SEVERE, null, ex);
        }
        Object obj = editor.getValue();        
        // The parsed Long is narrowed to Integer; intValue keeps only the low 32 bits, so
        // 4294967297 becomes 1.
        if (obj instanceof Long) return Integer.valueOf(((Long) obj).intValue());
        else return obj;
	}
    }    
}
