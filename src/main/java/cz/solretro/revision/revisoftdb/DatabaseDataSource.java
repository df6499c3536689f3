/*
 * Resolves form field identifiers to values from the customer and appliance tables, the settings
 * and the selected instrument, and writes user-entered strings back into those tables. Text
 * starting with '=' holds one or more ';'-separated ids. getDatabaseString takes the first id that
 * getFieldIdentifier finds resolvable and passes it to getField. getField serves the reserved ids
 * itself and hands every other id to getDatabaseValue, which sends "A:" ids to the appliance table
 * (with computed pass/fail results) and "C:" ids to the customer table. Table work goes through a
 * DatabaseXmlFile backend, and actualCustomer records whether an appliance table is open. A static
 * cache, shared by all instances, keeps form pages under names ending in ".rsx", and castTo
 * converts values to a column's class.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.instrument.InstrumentAbstract;
import cz.solretro.revision.instrument.InstrumentFormat;
import cz.solretro.revision.instrument.InstrumentPu194;
import cz.solretro.revision.instrument.InstrumentPu294;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeMap;

public class DatabaseDataSource implements Serializable {

    static final long serialVersionUID = 72046828L;

    private DatabaseBase database;
    /**
     * Transient, so it is null after deserialization until one of the setInstrument overloads runs
     * again.
     */
    private transient InstrumentAbstract instrument;
    /**
     * This class reads and writes these two maps only through the getters and setters below.
     */
    private Map<String, Integer> unassignedExpiredAppliances;
    private Map<String, Integer> unassignedNonExpiredAppliances;
    private DatabaseTableMemory newAppliancesDatabase;
    /**
     * RESULT, FUNCTION_RESULT and VISUAL_RESULT are appliance pseudo-columns that
     * getApplianceTableValue computes instead of reading them, and isEditableField refuses them.
     */
    public static final String RESULT = "RESULT";
    public static final String FUNCTION_RESULT = "FUNCTION_RESULT";
    public static final String VISUAL_RESULT = "VISUAL_RESULT";
    /**
     * Name of the open appliance table, or null when none is open; isApplianceTableOpen tests
     * exactly this.
     */
    private String actualCustomer;
    /**
     * Supplies the localized PASS and FAILED texts that the result pseudo-columns return.
     */
    private ResourceBundle resBundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
    /**
     * Reserved identifiers that getField resolves from Settings or from the current appliance row;
     * without this, the A: ones would be read as plain appliance columns.
     */
    public static final String INSTRUMENT = "INSTRUMENT";
    public static final String PRODUCT_NUMBER = "PRODUCT_NUMBER";
    public static final String CLASS = "A:CLASS";
    public static final String GROUP = "A:GROUP";
    public static final String SUBTYPE = "A:SUBTYPE";
    public static final String USER_NOTE = "A:USER_NOTE";
    public static final String PROTOCOL_NUMBER_FORMAT = "A:PROTOCOL_NUMBER_FORMAT";

    /**
     * Picks the instrument for the port, then starts with an XML-file backend, an empty in-memory
     * table for new appliances and two empty unassigned maps.
     */
    public DatabaseDataSource(
            String instName,
            String portName) {
        setInstrument(instName, portName);
        database = new DatabaseXmlFile();
        newAppliancesDatabase = new DatabaseTableMemory();
        unassignedExpiredAppliances = new HashMap<String, Integer>();
        unassignedNonExpiredAppliances = new HashMap<String, Integer>();
    }

    public void openCustomerTable() throws IOException {
        database.openCustomerTable();
    }

    /**
     * Any name other than PU194 (in any letter case) selects the PU294 instrument, unknown names
     * included; a null name throws NullPointerException.
     */
    public void setInstrument(String name, String portName) {
        if (name.equalsIgnoreCase("PU194")) {
            instrument = new InstrumentPu194(portName);
        } else {
            instrument = new InstrumentPu294(portName);
        }
    }

    /**
     * Text that does not start with '=' is a literal and comes back unchanged; null returns null,
     * and an empty string returns null because getFieldIdentifier rejects it. Otherwise the first
     * resolvable id is read and formatted. Returns null when no id resolves or its value is null.
     */
    String getDatabaseString(String identifiers) {
        if (identifiers != null) {
            if ((identifiers.length() > 0) && (identifiers.charAt(0) != '=')) {
                return identifiers;
            }
        } else {
            return identifiers;
        }
        String fid = getFieldIdentifier(identifiers);
        Object obj = getField(fid);
        if (obj != null) {
            // Dates use the default-style date format of the default locale.
            if (obj instanceof java.util.Date) {
                return DateFormat.getDateInstance().format((java.util.Date) obj);
            } else if (obj instanceof Float) {
                // Floats are formatted for their measurement column: "A:U" passes "U", while a C:
                // id passes null.
                return InstrumentFormat.getInstance().format(obj, getApplianceFieldIdentification(fid));
            } else {
                return obj.toString();
            }
        }
        return null;
    }

    /**
     * Ids are matched in any letter case. When no current type or user exists, a CLASS, GROUP,
     * SUBTYPE or USER_NOTE lookup falls through to getDatabaseValue like any other id.
     */
    Object getField(String id) {
        if (id == null) {
            return null;
        } else if (INSTRUMENT.equalsIgnoreCase(id)) {
            return Settings.settings.getInstrument();
        } else if (PRODUCT_NUMBER.equalsIgnoreCase(id)) {
            return Settings.settings.getProductNumber();
        } else if (PROTOCOL_NUMBER_FORMAT.equalsIgnoreCase(id)) {
            DatabaseTable table = database.getApplianceTable();
            if (table != null) {
                Object obj = table.getValue(DatabaseTable.PROTOCOL_NUMBER);
                // Only an Integer protocol number is formatted; any other value, or no appliance
                // table, yields null.
                if ((obj != null) && (obj instanceof Integer)) {
                    StringBuilder builder = new StringBuilder(Settings.settings.getProtocolNumberFormat());
                    // The first '%' in the configured format is replaced by the number: format
                    // "R%" with 42 gives "R42". A format with no '%' returns the Integer itself.
                    int idx = builder.indexOf("%");
                    Integer pnum = (Integer) obj;
                    if (idx == -1) {
                        return obj;
                    }
                    builder.deleteCharAt(idx);
                    builder.insert(idx, pnum);
                    return builder.toString();
                }
            }
            return null;
        } else if (CLASS.equalsIgnoreCase(id)) {
            ApplianceType type = getApplianceTable().getActualType();
            if (type != null) {
                return ApplianceType.getApplianceClass(type);
            }
        } else if (GROUP.equalsIgnoreCase(id)) {
            ApplianceType type = getApplianceTable().getActualType();
            if (type != null) {
                return ApplianceType.getApplianceGroup(type);
            }
        } else if (SUBTYPE.equalsIgnoreCase(id)) {
            ApplianceType type = getApplianceTable().getActualType();
            if (type != null) {
                return ApplianceType.getApplianceSubType(type);
            }
        } else if (USER_NOTE.equalsIgnoreCase(id)) {
            String usr = getApplianceTable().getActualUser();
            if (usr != null) {
                return Settings.settings.getUserNote(usr);
            }
        }
        return getDatabaseValue(id);
    }

    /**
     * Returns the first id after '=' that is reserved, given back in its canonical spelling, or
     * whose database value is non-null. Returns null when none qualifies, when txt is shorter than
     * two characters, or when it lacks the leading '='. An id with no one-letter prefix and colon
     * always qualifies, because getDatabaseValue returns such text unchanged. E.g.
     * "=C:NAME;A:NAME" yields "C:NAME" when the customer row has a NAME value, and otherwise
     * "A:NAME" when the appliance row has one.
     */
    String getFieldIdentifier(String txt) {
        if (txt != null) {
            if (txt.length() < 2) {
                return null;
            }
            if (txt.charAt(0) == '=') {
                String[] ident = txt.substring(1).split(";");
                for (String id : ident) {
                    if (INSTRUMENT.equalsIgnoreCase(id)) {
                        return INSTRUMENT;
                    } else if (PRODUCT_NUMBER.equalsIgnoreCase(id)) {
                        return PRODUCT_NUMBER;
                    } else if (PROTOCOL_NUMBER_FORMAT.equalsIgnoreCase(id)) {
                        return PROTOCOL_NUMBER_FORMAT;
                    } else if (CLASS.equalsIgnoreCase(id)) {
                        return CLASS;
                    } else if (GROUP.equalsIgnoreCase(id)) {
                        return GROUP;
                    } else if (SUBTYPE.equalsIgnoreCase(id)) {
                        return SUBTYPE;
                    } else if (USER_NOTE.equalsIgnoreCase(id)) {
                        return USER_NOTE;
                    } else {
                        Object obj = getDatabaseValue(id);
                        if (obj != null) {
                            return id;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Installs a ready-made instrument directly, bypassing the name check of the other overload.
     */
    void setInstrument(InstrumentAbstract ins) {
        instrument = ins;
    }

    /**
     * True only if every bit of cap is set in the instrument's capability mask. Mask 0b0110 with
     * cap 0b0010 gives true, and with cap 0b0011 gives false; cap 0 always gives true.
     */
    public boolean checkInstrumentCapability(int cap) {
        int acap = instrument.getCapabilites();
        return ((acap & cap) == cap);
    }

    public DatabaseTable getCustomerTable() {
        return database.getCustomerTable();
    }

    public DatabaseTable getApplianceTable() {
        return database.getApplianceTable();
    }

    /**
     * Appends a customer row in which the id serves as both identification and description,
     * stamped with the current time and the settings' current user.
     */
    public void newCustomer(String id) {
        DatabaseTable cust = database.getCustomerTable();
        cust.newRow();
        cust.setValue(DatabaseTable.IDENTIFICATION, id);
        cust.setValue(DatabaseTable.DESCRIPTION, id);
        cust.setValue(DatabaseTable.CREATED, new Date());
        cust.setValue(DatabaseTable.USER, Settings.settings.getActualUser());
        cust.setValue(DatabaseTable.FORM, "customer");
    }

    /**
     * Creates the customer table with the same five columns that newCustomer fills.
     */
    public void createCustomerTable() {
        DatabaseTable table = database.getCustomerTable();
        table.create(DatabaseTable.CUSTOMER_DATABASE);
        newColumn(table, DatabaseTable.IDENTIFICATION, String.class);
        newColumn(table, DatabaseTable.DESCRIPTION, String.class);
        newColumn(table, DatabaseTable.FORM, String.class);
        newColumn(table, DatabaseTable.CREATED, Date.class);
        newColumn(table, DatabaseTable.USER, String.class);

    }

    /**
     * actualCustomer is set only after the open succeeds, so if openApplianceTable throws, the
     * previous state stays.
     */
    public void openAppliances(String name) throws IOException {
        database.openApplianceTable(name);
        actualCustomer = name;
    }

    /**
     * The column label is looked up in the resource bundle by column name; a missing key leaves
     * the label null instead of failing.
     */
    private void newColumn(DatabaseTable table, String name, Class cls) {
        String desc = null;
        try {
            desc = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString(name);
        } catch (MissingResourceException ex) {
        }
        table.newColumn(name, desc, cls, null, DatabaseTable.DEFAULT_COLUMN_WIDTH);

    }

    /**
     * Standard appliance columns; setDatabaseString can later add further String columns on
     * demand.
     */
    public void createApplianceColumns(DatabaseTable table) {
        newColumn(table, DatabaseTable.IDENTIFICATION, String.class);
        newColumn(table, DatabaseTable.DESCRIPTION, String.class);
        newColumn(table, DatabaseTable.LOCATION, String.class);
        newColumn(table, DatabaseTable.TYPE, ApplianceType.class);
        newColumn(table, DatabaseTable.FORM, String.class);
        newColumn(table, DatabaseTable.PROTOCOL_NUMBER, Integer.class);
        newColumn(table, DatabaseTable.CREATED, Date.class);
        newColumn(table, DatabaseTable.USER, String.class);
        newColumn(table, DatabaseTable.LAST_REVISION, Date.class);
        newColumn(table, DatabaseTable.NEXT_REVISION, Date.class);
        newColumn(table, DatabaseTable.FUNCTION_TEST, Boolean.class);
        newColumn(table, DatabaseTable.VISUAL_TEST, Boolean.class);

    }

    /**
     * Creates an empty appliance table named dbname with the standard columns and marks it as the
     * open one.
     */
    public void createAppliances(String dbname) {
        DatabaseTable table = database.getApplianceTable();
        table.create(dbname);
        createApplianceColumns(table);
        actualCustomer = dbname;
    }
    /**
     * Upper-case ids that getField handles itself; isEditableField and isReserved compare
     * upper-cased input against them.
     */
    private static final String[] RESERVED_ID = {
        INSTRUMENT,
        PRODUCT_NUMBER,
        CLASS, GROUP, SUBTYPE, USER_NOTE, PROTOCOL_NUMBER_FORMAT};
    /**
     * saveForm and getForm both append this suffix, so the two use the same cache key.
     */
    public static final String TEMPLATE_SUFFIX = ".rsx";

    /** Is identifier editable by user */
    public boolean isEditableField(String identifiers) {
        // Only the id before the first ';' is checked, after upper-casing, so column names are
        // looked up in upper case. identifiers must be non-empty, because charAt(0) is read
        // directly. Non-'=' text, reserved ids and the A: result pseudo-columns are not editable.
        // An existing A: or C: column is editable only if it holds Strings. Anything else is
        // editable, including an id whose column does not exist yet, which setDatabaseString would
        // create.
        if (identifiers == null) {
            return false;
        }
        if (identifiers.charAt(0) != '=') {
            return false;
        }
        int idx = identifiers.indexOf(';');
        String id;
        if (idx == -1) {
            id = identifiers.substring(1);
        } else {
            id = identifiers.substring(1, idx);
        }
        id = id.toUpperCase();
        for (String rid : RESERVED_ID) {
            if (rid.equals(id)) {
                return false;
            }
        }
        if (id.startsWith("A:")) {
            id = id.substring(2);

            if (RESULT.equals(id) || FUNCTION_RESULT.equals(id) || VISUAL_RESULT.equals(id)) {
                return false;
            }

            int cidx = database.getApplianceTable().findColumn(id);
            if (cidx != -1) {
                return database.getApplianceTable().getColumnClass(cidx) == String.class;

            }


        }
        if (id.startsWith("C:")) {
            id = id.substring(2);

            int cidx = database.getCustomerTable().findColumn(id);
            if (cidx != -1) {
                return database.getCustomerTable().getColumnClass(cidx) == String.class;

            }
        }
        return true;


    }

    /**
     * Matching ignores letter case. After RESERVED_ID, an A: id is checked against the instrument
     * identifiers and the reserved appliance names, and a C: id against the reserved customer
     * names; e.g. "c:x" becomes "C:X" and "X" is compared with
     * DatabaseTable.RESERVED_CUSTOMER_IDENTIFIERS.
     */
    public static boolean isReserved(String id) {
        if (id == null) {
            return false;
        }
        id = id.toUpperCase();
        for (String rid : RESERVED_ID) {
            if (rid.equals(id)) {
                return true;
            }
        }
        if (id.startsWith("A:")) {
            id = id.substring(2);
            for (String rid : InstrumentAbstract.IDENTIFIERS) {
                if (rid.equals(id)) {
                    return true;
                }
            }
            for (String res : DatabaseTable.RESERVED_APPLIANCE_IDENTIFIERS) {
                if (res.equals(id)) {
                    return true;
                }
            }
        }
        if (id.startsWith("C:")) {
            id = id.substring(2);
            for (String res : DatabaseTable.RESERVED_CUSTOMER_IDENTIFIERS) {
                if (res.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Writes str to the first listed id whose column exists, but only if that column holds
     * Strings. Finding an existing non-String column ends the method without writing. Ids without
     * a colon at index 1 are skipped, and an id shorter than two characters throws. A prefix
     * letter other than A or C keeps the table chosen for the previous id, which starts as the
     * customer table.
     */
    void setDatabaseString(String identifiers, String str) {
        if (identifiers != null) {
            if (identifiers.charAt(0) == '=') {
                String[] ident = identifiers.substring(1).split(";");
                DatabaseTable table = database.getCustomerTable();
                for (String id : ident) {
                    if (id.charAt(1) == ':') {
                        String subId = id.substring(2);

                        switch (id.charAt(0)) {
                            case 'a':
                            case 'A':
                                table = database.getApplianceTable();
                                break;
                            case 'c':
                            case 'C':
                                table = database.getCustomerTable();
                                break;


                        }
                        int idx = table.findColumn(subId);
                        if (idx != -1) {
                            Class cls = table.getColumnClass(idx);
                            if (cls != null) {
                                if (cls == String.class) {
                                    table.setValue(subId, str);
                                    return;
                                } else {
                                    return;
                                }
                            }
                        }
                    }

                }
                // If no listed column exists, only the first id gets a new String column with the
                // value. This is skipped when that id is reserved or has no prefix and colon.
                if (ident.length > 0) {
                    String id = ident[0];
                    if (isReserved(id)) {
                        return;
                    }
                    if (id.charAt(1) == ':') {
                        String subId = id.substring(2);

                        switch (id.charAt(0)) {
                            case 'a':
                            case 'A':
                                table = database.getApplianceTable();
                                break;

                            case 'c':
                            case 'C':
                                table = database.getCustomerTable();
                                break;
                        }
                        table.newColumn(subId, null, String.class, null, DatabaseTable.DEFAULT_COLUMN_WIDTH);
                        table.setValue(subId, str);
                    }
                }
            }
        }

    }

    /**
     * Strips an "A:" or "a:" prefix and returns the column name, so "A:U" yields "U". C: ids,
     * unprefixed text and text shorter than two characters give null.
     */
    String getApplianceFieldIdentification(String text) {
        if (text != null) {
            if (text.length() < 2) {
                return null;
            }
            if (text.charAt(1) == ':') {
                switch (text.charAt(0)) {
                    case 'a':
                    case 'A': {
                        return text.substring(2);
                    }
                }
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Plain ids read a column of the current row, and the three result ids are matched in any
     * letter case. VISUAL_RESULT and FUNCTION_RESULT turn the row's test flags into the localized
     * PASS or FAILED text. RESULT is PASS only when both tests passed, a type is set and no Float
     * measurement named by a configured limit is out of that limit for the type; a missing type
     * yields null. Returns null when there is no appliance table.
     */
    private Object getApplianceTableValue(String id) {

        DatabaseTable table = database.getApplianceTable();
        if (table != null) {
            if (VISUAL_RESULT.equalsIgnoreCase(id)) {
                if (!table.getActualVisualTest()) {
                    return resBundle.getString("FAILED");
                }
                return resBundle.getString("PASS");
            } else if (FUNCTION_RESULT.equalsIgnoreCase(id)) {
                if (!table.getActualFunctionTest()) {
                    return resBundle.getString("FAILED");
                }
                return resBundle.getString("PASS");

            } else if (RESULT.equalsIgnoreCase(id)) {
                if (table.getActualFunctionTest() && table.getActualVisualTest()) {
                    ApplianceType type = table.getActualType();
                    if (type == null) {
                        return null;
                    }
                    Map<String, SettingsLimit.Limit> limits = Settings.settings.getMeasurementLimits();
                    Iterator<String> iter = limits.keySet().iterator();
                    while (iter.hasNext()) {
                        String limId = iter.next();
                        Object obj = table.getValue(limId);
                        if (obj instanceof Float) {
                            Float value = (Float) obj;
                            SettingsLimit.Limit limit = limits.get(limId);
                            // Limits whose value in the row is not a Float are ignored, and the
                            // first out-of-limit measurement returns FAILED at once. E.g. with
                            // limits for two measurements where the row holds a Float for only
                            // one, only that one is tested.
                            boolean res = limit.isOutOfLimit(value, type);
                            if (res) {
                                return resBundle.getString("FAILED");
                            }
                        }
                    }
                    return resBundle.getString("PASS");

                } else {
                    return resBundle.getString("FAILED");
                }
            } else {
                return table.getValue(id);
            }

        }
        return null;
    }

    /**
     * "A:x" goes to the appliance table, computed results included, and "C:x" to the customer
     * table; the prefix letter may be in either case. Text without such a prefix, or shorter than
     * two characters, is returned unchanged as a literal, and only null gives null. E.g. "c:NAME"
     * reads column NAME of the current customer row, while "42" comes back as "42".
     */
    private Object getDatabaseValue(String text) {
        if (text != null) {
            if (text.length() < 2) {
                return text;
            }
            if (text.charAt(1) == ':') {
                switch (text.charAt(0)) {
                    case 'a':
                    case 'A': {
                        return getApplianceTableValue(text.substring(2));
                    }
                    case 'c':
                    case 'C': {
                        return database.getCustomerTable().getValue(text.substring(2));
                    }
                }
            }

        } else {
            return null;
        }
        return text;
    }

    /**
     * Closes the backend and marks no appliance table as open.
     */
    public void close() {
        database.close();
        actualCustomer = null;
    }

    public int getActualAppliance() {
        return database.getApplianceTable().getActualRow();
    }

    /**
     * Out-of-range indices, negatives included, are ignored and leave the current row unchanged.
     */
    public void setActualAppliance(int actualAppliance) {
        if ((actualAppliance < database.getApplianceTable().getRowCount()) && (actualAppliance >= 0)) {
            database.getApplianceTable().setActualRow(actualAppliance);
        }
    }

    /**
     * Only clears actualCustomer; it makes no call to the backend.
     */
    public void closeAppliances() {
        actualCustomer = null;
    }

    public boolean isApplianceTableOpen() {
        return (actualCustomer != null);
    }

    public InstrumentAbstract getInstrument() {
        return instrument;
    }

    public DatabaseTableMemory getNewAppliancesDatabase() {
        return newAppliancesDatabase;

    }

    /**
     * Writes the page under the given name, then caches it under that name with the .rsx suffix,
     * so a later getForm returns this page without reading the file. A null name does nothing, and
     * if writing throws, the cache is not updated.
     */
    public static void saveForm(PageObject page, String name, DatabaseDataSource source) throws IOException {

        if (name != null) {
            XmlFormWriter writer = new XmlFormWriter();
            writer.write(name, page);
            if (!name.endsWith(TEMPLATE_SUFFIX)) {
                name += TEMPLATE_SUFFIX;
            }
            formCache.put(name, page);
        }
    }

    /**
     * Fills the given page from the XML form file and hands the data source to the reader.
     */
    public static void loadForm(PageObject page, File file, DatabaseDataSource source) throws IOException {
        XmlFormReader reader = new XmlFormReader(source);
        reader.read(file, page);
    }
    /**
     * Static, so every DatabaseDataSource shares it; keys are file names ending in .rsx.
     */
    private static Map<String, PageObject> formCache = new TreeMap<String, PageObject>();

    /**
     * Appends .rsx when missing, so "protocol" is looked up as "protocol.rsx". Returns the cached
     * page, or else loads it from the settings' base directory and caches it. Returns null for a
     * null name or when loading throws IOException; a failed load is not cached, so the next call
     * tries the file again.
     */
    public static PageObject getForm(String name, DatabaseDataSource source) {
        if (name == null) {
            return null;
        }
        try {
            if (!name.endsWith(TEMPLATE_SUFFIX)) {
                name += TEMPLATE_SUFFIX;
            }
            PageObject page = formCache.get(name);
            if (page != null) {
                return page;
            }
            page = new PageObject();
            File file = new File(Settings.settings.getBaseDirectory(), name);
            loadForm(page, file, source);
            formCache.put(name, page);
            return page;
        } catch (IOException ex) {
        }
        return null;
    }

    public String getActualUser() {
        return Settings.settings.getActualUser();
    }

    public void setActualUser(String actualUser) {
        Settings.settings.setActualUser(actualUser);
    }

    public String getActualCustomer() {
        return actualCustomer;
    }

    /**
     * Converts a value to the class cls, and null stays null. Empty strings give null for every
     * target except String. A value of a type the target does not accept, or an unsupported cls,
     * throws ClassCastException.
     */
    static Object castTo(Class cls, Object obj) {
        if (obj == null) {
            return obj;
        }
        if (cls == String.class) {
            if (obj instanceof String) {
                return obj;
            } else {
                throw new ClassCastException();
            }
        } else if (cls == Date.class) {
            if (obj instanceof Date) {
                return obj;
            } else if (obj instanceof String) {
                try {
                    // Tries the short date-time pattern first and then the short date-only
                    // pattern; text matching neither gives null.
                    return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).parse((String) obj);
                } catch (ParseException ex) {
                    // fall back to date-only format
                }
                try {
                    return DateFormat.getDateInstance(DateFormat.SHORT).parse((String) obj);
                } catch (ParseException ex) {
                    // not a date
                }
                return null;
            } else {
                throw new ClassCastException();
            }
        } else if (cls == Float.class) {
            // Doubles are narrowed to float; an Integer is not accepted and reaches the
            // ClassCastException.
            if ((obj instanceof Float) || (obj instanceof Double)) {
                return ((Number) obj).floatValue();
            } else if (obj instanceof String) {
                String str = (String) obj;
                if (!str.equals("")) {
                    try {
                        return Float.parseFloat(str);
                    } catch (NumberFormatException ex) {
                        // E.g. "1,5" fails Float.parseFloat and is then parsed by the locale
                        // number format, giving 1.5 where the comma is the decimal separator. Text
                        // neither parser accepts becomes 0.
                        NumberFormat format = NumberFormat.getNumberInstance();
                        try {
                            return format.parse(str).floatValue();
                        } catch (ParseException ex1) {
                            return 0f;
                        }
                    }
                } else {
                    return null;
                }
            } else {
                throw new ClassCastException();
            }
        } else if (cls == Integer.class) {
            if (obj instanceof Integer) {
                return obj;
            } else if (obj instanceof String) {
                String str = (String) obj;
                if (!str.equals("")) {
                    // Integer.parseInt throws NumberFormatException for non-numeric text; it is
                    // not caught here.
                    return Integer.parseInt(str);
                } else {
                    return null;
                }
            } else {
                throw new ClassCastException();
            }
        } else if (cls == Boolean.class) {
            if (obj instanceof Boolean) {
                return obj;
            } else if (obj instanceof String) {
                String str = (String) obj;
                if (!str.equals("")) {
                    return Boolean.parseBoolean(str);
                } else {
                    return null;
                }
            } else {
                throw new ClassCastException();
            }
        } else if ((cls == ApplianceType.class) && (obj instanceof String)) {
            String str = (String) obj;
            if (!str.equals("")) {
                try {
                    return ApplianceType.getInstance(Integer.parseInt(str));
                } catch (NumberFormatException ex) {
                    return ApplianceType.getInstance(0);
                }
            } else {
                return null;
            }
        } else {
            throw new ClassCastException();
        }
    }

    /**
     * The getters return the held maps themselves, so changes a caller makes show up here; the
     * setters replace the references.
     */
    public Map<String, Integer> getUnassignedExpiredAppliances() {
        return unassignedExpiredAppliances;
    }

    public Map<String, Integer> getUnassignedNonExpiredAppliances() {
        return unassignedNonExpiredAppliances;
    }

    public void setUnassignedExpiredAppliances(Map<String, Integer> unassignedExpiredAppliances) {
        this.unassignedExpiredAppliances = unassignedExpiredAppliances;
    }

    public void setUnassignedNonExpiredAppliances(Map<String, Integer> unassignedNonExpiredAppliances) {
        this.unassignedNonExpiredAppliances = unassignedNonExpiredAppliances;
    }
}
