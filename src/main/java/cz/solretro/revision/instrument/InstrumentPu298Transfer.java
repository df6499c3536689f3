package cz.solretro.revision.instrument;

public class InstrumentPu298Transfer extends InstrumentTransferType3 {
    /**
     * Instrument identification number sent by the type 3 transfer protocol.
     */
    private static final int ID_PU298 = 7; //!< Identification number PU298

    @Override
    protected int getInstrumentIdNumber() {
        return ID_PU298;
    }


}
