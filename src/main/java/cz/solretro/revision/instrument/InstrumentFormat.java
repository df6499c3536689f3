package cz.solretro.revision.instrument;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

/**
 * Trida, ktera se pouziva jako singleton pro formatovani fyzikalnich velicin
 * do stringu nebo cisla
 * 
 */
public class InstrumentFormat {
    /**
     * Vnitrni trida uchovavajici jednotku fyzikalni veliciny a defaultni
     * dekadicky exponent
     */
    private class Unit {

        String units;
        int defExponent;

        public Unit(String units, int defExponent) {
            this.units = units;
            this.defExponent = defExponent;
        }
    }
    private static final InstrumentFormat format = new InstrumentFormat();
    /**
     * Vraci singleton objektu formatovani fyzikalnich velicin
     */
    public static final InstrumentFormat getInstance() {
        return format;
    }
    /**
     * Formatovac cisel podle vychoziho locale
     */
    private NumberFormat numFormat = NumberFormat.getNumberInstance();
    /**
     * Obsahuje formatovaci jednotky a defaultni exponent dekady pro jednotlive
     * fyzikalni veliciny
     */
    private Map<String, Unit> units = new HashMap<String, Unit>();

    /**
     * Konstruktor. creates a formatter that will format numbers using the
     * default format for the default locale.
     */
    public InstrumentFormat() {
        HashMap<String, Unit> tmpUnits = new HashMap<String, Unit>();

        // Insulation resistance defaults to mega (exponent 6), so zero is printed with the M
        // prefix.
        tmpUnits.put(InstrumentAbstract.RISO, new Unit("Ω", 6));
        tmpUnits.put(InstrumentAbstract.RPE, new Unit("Ω", 0));

        tmpUnits.put(InstrumentAbstract.IN, new Unit("A", 0));
        tmpUnits.put(InstrumentAbstract.ULN, new Unit("V", 0));
        tmpUnits.put(InstrumentAbstract.P, new Unit("W", 0));
        tmpUnits.put(InstrumentAbstract.S, new Unit("VA", 0));
        tmpUnits.put(InstrumentAbstract.T, new Unit("°C", 0));
        
        // Small currents default to milli, so a zero reading prints as "0 mA".
        tmpUnits.put(InstrumentAbstract.IDELTA, new Unit("A", -3));
        tmpUnits.put(InstrumentAbstract.ID, new Unit("A", -3));
        tmpUnits.put(InstrumentAbstract.IPE, new Unit("A", -3));
        tmpUnits.put(InstrumentAbstract.IF, new Unit("A", -3));
        
        tmpUnits.put(InstrumentAbstract.IM1, new Unit("A", -3));
        tmpUnits.put(InstrumentAbstract.IM2, new Unit("A", -3));
        tmpUnits.put(InstrumentAbstract.IM3, new Unit("A", -3));
        tmpUnits.put(InstrumentAbstract.IM4, new Unit("A", -3));
        
        tmpUnits.put(InstrumentAbstract.UR, new Unit("V", 0));
        tmpUnits.put(InstrumentAbstract.RPM, new Unit("/min", 0));
        
        tmpUnits.put(InstrumentAbstract.U1M, new Unit("V", 0));
        tmpUnits.put(InstrumentAbstract.U0P, new Unit("V", 0));
        tmpUnits.put(InstrumentAbstract.U0, new Unit("V", 0));
        tmpUnits.put(InstrumentAbstract.IWP, new Unit("A", -3));
        
        // zkopiruj do hasovaci tabulky jednotky
        for (String id : tmpUnits.keySet()) {
            units.put(id, tmpUnits.get(id));
            // Each unit is also registered under the suffixes _1 to _9, e.g. IM1_3, so numbered
            // variants of a quantity format with the same unit.
            for (int i = 1; i<10; i++) {
                // a jeste se zapis s indexem 1 az 9
                units.put(id+"_"+Integer.toString(i), tmpUnits.get(id));
            }
        }

    }

    /**
     * Formatuje zadane cislo do StringBuffru s predponou dekadickeho exponentu,
     * pro nulovou hodnotu se pouzije zadany defaultni exponent
     */
    private void format(float number, StringBuffer toAppendTo, int defExponent) {
        if (toAppendTo == null) {
            throw new NullPointerException();
        }

        // The prefix is chosen from the integer part of log10, truncated toward zero, e.g. 0.0047
        // gives -2 and is printed as 4.7 m.
        int ex = 0;
        // pokud je hodnota nulova, vezme defaultni exponent
        if (number == 0) {
            ex = defExponent;
        }
        float fabs = Math.abs(number);
        // pro vsechno nad velikosti resoluce se urci dekadicky exponent
        if (fabs > 1E-11) {
            ex = (int) Math.log10(fabs);
        }
        String exponent = " ";

        // Exponents outside the listed cases, including 0 to 3, print without scaling and with a
        // plain space; e.g. 2500 prints as 2500, and 25000 as 25 k.
        switch (ex) {
            case -6:
            case -5:
            case -4:
                number *= 1E6f;
                exponent = " μ";
                break;
            case -3:
            case -2:
            case -1:
                number *= 1E3f;
                exponent = " m" ;
                break;
            case 4:
            case 5:
                number /= 1E3f;
                exponent = " k";
                break;
            case 6:
            case 7:
            case 8:
                number /= 1E6f;
                exponent = " M";
                break;
            case 9:
            case 10:
            case 11:
                number /= 1E9f;
                exponent = " G";
                break;
        }

        toAppendTo.append(numFormat.format(number));
        toAppendTo.append(exponent);

    }

    /**
     * Formatuje zadanou fyzikalni velicinu do StringBuffru podle jejiho
     * identifikatoru, pokud id neni znamy, je pouzit defaultni exponent 0 a
     * jednotka se nepripoji
     */
    public void format(float number, StringBuffer toAppendTo, String fieldId) {
        Unit unit = units.get(fieldId);
        int exp = 0;

        if (unit != null) {
            exp = unit.defExponent;
        }
        
        format(number, toAppendTo, exp);
        // za cislem pridej jednotku
        if (unit != null)
            toAppendTo.append(unit.units);
    }

    /**
     * Takes a locale-specific decimal number and converts it into a Float
     * according to the format of this object
     *
     * @param source the text to be converted
     * @return a number corresponding to the converted value, null for empty text.
     */
    public Float parse(String source) throws ParseException {
        // A null source throws NullPointerException; an empty or blank one returns null.
        source = source.trim();
        int len = source.length();

        if (len == 0) {
            return null;
        }

        char sep = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        char minus = DecimalFormatSymbols.getInstance().getMinusSign();

        int pos = 0;
        if (source.charAt(pos) == minus) {
            pos++;
        }
        // Takes the leading run of digits and locale decimal separators as the number; grouping
        // separators stop the scan, so "1 000" parses as 1.
        for (; pos < len; pos++) {
            char chr = source.charAt(pos);

            if (!Character.isDigit(chr) && chr != sep) {
                break;
            }
        }

        // If no digits were found, numFormat.parse throws ParseException.
        float number = numFormat.parse(source.substring(0, pos)).floatValue();
        String exp = source.substring(pos).trim();

        if (exp.length() > 0) {
            // Only the first character after the number counts, case-sensitively for m (milli)
            // versus M (mega); unknown prefixes leave the value unscaled, e.g. "4,7 kΩ" gives 4700
            // in a comma locale.
            switch (exp.charAt(0)) {
                case 'k':
                case 'K':
                    number *= 1e3f; break;
                case 'm':
                    number /= 1e3f; break;
                case 'u':
                case 'U':
                case 'μ':
                    number /= 1e6f; break;
                case 'M':
                    number *= 1e6f; break;
                case 'g':
                case 'G':
                    number *= 1e9f; break;
            }
        }

        return number;
    }

    /**
     * Formatuje zadanou fyzikalni velicinu do stringu s dekadickym
     * exponentem
     */
    public String format(Object obj) {
        // Only Float and Double are read; any other object, including null, formats as 0.
        float number = 0;
        if (obj instanceof Float) 
            number = ((Float)obj).floatValue();
        if (obj instanceof Double)
            number = ((Double)obj).floatValue();
        
        StringBuffer buffer = new StringBuffer();
        format(number, buffer, 0);
        return buffer.toString();
    }

    /**
     * Formatuje zadanou fyzikalni velicinu do stringu podle jejiho
     * identifikatoru, pokud id neni znamy, je pouzit defaultni exponent 0.
     * Identifikator muze byt null
     */
    public String format(Object obj, String id) {
        float number = 0;
        if (obj instanceof Float) 
            number = ((Float)obj).floatValue();
        if (obj instanceof Double)
            number = ((Double)obj).floatValue();
        
        StringBuffer buffer = new StringBuffer();
        format(number, buffer, id);
        return buffer.toString();
}
}
