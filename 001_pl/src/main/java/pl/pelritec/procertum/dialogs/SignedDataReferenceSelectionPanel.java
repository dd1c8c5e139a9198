/*
 * A panel that lists the data references covered by one signature in a one-column table. When the
 * selection settles, it notifies every registered SignedDataReferenceSelectionListener with the
 * selected references. References come either from a SignatureInfo already in hand or from parsing
 * a XAdES signature file and picking the signature with a given id. initComponents creates the
 * table model, so it must run before setSignatureInfo and before the selection listener is
 * attached. Listeners are kept in JComponent's listenerList.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.SignatureUtils;
import pl.pelritec.procertum.xades.UniXAdESFactory;

public class SignedDataReferenceSelectionPanel extends JPanel {
  private final Logger logger = LogManager.getLogger(SignedDataReferenceSelectionPanel.class);
  private JScrollPane scrollPane;
  private JTable table;
  private SignedDataReferenceTableModel tableModel;

  /**
   * The panel starts with an empty table. setSignatureInfo(null) does no I/O but declares
   * IOException, so that exception is rewrapped as IllegalStateException.
   */
  public SignedDataReferenceSelectionPanel() {
    initComponents();
    try {
      setSignatureInfo(null);
    } catch (final IOException e) {
      throw new IllegalStateException("Błąd podczas inicjalizowania podglądu listy podpisanych plików", e);
    }
    // selectionListener is a field initializer, and those run before this constructor body, so it
    // is already non-null here.
    table.getSelectionModel().addListSelectionListener(selectionListener);
  }

  /**
   * A null argument clears the table. No file name is passed here, so a reference with a blank
   * content name falls back only to its decoded URI.
   */
  public void setSignatureInfo(final SignatureInfo signatureInfo) throws IOException {
    logger.debug("Ustawianie informacji o sygnaturze: " + (signatureInfo != null ? signatureInfo.getId() : "null"));
    if (signatureInfo == null) {
      tableModel.setSignedDataReferences(null);
    } else {
      tableModel.setSignedDataReferences(signatureInfo.getSignedDataReferences());
    }
  }

  /**
   * The detected format chooses the branch: XADES is parsed, while ETSI and every other format
   * throw IllegalArgumentException. A null signatureFile clears the table. The first signature
   * whose id equals signatureId wins, compared null-safely, so a null id matches a signature with
   * a null id.
   */
  public void setSignatureFile(final File signatureFile, final String signatureId) throws IOException, PKIException {
    if (signatureFile == null) {
      tableModel.setSignedDataReferences(null);
    } else {
      switch (SignatureUtils.getSignatureFormat(signatureFile)) {
        case XADES: {
          FileInputStream fis = null;
          try {
            fis = new FileInputStream(signatureFile);
            final List<SignatureInfo> signaturesInfo = UniXAdESFactory.getInstance().getSignatures(fis);
            // The stream is closed as soon as parsing ends. The finally block covers failures
            // during parsing, and a second closeQuietly on a closed stream does nothing harmful.
            IOUtils.closeQuietly(fis);
            SignatureInfo si = null;
            for (final SignatureInfo info : signaturesInfo) {
              if (StringUtils.equals(info.getId(), signatureId)) {
                si = info;
                break;
              }
            }
            if (si == null) {
              throw new IOException("Nie odnaleziono sygnatury o identyfikatorze: " + signatureId);
            }
            // Passing the file name lets the model label a reference whose URI decodes to an empty
            // string.
            tableModel.setSignedDataReferences(si.getSignedDataReferences(), signatureFile.getName());
          } finally {
            IOUtils.closeQuietly(fis);
          }
          break;
        }
        case ETSI: {
          throw new IllegalArgumentException("Podpisy ETSI nie są obsługiwane");
        }
        default: {
          throw new IllegalArgumentException("Przekazany plik nie jest prawidłowym plikiem podpisu");
        }
      }
    }
  }

  private void initComponents() {
    tableModel = new SignedDataReferenceTableModel();
    scrollPane = new JScrollPane();
    // The tooltip shows the column 0 header and the value of the row under the mouse. rowAtPoint
    // returns -1 outside the rows, and that gives no tooltip.
    table = new JTable() {
      @Override
      public String getToolTipText(MouseEvent me) {
        String text = null;
        final int i = rowAtPoint(me.getPoint());
        if (i > -1 && i < getRowCount() && getColumnCount() > 0) {
          final String propName = getColumnName(0);
          final Object propValue = getValueAt(i, 0);
          text = propName + ": " + propValue;
        }
        return text;
      }
    };
    setLayout(new GridBagLayout());
    table.setModel(tableModel);
    table.setIntercellSpacing(new Dimension(0, 0));
    table.setRowHeight(19);
    table.setShowHorizontalLines(false);
    table.setShowVerticalLines(false);
    scrollPane.setViewportView(table);
    // After setViewportView the table's parent is the viewport. This colors the empty area below
    // the rows like the table.
    table.getParent().setBackground(UIManager.getColor("Table.background"));
    final GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.fill = GridBagConstraints.BOTH;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.weighty = 1;
    super.add(scrollPane, gridBagConstraints);
  }

  /**
   * Only single selection and multiple-interval selection are set here.
   */
  public void setMultiSelectionEnabled(final boolean enabled) {
    if (enabled) {
      table.getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
  }

  /**
   * Any other mode, such as SINGLE_INTERVAL_SELECTION set from outside, raises AssertionError.
   */
  public boolean isMultiSelectionEnabled() {
    final int selectionMode = table.getSelectionModel().getSelectionMode();
    switch (selectionMode) {
      case ListSelectionModel.SINGLE_SELECTION: {
        return false;
      }
      case ListSelectionModel.MULTIPLE_INTERVAL_SELECTION: {
        return true;
      }
      default: {
        throw new AssertionError("Incorrect selection mode");
      }
    }
  }

  /**
   * Intermediate adjusting events are skipped, so listeners hear once per finished gesture. The
   * loop walks from the minimum to the maximum selected index and keeps only the selected rows.
   * With rows 1 and 4 selected, it checks 1 to 4 and reports two references. With nothing
   * selected, both bounds are -1 and isSelectedIndex(-1) is false, so listeners get an empty list.
   */
  private final ListSelectionListener selectionListener = new ListSelectionListener() {

    @Override
    public void valueChanged(ListSelectionEvent e) {
      if (false == e.getValueIsAdjusting()) {
        final ListSelectionModel selectionModel = table.getSelectionModel();
        int start = selectionModel.getMinSelectionIndex();
        int end = selectionModel.getMaxSelectionIndex();
        final List<SignedDataReference> selectedReferences = new ArrayList<SignedDataReference>();
        for (int i = start; i <= end; ++i) {
          if (!selectionModel.isSelectedIndex(i)) {
            continue;
          }
          final SignedDataReference reference = tableModel.getSignedDataReferenceAt(i);
          logger.debug("Wybrano referencje: " + reference.getId());
          selectedReferences.add(reference);
        }
        fireReferenceSelected(selectedReferences);
      }
    }
  };

  /**
   * Listeners are called synchronously, on the thread that changed the selection.
   */
  protected void fireReferenceSelected(final List<SignedDataReference> selectedReferences) {
    final SignedDataReferenceSelectionListener[] listeners = listenerList.getListeners(SignedDataReferenceSelectionListener.class);
    for (final SignedDataReferenceSelectionListener listener : listeners) {
      listener.referenceSelected(selectedReferences);
    }
  }

  /**
   * Listeners share the panel's listenerList under their own class key, separate from Swing's own
   * listener types.
   */
  public void addSignedDataReferenceSelectionListener(final SignedDataReferenceSelectionListener signedDataReferenceSelectionListener) {
    listenerList.add(SignedDataReferenceSelectionListener.class, signedDataReferenceSelectionListener);
  }

  public void removeSignedDataReferenceSelectionListener(final SignedDataReferenceSelectionListener listener) {
    listenerList.remove(SignedDataReferenceSelectionListener.class, listener);
  }

}
