package pelteno;

import java.io.File;
import java.util.Map;

import com.amazonaws.services.s3.AmazonS3;

/**
 * Writes the spool data of a load to S3 as the part file of a new data folder of its table.
 */
public class PartitionWriter {

	/**
	 * Uploads the context's data file in dir as part-r-00000 of a new folder
	 * s3://bucket/tdir/&lt;clean name&gt;/&lt;time&gt;/ (see EmrLoader.buildTargetPath).
	 *
	 * @return the folder
	 */
	public static String write(AmazonS3 s3, Map targetConfig, Map options, String dir, LoadContext context) {
		String target = EmrLoader.buildTargetPath(context.getCleanName(), null);
		s3.putObject((String) targetConfig.get("bucket"), FileUtils.splitBucketPath(target)[1] + "part-r-00000",
				new File(dir, context.getFileName()));
		return target;
	}
}
