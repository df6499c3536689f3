package cz.solretro.revision.revisoftdb;

import java.io.IOException;
import java.util.Date;

/**
 * This interface is for access to tables and data from gui, isnt more general than table model.
 */
public interface DatabaseTable {
  /**
   * Contstants for customer database.
   */
  public static final String CUSTOMER_DATABASE = "CUSTOMER";
  
  /**
   * Identification is key column for appliance (customer table too. Always unique.)
   */
  public static final String IDENTIFICATION = "IDENTIFICATION";
  /**
   * Appliance name or customer name.
   */
  public static final String DESCRIPTION = "DESCRIPTION";
  
  /**
   * Form for appliances or null for customer table.
   */
  public static final String FORM = "FORM";
  
  /**
   * Appliance type. Used for calculate formulars. 
   */
  public static final String TYPE = "TYPE";
  
  /**
   * Date and time of creation appliance or customer.
   */
  public static final String CREATED = "CREATED";

  /**
   * User name that account this appliance.
   */
  public static final String USER = "USER";

  //additional columns for appliance tables

  public static final String LOCATION = "LOCATION";
  public static final String LAST_REVISION = "LAST_REVISION";
  public static final String PROTOCOL_NUMBER = "PROTOCOL_NUMBER";
  public static final String NEXT_REVISION = "NEXT_REVISION";
  public static final String VISUAL_TEST = "VISUAL_TEST";
  public static final String FUNCTION_TEST = "FUNCTION_TEST";
  
  /**
   * When test is performed, it store short description here.
   */
  public static final String VISUAL_RESULT = "VISUAL_RESULT";

  /**
   * When test is performed, it store short description here.
   */
  public static final String FUNCTION_RESULT = "FUNCTION_RESULT";  
  
  /**
   * Result of test VISUAL_TEST & FUNCTION_TEST.
   */
  public static final String RESULT = "RESULT";

  /**
   * Reserved column names for appliance tables; PROTOCOL_NUMBER is not among them.
   */
  public static final String[] RESERVED_APPLIANCE_IDENTIFIERS = {IDENTIFICATION, DESCRIPTION, FORM, TYPE, CREATED, USER, LOCATION, LAST_REVISION, NEXT_REVISION, VISUAL_TEST, FUNCTION_TEST, VISUAL_RESULT, FUNCTION_RESULT, RESULT};
  /**
   * Customer tables have no TYPE and none of the revision or test columns.
   */
  public static final String[] RESERVED_CUSTOMER_IDENTIFIERS = {IDENTIFICATION, DESCRIPTION, FORM, CREATED, USER};

  /**
   * Width in pixels for columns created without an explicit width.
   */
  public static final int DEFAULT_COLUMN_WIDTH = 100;
  
  /**
     * Remove column by column index.
     * @param column
     */

  public void deleteColumn (int column);

  /**
     * Find Column for name string.
     * @param name
     * @return 
     */

  public int findColumn (String name);

  /**
   * User is asked on protocol creation.
   * @return 
   */
  public boolean getActualFunctionTest();

  /**
   * Protocol number.
   * @return Integer or null on error.
   */

  public Integer getActualProtocolNumber();

  /**
   * Name of the user working with the table.
   */
  public String getActualUser();

  /**
   * User is asked on protocol creation.
   * @return 
   */
  public boolean getActualVisualTest();


  /**
   * Number of rows, used as the valid row index range.
   */
  public int getRowCount();

  /**
   * Number of columns, used as the valid column index range.
   */
  public int getColumnCount();

  /**
   * Column identifier string.
   * @param column
   * @return String
   */
  public String getColumnName(int column);

  /**
   * Translated string id to human readable name.
   * @param column
   * @return String
   */

  public String getColumnLabel(int column);

  /**
   * Moves a column from one index to another.
   */
  public void moveColumn(int from, int to);

  /**
   * Order of columns on property form.
   * @param column
   * @return Integer or -1 for column hidden on property form.
   */
  public int getColumnOrder(int column);

  /**
   * Sets the readable label shown for a column.
   */
  public void setColumnLabel(int column, String label);

  /**
   * Return column width in pixels.
   * @param column
   * @return Integer
   */

  public int getColumnWidth(int column);

  /**
   * Value class of the column, used to convert imported text.
   */
  public Class getColumnClass(int column);

  /**
   * Name of the opened table.
   */
  public String getTableName();
  

  /**
   * Return value at column and row and keep last object if supports.
   * @param row
   * @param column
   * @return Object or null
   */

  public Object getValueAt(int row, int column);

  /**
   * Get object stored in table.
   * @param row
   * @param column
   * @return at column and row and keep last object if supports.
   */
  public Object getValueAt(int row, String column);

  /**
   * Create new column in style ProtocolNumer (StyleName, HumanName)
   * @param name
   * @param label
   * @param type
   * @param defValue
   * @param width
   */

  public void newColumn(String name, String label, Class type, Object defValue, int width);

  /**
   * Set width in pixels.
   * @param column
   * @param width
   */
  public void setColumnWidth(int column, int width);

  /**
   * Set value on row and column in form according to table model.
   * @param value
   * @param row
   * @param column
   */

  public void setValueAt(Object value, int row, int column);
  
  /**
   * Get actual row or -1 if there is no row.
   * @return int
   */
  public int getActualRow();
  /**
   * Selects the row that getValue and setValue work on.
   */
  public void setActualRow(int row);
  /**
   * Creates a new table with the given name.
   */
  public void create(String dbName);
  /**
   * Opens an existing table by name.
   */
  public void open(String tableName) throws IOException;
  /**
   * Closes the table and releases its storage.
   */
  public void close() throws IOException;

  /**
   * String used for identification of appliance type.
   * @return string or null
   */
  public String getActualForm();
  /**
   * Identification of the actual row.
   */
  public String getActualIdentification();
  /**
   * Description of the actual row.
   */
  public String getActualDescription();
  /**
   * Date of the last revision on the actual row.
   */
  public Date getActualLastRevision();
  /**
   * Date of the next revision on the actual row.
   */
  public Date getActualNextRevision();  
  /**
   * Creation date of the actual row.
   */
  public Date getActualCreated();
  /**
   * Location of the actual row.
   */
  public String getActualLocation();
  /**
   * Appliance type of the actual row.
   */
  public ApplianceType getActualType();

  /**
   * Add new row.
   */
  public void newRow();
  
  /**
   * Delete selected rows from table.
   * @param row Selected row indexes.
   */
  public void deleteRows(int[] row);
  
  /**
   * Value of the named column on the actual row.
   */
  public Object getValue(String name);
  /**
   * Sets the named column on the actual row.
   */
  public void setValue(String name, Object value);
}
