package cz.solretro.revision.revisoftdb;

/**
 * Callbacks used during database import.
 */
public interface DatabaseImportEvent {
    /**
     * Returns whether an existing row with this identification may be replaced.
     */
    public boolean canOverwrite(String identification);
    /**
     * Called for an imported column name that the table lacks.
     */
    public void createNewColumn(String id);
}
