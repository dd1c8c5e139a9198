/*
 * Loads a fixed classpath properties resource once into a lazily created singleton and exposes a
 * few string settings from it by key. The getters only read the shared PropertiesConfiguration
 * filled in the constructor.
 */
package pl.pelritec.pcja.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;

class ApplicationConfiguration {
	private static final String CONFIGURATION_HOME = "configuration.home";
	private static final String CONFIGURATION_FILENAME = "configuration.fileName";
	private static final String UPDATE_SERVER_ADDRESS = "update.serverAddress";
	private static final String HISTORY_LOGS_FILENAME = "historyLogs.fileName";
	private static final String HELPPANEL_XML_URL = "helpPanel.xmlUrl";
	private static ApplicationConfiguration instance;
	
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * reader is built.
	 */
	private String encoding = "UTF-8";
	
	private PropertiesConfiguration conf;
	
	private ApplicationConfiguration() throws ConfigurationException {
		conf = new PropertiesConfiguration();
		// With this flag a getter asking for a key absent from the file throws instead of
		// returning null.
		conf.setThrowExceptionOnMissing(true);
		
		try (InputStream resourceAsStream = ApplicationConfiguration.class.getClassLoader().getResourceAsStream("pl/pelritec/pcja/configuration/ApplicationConfiguration.properties");
			// The file is decoded with the configured encoding.
			Reader targetReader = new InputStreamReader(resourceAsStream, encoding)) {
			conf.read(targetReader);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized so concurrent first calls cannot build two instances. Later calls return the
	 * cached object.
	 */
	public static synchronized ApplicationConfiguration getInstance() throws ConfigurationException {
		if (instance == null)
			instance = new ApplicationConfiguration();
		return instance;
	}

	public String getConfigurationHome() {
		return conf.getString(CONFIGURATION_HOME);
	}
	
	public String getConfigurationFileName() {
		return conf.getString(CONFIGURATION_FILENAME);
	}
	
	public String getUpdateServerAddress() {
		return conf.getString(UPDATE_SERVER_ADDRESS);
	}

	public String getHistoryLogsFileName() {
		return conf.getString(HISTORY_LOGS_FILENAME);
	}
	
	public String getHelpPanelXmlUrl() {
		return conf.getString(HELPPANEL_XML_URL);
	}
}
