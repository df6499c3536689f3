package cz.solretro.revision.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Simulated instrument: produces generated data and a fake progress transfer, with no hardware.
 */
public class InstrumentTest extends InstrumentAbstract {

    public InstrumentTest() {
        super(0);
    }

    private String identification = "TEST";
    private int progress;

    @Override
    public boolean getData(InstrumentDataAccess data) {
        Date date = new Date();
        if (!data.setIdentification(identification)) {
            return false;
        }
        // Makes 3334 groups of three numbers each, starting at 10 and stepping by 3, so the
        // numbers run from 10 to 10011. The first of each group repeats IF and RISO to give
        // several readings of the same item.
        for (int i = 10; i < 10010; i += 3) {
            data.setNumber(String.valueOf(i));
            data.setLastRevision(date);
            data.setDataItem(ULN, 230.5f);
            data.setDataItem(IN, 1.0f);
            data.setDataItem(P, 1250.0f);
            data.setDataItem(IDELTA, 0.0098f);
            data.setDataItem(IF, 0.0002f);
            data.setDataItem(IF, 0.0012f);
            data.setDataItem(IF, 0.0002f);
            data.setDataItem(RISO, 2000000.0f);
            data.setDataItem(RISO, 3000000.0f);
            data.setDataItem(RISO, 1000000.0f);
            data.setDataItem(RISO, 3000000.0f);
            data.setNumber(String.valueOf(i + 1));
            data.setLastRevision(date);
            data.setDataItem(ULN, 230.2f);
            data.setDataItem(IN, 1.4f);
            data.setDataItem(P, 2000.0f);
            data.setDataItem(ID, 0.008f);
            data.setDataItem(RISO, 1000000.0f);
            data.setNumber(String.valueOf(i + 2));
            data.setLastRevision(date);
            data.setDataItem(ULN, 230.2f);
            data.setDataItem(IN, 1.4f);
            data.setDataItem(P, 2000.0f);
            data.setDataItem(ID, 0.008f);
            data.setDataItem(RISO, 1000000.0f);
        }
        return true;
    }

    @Override
    public void getSetup(Properties setup) {
    }

    @Override
    public void setSetup(Properties setup) {
    }

    @Override
    public void setDatabase(InstrumentDatabaseAccess database) {
        // Takes the database identification, so setIdentification on that database is expected to
        // accept it.
        identification = database.getDatabaseIdentification();
    }

    @Override
    public void openTransfer(int section) throws IOException {
        progress = 0;
    }

    @Override
    public int transferDataPacket() throws IOException {
        if (progress < 100) {
            try {
                Thread.sleep(50);
                progress++;
            } catch (InterruptedException ex) {
                throw new IOException();
            }
            return progress;
        } else {
            return TRANSFER_DONE;
        }
    }

    @Override
    public void closeTransfer() {
    }

    @Override
    public String toString() {
        return "Test";
    }

    @Override
    public int getCapabilites() {
        return READ_DATA | WRITE_DATA | READ_SETUP | WRITE_SETUP | READ_DATABASE | WRITE_DATABASE | UPGRADE_FIRMARE;
    }

    @Override
    public void loadFirmware(InputStream istream) throws IOException {

        // do nothing
    }
}
