/*
 * Rebuilds a form's object tree from an XML file in the layout that XmlFormWriter produces. read
 * clears the target group and, for each ReviSoftDBForm element, calls readProperties, which walks
 * the stream recursively. Child elements named group, stext, dbtext, barcode or image create
 * objects that are added to the current group and read in turn, while other child elements become
 * text properties of the object being read. Text, database and barcode objects receive the data
 * source given to the constructor.
 */
package cz.solretro.revision.revisoftdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlFormReader {

    /**
     * Passed to each text, database and barcode object created while reading.
     */
    private DatabaseDataSource databaseSource;

    /**
     * Consumes events up to the end tag named like the element the reader is positioned on. It
     * collects each leaf child's text under that child's name, plus name set to the element's own
     * name, and then hands the set to rbobj when it is non-null. Example: <stext><x>5</x></stext>
     * yields name=stext and x=5.
     */
    private void readProperties(XMLStreamReader rd, BaseObject rbobj, Group group) throws XMLStreamException {
        final Properties properties = new Properties();
        final StringBuilder builder = new StringBuilder();
        properties.clear();
        String name = rd.getLocalName();
        properties.setProperty("name", name); // NOI18N
        while (rd.hasNext()) {
            int elem = rd.next();
            switch(elem) {
                case XMLStreamConstants.START_ELEMENT: {
                        // Text before a start tag, such as indentation, is not part of its value.
                        builder.delete(0, builder.length());
                        String lname = rd.getLocalName();
                        // A page element inside a page group writes its properties onto that group
                        // itself instead of creating a child.
                        if (lname.equals("page") && group instanceof PageObject) { // NOI18N
                            readProperties(rd, group, group);
                        }
                        if (lname.equals("group")) { // NOI18N
                            final GroupObject newgroup = new GroupObject();
                            readProperties(rd, newgroup, newgroup);
                            group.add(newgroup);
                        }
                        BaseObject obj = null;
                        if (lname.equals("stext")) { // NOI18N
                            obj = new SimpleTextObject(databaseSource);
                         }
                        if (lname.equals("dbtext")) { // NOI18N
                            obj = new DatabaseObject(databaseSource);
                        }
                        if (rd.getLocalName().equals("barcode")) { // NOI18N
                            obj = new BarcodeObject(databaseSource);                              
                        }
                        if (rd.getLocalName().equals("image")) { // NOI18N
                            obj = new ImageObject();
                        }
                        // Unrecognised element names create no object; their text is still stored
                        // as a property when their end tag arrives.
                        if (obj != null) {
                            readProperties(rd, obj, group);
                            group.add(obj);
                        }
                    break;
                }
                case XMLStreamConstants.END_ELEMENT: {
                    // Stores the text gathered since the last tag under the closing element's
                    // name, then clears the buffer for the next child.
                    properties.setProperty(rd.getLocalName(), builder.toString());
                    builder.delete(0, builder.length());
                    if (rd.getLocalName().equals(name)) {
                        if (rbobj != null) {
                            rbobj.setProperties(properties);
                        }
                        return;
                    }
                    break;
                }
                // Text may arrive in several CHARACTERS events, so it is appended rather than
                // assigned.
                case XMLStreamConstants.CHARACTERS: {
                    builder.append(rd.getText());
                }
            }
        }
    }

    /**
     * Existing objects in the group are discarded before reading, so a file without a
     * ReviSoftDBForm element leaves the group empty.
     */
    public void read(File readFile, Group group) throws IOException {
        try (FileInputStream file = new FileInputStream(readFile)) {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // With these two settings off, the parser does not process DTD declarations or load
            // external entities named in the document.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader rd = factory.createXMLStreamReader(file, "utf8"); // NOI18N
            try {
                group.getObjects().clear();
                while (rd.hasNext()) {
                    int elem = rd.next();
                    switch (elem) {
                        case XMLStreamConstants.START_ELEMENT: {
                            String str = rd.getLocalName();
                            if (str.equals("ReviSoftDBForm")) { // NOI18N
                                readProperties(rd, null, group);
                            }                            
                            break;
                        }
                    }
                }
            } finally {
                rd.close();
            }
        } catch (XMLStreamException ex) {
           // Parse errors reach callers as an IOException with the stream error as its cause.
           throw new IOException(ex);
        }
    }
    
    public XmlFormReader(DatabaseDataSource dbs) {
        this.databaseSource = dbs;
    }
}
