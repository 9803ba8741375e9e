/*
 * Loads a table's spool file into S3 and has an EMR step merge it with the table's previous data,
 * then publishes a manifest and a structure file for the result. load reads the stored structure
 * or builds one from column metadata, finds the previous data folder through the last manifest,
 * and writes the new folder with PartitionWriter. It then runs a step whose arguments carry Hive
 * and Parquet schemas built from the columns. Only after the step completes does writeManifests
 * list the new part files, upload the two files and delete the previous data. loadStructure must
 * run before getOutputFormat, since the output format is read from the tableInfo map it fills.
 */
package pelteno;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.elasticmapreduce.AmazonElasticMapReduce;
import com.amazonaws.services.elasticmapreduce.model.ActionOnFailure;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsRequest;
import com.amazonaws.services.elasticmapreduce.model.AddJobFlowStepsResult;
import com.amazonaws.services.elasticmapreduce.model.ClusterSummary;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeClusterResult;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepRequest;
import com.amazonaws.services.elasticmapreduce.model.DescribeStepResult;
import com.amazonaws.services.elasticmapreduce.model.HadoopJarStepConfig;
import com.amazonaws.services.elasticmapreduce.model.StepConfig;
import com.amazonaws.services.elasticmapreduce.model.Tag;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.DeleteObjectRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Each instance keeps the config and options maps it was built with; runStep takes the bucket, dir
 * and cluster (emrid) from that config, while target paths and manifests use loadTargetConfig.
 */
public class EmrLoader extends DestStage {
  /**
   * Passed to FileUtils.extractResource by the first constructor call, and used by runStep as the
   * jar's object name under bucket/dir.
   */
  static String jarFileName = "Run190ee296fd45b001.dat";
  static String configResource = "/META-INF/resources/WEB-INF/config.dat";
  /**
   * Static, so it is shared by all instances; it is set after the first construction even when
   * debug mode skips the extraction.
   */
  static boolean initialized = false;
  static AmazonElasticMapReduce emrClient = null;
  /**
   * Parsed from the table's .struct object or built by buildFallbackMap; null until loadStructure
   * runs, and getOutputFormat returns null while it is.
   */
  HashMap tableInfo = null;
  Map config;
  Map options;
  /**
   * Starts true; loadStructure sets it false only when the .struct object does not exist
   * (NoSuchKey).
   */
  boolean manifestFound = true;
  /**
   * Tag key that resolveClusterId uses when the cluster argument holds no "=".
   */
  static final String defaultTagKey = "BryteflowIngest";
  /**
   * Number of tag lookups resolveClusterId makes, with a one-minute sleep after each miss.
   */
  static final int maxRetries = 10;
  static final long retryDelayMillis = 60L;

  /**
   * Stores both maps; only the first construction in the class runs the resource extraction.
   */
  public EmrLoader(Map config, Map options) {
    this.config = config;
    this.options = options;
    if (!initialized) {
      if (!Logger.isDebug())
        FileUtils.extractResource(this.config, this.options, configResource, jarFileName);
      initialized = true;
    }
  }

  /**
   * Uploads the spool file as a new data folder of the table, runs the EMR step that merges the
   * previous data into it, and writes the table's manifests; the previous data is then removed
   * (unless keep_source).
   */
  @Override
  public void load(TableInfo table, String alias, String partition, String where, String sliceColumn,
      String[] sliceBounds, int sliceIndex, String fileName, String filter, ColumnType columnType) {
    try {
      // The context is built from the registry config, the table name, the partition and the owner
      // resolved for that table.
      LoadContext context = new LoadContext(Settings.getConfig(), table.getName(), partition, resolveOwner(table.getName()));
      context.setTableInfo(table);
      // Keeps only the base name, so "/spool/x/orders.gz" becomes "orders.gz"; countRecords later
      // looks that name up in the spool dir.
      context.setFileName(fileName.substring(fileName.lastIndexOf("/") + 1));
      // Must come before getOutputFormat below, which reads the format from the tableInfo map this
      // fills.
      loadStructure(context);
      // Null when there is no earlier manifest; the step then receives "-" in its place.
      String previous = readPreviousDataPath(table.getName(), partition);
      AmazonS3 s3 = AwsClients.getS3Client();
      String target = PartitionWriter.write(s3, loadTargetConfig(), this.options, StringUtil.getSpoolDir(), context);
      // Step arguments in order: new folder, previous folder or "-", output format, Hive struct,
      // Parquet schema.
      String error = runStep("Load " + context.getCleanName(), null, Arrays.asList(target, previous == null ? "-" : previous,
          getOutputFormat(), buildHiveStructure(getRegistry(), table, context), buildParquetSchema(getRegistry(), table, context)));
      // On a failed step the new folder's objects are removed before the error is thrown, and no
      // manifest is written, so the old manifest stays valid.
      if (error != null) {
        clearOutput(target);
        throw new TaskException(error);
      }
      // Manifests are written only after a successful step; this call also removes the previous
      // data.
      writeManifests(s3, loadTargetConfig(), this.options, target, table, context, previous, getOutputFormat());
      // The record count comes from the local spool file, not from the merged output in S3.
      count = countRecords(new File(StringUtil.getSpoolDir(), context.getFileName()));
      context.cleanup();
    } catch (Throwable t) {
      // Checked exceptions are rethrown unchanged through sneakyThrow.
      throw sneakyThrow(t);
    }
  }

  /**
   * Counts the records of a spool file, plain or compressed as FileRecordWriter writes it
   */
  static long countRecords(File file) throws IOException {
    // Buffering is required because CompressorStreamFactory's format detection needs a stream that
    // supports mark and reset.
    InputStream in = new BufferedInputStream(new FileInputStream(file));
    // Detection reads the stream's signature and resets it; an unknown signature raises
    // CompressorException and the buffered stream is kept.
    try {
      in = new CompressorStreamFactory().createCompressorInputStream(in);
    } catch (CompressorException plain) {
      // An uncompressed file is read as it is
    }
    // Closing the reader also closes the compressor and file streams beneath it.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      // One line is one record, so an empty file counts 0.
      return reader.lines().count();
    }
  }

  /**
   * Left empty, so no row count is produced here.
   */
  @Override
  public void countRows(TableInfo table, String alias, String where, String sliceColumn,
      String[] sliceBounds, int sliceIndex, String filter, ColumnType columnType) {
    // The rows in S3 are not counted
  }

  /**
   * Submits one step and polls it until it leaves PENDING and RUNNING; returns null when it ends
   * COMPLETED, else an error message. A non-throttling service error on submission is returned as
   * its message rather than thrown.
   */
  public String runStep(String stepName, String mainClass, List<String> args)
  {
    try {
      AmazonElasticMapReduce emr = AwsClients.getEmrClient();

      String bucket = (String)this.config.get("bucket");
      String dir = (String)this.config.get("dir");
      String clusterId = (String)this.config.get("emrid");

      HadoopJarStepConfig step = new HadoopJarStepConfig().withJar("s3://" + bucket + "/" + dir + "/" + jarFileName)
        .withMainClass(mainClass).withArgs(encodeArgs(args));
      StepConfig stepConf = new StepConfig(stepName, step);
      // With CONTINUE the cluster keeps running after a failed step; the failure is seen only
      // through the polled state.
      stepConf.setActionOnFailure(ActionOnFailure.CONTINUE);

      // Starting value for the throttling backoff; it is grown before the first sleep.
      long backoffMilliS = 30000L;
      // Resolved once before submission; this can block for up to ten minutes while a tagged
      // cluster is sought.
      String jobFlowId = resolveClusterId(emr, clusterId);
      AddJobFlowStepsResult result;
      while (true)
      {
        try
        {
          result = emr.addJobFlowSteps(new AddJobFlowStepsRequest().withJobFlowId(jobFlowId)
            .withSteps(new StepConfig[] { stepConf }));
          break;
        }
        catch (AmazonServiceException ex) {
          // Only throttling is retried, and the delay grows by half each time: 30000, 45000, 67500
          // ms and so on. Any other service error ends the step with its message.
          if (ex.getMessage().contains("ThrottlingException")) {
            backoffMilliS = backoffMilliS * 3L / 2L;
            Logger.log(3, "Info(EFL248): Backoff due to throttle error");
          }
          else {
            return ex.getMessage();
          }
          // Because the delay grows before sleeping, the first wait is 45000 ms, then 67500 ms,
          // and the loop has no retry limit.
          Thread.sleep(backoffMilliS);
        }
      }

      // One step is submitted, so the list holds one id.
      List stepIds = result.getStepIds();
      Logger.logEvent("LDR", "EFL333", "step-id=" + stepIds.get(0));
      long startMillis = System.currentTimeMillis();

      boolean success = false;

      // Polls every 30 seconds until no step is pending or running.
      while (true) {
        boolean running = false;

        for (String stepId : result.getStepIds()) {
          DescribeStepRequest rq = new DescribeStepRequest();
          rq.setClusterId(jobFlowId);
          rq.setStepId(stepId);
          DescribeStepResult dsr = emr.describeStep(rq);
          String status = dsr.getStep().getStatus().getState();

          Logger.log(3, "Info(EFL405): Status for step " + stepId + " is " + status);

          // PENDING and RUNNING keep the loop going; every other state ends it.
          if ((status.equals("PENDING")) || (status.equals("RUNNING"))) {
            running = true;
          }
          else {
            // Any ending state other than COMPLETED, such as FAILED or CANCELLED, counts as
            // failure; with several steps the last finished one would decide.
            success = status.equals("COMPLETED");
          }
        }

        if (!running) {
          Logger.log(3, "Info(EFL338): Step " + stepIds + " completed " + (
            success ? "success" : "failed") + " in "
            + (System.currentTimeMillis() - startMillis + 500L) / 1000L + " seconds");
          return success ? null : new StringBuilder().append("EMR process failed. Check log for step ").append(stepIds).toString();
        }
        try
        {
          Thread.sleep(30000L);
        }
        catch (InterruptedException e) {
          // Restores the interrupt flag before rethrowing; the outer catch passes the
          // InterruptedException on unchanged.
          Thread.currentThread().interrupt();
          throw e;
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Deletes the objects whose keys start with the folder's key prefix, in the bucket from this
   * instance's config; a null path does nothing.
   */
  public void clearOutput(String dstPath) {
    if (dstPath == null) return;
    AmazonS3 s3Client = AwsClients.getS3Client();
    String bucket = (String)this.config.get("bucket");
    ObjectListing ol = s3Client.listObjects(bucket, FileUtils.splitBucketPath(dstPath)[1]);
    for (S3ObjectSummary os : ol.getObjectSummaries())
      s3Client.deleteObject(new DeleteObjectRequest(bucket, os.getKey()));
  }

  /**
   * Accepts three forms: an id beginning "j-" is returned as is; "key=value" searches that tag;
   * any other text is the value of the default tag key.
   */
  public static String resolveClusterId(AmazonElasticMapReduce emr, String arg)
  {
    if (arg.startsWith("j-")) {
      return arg;
    }
    String tagName = defaultTagKey;
    String tagValue = arg;
    // Only the first "=" splits, so "env=a=b" searches tag "env" for value "a=b".
    int ix = arg.indexOf("=");
    if (ix != -1) {
      tagName = arg.substring(0, ix);
      tagValue = arg.substring(ix + 1);
    }
    // Up to 10 lookups, each miss followed by a 60-second sleep, including the last; an interrupt
    // during a sleep is swallowed and the lookups go on.
    for (int i = 1; i <= maxRetries; i++) {
      String clusterId = findClusterByTag(emr, tagName, tagValue);
      if (clusterId != null) return clusterId;
      try
      {
        Thread.sleep(60000L);
      }
      catch (InterruptedException ignored)
      {
      }
    }
    // The reported 600 seconds is the 10 lookups times the 60-second sleep.
    throw new RuntimeException(new StringBuilder().append("Could not find the cluster with Tag ").append(tagName)
      .append(" set to ").append(tagValue).append(" after ").append(600).append(" seconds")
      .toString());
  }

  /**
   * Returns the id of the first listed cluster that carries the tag with exactly that value, or
   * null when none does.
   */
  public static String findClusterByTag(AmazonElasticMapReduce emr, String tagKey, String tagValue)
  {
    for (ClusterSummary cs : emr.listClusters().getClusters())
    {
      // Clusters whose state begins with TERMINATED, and clusters still STARTING, are skipped
      // without a describe call.
      if (!cs.getStatus().getState().startsWith("TERMINATED")) {
        if (cs.getStatus()
          .getState().equals("STARTING")) {
          continue;
        }

        DescribeClusterRequest request = new DescribeClusterRequest();
        request.setClusterId(cs.getId());
        // Tags are not part of the cluster summary, so each remaining cluster needs its own
        // describe call.
        DescribeClusterResult result = emr.describeCluster(request);

        for (Tag t : result.getCluster().getTags())
        {
          if (t.getKey().equals(tagKey)) {
            if (t.getValue().equals(tagValue))
            {
              return cs.getId();
            }
          }
        }
      }
    }

    return null;
  }

  // Joins the arguments with spaces, gzips them and returns the result as Base64.
  private static String encodeArgs(List<String> args)
  {
    try {
      // Each argument is followed by a space, so ["a","b"] becomes "a b " with a trailing space.
      StringBuffer sb = new StringBuffer();
      for (String arg : args) {
        sb.append(arg);
        sb.append(' ');
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      GZIPOutputStream os = new GZIPOutputStream(baos);
      // getBytes uses the platform's default charset.
      os.write(sb.toString().getBytes());
      // Closing writes the gzip trailer; reading the buffer before this would give an incomplete
      // stream.
      os.close();

      // Base64 keeps the whole list as one step argument with no spaces or quoting issues.
      return new String(DatatypeConverter.printBase64Binary(baos.toByteArray()));
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public static String columnCategory(ColumnInfo col)
  {
    String type = normalizeType(col);
    if ((type.startsWith("INTEGER")) || (type.startsWith("LONG"))) {
      return "I";
    }
    if (type.startsWith("TIMESTAMP")) return "D";
    if (type.startsWith("DATE")) return "D";
    if (type.startsWith("FLOAT")) {
      return new StringBuilder().append("F").append(col.precision).append(".").append(col.colScale)
        .toString();
    }
    return "V";
  }

  /**
   * Matching is by name prefix and the first matching rule wins, so "DATETIME" falls under DATE
   * and any name starting "INT" becomes INTEGER.
   */
  public static String normalizeType(ColumnInfo colInfoIn)
  {
    String typeName = colInfoIn.typeName.toUpperCase();
    // A dataType of 1 forces VARCHAR whatever the type name says.
    if (colInfoIn.dataType == 1) {
      return "VARCHAR";
    }
    if ((typeName.startsWith("DECIMAL")) || (typeName.startsWith("NUMBER")) || (typeName.startsWith("NUMERIC")))
    {
      // Whole-number decimals split on precision: NUMBER(9,0) gives INTEGER, NUMBER(10,0) gives
      // LONG; any nonzero scale gives FLOAT.
      if (colInfoIn.colScale == 0) {
        if (colInfoIn.precision > 9)
          return "LONG";
        return "INTEGER";
      }
      return "FLOAT";
    }
    if (typeName.startsWith("BIGINT"))
      return "LONG";
    if ((typeName.startsWith("INT")) || (typeName.startsWith("BIT")) || (typeName.startsWith("YEAR"))
      || (typeName.startsWith("MEDIUMINT")) || (typeName.startsWith("SMALLINT"))
      || (typeName.startsWith("TINYINT")) || (typeName.startsWith("YEAR")))
      return "INTEGER";
    if ((typeName.startsWith("REAL")) || (typeName.startsWith("DOUBLE")) || (typeName.startsWith("FLOAT"))
      || (typeName.startsWith("MONEY")) || (typeName.startsWith("SMALLMONEY")))
      return "FLOAT";
    // TIMESTAMP and SMALLDATETIME are tested with TIME in one check, so all three map to
    // TIMESTAMP.
    if ((typeName.startsWith("TIMESTAMP")) || (typeName.startsWith("SMALLDATETIME")) || (typeName.startsWith("TIME")))
    {
      return "TIMESTAMP";
    }
    if (typeName.startsWith("DATE")) {
      return "DATE";
    }
    if ((typeName.startsWith("NVARCHAR")) || (typeName.startsWith("NCHAR")) || (typeName.startsWith("CHAR"))
      || (typeName.startsWith("VARCHAR")) || (typeName.startsWith("VARBINARY")) || (typeName.startsWith("BINARY"))
      || (typeName.startsWith("TINYTEXT")) || (typeName.startsWith("MEDIUMTEXT")) || (typeName.startsWith("LONGTEXT"))
      || (typeName.startsWith("TEXT")) || (typeName.startsWith("NTEXT")) || (typeName.startsWith("IMAGE")))
    {
      return "VARCHAR";
    }
    // Unknown names still load, as VARCHAR, with a warning in the log.
    Logger.log(0, new StringBuilder().append("Warning(EMH466): Unknown type ").append(typeName).append(" converted to VARCHAR").toString());
    return "VARCHAR";
  }

  public static String buildTargetPath(String tableName, String suffix)
  {
    Map config = loadTargetConfig();
    String bucket = (String)config.get("bucket");
    String dir = (String)config.get("tdir");

    String baseName = StringUtil.sanitizeQualifiedName(tableName) + (suffix == null ? "" : suffix);
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
    String key = dir + "/" + baseName + "/" + sdf.format(new Date()) + "/";
    return "s3://" + bucket + "/" + key;
  }

  public static String readPreviousDataPath(String tableName, String suffix) {
    Map config = loadTargetConfig();
    String bucket = (String)config.get("bucket");
    String dir = (String)config.get("tdir");

    String path = null;

    String key = dir + "/manifest/" + FileUtils.getManifestName(tableName, suffix) + ".manifest";
    AmazonS3 s3 = AwsClients.getS3Client();
    StringBuffer sb = new StringBuffer();
    try {
      S3Object o = s3.getObject(new GetObjectRequest(bucket, key));
      // Lines are joined with no separator; only the URL text is searched afterwards.
      BufferedReader reader = new BufferedReader(new InputStreamReader(o.getObjectContent()));

      String line;
      while ((line = reader.readLine()) != null)
      {
        sb.append(line);
      }
      reader.close();
      int i = sb.indexOf("s3://");
      path = sb.substring(i, sb.indexOf("\"", i));
      return path.substring(0, path.lastIndexOf("/") + 1);
    }
    catch (Exception e) {
      Logger.log(3, "Info(EMH209): No previous data file found");
      if (sb.length() > 0) Logger.log(0, new StringBuilder().append("File contents are:\n").append(sb).toString());
    }
    return path;
  }

  /**
   * Only a missing .struct object (NoSuchKey) is tolerated: manifestFound becomes false and the
   * structure is built from column metadata; other S3 errors propagate.
   */
  public void loadStructure(LoadContext context) {
    try {
      this.tableInfo = readStructure(context);
    }
    catch (AmazonS3Exception e) {
      if (!e.getErrorCode().equals("NoSuchKey")) {
        throw e;
      }
      this.manifestFound = false;
      try
      {
        // If the fallback build fails too, an empty map is stored, so getOutputFormat then returns
        // null.
        this.tableInfo = buildFallbackMap(context);
      } catch (Exception ex) {
        this.tableInfo = new HashMap();
      }
    }
  }

  public static ConfigGroup getRegistry() {
    return Settings.getConfig();
  }

  /**
   * Reads <tdir>/manifest/<clean name>.struct from the target bucket, trims and joins its lines,
   * and parses the text as a JSON map.
   */
  public static HashMap readStructure(LoadContext context)
  {
    try {
      Map config = loadTargetConfig();
      String bucket = (String)config.get("bucket");
      String dir = (String)config.get("tdir");

      String key = dir + "/manifest/" + context.getCleanName() + ".struct";
      AmazonS3 s3 = AwsClients.getS3Client();
      S3Object o = s3.getObject(new GetObjectRequest(bucket, key));
      S3ObjectInputStream inStream = o.getObjectContent();

      BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
      StringBuffer sb = new StringBuffer();
      String line;
      while ((line = reader.readLine()) != null)
      {
        sb.append(line.trim());
      }
      reader.close();
      return JsonUtil.parseMap(sb.toString());
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  public boolean isManifestFound()
  {
    return this.manifestFound;
  }

  /**
   * Builds the same keys a written .struct holds, except manifest and srcTable; the output format
   * defaults to "csv.bzip2" when none is configured.
   */
  public static HashMap buildFallbackMap(LoadContext context)
  {
    String outputFormat = getRegistry().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, ConfigGroup.OUTPUT_FORMAT_KEY, "csv.bzip2");

    String cleanName = context.getCleanName();
    HashMap tableInfo = new HashMap();
    tableInfo.put("dstFile", context.getDisplayName());
    tableInfo.put("dstCleanFile", cleanName);
    tableInfo.put("outputFormat", outputFormat);

    String partitionName = context.getPartitionName();
    if (partitionName != null) {
      tableInfo.put("partitionName", partitionName);
    }
    List structure = buildStructureMaps(context.getTableInfo(), context);
    tableInfo.put("structure", structure);
    return tableInfo;
  }

  /**
   * Returns null for a null map; only name and type are read back, so the other ColumnInfo fields
   * stay at their defaults.
   */
  public static List parseStructure(HashMap tableInfo)
  {
    if (tableInfo == null)
      return null;
    List outList = new ArrayList();
    for (Iterator iterator = JsonUtil.getList(tableInfo, "structure").iterator(); iterator.hasNext(); ) {
      Object o = iterator.next();
      Map colMap = JsonUtil.toMap(o);
      ColumnInfo colInfo = new ColumnInfo();
      colInfo.name = ((String)colMap.get("name"));
      colInfo.typeName = ((String)colMap.get("type"));
      outList.add(colInfo);
    }

    return outList;
  }

  public String getOutputFormat()
  {
    if (this.tableInfo == null)
      return null;
    return (String)this.tableInfo.get("outputFormat");
  }

  /**
   * Writes the .manifest and .struct files locally in the spool dir, uploads both under
   * <tdir>/manifest/, deletes the local copies, then removes the previous data unless keep_source
   * is set.
   */
  public void writeManifests(AmazonS3 s3, Map targetConfig, Map options, String targetFile, TableInfo table, LoadContext context, String s3source, String outputFormat)
  {
    PrintWriter writer = null;
    PrintWriter structOut = null;
    try {
      String prefix = FileUtils.splitBucketPath(targetFile)[1];
      String manName = context.getCleanName();
      String bucket = (String)targetConfig.get("bucket");
      String dir = (String)targetConfig.get("tdir");
      String key = dir + "/manifest/" + manName + ".manifest";
      String structKey = dir + "/manifest/" + manName + ".struct";
      String localManFile = StringUtil.getSpoolDir() + "/" + manName + ".manifest";
      String localStructFile = StringUtil.getSpoolDir() + "/" + manName + ".struct";

      List files = s3.listObjects(bucket, prefix).getObjectSummaries();
      // An empty output folder is an error, raised before any local file is created.
      if (files.size() == 0) throw new RuntimeException(new StringBuilder().append("Error (EFL616): No files found in s3://").append(bucket).append("/").append(prefix).toString());

      writer = new PrintWriter(localManFile);
      structOut = new PrintWriter(localStructFile);

      writer.println("{\n\t\"entries\": [");

      Iterator iter = files.iterator();
      String separator = "";
      while (iter.hasNext()) {
        S3ObjectSummary s3os = (S3ObjectSummary)iter.next();
        // Only keys containing "/part-r-" go into the manifest; if none match, the entries array
        // is written empty.
        if (s3os.getKey().indexOf("/part-r-") == -1)
        {
          continue;
        }
        // The separator is empty for the first entry and ",\n" after it, so no comma follows the
        // last entry.
        writer.print(separator + "\t\t{\"url\":\"s3://" + s3os.getBucketName() + "/" + s3os.getKey() + "\"" + ", \"mandatory\":true}");
        separator = ",\n";
      }
      writer.println();

      writer.println("\t]");
      writer.println("}");
      writer.close();

      structOut.println("{\n");
      structOut.println("\t\"manifest\":\"s3://" + bucket + "/" + key + "\",");
      structOut.println("\t\"srcTable\":\"" + context.getSourceTable() + "\",");
      structOut.println("\t\"dstFile\":\"" + context.getDisplayName() + "\",");
      structOut.println("\t\"dstCleanFile\":\"" + manName + "\",");
      // A format without a dot is taken as a CSV compression, so "gzip" is written as "csv.gzip".
      if (outputFormat.indexOf(".") == -1) {
        outputFormat = "csv." + outputFormat;
      }
      structOut.println("\t\"outputFormat\":\"" + outputFormat + "\",");

      String partitionName = context.getPartitionName();
      // The partitionName key precedes "structure" in the file; the partition data is already in
      // targetFile.
      if (partitionName != null) {
        structOut.println("\t\"partitionName\":\"" + partitionName + "\",");
      }

      structOut.print("\t\"structure\":" + buildJsonStructure(table, context));

      structOut.println("}");
      structOut.close();
      Logger.logEvent("LDR", "EFL362", "Local man file is " + localManFile);
      Logger.logEvent("LDR", "EFL362", "Local struct file is " + localStructFile);
      FileUtils.uploadFile(targetConfig, options, key, localManFile);
      FileUtils.uploadFile(targetConfig, options, structKey, localStructFile);
      new File(localManFile).delete();
      new File(localStructFile).delete();

      boolean keepSource = ConfigGroup.getBoolean(ConfigGroup.KEEP_SOURCE, false);

      // Deletion runs only after the new manifest is uploaded, so the published manifest never
      // points at removed data.
      if ((s3source != null) && (!keepSource)) {
        iter = s3.listObjects(bucket, s3source.substring(s3source.indexOf("/", 5) + 1))
          .getObjectSummaries().iterator();
        while (iter.hasNext()) {
          S3ObjectSummary s3os = (S3ObjectSummary)iter.next();
          s3.deleteObject(new DeleteObjectRequest(bucket, s3os.getKey()));
          Logger.logEvent("LDR", "EFL362", "Deleted " + s3os.getKey());
        }
      }
    } catch (Throwable t) {
      throw sneakyThrow(t);
    } finally {
      // The local files are closed when writing them fails too
      if (writer != null) writer.close();
      if (structOut != null) structOut.close();
    }
  }

  /**
   * Returns the JSON array text with CRLF line breaks: one object per column with its normalized
   * type, then five extra columns for history tables or two hash columns when the context has hash
   * columns.
   */
  public String buildJsonStructure(TableInfo table, LoadContext context)
  {
    StringBuffer buf = new StringBuffer();

    buf.append("[");
    List colInfoList = table.columns;
    for (int i = 0; i < colInfoList.size(); i++) {
      ColumnInfo colInfo = (ColumnInfo)colInfoList.get(i);
      buf.append((i > 0 ? ",\r\n" : "\r\n") + "\t\t{\r\n" + "\t\t\t\"name\" : \"" + colInfo.name + "\",\r\n" + "\t\t\t\"type\" : \"" + normalizeType(colInfo) + "\"\r\n" + "\t\t}");
    }

    ConfigGroup config = getRegistry();
    if (context.isHistory()) {
      // The history start column is named by src_date when set, otherwise by hist_start; both
      // names are lowercased.
      String srcAlias = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "src_date", "").toLowerCase();
      String histStart = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_start", "").toLowerCase();

      String histEnd = config
        .getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end").toLowerCase();
      buf.append(",\r\n\t\t{\r\n\t\t\t\"name\" : \"pkey_hash\",\r\n\t\t\t\"type\" : \"VARCHAR\"\r\n\t\t}");
      buf.append(",\r\n\t\t{\r\n\t\t\t\"name\" : \"rec_hash\",\r\n\t\t\t\"type\" : \"VARCHAR\"\r\n\t\t}");
      buf.append(",\r\n\t\t{\r\n\t\t\t\"name\" : \"curr_flag\",\r\n\t\t\t\"type\" : \"VARCHAR\"\r\n\t\t}");
      buf.append(",\r\n\t\t{\r\n\t\t\t\"name\" : \"" + (srcAlias.length() == 0 ? histStart : srcAlias) + "\",\r\n" + "\t\t\t\"type\" : \"TIMESTAMP\"\r\n" + "\t\t" + "}");

      buf.append(",\r\n\t\t{\r\n\t\t\t\"name\" : \"" + histEnd + "\",\r\n" + "\t\t\t\"type\" : \"TIMESTAMP\"\r\n" + "\t\t" + "}");
    } else if (context.hasHashColumns()) {
      buf.append(",\r\n\t\t{\r\n\t\t\t\"name\" : \"pkey_hash\",\r\n\t\t\t\"type\" : \"VARCHAR\"\r\n\t\t}");
      buf.append(",\r\n\t\t{\r\n\t\t\t\"name\" : \"rec_hash\",\r\n\t\t\t\"type\" : \"VARCHAR\"\r\n\t\t}");
    }

    buf.append("\r\n\t]\r\n");
    return buf.toString();
  }

  /**
   * Gives the same column list as buildJsonStructure, in the same order, as maps for
   * buildFallbackMap.
   */
  public static List buildStructureMaps(TableInfo table, LoadContext context)
  {
    ConfigGroup config = getRegistry();
    List outList = new ArrayList();
    List colInfoList = table.columns;
    for (int i = 0; i < colInfoList.size(); i++) {
      ColumnInfo colInfo = (ColumnInfo)colInfoList.get(i);
      HashMap colMap = new HashMap();
      colMap.put("name", colInfo.name);
      colMap.put("type", normalizeType(colInfo));
      outList.add(colMap);
    }

    if (context.isHistory()) {
      String srcAlias = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "src_date", "").toLowerCase();
      String histStart = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_start", "").toLowerCase();
      String histEnd = config
        .getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end").toLowerCase();
      HashMap colInfo = new HashMap();
      colInfo.put("name", "pkey_hash");
      colInfo.put("type", "VARCHAR");
      outList.add(colInfo);
      colInfo = new HashMap();
      colInfo.put("name", "rec_hash");
      colInfo.put("type", "VARCHAR");
      outList.add(colInfo);
      colInfo = new HashMap();
      colInfo.put("name", "curr_flag");
      colInfo.put("type", "VARCHAR");
      outList.add(colInfo);
      colInfo = new HashMap();
      colInfo.put("name", srcAlias.length() == 0 ? histStart : srcAlias);
      colInfo.put("type", "TIMESTAMP");
      outList.add(colInfo);
      colInfo = new HashMap();
      colInfo.put("name", histEnd);
      colInfo.put("type", "TIMESTAMP");
      outList.add(colInfo);
    } else if (context.hasHashColumns()) {
      HashMap colInfo = new HashMap();
      colInfo.put("name", "pkey_hash");
      colInfo.put("type", "VARCHAR");
      outList.add(colInfo);
      colInfo = new HashMap();
      colInfo.put("name", "rec_hash");
      colInfo.put("type", "VARCHAR");
      outList.add(colInfo);
    }

    return outList;
  }

  /**
   * Columns id INT and name VARCHAR with hash columns give
   * "struct<id:int,name:string,pkey_hash:string,rec_hash:string>".
   */
  public static String buildHiveStructure(ConfigGroup config, TableInfo table, LoadContext context)
  {
    StringBuffer buf = new StringBuffer();

    buf.append("struct<");
    List colInfoList = table.columns;
    for (int i = 0; i < colInfoList.size(); i++) {
      ColumnInfo colInfo = (ColumnInfo)colInfoList.get(i);
      buf.append((i > 0 ? "," : "") + colInfo.name + ":" + toHiveType(colInfo));
    }

    if (context.isHistory()) {
      String srcAlias = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "src_date", "").toLowerCase();
      String histStart = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_start", "").toLowerCase();
      String histEnd = config
        .getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end").toLowerCase();
      buf.append(",pkey_hash:string");
      buf.append(",rec_hash:string");
      buf.append(",curr_flag:string");
      buf.append("," + (srcAlias.length() == 0 ? histStart : srcAlias) + ":timestamp");

      buf.append("," + histEnd + ":timestamp");
    } else if (context.hasHashColumns()) {
      buf.append(",pkey_hash:string");
      buf.append(",rec_hash:string");
    }
    buf.append(">");
    return buf.toString();
  }

  /**
   * Builds colon-separated field specs, each ending in ";"; id INT and name VARCHAR in table
   * orders give "message:orders{optional:int32:id:;optional:binary:name:(UTF8);}".
   */
  public static String buildParquetSchema(ConfigGroup config, TableInfo table, LoadContext context)
  {
    StringBuffer buf = new StringBuffer();

    buf.append("message:" + context.getTable() + "{");
    List colInfoList = table.columns;
    for (int i = 0; i < colInfoList.size(); i++) {
      ColumnInfo colInfo = (ColumnInfo)colInfoList.get(i);
      buf.append("optional:" + toParquetType(colInfo) + ":" + colInfo.name + ":" + toParquetAnnotation(colInfo) + ";");
    }

    if (context.isHistory()) {
      String srcAlias = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "src_date", "").toLowerCase();
      String histStart = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_start", "").toLowerCase();
      String histEnd = config
        .getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end").toLowerCase();
      // The added columns are required, while source columns are all optional.
      buf.append("required:binary:pkey_hash;");
      buf.append("required:binary:rec_hash;");
      buf.append("required:binary:curr_flag;");
      buf.append("required:int64:" + (srcAlias.length() == 0 ? histStart : srcAlias) + ":(TIMESTAMP_MILLIS);");

      buf.append("required:int64:" + histEnd + ":(TIMESTAMP_MILLIS);");
    } else if (context.hasHashColumns()) {
      buf.append("required:binary:pkey_hash;");
      buf.append("required:binary:rec_hash;");
    }
    buf.append("}");
    return buf.toString();
  }

  /**
   * Takes the primary output section and falls back to the server group section when it is absent.
   */
  public static Map loadConfig()
  {
    Map result = Settings.getConfig().getSection(ConfigGroup.OUTPUT_SECTION, ConfigGroup.PRIMARY_CONFIG_KEY);
    if (result == null) {
      result = Settings.getConfig().getSection(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP);
    }
    return result;
  }

  /**
   * Source of the bucket and tdir used for target folders, manifests and structure files.
   */
  public static Map loadTargetConfig()
  {
    return Settings.getConfig().getSection(ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP);
  }

  /**
   * Unlike normalizeType, whole-number decimals with precision over 19 become float: NUMBER(20,0)
   * gives float, NUMBER(15,0) bigint, NUMBER(5,0) int.
   */
  public static String toHiveType(ColumnInfo colInfoIn)
  {
    String typeName = colInfoIn.typeName.toUpperCase();
    if (colInfoIn.dataType == 1) {
      return "string";
    }
    if ((typeName.startsWith("DECIMAL")) || (typeName.startsWith("NUMBER")) || (typeName.startsWith("NUMERIC")))
    {
      if (colInfoIn.colScale == 0) {
        if ((colInfoIn.precision >= 10) && (colInfoIn.precision <= 19))
          return "bigint";
        if (colInfoIn.precision < 10)
          return "int";
        return "float";
      }
      return "float";
    }
    if (typeName.startsWith("BIGINT")) {
      return "bigint";
    }
    if ((typeName.startsWith("INT")) || (typeName.startsWith("BIT"))
      || (typeName.startsWith("MEDIUMINT")) || (typeName.startsWith("SMALLINT"))
      || (typeName.startsWith("TINYINT")) || (typeName.startsWith("YEAR")))
      return "int";
    if ((typeName.startsWith("REAL")) || (typeName.startsWith("DOUBLE")) || (typeName.startsWith("FLOAT"))
      || (typeName.startsWith("MONEY")) || (typeName.startsWith("SMALLMONEY")))
      return "float";
    if ((typeName.startsWith("TIMESTAMP")) || (typeName.startsWith("SMALLDATETIME")) || (typeName.startsWith("TIME")))
    {
      return "timestamp";
    }
    // DATE maps to timestamp, the same as the time types.
    if (typeName.startsWith("DATE")) {
      return "timestamp";
    }
    // BINARY is not in this list, so it takes the unknown-type path below and still becomes
    // string.
    if ((typeName.startsWith("NVARCHAR")) || (typeName.startsWith("NCHAR")) || (typeName.startsWith("CHAR"))
      || (typeName.startsWith("VARCHAR")) || (typeName.startsWith("VARBINARY")) || (typeName.startsWith("TINYTEXT"))
      || (typeName.startsWith("MEDIUMTEXT")) || (typeName.startsWith("LONGTEXT")) || (typeName.startsWith("TEXT"))
      || (typeName.startsWith("NTEXT")) || (typeName.startsWith("IMAGE")))
    {
      return "string";
    }
    Logger.log(0, new StringBuilder().append("Warning(EMH467): Unknown type ").append(typeName)
      .append(" converted to VARCHAR").toString());
    return "string";
  }

  /**
   * Follows toHiveType's branches: time and date types become int64, decimals with a scale or over
   * 19 digits become double, while REAL, DOUBLE, FLOAT and MONEY become float.
   */
  public static String toParquetType(ColumnInfo colInfoIn)
  {
    String typeName = colInfoIn.typeName.toUpperCase();
    if (colInfoIn.dataType == 1) {
      return "binary";
    }
    if ((typeName.startsWith("DECIMAL")) || (typeName.startsWith("NUMBER")) || (typeName.startsWith("NUMERIC")))
    {
      if (colInfoIn.colScale == 0) {
        if ((colInfoIn.precision >= 10) && (colInfoIn.precision <= 19))
          return "int64";
        if (colInfoIn.precision < 10)
          return "int32";
        return "double";
      }
      return "double";
    }
    if (typeName.startsWith("BIGINT")) {
      return "int64";
    }
    if ((typeName.startsWith("INT")) || (typeName.startsWith("BIT"))
      || (typeName.startsWith("MEDIUMINT")) || (typeName.startsWith("SMALLINT"))
      || (typeName.startsWith("TINYINT")) || (typeName.startsWith("YEAR")))
      return "int32";
    if ((typeName.startsWith("REAL")) || (typeName.startsWith("DOUBLE")) || (typeName.startsWith("FLOAT"))
      || (typeName.startsWith("MONEY")) || (typeName.startsWith("SMALLMONEY")))
      return "float";
    if ((typeName.startsWith("TIMESTAMP")) || (typeName.startsWith("SMALLDATETIME")) || (typeName.startsWith("TIME")))
    {
      return "int64";
    }
    if (typeName.startsWith("DATE")) {
      return "int64";
    }
    if ((typeName.startsWith("NVARCHAR")) || (typeName.startsWith("NCHAR")) || (typeName.startsWith("CHAR"))
      || (typeName.startsWith("VARCHAR")) || (typeName.startsWith("VARBINARY")) || (typeName.startsWith("TINYTEXT"))
      || (typeName.startsWith("MEDIUMTEXT")) || (typeName.startsWith("LONGTEXT")) || (typeName.startsWith("TEXT"))
      || (typeName.startsWith("NTEXT")) || (typeName.startsWith("IMAGE")))
    {
      return "binary";
    }
    Logger.log(0, new StringBuilder().append("Warning(EMH468): Unknown type ").append(typeName)
      .append(" converted to VARCHAR").toString());
    return "binary";
  }

  /**
   * Gives the logical-type annotation that buildParquetSchema appends to each field: (UTF8) for
   * text names and dataType 1, (TIMESTAMP_MILLIS) for time and date, and "" for numbers and any
   * other name.
   */
  public static String toParquetAnnotation(ColumnInfo colInfoIn)
  {
    String typeName = colInfoIn.typeName.toUpperCase();
    if (colInfoIn.dataType == 1) {
      return "(UTF8)";
    }
    if ((typeName.startsWith("TIMESTAMP")) || (typeName.startsWith("SMALLDATETIME")) || (typeName.startsWith("TIME")))
    {
      return "(TIMESTAMP_MILLIS)";
    }

    if (typeName.startsWith("DATE")) {
      return "(TIMESTAMP_MILLIS)";
    }
    if ((typeName.startsWith("NVARCHAR")) || (typeName.startsWith("NCHAR")) || (typeName.startsWith("CHAR"))
      || (typeName.startsWith("VARCHAR")) || (typeName.startsWith("VARBINARY")) || (typeName.startsWith("TINYTEXT"))
      || (typeName.startsWith("MEDIUMTEXT")) || (typeName.startsWith("LONGTEXT")) || (typeName.startsWith("TEXT"))
      || (typeName.startsWith("NTEXT"))) {
      return "(UTF8)";
    }

    return "";
  }

  // Rethrows any throwable, checked or not, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call, so callers need no throws clause; the
    // RuntimeException return type lets them write "throw sneakyThrow(t)" to end the method.
    throw (T) thrown;
  }
}
