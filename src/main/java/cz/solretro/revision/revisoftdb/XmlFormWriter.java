/*
 * Saves a page and its nested objects as XML in the settings' base directory, in the layout that
 * XmlFormReader reads back. writeProperties asks each object for its properties and writes an
 * element named by the name property, with one child element per other property holding its value
 * as text. It then recurses into the objects of any Group.
 */
package cz.solretro.revision.revisoftdb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XmlFormWriter {
    
    /**
     * Shared scratch set that is cleared at the start of each writeProperties call. The recursion
     * starts only after this object's properties are written, so the reuse does not mix entries
     * between objects.
     */
    Properties properties = new Properties();
    
    private void writeProperties(XMLStreamWriter wr, BaseObject obj) throws XMLStreamException {
        properties.clear();
        obj.getProperties(properties);
        String name = properties.getProperty("name"); // NOI18N
        // An object that reports no name is skipped together with its children.
        if (name != null) {
            wr.writeStartElement(name);
            for (String key : properties.stringPropertyNames()) {
                if (! key.equals("name")) { // NOI18N
                    wr.writeStartElement(key);
                    wr.writeCharacters(properties.getProperty(key));
                    wr.writeEndElement();
                }
            }
            if (obj instanceof Group)
                for(BaseObject robj: ((Group)obj).getObjects())
                    writeProperties(wr, robj);
            wr.writeEndElement();
        }
    }
    
    public void write(String writeName, PageObject page) throws IOException {
        // writeName is resolved against the base directory, not the working directory.
        File file = new File(Settings.settings.getBaseDirectory(), writeName);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            XMLStreamWriter wr = XMLOutputFactory.newInstance().createXMLStreamWriter(fos, "utf8"); // NOI18N
            wr.writeStartDocument("utf8", "1.0"); // NOI18N
            wr.writeStartElement("ReviSoftDBForm"); // NOI18N
            wr.writeAttribute("Version", "1.0"); // NOI18N
            writeProperties(wr, page);
            wr.writeEndElement();
            wr.writeEndDocument();
            wr.close();
            fos.close();
        } catch (XMLStreamException ex) {
            fos.close();
            throw new IOException();
        }
    }
}
