/*
 * Shows a small dialog reporting four counts from a timestamping run (total, timestamped, failed
 * and not timestamped), each as a read-only number beside a localized label. The constructor
 * builds the layout through initComponents, makes the close button the Enter default and hooks
 * Escape to a window-closing helper. Callers then pass the counts to show(int, int, int, int),
 * which writes them into the fields, resizes the dialog and displays it. The close button goes
 * through the same helper as Escape, and the window is disposed on close.
 */
package pl.pelritec.pcja.gui.components;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.util.SwingUtilities;

public class TimestampingStatsDialog extends JDialog
{
    private static final long serialVersionUID = -5321689805935900501L;
    private JButton closeButton;
    /**
     * Each count field holds "0" until show replaces its text.
     */
    private JTextField faildCountTextField;
    private JLabel faildLabel;
    private JPanel jPanel2;
    private JTextField notTimestampedCountTextField;
    private JLabel notTimestampedLabel;
    private JTextField timestampedCountTextField;
    private JLabel timestampedLabel;
    private JTextField totalCountTextField;
    private JLabel totalLabel;


    public TimestampingStatsDialog(Frame parent, boolean modal)
    {
        // initComponents must run before setDefaultButton, because closeButton is null until
        // initComponents creates it.
        super(parent, modal);
        initComponents();
        getRootPane().setDefaultButton(closeButton);
        
        // This is the project's own SwingUtilities, not javax.swing.SwingUtilities.
        SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
    }

    private void initComponents()
    {
        jPanel2 = new JPanel();
        totalLabel = new JLabel();
        totalCountTextField = new JTextField();
        timestampedLabel = new JLabel();
        timestampedCountTextField = new JTextField();
        faildLabel = new JLabel();
        faildCountTextField = new JTextField();
        notTimestampedLabel = new JLabel();
        notTimestampedCountTextField = new JTextField();
        closeButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // getString throws MissingResourceException if a key is absent from the bundle, so every
        // key used below must exist in it.
        ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
        setTitle(bundle.getString("TimestampingStatsDialog.title"));
        jPanel2.setLayout(new GridBagLayout());

        totalLabel.setFont(totalLabel.getFont());
        totalLabel.setLabelFor(totalCountTextField);
        totalLabel.setText(bundle.getString("TimestampingStatsDialog.totalLabel.text"));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // 17 is GridBagConstraints.WEST, so labels hug the left of column 0; gridx and gridy stay
        // RELATIVE here, which places this first label at row 0 and the total field to its right.
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(15, 15, 0, 5);
        jPanel2.add(totalLabel, gridBagConstraints);

        totalCountTextField.setEditable(false);
        totalCountTextField.setFont(totalCountTextField.getFont());
        // 11 is SwingConstants.TRAILING, which right-aligns the number in left-to-right locales.
        totalCountTextField.setHorizontalAlignment(11);
        totalCountTextField.setText("0");
        // With no border, no opaque background and no editing, the field reads like a label while
        // its text can still be selected.
        totalCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        totalCountTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        // 2 is HORIZONTAL and 13 is EAST; with weightx 1.0 on the value column only, any extra
        // width goes to the numbers, not the labels.
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 13;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(15, 5, 0, 15);
        jPanel2.add(totalCountTextField, gridBagConstraints);

        timestampedLabel.setFont(timestampedLabel.getFont());
        timestampedLabel.setLabelFor(timestampedCountTextField);
        timestampedLabel.setText(bundle.getString("TimestampingStatsDialog.timestampedLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = 17;
        // Rows after the first use a top inset of 5 instead of 15, so only the block's outer edge
        // keeps the 15-pixel margin.
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        jPanel2.add(timestampedLabel, gridBagConstraints);

        timestampedCountTextField.setEditable(false);
        timestampedCountTextField.setFont(timestampedCountTextField.getFont());
        timestampedCountTextField.setHorizontalAlignment(11);
        timestampedCountTextField.setText("0");
        timestampedCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        timestampedCountTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 13;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        jPanel2.add(timestampedCountTextField, gridBagConstraints);

        faildLabel.setFont(faildLabel.getFont());
        faildLabel.setLabelFor(faildCountTextField);
        faildLabel.setText(bundle.getString("TimestampingStatsDialog.faildLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        jPanel2.add(faildLabel, gridBagConstraints);

        faildCountTextField.setEditable(false);
        faildCountTextField.setFont(faildCountTextField.getFont());
        faildCountTextField.setHorizontalAlignment(11);
        faildCountTextField.setText("0");
        faildCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        faildCountTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 13;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        jPanel2.add(faildCountTextField, gridBagConstraints);

        notTimestampedLabel.setFont(notTimestampedLabel.getFont());
        notTimestampedLabel.setLabelFor(notTimestampedCountTextField);
        notTimestampedLabel.setText(bundle.getString("TimestampingStatsDialog.notTimestampedLabel.text"));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = 17;
        gridBagConstraints.insets = new Insets(5, 15, 0, 5);
        jPanel2.add(notTimestampedLabel, gridBagConstraints);

        notTimestampedCountTextField.setEditable(false);
        notTimestampedCountTextField.setFont(notTimestampedCountTextField.getFont());
        notTimestampedCountTextField.setHorizontalAlignment(11);
        notTimestampedCountTextField.setText("0");
        notTimestampedCountTextField.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        notTimestampedCountTextField.setOpaque(false);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = 2;
        gridBagConstraints.anchor = 13;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(5, 5, 0, 15);
        jPanel2.add(notTimestampedCountTextField, gridBagConstraints);

        closeButton.setText(bundle.getString("TimestampingStatsDialog.closeButton.text"));
        // A fixed preferred size keeps the button at 96 by 23 whatever length the localized
        // caption has.
        closeButton.setPreferredSize(new Dimension(96, 23));
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                closeButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        // The button spans both columns; with the default CENTER anchor it sits centred under the
        // grid.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(15, 15, 15, 15);
        jPanel2.add(closeButton, gridBagConstraints);

        // "Center" is BorderLayout.CENTER of the content pane, so the panel fills the dialog.
        getContentPane().add(jPanel2, "Center");
        // This first pack sizes the dialog for the initial "0" values; show packs again once real
        // numbers are in place.
        pack();
    }

    private void closeButtonActionPerformed(ActionEvent evt)
    {
        // Closing from the button and from Escape share one helper, so both take the same path.
        SwingUtilities.fireWindowClosingEvent(this);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // The dialog is built and shown on the event dispatch thread, as Swing requires.
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // The parent JFrame is never made visible; it only gives the modal dialog an
                // owner.
                TimestampingStatsDialog dialog = new TimestampingStatsDialog(new JFrame(), true);
                dialog.addWindowListener(new WindowAdapter()
                {
                    public void windowClosing(WindowEvent e)
                    {
                        // In this launcher, closing the dialog ends the whole JVM.
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

	/**
	 * This overloads rather than overrides the no-argument Component.show, and the counts are
	 * shown exactly as passed, with no check that the parts add up to the total.
	 */
	public void show(int totalFiles, int signedFiles, int faildFiles,
			int notSigned) {
		// String concatenation renders each int in decimal, so 1234 appears as "1234" and a
		// negative value keeps its minus sign.
		totalCountTextField.setText("" + totalFiles);
		timestampedCountTextField.setText("" + signedFiles);
		faildCountTextField.setText("" + faildFiles);
		notTimestampedCountTextField.setText("" + notSigned);
		
		 // Re-packing after the text changes widens the dialog when a count grows, for example
		 // from "0" to "12345".
		 pack();
		 // Pinning the minimum to the packed size and then disabling resizing keeps the dialog at
		 // exactly that size.
		 setMinimumSize(getSize());
		 setResizable(false);
		 setVisible(true);
	     JFCUtils.centerOnScreen(this);
	}
}
