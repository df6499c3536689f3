package cz.solretro.revision.instrument;

import java.util.Date;

/**
 * Zprostredkovavajici interface pro zapisovani identifikace a dat do databaze
 *
 *
 */
public interface InstrumentDataAccess {

    /**
     * Nastavi cislo zarizeni
     */
    public void setNumber(String number);

    /**
     * Nastavi datum a cas posledni revize
     */
    public void setLastRevision(Date revDate);

    /**
     * Nastavuje hodnotu namerene veliciny
     */
    public void setDataItem(String identifier, float value);

    /**
     * Nastavi identifikacni string
     *
     * @param identification identifikacni retezec, muze byt null
     * @return true pokud lze pokracovat ve cteni dat
     */
    public boolean setIdentification(String identification);
}
