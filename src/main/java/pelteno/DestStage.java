package pelteno;

import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Base of the destination stages: loads a spool file into the destination table and counts the
 * rows of a slice there. create picks the stage by the destination type.
 */
public abstract class DestStage {

    // Destination connection settings (section OUTPUT_SECTION/SERVER_GROUP)
    //
    protected Map config;

    // Rows counted by the last load or count
    //
    protected long count;

    // Rows inserted by the last load (count adds the rows deleted or closed)
    //
    protected long insertedRows;

    // Rows of the slice in the destination after the last load; -2 until counted
    //
    protected long mergedRows = -2;

    // Readable text of the last error, possibly null
    //
    protected String lastError;

    protected boolean cancelled = false;

    protected HashSet reservedWords = null;

    /**
     * Create the stage for the destination type in the settings
     *
     * @param taskId id of the task the stage loads for
     */
    public static DestStage create(String taskId) {
        Map confMap = Settings.getConfig().getSection(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP);
        String type = confMap == null ? null : (String) confMap.get(ConfigGroup.SERVER_TYPE);

        DestStage dest;
        if (type == null)
            throw new TaskException(ErrorCode.NO_DRIVER, "No destination type for task " + taskId);
        else if (type.startsWith("rds.orabatch"))
            dest = new OracleBatchLoader();
        else if (type.startsWith("rds.ora"))
            dest = new OracleLoader();
        else if (type.startsWith("rds.pgres"))
            dest = new PostgresJdbcLoader();
        else if (type.startsWith("rds.ms"))
            dest = new SqlServerLoader();
        else if (type.startsWith("rds.sstore"))
            dest = new SingleStoreLoader();
        else if (type.startsWith("rds.mysql"))
            dest = new MariaDbSource();
        else if (type.startsWith("rds.kafka"))
            dest = new KafkaLoader();
        else if (type.startsWith("rds.s3"))
            dest = new EmrLoader(EmrLoader.loadConfig(), EmrLoader.loadTargetConfig());
        else
            throw new TaskException(ErrorCode.NO_DRIVER, "No destination for " + type);

        dest.config = confMap;
        return dest;
    }

    /**
     * Load a spool file into the destination table
     *
     * @param table columns of the source table; its name is the table's settings key
     * @param alias the table's settings key
     * @param partition partition value, null when the load is not partitioned
     * @param where count expression list: COUNT takes its first comma-separated term, "*" when empty
     * @param sliceColumn slice column, or null
     * @param sliceBounds slice bounds, or null for the whole table
     * @param sliceIndex the slice spans sliceBounds[sliceIndex] to sliceBounds[sliceIndex + 1]
     * @param fileName the spool file (only its name is used: it is read from the spool folder)
     * @param filter extra condition of the slice, or null
     * @param columnType type of the slice column
     */
    public void load(TableInfo table, String alias, String partition, String where, String sliceColumn,
            String[] sliceBounds, int sliceIndex, String fileName, String filter, ColumnType columnType) {
        throw new TaskException("Loading not supported in " + getClass().getSimpleName());
    }

    /**
     * Count the destination rows of a slice into count (the arguments as for load)
     */
    public abstract void countRows(TableInfo table, String alias, String where, String sliceColumn,
            String[] sliceBounds, int sliceIndex, String filter, ColumnType columnType);

    /**
     * Add a partition to the destination table
     */
    public void addPartition(TableInfo table, String srcCatalog, String partition, String stageSchema) {
        throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in " + getClass().getSimpleName());
    }

    public boolean supportsPartitions() {
        return false;
    }

    public DatabaseType getDatabaseType() {
        return DatabaseType.DAT_JDBC;
    }

    /**
     * Catalog of the destination tables for metadata lookups
     */
    protected String getOwner() {
        return "";
    }

    /**
     * @return the rows counted by the last load or count
     */
    public long getRecordCount() {
        return count;
    }

    /**
     * @return the rows of the slice in the destination after the last load, or -2 when the
     *         destination did not count them
     */
    public long getLastUpdate() {
        return mergedRows;
    }

    public void cancelTask() {
        cancelled = true;
    }

    /**
     * @return the destination schema setting ("schema"), or "" to keep the source schema
     */
    public String getSourceSchema() {
        String schema = (String) config.get("schema");
        return schema == null ? "" : schema;
    }

    /**
     * Destination table for a source table "prefix:schema.table": the table name alone when a
     * destination schema is set, else "schema.table"
     */
    public String mapTableName(String tableName) {
        String[] parts = StringUtil.splitPrefixedName(tableName);
        if (getSourceSchema().length() > 0 || parts[1] == null)
            return parts[2];
        return parts[1] + "." + parts[2];
    }

    /**
     * @return the destination "schema.table" of a source table
     */
    public String resolveOwner(String tableName) {
        String schema = getSourceSchema();
        return (schema.length() > 0 ? schema + "." : "") + mapTableName(tableName);
    }

    public String formatColumnName(String columnName) {
        return quoteReservedWord(columnName);
    }

    /**
     * Quote a column name that is a reserved word of the destination
     */
    public String quoteReservedWord(String word) {
        if (reservedWords == null) {
            reservedWords = new HashSet<String>();
            String[] words = getReservedWords();
            for (int ix = 0; ix < words.length; ix++)
                reservedWords.add(words[ix].toUpperCase());
        }

        if (reservedWords.contains(word.toUpperCase()))
            return "\"" + word + "\"";

        return word;
    }

    protected String[] getReservedWords() {
        return new String[0];
    }

    /**
     * @return a file-safe base name for a table
     */
    public String buildFileName(String tableName) {
        return StringUtil.sanitizeQualifiedName(tableName);
    }

    /**
     * Split a spool record "op|c1|..|cN|recno" into its values, with the escapes removed (by the
     * unescape that SqlServerLoader uses on the same records)
     */
    public String[] splitLine(String line) {
        String[] values = CsvParser.parse(line);
        for (int ix = 0; ix < values.length; ix++)
            values[ix] = SqlServerLoader.unescape(values[ix]);
        return values;
    }

    /**
     * @return the connection form of the destination (name, widget, label, required flag), or
     *         null when it has none of its own
     */
    public String[][] getParameterSpecs() {
        return null;
    }

    /**
     * Create a table from its DDL when it does not exist
     */
    public void ensureTable(String table, String ddl) {
        throw new TaskException("Table creation not supported in " + getClass().getSimpleName());
    }

    /**
     * Qualify the table that a CREATE TABLE statement creates with a schema, when one is given
     */
    protected String prepareDdl(String schema, String ddl) {
        if (schema == null || schema.length() == 0)
            return ddl;
        return ddl.replaceFirst("(?i)^(\\s*CREATE\\s+TABLE\\s+)", "$1" + Matcher.quoteReplacement(schema + "."));
    }

    /**
     * @return the destination type token, e.g. rds.mysql
     */
    public String getDriverName() {
        return (String) config.get(ConfigGroup.SERVER_TYPE);
    }
}
