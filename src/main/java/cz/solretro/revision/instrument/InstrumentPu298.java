package cz.solretro.revision.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

/**
 * PU298 instrument: its memory is read in 256-byte packets and decoded into records of 8 bytes.
 * Settings are not supported.
 */
public class InstrumentPu298 extends InstrumentAbstract {

    private static final byte ID_NUMBER = 0;
    private static final byte ID_MEASURE = 1;
    private static final byte ID_DATE = 2;
    private static final int MEASURE_SIZE = 8;
    private InstrumentPu298Transfer transfer = new InstrumentPu298Transfer();
    private byte[] transferBuffer = new byte[InstrumentTransferType3.PAGE_SIZE];
    private String portName;
    private int transferCounter;
    private int transferPacketCount;
    private int transferFirstPacket;
    private int transferSection;

    public InstrumentPu298(String portName) {
        // The memory size 0x20000 is 512 packets of 256 bytes.
        super(0x20000);
        this.portName = portName;
    }

    @Override
    public boolean getData(InstrumentDataAccess data) {
        if (!data.setIdentification("PU298")) {
            return false;
        }
        // Scans a fixed 10000 records (80000 bytes). The first byte of each record is its type:
        // number, measurement or date. Any other type is skipped.
        for (int i = 0; i < 10000; i++) {
            byte id = getMemoryByte(i * MEASURE_SIZE);
            switch (id) {
                case ID_NUMBER:
                    int num = getMemoryShort(i * MEASURE_SIZE + 2);
                    data.setNumber(Integer.toString(num));
                    break;
                case ID_MEASURE:
                    // A measurement in the first record, before any number record, is filed under
                    // number "0".
                    if (i == 0) {
                        data.setNumber("0");
                    }
                    addItem(data, i * MEASURE_SIZE);
                    break;
                case ID_DATE:
                    Calendar cal = Calendar.getInstance();
                    int offset = i * MEASURE_SIZE;
                    // Date fields are BCD and the weekday at offset 4 is skipped. The month is
                    // made zero-based for Calendar, with 0 kept as 0. The year is 2000 plus two
                    // digits, e.g. 0x24 gives 2024.
                    int sec = getMemoryBcdByte(offset + 1);
                    int min = getMemoryBcdByte(offset + 2);
                    int hour = getMemoryBcdByte(offset + 3);
                    int day = getMemoryBcdByte(offset + 5);
                    int month = getMemoryBcdByte(offset + 6);
                    if (month != 0) {
                        month--;
                    }
                    int year = 2000 + getMemoryBcdByte(offset + 7);
                    cal.set(year, month, day, hour, min, sec);
                    data.setLastRevision(cal.getTime());
                    break;
            }
        }
        return true;
    }

    /**
     * Clamps a reading to the overflow limit. A magnitude at or above the limit returns +overflow,
     * even for negative values. For example, -3000 with 2000 gives 2000.
     */
    private float checkValue(short val, int overflow) {
        int abs = val < 0 ? -val : val;
        return (abs < overflow) ? val : overflow;
    }

    @SuppressWarnings("empty-statement")
    private void addItem(InstrumentDataAccess data, int addr) {
        short value1 = getMemoryShort(addr + 2);
        short value2 = getMemoryShort(addr + 4);

        // The byte after the type selects the quantity, and several ranges map to one item. The
        // divisor sets the unit. For example, ULN raw 2305 / 10 gives 230.5; IDELTA raw 980 /
        // 100000 gives 0.0098. Codes 17, 19 and above 21 store nothing.
        switch (getMemoryByte(addr + 1)) {
            case 0:
            case 1:
            case 2:
                data.setDataItem(ULN, checkValue(value1, 2500) / 10.0f);
                break;
            case 3:
            case 4:
            case 5:
                data.setDataItem(IN, checkValue(value1, 4000) / 100.0f);
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                data.setDataItem(P, checkValue(value1, 10000));
                break;
            case 10:
            case 11:
            case 12:
            case 13:
                data.setDataItem(S, checkValue(value1, 10000));
                break;
            case 14:
                data.setDataItem(IDELTA, checkValue(value1, 2000) / 100000.0f);
                break;
            case 15:
                data.setDataItem(IPE, checkValue(value1, 2000) / 100000.0f);
                break;
            case 16:
                data.setDataItem(IF, checkValue(value1, 4000) / 100000.0f);
                break;
            case 18:
                data.setDataItem(U1M, checkValue(value1, 2000) / 10.0f);
                break;
            case 20:
                data.setDataItem(IWP, checkValue(value1, 2000) / 100000.0f);
                break;
            case 21:
                data.setDataItem(U0, checkValue(value1, 2000) / 10.0f);
                // Code 21 is the only one that also uses the second value, at offset 4.
                data.setDataItem(U0P, checkValue(value2, 2000) / 10.0f);
                break;
        }
    }

    @Override
    public void getSetup(Properties setup) {
    }

    @Override
    public void setSetup(Properties setup) {
    }

    @Override
    public void setDatabase(InstrumentDatabaseAccess database) {
    }

    @Override
    public void openTransfer(int section) throws IOException {
        transferSection = section;
        transferCounter = 0;
        transfer.open(portName);
        switch (section) {
            case READ_DATA:
            case WRITE_DATA:
                transferFirstPacket = 0;
                transferPacketCount = 320;
                break;
            case READ_SETUP:
            case WRITE_SETUP:
            case READ_DATABASE:
            case WRITE_DATABASE:
                transferCounter = -1;
                transferPacketCount = 0;
                transferFirstPacket = 0;
                transfer.close();
                break;
            case UPGRADE_FIRMARE:
                transferFirstPacket = 0;
                transferPacketCount = transfer.getFirmwarePacketCount();
                try {
                    transfer.firmwarePool();
                    transfer.sendSignature();
                } catch (IOException ex) {
                    // On a firmware start failure, the port is closed and the state is marked idle
                    // before rethrowing.
                    transferCounter = -1;
                    transfer.close();
                    throw new IOException(ex);
                }
                break;
            default:
                transferCounter = -1;
                transferPacketCount = 0;
                transferFirstPacket = 0;
                transfer.close();
                throw new IOException("No section selected");
        }
    }

    @Override
    public void loadFirmware(InputStream istream) throws IOException {
        transfer.loadFirmware(istream);
    }

    @Override
    public int transferDataPacket() throws IOException {
        if (transferCounter != -1) {
            if (transferCounter < transferPacketCount) {
                switch (transferSection) {
                    case READ_DATA:
                    case READ_SETUP:
                    case READ_DATABASE:
                        // The packet index is passed as a char, so indexes above 65535 would wrap.
                        transfer.readData((char) (transferCounter + transferFirstPacket), transferBuffer);
                        setMemoryBytes((transferCounter + transferFirstPacket) * InstrumentTransferType3.PAGE_SIZE, transferBuffer);
                        break;
                    case WRITE_DATA:
                    case WRITE_SETUP:
                    case WRITE_DATABASE:
                        getMemoryBytes((transferCounter + transferFirstPacket) * InstrumentTransferType3.PAGE_SIZE, transferBuffer);
                        transfer.writeData((char) (transferCounter + transferFirstPacket), transferBuffer);
                        break;
                    case UPGRADE_FIRMARE:
                        transfer.sendFirmwarePacket(transferCounter);
                        break;
                }
                transferCounter++;
                return transferCounter * 100 / transferPacketCount;
            } else {
                transfer.close();
                transferCounter = -1;
                return TRANSFER_DONE;
            }
        } else {
            return 0;
        }
    }

    @Override
    public void closeTransfer() {
        transfer.close();
        transferCounter = -1;
    }

    @Override
    public String toString() {
        return "PU298";
    }

    @Override
    public int getCapabilites() {
        return READ_DATA;
    }
}
