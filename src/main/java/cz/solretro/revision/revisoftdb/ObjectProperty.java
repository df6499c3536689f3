package cz.solretro.revision.revisoftdb;

/**
 * Interface for object properties. Makes possible to load and store properties of document objects.
 */

public interface ObjectProperty {
    /**
     * Fills names with each supported property and its type; the names are the keys for
     * getProperty and setProperty.
     */
    void getPropertiesNames(ObjectProperties names);
    Object getProperty(String sname);
    void setProperty(String sname, Object value);
}
