/*
 * Gives a file chooser the platform's own icons and type descriptions by asking the chooser's
 * FileSystemView for each file. When it is built without a chooser, both lookups fall back to the
 * default FileView answers.
 */
package pl.fenteto.procertum.pdf.gui;

import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileView;

public class TempSystemFileView extends FileView {

	private final JFileChooser fileChooser;

	public TempSystemFileView(JFileChooser fileChooser) {
		this.fileChooser = fileChooser;
	}

	@Override
	public String getTypeDescription(File f) {
		if (fileChooser == null) {
			return super.getTypeDescription(f);
		}
		return fileChooser.getFileSystemView().getSystemTypeDescription(f);
	}

	@Override
	public Icon getIcon(File f) {
		if (fileChooser == null) {
			return super.getIcon(f);
		}
		return fileChooser.getFileSystemView().getSystemIcon(f);
	}
}
