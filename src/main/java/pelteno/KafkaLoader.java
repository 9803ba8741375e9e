/*
 * Publishes the rows of a delimited data file to a Kafka topic, one message per row, as a
 * destination stage that rejects partitions and skips row counting. load runs publishFile up to
 * three times, deletes the data file after a successful pass, and wraps a final failure in a
 * TaskException. publishFile reads the file line by line and turns each line into a column-value
 * map plus a metadata map (operation, arrival time, table name, transaction id). It renders that
 * through a per-table Velocity template when one exists, or as JSON otherwise, and sends it with a
 * producer built by createProducer from the shared config map. Delivery callbacks add to the
 * inherited count field.
 */
package pelteno;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.security.auth.SecurityProtocol;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class KafkaLoader extends DestStage {
	public static final long RETRY_DELAY_MS = 300000L;
	/**
	 * Keys looked up in the inherited config map: the broker list and client id feed
	 * createProducer, ktopic names the target topic, and ssl or kafka_msk set to Y in any case
	 * turn on the matching security settings.
	 */
	public static final String BROKER_KEY = "kbroker";
	public static final String CLIENT_KEY = "kclient";
	public static final String TOPIC_KEY = "ktopic";
	public static final String CONSUMER_KEY = "kconsumer";
	public static final String SSL_KEY = "ssl";
	public static final String TRUST_STORE_KEY = "truststore";
	public static final String TRUST_STORE_PASSWORD_KEY = "trustStorePassword";
	public static final String KEY_STORE_KEY = "keyStore";
	public static final String KEY_STORE_PASSWORD_KEY = "keyStorePassword";
	public static final String KEY_PASSWORD_KEY = "keyPassword";
	public static final String MSK_KEY = "kafka_msk"; 
	
	static String primaryKeyHash = "pkey_hash";
	
	static String recordHash = "rec_hash";
	
	static String currentFlag = "curr_flag";
	
	// Source date
	protected String sourceDate = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "src_date", "").toLowerCase();
	// Historical start date
	protected String histStart = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_start", "").toLowerCase();
	// Historical end date
	protected String histEnd;
	// Ending date
	protected String endDate;
	/**
	 * Id-range bounds read and lowercased by the constructor; endId instead defaults to 9999999999
	 * when end_id is unset and keeps its case.
	 */
	protected String histIdStart;
	protected String histIdEnd;
	protected String endId;

	Connection connection;
	
	String schemaName;
	
	/**
	 * Field initializers have already read src_date and hist_start when this body runs, which the
	 * fallback relies on; the remaining bounds are read here, all lowercased except end_date and
	 * end_id.
	 */
	public KafkaLoader() {
		// Without a historical start date, fall back to the source date
		if (histStart.length() == 0) {
			histStart = sourceDate;
		}
		histEnd = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_end", "").toLowerCase();
		endDate = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "end_date" );
	    histIdStart = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_id_start", "").toLowerCase();
	    histIdEnd = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "hist_id_end", "").toLowerCase();
		endId =  Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "end_id", "9999999999");
		
}

	public Connection getConnection() {
		return null;
	}

	/**
	 * load's finally block passes a non-null connection here and then clears the field; nothing is
	 * done with it.
	 */
	public void handleResult(Object obj) {
		// Do nothing
	}



	public String getTestName() {
		return "test";
	}

	public String getDefaultString() {
		return null;
	}

	
	public Object getDefaultObject() {
		return null;
	}
	
	@Override
	public void countRows(TableInfo tableInfo, String alias, String where, String sliceColumn, String[] sliceBounds, int sliceIndex, String filter, ColumnType columnType) {
       // Do nothing
    }
	    

	@Override
	public void load(TableInfo tableInfo, String alias, String partitionString,
			String where, String sliceColumn, String[] sliceBounds, int sliceIndex, String fileName,
			String filter, ColumnType columnType) {
		// Checked before the try so the partition error reaches the caller as is, instead of being
		// rewrapped as UNKNOWN_ERROR.
		if ( partitionString != null ) {
			throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Redshift");
		}
		try {
			// Reset once per load, not per attempt, and raised only from successful send
			// callbacks, so it sums acknowledged records across all attempts.
			count = 0;
			String sinkFileName = buildFileName(tableInfo.getName());
			LoadContext context = new LoadContext(Settings.getConfig(), tableInfo.getName(), partitionString, sinkFileName);
			context.setTableInfo(tableInfo);
			// Keeps only the part after the last slash; with no slash lastIndexOf gives -1 and +1
			// keeps the whole name, e.g. "out/T1.dat" becomes "T1.dat".
			context.setFileName(fileName.substring(fileName.lastIndexOf("/")+1));
				
		
			// Each failed attempt but the last waits RETRY_DELAY_MS (300000 ms = 300 s) before the
			// next; the third failure ends the load with its error after about 10 minutes.
			int cKafkaRetries = 3;
				
			for(int attemptCount = 1; attemptCount <= cKafkaRetries; attemptCount ++ )
			{
		
				try
				{
						      // Each attempt republishes the whole file from its first line with a
						      // new producer, so rows sent before a failure are sent again; the
						      // file is deleted only after a pass ends without an exception, and
						      // delete's false return is ignored.
						      publishFile(context.getTableInfo(), context.getDataFile() );
						      new File(context.getDataFile()).delete();
						      break;
					
				} catch (Exception e) {

					Logger.log(0, "Error(KLT165): Kafka error - " + e);
					if (attemptCount == cKafkaRetries)
						throw e;
					Logger.log(0, "Retry connection attempt " + attemptCount + " in " + (RETRY_DELAY_MS / 1000) + " seconds...");

					Logger.logException( e );

					try {

						// The loop moves to the next attempt whether the sleep completes or is
						// interrupted.
						Thread.sleep(RETRY_DELAY_MS);

					} catch (InterruptedException e1) {
					}

					continue;
				}
			}
			
		} catch (Exception e) {
        	// Any failure ends here, including the rethrown third Kafka error and a null fileName;
        	// its message is kept in lastError before being wrapped.
        	Logger.log( 0, "Error(RDT319): Error " + e);
			lastError = e.getMessage();
			throw new TaskException(ErrorCode.UNKNOWN_ERROR, lastError, e);
		} finally {
		      if ( connection != null ) {
		          try {
		        	  	handleResult( connection);
		        	  	connection = null;
		          } catch (Exception e) {
		        	  	Logger.log( 0, "Error(RDT090): Error " + e);
		          }
		      }
		}
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an empty array.
	 */
	public String getFirstField(String[] fields) {
		return fields[0];
	}
	

	@Override
	public void addPartition(TableInfo table, String srcCatalog, String partition, String stageSchema) {
		// Matches supportsPartitions returning false and load rejecting a partition string.
		throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Redshift");
	}

	public void dropPartition(TableInfo table, String srcCatalog, String partition, String stageSchema) {
		throw new TaskException(ErrorCode.PARTITIONS_NOT_SUPPORTED, "Partitions not supported in Redshift");		
	}

	protected String getDbName() {
		return "Kafka";
	}
	
	@Override
	public boolean supportsPartitions() {
		return false;
	}
	
	protected List  columnNames;
	protected List columnTypes;

	@SuppressWarnings("unchecked")
	public void publishFile(TableInfo tableInfo, String fileName) {
		// Created per call, so each retry in load gets a fresh producer; the finally block closes
		// it.
		Producer producer = createProducer(config);
	
		try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileName))) {
			
			long counter = 0;
			String line = null;
			String kafkaString = null;
			long start;
			
			// A null template, from a missing or unreadable file, selects the JSON path below.
			Template template = loadTemplate(tableInfo.getName().toString());
			// Cumulative milliseconds per phase: [0] split, [1] column conversion, [2] metadata,
			// [3] rendering or JSON, [4] the send call; they are logged with the line count at the
			// end.
			long timeArray[] = new long[5];
			
			ObjectMapper objectMapper = new ObjectMapper();
			
			while (( line = bufferedReader.readLine()) != null )
			{
				
				counter++;
				
				start = System.currentTimeMillis();
				
				HashMap colvalObj = new HashMap();
				HashMap metaObj = new HashMap();

				// Field 0 is the DML op code and field k (k >= 1) holds the k-th column in
				// tableInfo.columns order, so a line needs one more field than there are columns;
				// extra fields are ignored, and too few raise an index error that fails the
				// attempt.
				String finalValues[] = splitLine( line );		
				
				timeArray[0] += System.currentTimeMillis() - start;
				
				start = System.currentTimeMillis();
				
				Iterator<ColumnInfo> columnIterator = tableInfo.columns.iterator();
				
				int i=1; // skip the first column DML op
				while (columnIterator.hasNext() ) {
					ColumnInfo column = columnIterator.next();
					// DATE, TIMESTAMP-prefixed, untyped and other non-numeric columns all pass the
					// text through, with a null or empty field becoming null; only the DATE match
					// ignores case.
					if (column.typeName != null  && column.typeName.equalsIgnoreCase("DATE")) {
						if (finalValues[i] != null && finalValues[i].length() != 0 ) {
							colvalObj.put(column.name,  finalValues[i]);
						} else {
							colvalObj.put(column.name,  null);
						}
					} else if (column.typeName != null  && column.typeName.startsWith("TIMESTAMP")) {


						if (finalValues[i] != null && finalValues[i].length() != 0 ) {
							colvalObj.put(column.name,  finalValues[i]);
						} else {
							colvalObj.put(column.name,  null);
						}
						
 					} else if (column.typeName != null && (column.typeName.startsWith("NUMERIC") || column.typeName.startsWith("NUMBER") || column.typeName.startsWith("DECIMAL") || column.typeName.startsWith("DECIMAL") || column.typeName.startsWith("DOUBLE") || column.typeName.startsWith("FLOAT") || column.typeName.startsWith("SMALLINT") || column.typeName.startsWith("REAL")) ) {
					
						 
						// Numeric types become BigDecimal so JSON writes them unquoted, e.g.
						// "12.50" gives 12.50; the prefix match is case-sensitive, so a lowercase
						// numeric(10,2) column goes out as a string, and text such as "abc" throws
						// NumberFormatException, failing the attempt.
						if (finalValues[i] != null && finalValues[i].length() > 0) {
							colvalObj.put(column.name,  new BigDecimal(finalValues[i]));
						} else {
							colvalObj.put(column.name,  null);
						}
						
					} else {	
						if (finalValues[i] != null && finalValues[i].length() > 0) {
							colvalObj.put(column.name,  finalValues[i]);
						} else {
							colvalObj.put(column.name,  null);
						}
					}
					i++;
				}
				timeArray[1] += System.currentTimeMillis() - start;
				
				start = System.currentTimeMillis();
				
				if (finalValues[0].equals("I")) {
					metaObj.put("operation", "INSERT");
				} else if (finalValues[0].equals("A")) {
					metaObj.put("operation", "READ");
				} else if (finalValues[0].equals("i") || finalValues[0].equals("u" ) || finalValues[0].equals("U") ) {
					metaObj.put("operation", "UPDATE");
				}  else if (finalValues[0].equals("D")) {
					metaObj.put("operation", "DELETE");
				} else if (finalValues[0].equals("d")) {
					// Rows coded d are dropped unsent, after the split and column work, and they
					// are already included in counter.
					continue;
				} else {
					metaObj.put("operation", finalValues[0]);
				}
				metaObj.put("arrivalTime", System.currentTimeMillis());
				metaObj.put("tableName", tableInfo.getName().toString());
				
				Long transactionIdseq = System.currentTimeMillis();
				
				// Seven random decimal digits joined directly to the decimal millisecond clock, so
				// ids made in the same millisecond differ only in the random prefix.
				String transactionId = RandomStringUtils.randomNumeric(7) + transactionIdseq;
				
				HashMap kafkaObj = new HashMap();
				
				metaObj.put("transactionId", transactionId);
				kafkaObj.put("data", colvalObj);
				kafkaObj.put("metaData", metaObj);

			
				timeArray[2] += System.currentTimeMillis() - start;
				
				start = System.currentTimeMillis();
				
				kafkaString = null;
				if ( template != null ) {
					kafkaString = renderTemplate(kafkaObj, template);
				} else {
					// Jackson writes kafkaObj as {"data":{...},"metaData":{...}}; a
					// JsonProcessingException is an IOException, so it leaves through the
					// UncheckedIOException below.
					kafkaString = objectMapper.writeValueAsString(kafkaObj);
				}
				timeArray[3] += System.currentTimeMillis() - start;
				
				start = System.currentTimeMillis();
				
				// The record has no key, so the producer picks the partition; send is
				// asynchronous, and a failed delivery shows only in the callback, which then
				// leaves count unchanged and does not trigger load's retry.
				producer.send(new ProducerRecord<Integer, String>((String)config.get(TOPIC_KEY), kafkaString ), (m, e) -> { if (e == null) count++; });
				timeArray[4] += System.currentTimeMillis() - start;
				
				
				
			}

			Logger.log(0, "Info(KLT218): " + counter + " records - " + Arrays.toString(timeArray) );
		} catch (IOException e) {
			// Wrapping lets the IOException out of a method without a throws clause; load catches
			// it and retries.
			throw new UncheckedIOException(e);
		} finally {
			// Closing the producer waits for records already sent, so it must come after the read
			// loop; it is closed when the file fails too.
			producer.close();
		}
		
		
	}
	
	public static Producer createProducer(Map config) {

        Properties props = new Properties();

        // Properties extends Hashtable, which throws NullPointerException on a null value, so
        // kbroker and kclient must be set, as must every store setting when ssl is Y.
        props.put("bootstrap.servers", config.get(BROKER_KEY));
        
        props.put("client.id", config.get(CLIENT_KEY));
        
        props.setProperty("compression.type", "lz4");
        
        // Batches wait up to 20 ms to fill up to 32 * 1024 = 32768 bytes before sending,
        // compressed with lz4.
        props.setProperty("linger.ms", "20");
        props.setProperty("batch.size", Integer.toString(32 * 1024));

        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        
        // ssl set to Y in any case turns on certificate-based SSL with the configured trust and
        // key stores.
        if ( config.get(SSL_KEY) != null && ((String) config.get(SSL_KEY)).equalsIgnoreCase("Y") )
        {
	        props.put("security.protocol", "SSL");
	        props.put("ssl.protocol", "SSL");
	        props.put("ssl.truststore.location",config.get(TRUST_STORE_KEY));
	        props.put("ssl.truststore.password",config.get(TRUST_STORE_PASSWORD_KEY));
	        props.put("ssl.keystore.location",config.get(KEY_STORE_KEY));
	        props.put("ssl.keystore.password",config.get(KEY_STORE_PASSWORD_KEY));
	        props.put("ssl.key.password",config.get(KEY_PASSWORD_KEY));

        }
        
        // Checked after SSL, so when both flags are Y this put replaces security.protocol with
        // SASL_SSL, while the store settings stay in place.
        if (config.get(MSK_KEY) != null && ((String) config.get(MSK_KEY)).equalsIgnoreCase("Y")) {
	        // AWS MSK with IAM authentication
	        props.put("security.protocol", SecurityProtocol.SASL_SSL.name);
	        props.put("sasl.mechanism", "AWS_MSK_IAM");
	        
	        props.put("sasl.jaas.config", "software.amazon.msk.auth.iam.IAMLoginModule required;");
	        props.put("sasl.client.callback.handler.class", "software.amazon.msk.auth.iam.IAMClientCallbackHandler");
        }
        
        
        // acks=all makes the callback succeed only after all in-sync replicas have the record;
        // these three producer retries are separate from the three attempts in load.
        props.put("acks", "all");
        props.put("retries", 3);
        
        return new KafkaProducer<String, String>(props);
    }

	
	
	public static Template loadTemplate(String templateFile ) {
		Template retVal = null;
		
		// The template is template/<table>.vm relative to the working directory.
		File template = new File("template/"+templateFile+".vm");
		// A missing file is the normal no-template case and yields null without starting Velocity.
		if ( !template.exists() )
			return retVal;
		
		try {
		// A new engine is built per call and configured to load files from the template directory,
		// so getTemplate takes the bare file name.
		VelocityEngine ve = new VelocityEngine();
		ve.setProperty("resource.loader", "file");  
	    ve.setProperty("file.resource.loader.path", "template");
	    ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());  		
		ve.init();		
		
		retVal = ve.getTemplate(templateFile+".vm");
		
		} catch (ResourceNotFoundException e) {
			// Lookup and parse errors are printed and also yield null, so publishing falls back to
			// JSON.
			e.printStackTrace();
		} catch (ParseErrorException e) {
			e.printStackTrace();
		}
		
		return retVal;		
	}

	/**
	 * The template sees $operation, $transactionId, $tableName and the column map as $colvalObj;
	 * arrivalTime is not exposed, and the whole merged text becomes the message.
	 */
	public static String renderTemplate(HashMap kafkaObj, Template template) {
		
		
		HashMap metaObj = (HashMap)kafkaObj.get("metaData");
		HashMap colvalObj = (HashMap)kafkaObj.get("data");
		VelocityContext context = new VelocityContext();  
		context.put("operation", metaObj.get("operation"));  
		context.put("transactionId", metaObj.get("transactionId"));
		context.put("tableName", metaObj.get("tableName"));
		context.put("colvalObj", colvalObj);
		
		StringWriter w = new StringWriter();
		
		template.merge(context, w);
		
		return w.toString();

	}
}
