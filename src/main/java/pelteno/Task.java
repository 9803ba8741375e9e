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
}
