/*
 * Modal dialog that asks for a template file name and returns it, or null when cancelled.
 * getFileName shows the dialog at its saved bounds and blocks until a button handler hides it. The
 * OK handler adds the template suffix if missing and asks before accepting a name that already
 * exists in the base directory. Each move stores the dialog bounds under the same key getFileName
 * restores from.
 */
package cz.solretro.revision.revisoftdb;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

/**
 * Dialog pro zadání jména souboru.
 *
 */
public class FormSaveDialog extends JDialog {

    /**
     * Result read by getFileName once the dialog is hidden: the accepted name with suffix, or null
     * after Cancel or a declined overwrite.
     */
    private String fileName;
    
    /**
     * Creates new form FormSaveDialog
     */
    public FormSaveDialog(Dialog parent) {
        // Passing true makes the dialog modal, which lets getFileName wait for the answer.
        super(parent, true);
        initComponents();
    }

    @SuppressWarnings("deprecation")
	private void initComponents() {//GEN-BEGIN:initComponents
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jButton2 = new JButton();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource"); // NOI18N
        setTitle(bundle.getString("FormSaveDialogTitle")); // NOI18N
        setResizable(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent evt) {
                formComponentMoved(evt);
            }
        });

        jButton1.setText(bundle.getString("OK")); // NOI18N
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jButton2.setText(bundle.getString("Cancel")); // NOI18N
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(32, 32, 32)
                        .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, 334, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jButton1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButton2)))
                .addContainerGap(34, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(38, 38, 38)
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButton2)
                    .addComponent(jButton1))
                .addContainerGap(23, Short.MAX_VALUE))
        );

        pack();
    }//GEN-END:initComponents

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        fileName = jTextField1.getText();
        // Example: typing report gives report followed by TEMPLATE_SUFFIX, while a name already
        // ending in the suffix is kept as typed.
        if (!fileName.endsWith(DatabaseDataSource.TEMPLATE_SUFFIX)) fileName += DatabaseDataSource.TEMPLATE_SUFFIX;
        // The existence check is made in the base directory from the settings, but the returned
        // value is the bare name, not the full path.
        File file = new File(Settings.settings.getBaseDirectory(), fileName);
        if (file.exists()){
            ResourceBundle res = ResourceBundle.getBundle("cz/solretro/revision/revisoftdb/Resource");
            Object[] options = { res.getString("Yes"), res.getString("No") };
            // Option 0 is Yes, so only that answer accepts the existing file.
            int ret = JOptionPane.showOptionDialog(this, res.getString("FileExist"), res.getString("Confirm"),
                                                   JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                                                   null, options, options[0]);
             // Choosing No or closing the question keeps the dialog open so the name can be
             // changed; the declined name is not returned if the dialog is then closed.
             if (ret != 0) {
                 fileName = null;
                 return;
             }
        }
       setVisible(false);
    }//GEN-LAST:event_jButton1ActionPerformed

    private void jButton2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        // Cancel clears any earlier name so getFileName returns null.
        fileName = null;
         setVisible(false);
    }//GEN-LAST:event_jButton2ActionPerformed

    private void formComponentMoved(ComponentEvent evt) {//GEN-FIRST:event_formComponentMoved
        // Stores the bounds on every move so the next getFileName opens the dialog at the same
        // place.
        Settings.settings.setWindowPosition("SaveDialog", getBounds());
    }//GEN-LAST:event_formComponentMoved

    /**
     * Fills the field with a proposed name before showing the dialog.
     */
    public String getFileName(String saveName)
    {
        jTextField1.setText(saveName);
        return getFileName();
    }
    
    public String getFileName(){
        // Restores bounds saved under the key formComponentMoved writes; setVisible then blocks
        // until a button handler hides the dialog.
        Settings.settings.setWindowBounds("SaveDialog", this, null);
        setVisible(true);
        return fileName;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JTextField jTextField1;
    // End of variables declaration//GEN-END:variables
}
