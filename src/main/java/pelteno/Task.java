package pelteno;

import java.util.Map;

/**
 * Base of the source stages: the connection settings of the source and the writer that takes
 * the extracted records.
 */
public abstract class Task {

	// Connection settings of the source
	Map properties;

	// Variables of the service the task runs for
	Map serviceVariables;

	int batchSize;

	// Writer of the extracted records, opened by initOutput
	RowWriter output;

	// "0": the records go to the output only, not to the console
	String consoleSticky;

	// State of a SQL Server extract
	String extractStage;
	boolean useTrim;
	String user;
	String password;
	long badRecords;

	public abstract String[][] getKeyColumns();

	public abstract boolean supportsSlicing();

	/**
	 * Opens the writer that takes the records of this task.
	 */
	public void initOutput(RowWriter writer) {
		output = writer;
		output.openWriter(output.getHeader());
	}

	public void setConsoleSticky(String sticky) {
		consoleSticky = sticky;
	}

	/**
	 * Makes a value safe inside a '|' record: '\' and '|' get a '\' in front, and a line break
	 * becomes a space, as each record is one line.
	 */
	public String encodeValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '|')
				sb.append('\\');
			sb.append(c == '\r' || c == '\n' ? ' ' : c);
		}
		return sb.toString();
	}

	/**
	 * Closes the writer.
	 */
	public void close() {
		output.close();
	}

	/**
	 * Seconds of an OData Edm.Time value without its "PT": "09H07M13S" is 32833.
	 */
	public static long parseDurationSeconds(String duration) {
		return java.time.Duration.parse("PT" + duration).getSeconds();
	}

	/**
	 * Value translations of an OData table, from its settings "value.<property>" = "from=to,...":
	 * element name ("d:<property>") -> source value -> value written.
	 */
	public java.util.HashMap loadValueMap(TableInfo table) {
		java.util.HashMap vmap = new java.util.HashMap();
		Map<String, String> config = new ConfigReader(Settings.getConfig()).getTableConfig(table.getName());
		for (Map.Entry<String, String> e : config.entrySet()) {
			if (!e.getKey().startsWith("value."))
				continue;
			java.util.HashMap values = new java.util.HashMap();
			for (String pair : e.getValue().split(","))
				values.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			vmap.put("d:" + e.getKey().substring(6), values);
		}
		return vmap;
	}

	/**
	 * @return the translation of an element's value, or null when it has none
	 */
	public String translateValue(java.util.HashMap vmap, String element, String value) {
		Map values = (Map) vmap.get(element);
		return values == null ? null : (String) values.get(value);
	}
}
