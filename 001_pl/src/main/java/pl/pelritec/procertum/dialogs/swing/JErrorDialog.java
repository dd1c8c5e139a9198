package pl.pelritec.procertum.dialogs.swing;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal error message whose text sits in a scrollable, selectable area, so that long fault
 * descriptions can be read and copied.
 */
public final class JErrorDialog {
	private static final int MAX_ROWS = 15;

	private JErrorDialog() {
	}

	/**
	 * Shows the message and returns when the user closes the dialog.
	 *
	 * @param parent component whose window owns the dialog; null centres it on the screen
	 */
	public static void show(Component parent, String title, String message) {
		JTextArea area = new JTextArea(message == null ? "" : message);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setColumns(50);
		area.setRows(Math.min(MAX_ROWS, Math.max(3, area.getLineCount() + 1)));
		area.setCaretPosition(0);
		JOptionPane.showMessageDialog(parent, new JScrollPane(area), title, JOptionPane.ERROR_MESSAGE);
	}
}
