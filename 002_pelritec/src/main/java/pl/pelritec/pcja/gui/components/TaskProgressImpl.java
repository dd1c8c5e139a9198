/*
 * Modal dialog that shows a wrapped message over an indeterminate progress bar, serving as the
 * TaskProgress implementation. startProgress shows it and stopProgress hides it, and setVisible
 * keeps the bar animating while it is shown. Because the dialog is modal, showing it blocks the
 * calling thread until other code calls stopProgress or setVisible(false). The step-based
 * TaskProgress methods are not supported and throw.
 */
package pl.pelritec.pcja.gui.components;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.Dialogs;
import pl.pelritec.swing.TaskProgress;

public class TaskProgressImpl extends javax.swing.JDialog implements TaskProgress {

    /**
     * Window the dialog is re-centred on after each visibility change.
     */
    private JFrame parent;
    protected javax.swing.JLabel lblMessage;
    protected javax.swing.JProgressBar prgBar;

    public TaskProgressImpl() {
        // This no-argument form takes its owner from the shared Dialogs instance and, unlike the
        // other constructors, keeps the default close operation and does not centre the dialog.
        super(Dialogs.getInstance().getGlobalParent(), true);
        parent = Dialogs.getInstance().getGlobalParent();
        initComponents();
    }

    public TaskProgressImpl(javax.swing.JFrame parent) {
        super(parent, true);
        initComponents();
        this.parent = parent;
        // Ignoring the window close button means only stopProgress or setVisible(false) can
        // dismiss the dialog.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        pack();
        JFCUtils.centerOnParent(parent, this);
    }

    public TaskProgressImpl(javax.swing.JFrame parent, String message) {
        super(parent, true);
        this.parent = parent;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        initComponents();
        setMessage(message);
        pack();
        JFCUtils.centerOnParent(parent, this);
    }

    @Override
    public void setVisible(boolean b) {
        // The bar's indeterminate mode follows visibility. setVisible(true) therefore undoes the
        // setIndeterminate(false) done in startProgress, and the bar animates whenever the dialog
        // is shown.
        prgBar.setIndeterminate(b);
        super.setVisible(b);
        JFCUtils.centerOnParent(parent, this);
    }

    public void setMessage(String message) {
        // Expects non-null text, since null would show as the word null. The html wrapper lets
        // long messages wrap within the label's width.
        lblMessage.setText("<html>" + message + "</html>");
    }

    private void initComponents() {

        prgBar = new javax.swing.JProgressBar();
        lblMessage = new javax.swing.JLabel();

        setResizable(false);

        // Placeholder text shown until setMessage is called.
        lblMessage.setText("jLabel1");
        lblMessage.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        lblMessage.setOpaque(true);

        org.jdesktop.layout.GroupLayout layout = new org.jdesktop.layout.GroupLayout(getContentPane());
        getContentPane().setLayout(
                layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING
                ).add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup(
                ).addContainerGap(
                ).add(layout.createParallelGroup(org.jdesktop.layout.GroupLayout.TRAILING
                ).add(org.jdesktop.layout.GroupLayout.LEADING, lblMessage,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 383,
                Short.MAX_VALUE
                ).add(org.jdesktop.layout.GroupLayout.LEADING, prgBar,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 383,
                Short.MAX_VALUE
                )).addContainerGap(
                ))
                );
        layout.setVerticalGroup(
                layout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING
                ).add(org.jdesktop.layout.GroupLayout.TRAILING, layout.createSequentialGroup(
                ).addContainerGap(
                ).add(lblMessage,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, 64,
                Short.MAX_VALUE
                ).addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED
                ).add(prgBar,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE,
                org.jdesktop.layout.GroupLayout.DEFAULT_SIZE,
                org.jdesktop.layout.GroupLayout.PREFERRED_SIZE
                ).addContainerGap(
                ))
                );
        // Sizes the dialog from the 383 by 64 preferred sizes above plus the container gaps.
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Shows the dialog on the event thread with a fresh frame as its owner, so the layout can
        // be tried out alone.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new TaskProgressImpl(new javax.swing.JFrame()).setVisible(true);

            }
        });
    }

    public void startProgress() {
        prgBar.setIndeterminate(false);
        prgBar.setStringPainted(false);
        // Positions the dialog against its owner before showing it; for this modal dialog the
        // setVisible call returns only after the dialog is hidden.
        setLocationRelativeTo(this.getParent());
        setVisible(true);
    }

    public void startProgress(String message) {
        prgBar.setIndeterminate(false);
        prgBar.setStringPainted(false);
        setMessage(message);
        setLocationRelativeTo(this.getParent());
        setVisible(true);
    }

    public void setProgressMessage(String message) {
        setMessage(message);
    }

    public void stopProgress() {
        setVisible(false);
    }

    /**
     * This indeterminate dialog offers no step-based progress: calling this method or either of
     * the two below throws UnsupportedOperationException.
     */
    public void nextStep() {
        throw new UnsupportedOperationException("Will not be implemented");
    }

    public void nextStep(String msg) {
        throw new UnsupportedOperationException("Will not be implemented");
    }

    public void setStepValue(int value) {
        throw new UnsupportedOperationException("Will not be implemented");
    }
}
