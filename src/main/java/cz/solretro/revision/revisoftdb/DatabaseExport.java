/*
 * Contract for writing the selected rows of a DatabaseTable, given as row indices, to an export
 * target.
 */
package cz.solretro.revision.revisoftdb;

import java.io.IOException;
import java.util.ArrayList;

public interface DatabaseExport {

    public void write(DatabaseTable db, ArrayList<Integer> exportedItems) throws IOException;
}
