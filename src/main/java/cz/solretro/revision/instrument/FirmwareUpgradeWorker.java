package cz.solretro.revision.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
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
        boolean result = true;
        do {
           // The bar is updated on the event thread with the previous packet's percentage; the
           // first pass always shows 0.
           if (progressBar!=null)
               publish(ret);
            
            try {
                ret = instrument.transferDataPacket();
            } catch (IOException ex) {
                // The transfer is closed here because the loop ends without another call to
                // transferDataPacket, which closes it itself only on TRANSFER_DONE.
                instrument.closeTransfer();
                Logger.getLogger(FirmwareUpgradeWorker.class.getName()).log(Level.SEVERE, null, ex);
                // prenos je uzavreny, dal se nepokracuje
                ret = InstrumentAbstract.TRANSFER_DONE;
                result = false;
            }
        } while (ret!=InstrumentAbstract.TRANSFER_DONE);
        
        // False after an IOException, so done() reports the failed upgrade.
        return result;
    }
    
    @Override
    protected void process(List chunks) {
        progressBar.setValue((Integer) chunks.get(chunks.size() - 1));
    }
    
    @Override
    protected void done() {
        // Runs on the event thread after the loop, resetting the bar so it does not stay at the
        // last percentage.
        if (progressBar!=null)
            progressBar.setValue(0);
        boolean result = false;
        try {
            result = (Boolean) get();
        } catch (InterruptedException | ExecutionException ex) {
        }
        // po skonceni upgradu se zobrazi modalni dialog
        JOptionPane.showMessageDialog(null, result ? "Upgrade finished"
                : ResourceBundle.getBundle("cz/solretro/revision/instrument/Resource").getString("UpgradeError"));
    }
}
