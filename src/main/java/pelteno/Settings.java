package pelteno;

import java.io.File;

/**
 * Holds the one settings store of the program. The file is "settings.json" in the working
 * folder unless the system property "settings" names another.
 */
public class Settings {

	static ConfigGroup config;

	public static synchronized ConfigGroup getConfig() {
		if (config == null)
			config = new ConfigGroup(new File(System.getProperty("settings", "settings.json")));
		return config;
	}
}
