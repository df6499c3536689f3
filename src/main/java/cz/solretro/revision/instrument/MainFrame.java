/*
 * Shows a Swing window that reads an instrument, autodetects which instrument is on the port, and
 * writes a memory pattern to it. The Read button hands a PU-298 instrument to a TransferDialog,
 * and when the transfer ends it saves the instrument image to pu298.bin. It then rebuilds the tree
 * through InstrumentDataAccess callbacks: setIdentification names the root, setNumber opens a
 * child node, and setLastRevision and setDataItem add leaves under the newest child. Autodetect
 * probes the known instrument types on a SwingWorker thread and shows the result on its button.
 * The htmlName map supplies the leaf labels.
 */
package cz.solretro.revision.instrument;

import cz.solretro.revision.revisoftdb.TransferDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingWorker;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Main window of application.
 * 
 */
public class MainFrame extends javax.swing.JFrame {

    /**
     * List of measured item listing for tree view.
     */
    HashMap<String, String> htmlName = new HashMap<String, String>();

    /** Creates new form MainFrame */
    public MainFrame() {

        // Keys are measurement type strings passed to setDataItem. A label starting with "<HTML>"
        // makes the Swing tree renderer show HTML, so the SUB parts appear as subscripts.
        htmlName.put(InstrumentAbstract.RISO, "<HTML>R<SUB>ISO</SUB>");
        htmlName.put(InstrumentAbstract.RPE, "<HTML>R<SUB>RPE</SUB>");
        htmlName.put(InstrumentAbstract.IN, "<HTML>I<SUB>N</SUB>");
        htmlName.put(InstrumentAbstract.ULN, "<HTML>U<SUB>LN</SUB>");
        htmlName.put(InstrumentAbstract.P, "<HTML>P");
        htmlName.put(InstrumentAbstract.S, "<HTML>S");
        htmlName.put(InstrumentAbstract.T, "<HTML>T");
        htmlName.put(InstrumentAbstract.IDELTA, "<HTML>I<SUB>\u0394</SUB>");
        htmlName.put(InstrumentAbstract.ID, "<HTML>I<SUB>D</SUB>");
        htmlName.put(InstrumentAbstract.IPE, "<HTML>I<SUB>PE</SUB>");
        htmlName.put(InstrumentAbstract.IF, "<HTML>I<SUB>F</SUB>");
        htmlName.put(InstrumentAbstract.IM1, "<HTML>I<SUB>M1</SUB>");
        htmlName.put(InstrumentAbstract.IM2, "<HTML>I<SUB>M2</SUB>");
        htmlName.put(InstrumentAbstract.IM3, "<HTML>I<SUB>M3</SUB>");
        htmlName.put(InstrumentAbstract.IM4, "<HTML>I<SUB>M4</SUB>");
        htmlName.put(InstrumentAbstract.UR, "<HTML>U<SUB>R</SUB>");
        // RPM has an empty label, so its tree leaf shows only "=" followed by the formatted value.
        htmlName.put(InstrumentAbstract.RPM, "");
        htmlName.put(InstrumentAbstract.U1M, "<HTML>U<SUB>1M</SUB>");
        htmlName.put(InstrumentAbstract.U0, "<HTML>U<SUB>0</SUB>");
        htmlName.put(InstrumentAbstract.U0P, "<HTML>U<SUB>0P</SUB>");
        htmlName.put(InstrumentAbstract.IWP, "<HTML>I<SUB>WP</SUB>");

        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        // Generated form code builds the components, wires each button to its handler method and
        // lays them out.
        jButton1 = new javax.swing.JButton();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTree1 = new javax.swing.JTree();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenu2 = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jButton1.setText("Read");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        // The "-" root is a placeholder until the first completed read installs a new tree model.
        javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("-");
        jTree1.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        jScrollPane1.setViewportView(jTree1);

        jButton2.setText("Autodetect");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        jButton3.setText("Delete");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        jMenu1.setText("File");
        jMenuBar1.add(jMenu1);

        jMenu2.setText("Instrument");

        jMenuItem1.setText("Read data");
        jMenu2.add(jMenuItem1);
        jMenu2.add(jSeparator1);

        jMenuBar1.add(jMenu2);

        setJMenuBar(jMenuBar1);

        // The tree's scroll pane stretches with the window, and the three buttons keep fixed
        // preferred widths in one row above it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 542, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jButton1, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton2, javax.swing.GroupLayout.PREFERRED_SIZE, 139, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton3, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton1)
                    .addComponent(jButton2)
                    .addComponent(jButton3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 402, Short.MAX_VALUE)
                .addContainerGap())
        );

        // pack() sizes the window from the preferred sizes, about 542 by 402 pixels for the scroll
        // pane plus gaps, buttons and menu.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Read measured data from instrument.
     * 
     * @param evt button action event
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        // Read always uses the PU-298 type on the fixed port name. The instrument is final so the
        // anonymous listener below can capture it.
        TransferDialog dialog = new TransferDialog(this);
        final InstrumentAbstract instrument = new InstrumentPu298("/dev/ttyUSB0");

        // The listener's transferFinished runs once the dialog's receive transfer ends. The shown
        // handler does the same work whatever the result flag is.
        dialog.receiveData(instrument, new TransferDialog.TransferListener() {

            @Override
            public void transferFinished(boolean result) {
                // try-with-resources closes the file even when write fails. Each read overwrites
                // pu298.bin, and an IOException is only logged, so the tree is still rebuilt.
                try (FileOutputStream os = new FileOutputStream("pu298.bin")) {
                    instrument.write(os);
                } catch (IOException ex) {
                    Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
                }

                // Display data read from instrument.
                final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
                // getData pushes the parsed contents through these callbacks, and the tree is
                // assembled under a fresh root.
                instrument.getData(new InstrumentDataAccess() {

                    // actualNode is the record currently being filled. Revision dates and data
                    // items that arrive before any setNumber call are dropped by the null checks.
                    DefaultMutableTreeNode actualNode = null;

                    @Override
                    public void setNumber(String number) {
                        actualNode = new DefaultMutableTreeNode(number);
                        root.add(actualNode);
                    }

                    @Override
                    public void setLastRevision(Date date) {
                        if (actualNode != null) {
                            actualNode.add(new DefaultMutableTreeNode(date));
                        }
                    }

                    @Override
                    public void setDataItem(String type, float value) {
                        if (actualNode != null) {
                            // For example, type RISO with a value gives the text
                            // "<HTML>R<SUB>ISO</SUB>=" followed by whatever InstrumentFormat
                            // appends for that type.
                            StringBuffer buffer = new StringBuffer(htmlName.get(type));
                            buffer.append("=");

                            InstrumentFormat.getInstance().format(value, buffer, type);
                            actualNode.add(new DefaultMutableTreeNode(buffer));
                        }
                    }

                    @Override
                    public boolean setIdentification(String id) {
                        // The identification becomes the root's label, and the callback always
                        // answers true.
                        root.setUserObject(id);
                        return true;
                    }
                });
                // Installing a new model rather than editing the old one makes the JTree discard
                // the placeholder or previous read in a single step.
                jTree1.setModel(new DefaultTreeModel(root));
            }
        });
    }

    /**
     * Working thread for autodetection of instrument.
     */
    private class AutodetectWorker extends SwingWorker {

        /**
         * Tries the known instrument types on the port.
         */
        @Override
        protected Object doInBackground() throws Exception {

            // doInBackground runs off the event thread, so the blocking isConnected probes do not
            // freeze the window.
            String portName = "/dev/ttyUSB0";

            // PU-194
            InstrumentAbstract instrument = new InstrumentPu194(portName);

            // Types are tried in a fixed order, PU-194, PU-294, then PU-298, and the first that
            // reports a connection is returned. If none answers, the result is null.
            if (instrument.isConnected()) {
                return instrument;
            }

            // PU-294
            instrument = new InstrumentPu294(portName);
            if (instrument.isConnected()) {
                return instrument;
            }

            // PU-298
            instrument = new InstrumentPu298(portName);
            if (instrument.isConnected()) {
                return instrument;
            }

            return null;
        }

        /**
         * Shows the detected instrument in the autodetect button, "-" when none answers.
         */
        @Override
        protected void done() {
            try {
                // done runs on the event thread, where updating the button is allowed. get returns
                // the doInBackground result or throws ExecutionException when the probing failed.
                // In that case the error is logged and the button keeps its blank text.
                Object instrument = get();
                jButton2.setText(instrument != null ? instrument.toString() : "-");
            } catch (InterruptedException | java.util.concurrent.ExecutionException ex) {
                Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Clears the autodetect button text and starts the autodetection.
     * 
     * @param evt button action event
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // The blank text marks detection in progress until done() writes the instrument name or
        // "-".
        jButton2.setText("");
        new AutodetectWorker().execute();
    }

    /**
     * Fill instrument memory.
     * 
     * @param evt button action event
     */
    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {

        final TransferDialog dialog = new TransferDialog(this);
        final InstrumentAbstract instrument = new InstrumentPu298("/dev/ttyUSB0");

        // The memory contents are set to the 0xaa pattern before the dialog starts, so this
        // pattern is what writeData sends.
        instrument.fillMemory((byte) 0xaa);

        dialog.writeData(instrument, new TransferDialog.TransferListener() {

            @Override
            public void transferFinished(boolean result) {
                // After the write transfer the image is saved under the same pu298.bin name the
                // Read button uses, replacing any earlier dump.
                try (FileOutputStream os = new FileOutputStream("pu298.bin")) {
                    instrument.write(os);
                } catch (IOException ex) {
                    Logger.getLogger(MainFrame.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is created and shown on the event dispatch thread, as Swing requires for
        // component access.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JTree jTree1;
    // End of variables declaration//GEN-END:variables
}
