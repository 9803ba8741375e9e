package pelteno;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The settings store: group -> section -> key -> value strings, kept in one JSON file.
 */
public class ConfigGroup {

	// General settings (licence, ports, threads, loader settings such as src_date and hist_*)
	public static final String GENERAL = "general";
	public static final String GENERAL_SECTION = "";
	// Source database connection
	public static final String CONNECTIONS = "connections";
	public static final String SOURCE_DB = "source";
	public static final String INSTANCE = "instance";
	public static final String INSTANCE_NAME = "name";
	// Per-table settings, keyed by table name
	public static final String TABLES = "tables";
	// Per-table record counts written by CountTask
	public static final String COUNT_SECTION = "counts";
	// Destination connection
	public static final String OUTPUT_SECTION = "output";
	public static final String SERVER_GROUP = "server";
	public static final String PRIMARY_CONFIG_KEY = "primary";
	public static final String SERVER_TYPE = "type";
	// Extract settings
	public static final String EXTRACT_SECTION = "extract";
	public static final String EXTRACT_ENTRY = "";
	// Spool file compression
	public static final String CSV_SECTION = "csv";
	public static final String CSV_GROUP = "";
	// Database client settings
	public static final String ROOT = "database";
	public static final String DATABASE = "";

	public static final String DRIVER = "driver";
	public static final String FETCH_SIZE = "fetch_size";
	public static final String BATCH_SIZE = "batch_size";
	public static final String ENCODING = "encoding";
	public static final String TRIM = "trim";
	public static final String EXTRACT_USER = "extract_user";
	public static final String EXTRACT_PASSWORD = "extract_password";
	public static final String CSV_CODEC = "codec";
	public static final String CSV_GZIP = "gzip";
	public static final String BCP_CHARSET = "bcp_charset";
	public static final String BCP_CODEPAGE = "bcp_codepage";
	public static final String CREATE_MODE = "create_mode";
	public static final String KEEP_CASE = "keep_case";
	public static final boolean KEEP_CASE_DEFAULT = false;
	public static final String FILENAME_CHARS = "filename_chars";
	public static final String STRIP_LEADING_SLASH = "strip_leading_slash";
	public static final String QUOTE_RESERVED_WORDS = "quote_reserved_words";
	public static final String TRUNCATE_BEFORE_LOAD = "truncate";
	public static final String KEEP_SOURCE = "keep_source";
	public static final String OUTPUT_FORMAT_KEY = "output_format";
	public static final String SRC_THREADS = "src_threads";
	public static final String DEST_THREADS = "dest_threads";
	public static final int DEFAULT_SRC_THREADS = 2;
	public static final int DEFAULT_DEST_THREADS = 2;
	public static final String DELETE_ON_SYNC = "delete_on_sync";

	static final ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

	final File file;

	Map<String, Map<String, Map<String, String>>> groups = new LinkedHashMap<>();

	public ConfigGroup(File file) {
		this.file = file;
		reload();
	}

	/**
	 * Reads the settings file again; a missing file gives the default settings.
	 */
	public synchronized void reload() {
		try {
			if (file.exists()) {
				groups = mapper.readValue(file, new TypeReference<LinkedHashMap<String, Map<String, Map<String, String>>>>() {});
				return;
			}
		} catch (Exception e) {
			throw new TaskException("Error reading settings " + file, e);
		}
		groups = new LinkedHashMap<>();
		for (int i = 0; i < AdminServlet.defaultSettings.length; i += 2)
			setValue(GENERAL, GENERAL_SECTION, AdminServlet.defaultSettings[i], AdminServlet.defaultSettings[i + 1]);
	}

	public synchronized void save() {
		try {
			// The text is made before the file is opened: settings that cannot be written leave it as it was
			Files.write(file.toPath(), mapper.writeValueAsBytes(groups));
		} catch (Exception e) {
			throw new TaskException("Error writing settings " + file, e);
		}
	}

	/**
	 * @return the sections of a group by name, or null when the group is absent
	 */
	public Map<String, Map<String, String>> getGroup(String group) {
		return groups.get(group);
	}

	/**
	 * @return the live map of a section, or null when it is absent
	 */
	public Map<String, String> getSection(String group, String section) {
		Map<String, Map<String, String>> g = groups.get(group);
		return g == null ? null : g.get(section);
	}

	public String getValue(String group, String section, String key, String defaultValue) {
		Map<String, String> s = getSection(group, section);
		String value = s == null ? null : s.get(key);
		return value == null ? defaultValue : value;
	}

	public String getValue(String group, String section, String key) {
		return getValue(group, section, key, "");
	}

	public String getValue(String key, String defaultValue) {
		return getValue(GENERAL, GENERAL_SECTION, key, defaultValue);
	}

	public synchronized void setValue(String group, String section, String key, String value) {
		if (section == null || key == null)
			throw new TaskException("No " + (section == null ? "section" : "key") + " named for a setting of " + group);
		groups.computeIfAbsent(group, k -> new LinkedHashMap<>())
				.computeIfAbsent(section, k -> new LinkedHashMap<>()).put(key, value);
	}

	/**
	 * A general flag: Y, YES or TRUE in any case is true.
	 */
	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = Settings.getConfig().getValue(key, null);
		return value == null || value.isEmpty() ? defaultValue : ConfigReader.isTrue(value);
	}
}
