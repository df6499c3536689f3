package cz.solretro.revision.revisoftdb;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of object properties.
 */

public class ObjectProperties {
    /**
     * Parallel lists: types[i] is the type of properties[i], and both must only be changed through
     * add and clear.
     */
    private List<String> properties = new ArrayList<String>();
    private List<Class> types = new ArrayList<Class>();

    /**
     * Returns the live list; editing it directly breaks alignment with types.
     */
    public List<String> getProperties() {
        return properties;
    }

    /**
     * Adds new property with given key and class type.
     *
     * @param name property name
     * @param type property class type
     */
    public void add(String name, Class type) {
        int idx = properties.indexOf(name);
        // Duplicate names are ignored and keep their first type.
        if (idx == -1) {
            properties.add(name);
            types.add(type);
        }
    }

    public String getName(int idx) {
        return properties.get(idx);
    }

    /**
     * Returns the property class type.
     *
     * @param idx index of property
     * @return property class type
     */
    public Class getType(int idx) {
        return types.get(idx);
    }

    /**
     * Removes all mappings from this collection elements.
     */
    public void clear() {
        properties.clear();
        types.clear();
    }

    /**
     * Returns number of key- value mappings.
     * 
     * @return number of mappings
     */
    public int size() {
        return properties.size();
    }


}
