/*
 * Renders the first two columns of a table backed by a FileTableModel as labels with images loaded
 * from absolute classpath paths under /resources. The view row is converted to a model row before
 * the model is asked for its File, and rows past the model's count keep the inherited text and
 * icon. Column 0 is left-aligned, with its text after a cross image. Column 1 is right-aligned,
 * with its text before an image chosen from the sign status of a FileToSign or the result of a
 * FileToVerify.
 */
package pl.pelritec.swingx.renderer;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.renderer.CellContext;
import org.jdesktop.swingx.renderer.LabelProvider;

import pl.pelritec.swing.table.FileTableModel;
import pl.pelritec.swing.table.FileToSign;
import pl.pelritec.swing.table.FileToVerify;

public class FileLabelProvider extends LabelProvider {

	private static final long serialVersionUID = -1945204353769349280L;
	private static final Logger log = LogManager
			.getLogger(FileLabelProvider.class);
	private FileSystemView fileView;
	private static final ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
	protected static final ResourceBundle bundleSwing = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");

	public FileLabelProvider() {
		super();
		this.fileView = FileSystemView.getFileSystemView();
	}

	protected void format(CellContext context) {
		super.format(context);
		// Works only when the cell context supplies no icon of its own. Other models keep the
		// inherited formatting, although any JTable still gets the left alignment set just below.
		if (context.getColumn() == 0 && context.getIcon() == null) {
			Icon icon = null;

			JComponent component = context.getComponent();
			if (component instanceof JTable) {
				JTable table = (JTable) component;
				TableModel model = table.getModel();

				((JLabel) rendererComponent).setHorizontalAlignment(SwingConstants.LEFT);
				((JLabel) rendererComponent).setHorizontalTextPosition(SwingConstants.RIGHT);

				if (model instanceof FileTableModel) {
					FileTableModel ftm = (FileTableModel) model;

					// The conversion matters once the table is sorted or filtered, where view row
					// 0 may be model row 4.
					int convertedRowIndex = table.convertRowIndexToModel(context
							.getRow());

					// A model index equal to or above the row count returns at once, for example
					// index 5 in a five-row model, so getFile is never called with it.
					if (convertedRowIndex >= ftm.getRowCount()) { 
						return; 
					}

					File file = ftm.getFile(convertedRowIndex);

					if (file instanceof FileToSign) {
						FileToSign fileToSign = (FileToSign) file;
						if ( fileToSign.isChangingSign() ) {
							file = fileToSign.getSignatureFile();
						} else {
							file = fileToSign;
						}
					}

					if (file != null && file.exists()) {
						icon = fileView.getSystemIcon(file);
					} else {
						icon = null;
					}
					((JLabel) rendererComponent).setIcon( new ImageIcon(getClass().getResource("/resources/crossIcon.png")) );
				}
			}
		}
		
		if (context.getColumn() == 1 && context.getIcon() == null) {
			Icon icon = null;

			JComponent component = context.getComponent();
			if (component instanceof JTable) {
				JTable table = (JTable) component;
				TableModel model = table.getModel();
				if (model instanceof FileTableModel) {
					FileTableModel ftm = (FileTableModel) model;

					int convertedRowIndex = table.convertRowIndexToModel(context
							.getRow());

					if (convertedRowIndex >= ftm.getRowCount()) { 
						return; 
					}

					((JLabel) rendererComponent).setHorizontalAlignment(SwingConstants.RIGHT);
					((JLabel) rendererComponent).setHorizontalTextPosition(SwingConstants.LEFT);
					
					File file = ftm.getFile(convertedRowIndex);

					if (file instanceof FileToSign) {
						FileToSign fileToSign = (FileToSign) file;
						// Statuses -1, 0, 1 and 2 choose the to-sign, not-signed, skipped and
						// signed images. Any other value keeps the icon set by the inherited
						// format.
						int status = fileToSign.getStatusNr();
						if (status == -1) {
							((JLabel) rendererComponent).setIcon(new ImageIcon(getClass().getResource("/resources/toSignIcon.png")));
						} else if (status == 0) {
							((JLabel) rendererComponent).setIcon(new ImageIcon(getClass().getResource("/resources/notSignedIcon.png")));
						} else if (status == 1) {
							((JLabel) rendererComponent).setIcon(new ImageIcon(getClass().getResource("/resources/skippedIcon.png")));
						} else if (status == 2) {
							((JLabel) rendererComponent).setIcon(new ImageIcon(getClass().getResource("/resources/signedIcon.png")));
						}
					}

					if (file instanceof FileToVerify) {
						FileToVerify fileToVerify = (FileToVerify) file;
						// Shows not-signed when the file was verified and failed, signed when it
						// was verified and ok, and to-sign while it is not yet verified.
						if (fileToVerify.isVerified() && !fileToVerify.isOk()) {
							((JLabel) rendererComponent).setIcon(new ImageIcon(getClass().getResource("/resources/notSignedIcon.png")));
						} else if (fileToVerify.isVerified() && fileToVerify.isOk()) {
							((JLabel) rendererComponent).setIcon(new ImageIcon(getClass().getResource("/resources/signedIcon.png")));
						} else {
							((JLabel) rendererComponent).setIcon(new ImageIcon(getClass().getResource("/resources/toSignIcon.png")));
						}
					}
				}
			}
		}
	}

	@Override
	protected void configureState(CellContext context) {
		// Runs after the inherited state and sets 3 pixels above and below and 10 on each side,
		// wider than the plain provider's margin.
		super.configureState(context);
		((JLabel)rendererComponent).setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
	}

}
