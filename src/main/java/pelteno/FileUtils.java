package pelteno;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * File and S3 path helpers of the S3/EMR destination. The bucket is the "bucket" entry of the
 * destination settings passed in.
 */
public class FileUtils {

	/**
	 * Copies a resource of the program to s3://bucket/dir/name of the destination.
	 */
	public static void extractResource(Map config, Map options, String resource, String name) {
		try (InputStream in = FileUtils.class.getResourceAsStream(resource)) {
			File file = File.createTempFile("res", ".dat");
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			uploadFile(config, options, config.get("dir") + "/" + name, file.getPath());
			file.delete();
		} catch (Exception e) {
			throw new TaskException("Error extracting " + resource, e);
		}
	}

	/**
	 * For example, "s3://bkt/a/b/" gives {"bkt", "a/b/"}.
	 */
	public static String[] splitBucketPath(String path) {
		int index = path.indexOf("/", 5);
		return new String[] { path.substring(5, index), path.substring(index + 1) };
	}

	/**
	 * For example, table "p:s.t" with partition "2024" gives "P_S_T_2024".
	 */
	public static String getManifestName(String tableName, String suffix) {
		return StringUtil.sanitizeQualifiedName(tableName) + (suffix == null ? "" : "_" + StringUtil.toFileSafeName(suffix));
	}

	public static void uploadFile(Map config, Map options, String key, String fileName) {
		AwsClients.getS3Client().putObject((String) config.get("bucket"), key, new File(fileName));
	}
}
