package pelteno;

/**
 * What the run hands to the stages of its tasks: the licence recorded at the start and after a
 * new key is saved.
 */
public class TaskContext {

	// FileRecordWriter.checkLicense(): 0 - valid, 1 - key, 2 - message, 3 - marketplace instance
	static Object[] license;

	public static void setLicense(Object[] result) {
		license = result;
	}

	/**
	 * @return true when tasks may run: the licence check is off or the recorded licence is valid
	 */
	public static boolean isLicensed() {
		return !FileRecordWriter.checkEnabled || (license != null && Boolean.TRUE.equals(license[0]));
	}

	public static String getLicenseMessage() {
		return license == null ? "No licence" : String.valueOf(license[2]);
	}
}
