package cz.solretro.revision.instrument;

import java.util.Date;

/**
 * Zprostredkovavajici interface pro cteni databaze
 *
 *
 */
public interface InstrumentDatabaseAccess {

    /**
     * Navrati pocet polozek v tabulce
     */
    public int getCount();

    /**
     * Navrati identifikaci objektu podle zadaneho poradi
     * 
     * @param number poradove cislo 0 .. pocetPolozek - 1
     */
    public String getIdentification(int number);
    
    /**
     * Navrati popis objektu
     * @param number poradove cislo 0 .. pocetPolozek - 1
     */
    public String getDescription(int number);
    
    /**
     * Navrati umisteni objektu
     * @param number poradove cislo 0 .. pocetPolozek - 1
     */
    public String getLocation(int number);
    
    /**
     * Navrati datum a cas posledni revize
     * @param number poradove cislo 0 .. pocetPolozek - 1
     */
    public Date getLastRevision(int number);

    /**
     * Vraci identifikacni retezec databaze
     *
     * @return identifikacni retezec.
     */
    public String getDatabaseIdentification();
}
