package pelteno;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes log lines to the console. A line is written when its level is at or below the general
 * setting "log_level" (0 errors only, 2 by default, higher is more detail).
 */
public class Logger {

	public static void log(int level, String text) {
		if (level <= Integer.parseInt(Settings.getConfig().getValue("log_level", "2")))
			System.out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + text);
	}

	/**
	 * Logs an event of a component with its message code.
	 */
	public static void logEvent(String component, String code, String text) {
		log(1, component + "(" + code + "): " + text);
	}

	public static void logException(Exception e) {
		log(0, "Error: " + e);
		if (isDebug())
			e.printStackTrace(System.out);
	}

	/**
	 * In debug mode temporary files are kept.
	 */
	public static boolean isDebug() {
		return ConfigGroup.getBoolean("debug", false);
	}

	/**
	 * @return true when rows carry the source date column (general setting "src_date")
	 */
	public static boolean hasSourceDate(TableInfo table) {
		return Settings.getConfig().getValue("src_date", "").length() > 0;
	}

	/**
	 * Spool records keep the delimiter after the last column; the record number follows it.
	 */
	public static boolean keepsTrailingDelimiter(TableInfo table) {
		return true;
	}

	/**
	 * @return true when the table's rows carry a leading data flag (table setting "dataflag")
	 */
	public static boolean hasDataFlag(TableInfo table) {
		return ConfigReader.isTrue(Settings.getConfig().getValue(ConfigGroup.TABLES, table.getName(), "dataflag", "N"));
	}

	/**
	 * @return the name of the hidden column some sources add, or ""
	 */
	public static String getHiddenColumn() {
		return Settings.getConfig().getValue("hidden_column", "");
	}
}
