/*
 * Maps a PU294 instrument's memory image to and from the program's data model, and moves that
 * image through the port named at construction in page-sized packets. A transfer starts with
 * openTransfer, which picks a packet range for the section. transferDataPacket is then called
 * repeatedly, copying one page per call between the instrument and the inherited image until it
 * returns TRANSFER_DONE; closeTransfer ends it early. After a read, getData decodes numbers,
 * measurement records and dates from the image, and getSetup decodes the setup bytes. Before a
 * write, setSetup and setDatabase encode properties and the database into the same image.
 */
package cz.solretro.revision.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class InstrumentPu294 extends InstrumentAbstract {

    /**
     * Each location name takes 24 bytes, the 8 groups of 3 bytes that setMemoryString writes;
     * index 999 at 0x14000 ends at 0x19DC0, below DB_OFFSET.
     */
    private static final int LOCATION_ITEM_SIZE = 24;
    private static final int LOCATION_ADDRESS = 0x14000;

    /**
     * Database entry layout: identifier at +0 (7 BCD bytes), packed description at +7 (24 bytes),
     * location index at +32 and compressed date at +34. With at most 4000 entries the table ends
     * at 0x1A000 + 4000 * 36 = 0x3D280, inside the 0x40000-byte image.
     */
    private static final int DB_ITEM_SIZE = 36;
    private static final int DB_OFFSET = 0x1A000;
    private static final int DB_LOCATION_OFFSET = DB_OFFSET + 32;
    private static final int DB_DESCRIPTION_OFFSET = DB_OFFSET + 7;
    private static final int DB_DATE_OFFSET = DB_OFFSET + 34;

    /**
     * Kinds of 8-byte records in the measurement area, told apart by the record's first byte;
     * getData ignores any other kind.
     */
    private static final byte ID_NUMBER = 0;
    private static final byte ID_MEASURE = 1;
    private static final byte ID_DATE = 2;
    /**
     * The measurement area holds 8000 records of 8 bytes from 0x280, ending at 0xFC80.
     */
    private static final int MEASURE_OFFSET = 0x280;
    private static final int MEASURE_SIZE = 8;

    /**
     * Identifiers hold at most 14 digits, two BCD digits per byte in 7 bytes.
     */
    private static final int MAX_ID_LENGTH = 14;

    /**
     * Setup addresses: language byte at 0, RPE beep flag at 1, RPE beep limit in bytes 2-3 in
     * hundredths, number beep flag at 4.
     */
    private final static int PROPERTY_LANGUAGE = 0;

    /**
     * Values of the language byte; getSetup and setSetup map each to a property value.
     */
    private final static byte LANGUAGE_CZECH = 0;
    private final static byte LANGUAGE_ENGLISH = 1;
    private final static byte LANGUAGE_GERMAN = 2;
    private final static byte LANGUAGE_RUSSIAN = 3;
    private final static byte LANGUAGE_POLISH = 4;

    private final static byte PROPERTY_RPE_BEEP = 1;
    private final static byte PROPERTY_RPE_BEEP_LIMIT = 2;
    private final static byte PROPERTY_NUMBER_BEEP = 4;

    private InstrumentPu294Transfer transfer;
    /**
     * Holds one page, the unit each transferDataPacket call moves.
     */
    private byte[] transferBuffer;
    private String portName;

    public InstrumentPu294(String portName) {
        // Sizes the inherited memory image at 0x40000 bytes, the range the transfer sections
        // address.
        super(0x40000);
        transfer = new InstrumentPu294Transfer();
        transferBuffer = new byte[InstrumentTransferType3.PAGE_SIZE];
        this.portName = portName;
    }

    /**
     * Reads 7 BCD bytes high nibble first and keeps only nibbles below 10, so 0xF filler drops
     * out: bytes 0x12 0x3F 0xFF 0xFF 0xFF 0xFF 0xFF give "123". The & 0x0F after the shift drops
     * the sign bits a negative byte carries.
     */
    private String getNumber(int addr) {
        int cnt = 0;
        char[] number = new char[MAX_ID_LENGTH];
        for (int j = 0; j < 7; j++) {
            byte num = getMemoryByte(addr + j);
            byte hiBcd = (byte) ((num >> 4) & 0x0F);
            byte loBcd = (byte) (num & 0x0F);
            if (hiBcd < 10) {
                number[cnt++] = (char) ('0' + hiBcd);
            }
            if (loBcd < 10) {
                number[cnt++] = (char) ('0' + loBcd);
            }
        }
        return new String(number, 0, cnt);
    }

    @Override
    public boolean getData(InstrumentDataAccess data) {
        // Stops with false, before any record is read, when setIdentification rejects the number
        // read at 0x0202.
        if (!data.setIdentification(getNumber(0x0202))) {
            return false;
        }

        // Records are passed to data in memory order, so each setNumber call precedes the
        // measurements stored after it in the image.
        for (int i = 0; i < 8000; i++) {
            byte id = getMemoryByte(MEASURE_SIZE * i + MEASURE_OFFSET);
            switch (id) {
                case ID_NUMBER:
                    data.setNumber(getNumber(MEASURE_SIZE * i + MEASURE_OFFSET + 1));
                    break;
                case ID_MEASURE:
                    // A measurement in the very first slot has no preceding number record, so it
                    // is given number "0".
                    if (i == 0) {
                        data.setNumber("0");
                    }
                    addItem(data, MEASURE_SIZE * i + MEASURE_OFFSET);
                    break;
                case ID_DATE:
                    // Date record: BCD seconds, minutes and hours at +1 to +3, then day, month and
                    // two-digit year at +5 to +7; the byte at +4 is not read.
                    Calendar cal = Calendar.getInstance();
                    int offset = MEASURE_SIZE * i + MEASURE_OFFSET;
                    int sec = getMemoryBcdByte(offset + 1);
                    int min = getMemoryBcdByte(offset + 2);
                    int hour = getMemoryBcdByte(offset + 3);
                    int day = getMemoryBcdByte(offset + 5);
                    int month = getMemoryBcdByte(offset + 6);
                    // The stored month is 1-based but Calendar months are 0-based; 0 is left as 0
                    // so it never becomes -1.
                    if (month != 0) {
                        month -= 1;
                    }
                    int year = getMemoryBcdByte(offset + 7) + 2000;

                    cal.set(year, month, day, hour, min, sec);
                    data.setLastRevision(cal.getTime());
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Limits a raw reading: when its magnitude is below overflow it is returned as is, otherwise
     * overflow itself, positive, is returned. With overflow 4000, 1234 gives 1234 while 4000 or
     * -4500 give 4000.
     */
    private float checkValue(short val, int overflow) {
        int abs;
        int ret;
        if (val < 0) {
            abs = -val;
        } else {
            abs = val;
        }

        if (abs < overflow) {
            ret = val;
        } else {
            ret = overflow;
        }
        return ret;
    }

    /**
     * Decodes one measurement record: byte +1 selects the quantity and scale, value1 is the 16-bit
     * reading at +2, and value2 at +4 is used only by kind 0x40. The reading is clamped by
     * checkValue, then scaled to the stored unit; kind 0x08 with 150 stores RPE 1.5, and kind 0x01
     * with 250 stores RISO 2500000. Kinds not listed are ignored.
     */
    private void addItem(InstrumentDataAccess data, int addr) {
        short value1 = getMemoryShort(addr + 2);
        short value2 = getMemoryShort(addr + 4);

        switch (getMemoryByte(addr + 1)) {
            case 0x00:
                data.setDataItem(RISO, checkValue(value1, 4000)
                        * 1000f);
                break;
            case 0x01:
                data.setDataItem(RISO, checkValue(value1, 4000)
                        * 10000f);
                break;
            case 0x02:
                data.setDataItem(RISO, checkValue(value1, 4000)
                        * 100000f);
                break;
            case 0x03:
                data.setDataItem(IN, checkValue(value1, 1600)
                        / 100f);
                break;
            case 0x04:
                data.setDataItem(ULN, checkValue(value1, 2500)
                        / 10f);
                break;
            case 0x05:
                data.setDataItem(P, checkValue(value1, 4000));
                break;
            case 0x06:
                data.setDataItem(S, checkValue(value1, 4000));
                break;
            case 0x08:
                data.setDataItem(RPE, checkValue(value1, 2000)
                        / 100f);
                break;
            case 0x09:
                data.setDataItem(T, checkValue(value1, 4000)
                        / 10f);
                break;
            case 0x0A:
            case 0x28:
                data.setDataItem(IDELTA,
                        checkValue(value1, 2000) / 100000f);
                break;
            case 0x0B:
                data.setDataItem(RPM, checkValue(value1, 10000));
                break;
            case 0x0C:
                data.setDataItem(ID, checkValue(value1, 2000)
                        / 100000f);
                break;
            case 0x0D:
            case 0x29:
                data.setDataItem(IPE,
                        checkValue(value1, 2000) / 100000f);
                break;
            case 0x11:
            case 0x12:
            case 0x13:
                data.setDataItem(ULN, checkValue(value1, 2500)
                        / 10f);
                break;
            case 0x14:
            case 0x15:
            case 0x16:
                data.setDataItem(IN, checkValue(value1, 4000)
                        / 100f);
                break;
            case 0x17:
            case 0x18:
            case 0x19:
            case 0x1A:
                data.setDataItem(P,
                        checkValue(value1, 10000));
                break;
            case 0x1B:
            case 0x1C:
            case 0x1D:
            case 0x1E:
                data.setDataItem(S,
                        checkValue(value1, 10000));
                break;
            case 0x1F:
                data.setDataItem(IDELTA,
                        checkValue(value1, 2000) / 100000f);
                break;
            case 0x20:
                data.setDataItem(IPE,
                        checkValue(value1, 2000) / 100000f);
                break;
            case 0x21:
                data.setDataItem(IF,
                        checkValue(value1, 4000) / 100000f);
                break;
            case 0x23:
            case 0x2A:
                data.setDataItem(IF,
                        checkValue(value1, 4000) / 1000000f);
                break;
            case 0x24:
                data.setDataItem(IM1,
                        checkValue(value1, 4000) / 1000000f);
                break;
            case 0x25:
                data.setDataItem(IM2,
                        checkValue(value1, 4000) / 1000000f);
                break;
            case 0x26:
            case 0x2B:
                data.setDataItem(IM3,
                        checkValue(value1, 4000) / 1000000f);
                break;
            case 0x27:
            case 0x2C:
                data.setDataItem(IM4,
                        checkValue(value1, 2000) / 1000000f);
                break;
            case 0x2D:
                data.setDataItem(UR,
                        checkValue(value1, 4000) / 10f);
                break;
            case 0x3A:
                data.setDataItem(IC,
                        checkValue(value1, 2000) / 10000f);
                break;
            case 0x3B:
                data.setDataItem(IC,
                        checkValue(value1, 2000) / 1000f);
                break;
            case 0x3C:
                data.setDataItem(IC,
                        checkValue(value1, 2000) / 100f);
                break;
            case 0x3D:
                data.setDataItem(U1M,
                        checkValue(value1, 2000) / 10f);
                break;
            case 0x3F:
                data.setDataItem(IWP,
                        checkValue(value1, 2000) / 100000f);
                break;
            // The only kind that yields two items, both taken from the same record.
            case 0x40:
                data.setDataItem(U0,
                        checkValue(value1, 2000) / 10f);
                data.setDataItem(U0P,
                        checkValue(value2, 2000) / 10f);
                break;
            default:
                break;
        }
    }

    @Override
    public void getSetup(Properties setup) {
        String str;
        // A language byte outside 0-4 sets no Pu294Language property, leaving any earlier value in
        // setup.
        switch (getMemoryByte(PROPERTY_LANGUAGE)) {
            case LANGUAGE_CZECH:
                setup.setProperty("Pu294Language", "Czech");
                break;
            case LANGUAGE_ENGLISH:
                setup.setProperty("Pu294Language", "English");
                break;
            case LANGUAGE_GERMAN:
                setup.setProperty("Pu294Language", "German");
                break;
            case LANGUAGE_RUSSIAN:
                setup.setProperty("Pu294Language", "Russian");
                break;
            case LANGUAGE_POLISH:
                setup.setProperty("Pu294Language", "Polish");
                break;
        }
        // Only the value 1 reads as enabled; any other byte gives "false".
        if (getMemoryByte(PROPERTY_RPE_BEEP) == 1) {
            setup.setProperty("Pu294RpeBeep", "true");
        } else {
            setup.setProperty("Pu294RpeBeep", "false");
        }
        if (getMemoryByte(PROPERTY_NUMBER_BEEP) == 1) {
            setup.setProperty("Pu294NumberBeep", "true");
        } else {
            setup.setProperty("Pu294NumberBeep", "false");
        }

        // The limit is stored in hundredths and formatted with the default locale, so 150 becomes
        // "1.5" or "1,5" depending on the locale.
        int limit = getMemoryShort(PROPERTY_RPE_BEEP_LIMIT);

        str = NumberFormat.getInstance().format(limit / 100f);
        setup.setProperty("Pu294RpeBeepLimit", str);
    }

    @Override
    public void setSetup(Properties setup) {
        // Each property is written only when present; an absent or unrecognised language leaves
        // the language byte unchanged.
        String property = setup.getProperty("Pu294Language");
        if (property != null) {
            if (property.equals("English")) {
                setMemoryByte(PROPERTY_LANGUAGE, LANGUAGE_ENGLISH);
            }
            if (property.equals("Czech")) {
                setMemoryByte(PROPERTY_LANGUAGE, LANGUAGE_CZECH);
            }
            if (property.equals("German")) {
                setMemoryByte(PROPERTY_LANGUAGE, LANGUAGE_GERMAN);
            }
            if (property.equals("Russian")) {
                setMemoryByte(PROPERTY_LANGUAGE, LANGUAGE_RUSSIAN);
            }
            if (property.equals("Polish")) {
                setMemoryByte(PROPERTY_LANGUAGE, LANGUAGE_POLISH);
            }
        }
        property = setup.getProperty("Pu294RpeBeep");
        if (property != null) {
            // Any value other than "true" clears the flag.
            if (property.equals("true")) {
                setMemoryByte(PROPERTY_RPE_BEEP, (byte) 1);
            } else {
                setMemoryByte(PROPERTY_RPE_BEEP, (byte) 0);
            }
        }
        property = setup.getProperty("Pu294NumberBeep");
        if (property != null) {
            if (property.equals("true")) {
                setMemoryByte(PROPERTY_NUMBER_BEEP, (byte) 1);
            } else {
                setMemoryByte(PROPERTY_NUMBER_BEEP, (byte) 0);
            }
        }
        property = setup.getProperty("Pu294RpeBeepLimit");
        if (property != null) {
            int limit;
            try {
                // Parsed with the same default-locale format getSetup uses, so a value it produced
                // reads back; "1.5" becomes 150, stored low byte first as 0x96 0x00. An unparsable
                // value stores 1.
                float lim = NumberFormat.getInstance().parse(property).floatValue();
                limit = (int) (lim * 100f);
            } catch (ParseException ex) {
                limit = 1;
            }
            setMemoryByte(PROPERTY_RPE_BEEP_LIMIT, (byte) (limit & 0xFF));
            setMemoryByte(PROPERTY_RPE_BEEP_LIMIT + 1, (byte) (limit >> 8));
        }
    }

    /**
     * Orders identifiers as right-aligned, space-padded text, so shorter numeric ids sort before
     * longer ones ("9" before "10"). Only the first MAX_ID_LENGTH characters count, as
     * setDbIdentifier stores them. A null argument always compares as greater.
     */
    private static class IdComparator implements Serializable, Comparator<String> {

        /**
         * Scratch buffers reused by every compare call; each call refills them before reading
         * them.
         */
        private char[] compArray1;
        private char[] compArray2;

        public IdComparator() {
            compArray1 = new char[MAX_ID_LENGTH];
            compArray2 = new char[MAX_ID_LENGTH];
        }

        @Override
        public int compare(String o1, String o2) {
            if (o1 == null || o2 == null) {
                return 1;
            }

            // Right-align both identifiers, padded with spaces, before comparing
            Arrays.fill(compArray1, ' ');
            Arrays.fill(compArray2, ' ');
            int len1 = Math.min(o1.length(), MAX_ID_LENGTH);
            for (int i = 0; i < len1; i++) {
                compArray1[i + MAX_ID_LENGTH - len1] = o1.charAt(i);
            }
            int len2 = Math.min(o2.length(), MAX_ID_LENGTH);
            for (int i = 0; i < len2; i++) {
                compArray2[i + MAX_ID_LENGTH - len2] = o2.charAt(i);
            }
            for (int i = 0; i < MAX_ID_LENGTH; i++) {
                char ch1 = compArray1[i];
                char ch2 = compArray2[i];
                if (ch1 != ch2) {
                    if (ch1 < ch2) {
                        return -1;
                    }
                    return 1;
                }
            }
            // The padded arrays are equal only when the compared parts are equal, so this returns
            // 0 in that case.
            return len1 - len2;
        }
    }

    /**
     * Single shared instance that setDatabase sorts identifiers with.
     */
    static private IdComparator idComparator = new IdComparator();

    @Override
    public void setDatabase(InstrumentDatabaseAccess database) {
        // Fills memory with 0xFF from 0x0200 before anything is written; 0xF nibbles are the
        // no-digit filler that getNumber skips.
        fillMemory(0x0200, (byte) 0xFF);
        String id = database.getDatabaseIdentification();
        // Header: marker byte 1 at 0x0200, identifier from 0x0201, then the current time in BCD at
        // 0x0221-0x0227, in the field order of a date record with the month 1-based and the year
        // counted from 2000.
        setMemoryByte(0x0200, (byte) 1);
        setDbIdentifier(0x0201, id);
        Calendar calendar = Calendar.getInstance();
        setMemoryBcdByte(0x0221, (byte) calendar.get(Calendar.SECOND));
        setMemoryBcdByte(0x0222, (byte) calendar.get(Calendar.MINUTE));
        setMemoryBcdByte(0x0223, (byte) calendar.get(Calendar.HOUR_OF_DAY));
        setMemoryBcdByte(0x0225, (byte) calendar.get(Calendar.DAY_OF_MONTH));
        setMemoryBcdByte(0x0226, (byte) (calendar.get(Calendar.MONTH) + 1));
        setMemoryBcdByte(0x0227, (byte) (calendar.get(Calendar.YEAR) - 2000));

        int cnt = database.getCount();
        // At most 4000 entries are written, which keeps the table inside the image.
        if (cnt > 4000) {
            cnt = 4000;
        }

        String[] dbitems = new String[cnt];
        // Maps each identifier to its source row so its data can be fetched after sorting; with
        // duplicate identifiers the last row wins and every copy is written from it.
        Map<String, Integer> idRow = new HashMap<>(cnt);

        ArrayList<String> locations = new ArrayList<>();
        // Index 0 is a placeholder " " that is never written to memory; entries whose location was
        // not stored fall back to it.
        locations.add(" ");
        for (int i = 0; i < cnt; i++) {
            String idstr = database.getIdentification(i);
            idRow.put(idstr, i);
            dbitems[i] = idstr;
            String loc = database.getLocation(i);
            // Each new location gets the next index and is written at 0x14000 + index * 24; once
            // the list holds 1000 names, placeholder included, further new locations are not
            // stored. A null location still takes an index, but setMemoryString writes nothing for
            // it.
            if (!locations.contains(loc) && locations.size() < 1000) {
                locations.add(loc);
                setMemoryString(LOCATION_ADDRESS + locations.indexOf(loc) * LOCATION_ITEM_SIZE, loc);
            }
        }

        // Sorted so entries are stored in IdComparator order, shorter numbers before longer ones.
        Arrays.sort(dbitems, idComparator);

        for (int i = 0; i < cnt; i++) {
            String idstr = dbitems[i];
            int row = idRow.get(idstr);
            setDbIdentifier(DB_OFFSET + i * DB_ITEM_SIZE, idstr);
            setMemoryString(DB_DESCRIPTION_OFFSET + i * DB_ITEM_SIZE,
                    database.getDescription(row));
            int idx = locations.indexOf(database.getLocation(row));
            // Locations dropped by the 1000-name limit map to the placeholder at index 0.
            if (idx == -1) {
                idx = 0;
            }
            setMemoryShort(DB_LOCATION_OFFSET + i * DB_ITEM_SIZE, idx);
            // Entries without a date are stored as 1 January 2000.
            int year = 2000;
            int month = 1;
            int day = 1;
            Date date = database.getLastRevision(row);
            if (date != null) {
                calendar.setTime(date);
                year = calendar.get(Calendar.YEAR);
                // A date outside 2000-2099 is stored as 1 January 2000 too.
                if (year > 1999 && year < 2100) {
                    month = (calendar.get(Calendar.MONTH) + 1);
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                } else {
                    year = 2000;
                }
            }

            // Year since 2000 in bits 0-6, month in bits 7-10, day from bit 11
            int compressedDate = (year - 2000) + (month << 7) + (day << 11);
            // Example: 15 March 2023 gives 23 + (3 << 7) + (15 << 11) = 31127 = 0x7997, stored low
            // byte first as 0x97, 0x79, 0x00.
            setMemoryByte(DB_DATE_OFFSET + i * DB_ITEM_SIZE, (byte) (compressedDate));
            setMemoryByte(DB_DATE_OFFSET + i * DB_ITEM_SIZE + 1, (byte) (compressedDate >> 8));
            setMemoryByte(DB_DATE_OFFSET + i * DB_ITEM_SIZE + 2, (byte) (compressedDate >> 16));
        }
    }

    // Packs up to 16 characters as 12-bit values, two characters per three bytes
    private void setMemoryString(int addr, String text) {
        // A null text leaves the 24 bytes as they were.
        if (text == null) {
            return;
        }
        int len = text.length();
        // Always writes 8 groups of 3 bytes; characters past the 16th are dropped and missing ones
        // are written as 0. Characters above 0xFFF become '?'.
        for (int i = 0; i < 8; i++) {
            char first = 0, second = 0;
            if (i * 2 < len) {
                first = text.charAt(i * 2);
                if (first > 0xFFF) {
                    first = '?';
                }
            }
            if (i * 2 + 1 < len) {
                second = text.charAt(i * 2 + 1);
                if (second > 0xFFF) {
                    second = '?';
                }
            }
            // The first character's low 8 bits, then its top 4 bits with the second character's
            // low 4 bits in the high nibble, then the second character's bits 4-11. "AB" (0x41,
            // 0x42) gives 0x41, 0x20, 0x04.
            setMemoryByte(addr + i * 3, (byte) (first & 0xFF));
            setMemoryByte(addr + i * 3 + 1, (byte) (((byte) (first >> 8) & 0x0F) + ((byte) (second << 4) & 0xF0)));
            setMemoryByte(addr + i * 3 + 2, (byte) ((second >> 4) & 0xFF));
        }
    }

    /**
     * Writes the first 14 characters at most, right-aligned as BCD across 14 nibbles starting at
     * the high nibble of addr; unused leading nibbles and non-digit characters stay 0xF.
     */
    private void setDbIdentifier(int addr, String identifier) {
        fillMemory(addr, addr + MAX_ID_LENGTH, (byte) 0xFF);
        int len = identifier.length();
        if (len > MAX_ID_LENGTH) {
            len = MAX_ID_LENGTH;
        }
        int strpointer = 0;
        // Nibble position i maps to byte i / 2, even positions being high nibbles. At an even
        // position both nibbles of the byte are filled at once and i skips past the low one; an
        // odd start fills only a low nibble. "123" starts at i = 11, writes 0xF1 at byte 5 and
        // 0x23 at byte 6, and getNumber reads it back as "123".
        for (int i = MAX_ID_LENGTH - len; i < MAX_ID_LENGTH; i++) {
            byte b = (byte) 0xFF;
            if ((i & 1) == 0) {
                char hi = identifier.charAt(strpointer++);
                i++;
                if (hi >= '0' && hi <= '9') {
                    b = (byte) (((hi - '0') << 4) | 0x0F);
                }
            }
            char lo = identifier.charAt(strpointer++);
            if (lo >= '0' && lo <= '9') {
                b = (byte) ((b & 0xF0) | (lo - '0'));
            }
            setMemoryByte(addr + i / 2, b);
        }
    }

    /**
     * transferCounter counts packets done in the current section and is -1 when no transfer is
     * open; packet numbers are transferFirstPacket + transferCounter.
     */
    private int transferCounter;
    private int transferPacketCount;
    private int transferFirstPacket;
    private int transferSection;

    @Override
    public void openTransfer(int section) throws IOException {
        transferSection = section;
        transferCounter = 0;
        // The port is opened before the section is checked, so the error paths below close it
        // again.
        transfer.open(portName);
        // Sections select packet ranges of the 1024-packet (0x40000-byte) image. READ_DATA and
        // WRITE_DATA cover packets 2-319 (0x200-0x13FFF). READ_SETUP and WRITE_SETUP cover packets
        // 0-1 (the setup bytes). READ_DATABASE covers packets 128-1023 (0x8000 to the end).
        // WRITE_DATABASE covers 2-1023. READ_ sections read from the instrument and WRITE_
        // sections write to it.
        switch (section) {
            case READ_DATA:
            case WRITE_DATA:
                transferFirstPacket = 2;
                transferPacketCount = 318;
                break;
            case READ_SETUP:
            case WRITE_SETUP:
                transferFirstPacket = 0;
                transferPacketCount = 2;
                break;
            case READ_DATABASE:
                transferFirstPacket = 128;
                transferPacketCount = 896;
                break;
            case WRITE_DATABASE:
                transferFirstPacket = 2;
                transferPacketCount = 1022;
                break;
            case UPGRADE_FIRMARE:
                transferFirstPacket = 0;
                // The firmware packet count comes from the transfer object, not from the image,
                // and the handshake runs here; if it fails the port is closed and the state set to
                // -1 before the error is rethrown.
                transferPacketCount = transfer.getFirmwarePacketCount();
                try {
                    transfer.firmwarePool();
                    transfer.sendSignature();
                } catch (IOException ex) {
                    transferCounter = -1;
                    transfer.close();
                    throw new IOException(ex);
                }
                break;
            default:
                // An unknown section leaves no transfer open and closes the port just opened.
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
        // -1 means closed or finished, and calls then return 0 without touching the port.
        if (transferCounter != -1) {
            if (transferCounter < transferPacketCount) {
                switch (transferSection) {
                    case READ_DATA:
                    case READ_SETUP:
                    case READ_DATABASE:
                        // Each packet's page sits at PAGE_SIZE times its packet number, so the
                        // image keeps the instrument's memory layout; writes send the same range
                        // back.
                        transfer.readData((char) (transferCounter + transferFirstPacket), transferBuffer);
                        setMemoryBytes(InstrumentTransferType3.PAGE_SIZE * (transferCounter + transferFirstPacket), transferBuffer);
                        break;
                    case WRITE_DATA:
                    case WRITE_SETUP:
                    case WRITE_DATABASE:
                        getMemoryBytes(InstrumentTransferType3.PAGE_SIZE * (transferCounter + transferFirstPacket), transferBuffer);
                        transfer.writeData((char) (transferCounter + transferFirstPacket), transferBuffer);
                        break;
                    case UPGRADE_FIRMARE:
                        transfer.sendFirmwarePacket(transferCounter);
                        break;
                    default:
                        break;
                }
                transferCounter++;
                // Progress in whole percent after this packet: 1 of 2 setup packets gives 50,
                // while 1 of 318 data packets gives 0.
                return (transferCounter * 100) / transferPacketCount;
            } else {
                // The call after the last packet closes the port and reports TRANSFER_DONE instead
                // of moving data.
                transfer.close();
                transferCounter = -1;
                return TRANSFER_DONE;
            }
        }

        return 0;
    }

    @Override
    public void closeTransfer() {
        transfer.close();
        // Marks the transfer closed so later transferDataPacket calls return 0.
        transferCounter = -1;
    }

    @Override
    public String toString() {
        return "PU294";
    }

    @Override
    public int getCapabilites() {
        // Reports every section openTransfer accepts, combined with bitwise OR.
        return READ_DATA | WRITE_DATA | READ_SETUP | WRITE_SETUP | READ_DATABASE | WRITE_DATABASE | UPGRADE_FIRMARE;
    }

}
