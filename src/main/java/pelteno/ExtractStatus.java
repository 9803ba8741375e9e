package pelteno;

/**
 * Status of the last extract and load, shown in the server status.
 */
public class ExtractStatus {
	public static String extractStatus = "none";
	public static String extractStatusDesc = "";
	public static String loadStatus = "none";
	public static String loadStatusDesc = "";
	public static long lastExtractTime = 0L;
	public static long lastLoadTime = 0L;

	public static void setSrcEnd(long time) {
		lastExtractTime = time;
		extractStatus = "ok";
	}

	public static void setDestEnd(long time) {
		lastLoadTime = time;
		loadStatus = "ok";
	}
}
