package pelteno;

import java.io.File;

/**
 * What a destination load needs to know about its table: the target schema and table, the
 * primary key and history flag from the table's settings, and the spool file to load.
 */
public class LoadContext {

    ConfigGroup settings;

    // Source table name "prefix:schema.table", the key of the table's settings
    String tableName;

    String schema;

    String table;

    // Partition value, null when the load is not partitioned
    String partition;

    // Name of the data file in the spool folder
    String fileName;

    TableInfo tableInfo;

    /**
     * @param targetName the destination table "schema.table"
     */
    public LoadContext(ConfigGroup settings, String tableName, String partition, String targetName) {
        this.settings = settings;
        this.tableName = tableName;
        this.partition = partition;
        String[] parts = StringUtil.splitPrefixedName(targetName);
        schema = parts[1];
        table = parts[2];
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    public String getDisplayName() {
        return (schema == null ? "" : schema + ".") + table;
    }

    /**
     * @return the primary key columns (table setting "pkey", comma-separated), or null when none
     *         is set
     */
    public String getPrimaryKey() {
        String pkey = settings.getValue(ConfigGroup.TABLES, tableName, "pkey", "");
        return pkey.length() == 0 ? null : pkey;
    }

    /**
     * A history table (table setting "xfer") keeps closed rows: its open rows end at the end date
     */
    public boolean isHistory() {
        return ConfigReader.isTrue(settings.getValue(ConfigGroup.TABLES, tableName, "xfer", "N"));
    }

    public String getSourceTable() {
        return tableName;
    }

    public String getPartitionName() {
        return partition;
    }

    /**
     * @return the file-safe name of the table and partition (names its manifest in S3)
     */
    public String getCleanName() {
        return FileUtils.getManifestName(tableName, partition);
    }

    /**
     * A table with a primary key carries the key and record hash columns in S3
     */
    public boolean hasHashColumns() {
        return getPrimaryKey() != null;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return the path of the data file in the spool folder
     */
    public String getDataFile() {
        return StringUtil.getSpoolDir() + "/" + fileName;
    }

    public void setTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    /**
     * Delete the data file once it is loaded
     */
    public void cleanup() {
        new File(getDataFile()).delete();
    }
}
