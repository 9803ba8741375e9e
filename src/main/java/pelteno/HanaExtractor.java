package pelteno;

/**
 * SAP HANA source: the generic JDBC dialect with the HANA driver, whose current timestamp
 * expression SqlDialect picks by the "rds.hana" token.
 */
public class HanaExtractor extends SqlDialect {

	public HanaExtractor() {
		super("rds.hana");
	}

	@Override
	public String getDriverClassName() {
		return "com.sap.db.jdbc.Driver";
	}

	@Override
	public String getUrl() {
		String url = (String) properties.get("url");
		// An explicit url overrides every other connection parameter.
		if (url != null && url.length() > 0)
			return url;
		String port = (String) properties.get("port");
		// 30015 is the SQL port of instance 00.
		if (port == null || port.length() == 0)
			port = "30015";
		String db = (String) properties.get("db");
		String options = (String) properties.get("options");
		String query = (db == null || db.length() == 0 ? "" : "&databaseName=" + db)
				+ (options == null || options.length() == 0 ? "" : "&" + options);
		return "jdbc:sap://" + properties.get("host") + ":" + port + (query.length() == 0 ? "" : "/?" + query.substring(1));
	}
}
