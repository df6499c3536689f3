/*
 * Checks measurement limits: the defaults from saveNew, which reading counts as worse, which
 * LimitItem applies to a given ApplianceType, the replacement of an item of the same type, and a
 * round trip through save and load to a temporary file together with the users list. Each test
 * builds its own Settings, so no state passes between tests. A limit is looked up by measurement
 * id, and its items are matched to an appliance by group, class and subtype.
 */
package cz.solretro.revision.revisoftdb;

import cz.solretro.revision.revisoftdb.ApplianceType.ApplianceClass;
import cz.solretro.revision.revisoftdb.ApplianceType.ApplianceGroup;
import cz.solretro.revision.revisoftdb.ApplianceType.ApplianceSubType;
import cz.solretro.revision.revisoftdb.SettingsLimit.Limit;
import cz.solretro.revision.revisoftdb.SettingsLimit.LimitItem;
import java.io.File;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Measurement limits as Settings creates, saves and loads them and TransferDialog and
 * DatabaseDataSource ask them; users saved and loaded with them.
 */
public class SettingsLimitTest {

    private static ApplianceType type(ApplianceGroup g, ApplianceClass c, ApplianceSubType s) {
        return new ApplianceType(g, c, s);
    }

    @Test
    public void worseReadingOfMaximumAndMinimum() {
        Settings settings = new Settings();
        // saveNew fills in the default limits that every test below relies on, including RPE, RISO
        // and IM1.
        settings.saveNew();
        Limit rpe = settings.getMeasurementLimit("RPE");
        // RPE behaves as a maximum, where a higher reading is worse; RISO below behaves as a
        // minimum, where a lower one is.
        assertTrue(rpe.isWorse(0.5f, 0.2f));
        assertFalse(rpe.isWorse(0.1f, 0.2f));
        Limit riso = settings.getMeasurementLimit("RISO");
        assertTrue(riso.isWorse(1e6f, 2e6f));
        assertFalse(riso.isWorse(3e6f, 2e6f));
    }

    @Test
    public void specificItemWinsForApplianceType() {
        Settings settings = new Settings();
        settings.saveNew();
        Limit riso = settings.getMeasurementLimit("RISO");
        // class I TYPE45 has its own 2 MOhm item beside the 1 MOhm one of every class I
        assertTrue(riso.isOutOfLimit(1.5e6f, type(ApplianceGroup.A_B, ApplianceClass.I, ApplianceSubType.TYPE45)));
        assertFalse(riso.isOutOfLimit(1.5e6f, type(ApplianceGroup.A_B, ApplianceClass.I, ApplianceSubType.TYPE12)));
        // The class II appliance is expected to be out of limit at 1.5 MΩ as well.
        assertTrue(riso.isOutOfLimit(1.5e6f, type(ApplianceGroup.C_CF, ApplianceClass.II, ApplianceSubType.TYPE12)));
        // the ApplianceType() item holds for every type
        Limit rpe = settings.getMeasurementLimit("RPE");
        assertTrue(rpe.isOutOfLimit(0.4f, type(ApplianceGroup.C_CF, ApplianceClass.II, ApplianceSubType.TYPE6)));
        assertFalse(rpe.isOutOfLimit(0.2f, type(ApplianceGroup.C_CF, ApplianceClass.II, ApplianceSubType.TYPE6)));
        // unless a more specific item, set after it, names the type
        rpe.setLimit(new LimitItem(type(ApplianceGroup.UNKNOWN, ApplianceClass.II, ApplianceSubType.UNKNOWN), 1f));
        assertFalse(rpe.isOutOfLimit(0.4f, type(ApplianceGroup.C_CF, ApplianceClass.II, ApplianceSubType.TYPE6)));
        assertTrue(rpe.isOutOfLimit(0.4f, type(ApplianceGroup.C_CF, ApplianceClass.I, ApplianceSubType.TYPE6)));
        // no item for the type: never out of limit
        Limit im1 = settings.getMeasurementLimit("IM1");
        assertFalse(im1.isOutOfLimit(0f, type(ApplianceGroup.A_B, ApplianceClass.I, ApplianceSubType.TYPE12)));
        // This B_BF class I TYPE6 appliance is expected to be out of limit at zero.
        assertTrue(im1.isOutOfLimit(0f, type(ApplianceGroup.B_BF, ApplianceClass.I, ApplianceSubType.TYPE6)));
    }

    @Test
    public void setLimitReplacesItemOfSameType() {
        Settings settings = new Settings();
        settings.saveNew();
        Limit rpe = settings.getMeasurementLimit("RPE");
        // An item for the all-types ApplianceType() replaces the existing one rather than being
        // added beside it, so one item remains.
        rpe.setLimit(new LimitItem(new ApplianceType(), 1f));
        assertEquals(1, rpe.getLimits().size());
        assertFalse(rpe.isOutOfLimit(0.5f, new ApplianceType()));
    }

    @Test
    public void limitsSurviveSaveAndLoad() throws Exception {
        Settings settings = new Settings();
        settings.saveNew();
        settings.getMeasurementLimit("RISO").setLimit(new LimitItem(
                type(ApplianceGroup.UNKNOWN, ApplianceClass.II, ApplianceSubType.UNKNOWN), 7e6f));
        File file = File.createTempFile("settings", ".ini");
        file.deleteOnExit();
        settings.save(file);

        Settings loaded = new Settings();
        loaded.load(file);
        assertEquals(settings.getMeasurementNames(), loaded.getMeasurementNames());
        for (String id : settings.getMeasurementNames()) {
            Limit saved = settings.getMeasurementLimit(id);
            Limit read = loaded.getMeasurementLimit(id);
            // The same Limit subclass after loading keeps the maximum or minimum rule.
            assertEquals(id, saved.getClass(), read.getClass());
            assertEquals(id, saved.getLimits().size(), read.getLimits().size());
            for (LimitItem item : saved.getLimits()) {
                ApplianceType t = item.getType();
                // Values must match exactly, with a tolerance of zero.
                assertEquals(id, item.getValue(), read.getLimit(t).getValue(), 0f);
                assertEquals(t, read.getLimit(t).getType());
            }
        }
        ApplianceType classII = type(ApplianceGroup.A_B, ApplianceClass.II, ApplianceSubType.TYPE12);
        // The 7 MΩ class II item survived loading, so 6 MΩ is out of limit.
        assertTrue(loaded.getMeasurementLimit("RISO").isOutOfLimit(6e6f, classII));
    }

    /**
     * A user without a note is saved; a user and a limit removed before a second save stay
     * removed; the users list already shown follows a load.
     */
    @Test
    public void secondSaveKeepsOnlyTheCurrentUsersAndLimits() throws Exception {
        Settings settings = new Settings();
        settings.saveNew();
        // Bob has a null note, which save must handle.
        settings.setUsers(java.util.List.of(new Settings.User("Anna", "inspector"), new Settings.User("Bob", null)));
        File file = File.createTempFile("settings", ".ini");
        file.deleteOnExit();
        settings.save(file);
        // Bob and IM1 are removed before the second save to the same file, which must then hold
        // neither.
        settings.setUsers(java.util.List.of(new Settings.User("Anna", "inspector")));
        settings.removeMeasurementLimit(settings.getMeasurementLimit("IM1"));
        settings.save(file);

        Settings loaded = new Settings();
        // The model is fetched before load, so load must update this same instance.
        Settings.UsersListModel users = loaded.getUsersListModel();
        assertEquals(0, users.getSize());
        loaded.load(file);
        assertEquals(1, users.getSize());
        assertEquals("Anna", users.getElementAt(0).toString());
        assertEquals("inspector", loaded.getUserNote("Anna"));
        assertNull(loaded.getMeasurementLimit("IM1"));
    }
}
