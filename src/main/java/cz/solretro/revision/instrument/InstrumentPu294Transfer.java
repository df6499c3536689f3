package cz.solretro.revision.instrument;

public class InstrumentPu294Transfer extends InstrumentTransferType3 {
    /**
     * Instrument identification number sent by the type 3 transfer protocol.
     */
    private static final int ID_PU294 = 6; //!< Identification number PU294

    @Override
    protected int getInstrumentIdNumber() {
        return ID_PU294;
    }


}
