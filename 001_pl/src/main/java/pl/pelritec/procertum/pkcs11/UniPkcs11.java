package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.procertum.internal.CommonProperties;

/**
 * Obsługa modułów PKCS#11 (sterowników kart): wczytanie modułu, odczyt certyfikatów z tokenu
 * i dostawcy JCA (IAIKPkcs11) dla gniazd, instalowanych na liście dostawców na ustalonej pozycji.
 */
public final class UniPkcs11 {
	private static final Logger log = LogManager.getLogger(UniPkcs11.class);

	private static final String POSITION_PROPERTY = "pl.pelritec.procertum.pkcs11.defaultProviderPosition";

	/** Pozycja, gdy ustawienia jej nie podają (jak w panelu kart). */
	private static final int DEFAULT_POSITION = 2;

	/** Pozycja dostawców PKCS#11 na liście JCA (od 1); -1 = na końcu listy; null = z ustawień. */
	private static Integer providerPosition = null;

	/** Dostawcy utworzeni dla gniazd, według "sterownik#gniazdo". */
	private static final Map<String, IAIKPkcs11> providers = new HashMap<String, IAIKPkcs11>();

	private UniPkcs11() {
	}

	/**
	 * Ustawia pozycję, na której instalowani są dostawcy PKCS#11 (od 1; -1 = na końcu listy).
	 * Dostawcy już zainstalowani są przenoszeni na nową pozycję.
	 */
	public static synchronized void setProviderPosition(int position) {
		providerPosition = Integer.valueOf(position);
		for (IAIKPkcs11 provider : providers.values()) {
			if (Security.getProvider(provider.getName()) != null) {
				install(provider);
			}
		}
	}

	/** Pozycja dostawców PKCS#11: ustawiona, albo z ustawień biblioteki, albo domyślna. */
	private static synchronized int getProviderPosition() {
		if (providerPosition != null) {
			return providerPosition.intValue();
		}
		String value = CommonProperties.getInstance().getProperty(POSITION_PROPERTY, "").trim();
		if (!value.isEmpty()) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				log.error("z\u0142a warto\u015b\u0107 parametru " + POSITION_PROPERTY);
			}
		}
		return DEFAULT_POSITION;
	}

	/** Wczytuje i inicjuje moduł PKCS#11; moduł już zainicjowany (przez inny kod) jest przyjmowany. */
	public static Module getModule(String driver) throws IOException, TokenException {
		Module module = Module.getInstance(driver);
		try {
			module.initialize(null);
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				throw e;
			}
		}
		return module;
	}

	/**
	 * Zapomina moduł zakończony (C_Finalize): instancję opakowania PKCS#11 JDK, które wywołuje
	 * C_Initialize tylko dla nowej instancji danej ścieżki, i dostawców gniazd utworzonych nad nim.
	 * Następne użycie wczytuje i inicjuje moduł od nowa.
	 */
	public static synchronized void forgetModule(String driver) {
		providers.keySet().removeIf(key -> key.startsWith(driver + "#"));
		try {
			Class<?> wrapper = Class.forName("sun.security.pkcs11.wrapper.PKCS11");
			Field field = wrapper.getDeclaredField("moduleMap");
			field.setAccessible(true);
			synchronized (wrapper) {
				((Map<?, ?>) field.get(null)).remove(driver);
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			log.error("Nie mo\u017cna zapomnie\u0107 modu\u0142u PKCS#11 " + driver, e);
		}
	}

	/**
	 * Certyfikaty X.509 zapisane na tokenie, odczytane w sesji tylko do odczytu, bez logowania.
	 * Token nierozpoznany lub wyjęty daje pustą listę.
	 */
	public static List<X509Certificate> readCertificates(Token token) throws TokenException, CertificateException {
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		Session session;
		try {
			session = token.openSession(true, false, null, null);
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED
					|| e.getErrorCode() == PKCS11Constants.CKR_TOKEN_NOT_PRESENT) {
				log.debug("Token niedost\u0119pny: " + token, e);
				return certs;
			}
			throw e;
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			session.findObjectsInit(new X509PublicKeyCertificate());
			try {
				Object[] objects = session.findObjects(1);
				while (objects.length > 0) {
					byte[] value = ((X509PublicKeyCertificate) objects[0]).getValue().getByteArrayValue();
					certs.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(value)));
					objects = session.findObjects(1);
				}
			} finally {
				session.findObjectsFinal();
			}
		} finally {
			session.closeSession();
		}
		return certs;
	}

	/**
	 * Dostawca PKCS#11 dla gniazda modułu, tworzony raz i zainstalowany na liście dostawców
	 * (ponownie, jeśli ktoś go z niej usunął).
	 */
	public static synchronized IAIKPkcs11 getProvider(String driver, Slot slot) {
		String key = driver + "#" + slot.getSlotID();
		IAIKPkcs11 provider = providers.get(key);
		if (provider == null) {
			Properties properties = new Properties();
			properties.setProperty("PKCS11_NATIVE_MODULE", driver);
			properties.setProperty("SLOT_ID", Long.toString(slot.getSlotID()));
			provider = new IAIKPkcs11(properties);
			providers.put(key, provider);
		}
		if (Security.getProvider(provider.getName()) != provider) {
			install(provider);
		}
		return provider;
	}

	private static void install(Provider provider) {
		Security.removeProvider(provider.getName());
		int position = getProviderPosition();
		if (position < 1) {
			Security.addProvider(provider);
		} else {
			Security.insertProviderAt(provider, position);
		}
	}
}
