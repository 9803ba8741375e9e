package pelteno;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads table settings from the settings store, and column metadata from a database.
 */
public class ConfigReader {

	final ConfigGroup config;

	public ConfigReader(ConfigGroup config) {
		this.config = config;
	}

	/**
	 * @return the settings of a table (select, pkey, partition_folder, column specs...), empty
	 *         when the table has none
	 */
	public Map getTableConfig(String tableName) {
		Map<String, String> section = config.getSection(ConfigGroup.TABLES, tableName);
		return section == null ? new HashMap() : section;
	}

	public static boolean isTrue(String value) {
		return value != null && (value.equalsIgnoreCase("Y") || value.equalsIgnoreCase("YES") || value.equalsIgnoreCase("TRUE"));
	}

	/**
	 * @return true when the table's rows carry the hidden column (table setting "hidden")
	 */
	public static boolean hasHiddenColumn(String tableName) {
		return isTrue(Settings.getConfig().getValue(ConfigGroup.TABLES, tableName, "hidden", "N"));
	}

	/**
	 * Reads the columns of a table from the database metadata.
	 *
	 * @param names catalog, schema and table
	 */
	public static TableInfo readTableInfo(Connection conn, String[] names) {
		try {
			TableInfo info = new TableInfo(names[1] == null ? names[2] : names[1] + "." + names[2]);
			info.catalog = names[0];
			DatabaseMetaData meta = conn.getMetaData();
			try (ResultSet rs = meta.getColumns(names[0], names[1], names[2], null)) {
				while (rs.next()) {
					ColumnInfo ci = new ColumnInfo();
					ci.name = rs.getString("COLUMN_NAME");
					ci.typeName = rs.getString("TYPE_NAME");
					ci.dataType = rs.getInt("DATA_TYPE");
					ci.precision = rs.getInt("COLUMN_SIZE");
					ci.colScale = rs.getInt("DECIMAL_DIGITS");
					info.columns.add(ci);
				}
			}
			if (info.columns.isEmpty())
				throw new TaskException(ErrorCode.UNKNOWN_ERROR, "No columns found for table " + names[1] + "." + names[2]);
			return info;
		} catch (TaskException e) {
			throw e;
		} catch (Exception e) {
			throw new TaskException(ErrorCode.UNKNOWN_ERROR, "Error reading columns: " + e, e);
		}
	}
}
