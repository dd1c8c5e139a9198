/*
 * Summary dialog that shows four verification counts: total, successful, failed and not verified.
 * Each count sits beside an icon label in a two-column grid, with a close button below. A caller
 * builds it with an owner frame and modality, then calls show with the four numbers. show writes
 * them into the count labels, packs, fixes the size and displays the dialog. The close button
 * hands closing to the utility's window-closing call instead of hiding the dialog itself.
 */
package pl.pelritec.pcja.gui.components;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.util.SwingUtilities;

public class VerifyStatsDialog extends javax.swing.JDialog {

    private static final long serialVersionUID = -117831575845106689L;
    // Variables declaration - do not modify
    private javax.swing.JButton closeButton;
    /**
     * Despite the TextField suffix, these count cells are read-only JLabels, so the user cannot
     * edit the numbers.
     */
    private javax.swing.JLabel failedCountTextField;
    private javax.swing.JLabel failedLabel;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JLabel notVerifiedCountTextField;
    private javax.swing.JLabel notVerifiedLabel;
    private javax.swing.JLabel successCountTextField;
    private javax.swing.JLabel successLabel;
    private javax.swing.JLabel totalCountTextField;
    private javax.swing.JLabel totalLabel;
    // End of variables declaration    

    /** Creates new form VerifyStatsDialog */
    public VerifyStatsDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Making closeButton the default button lets Enter close the dialog from anywhere in it.
        getRootPane().setDefaultButton(closeButton);
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Generated Code ">
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jPanel1.setName("signVerifyStats");

        totalLabel = new javax.swing.JLabel();
        totalCountTextField = new javax.swing.JLabel();
        successLabel = new javax.swing.JLabel();
        successCountTextField = new javax.swing.JLabel();
        failedLabel = new javax.swing.JLabel();
        failedCountTextField = new javax.swing.JLabel();
        notVerifiedLabel = new javax.swing.JLabel();
        notVerifiedCountTextField = new javax.swing.JLabel();
        closeButton = new javax.swing.JButton();

        // Closing the window disposes the dialog instead of only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = java.util.ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        setTitle(bundle.getString("VerifyStatsDialog.title"));
        // This size is only a starting point: pack at the end of setup and again in show resizes
        // the dialog to its content. The 350 by 200 minimum keeps it at least that large.
        setSize(350, 200);
        setMinimumSize(new java.awt.Dimension(350, 200));

        // Two-column grid. Column 0 holds the icon labels anchored west. Column 1 holds the
        // counts, which take all spare width through weightx 1.0 and right-align their text. Rows
        // 0 to 3 are the four counts and row 4 is the button.
        jPanel1.setLayout(new java.awt.GridBagLayout());

        totalLabel.setLabelFor(totalCountTextField);
        // Icons are looked up through the system class loader, so the png files must be on that
        // loader's classpath.
        totalLabel.setIcon(new javax.swing.ImageIcon(ClassLoader.getSystemResource("resources/sumUpVerified.png")));
        totalLabel.setText(bundle.getString("VerifyStatsDialog.totalLabel.text")); // NOI18N
        // Row 0 leaves gridx and gridy at RELATIVE, so the label lands at column 0, row 0 and the
        // next component goes in the cell beside it; the later rows set their coordinates
        // explicitly.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // The first row gets a 15-pixel top inset and the rows below get 5, so only the top of the
        // list has the larger margin.
        gridBagConstraints.insets = new java.awt.Insets(15, 15, 5, 5);
        jPanel1.add(totalLabel, gridBagConstraints);

        totalCountTextField.setFont(totalCountTextField.getFont());
        totalCountTextField.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        totalCountTextField.setText("0"); // NOI18N
        totalCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalCountTextField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        // The count column's right inset of 13 and the label column's left inset of 15 set the
        // grid's side margins.
        gridBagConstraints.insets = new java.awt.Insets(15, 5, 5, 13);
        jPanel1.add(totalCountTextField, gridBagConstraints);

        successLabel.setIcon(new javax.swing.ImageIcon(ClassLoader.getSystemResource("resources/correctSignStatus.png")));
        successLabel.setFont(successLabel.getFont());
        successLabel.setLabelFor(successCountTextField);
        successLabel.setText(bundle.getString("VerifyStatsDialog.successLabel.text")); // NOI18N
        // From here each row repeats the pattern of row 0 with explicit coordinates: the label
        // goes in column 0 and its count in column 1 of the same row.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 5);
        jPanel1.add(successLabel, gridBagConstraints);

        successCountTextField.setFont(successCountTextField.getFont());
        successCountTextField.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        successCountTextField.setText("0"); // NOI18N
        successCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        successCountTextField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 13);
        jPanel1.add(successCountTextField, gridBagConstraints);

        failedLabel.setIcon(new javax.swing.ImageIcon(ClassLoader.getSystemResource("resources/errorSignStatus.png")));
        failedLabel.setFont(failedLabel.getFont());
        failedLabel.setLabelFor(failedCountTextField);
        failedLabel.setText(bundle.getString("VerifyStatsDialog.failedLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 5);
        jPanel1.add(failedLabel, gridBagConstraints);

        failedCountTextField.setFont(failedCountTextField.getFont());
        failedCountTextField.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        failedCountTextField.setText("0"); // NOI18N
        failedCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        failedCountTextField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 13);
        jPanel1.add(failedCountTextField, gridBagConstraints);

        notVerifiedLabel.setIcon(new javax.swing.ImageIcon(ClassLoader.getSystemResource("resources/omittedStatus.png")));
        notVerifiedLabel.setFont(notVerifiedLabel.getFont());
        notVerifiedLabel.setLabelFor(notVerifiedCountTextField);
        notVerifiedLabel.setText(bundle.getString("VerifyStatsDialog.notVerifiedLabel.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(5, 15, 5, 5);
        jPanel1.add(notVerifiedLabel, gridBagConstraints);

        notVerifiedCountTextField.setFont(notVerifiedCountTextField.getFont());
        notVerifiedCountTextField.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        notVerifiedCountTextField.setText("0"); // NOI18N
        notVerifiedCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notVerifiedCountTextField.setOpaque(false);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 13);
        jPanel1.add(notVerifiedCountTextField, gridBagConstraints);

        closeButton.setText(bundle.getString("VerifyStatsDialog.closeButton.text")); // NOI18N
        closeButton.setPreferredSize(new java.awt.Dimension(96, 23));
        closeButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The button spans both columns. With no fill and the default CENTER anchor, it sits
        // centred at its 96 by 23 preferred size with 15-pixel margins.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(15, 15, 15, 15);
        jPanel1.add(closeButton, gridBagConstraints);
        // The grid panel fills the centre of the content pane, so the dialog's size follows the
        // panel.
        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);
        pack();
    }// </editor-fold>

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Closing goes through the utility's window-closing call rather than a direct dispose
        // here.
        SwingUtilities.fireWindowClosingEvent(this);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Opens the dialog on the event thread with a fresh owner frame and every count at its
        // initial 0.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new VerifyStatsDialog(new javax.swing.JFrame(), true).setVisible(true);
            }
        });
    }

    /**
     * Takes the counts as given and does not check that the successful, failed and not verified
     * counts add up to the total. For example, show(10, 7, 2, 1) displays 10, 7, 2 and 1. Each
     * number becomes text by string concatenation.
     */
    public void show(int totalFiles, int succesCount, int failedCount, int notVerified) {
        totalCountTextField.setText("" + totalFiles);
        successCountTextField.setText("" + succesCount);
        failedCountTextField.setText("" + failedCount);
        notVerifiedCountTextField.setText("" + notVerified);
        // pack runs after the texts change, so long numbers can widen the count column before
        // setResizable(false) freezes the size.
        pack();
        setResizable(false);
        setLocationRelativeTo(this.getParent());
        // For a modal dialog, setVisible(true) returns only once the dialog is closed, so the
        // centring call after it runs only then. For a modeless one it moves the dialog to the
        // screen centre right away.
        setVisible(true);
        JFCUtils.centerOnScreen(this);
    }
}
