package cz.solretro.revision.revisoftdb;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Memory database (only access to memory).
 */
public class DatabaseMemory implements DatabaseBase {
    /**
     * Both tables live only in memory.
     */
    protected DatabaseTableMemory customer = new DatabaseTableMemory();
    protected DatabaseTableMemory appliance = new DatabaseTableMemory();
    
    /**
     * Close database.
     */
    public void close() {
        // Each close is tried separately so a failure on the customer table does not keep the
        // appliance table open.
        try { customer.close(); } catch (IOException ex) {
            Logger.getLogger(DatabaseMemory.class.getName()).log(Level.SEVERE, null, ex);
        }
        try { appliance.close(); } catch (IOException ex) {
            Logger.getLogger(DatabaseMemory.class.getName()).log(Level.SEVERE, null, ex);
        }        
    }

    /**
     *  Return table that store information about tested device.
     * @return Appliance table.
     */
    public DatabaseTable getApplianceTable() {
        return appliance;
    }

    /**
     * Open selected appliance table.
     * @param id Appliance table identifier.
     * @throws java.io.IOException 
     */
    public void openApplianceTable(String id) throws IOException {
        appliance.open(id);
    }

    /**
     * 
     * @return Return table that contains information about owner of appliance.
     */
    public DatabaseTable getCustomerTable() {
        return customer;
    }

    /**
     * Open customer table. 
     * @throws java.io.IOException 
     */
    public void openCustomerTable() throws IOException {        
        customer.open(DatabaseTable.CUSTOMER_DATABASE);
    }
    
    public boolean isApplianceDatabaseOpen() {
        // Always true for the memory database.
        return true;
    }
}
