package pl.pelritec.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.InvocationTargetException;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import pl.pelritec.plaf.PelritecLookAndFeel;
import pl.pelritec.plaf.util.FontFallbackHelper;

/**
 * Skladnik GUI przekazujacy komunikaty oraz dynamiczne informacje postepu dzialania aplikacji. Przeznaczony jest on do wykonywania dlugotrwalych operacji
 * w watku poza event-dispatching thread. Do wykonywania tych operacji klasa wykorzystuje SwingWorker.
 * 
 */
public class MultiInfoProgressPanel extends JPanel
{

	private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle"); // NOI18N
	private SwingWorker<? extends Object, ? extends Object> worker = null;
	private JScrollPane jScrollPane1;
	protected JProgressBar prgBar;
	private JLabel staticMessageLabel;
	private JTextArea taMessage;


	public MultiInfoProgressPanel()
	{
		// Defaults: range 0..0, indeterminate, and no text painted on the bar.
		this(0, 0, true, false);
	}


	public MultiInfoProgressPanel(int min, int max, boolean indeterminate, boolean stringPainted)
	{
		this.initComponents();

		this.prgBar.setIndeterminate(indeterminate);
		this.prgBar.setMinimum(min);
		this.prgBar.setMaximum(max);
		this.prgBar.setStringPainted(stringPainted);

		// Matching the background hides the caret in the read-only text area; this overrides the
		// white caret set in initComponents.
		this.taMessage.setCaretColor(this.getBackground());
		
		// This runs after initComponents because it needs the label, the text area and the bar to
		// exist.
		refreshTextFonts();
	}


	/**
	 * Przekazuje {@link SwingWorker} pracujący w taskach w tle.
	 * 
	 * @param worker
	 */
	public void setWorker(SwingWorker<? extends Object, ? extends Object> worker)
	{
		this.worker = worker;
	}

	
	/**
	 * Zwraca {@link SwingWorker}.
	 * 
	 * @return
	 */
	public SwingWorker<? extends Object, ? extends Object> getWorker()
	{
		return this.worker;
	}


	/**
	 * Anuluj wykonywanie akcji po potwierdzeniu przez uzytkownika
	 */
	public void cancel()
	{
		// Without a worker, closing does nothing and no question is asked.
		if (this.worker != null)
		{
			int n = JOptionPane.showConfirmDialog(this.getParent(), 
			this.bundle.getString("MultiInfoProgressPanel.stopProcessQuestion.message"), 
			this.bundle.getString("MultiInfoProgressPanel.stopProcessQuestion.title"), 
			JOptionPane.YES_NO_OPTION);
			// Only a YES answer requests cancellation. Stopping is left to the worker, and nothing
			// is closed here.
			if (n == JOptionPane.YES_OPTION)
			{
				this.worker.requestCancel();
			}
		}
	}


	/**
	 * Ustawia minimalna wartosc paska postepu
	 * 
	 * @param min - wartosc minimalna
	 */
	public void setMinimum(int min)
	{
		this.prgBar.setMinimum(min);
	}


	/**
	 * Zwraca minimalna wartosc paska postepu
	 * 
	 * @return wartosc minimalna
	 */
	public int getMinimum()
	{
		return this.prgBar.getMinimum();
	}


	/**
	 * Ustawia maksymalna wartosc paska postepu
	 * 
	 * @param max - wartosc maksymalna
	 */
	public void setMaximum(int max)
	{
		this.prgBar.setMaximum(max);
	}


	/**
	 * Zwraca maksymalna wartosc paska postepu
	 * 
	 * @return wartosc maksymalna
	 */
	public int getMaximum()
	{
		return this.prgBar.getMaximum();
	}


	/**
	 * Okresla czy pasek postepu ma byc "indeterminate" czy nie
	 * 
	 * @param b
	 */
	public void setIndeterminate(boolean b)
	{
		this.prgBar.setIndeterminate(b);
	}


	/**
	 * Okresla czy pasek postepu jest "indeterminate"
	 * 
	 * @return true jesli pasek jest "indeterminate", w przeciwnym wypadku false
	 */
	public boolean isIndeterminate()
	{
		return this.prgBar.isIndeterminate();
	}


	/**
	 * Ustawia tekst wyswietlany na pasku postepu
	 * 
	 * @param s
	 */
	public void setString(final String s)
	{
		// This runs on the event-dispatch thread and waits, so a background caller sees the text
		// applied when the call returns.
		this.runOnEdtAndWait(new Runnable() {
			@Override
			public void run()
			{
				MultiInfoProgressPanel.this.prgBar.setString(s);
				MultiInfoProgressPanel.this.applyTextFont(MultiInfoProgressPanel.this.prgBar, s);
				MultiInfoProgressPanel.this.prgBar.revalidate();
				MultiInfoProgressPanel.this.prgBar.repaint();
			}
		});
	}


	/**
	 * Okresla czy tekst na pasku postepu ma byc wyswietlony czy nie
	 * 
	 * @param b
	 */
	public void setStringPainted(boolean b)
	{
		this.prgBar.setStringPainted(b);
	}


	/**
	 * Okresla czy tekst na pasku postepu jest wyswietlony czy nie
	 * 
	 * @return jesli tekst jest wyswietlony zwroci true, w przeciwnym wypadku false
	 */
	public boolean isStringPainted()
	{
		return this.prgBar.isStringPainted();
	}


	/**
	 * Przygotowuje ustawienia paska postępu do nowego zadania przez zresetowanie i przygotowanie minimalnych i maksymalnych wartości paska.
	 * 
	 * @param min Minimalna wartość która może przyjąć pasek.
	 * @param max Maksymalna wartość która może przyjąć pasek.
	 * @param isIndeterminate Ustawienie to mówi czy pasek będzie przesuwał się do góry/do dołu kiedy wartość jego może być dowolna (statystycznie) w daym
	 *            przedziale/czasie.
	 * @param isStringPainted Ustawienie mówiące o tym czy etykieta ma być wyróżniona - najczęściej wartością w procentach.
	 */
	public void prepare(final int min, final int max, final boolean isIndeterminate, final boolean isStringPainted)
	{
		// Unlike the other text updates, this is queued without waiting. Later updates queued from
		// the same thread still run after it on the event-dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				// The range is set before the value so that setValue(min) lands inside the new
				// range and resets the bar.
				MultiInfoProgressPanel.this.setMinimum(min);
				MultiInfoProgressPanel.this.setMaximum(max);
				MultiInfoProgressPanel.this.prgBar.setValue(min);
				MultiInfoProgressPanel.this.setIndeterminate(isIndeterminate);
				MultiInfoProgressPanel.this.setStringPainted(isStringPainted);
			}
		});
	}


	/**
	 * Zwiększ wartość zgromadzoną w pasku postępu
	 */
	public void nextStep()
	{
		// The bar's model clamps the value to the range. For example, with range 0..3, five calls
		// leave the value at 3.
		this.runOnEdtAndWait(new Runnable() {
			@Override
			public void run()
			{
				int val = MultiInfoProgressPanel.this.prgBar.getValue();
				MultiInfoProgressPanel.this.prgBar.setValue(++val);
			}
		});
	}


	/**
	 * Zwiększ wartość zgromadzoną w pasku postępu i ustaw wiadomość (nie statyczną)
	 * 
	 * @param msg
	 */
	public void nextStep(final String msg)
	{
		this.runOnEdtAndWait(new Runnable() {
			@Override
			public void run()
			{
				// The read and the increment both happen on the event-dispatch thread, so the
				// update is not split across threads.
				int val = MultiInfoProgressPanel.this.prgBar.getValue();
				MultiInfoProgressPanel.this.taMessage.setText(msg);
				MultiInfoProgressPanel.this.applyTextFont(MultiInfoProgressPanel.this.taMessage, msg);
				MultiInfoProgressPanel.this.prgBar.setValue(++val);
				MultiInfoProgressPanel.this.taMessage.revalidate();
				MultiInfoProgressPanel.this.taMessage.repaint();
				MultiInfoProgressPanel.this.prgBar.repaint();
			}
		});
	}


	/**
	 * Ostatni krok daje procenty na 100%
	 */
	public void finalStep()
	{
		// This shows a full bar only when the bar is determinate.
		this.setStepValue(this.prgBar.getMaximum());
	}


	/**
	 * Ostatni krok daje procenty na 100% ustawia takze wiadomosc
	 * 
	 * @param msg
	 */
	public void finalStep(final String msg)
	{
		this.runOnEdtAndWait(new Runnable() {
			@Override
			public void run()
			{
				MultiInfoProgressPanel.this.taMessage.setText(msg);
				MultiInfoProgressPanel.this.applyTextFont(MultiInfoProgressPanel.this.taMessage, msg);
				MultiInfoProgressPanel.this.prgBar.setValue(MultiInfoProgressPanel.this.prgBar.getMaximum());
				MultiInfoProgressPanel.this.taMessage.revalidate();
				MultiInfoProgressPanel.this.taMessage.repaint();
				MultiInfoProgressPanel.this.prgBar.repaint();
			}
		});
	}


	/**
	 * Ustaw value na pasku postępu
	 * 
	 * @param value
	 */
	public void setStepValue(final int value)
	{
		this.runOnEdtAndWait(new Runnable() {
			@Override
			public void run()
			{
				MultiInfoProgressPanel.this.prgBar.setValue(value);
			}
		});
	}


	/**
	 * Rozpoczyna postęp z pustym komunikatem statycznym.
	 */
	public void startProgress()
	{
		this.startProgress("");
	}


	/**
	 * Rozpoczyna postęp, ustawiając komunikat statyczny na przekazana wartosc.
	 * 
	 * @param message wiadomość
	 */
	public void startProgress(String message)
	{
		this.setStaticMessage(message);
	}


	/**
	 * Zatrzymaj wyświetlanie postepu wykonywania zadań
	 */
	public void stopProgress()
	{
		// Indeterminate mode is switched off first so that the full bar is actually shown.
		this.setIndeterminate(false);
		this.setStepValue(this.getMaximum());
	}


	/**
	 * Ustawia komunikat statyczny wyswietlany nad polem tekstowym
	 * 
	 * @param msg
	 */
	public void setStaticMessage(final String msg)
	{
		this.runOnEdtAndWait(new Runnable() {
			@Override
			public void run()
			{
				MultiInfoProgressPanel.this.staticMessageLabel.setText(msg);
				MultiInfoProgressPanel.this.applyTextFont(MultiInfoProgressPanel.this.staticMessageLabel, msg);
				MultiInfoProgressPanel.this.staticMessageLabel.revalidate();
				MultiInfoProgressPanel.this.staticMessageLabel.repaint();
			}
		});
	}

	private void refreshTextFonts()
	{
		applyTextFont(this.staticMessageLabel, this.staticMessageLabel.getText());
		applyTextFont(this.taMessage, this.taMessage.getText());
		applyTextFont(this.prgBar, this.prgBar.getString());
	}

	private void applyTextFont(JComponent component, String text)
	{
		// A null component is ignored.
		if (component == null)
		{
			return;
		}

		Font current = component.getFont();
		// A size of 12 is used when the component has no font yet.
		int size = current != null ? current.getSize() : 12;
		Font base = PelritecLookAndFeel.getTheme().getGeomanistRegularFont(size);
		// The font is replaced only when it differs. The fallback helper then gets to adjust it
		// for this particular text.
		if (base != null && !base.equals(current))
		{
			component.setFont(base);
		}
		FontFallbackHelper.applyDialogFallbackIfNeeded(component, text);
	}

	private void runOnEdtAndWait(Runnable runnable)
	{
		if (runnable == null)
		{
			return;
		}
		// invokeAndWait cannot be called from the event-dispatch thread itself, so the runnable
		// runs directly here.
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(runnable);
		}
		catch (InterruptedException e)
		{
			// On interruption the interrupt flag is restored and the call returns, possibly before
			// the update has run.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException e)
		{
			// A failure inside the runnable is rethrown unchecked on the calling thread, unwrapped
			// to its cause when one exists.
			throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
		}
	}

	/**
	 * Tworzy i rozmieszcza komponenty panelu.
	 */
	private void initComponents()
	{

		this.staticMessageLabel = new JLabel();
		this.jScrollPane1 = new JScrollPane();
		this.taMessage = new JTextArea();
		this.prgBar = new JProgressBar();

		this.setLayout(new GridBagLayout());

		this.staticMessageLabel.setFont(this.staticMessageLabel.getFont());
		this.staticMessageLabel.setLabelFor(this.taMessage);
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle"); // NOI18N
		this.staticMessageLabel.setText(bundle.getString("MultiInfoProgressPanel.staticMessageLabel.text")); // NOI18N
		// This gives the label a preferred height of 24 so that the row does not collapse while
		// the text is empty.
		this.staticMessageLabel.setPreferredSize(new Dimension(150, 24));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(15, 15, 0, 15);
		this.add(this.staticMessageLabel, gridBagConstraints);

		this.jScrollPane1.setBackground(new Color(187, 187, 187));
		this.jScrollPane1.setBorder(null);

		this.taMessage.setEditable(false);
		this.taMessage.setCaretColor(Color.WHITE);
		this.taMessage.setBackground(new Color(228, 231, 235));
		this.taMessage.setFont(this.taMessage.getFont());
		this.taMessage.setLineWrap(true);
		this.taMessage.setAutoscrolls(false);
		this.taMessage.setBorder(null);
		this.taMessage.setOpaque(false);
		this.jScrollPane1.setViewportView(this.taMessage);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// The padding gives the message area a larger minimum size, and the weights let it take
		// all extra space.
		gridBagConstraints.ipadx = 300;
		gridBagConstraints.ipady = 20;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 15, 10, 15);
		this.add(this.jScrollPane1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(0, 15, 15, 15);
		// The bar keeps its natural height and only stretches horizontally.
		this.add(this.prgBar, gridBagConstraints);
	}
}
