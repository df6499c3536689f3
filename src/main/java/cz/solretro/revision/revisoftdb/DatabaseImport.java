package cz.solretro.revision.revisoftdb;

import java.io.IOException;

/**
 * Import of data into a database table.
 */
public interface DatabaseImport {
    /**
     * Reads rows into db; event supplies overwrite decisions and column creation.
     */
    public void read(DatabaseTable db, DatabaseImportEvent event) throws IOException;
}
