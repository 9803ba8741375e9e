package pelteno;

import java.io.File;

/**
 * Holds the one settings store of the program. The file is "settings.json" in the working
 * folder unless the system property "settings" names another.
 */
public class Settings {

	static ConfigGroup config;

	static SliceStore stats;

	public static synchronized ConfigGroup getConfig() {
		if (config == null)
			config = new ConfigGroup(new File(System.getProperty("settings", "settings.json")));
		return config;
	}

	/**
	 * @return the statistics store, kept beside the settings file: settings.json -> settings-stats.json
	 */
	public static synchronized SliceStore getStats() {
		File file = new File(getConfig().file.getPath().replaceFirst("\\.json$", "") + "-stats.json");
		if (stats == null || !stats.file.equals(file))
			stats = new SliceStore(file);
		return stats;
	}
}
