/*
 * Components implementing this save and load settings; either may throw ConfigurationException.
 */
package pl.pelritec.pcja.configuration;

import org.apache.commons.configuration2.ex.ConfigurationException;

public interface Saveable {
	void saveSettings() throws ConfigurationException;
    void loadSettings() throws ConfigurationException;
}
