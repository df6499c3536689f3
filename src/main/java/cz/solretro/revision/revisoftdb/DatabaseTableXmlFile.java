/*
 * Stores a memory table in a gzip-compressed XML file named after the table with ".data", inside
 * the base directory from the settings. The file holds a database root with one column element per
 * column (name, description, type, width, order), followed by one row element per row whose cell
 * elements follow storage order. open reads the whole file into memory through newColumn, newRow
 * and setValue, then clears modified. close writes the file back only when the table is named and
 * modified, and then empties memory.
 */
package cz.solretro.revision.revisoftdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class DatabaseTableXmlFile extends DatabaseTableMemory {

    /**
     * Dates are stored in this format, whatever the language, so a language change does not make
     * them unreadable.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Reads a cell: a date in the stored format first, then, as files written before hold them, in
     * the short format of the current locale.
     */
    private static Object castCell( Class cls, String text )
    {
        if ( cls == Date.class ) {
            try {
                return new SimpleDateFormat( DATE_FORMAT ).parse( text );
            }
            catch( ParseException ex ) {
            }
        }
        return DatabaseDataSource.castTo( cls, text );
    }

    void saveToXml( File file  ) throws IOException
    {
        // The streams are closed on every way out.
        try (FileOutputStream fos = new FileOutputStream(file);
             GZIPOutputStream gzip = new GZIPOutputStream(fos)) {

            // The writer encodes into the gzip stream; closing the gzip stream through
            // try-with-resources finishes the compressed file.
            XMLStreamWriter wr = XMLOutputFactory.newInstance()
                    .createXMLStreamWriter(gzip,"utf8");

            wr.writeStartDocument("utf8","1.0");
            wr.writeStartElement("database");
            wr.writeAttribute( "version", "1.0" );
            int colCnt = columns.size();
            for ( int i=0; i<colCnt; i++ ) {
                Column col = columns.get(i);
                // The newline before each column and row only makes the decompressed XML readable.
                wr.writeCharacters( "\n" );
                wr.writeStartElement("column");
                wr.writeStartElement("name");
                wr.writeCharacters(col.name);
                wr.writeEndElement();
                wr.writeStartElement("description");
                wr.writeCharacters(col.label);
                wr.writeEndElement();
                wr.writeStartElement("type");
                // Classes other than the listed ones are written as String; loadFromXml maps the
                // same names back to classes.
                String stype = "String";
                Class type = col.cls;
                if ( type == Date.class )
                    stype = "Date";
                if ( type == Float.class )
                    stype = "Float";
                if ( type == Boolean.class )
                    stype = "Boolean";
                if ( type == Integer.class )
                    stype = "Integer";
                if ( type == ApplianceType.class )
                    stype = "ApplianceType";

                wr.writeCharacters(stype);
                wr.writeEndElement();

                wr.writeStartElement("width");
                wr.writeCharacters(Integer.toString(col.width));
                wr.writeEndElement();

                wr.writeStartElement("order");
                wr.writeCharacters(Integer.toString(col.order));
                wr.writeEndElement();

                wr.writeEndElement(); // column

            }

            for ( int j=0; j<objects.size(); j++ ) {
                wr.writeCharacters( "\n" );
                wr.writeStartElement("row");
                // Moves the current row as it goes, so after a save the current row is the last
                // one written.
                setActualRow(j);
                for ( int i = 0; i < colCnt; i++ ) {
                    Object value = getValueAt(j, i );
                    wr.writeStartElement("cell");
                    // Null or unlisted values produce an empty cell element, which is read back by
                    // passing empty text to castCell.
                    if ( value instanceof String ) {
                        wr.writeCharacters(  (String)value );
                    }
                    if ( value instanceof Date ) {
                        // Dates use the stored format, which castCell reads back in any locale.
                        wr.writeCharacters( new SimpleDateFormat( DATE_FORMAT ).format( (Date)value ));
                    }
                    if ( value instanceof Boolean ) {
                        wr.writeCharacters( Boolean.toString( (Boolean)value) );
                    }
                    if ( value instanceof Float ) {
                        wr.writeCharacters( Float.toString( (Float)value) );
                    }
                    if ( value instanceof Integer ) {
                        wr.writeCharacters( Integer.toString( (Integer)value) );
                    }
                    if ( value instanceof ApplianceType ) {
                        wr.writeCharacters( Integer.toString( ApplianceType.toInteger( (ApplianceType)value) ));
                    }
                    wr.writeEndElement();
                }

                wr.writeEndElement();

            }

            wr.writeEndElement();
            wr.close();
        }
        catch( XMLStreamException ex ) {
            // Stream errors are turned into IOException so that callers handle a single exception
            // type.
            throw new IOException();
        }
    }

    void loadFromXml( File file ) throws IOException
    {
        // The streams are closed on every way out.
        try (FileInputStream fis = new FileInputStream(file);
             GZIPInputStream gzip = new GZIPInputStream(fis)) {

            XMLInputFactory factory = XMLInputFactory.newInstance();
            // With DTDs and external entities off, the parser reads only what is in the file
            // itself.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader rd = factory.createXMLStreamReader(gzip,"utf8");

            // col counts column elements while definitions are read, then is reset to 0 at each
            // row and counts cells.
            int col = 0;
            int row = 0;
            // Collects text between tags, because the parser may split one element's text over
            // several CHARACTERS events.
            StringBuilder chars = new StringBuilder();

            String actualColumnName = null;
            String actualColumnDescription = null;
            Class actualColumnType = null;
            // Width and order are not reset after each column, so a column without those elements
            // keeps the previous column's values.
            int actualWidth = DEFAULT_COLUMN_WIDTH;
            int actualOrder = -1;

            // Column identifiers in file order; the n-th cell of a row goes to the n-th name, and
            // cells beyond the known columns are skipped.
            List<String> columnNames = new ArrayList<>();

            while ( rd.hasNext() ) {
                int elem = rd.next();
                if ( elem == XMLStreamReader.START_ELEMENT ) {
                    String locName = rd.getLocalName();
                    chars.delete(0,chars.length());
                    if ( locName.equals("row" ) ) {
                        // newRow makes the new row current, which is where setValue puts each cell
                        // as it ends.
                        newRow();
                        col = 0;
                    }
                }
                if ( elem == XMLStreamReader.CHARACTERS ) {
                    chars.append(rd.getText());
                }
                if ( elem == XMLStreamReader.END_ELEMENT ) {
                    String locName = rd.getLocalName();
                    if ( locName.equalsIgnoreCase( "cell" ) ) {
                        if ( col < columnNames.size() ) {
                            Column dbcol = columns.get(col);
                            setValue(columnNames.get(col),castCell(dbcol.cls,chars.toString()));
                        }
                        col ++;
                    }
                    if ( locName.equalsIgnoreCase("column")) {
                        // The default is null because rows come after all column definitions; an
                        // order of -1 puts the column last.
                        newColumn( actualColumnName,actualColumnDescription,actualColumnType,null,actualWidth, actualOrder );
                        columnNames.add( actualColumnName );
                        actualColumnName = null;
                        actualColumnType = null;
                        actualColumnDescription = null;
                        col ++;
                    }

                    if ( locName.equalsIgnoreCase("description")) {
                        actualColumnDescription = chars.toString();
                    }
                    if ( locName.equalsIgnoreCase("name")) {
                        actualColumnName = chars.toString();
                    }
                    if ( locName.equalsIgnoreCase("type") ) {
                        String type = chars.toString();
                        actualColumnType = String.class;
                        if ( type.equalsIgnoreCase("Date")) {
                            actualColumnType = Date.class;
                        }
                        if ( type.equalsIgnoreCase("Float")) {
                            actualColumnType = Float.class;
                        }
                        if ( type.equalsIgnoreCase("Boolean")) {
                            actualColumnType = Boolean.class;
                        }
                        if ( type.equalsIgnoreCase("Integer")) {
                            actualColumnType = Integer.class;
                        }
                        if ( type.equalsIgnoreCase("ApplianceType")) {
                            actualColumnType = ApplianceType.class;
                        }
                    }
                    if ( locName.equalsIgnoreCase("width") ) {
                        String wid = chars.toString();
                        try {
                            actualWidth = Integer.parseInt(wid);
                        }
                        catch( NumberFormatException ex ) {
                            actualWidth = DEFAULT_COLUMN_WIDTH;
                        }
                    }
                    if( locName.equalsIgnoreCase("order") ) {
                        String ord = chars.toString();
                        try {
                            actualOrder = Integer.parseInt(ord);
                        }
                        catch( NumberFormatException ex ) {
                            actualOrder = -1;
                        }
                    }
                    // A visible element sets the width: "False" (in any case) hides the column
                    // with width 0, and anything else gives the default width.
                    if( locName.equalsIgnoreCase("visible") ) {
                        String vis = chars.toString();
                        if ( vis.equalsIgnoreCase("False") ) {
                            actualWidth = 0;
                        }
                        else {
                            actualWidth = DEFAULT_COLUMN_WIDTH;
                        }
                    }
                    if( locName.equalsIgnoreCase("row") ) {
                        row ++;
                    }
                    // Cleared after every end element, so one element's text never leaks into the
                    // next.
                    chars.delete(0,chars.length());
                }
            }

            // Display orders must be distinct and lie below the column count. On the first clash
            // or out-of-range value, every order is reset to storage position; for example, 0,2,2
            // becomes 0,1,2.
            Column[] orderedColumns = new Column[columns.size()];
            for ( int c=0; c<columns.size(); c++ ) {
                int order = columns.get(c).order;
                if ( order >= columns.size() ||
                     orderedColumns[order] != null ) {
                    /* there are bad column orders */
                    for ( int i=0; i<columns.size(); i++ )
                        columns.get(i).order = i;
                    break;
                }
                orderedColumns[order] = columns.get(c);
            }

            rd.close();
        }
        catch( XMLStreamException ex ) {
            throw new IOException();
        }

    }

    @Override
    public void open( String table ) throws IOException
    {
        // An open table is closed first, which saves it if it was modified.
        if ( name != null )
            close();

        name = table;
        File file = new File(Settings.settings.getBaseDirectory(), name + ".data" );
        try {
            loadFromXml(file);
        } catch ( IOException | RuntimeException ex ) {
            // A table that failed to load is dropped unnamed, so no later close writes the
            // partial table over its file.
            name = null;
            super.close();
            throw ex;
        }
        // Loading goes through newColumn and setValue, which set modified, so it is cleared for
        // the freshly read table.
        modified = false;
    }

    @Override
    public void close() throws IOException
    {
        // Only a named, modified table is written; name is cleared afterwards so that a repeated
        // close does not write again.
        if ( name != null ) {
            if ( modified ) {
                File file = new File( Settings.settings.getBaseDirectory(), name + ".data");
                saveToXml(file);
                modified = false;
            }
            name = null;
        }

        // Empties the in-memory columns and rows in every case.
        super.close();
    }

}
