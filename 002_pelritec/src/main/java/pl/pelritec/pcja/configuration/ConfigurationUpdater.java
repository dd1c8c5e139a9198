/*
 * Brings an XML configuration's contents up to the running jar's version by running ordered
 * migration steps. The constructor reads the version stored in the configuration and the jar
 * version, isUpdateNeeded compares them, and update runs processUpdate. processUpdate calls each
 * updateTo step whose version is above the stored one, then writes the jar version back under the
 * version key. Every step edits the shared conf in memory; nothing in this class writes it to
 * disk.
 */
package pl.pelritec.pcja.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pl.pelritec.smartsign.version.Version;

public class ConfigurationUpdater {

    public static final String CONFIGURATION_VERSION_KEY = "version";

    private final Logger log = LogManager.getLogger(ConfigurationUpdater.class);

    private final XMLConfiguration conf;
    private final Version configVersion;
    private Version jarVersion;

    public ConfigurationUpdater(XMLConfiguration conf) throws ConfigurationException {
        String versionString = conf.getString(CONFIGURATION_VERSION_KEY, null);
        if (versionString == null) {
        	// brak wersji w pliku konfiguracyjnym - przyjmowana jest wersja 0.0.0.0, aby wykonać wszystkie aktualizacje
        	this.configVersion = new Version("0.0.0.0");
        } else {
            try {
            	this.configVersion = new Version(versionString);
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException raised while parsing the stored version is rethrown
                // as a ConfigurationException that carries the bad string.
                throw new ConfigurationException("Nieprawidłowa wersja pliku konfiguracji: " + versionString, ex);
            }
        }
        this.jarVersion = Version.currentVersion();
        this.conf = conf;
    }

    public boolean isUpdateNeeded() {
        // A snapshot jar always triggers the migration, even when the versions are equal.
        if (this.jarVersion.isSnapshot()) {
            return true;
        }
        return this.configVersion.compareTo(this.jarVersion) < 0;
    }

    public void update() throws ConfigurationException {
        if (!isUpdateNeeded()) {
            return;
        }
        processUpdate(this.configVersion, this.jarVersion);
    }

    protected boolean isLessThan(final Version current, final Version destination) {
        return current.compareTo(destination) < 0;
    }

    protected void processUpdate(final Version current, final Version destination) throws ConfigurationException {
        log.debug("Rozpoczęto aktualizację konfiguracji z wersji " + current + " do wersji " + destination);
        if (isLessThan(current, new Version("8.2.1.1"))) {
            updateTo_8_2_1_1();
        }
        if (isLessThan(current, new Version("9.0.0"))) {
            updateTo_9_0_0();
        }
        if (isLessThan(current, new Version("9.1.8.0"))) {
            updateTo_9_1_8_0();
        }
        if (isLessThan(current, new Version("9.2.14.0"))) {
            updateTo_9_2_14_0();
        }
        if (isLessThan(current, new Version("9.3.4.0"))) {
            updateTo_9_3_4_0();
        }
        if (isLessThan(current, new Version("9.4.1.0"))) {
            updateTo_9_4_1_0();
        }

        // zapisywana jest wersja docelowa
        conf.setProperty(CONFIGURATION_VERSION_KEY, destination.toString());
        log.debug("Zakończono aktualizację konfiguracji");
    }

    protected void updateTo_8_2_1_1() throws ConfigurationException {

        log.debug("Aktualizacja konfiguracji do wersji 8.2.1.1");

        // Adds one fixed driver path to the existing Windows driver list, only when the list
        // exists and does not already contain it. addProperty appends a value rather than
        // replacing the list.
        if(conf.containsKey("drivers.windows.name")){
            String[] windowsDrivers = conf.getStringArray("drivers.windows.name");

            if (windowsDrivers != null && Arrays.asList(windowsDrivers).contains("C:\\Program Files (x86)\\CryptoTech\\CryptoCard\\CCGraphiteP11")) {

                log.debug("Sterownik kart kryptograficznych MobiCert znajduje się już w pliku konfiguracyjnym");

            } else {
                conf.addProperty("drivers.windows.name", "C:\\Program Files (x86)\\CryptoTech\\CryptoCard\\CCGraphiteP11");
                log.debug("Dodano sterownik kart kryptograficznych MobiCert do pliku konfiguracyjnego");
            }
        } else {
            log.debug("Nie znaleziono w pliku konfiguracyjnym listy sterowników do aktualizacji");
        }

    }

    protected void updateTo_9_0_0() throws ConfigurationException {

        log.debug("Aktualizacja konfiguracji do wersji 9.0.0");

        if(conf.containsKey("drivers.windows.name")){
            String[] windowsDrivers = conf.getStringArray("drivers.windows.name");
            if (windowsDrivers != null) {
                // Removal works on a copy while the loop walks the original array, so removing
                // does not disturb the iteration. Each matching entry, including duplicates,
                // removes one occurrence.
                List<String> list = new ArrayList<>(Arrays.asList(windowsDrivers));

                for (String windowsPath : windowsDrivers){
                    if (windowsPath.contains("CCGraphite") || windowsPath.contains("CCPkiP11") || windowsPath.contains("cryptoCertumPKCS11") || windowsPath.contains("aetpkss1")) {
                        log.debug("Sterownik kart kryptograficznych  znajduje się już w pliku konfiguracyjnym");
                        list.remove(windowsPath);
                    }
                }

                windowsDrivers = list.toArray(new String[list.size()]);
                
                // Replaces the whole list with the filtered values, then appends three paths to
                // each of the x86, x64.x86 and x64 keys.
                conf.setProperty("drivers.windows.name", windowsDrivers);
                conf.addProperty("drivers.windows.x86.name", "C:\\Program Files\\CryptoTech\\CryptoCard\\CCGraphiteP11");
                conf.addProperty("drivers.windows.x86.name", "c:\\Program Files\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\Graphitep11");
                conf.addProperty("drivers.windows.x86.name", "CCPkiP11");
                conf.addProperty("drivers.windows.x64.x86.name", "C:\\Program Files (x86)\\CryptoTech\\CryptoCard\\CCGraphiteP11");
                conf.addProperty("drivers.windows.x64.x86.name", "c:\\Program Files (x86)\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\Graphitep11");
                conf.addProperty("drivers.windows.x64.x86.name", "CCPkiP11");
                conf.addProperty("drivers.windows.x64.name", "C:\\Program Files\\CryptoTech\\CryptoCard\\CCGraphiteP1164");
                conf.addProperty("drivers.windows.x64.name", "c:\\Program Files\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\Graphitep1164");
                conf.addProperty("drivers.windows.x64.name", "CCP1164");

                log.debug("Dodano sterownik kart kryptograficznych Graphite do pliku konfiguracyjnego");
            }
        }
        else {
            // With no existing Windows list, the same nine architecture-specific entries are added
            // without filtering.
            conf.addProperty("drivers.windows.x86.name", "C:\\Program Files\\CryptoTech\\CryptoCard\\CCGraphiteP11");
            conf.addProperty("drivers.windows.x86.name", "c:\\Program Files\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\Graphitep11");
            conf.addProperty("drivers.windows.x86.name", "CCPkiP11");
            conf.addProperty("drivers.windows.x64.x86.name", "C:\\Program Files (x86)\\CryptoTech\\CryptoCard\\CCGraphiteP11");
            conf.addProperty("drivers.windows.x64.x86.name", "c:\\Program Files (x86)\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\Graphitep11");
            conf.addProperty("drivers.windows.x64.x86.name", "CCPkiP11");
            conf.addProperty("drivers.windows.x64.name", "C:\\Program Files\\CryptoTech\\CryptoCard\\CCGraphiteP1164");
            conf.addProperty("drivers.windows.x64.name", "c:\\Program Files\\Krajowa Izba Rozliczeniowa S.A\\CCAktywator\\Graphitep1164");
            conf.addProperty("drivers.windows.x64.name", "CCP1164");

        }
    }

    protected void updateTo_9_1_8_0() throws ConfigurationException {

        log.debug("Aktualizacja konfiguracji do wersji 9.1.8.0");
        
        // Only adds the two signing flags when absent, storing the default constants as strings.
        // Values the user already set are kept.
        if (Boolean.FALSE == conf.containsKey("sign.jpkAllowed")) {
            conf.addProperty("sign.jpkAllowed", Configuration.SIGN_JPK_ALLOWED_DEFAULT_VALUE.toString());
        }
        
        if (Boolean.FALSE == conf.containsKey("sign.envelopedSignEkrsAllowed")) {
            conf.addProperty("sign.envelopedSignEkrsAllowed", Configuration.SIGN_ENVELOPED_SIGN_EKRS_ALLOWED_DEFAULT_VALUE.toString());
        }
    }
    
    protected void updateTo_9_2_14_0() {

    	log.debug("Aktualizacja konfiguracji do wersji 9.2.14.0");
		// When a timestamp server list exists, it appends the new address unless a
		// case-insensitive match is already present; the early return leaves the list unchanged.
		// If the key is absent, nothing is added.
		if (Boolean.TRUE == conf.containsKey("timestamp.TsaAddress")) {
			String[] tsServers = conf.getStringArray("timestamp.TsaAddress");
			String newTsaUrl = "http://public-qlts.certum.pl";

			for (String timeStampServer : tsServers) {
				if (timeStampServer.equalsIgnoreCase(newTsaUrl)) {
					return;
				}
			}

			conf.addProperty("timestamp.TsaAddress", newTsaUrl);
		}
	}

    protected void updateTo_9_3_4_0() {
        log.debug("Aktualizacja konfiguracji do wersji 9.3.4.0");
        
		List<String> names = conf.getList(String.class, "drivers.windows.name");
		// Removes only the first OCSCryptoki entry, using the indexed key syntax. A missing list
		// yields null and is skipped.
		int index = names != null ? names.indexOf("OCSCryptoki") : -1;
		if(index >= 0) {
			conf.clearTree("drivers.windows.name"+"("+index+")");
		}
		
		String oldTimeStampServer = "http://public-qlts.certum.pl/qts-17";
		String newTsaUrl = "http://public-qlts.certum.pl";
		if (conf.containsKey("timestamp.selectedTsaAddress")) {
			String selectedTsServer = conf.getString("timestamp.selectedTsaAddress");
			if(selectedTsServer.equalsIgnoreCase(oldTimeStampServer)) {
				conf.setProperty("timestamp.selectedTsaAddress", newTsaUrl);
			}

			String[] tsServers = conf.getStringArray("timestamp.TsaAddress");
			// index follows positions in the live list: clearing an element shifts later ones
			// down, so index-- then index++ keeps it on the same slot. For a list [old, X], old is
			// cleared at 0, index goes -1 then 0, and X now sits at 0.
			index = 0;
			boolean newExistst = false;
			for (String timeStampServer : tsServers) {
				if(timeStampServer.equalsIgnoreCase(oldTimeStampServer)) {
					conf.clearTree("timestamp.TsaAddress"+"("+index+")");
					index--;
				}
				if(timeStampServer.equalsIgnoreCase(newTsaUrl)) {
					newExistst = true;
				}
				index++;
			}
			// The new address is appended only if no entry matched it during the loop, so it is
			// never duplicated.
			if(!newExistst) {
				conf.addProperty("timestamp.TsaAddress", newTsaUrl);
			}
		}
		if (conf.containsKey("timestamp.timestampServerAddress")){
			String timestampServerAddress = conf.getString("timestamp.timestampServerAddress");
			if(!timestampServerAddress.isEmpty() && timestampServerAddress.equalsIgnoreCase(oldTimeStampServer)) {
				conf.setProperty("timestamp.timestampServerAddress", newTsaUrl);
			}
		}
		
		// usunięcie list sterowników x86 i x64
		conf.clearTree("drivers.windows.x86");
		// clearTree removes the node and its children, so drivers.windows.x64.x86 is also removed
		// here.
		conf.clearTree("drivers.windows.x64");
    }

    protected void updateTo_9_4_1_0() {
        log.debug("Aktualizacja konfiguracji do wersji 9.4.1.0");
        	
        String fileStandardChooser = conf.getString("file.fileJavaChooser");
        
        // isBlank treats null, empty and whitespace-only values alike, so a missing or empty
        // setting becomes false, while any other value is kept.
        if (StringUtils.isBlank(fileStandardChooser)) {
        	conf.setProperty("file.fileJavaChooser", false);
        }
    }
    
}
