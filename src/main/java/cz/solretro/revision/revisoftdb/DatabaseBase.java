package cz.solretro.revision.revisoftdb;

import java.io.IOException;

/**
 * Access to the customer and appliance tables. At most one appliance table, for one customer, is
 * open at a time.
 */
public interface DatabaseBase {
    /**
     * Closes the database source and disposes any resources used.
     * After closing this object instance cannot be used anymore.
     */
    void close();
    /**
     * Returns customer table.
     * @return customer table.
     */
    DatabaseTable getCustomerTable();
    /**
     * Returns appliance table.
     * If appliance table is not opened returns null.
     * @return appliance table.
     */
    DatabaseTable getApplianceTable();
    /**
     * Opens the appliance table for the specified customer.
     * This table is accessible through getApplianceTable
     * method and is closed when openCustomerTable method is called.
     * @param customer identification of the customer
     * @throws IOException when appliance table cannot be opened
     */
    void openApplianceTable(String customer) throws IOException;
    
    /**
     * Opens customer table. This table is accessible through
     * getCustomerTable method. The appliance table is closed when
     * this method is called.
     * @throws IOException when customer table cannot be opened
     */
    void openCustomerTable() throws IOException;
    
}
