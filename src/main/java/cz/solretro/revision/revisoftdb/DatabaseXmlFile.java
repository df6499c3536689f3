/*
 * A memory database whose customer and appliance tables each read from and write to their own XML
 * file.
 */
package cz.solretro.revision.revisoftdb;

public class DatabaseXmlFile extends DatabaseMemory
{

    public DatabaseXmlFile()
    {
        customer = new DatabaseTableXmlFile( );
        appliance = new DatabaseTableXmlFile( );
    }

}
