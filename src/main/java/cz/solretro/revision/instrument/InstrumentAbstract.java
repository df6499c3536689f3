package cz.solretro.revision.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * *** Pouziti *** 
 * 
 * Pro cteni instrumentu se pouziva metoda
 * getData(InstrumentDataAccess data), data se predavaji pres rozhrani InstrumentDataAccess
 * 
 * Pro praci s nastavenim a databazi se pouziji metody
 * getSetup(Properties setup), setSetup(Properties setup) a setDatabase(InstrumentDatabaseAccess database)
 * 
 * Ktere operace instrument podporuje, vraci metoda getCapabilites.
 * 
 * *** Implementace instrumentu ***
 * 
 * Pri implementaci noveho instrumentu je nutne, aby trida byla potomkem tridy InstrumentAbstract.
 * Nektere metody mohou mit prazdnou implementaci, pak se to musi projevit v hodnote vracene metodou getCapabilites.
 * 
 */

public abstract class InstrumentAbstract {
    /** identifikatory merenych velicin a udaju instrumentu */ 
    public final static String IDENTIFICATION = "IDENTIFICATION";
    public final static String LAST_REVISION = "LAST_REVISION";
    public final static String RISO = "RISO";
    public final static String RPE = "RPE";
    public final static String IN = "IN";
    public final static String IC = "IC";
    public final static String ULN = "ULN";
    public final static String P = "P";
    public final static String S = "S";
    public final static String T= "T";
    public final static String IDELTA = "IDELTA";
    public final static String ID = "ID";
    public final static String IPE = "IPE";
    public final static String IF = "IF";
    public final static String IM1 = "IM1";
    public final static String IM2 = "IM2";
    public final static String IM3 = "IM3";
    public final static String IM4 = "IM4";
    public final static String UR = "UR";
    public final static String RPM = "RPM";
    public final static String U1M = "U1M";
    public final static String U0P = "U0P";
    public final static String U0 = "U0";
    public final static String IWP = "IWP";

    /** Capabilites pro cteni a zapis parametru, mohou byt kombinovane */ 
    public final static int READ_DATA = 1;
    public final static int WRITE_DATA = 2;
    public final static int READ_SETUP = 4;
    public final static int WRITE_SETUP = 8;
    public final static int READ_DATABASE = 16;
    public final static int WRITE_DATABASE = 32;
    public final static int UPGRADE_FIRMARE = 4096; 
    
    /** seznam identifikatoru merenych velicin */
    public final static String []IDENTIFIERS = {RISO, RPE, IN, ULN,    P, S, T, IDELTA,   ID, IPE, IF, IM1, IM2, IM3, IM4, UR, RPM};
     
    /** navratovy kod metody transferDataPacket, ze se prenos dat uspesne ukoncil */
    public final static int TRANSFER_DONE = -1;
    
    
    /**
     * Tries to open the transfer (the instrument must answer its identification) and closes it.
     */
    boolean isConnected() {
        try {
            openTransfer(READ_DATA);
            closeTransfer();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * Memory image of the instrument, filled with 0xff on creation so unwritten bytes read as 0xff
     * rather than 0.
     */
    private byte []memory;
    
    public InstrumentAbstract(int memorySize) {
        memory = new byte[memorySize];
        Arrays.fill(memory, (byte)0xff);
    }
    
    protected byte getMemoryByte(int addr) {
        return memory[addr];
    }
    
    /**
     * Decodes a packed BCD byte, e.g. 0x47 gives 4*10+7 = 47; nibbles above 9 are not rejected.
     */
    protected byte getMemoryBcdByte(int addr) {
        // The byte is sign-extended here, but the masks keep only the low eight bits.
        int b = memory[addr];
        return (byte)(10*((b & 0xf0)>>4) + (b & 0x0f));
    }
    
    protected void getMemoryBytes(int addr, byte[] bytes) {
        System.arraycopy(memory, addr, bytes, 0, bytes.length);
    }       
    
    protected void setMemoryByte(int addr, byte b) {
        memory[addr] = b;
    }
    
    /**
     * Inverse of getMemoryBcdByte for 0..99, e.g. 47 becomes 0x47; larger or negative values give
     * a meaningless byte.
     */
    protected void setMemoryBcdByte(int addr, byte b) {
        memory[addr] = (byte)(((b/10)<<4) + b%10);
    }
    
    /**
     * Little-endian: low byte at addr, high byte at addr+1, e.g. 0x1234 is stored as 0x34, 0x12.
     */
    protected void setMemoryShort(int addr, int s) {
        memory[addr] = (byte)s;
        memory[addr+1] = (byte)(s>>8);
    }
    
    /**
     * Reads the little-endian pair and returns it as signed, so 0xFF,0xFF gives -1, not 65535.
     */
    protected short getMemoryShort(int addr) {
        return (short)((memory[addr] & 0xFF) + ((memory[addr + 1] & 0xFF)<<8));
    }
    
    protected void setMemoryBytes(int addr, byte[] bytes) {
        System.arraycopy(bytes, 0, memory, addr, bytes.length);
    }    
    
    /**
     * Fills from the given index up to the end of the memory.
     */
    protected void fillMemory(int from, byte b) {
        Arrays.fill(memory, from, memory.length, b);
    }

    protected void fillMemory(int from, int to, byte b) {
        Arrays.fill(memory, from, to, b);
    }
    
    protected void fillMemory(byte b) {
        Arrays.fill(memory, 0, memory.length, b);
    }
    /**
     * Writes the whole memory image, including bytes never filled from the instrument.
     */
    public void write(OutputStream os) throws IOException {
        os.write(memory);
    }
    
    /**
     * Nacte data z instrumentu
     * @param data data, do kterych se pisou identifikovane cilove veliciny
     * @return true = reading from instrument were successful, false = problem occurred
     */
    public abstract boolean getData(InstrumentDataAccess data);

    
    // nastavujici a cteci rozhrani pro zapis parametru pro instrumenty
    /**
     * Nacte setup data do objektu podle zadaneho capabilities
     * @param setup
     */
    public abstract void getSetup(Properties setup);
    /**
     * Nastavi data do objektu podle zadaneho capabilities z argumentu
     * @param setup
     */
    public abstract void setSetup(Properties setup);
    /**
     * Nastavi databazi instrumentu
     * @param database
     */
    public abstract void setDatabase(InstrumentDatabaseAccess database);

    /**
     * Volano pred metodou openTransfer pri capabilite UPGRADE_FIRMARE, nastavi binarku pro upgrade 
     * @param istream stream s binarkou firmwaru
     */
    public abstract void loadFirmware(InputStream istream) throws IOException;

    /**
     * Otevre prenos dat s instrumentem
     * @param section druh prenosu (capabilite)
     */
    public abstract void openTransfer(int section) throws IOException;
    /**
     * Prenese dalsi paket dat
     * @return int Procento zpracovaneho, nebo TRANSFER_DONE po ukonceni prenosu
     */
    public abstract int transferDataPacket() throws IOException;
    /**
     * Ukonci komunikaci s instrumentem
     */
    public abstract void closeTransfer();

    /** Vraci capabilites instrumentu - kombinaci nasledujicich konstant s bitovym OR
     * READ_DATA = 1; WRITE_DATA = 2; READ_SETUP = 4; WRITE_SETUP = 8; READ_DATABASE = 16; WRITE_DATABASE = 32; UPGRADE_FIRMARE = 4096;
     */
    public abstract int getCapabilites();

    
}
