/*
 * Copies the PU194's memory over a serial link into the 8192-byte buffer inherited from
 * InstrumentAbstract, then decodes 8-byte records into measured quantities. openTransfer resets
 * the page counter and opens the link. Repeated transferDataPacket calls store pages in order and
 * return a percentage until TRANSFER_DONE. getData then walks the buffer, so it only yields data
 * after a finished transfer. The setup, database and firmware methods do nothing, matching the
 * READ_DATA-only capability.
 */
package cz.solretro.revision.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Instrument for exchanging data with PU194.
 * 
 */
public class InstrumentPu194 extends InstrumentAbstract {
    
    private InstrumentPu194Transfer transfer = new InstrumentPu194Transfer();
    private byte[] transferBuffer = new byte [32];
    private String portName;
    /**
     * Number of the next page expected from the instrument; set to -1 once the link is closed.
     */
    private int transferCounter;
    
    // velikost jedne polozky v pameti a symbol polozky s identifikacnim cislem
    private static final int MEASURE_SIZE = 8;
    private static final int ID_NUMBER = 0x0f;
    
    /**
     * Omezi hodnotu polozky, pokud jeji absolutni hodnota dosahne overflow, vraci overflow
     * @param val polozka dat
     * @param overflow hodnota, oproti ktere se porovnava a s kterou se vraci
     */
    private float checkValue(int val, int overflow) {
        // The sign is lost on overflow, so val -3000 with overflow 2500 gives 2500, while -100
        // stays -100.
        int abs = val < 0 ? -val : val;
        return abs < overflow ? val : overflow;
    }
    
    private void addItem(int addr, InstrumentDataAccess data) {
        // Record layout: symbol in the low 5 bits of byte 0, little-endian shorts at +1 and +3,
        // and decimal-point codes at +5 and +6. Unfilled memory (0xff) gives symbol 31, which no
        // case handles.
        int symbol = getMemoryByte(addr) & 0x1F;
        int value1 = getMemoryShort(addr + 1);
        int value2 = getMemoryShort(addr + 3);
        int dp1 = getMemoryByte(addr + 5);
        int dp2 = getMemoryByte(addr + 6);
        
        // Symbols 9 to 11 take their reading from the second value and its decimal point.
        if ((symbol > 8 && symbol < 12)) {
            value1 = value2;
            dp1 = dp2;
        }

        switch (symbol) {
            case 1:
                // Tenths of a volt, so 1234 becomes 123.4 V and anything at or beyond 2500 becomes
                // 250.0 V.
                data.setDataItem(ULN, checkValue(value1, 2500) / 10f);
                break;
            case 2:
                data.setDataItem(IN, checkValue(value1, 1600) / 100f);
                break;
            case 3:
            {
                // The sign is dropped, and dp1 picks the multiplier, so 150 with dp1 3 gives 1.5e6
                // Ω. Any other dp1 reports no RISO value.
                if (value1 < 0)
                    value1 = -value1;
                
                switch (dp1) {
                    case 2:
                        data.setDataItem(RISO, checkValue(value1, 4000) * 1e5f);
                        break;
                    case 3:
                        data.setDataItem(RISO, checkValue(value1, 4000) * 1e4f);
                        break;
                    case 4:
                        data.setDataItem(RISO, checkValue(value1, 4000) * 1e3f);
                        break;
                }
                break;
            }
            case 4:
                if (dp1 == 4)
                    data.setDataItem(RPE, checkValue(value1, 2000) / 1000f);
                else 
                    data.setDataItem(RPE, checkValue(value1, 2000) / 100f);
                break;
            case 5:
                data.setDataItem(P, checkValue(value1, 4000));
                break;
            case 6:
                data.setDataItem(S, checkValue(value1, 4000));
                break;
            case 8:
                data.setDataItem(T, checkValue(value1, 4000) / 10f);
                break;
            case 9:
                data.setDataItem(RPM, checkValue(value1, 10000));
                break;
            case 10:
                data.setDataItem(IPE, checkValue(value1, 2000) / 100000f);
                break;
            case 11:
                data.setDataItem(IF, checkValue(value1, 4000) / 1e6f);
                break;
            case 12:
                data.setDataItem(ID, checkValue(value1, 2000) / 100000f);
                break;
            case 13:
                data.setDataItem(IDELTA, checkValue(value1, 2000) / 100000f);
                break;
            case 14:
                data.setDataItem(RPE, checkValue(value1, 2000) / 100f);
                break;
        }
    }
    
    
    
    /**
     * Konstruktor instrumentu vyzadujici zadani portu, ke kteremu je pripojen
     * @param portName 
     */
    public InstrumentPu194(String portName) {
        // 256 pages of 32 bytes, matching the divisor in transferDataPacket.
        super(8192);
        this.portName = portName;
    }
    
    @Override
    public boolean getData(InstrumentDataAccess data) {
        
        // A false answer stops reading before any number or item is set.
        if (!data.setIdentification(null))
            return false;

        for (int i=0; i<1000; i++) {
            byte id = getMemoryByte(i * MEASURE_SIZE);
            
            if (id == ID_NUMBER) {
                // The high part is scaled by 10000, so 12 and 3456 give 123456, which is
                // left-padded to "00123456".
                int number = getMemoryShort(i * MEASURE_SIZE + 3) * 10000 + getMemoryShort(i * MEASURE_SIZE + 1);
                StringBuilder builder = new StringBuilder(Integer.toString(number));
                int cnt = 8 - builder.length();
                
                for (int j =0; j<cnt; j++)
                    builder.insert(0, '0');
                    
                data.setNumber(builder.toString());
                
                // The revision date is the time of reading, not a value stored in the instrument.
                data.setLastRevision(new Date());
            } else {
                // prvni polozku nastav na nulu, neni identifikace
                if (i==0)
                    data.setNumber("0");
            
                // Every record that is not an identification is decoded, including 0xff filler,
                // which addItem ignores.
                addItem(i * MEASURE_SIZE, data);
            }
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
    }

    @Override
    public void openTransfer(int section) throws IOException {
        transferCounter = 0;
        // The counter is reset first because open may throw and leave the worker to close the
        // link.
        transfer.open(portName);
    }

    @Override
    public int transferDataPacket() throws IOException {
        int packetNum = transfer.readData(transferBuffer);
        
        if (packetNum!=TRANSFER_DONE) {
            
            // A repeated or out-of-order page leaves memory and the counter unchanged, so the same
            // percentage is returned again.
            if (packetNum==transferCounter) {
                setMemoryBytes(transferCounter*InstrumentPu194Transfer.PAGE_SIZE, transferBuffer);
                transferCounter++;
            }
            // For example, after 128 stored pages this returns 50.
            return (transferCounter*100) / 256;
        } else {
            transfer.close();
            transferCounter = -1;
            return TRANSFER_DONE;
        }
    }

    @Override
    public void closeTransfer() {
        transfer.close();
        transferCounter = -1;
    }

    @Override
    public String toString() {
        return "PU194";
    }

    @Override
    public int getCapabilites() {
        // Only READ_DATA is reported, since the setup, database and firmware methods are empty.
        return READ_DATA;
    }

    @Override
    public void loadFirmware(InputStream istream) throws IOException {
        
    }
}
