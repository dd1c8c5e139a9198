package pl.pelritec.pcja.gui.components;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.Functions;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

/**
 * Panel zmiany PIN-u, odblokowania PIN-u kodem PUK albo zmiany PUK-u (PIN-u SO) na karcie w
 * danym slocie. Błędny PIN lub PUK jest zgłaszany tak, jak zgłosiła go karta, razem z jej
 * informacją o pozostałych próbach.
 */
public class ChangePinPanel extends JPanel {

	private static final long serialVersionUID = 3866415244727120371L;
	private static final Logger log = LogManager.getLogger(ChangePinPanel.class);

	/**
	 * Rodzaj operacji na karcie.
	 */
	public enum Option {
		/** zmiana PIN-u użytkownika, znając obecny PIN */
		SET_PIN,
		/** zmiana PUK-u (PIN-u SO), znając obecny PUK */
		SET_PUK,
		/** ustawienie nowego PIN-u po zalogowaniu PUK-iem */
		UNBLOCK_PIN
	}

	/**
	 * Funkcje PKCS#11 C_SetPIN i C_InitPIN, których nie udostępnia wrapper iaik.pkcs.pkcs11.
	 * Wołane w tej samej bibliotece (i na tym samym uchwycie sesji), którą załadował wrapper.
	 */
	interface Cryptoki extends Library {
		NativeLong C_SetPIN(NativeLong session, byte[] oldPin, NativeLong oldLen, byte[] newPin, NativeLong newLen);

		NativeLong C_InitPIN(NativeLong session, byte[] pin, NativeLong pinLen);
	}

	private final Slot slot;
	private final Option option;
	private ResourceBundle bundle;
	private JPasswordField oldField;
	private JPasswordField newField;
	private JPasswordField repeatField;

	public ChangePinPanel(Slot slot, Option option) {
		this.slot = slot;
		this.option = option;
		initComponents();
	}

	private void initComponents() {
		bundle = ResourceBundle.getBundle("pl/pelritec/pcja/Bundle");
		setLayout(new GridBagLayout());
		String prefix = "ChangePinPanel." + option.name();

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(15, 15, 10, 15);
		add(new JLabel(bundle.getString(prefix + ".title")), gridBagConstraints);

		oldField = addRow(1, bundle.getString(prefix + ".oldLabel.text"));
		newField = addRow(2, bundle.getString(prefix + ".newLabel.text"));
		repeatField = addRow(3, bundle.getString(prefix + ".repeatLabel.text"));

		JButton okButton = new JButton(bundle.getString("ChangePinPanel.okButton.text"));
		okButton.addActionListener(evt -> okActionPerformed());
		JButton cancelButton = new JButton(bundle.getString("ChangePinPanel.cancelButton.text"));
		cancelButton.addActionListener(evt -> closeWindow());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		buttons.add(okButton);
		buttons.add(cancelButton);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridy = 4;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(15, 15, 15, 15);
		add(buttons, gridBagConstraints);
	}

	private JPasswordField addRow(int row, String text) {
		JPasswordField field = new JPasswordField(16);
		JLabel label = new JLabel(text);
		label.setLabelFor(field);
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = row;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 15, 0, 5);
		add(label, gridBagConstraints);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = row;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 15);
		add(field, gridBagConstraints);
		return field;
	}

	private void okActionPerformed() {
		String title = bundle.getString("ChangePinPanel." + option.name() + ".title");
		// Nazwa kodu, który użytkownik podaje jako obecny, i kodu, który ustawia.
		String oldName = option == Option.SET_PIN ? "PIN" : "PUK";
		String newName = option == Option.SET_PUK ? "PUK" : "PIN";
		char[] oldSecret = oldField.getPassword();
		char[] newSecret = newField.getPassword();
		char[] repeated = repeatField.getPassword();
		try {
			if (!Arrays.equals(newSecret, repeated)) {
				JOptionPane.showMessageDialog(this, String.format(bundle.getString("ChangePinPanel.notEqual.text"), newName),
						title, JOptionPane.WARNING_MESSAGE);
				return;
			}
			change(slot, option, oldSecret, newSecret);
			JOptionPane.showMessageDialog(this, bundle.getString("ChangePinPanel." + option.name() + ".success.text"),
					title, JOptionPane.INFORMATION_MESSAGE);
			closeWindow();
		} catch (TokenException e) {
			log.error("Błąd podczas operacji " + option + " na karcie", e);
			JOptionPane.showMessageDialog(this, describe(e, oldName, newName), title, JOptionPane.ERROR_MESSAGE);
			oldField.setText("");
		} finally {
			Arrays.fill(oldSecret, '\0');
			Arrays.fill(newSecret, '\0');
			Arrays.fill(repeated, '\0');
		}
	}

	/**
	 * Opis błędu karty: kod błędu PKCS#11, a przy błędnym lub zablokowanym kodzie także to, co
	 * karta mówi o pozostałych próbach.
	 */
	private String describe(TokenException e, String oldName, String newName) {
		long code = errorCode(e);
		if (code == PKCS11Constants.CKR_PIN_LOCKED) {
			return String.format(bundle.getString("ChangePinPanel.locked.text"), oldName);
		}
		if (code == PKCS11Constants.CKR_PIN_INCORRECT) {
			String text = String.format(bundle.getString("ChangePinPanel.incorrect.text"), oldName);
			try {
				TokenInfo info = slot.getToken().getTokenInfo();
				boolean puk = option != Option.SET_PIN;
				String state = null;
				if (puk ? info.isSoPinLocked() : info.isUserPinLocked()) {
					state = "ChangePinPanel.locked.text";
				} else if (puk ? info.isSoPinFinalTry() : info.isUserPinFinalTry()) {
					state = "ChangePinPanel.finalTry.text";
				} else if (puk ? info.isSoPinCountLow() : info.isUserPinCountLow()) {
					state = "ChangePinPanel.countLow.text";
				}
				if (state != null) {
					text += " " + String.format(bundle.getString(state), oldName);
				}
			} catch (TokenException ex) {
				log.error("Błąd podczas odczytu informacji o karcie", ex);
			}
			return text;
		}
		if (code == PKCS11Constants.CKR_PIN_LEN_RANGE || code == PKCS11Constants.CKR_PIN_INVALID) {
			return String.format(bundle.getString("ChangePinPanel.invalidNew.text"), newName);
		}
		return String.format(bundle.getString("ChangePinPanel.error.text"), e.getMessage());
	}

	private void closeWindow() {
		Window window = SwingUtilities.getWindowAncestor(this);
		if (window != null) {
			window.dispose();
		}
	}

	/**
	 * Wykonuje operację na karcie w sesji R/W: SET_PIN woła C_SetPIN w sesji publicznej (zmienia
	 * PIN użytkownika), SET_PUK loguje SO obecnym PUK-iem i woła C_SetPIN, UNBLOCK_PIN loguje SO
	 * PUK-iem i woła C_InitPIN.
	 *
	 * @param secret obecny PIN (SET_PIN) albo PUK (SET_PUK, UNBLOCK_PIN)
	 * @param newSecret nowy PIN albo PUK
	 * @throws TokenException z kodem błędu karty (errorCode), np. CKR_PIN_INCORRECT
	 */
	static void change(Slot slot, Option option, char[] secret, char[] newSecret) throws TokenException {
		Token token = slot.getToken();
		Session session = token.openSession(Token.SessionType.SERIAL_SESSION,
				Token.SessionReadWriteBehavior.RW_SESSION, null, null);
		try {
			// RTLD_LAZY (1) without RTLD_GLOBAL, JNA's default: a module whose symbols turned global
			// would answer the calls of every PKCS#11 module loaded after it.
			Cryptoki cryptoki = Native.load(modulePath(slot), Cryptoki.class,
					java.util.Collections.singletonMap(Library.OPTION_OPEN_FLAGS, 1));
			NativeLong handle = new NativeLong(session.getSessionHandle());
			byte[] oldBytes = utf8(secret);
			byte[] newBytes = utf8(newSecret);
			try {
				if (option == Option.SET_PIN) {
					check(cryptoki.C_SetPIN(handle, oldBytes, len(oldBytes), newBytes, len(newBytes)));
					return;
				}
				session.login(Session.UserType.SO, secret);
				try {
					if (option == Option.SET_PUK) {
						check(cryptoki.C_SetPIN(handle, oldBytes, len(oldBytes), newBytes, len(newBytes)));
					} else {
						check(cryptoki.C_InitPIN(handle, newBytes, len(newBytes)));
					}
				} finally {
					session.logout();
				}
			} finally {
				Arrays.fill(oldBytes, (byte) 0);
				Arrays.fill(newBytes, (byte) 0);
			}
		} finally {
			session.closeSession();
		}
	}

	/**
	 * Ścieżka biblioteki PKCS#11 slotu. Wrapper podaje ją tylko w opisie modułu
	 * ("Module name: ścieżka").
	 */
	private static String modulePath(Slot slot) {
		String description = slot.getModule().toString();
		String prefix = "Module name:";
		return (description.startsWith(prefix) ? description.substring(prefix.length()) : description).trim();
	}

	private static void check(NativeLong rv) throws CardError {
		if (rv.longValue() != PKCS11Constants.CKR_OK) {
			throw new CardError(rv.longValue());
		}
	}

	/**
	 * Kod błędu karty z wyjątku wrappera albo z funkcji wołanej bezpośrednio; -1 dla innych błędów.
	 */
	static long errorCode(TokenException e) {
		if (e instanceof PKCS11Exception) {
			return ((PKCS11Exception) e).getErrorCode();
		}
		return e instanceof CardError ? ((CardError) e).code : -1;
	}

	/**
	 * Błąd zwrócony przez kartę z C_SetPIN lub C_InitPIN (wyjątek wrappera PKCS11Exception
	 * powstaje tylko z błędów wrappera JDK).
	 */
	static class CardError extends TokenException {
		private static final long serialVersionUID = -4104838201618815478L;
		final long code;

		CardError(long code) {
			super(Functions.errorCodeToString(code));
			this.code = code;
		}
	}

	private static NativeLong len(byte[] bytes) {
		return new NativeLong(bytes.length);
	}

	private static byte[] utf8(char[] chars) {
		ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		Arrays.fill(buffer.array(), (byte) 0);
		return bytes;
	}
}
