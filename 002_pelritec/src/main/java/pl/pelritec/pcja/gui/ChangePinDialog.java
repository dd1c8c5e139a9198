/*
 * Modal dialog holding a single ChangePinPanel built for the given card slot and option. The
 * constructor stores both before calling initComponents, since the panel is created from them
 * there. After packing, the dialog is centred on the application's global parent rather than on
 * the frame passed in, and closing it disposes it.
 */
package pl.pelritec.pcja.gui;

import iaik.pkcs.pkcs11.Slot;

import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdesktop.layout.GroupLayout;

import pl.pelritec.pcja.gui.components.ChangePinPanel;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.swing.Dialogs;

/**
 * Dialog dla obsługi zmiany PINu.
 * 
 *
 */
public class ChangePinDialog extends JDialog {

	private Slot slot;
	private ChangePinPanel.Option option;

	public ChangePinDialog(JFrame parent, Slot slot, ChangePinPanel.Option option) {
		super(parent, true);
		this.slot = slot;
		this.option = option;
		
		initComponents();
		pack();
		
		JFCUtils.centerOnParent(Dialogs.getInstance().getGlobalParent(), this);
	}

	private void initComponents() {

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		ChangePinPanel changePinPanel = new ChangePinPanel(slot, option);
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// The layout holds only the ChangePinPanel, so pack() sizes the dialog to the panel.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(changePinPanel));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
				.add(changePinPanel));

		pack();
	}
}
