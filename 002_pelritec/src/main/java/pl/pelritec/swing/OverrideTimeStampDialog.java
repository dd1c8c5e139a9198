/*
 * Shows a modal prompt about one time-stamp file with three choices: override it, skip it, or
 * cancel. Override and skip can optionally apply to all remaining files. Callers use the static
 * show method, which builds the dialog, puts the file name into the heading and sets whether the
 * apply-to-all checkbox is shown. It then blocks until a button handler stores an Action through
 * hideAndSetAction and hides the window. The stored action is read back and the dialog disposed.
 * The Show button opens a SignatureDialog on a stream of the file, and the prompt stays open while
 * it is shown.
 */
package pl.pelritec.swing;

import java.io.File;
import java.io.FileInputStream;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.dialogs.SignatureDialog;

public class OverrideTimeStampDialog extends JDialog implements Overridable {
    private static final long serialVersionUID = -3297270077052325845L;
    /**
     * Used after construction by setTimeStampFile to format the heading; initComponents loads its
     * own local copy of the same bundle.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    private Logger log = LogManager.getLogger(OverrideTimeStampDialog.class);
    /**
     * Starts as CANCEL, so if the dialog is hidden without any button handler running, show
     * returns CANCEL.
     */
    private Action action = Action.CANCEL;
    /**
     * Set by setTimeStampFile; the Show handler dereferences it, so it must be set before the
     * dialog is displayed, which show does.
     */
    private File timeStampFile;

    /**
     * Creates new form
     */
    protected OverrideTimeStampDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Pressing Enter chooses Skip rather than Override.
        getRootPane().setDefaultButton(skipButton);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        informationPanel = new javax.swing.JPanel();
        informationLabel1 = new javax.swing.JLabel();
        informationLabel2 = new javax.swing.JLabel();
        optionPanel1 = new javax.swing.JPanel();
        overrideButton = new javax.swing.JButton();
        overrideLabel = new javax.swing.JLabel();
        showLabel = new javax.swing.JLabel();
        showButton = new javax.swing.JButton();
        optionPanel2 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();
        applyToAllCheckBox = new javax.swing.JCheckBox();
        skipButton = new javax.swing.JButton();

        // The window close button does nothing, so an answer comes only from a button, with CANCEL
        // in action as the fallback.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/swing/Bundle"); // NOI18N
        setTitle(bundle.getString("OverrideTimeStampDialog.title")); // NOI18N
        setResizable(false);
        getContentPane().setLayout(new java.awt.GridBagLayout());

        // Two bold heading rows; the text of informationLabel1 is replaced later with a line
        // naming the file.
        informationPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 20, 5, 10));
        informationPanel.setLayout(new java.awt.GridBagLayout());

        informationLabel1.setFont(informationLabel1.getFont().deriveFont(informationLabel1.getFont().getStyle() | java.awt.Font.BOLD));
        informationLabel1.setText(bundle.getString("OverrideTimeStampDialog.informationLabel1.text")); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        informationPanel.add(informationLabel1, gridBagConstraints);

        informationLabel2.setFont(informationLabel2.getFont().deriveFont(informationLabel2.getFont().getStyle() | java.awt.Font.BOLD));
        informationLabel2.setText(bundle.getString("OverrideTimeStampDialog.informationLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        informationPanel.add(informationLabel2, gridBagConstraints);

        // The content pane stacks three rows: heading at row 0, the show and override options at
        // row 1, and the checkbox with skip and cancel at row 2.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(informationPanel, gridBagConstraints);

        optionPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 5, 10));
        optionPanel1.setLayout(new java.awt.GridBagLayout());

        overrideButton.setText(bundle.getString("OverrideTimeStampDialog.overrideButton.text")); // NOI18N
        // All four buttons get the same fixed 110x23 size so they line up in one column.
        overrideButton.setMaximumSize(new java.awt.Dimension(110, 23));
        overrideButton.setMinimumSize(new java.awt.Dimension(110, 23));
        overrideButton.setPreferredSize(new java.awt.Dimension(110, 23));
        overrideButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                overrideButtonActionPerformed(evt);
            }
        });
        // Override sits in row 1 below Show, with its label to the right in column 1.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        optionPanel1.add(overrideButton, gridBagConstraints);

        overrideLabel.setFont(overrideLabel.getFont().deriveFont(overrideLabel.getFont().getStyle() | java.awt.Font.BOLD));
        overrideLabel.setLabelFor(overrideButton);
        overrideLabel.setText(bundle.getString("OverrideTimeStampDialog.overrideLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 0);
        optionPanel1.add(overrideLabel, gridBagConstraints);

        showLabel.setFont(showLabel.getFont().deriveFont(showLabel.getFont().getStyle() | java.awt.Font.BOLD));
        showLabel.setLabelFor(showButton);
        showLabel.setText(bundle.getString("OverrideTimeStampDialog.showLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 5, 0);
        optionPanel1.add(showLabel, gridBagConstraints);

        showButton.setText(bundle.getString("OverrideTimeStampDialog.showButton.text")); // NOI18N
        showButton.setMaximumSize(new java.awt.Dimension(110, 23));
        showButton.setMinimumSize(new java.awt.Dimension(110, 23));
        showButton.setPreferredSize(new java.awt.Dimension(110, 23));
        showButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showButtonActionPerformed(evt);
            }
        });
        // Show takes row 0, with a 5-pixel bottom gap separating it from the Override row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 5, 0);
        optionPanel1.add(showButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(optionPanel1, gridBagConstraints);

        optionPanel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 10, 10));
        optionPanel2.setLayout(new java.awt.GridBagLayout());

        cancelButton.setText(bundle.getString("OverrideTimeStampDialog.cancelButton.text")); // NOI18N
        cancelButton.setMaximumSize(new java.awt.Dimension(110, 23));
        cancelButton.setMinimumSize(new java.awt.Dimension(110, 23));
        cancelButton.setPreferredSize(new java.awt.Dimension(110, 23));
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        // A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, so Cancel is the
        // last cell of its row and column.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.gridheight = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 0, 0);
        optionPanel2.add(cancelButton, gridBagConstraints);

        applyToAllCheckBox.setFont(applyToAllCheckBox.getFont().deriveFont(applyToAllCheckBox.getFont().getStyle() | java.awt.Font.BOLD));
        applyToAllCheckBox.setText(bundle.getString("OverrideTimeStampDialog.applyToAllCheckBox.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // REMAINDER width makes the checkbox span the whole first row above Skip and Cancel.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        optionPanel2.add(applyToAllCheckBox, gridBagConstraints);

        skipButton.setText(bundle.getString("OverrideTimeStampDialog.skipButton.text")); // NOI18N
        skipButton.setMaximumSize(new java.awt.Dimension(110, 23));
        skipButton.setMinimumSize(new java.awt.Dimension(110, 23));
        skipButton.setPreferredSize(new java.awt.Dimension(110, 23));
        skipButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                skipButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridheight = 0;
        // Skip is anchored east in column 0 and Cancel west in column 1, which draws the two
        // buttons toward each other in row 1.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 0, 0, 5);
        optionPanel2.add(skipButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(optionPanel2, gridBagConstraints);

        // Sizes the window to the bundle texts; show packs again after the heading and checkbox
        // change.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void overrideButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_overrideButtonActionPerformed
        // The tick state picks the scope: ticked gives OVERRIDE_ALL, unticked OVERRIDE_ONCE. When
        // the checkbox is hidden the user cannot tick it, so it keeps its initial unticked state
        // and only OVERRIDE_ONCE results.
        if (applyToAllCheckBox.isSelected())
            hideAndSetAction(Action.OVERRIDE_ALL);
        else
            hideAndSetAction(Action.OVERRIDE_ONCE);
    }//GEN-LAST:event_overrideButtonActionPerformed

    private void showButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_showButtonActionPerformed
        // Reads timeStampFile, so setTimeStampFile must already have run.
        log.debug("Pokazywanie znacznika czasu z pliku: " + timeStampFile.getPath());
        // Declared outside the try so finally can close it. It stays null if the FileInputStream
        // constructor throws, which closeQuietly accepts.
        FileInputStream sigStream = null;
        try {
            sigStream = new FileInputStream(timeStampFile);
            SignatureDialog sd = new SignatureDialog(this, sigStream);
            sd.setVerifyIntegrityButtonVisible(true);
            // Passes the name without its last extension; for example doc.pdf.tsr becomes doc.pdf.
            sd.setSignedDocumentFileName(FilenameUtils.removeExtension(timeStampFile.getName()));
            sd.setLocationRelativeTo(getParent());
            sd.setVisible(true);
        } catch (Throwable ex) {
            log.error("", ex);
            return;
        } finally {
            // Runs after setVisible returns or after a failure, closing the stream either way.
            IOUtils.closeQuietly(sigStream);
        }
    }//GEN-LAST:event_showButtonActionPerformed

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
        hideAndSetAction(Action.CANCEL);
    }//GEN-LAST:event_cancelButtonActionPerformed

    private void skipButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_skipButtonActionPerformed
        // Same scoping as Override: SKIP_ALL when ticked, SKIP_ONCE otherwise.
        if (applyToAllCheckBox.isSelected())
            hideAndSetAction(Action.SKIP_ALL);
        else
            hideAndSetAction(Action.SKIP_ONCE);
    }//GEN-LAST:event_skipButtonActionPerformed

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Manual run: opens the prompt on the event thread for a fixed path and prints the
        // returned action.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                System.out.println(OverrideTimeStampDialog.show(null, new File("c:\\3.txt")));
            }
        });
    }

    protected void hideAndSetAction(Action action) {
        // The action is stored before hiding because hiding the modal dialog lets show resume and
        // read getAction at once.
        setAction(action);
        setVisible(false);
    }

    protected void setTimeStampFile(File file) {
        this.timeStampFile = file;
        // The bundle pattern receives the file name as its format argument. A null file throws
        // here, which show prevents by checking first.
        informationLabel1.setText(String.format(bundle.getString("OverrideTimestampDialog.informationLabel1.information"), file.getName()));
    }

    public File getTimeStampFile() {
        return timeStampFile;
    }

    protected void setAction(Action action) {
        this.action = action;
        log.debug("Wykonano akcj\u0119: " + action);
    }

    public Action getAction() {
        return action;
    }

    public final static Action show(java.awt.Frame parent, File timeStampFile) {
        return show(parent, timeStampFile, false);
    }

    public final static Action show(java.awt.Frame parent, File timeStampFile, boolean showApplyToAllCheckBox) {
        // Rejects a null file before any window is created.
        if (timeStampFile == null) throw new IllegalArgumentException("file is null");
        OverrideTimeStampDialog dialog = new OverrideTimeStampDialog(parent, true);
        dialog.setLocationRelativeTo(parent);
        dialog.setTimeStampFile(timeStampFile);
        dialog.setApplyToAllCheckBoxVisible(showApplyToAllCheckBox);
        // Packs again because the new heading text and checkbox visibility change the preferred
        // size set by the constructor's pack.
        dialog.pack();
        // Modal, so this call blocks until a button handler hides the dialog.
        dialog.setVisible(true);
        // The answer is read before dispose releases the window.
        Action answer = dialog.getAction();
        dialog.dispose();
        return answer;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JCheckBox applyToAllCheckBox;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel informationLabel1;
    private javax.swing.JLabel informationLabel2;
    private javax.swing.JPanel informationPanel;
    private javax.swing.JPanel optionPanel1;
    private javax.swing.JPanel optionPanel2;
    private javax.swing.JButton overrideButton;
    private javax.swing.JLabel overrideLabel;
    private javax.swing.JButton showButton;
    private javax.swing.JLabel showLabel;
    private javax.swing.JButton skipButton;
    // End of variables declaration//GEN-END:variables

    public void setApplyToAllCheckBoxVisible(boolean visible) {
        // Only hides the control; the handlers still read its selected state.
        applyToAllCheckBox.setVisible(visible);
    }

    public boolean isApplyToAllCheckBoxVisible() {
        return applyToAllCheckBox.isVisible();
    }
}
