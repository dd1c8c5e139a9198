/*
 * Wraps a MultiInfoProgressPanel in a dialog and forwards its progress calls to it, so a
 * background SwingWorker can drive the bar and messages. Construction sets the title, adds the
 * panel, turns the window close into a cancel request, then sizes and centres the dialog. A caller
 * registers the worker with setWorker and then calls startProgress, which shows the dialog. On a
 * modal dialog that call blocks until stopProgress disposes it.
 */
package pl.pelritec.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import pl.pelritec.procertum.dialogs.JFCUtils;

/**
 * <p>
 * Okno dialogowe z paskiem postępu przeznaczone do przekazywania komunikatów oraz dynamicznych informacji postępu działania. Przeznaczone jest ono do
 * wykonywania długotrwałych operacji w wątku poza event-dispatching thread. Do wykonywania tych operacji klasa wykorzystuje SwingWorker.
 * </p>
 * <p>
 * Podczas wykonywania zadań, użytkownik może wykorzystać pole tekstowe lub status bar do przedstawienia krótkich dynamicznych komunikatów.
 * </p>
 * 
 */

public class MultiInfoProgressDialog extends JDialog implements TaskProgress
{

	private MultiInfoProgressPanel infoProgressPanel;


	public MultiInfoProgressDialog(Dialog parent)
	{
		// Defaults are a modal dialog with range 0 to 0 and an indeterminate bar without painted
		// text, which suits work whose step count is unknown.
		this(parent, true, 0, 0, true, false);
	}


	public MultiInfoProgressDialog(Dialog parent, boolean modal, int min, int max, boolean indeterminate, boolean stringPainted)
	{
		super(parent, modal);
		// initComponents runs first because it sets DISPOSE_ON_CLOSE; the DO_NOTHING_ON_CLOSE
		// below must come after it so the close button leads to cancel instead of disposing.
		this.initComponents();

		this.infoProgressPanel = new MultiInfoProgressPanel(min, max, indeterminate, stringPainted);

		this.add(this.infoProgressPanel, BorderLayout.CENTER);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{

			@Override
			public void windowClosing(WindowEvent e)
			{
				// The dialog stays open here; the panel's cancel asks the user first and does
				// nothing when no worker is set, so the close button then has no effect.
				MultiInfoProgressDialog.this.infoProgressPanel.cancel();
			}
		});

		this.pack();
		// Packing after the panel is added makes the packed size the minimum, so the user can
		// enlarge the dialog but not shrink it.
		this.setMinimumSize(this.getSize());

		JFCUtils.centerOnParent(parent, this);
	}


	public MultiInfoProgressDialog(Frame parent)
	{
		this(parent, true, 0, 0, true, false);
	}


	public MultiInfoProgressDialog(Frame parent, boolean modal, int min, int max, boolean indeterminate, boolean stringPainted)
	{
		super(parent, modal);
		this.initComponents();

		this.infoProgressPanel = new MultiInfoProgressPanel(min, max, indeterminate, stringPainted);

		this.add(this.infoProgressPanel, BorderLayout.CENTER);
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{

			@Override
			public void windowClosing(WindowEvent e)
			{
				MultiInfoProgressDialog.this.infoProgressPanel.cancel();
			}
		});

		this.pack();
		this.setMinimumSize(this.getSize());

		JFCUtils.centerOnParent(parent, this);
	}


	private void initComponents()
	{

		this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle"); // NOI18N
		this.setTitle(bundle.getString("MultiInfoProgressDialog.title")); // NOI18N
		this.pack();
	}


	// Przykładowe użycie MultiInfoProgressDialog
	public static void main(String[] args)
	{
		EventQueue.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				final MultiInfoProgressDialog progress = new MultiInfoProgressDialog((Frame) null);

				JFCUtils.centerOnScreen(progress);

				SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>()
				{

					@Override
					protected Object doInBackground() throws Exception
					{
						// These calls come from the background thread; the panel runs them on the
						// event-dispatch thread and waits, so each message is shown before the
						// loop goes on.
						progress.setStaticMessage("Wyszukiwanie certyfikatów...");
						for (int i = 0; i < 10; i++)
						{
							Thread.sleep(250);
							// Checked after each 250 ms sleep, so a confirmed cancel ends the loop
							// within one step.
							if (this.isCancelled())
							{
								System.out.println("Cancelled");
								return null;
							}
							progress.nextStep("" + i);
						}
						System.out.println("Stopped normally");
						return null;
					}


					@Override
					protected void done()
					{
						// stopProgress disposes the dialog, which releases the blocked setVisible
						// before the demo exits.
						progress.stopProgress();
						System.exit(0);
					}
				};

				// The worker is started and registered before startProgress, because on this modal
				// dialog setVisible(true) blocks the call until stopProgress disposes it.
				worker.execute();
				progress.setWorker(worker);
				progress.startProgress("Dodawanie pliku:");
			}
		});
	}


	public void setWorker(SwingWorker<? extends Object, ? extends Object> worker)
	{
		this.infoProgressPanel.setWorker(worker);
	}


	public void setMinimum(int min)
	{
		this.infoProgressPanel.setMinimum(min);
	}


	public int getMinimum()
	{
		return this.infoProgressPanel.getMinimum();
	}


	public void setMaximum(int max)
	{
		this.infoProgressPanel.setMaximum(max);
	}


	public int getMaximum()
	{
		return this.infoProgressPanel.getMaximum();
	}


	public void setIndeterminate(boolean b)
	{
		this.infoProgressPanel.setIndeterminate(b);
	}


	public boolean isIndeterminate()
	{
		return this.infoProgressPanel.isIndeterminate();
	}


	public void setString(String s)
	{
		this.infoProgressPanel.setString(s);
		this.infoProgressPanel.repaint();
	}


	public void setStringPainted(boolean b)
	{
		this.infoProgressPanel.setStringPainted(b);
	}


	public boolean isStringPainted()
	{
		return this.infoProgressPanel.isStringPainted();
	}


	public void prepare(int min, int max, boolean isIndeterminate, boolean isStringPainted)
	{
		this.infoProgressPanel.prepare(min, max, isIndeterminate, isStringPainted);
	}


	@Override
	public void nextStep()
	{
		this.infoProgressPanel.nextStep();
		this.infoProgressPanel.repaint();
	}


	@Override
	public void nextStep(String msg)
	{
		this.infoProgressPanel.nextStep(msg);
		this.infoProgressPanel.repaint();
	}


	public void finalStep()
	{
		this.infoProgressPanel.finalStep();
	}


	public void finalStep(String msg)
	{
		this.infoProgressPanel.finalStep(msg);
	}


	@Override
	public void setStepValue(int value)
	{
		this.infoProgressPanel.setStepValue(value);
	}


	@Override
	public void startProgress()
	{
		this.startProgress("");
	}


	@Override
	public void startProgress(String message)
	{
		this.startProgress(message, true);
	}


	/**
	 * With showDialog false the message is set and the dialog is positioned but hidden.
	 */
	public void startProgress(String message, boolean showDialog)
	{
		this.infoProgressPanel.startProgress(message);
		this.setLocationRelativeTo(this.getParent());
		this.setVisible(showDialog);
	}


	@Override
	public void stopProgress()
	{
		this.infoProgressPanel.stopProgress();
		// The bar is filled before dispose; on a modal dialog dispose also returns control to the
		// caller of startProgress.
		this.dispose();
	}


	public void setStaticMessage(String msg)
	{
		this.infoProgressPanel.setStaticMessage(msg);
	}
}
