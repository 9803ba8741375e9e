package pelteno;

/**
 * Product and build facts.
 */
public class AppConfig {
	public static final String PRODUCT_NAME = "PELTENO";
	public static final String product = "Pelteno Ingest";
	public static final String release = "1.0";
	public static final String version = "1.0.0";
	public static final String KEY_PREFIX = "PLT";
	// Port a marketplace instance must serve on
	public static final int REQUIRED_PORT = 8080;
}
