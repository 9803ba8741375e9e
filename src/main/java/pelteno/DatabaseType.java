/*
 * Destination database kinds; DestStage's getDatabaseType returns DAT_JDBC by default.
 */
package pelteno;

public enum DatabaseType {
	DAT_JDBC
}
