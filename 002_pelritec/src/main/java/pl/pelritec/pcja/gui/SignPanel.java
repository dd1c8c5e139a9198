package pl.pelritec.pcja.gui;
import java.awt.Cursor;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.JXTable;
import pl.pelritec.pcja.Crypto;
import pl.pelritec.pcja.configuration.Configuration;
import pl.pelritec.pcja.configuration.Saveable;
import pl.pelritec.procertum.dialogs.trees.SignatureTree;
import pl.pelritec.swing.Dialogs;

public class SignPanel extends JXPanel implements Saveable, TimingTarget {

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
    private static final long serialVersionUID = 3810384281667558993L;

    private static final Logger log = LogManager.getLogger(SignPanel.class);

    private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");

    /**
     * Written in sdf's yyyy-MM-dd pattern, not dateFormat's yyyy.MM.dd one.
     */
    private static final String LIMIT_DATE_FOR_SHA1 = "2018-07-01";

    private final Dialogs dlgs;

    private Configuration conf;

    private Crypto crypto;

    private final double bigSizeOfFile = 2000000;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

    int signedAll = 0;
    int failedAll = 0;
    int fileListAll = 0;

    public void setFileListAll(int fileListAll) {
        this.fileListAll = fileListAll;
    }

    public int getFileListAll() {
        return fileListAll;
    }

    public void setSignedAll(int signedAll) {
        this.signedAll = signedAll;
    }

    public int getSignedAll() {
        return signedAll;
    }

    public void setFailedAll(int failedAll) {
        this.failedAll = failedAll;
    }

    public int getFailedAll() {
        return failedAll;
    }

    /**
     * Creates new form SignPanel
     */
    public SignPanel() {
        dlgs = Dialogs.getInstance();
        // If the configuration cannot be read, the error is only logged and conf stays null. The
        // panel is still built.
        try {
            conf = Configuration.getInstance();
        } catch (ConfigurationException ex) {
            log.error("Nie mozna wczytac ustawien aplikacji", ex);
        }
        initComponents();
        initTable();
        loadSettings();
        // doClick fires the button's action listeners just as a user click would, which
        // setSelected alone would not. It needs initComponents to have created the button.
        toggleButtonFilterList.doClick(); // filtrowanie listy plikow do przetworzenia domyslnie wlaczone
        clearFileInfos();
        // This runs last so it reaches every component created above.
        Dialogs.applyFontFallbackToComponent(this);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * initTable runs.
     */
    private final ListSelectionListener selectionListener = new ListSelectionListener() {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Only selection changes from the table's own selection model are handled, and only
            // while row selection is allowed.
            if (e.getSource() == filesTable.getSelectionModel()
                    && filesTable.getRowSelectionAllowed()) {
                // Skips the interim events sent while a selection is still being dragged, so
                // fillFileInfos runs once per finished change.
                if (!e.getValueIsAdjusting()) {
                    log.debug("Zaznaczono wiersz: " + filesTable.getSelectedRow());
                    try {
                        // The finally block restores the cursor even if fillFileInfos throws. A
                        // null cursor makes the panel inherit its parent's cursor again.
                        SignPanel.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                        fillFileInfos();
                    } finally {
                        SignPanel.this.setCursor(null);
                    }
                }
            }
        }
    };

    private JButton addDirectoryButton;
    private JButton addFileButton;
    private JTextField algorithmTypeLabel;
    private JPanel definedSignSettingsPanel;
    private JButton deleteFileButton;
    private JLabel errorLabel;
    private JTextArea errorTextArea;
    private JLabel fileDateLabel;
    private JTextField fileDateTextField;
    private JLabel fileNameLabel;
    private JTextField fileNameTextField;
    private JTextField fileSignatureDirectoryTextField;
    private JXTable filesTable;
    private JPanel jPanel17;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JXPanel jXPanel1;
    private JPanel panelError;
    private JPanel panelFileInfo;
    private JPanel panelSignatureButtons;
    private JLabel pathLabel;
    private JTextField pathTextField;
    private JButton removeAllButton;
    private JButton showFileButton;
    private JButton showSignatureButton;
    private JButton signButton;
    private JPanel signDetailsPanel;
    private JPanel signMainPanel;
    private JLabel signStatusLabel;
    private JTextField signStatusTextField;
    private JPopupMenu signTablePopupMenu;
    private JTextField signatureFileTextField;
    private JTextField signatureFormatLabel;
    private JLabel signatureLabel;
    private SignatureTree signatureTree;
    private JPanel signerInfoPanel;
    private JLabel signerLabel;
    private JSplitPane splitPane;
    private JToggleButton toggleButtonFilterList;
    private JToggleButton toggleButtonFilterList1;
    private JToggleButton toggleButtonFilterList2;
    private JCheckBox useDefaultCertificateCheckBox;
    private BindingGroup bindingGroup;
}
