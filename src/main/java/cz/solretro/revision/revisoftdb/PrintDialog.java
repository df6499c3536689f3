/*
 * Prints a set of form pages on a chosen print service while showing a small modal progress dialog
 * with a Cancel button. print() sets up a shared PrinterJob and builds a PrintSwingWorker, whose
 * constructor attaches a PagePrint adapter as the job's Pageable. It then starts the worker and
 * blocks on the modal dialog. The worker prints in the background, and pages report their index as
 * a "progress" event that the label shows. done() closes the dialog, which lets print() return and
 * collect the outcome through get(); Cancel only flags the worker, and the adapter declines
 * further pages.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.print.PrintService;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

// trida okno pro tisk formulare
public class PrintDialog extends JDialog {

    /**
     * Vytvori instanci okna
     * 
     * @param parent
     *            nadrazene okno
     *            */
    public PrintDialog(java.awt.Dialog parent) {
        // Modal, so setVisible(true) in print() blocks until done() hides the dialog.
        super(parent, true);
        initComponents();
    }

    // trida zdedena od SwingWorker, okno je modalni a spousti paralelni tisk
    private class PrintSwingWorker extends SwingWorker {

        // trida implementuje Printable a Pageable, abychom mohli snadno tisknout
        private class PagePrint implements Pageable, Printable {

            private PrintPageSet pageSet;
            private PrintSwingWorker worker;

            public PagePrint(PrintPageSet pageSet, PrintSwingWorker worker) {
                this.pageSet = pageSet;
                this.worker = worker;
            }

            @Override
            public int getNumberOfPages() {
                return pageSet.getNumberOfPages();
            }

            @Override
            public PageFormat getPageFormat(int pageIndex)
                    throws IndexOutOfBoundsException {
                PageFormat pf = new PageFormat();

                pf.setPaper(pageSet.getPaper(pageIndex));

                // Orientation follows the paper's shape: paper 842 wide and 595 high gives 842 >
                // 595 and so LANDSCAPE, while square paper stays PORTRAIT.
                if (pf.getWidth() > pf.getHeight()) {
                    pf.setOrientation(PageFormat.LANDSCAPE);
                } else {
                    pf.setOrientation(PageFormat.PORTRAIT);
                }

                return pf;
            }

            @Override
            public Printable getPrintable(int pageIndex)
                    throws IndexOutOfBoundsException {
                // One adapter serves every page; print() tells the pages apart by pageIndex.
                return this;
            }

            @Override
            public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
                // Cancel sets this flag, and returning NO_SUCH_PAGE makes the printer job end
                // without rendering further pages.
                if (worker.isCancelled()) {
                    return Printable.NO_SUCH_PAGE;
                }
                // Fired on the enclosing worker, whose listener writes the index into the label;
                // for page 0 the old and new values are both 0, so no event is delivered and the
                // first number shown is 1, during the second page.
                firePropertyChange("progress", 0, pageIndex);

                if (pageIndex < pageSet.getNumberOfPages() + 1) {
                    Graphics2D gr = (Graphics2D) graphics;
                    if (pageFormat.getOrientation() == PageFormat.LANDSCAPE) {
                        // For landscape the drawing is turned a quarter turn and shifted back by
                        // the page width, so content drawn in upright page coordinates lands on
                        // the paper.
                        gr.rotate(Math.PI / 2.0);
                        gr.translate(0, -pageFormat.getWidth());
                    }
                    // 72 bodu = 1 palec = 25,4mm; 1 mm = 72 / 25,4 bodu tzn. 2.834645669291339
                    gr.scale(2.834645669291339, 2.834645669291339);
                    pageSet.printPage(gr, pageIndex);
                    return Printable.PAGE_EXISTS;
                } else {
                    return Printable.NO_SUCH_PAGE;
                }
            }
        }

        /** Vytvari novy worker proces a incializuje jej podle formulare */
        public PrintSwingWorker(PrintPageSet pageSet) {
            // Uses the dialog's printJob, so print() must create it before constructing the
            // worker.
            printJob.setPageable(new PagePrint(pageSet, this));
            addPropertyChangeListener(new PropertyChangeListener() {

                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (evt.getPropertyName().equals("progress")) {
                        String str = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource").getString("PrintPageNum");
                        jLabel1.setText(str + " " + evt.getNewValue().toString());
                    }
                }
            });
        }

        /**
         * Tisk stranky
         * 
         * @return null
         * @exception Exception
         *                v pripade chyby
         */
        @Override
        protected Object doInBackground() throws java.lang.Exception {
            // Printer errors are logged and passed on to print(). done() still runs and closes
            // the dialog either way.
            try {
                // Blocks this background thread for the whole job, which calls PagePrint.print()
                // once or more per page.
                printJob.print();
            } catch (java.awt.print.PrinterException ex) {
                java.util.logging.Logger.getLogger(PrintSwingWorker.class.getName()).log(
                        java.util.logging.Level.SEVERE, null, ex);
                // Rethrowing makes worker.get() in print() fail with an ExecutionException
                // wrapping this exception.
                throw ex;
            }
            return null;
        }

        /** zavola se v pripade ukonceni tiskoveho procesu */
        @Override
        protected void done() {
            // Runs on the event thread after the job ends, fails or is cancelled; hiding the modal
            // dialog releases the blocked setVisible(true) in print().
            setVisible(false);
            dispose();
        }
    }
    /**
     * Both are set anew on each call of print(); printJob is shared with the worker's constructor
     * and doInBackground().
     */
    private transient PrintSwingWorker worker;
    private transient PrinterJob printJob;

    /**
     * Tiskne zadanou stranku
     * 
     * @param pageSet
     *            instance kolekce stranek k vytisknuti
     * @param service
     *            tiskova sluzba
     * @exception PrinterException
     *                v pripade problemu s tiskem
     */
    public void print(PrintPageSet pageSet, PrintService service) throws PrinterException {
        printJob = PrinterJob.getPrinterJob();
        printJob.setPrintService(service);
        printJob.setJobName("ReviSoftDB"); // JobName
        printJob.defaultPage(); // Default page

        worker = new PrintSwingWorker(pageSet);
        // Started before the dialog is shown, because setVisible(true) blocks this thread until
        // done() closes the dialog.
        worker.execute();
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers a 240x100 window, so on a 1920x1080 screen it sits at 840,490; this replaces the
        // size that pack() computed.
        setBounds(dim.width / 2 - 120, dim.height / 2 - 50, 240, 100);
        setVisible(true);
        // The job has ended here; its failure reaches the caller, a cancel does not.
        try {
            // done() has already run, so get() returns at once: a cancelled or interrupted job
            // ends silently, while a printer error is rethrown as a PrinterException carrying the
            // cause's text.
            worker.get();
        } catch (InterruptedException | CancellationException ex) {
        } catch (ExecutionException ex) {
            throw new PrinterException(String.valueOf(ex.getCause()));
        }
    }
    private JButton jButton1;
    private JLabel jLabel1;
    private JPanel jPanel1;

    /** Tato metoda je volana z konstruktoru pri inicializaci okna */
    private void initComponents() {
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jButton1 = new JButton();

        // The window's close button is ignored, so the dialog closes only through done(), after
        // the job ends or Cancel is pressed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");

        setTitle(bundle.getString("PrintingPage"));
        setResizable(false);
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setPreferredSize(new Dimension(250, 80));
        getContentPane().add(jLabel1, BorderLayout.CENTER);

        jButton1.setText(bundle.getString("Cancel"));
        jButton1.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        getContentPane().add(jPanel1, BorderLayout.SOUTH);

        pack();
    }

    private void jButton1ActionPerformed(ActionEvent evt) {
        // cancel(false) does not interrupt printJob.print(); it sets the flag that
        // PagePrint.print() checks and triggers done(), which closes the dialog right away.
        worker.cancel(false);
    }
}
