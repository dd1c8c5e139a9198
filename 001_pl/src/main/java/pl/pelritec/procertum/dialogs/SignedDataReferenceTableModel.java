/*
 * A hand-written TableModel over the model's own list of signed data references, with one column
 * holding a display name for each reference. setSignedDataReferences replaces the whole list and
 * sends every TableModelListener a single all-data-changed event; there is no per-row
 * notification. The display name comes from the reference's content file name, then from its
 * URL-decoded URI, then from the file name given with the list.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.SignedDataReference;

public class SignedDataReferenceTableModel implements TableModel {
  private final Logger logger = LogManager.getLogger(SignedDataReferenceTableModel.class);
  private final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
  private final ArrayList<SignedDataReference> references = new ArrayList<SignedDataReference>();
  private final EventListenerList listeners = new EventListenerList();
  /**
   * The columns are fixed at one, built in an instance initializer. bundle is declared above, so
   * it is already initialized when this runs.
   */
  private final ArrayList<String> columnNames = new ArrayList<String>() {
    {
      super.add(bundle.getString("SignedDataReferenceTableModel.columnName.name"));
    }
  };
  /**
   * Used only as the last fallback in getValueAt. It is null when the one-argument overload is
   * used.
   */
  private String signedDataFileName;

  public void setSignedDataReferences(Collection<SignedDataReference> references) {
    setSignedDataReferences(references, null);
  }

  /**
   * The references are added into this model's own list, so later changes to the caller's
   * collection do not affect the rows. A null collection leaves the table empty.
   */
  public void setSignedDataReferences(Collection<SignedDataReference> references, String signedDataFileName) {
    this.references.clear();
    if (references != null) {
      this.references.addAll(references);
    }
    this.signedDataFileName = signedDataFileName;
    fireTableDataChanged();
  }

  @Override
  public int getRowCount() {
    return references.size();
  }

  @Override
  public int getColumnCount() {
    return columnNames.size();
  }

  @Override
  public String getColumnName(int columnIndex) {
    return columnNames.get(columnIndex);
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    // A row outside 0 to getRowCount()-1 makes ArrayList.get throw IndexOutOfBoundsException.
    final SignedDataReference reference = references.get(rowIndex);
    assert reference != null;
    switch (columnIndex) {
      case 0: {
        String name = reference.getContentFileName();
        // When the content name is blank, the URI is URL-decoded as UTF-8, so "my%20file.xml"
        // becomes "my file.xml". The given file name is used only when that result is empty, not
        // merely blank.
        if (StringUtils.isBlank(name)) {
          try {
            name = new URLCodec("UTF-8").decode(reference.getURI().toString());
            if (StringUtils.isEmpty(name) && StringUtils.isNotBlank(signedDataFileName)) {
              name = signedDataFileName;
            }
          } catch (DecoderException e) {
            // A malformed escape such as "%zz" makes decode throw. It is logged, and the cell
            // shows a localized error text instead.
            logger.error("Błąd podczas dekodowania URI referencji do podpisanych danych", e);
            name = bundle.getString("SignedDataReferenceTableModel.getValueAt.name.error");
          }
        }
        return name;
      }
    }
    // Only column 0 exists, so every other index reaches this line.
    throw new IllegalStateException("Illegal column index: " + columnIndex);
  }

  @Override
  public Class<?> getColumnClass(int columnIndex) {
    // The column type is taken from row 0's value, or Object when there are no rows.
    if (references.isEmpty()) {
      return Object.class;
    }
    return getValueAt(0, columnIndex).getClass();
  }

  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public SignedDataReference getSignedDataReferenceAt(int index) {
    return references.get(index);
  }

  @Override
  public void addTableModelListener(TableModelListener l) {
    listeners.add(TableModelListener.class, l);
  }

  @Override
  public void removeTableModelListener(TableModelListener l) {
    listeners.remove(TableModelListener.class, l);
  }

  /**
   * A TableModelEvent carrying only a source tells listeners that all rows changed and that they
   * must requery the row count.
   */
  public void fireTableDataChanged() {
    fireTableChanged(new TableModelEvent(this));
  }

  public void fireTableChanged(final TableModelEvent tableModelEvent) {
    final TableModelListener[] ltnrs = listeners.getListeners(TableModelListener.class);
    for (final TableModelListener tableModelListener : ltnrs) {
      tableModelListener.tableChanged(tableModelEvent);
    }
  }

}
