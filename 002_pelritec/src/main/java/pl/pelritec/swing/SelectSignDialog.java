/*
 * Hosts a SelectSignPanel in a dialog and forwards selection settings and results to it. The
 * constructor builds the panel from the starting folder and hands it a listener that disposes the
 * dialog. It also makes Escape dispose the window. Callers configure the dialog and call
 * showDialog. Once the modal call returns, they read getSelectedFile or getSelectedFiles.
 */
package pl.pelritec.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.util.SwingUtilities;

public class SelectSignDialog extends JDialog {
    private static final Logger log = LogManager.getLogger(SelectSignDialog.class);
    private static final long serialVersionUID = 6975917439157753067L;
    /**
     * Starting folder passed to the panel; null when a constructor without a folder is used.
     */
    private String currentDir;
    private SelectSignPanel selectSignPanel1;

    public SelectSignDialog() {
        // No starting folder, no parent window, modal.
        this(null, null, true);
    }

    public SelectSignDialog(String currentDir) {
        this(currentDir, null, true);
    }

    public SelectSignDialog(String currentDir, Frame parent, boolean modal) {
        super(parent, modal);
        this.currentDir = currentDir;
        initComponents();
        // closeOperation is set by a field initializer, which runs before this constructor body,
        // so it is already non-null here.
        selectSignPanel1.setCloseActionListener(closeOperation);
        SwingUtilities.installDisposeWindowOnEscapeKeyAction(this.rootPane, this);
        // Uses the preferred size laid out by the pack call in initComponents.
        JFCUtils.setMinPrefSize(this, getPreferredSize());
    }

    private void initComponents() {
        selectSignPanel1 = new SelectSignPanel(currentDir);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle"); // NOI18N
        setTitle(bundle.getString("SelectSignDialog.openDialogTitleText")); // NOI18N
        // The panel fills the centre of the default BorderLayout content pane.
        getContentPane().add(selectSignPanel1, BorderLayout.CENTER);

        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        } catch (InstantiationException ex) {
            ex.printStackTrace();
        }
        // Demo: enables multi-selection, shows the modal dialog and prints both selection results
        // once it closes.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                SelectSignDialog diag = new SelectSignDialog();
                diag.setMultiSelectionEnabled(true);
                diag.setVisible(true);
                System.out.println(Arrays.toString(diag.getSelectedFiles()));
                System.out.println(diag.getSelectedFile());
                diag.dispose();
            }
        });
    }
    /**
     * Given to the panel, which calls it to close and dispose this dialog.
     */
    private ActionListener closeOperation = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            log.debug("dispose()");
            dispose();
        }
    };

    public void rescanCurrentDirectory() {
        selectSignPanel1.rescanCurrentDirectory();
    }

    public void setMultiSelectionEnabled(boolean b) {
        selectSignPanel1.setMultiSelectionEnabled(b);
    }

    public boolean isMultiSelectionEnabled() {
        return selectSignPanel1.isMultiSelectionEnabled();
    }

    public File getSelectedFile() {
        return selectSignPanel1.getSelectedFile();
    }

    public File[] getSelectedFiles() {
        return selectSignPanel1.getSelectedFiles();
    }
    
    public void showDialog(){
        // Centres over the parent, or on screen when the parent is null; being modal by default,
        // setVisible then blocks until closed.
        setLocationRelativeTo(getParent());
        setVisible(true);
    }
    
    public void showDialog(String path){
        // Sets the panel's folder before showing so the dialog opens there.
        selectSignPanel1.setCurrentDirectory(path);
        showDialog();
    }
}
