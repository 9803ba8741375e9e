package pelteno;

import java.util.HashMap;
import java.util.Map;

/**
 * A named service whose variables are kept in the settings group "services".
 */
public class Service {

	final String name;

	Service(String name) {
		this.name = name;
	}

	public static Service forName(String name) {
		return new Service(name);
	}

	public Map getVariables() {
		Map<String, String> section = Settings.getConfig().getSection("services", name);
		return section == null ? new HashMap() : new HashMap(section);
	}
}
