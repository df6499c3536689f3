package cz.solretro.revision.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

/**
 * Worker pro upgrady s progress barem.
 * 
 */
public class FirmwareUpgradeWorker extends SwingWorker {
    private InstrumentAbstract instrument;
    private JProgressBar progressBar;
    
    /**
     * Konstruktor, ktery nacte binarku firmwaru do instrumentu a otevre prenos
     *
     * @param instrument instrument, do ktereho se nahrava firmware
     * @param istream stream s binarkou firmwaru
     * @param progressBar progress bar, ktery se meni v prubehu upgrade, null pokud neni potreba
     * @throws IOException 
     */
    public FirmwareUpgradeWorker(InstrumentAbstract instrument, InputStream istream, JProgressBar progressBar) throws IOException {
        // The constructor loads the firmware and opens the transfer itself, so an IOException
        // surfaces to the caller before any background work starts.
        this.instrument = instrument;
        this.progressBar = progressBar;
        // nastav binarku firmwaru
        instrument.loadFirmware(istream);
        instrument.openTransfer(InstrumentAbstract.UPGRADE_FIRMARE);
    }
    
    
    @Override
    protected Object doInBackground() {                
        int ret = 0;
        do {
           // The bar is updated from the worker thread with the previous packet's percentage; the
           // first pass always shows 0.
           if (progressBar!=null)
               progressBar.setValue(ret);
            
            try {
                ret = instrument.transferDataPacket();
            } catch (IOException ex) {
                // The transfer is closed here because the loop ends without another call to
                // transferDataPacket, which closes it itself only on TRANSFER_DONE.
                instrument.closeTransfer();
                Logger.getLogger(FirmwareUpgradeWorker.class.getName()).log(Level.SEVERE, null, ex);
                // prenos je uzavreny, dal se nepokracuje
                ret = InstrumentAbstract.TRANSFER_DONE;
            }
        } while (ret!=InstrumentAbstract.TRANSFER_DONE);
        
        // The result is always true, even after an IOException; failures show up only in the log.
        return true;
    }
    
    @Override
    protected void done() {
        // Runs on the event thread after the loop, resetting the bar so it does not stay at the
        // last percentage.
        if (progressBar!=null)
            progressBar.setValue(0);
        // po skonceni upgradu se zobrazi modalni dialog
        JOptionPane.showMessageDialog(null, "Upgrade finished");
    }
}
