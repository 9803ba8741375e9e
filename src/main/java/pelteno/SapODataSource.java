/*
 * Reads data from an SAP OData gateway and presents the entity sets of each catalog service as
 * tables for the extractor framework. On first use, init builds an Olingo client with basic
 * authentication and loads the gateway's service catalog as JSON into a static list, and service
 * and metadata URLs are then looked up in it by title. Table structure is parsed from each
 * service's $metadata document, mapped to SQL and JDBC types, and cached statically by table name,
 * as are key columns. Extraction requests entity-set feeds with $filter, $select and $skip/$top,
 * follows next links page by page, and streams each entry through a SAX handler into the output
 * writer. Every HTTP call goes through a shared throttle and uses either plain connections or
 * client-certificate HTTPS, depending on the ssl and certPath properties.
 */
package pelteno;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.client.core.http.BasicAuthHttpClientFactory;
import org.apache.olingo.odata2.api.commons.HttpStatusCodes;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The SAP Odata source can retrieve data from SAP ODATA Objects.
 * It will generate a list of all CDS Views available in the system and
 * expose those as tables.
 */

public class SapODataSource extends DbExtractor {
	// minimum nbr of seconds between ODATA requests
	private static int throttleSeconds = 1;
	
	// nbr of attempts for an ODATA HTTP request
	private static int requestRetries = 3;
	
	// nbr of attempts for an ODATA HTTP page
	private static int pageRetries = 3;

	// ** SAP constants
	
	public static final String METHOD_PUT = "PUT";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_GET = "GET";

	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_ACCEPT = "Accept";

	public static final String MIME_JSON = "application/json";
	public static final String MIME_XML = "application/xml";
	public static final String MIME_ATOM = "application/atom+xml";
	public static final String MIME_FORM_URLENCODED = "application/x-www-form-urlencoded";

	public static final String METADATA_PATH = "$metadata";
	public static final String SLASH = "/";
	public static final String LANG_EN = "EN";
	
	/**
	 * Static, so every instance of this class in the JVM shares it. It is keyed by the table name
	 * passed to readTableInfo, and nothing in this class removes entries.
	 */
	private static HashMap tableCache = new HashMap();	
	private ODataClient client;
	/**
	 * Static and filled once by init. Once it is non-null, later init calls skip the catalog
	 * request. Each element is a map that getMetadataUrl and getServiceUrl search by its Title
	 * entry.
	 */
	static List catalog = null;
	/**
	 * Maps table.getName() to the key property names found in that table's metadata, so parseNode
	 * does not refetch $metadata for every feed node.
	 */
	static HashMap keyColumnCache = new HashMap();

	/**
	 * Holds the most recent response stream. Each caller of openStream overwrites it.
	 */
	InputStream lastStream = null;
	List rowsBuffer = new ArrayList();
	List colsBuffer = new ArrayList();
	// For ODATA we prompt for user, password and certificate path if required.
	String[][] FIELD_DEFINITIONS = {
			{"host","text40", "Host name", "N"}, 
			{"port","text5", "Port", "N"},
			{"client","text5", "Client", "N"},
			{"uid*","text20", "User Id", "Y"},
			{"pwd*","pass20", "Password", "Y"},
			{"pwd2*","pass20", "Confirm Password", "Y"},
			{"ssl","pass20", "Enable SSL", "Y"},
			{"certPath","text40", "SSL certificate path", "N"}

	};

	String contentType = "application/atom+xml";
	/**
	 * Static, so the throttle spaces requests across all instances. It is set at class load, so
	 * even the first request waits until throttleSeconds have passed since loading.
	 */
	static long lastRequestTime = System.currentTimeMillis();
	
	public String getDescription() {
		return null;
	}

	@Override
	public String getDriverClassName() {
		return null;
	}

	@Override
	public String formatDatePart(FormatToken fs, String txt) {
		return null;
	}

	@Override
	protected void appendColumns(StringBuffer buf, TableInfo tab) {

	}

	public String[][] getFieldDefinitions() {
		return FIELD_DEFINITIONS;
	}

	public String getUrl() {
		String ssl = (String) properties.get("ssl");
		String type = null;
		if (ssl.equalsIgnoreCase("Y")) {
			type = "https://";
		} else {
			type = "http://";
		}
		return type + properties.get("host") + ":" + properties.get("port")
				+ "/sap/opu/odata/IWFND/CATALOGSERVICE;v=2/ServiceCollection";
	}

	@Override
	protected String getRawColumnExpression(TableInfo ti, String column) {
		return null;
	}

	@Override
	protected String getSubstringFunction() {
		return null;
	}

	@Override
	protected String getColumnExpression(TableInfo ti, String column) {
		return null;
	}

	@Override
	public boolean isNumeric(TableInfo ti, String column) {
		return false;
	}

	@Override
	protected boolean isBinary(TableInfo ti, String column) {
		return false;
	}

	@Override
	public boolean isTimestamp(TableInfo ti, String column) {
		return false;
	}

	@Override
	public ColumnType getColumnType() {
		return ColumnType.TYPE_CHAR;
	}

	// Method for counting records
	@Override
	public void collectTableStats(String table) {
		// Loads the table description, usually from tableCache, and counts it with no filter. The
		// results go into the inherited tableInfo and count fields. Failures are logged and
		// rethrown as unchecked exceptions.
		try {
			tableInfo = readTableInfo(null, table);
			count = countRows(tableInfo, null);
		} catch (Exception e) {
			Logger.logException(e);
			throw new RuntimeException("Error(SOE202): Error - " + e, e);
		}
	}

	@Override
	public void countRowsInRange(String tabName, String columns,
			String keyColumnName, String fromDate, String toDate,
			String rowSelectFilter) {
		// "=" becomes " eq " and the range is appended after " and ". For example, STATUS='X'
		// becomes STATUS eq 'X' and (K ge 'from' and K lt 'to'). The range includes fromDate and
		// excludes toDate. Without a key column the whole table is counted.
		if (rowSelectFilter != null && rowSelectFilter.length() > 0) {
			rowSelectFilter = rowSelectFilter + (keyColumnName == null ? "" : " and ");
			rowSelectFilter = rowSelectFilter.replaceAll("=", " eq ");
		}
		// With no row filter and no key column, filter is "", so countRows adds no $filter and
		// counts the whole entity set.
		String filter = (rowSelectFilter == null ? "" : rowSelectFilter) + (keyColumnName == null ? "" : "(" + keyColumnName + " ge '"
				+ fromDate + "' and " + keyColumnName + " lt '" + toDate + "')");
		try {
			tableInfo = readTableInfo(null, tabName);
			count = countRows(tableInfo, filter);
		} catch (Exception e) {
			Logger.logException(e);
			throw new RuntimeException("Error(SOE202): Error - " + e, e);
		}
	}

	@Override
	public void computeSlicesByPrefix(String tabName, String sliceColumn, int prefixSize, int numberOfSlices,
			String filter) {

	}

	@Override
	public void loadPartitionCounts(String tabName, String partitionColumn, String filter) {

	}
	
	@Override
	public void countPartition(String tabName, String srcType, String filter,
			String partitionColumn, String partitionValue) {
	}

	// Method for retrieving data from SAP Odata. Works for both Full and
	// Delta call.
	@Override
	public long extractData(String tabName, String sliceColumn, String fromDate,
			String toDate, String partitionColumn, String partitionValue,
			String rowSelectFilter, FileRecordWriter recordWriter) {
		// fromDate and toDate are used here as numeric row offsets, not dates. For example, "1000"
		// and "2000" give offset 1000 and $top 1000, so the request carries $skip=1000&$top=1000.
		// With fromDate null, blockSize is -1 and fetchPage receives -1, which it treats as no
		// paging parameters. The slice and partition arguments are not read.
		initOutput(recordWriter);
		setConsoleSticky("0");
		if (rowSelectFilter != null && rowSelectFilter.length() > 0) {
			rowSelectFilter = rowSelectFilter.replaceAll("=", " eq ");
		}
		long offset = 0;
		long blockSize = -1; // disabled by - 1
		if (fromDate != null) {
			offset = Long.parseLong(fromDate);
			blockSize = Long.parseLong(toDate);
		}
		try {
			// The return value is always 0. The number of rows written is stored in rowsWritten by
			// fetchPage.
			tableInfo = readTableInfo(null, tabName);
			fetchPage(tableInfo, rowSelectFilter, offset,
					blockSize - offset);
			close();
			return 0;
		} catch (Exception e) {

			throw new RuntimeException("Error(SOE215): Error - " + e, e);
		}
	}

	/**
	 * Delegates directly to openConnection and adds no retry of its own.
	 */
	public Object connectWithRetry() {
		return openConnection();
	}

	@Override
	public Object openConnection() {
		init();
		return client;
	}
	
	/**
	 * Performs two separate lazy steps: the client is created once per instance, and the catalog
	 * once per JVM. If the catalog request fails, catalog stays null, so the next call tries
	 * again.
	 */
	private void init() {
		if (this.client == null) {
			this.client = ODataClientFactory.getClient();
			String uid = (String) properties.get("uid");
			String pwd = (String) properties.get("pwd");
			this.client.getConfiguration().setHttpClientFactory(
					new BasicAuthHttpClientFactory(uid, pwd));
		}
		if (catalog != null)
			return;
		// 1st time initialisation
		try {
			String url = getUrl();
			String sapClient = (String) properties.get("client");
			String lang = LANG_EN;
			// The catalog is requested as JSON for the configured SAP client in English. The OData
			// v2 JSON wraps the entries under "d" and then "results".
			InputStream ins = openStream(url + "?$format=json&sap-client="
					+ sapClient + "&sap-language=" + lang, MIME_JSON, METHOD_GET);
			String response = IOUtils.toString(ins, StandardCharsets.UTF_8.name());

			HashMap map = JsonUtil.parseMap(response);
			HashMap d = (HashMap) map.get("d");
			catalog = (List) d.get("results");
			Logger.log(2, "Info(SOE268): [" + Thread.currentThread().getName()
					+ "] Retrieve catalog complete");
		} catch (Exception ex) {

			throw new RuntimeException("Error(SOE271): " + ex, ex);
		}
	}
	

	/**
	 * Only calls closeConnection, which does nothing in this class.
	 */
	public void refresh(Object conn) {
		closeConnection(conn);

	}

	@Override
	public void closeConnection(Object c) {
	}

	@SneakyThrows
	public long countRows(TableInfo table, String filters) {
		String sapClient = (String) properties.get("client");
		String filterString = "/$count?sap-client=" + sapClient
				+ "&sap-language=EN";
		if (filters != null && filters.length() > 0) {
			filterString = filterString + "&$filter="
					+ URLEncoder.encode(filters, "UTF-8");
			// URLEncoder produces form encoding, which writes spaces as "+". Turning "+" into
			// "%20" keeps the spaces inside the OData query. For example, "A eq 'X'" becomes
			// A%20eq%20%27X%27.
			filterString = filterString.replaceAll("\\+", "%20");
		}
		// Key columns are left out of $select. The select list is added only when the table has at
		// least one key column.
		List columns = table.columns;
		boolean hasKey = false;
		String selectFields = "";
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			ColumnInfo column = (ColumnInfo) iter.next();
			if (column.keyFlag) {
				hasKey = true;
				continue;
			}
			selectFields += column.name + ",";
		}
		if (selectFields.length() > 0) {
			selectFields = selectFields.substring(0, selectFields.length() - 1);
		}
		if (selectFields != "" && hasKey) {
			filterString = filterString + "&$select=" + selectFields;
		}

		// getPrefix returns "" here, and subclasses may override it to prefix entity names.
		String tableName = getPrefix() + table.entityName;
		String serviceUrl = getServiceUrl(table.entitySet);
		URI uri;
		try {
			uri = client.newURIBuilder(serviceUrl)
					.appendEntitySetSegment(tableName + filterString).build();
			lastStream = openStream(uri.toString(), MIME_XML, METHOD_GET);
		} catch (Exception ex) {
			throw ex;
		}

		String countStr = "";

		BufferedReader br = new BufferedReader(new InputStreamReader(lastStream));
		String line;
		while ((line = br.readLine()) != null) {
			countStr += "\n" + line;
		}
		br.close();
		// The response lines are joined with newlines and trimmed before parsing. Any non-numeric
		// body is logged and counted as 0 instead of failing.
		try {
			return Long.parseLong(countStr.trim());
		} catch (NumberFormatException ex) {
			Logger.log(0, "Error(375): Invalid number <" + countStr + ">");
			return 0;
		}
	}

	@SneakyThrows
	public LoadResult fetchPage(TableInfo table, String filters, long offset,
			long blockSize) {
		LoadResult res = new LoadResult();
		String sapClient = (String) properties.get("client");
		String filterString = "?sap-client=" + sapClient + "&sap-language=EN";
		if (filters != null && filters.length() > 0) {
			filterString = filterString + "&$filter="
					+ URLEncoder.encode(filters, "UTF-8");
			filterString = filterString.replaceAll("\\+", "%20");
		}
		List columns = table.columns;
		boolean hasKey = false;
		String selectFields = "";
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			ColumnInfo column = (ColumnInfo) iter.next();
			if (column.keyFlag) {
				hasKey = true;
				continue;
			}
			selectFields += column.name + ",";
		}
		if (selectFields.length() > 0) {
			selectFields = selectFields.substring(0, selectFields.length() - 1);
		}
		if (selectFields.length() > 0 && hasKey) {
			filterString = filterString + "&$select=" + selectFields;
		}

		// Paging parameters are added only for a positive block size. For example, offset 0 and
		// blockSize 500 add &$skip=0&$top=500.
		if (blockSize > 0) {
			filterString = filterString + "&$skip=" + offset + "&$top="
					+ blockSize;
		}

		String tableName = getPrefix() + table.entityName;
		String serviceUrl = getServiceUrl(table.entitySet);
		URI uri;

		// Two retry levels. The inner loop retries one page up to pageRetries times. If a page
		// still fails, the exception reaches the outer loop, which asks again for the page that
		// failed: paginatedToken keeps the link to it, so pages already parsed are not fetched
		// and written again.
		int requestAttempts = 1;
		String paginatedToken = null;
		while (requestAttempts <= requestRetries) {
			try {
				int pageAttempts = 1;
				int page = 0;
				do {
					// The counter is reset for each page, so every page gets its own pageRetries
					// attempts.
					pageAttempts = 1;
					while (pageAttempts <= pageRetries) {
						try {
							if (paginatedToken == null) {
								uri = client
										.newURIBuilder(serviceUrl)
										.appendEntitySetSegment(
												tableName + filterString)
										.build();
							} else {
								// The next link returned by the previous page is used as the whole
								// entity-set segment, and it replaces the original filter string.
								uri = client.newURIBuilder(serviceUrl)
										.appendEntitySetSegment(paginatedToken)
										.build(); // will be nextLink URI
							}
							lastStream = openStream(uri.toString(), MIME_XML,
									METHOD_GET);
							// paginatedToken changes only after a page parses successfully, so a
							// retry asks again for the same URL.
							paginatedToken = parseFeed(lastStream, res, table,
									true);
							break; // success!
						} catch (Exception ex) {
							// On the last attempt the exception escapes the page loop and reaches
							// the request-level retry below.
							if (pageAttempts == pageRetries) {
								Logger.log(0, "Info(SOE418): Page " + page
										+ " failed after " + pageAttempts
										+ " retries, abort");
								throw ex;
							}
							Logger.log(0, "Info(SOE418): Page " + page
									+ " failed after " + pageAttempts
									+ " retries, retry");
							pageAttempts++;
						}
					}
				} while (paginatedToken != null
						&& paginatedToken.contains("$skiptoken"));
				break; // success !
			} catch (Exception ex) {
				if (requestAttempts == requestRetries) {
					Logger.log(0, "Info(SOE518): Request failed after "
							+ requestAttempts + " retries, abort");
					throw ex;
				}
				Logger.log(0, "Info(SOE518): Request failed after "
						+ requestAttempts + " retries, retry");

				requestAttempts++;
			}

		}
		// Reflects every row counted in res.
		rowsWritten = res.rowsLoaded;
		return res;
	}

	@SneakyThrows
	public String parseFeed(InputStream istream, LoadResult res,
			TableInfo table, boolean full) {

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			SAXParser parser = factory.newSAXParser();
			// A fresh list is built for each page, because getColumnNames returns a new list on
			// every call.
			LinkedList columnNames = getColumnNames(table);
			ODataXmlRowHandler rowHandler = new ODataXmlRowHandler(istream,res, table, true, columnNames, output);
			parser.parse(istream, rowHandler);
			return rowHandler.linkHref;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage(), e);
		}
	}
	
	/**
	 * DOM-based walk of a feed, where each m:properties element becomes one output row. The first
	 * cell is a change flag: "A" for full loads and "I" otherwise. An ODQ_CHANGEMODE of "U" sets
	 * it to "U", and "D" sets it to "D", unless ROCANCEL was "R", in which case it becomes "I".
	 * Each row is written as table|v1|...|vn| with a trailing pipe. The method returns the href of
	 * the last link element found among the node's children.
	 */
	public String parseNode(Node node, int depth, LoadResult res,
			TableInfo table, boolean full) {
		List keyColumnNames = null;
		String nextLink = null;
		try {
			keyColumnNames = loadKeyColumns(table);
		} catch (Exception e) {
			if (!(e instanceof SQLException)) {
				throw e;
			}
		}
		NodeList list = node.getChildNodes();
		ArrayList row = null;
		LinkedList columnNames = getColumnNames(table);
		// Whenever translateValue returns non-null for a property, that text replaces the raw
		// value in the row.
		HashMap vmap = loadValueMap(table);
		
		// for each column as child transform with parseNode visitor
		for (int i = 0; i < list.getLength(); i++) {
			Node childNode = list.item(i);
			// only interested in element nodes
			if (childNode.getNodeType() == Node.ELEMENT_NODE) {
				if (childNode.getNodeName().equals("m:properties")) {
					String cancelFlag = "";
					nextLink = null;
					row = new ArrayList();
					if (full) {
						row.add("A");//Initial value
					} else {
						row.add("I");
					}
					NodeList propsList = childNode.getChildNodes();
					for (int j = 0; j < propsList.getLength(); j++) {
						if (propsList.item(j) instanceof Element) {
							Element property = (Element) propsList.item(j);
							// Keeps cells in column order. Expected names that come before the
							// current property but do not match it are given a " " cell and
							// removed. For example, with columns [A,B,C] and an entry holding only
							// A and C, processing C pads one " " for B and then matches C.
							Iterator<String> iterator = columnNames.iterator();
							while (iterator.hasNext()) {
								String obj = iterator.next();
								// These three delta control fields are not table columns, because
								// loadColumns skips them, so they stop the alignment scan and are
								// handled separately below.
								if (property.getNodeName().equalsIgnoreCase("d:ROCANCEL")||property.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE")||property.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")) {
									break;
								}
								if (!obj.equalsIgnoreCase(property.getNodeName()
										.replace("d:", ""))) {
									// column missing from this entry
									row.add(" ");
									iterator.remove();
								} else {
									break;
								}
							}
							columnNames.remove(property.getNodeName().replace(
									"d:", ""));
							// A key property with empty text becomes a single space instead of an
							// empty cell.
							if (keyColumnNames.contains(property
									.getNodeName().replace("d:", ""))
									&& property.getTextContent().toString()
											.length() == 0) {
								row.add(" ");
							} else {
								String translation;
								if ((translation = translateValue(vmap,property.getNodeName(), property.getTextContent())) != null) {
									row.add(translation);
								} else {
									
									if (property.getNodeName().equalsIgnoreCase("d:ROCANCEL")) {
										cancelFlag=property.getTextContent().toString();
									} else if (property.getNodeName().equalsIgnoreCase("d:ODQ_CHANGEMODE")) {
										if (cancelFlag.equalsIgnoreCase("R")&&property.getTextContent().toString().equalsIgnoreCase("D")) {
											row.set(0, "I");
										}else if(property.getTextContent().toString().equalsIgnoreCase("D")){
											row.set(0, "D");
										}else if(property.getTextContent().toString().equalsIgnoreCase("U")){
											row.set(0,"U");
										}
									} else if(property.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")){
										//To avoid entity container element
									}else if(property.getNodeName().equalsIgnoreCase("d:ODQ_ENTITYCNTR")) {
										//To avoid entity container element
									}else{
										if (property.getTextContent()!= null) {
											// A 19-character value that parses as
											// yyyy-MM-dd'T'HH:mm:ss is written with the T replaced
											// by a space. For example, 2020-01-02T03:04:05 becomes
											// 2020-01-02 03:04:05. A value that fails to parse
											// falls back to encodeValue.
											if(property.getTextContent().toString().trim().length()==19){
												try {
													DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
													LocalDateTime.parse(property.getTextContent().toString(), formatter);
													row.add(property.getTextContent().toString().replace("T", " "));
												} catch (Exception e) {
													row.add(encodeValue(property.getTextContent().toString()));
												}
											}else if(property.getTextContent().toString().startsWith("PT")&&property.getTextContent().toString().trim().length()==11){
												try {
													long seconds = parseDurationSeconds(property.getTextContent().toString().replace("PT", ""));
												    Date dateTime = new Date(seconds*1000);
												    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
												    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
												    row.add("1900-01-01 "+sdf.format(dateTime));
												} catch (Exception e) {
													row.add(encodeValue(property.getTextContent().toString()));
												}
											}else{
												row.add(encodeValue(property.getTextContent().toString()));
											}
										} else {
											row.add("null");
										}											
									}
									
								}
							}
						}
					}
					// When source dates are enabled for the table, the local extraction time is
					// appended as the last cell.
					if (Logger.hasSourceDate(table)) {
						row.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
								.format(new Date()));
					}
					String joined = String.join("|", row);
					output.write(table.getName()+"|"+joined+"|");
					output.flush();
					rowsWritten++;
					res.rowsLoaded++;
				} else if (childNode.getNodeName().equals("link")) {
					// look for href to follow, NextLink should be last
					nextLink = childNode.getAttributes()
							.getNamedItem("href").getNodeValue();
				}
				// Recurses into every element child, including m:properties, so entries are found
				// at any depth. The link returned by the recursive call is not used.
				parseNode(childNode, depth + 1, res, table, full);
			}
		}
		return nextLink;
	}

	/**
	 * Returns a new mutable list of the table's column names in column order. parseNode removes
	 * names from it as it aligns cells, so a shared list could not be used.
	 */
	private LinkedList getColumnNames(TableInfo table) {
		List columns = table.columns;
		LinkedList columnNames = new LinkedList();
		for (Iterator iter = columns.iterator(); iter.hasNext();) {
			ColumnInfo column = (ColumnInfo) iter.next();
			columnNames.add(column.name);
		}
		return columnNames;
	}

	/**
	 * Maps an Edm type name, in any case, to a column definition that uses the column's precision
	 * for strings. For example, Edm.String with precision 10 gives VARCHAR(10). All integer Edm
	 * types map to INT8, and all floating or decimal types map to DOUBLE. Unknown names are logged
	 * and returned lowercased.
	 */
	protected String toSqlType(ColumnInfo c) {
		String sapType = c.typeName.toLowerCase();
		if (sapType.equals("edm.string")) {
			return "VARCHAR(" + c.precision + ")";

		} else if (sapType.equals("edm.date")
				|| sapType.equals("edm.datetimeoffset")
				|| sapType.equals("edm.datetime") || sapType.equals("edm.time")) {
			return "TIMESTAMP";
		} else if (sapType.equals("edm.byte") || sapType.equals("edm.int16")
				|| sapType.equals("edm.int32") || sapType.equals("edm.int64")) {
			return "INT8";
		} else if (sapType.equals("edm.single") || sapType.equals("edm.double")
				|| sapType.equals("edm.decimal")) {
			return "DOUBLE";
		} else if (sapType.equals("edm.boolean")) {
			return "BOOLEAN";
		} else if (sapType.equals("_src_date")) {
			return "TIMESTAMP";
		} else {

			Logger.log(0, "Warning(SFE297): Unknown type " + sapType);
			return sapType;
		}
	}

	/**
	 * Does the same mapping as toSqlType but without a length. loadColumns stores this result as
	 * the column's typeName, which getColumnSqlType and toJdbcType later read.
	 */
	protected String toSqlTypeName(String sapType) {
		sapType = sapType.toLowerCase();
		if (sapType.equals("edm.string")) {
			return "VARCHAR";

		} else if (sapType.equals("edm.date")
				|| sapType.equals("edm.datetimeoffset")
				|| sapType.equals("edm.datetime") || sapType.equals("edm.time")) {
			return "TIMESTAMP";
		} else if (sapType.equals("edm.byte") || sapType.equals("edm.int16")
				|| sapType.equals("edm.int32") || sapType.equals("edm.int64")) {
			return "INT8";
		} else if (sapType.equals("edm.single") || sapType.equals("edm.double")
				|| sapType.equals("edm.decimal")) {
			return "DOUBLE";
		} else if (sapType.equals("edm.boolean")) {
			return "BOOLEAN";
		} else if (sapType.equals("_src_date")) {
			return "TIMESTAMP";
		} else {
			Logger.log(0, "Warning(SFE299): Unknown type " + sapType);
			return sapType;
		}
	}

	/**
	 * Adds the precision back for VARCHAR only. For example, VARCHAR with precision 40 gives
	 * VARCHAR(40), and other type names are returned unchanged.
	 */
	protected String getColumnSqlType(ColumnInfo column) {
		String type = column.typeName;
		if ( type.equalsIgnoreCase("VARCHAR"))
			return "VARCHAR(" + column.precision + ")";
		return type;
	}


	/**
	 * Accepts both Edm names and the SQL names produced by toSqlTypeName, so it works before or
	 * after conversion. Names it does not recognise, including "UNKNOWN", are logged and treated
	 * as VARCHAR.
	 */
	protected int toJdbcType(ColumnInfo c) {
		String typeName = c.typeName.toLowerCase();
		if (typeName.equals("edm.string") || typeName.equals("varchar")) {
			return Types.VARCHAR;
		} else if (typeName.equals("edm.date")
				|| typeName.equals("edm.datetimeoffset")
				|| typeName.equals("edm.datetime")
				|| typeName.equals("timestamp")
				|| typeName.equals("edm.time")) {
			return Types.TIMESTAMP;
		} else if (typeName.equals("edm.byte") || typeName.equals("edm.int16")
				|| typeName.equals("edm.int32")
				|| typeName.equals("edm.int64") || typeName.equals("int8")) {
			return Types.BIGINT;
		} else if (typeName.equals("edm.single")
				|| typeName.equals("edm.double")
				|| typeName.equals("edm.decimal") || typeName.equals("float")
				|| typeName.equals("double")) {
			return Types.DOUBLE;
		} else if (typeName.equals("edm.boolean")
				|| typeName.equals("boolean")) {
			return Types.BOOLEAN;
		} else if (typeName.equals("_src_date")
				|| typeName.equals("timestamp")) {
			return Types.TIMESTAMP;
		} else {
			Logger.log(0, "Warning(SFE298): Unknown type " + typeName);
			return Types.VARCHAR;
		}
	}

	/////////////////////////////////////////////////////////
	//
	//  Implementation methods for Metadata calls
	//
	/////////////////////////////////////////////////////////
	public List listSchemas(Object conn) {
		List l = new ArrayList();
		// A single "default" entry is returned, because the service title is carried in the
		// table's schema instead.
		l.add("default"); // no concept of schemas for ODATA
		return l;
	}

	/**
	 * Scans the catalog for the first service whose Title matches, ignoring case, and appends the
	 * SAP client and English language parameters. It returns null when no title matches.
	 */
	public String getMetadataUrl(String serviceName) {
		init();
		String url = null;
		for (Iterator iter = catalog.iterator(); iter.hasNext();) {
			HashMap service = (HashMap) iter.next();
			String title = (String) service.get("Title");
			if (title.equalsIgnoreCase(serviceName)) {
				String sapClient = (String) properties.get("client");
				url = (String) service.get("MetadataUrl") + "?sap-client=" + sapClient + "&sap-language=" + LANG_EN;
				break;
			}
		}
		return url;
	}

	/**
	 * Performs the same catalog search as getMetadataUrl but returns the bare ServiceUrl, because
	 * countRows and fetchPage append their own query parameters.
	 */
	public String getServiceUrl(String serviceName) {
		init();
		String url = null;
		for (Iterator iter = catalog.iterator(); iter.hasNext();) {
			HashMap service = (HashMap) iter.next();
			String title = (String) service.get("Title");
			if (title.equalsIgnoreCase(serviceName)) {
				url = (String) service.get("ServiceUrl");
				break;
			}
		}
		return url;
	}

	/**
	 * Despite its name, this returns the sorted entity set names of the service as table names. It
	 * skips any set whose name starts with "Delta". entitySetNames maps entity type names to
	 * entity set names.
	 */
	public List listColumns(Object conn, String schema, String serviceName) {
		
		String url = getMetadataUrl(serviceName);
		List result = new ArrayList();
		lastStream = openStream(url, MIME_XML, METHOD_GET);
		MetadataParser meta = new MetadataParser(lastStream);
		// For forming endpoint
		for (Iterator entityIterator = meta.entityProperties
				.entrySet().iterator(); entityIterator.hasNext();) {
			Map.Entry entity = (Map.Entry) entityIterator.next();
			if(!meta.entitySetNames.get(entity.getKey()).startsWith("Delta")){
			result.add(meta.entitySetNames.get(entity.getKey()));
			}
		}

		Collections.sort(result);
		return result;
	}

	protected boolean supportsAll() {
		return true;
	}

	@Override
	public boolean supportsSlicing() {
		return true;
	}

	/* table info */

	// fetch a table. Tables are cached to avoid retrieval of metadata
	//   for each table open
	@Override
	public TableInfo readTableInfo(Object conn, String tableName) {
		// Only the first request for a table name reads $metadata. Later requests return the same
		// cached TableInfo object.
		TableInfo table = (TableInfo) tableCache
				.get(tableName);
		if (table == null) {
			table = new TableInfo(tableName);
			// The schema part of the table is used as the service title for catalog lookups.
			table.entitySet = table.schema;
			loadColumns(table);
			// apply the mask configured for the table
			applyMask(table);
			tableCache.put(tableName, table);
		}
		return table;
	}

	/**
	 * Finds the entity type whose entity set equals getPrefix()+entityName and builds one column
	 * for each of its properties, except the delta control fields. For example, a property
	 * CUSTOMER with Type Edm.String and Max Length 10 gives name CUSTOMER, typeName VARCHAR,
	 * precision 10 and dataType Types.VARCHAR. Each column is added both to table.columns and to
	 * the returned list.
	 */
	public List loadColumns(TableInfo table) {
		String url = getMetadataUrl(table.entitySet);
		lastStream = openStream(url, MIME_XML, METHOD_GET);
		MetadataParser meta = new MetadataParser(lastStream);
		meta.populate(table);
		ColumnInfo column;
		List result = new ArrayList();
		String entityName = null;
		for (Iterator<Map.Entry<String, String>> iterator = meta.entitySetNames
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entity = iterator.next();
			if (entity.getValue().equals(getPrefix() + table.entityName)) {
				entityName = entity.getKey();
				break;
			}
		}
		HashMap entityProperties = meta.entityProperties.get(entityName);

		for (Iterator<Map.Entry<String, HashMap>> propertyIterator = entityProperties.entrySet().iterator(); propertyIterator
				.hasNext();) {
			Map.Entry<String, HashMap> columnEntry = propertyIterator.next();

			if (columnEntry.getKey().equals("ODQ_CHANGEMODE")
					|| columnEntry.getKey().equals("ODQ_ENTITYCNTR")
					|| columnEntry.getKey().equals("ROCANCEL")) {
			} else {
				column = new ColumnInfo();
				HashMap values = columnEntry.getValue();
				Integer length = null;
				if (values.get("Max Length") != null) {
					length = Integer.parseInt((String) values.get("Max Length"));
				}

				column.name = columnEntry.getKey();
				try {
					// A property without a Type is marked UNKNOWN, which toJdbcType later maps to
					// VARCHAR.
					if ((String) values.get("Type") == null) {
						column.typeName = "UNKNOWN";
					} else
						column.typeName = this.toSqlTypeName((String) values.get("Type"));
					if (length != null) {
						column.precision = length;
					}
					table.columns.add(column);
				} catch (Exception e) {
					Logger.log(0, "Error(SOE202): in getMDTableCols(). table is :" + table.getName() + " column " + column.name +" Exception " + e.getMessage());
					// If the type mapping throws, the column still gets added, typed as TIMESTAMP
					// through Edm.DateTime.
					column.typeName = this.toSqlTypeName("Edm.DateTime");
					table.columns.add(column);
				}


				// add in jdbc type
				column.dataType = this.toJdbcType(column);

				result.add(column);

			}
		}
		return result;
	}

	// used to identify keys during column fetch
	public List loadKeyColumns(TableInfo table) {
		List result = (List) keyColumnCache.get(table.getName());
		// create if missing
		if (result != null) {
			return result; // cached !
		}
		String url = getMetadataUrl(table.entitySet);
		try {
		lastStream = openStream(url, MIME_XML, METHOD_GET);
		} catch(Exception ex) {
			if (!(ex instanceof IOException)) {
				throw ex;
			}
			Logger.log(0, "Error(SOE891): : ex="+ex);
			throw ex;
		}
		MetadataParser meta = new MetadataParser(lastStream);
		String entityName = null;
		for (Iterator<Map.Entry<String, String>> iterator = meta.entitySetNames
				.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, String> entity = iterator.next();
			if (entity.getValue().equals(getPrefix() + table.entityName)) {
				entityName = entity.getKey();
				break;
			}
		}
		result = meta.entityKeys.get(entityName);
		keyColumnCache.put(table.getName(), result);
		return result;
	}

	/////////////////////////////////////////////////////////
	//
	//  Implementation methods for retrieval calls
	//
	/////////////////////////////////////////////////////////
	public void throttle() {
		// wait until throttleSeconds have passed since the last request
		long delta = System.currentTimeMillis() - lastRequestTime;
		// Polls in whole-second sleeps and ignores interrupts. For example, if the last request
		// was 300 ms ago, it sleeps 1 s, finds 1300 ms have passed, and continues. It then stamps
		// the time of the request about to be sent.
		while (delta < (throttleSeconds * 1000)) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
			delta = System.currentTimeMillis() - lastRequestTime;
		}
		lastRequestTime = System.currentTimeMillis();
	}

	private InputStream openStream(String url, String accept, String method) {
		String ssl = (String) properties.get("ssl");
		String certPath = (String) properties.get("certPath");

		// Client-certificate HTTPS is used only when ssl is "Y" and certPath is non-empty.
		// Otherwise openHttpStream is used, and the connection type follows the URL's own scheme.
		if (ssl.equalsIgnoreCase("Y") && !certPath.equalsIgnoreCase("")) {
			return openHttpsStream(url, accept, method);
		} else {
			return openHttpStream(url, accept, method);
		}

	}

	@SneakyThrows
	private InputStream openHttpStream(String url, String accept, String method) {
		throttle();
		HttpURLConnection con = openHttpConnection(url, accept, method);
		String uid = (String) properties.get("uid");
		String pwd = (String) properties.get("pwd");

		// fetch max page default to 50000 rows (updated via config)
		int maxPage = 50000;
		ConfigGroup config = Settings.getConfig();
		String maxPageSetting = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "sodata_page", String.valueOf(maxPage));
		try {
			maxPage = Integer.parseInt(maxPageSetting);
		} catch(NumberFormatException ex) {
		}
		
		String userpass = uid + ":" + pwd;
		String basicAuth = "Basic "
				+ new String(Base64.getEncoder().encode(userpass.getBytes()));
		con.setRequestProperty("Authorization", basicAuth);
		con.setRequestProperty("Prefer", "odata.track-changes;odata.maxpagesize="+ maxPage);
		InputStream stream = null;
		try {
			con.connect();
			
			int responseCode = checkStatus(con).getStatusCode();
			// For any 4xx or 5xx status, the error body is read and logged, and the request fails
			// with a RuntimeException. The network exceptions below are also turned into coded
			// RuntimeExceptions.
			if(400 <= responseCode && responseCode <= 599) {
				String html = IOUtils.toString(con.getErrorStream(), StandardCharsets.UTF_8.name());
				Logger.log(0, "Error(CDS901): [" + Thread.currentThread().getName() + "] Response code is " + responseCode);
				Logger.log(1, "Error(CDS901): Response of API: " + html);
				throw new RuntimeException("Error(CDS965): Response code is " + responseCode);
			}
			stream = con.getInputStream();

		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new RuntimeException("Error(CDS963): Host error - " + e);
		} catch (ConnectException e) {
			e.printStackTrace();
			throw new RuntimeException("Error(CDS964): Connection failed - " + e);
		} catch (SSLException e) {
			e.printStackTrace();
			throw new RuntimeException("Error(CDS965): SSL is not supported. Please uncheck Enable SSL check box. Error is " + e);
		}
		return stream;
	}

	@SneakyThrows
	private InputStream openHttpsStream(String url, String accept, String method) {
		throttle();
		HttpsURLConnection con = openHttpsConnection(url, accept, method);
		// fetch max page default to 50000 rows (updated via config)
		int maxPage = 50000;
		ConfigGroup config = Settings.getConfig();
		String maxPageSetting = config.getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, "sodata_page", String.valueOf(maxPage));
		try {
			maxPage = Integer.parseInt(maxPageSetting);
		} catch(NumberFormatException ex) {
		}
		con.setRequestProperty("Prefer",
				"odata.track-changes;odata.maxpagesize=" + maxPage);
		// Create the HTTPS URL connection with supplied cert path
		InputStream stream = null;
		try {
			String certPath = (String) properties.get("certPath");
			String pwd = (String) properties.get("pwd");
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			keyStore.load(new FileInputStream(certPath), pwd.toCharArray());

			KeyManagerFactory km = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			km.init(keyStore, pwd.toCharArray());

			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(km.getKeyManagers(), null, null);

			SSLSocketFactory factory = sslContext.getSocketFactory();

			con.setSSLSocketFactory(factory);
			con.connect();
			int responseCode = checkStatus(con).getStatusCode();
			// Unlike the plain HTTP path, the error body is not read here. Only the status code is
			// logged.
			if(400 <= responseCode && responseCode <= 599) {
				Logger.log(0, "Error(CDS911): [" + Thread.currentThread().getName() + "] Response code is " + responseCode);
				throw new RuntimeException("Error(CDS977): Response code is " + responseCode);
			}
			stream = con.getInputStream();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new RuntimeException("Error(CDS973): Host error - " + e);
		} catch (ConnectException e) {
			e.printStackTrace();
			throw new RuntimeException("Error(CDS974): Connection failed - " + e);
		} catch (SSLException e) {
			e.printStackTrace();
			throw new RuntimeException("Error(CDS965): SSL is not supported. Please uncheck Enable SSL check box. Error is " + e);
			
		} catch (KeyStoreException e) {
			throw new RuntimeException("Error(CDS975): Key Store Exception."+e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Error(CDS975): No Such Algorithm Exception."+e.getMessage());
		} catch (CertificateException e) {
			throw new RuntimeException("Error(CDS975): Certificate Exception."+e.getMessage());
		} catch (UnrecoverableKeyException e) {
			throw new RuntimeException("Error(CDS975): Unrecoverable Key Exception."+e.getMessage());
		} catch (KeyManagementException e) {
			throw new RuntimeException("Error(CDS975): Key Management Exception."+e.getMessage());
		}
		return stream;
	}

	/**
	 * Only prepares the request by setting the method and Accept; nothing is sent until connect.
	 * For POST and PUT, output is enabled and Content-Type is set to the same value as Accept.
	 */
	@SneakyThrows
	private HttpURLConnection openHttpConnection(String url, String accept,
			String method) {
		HttpURLConnection con;
		try {
			URL newUrl = new URL(url);
			con = (HttpURLConnection) newUrl.openConnection();
			con.setRequestMethod(method);

			con.setRequestProperty(HEADER_ACCEPT, accept);

			if (METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
				con.setDoOutput(true);
				con.setRequestProperty(HEADER_CONTENT_TYPE, accept);
			}
		} catch (Throwable e) {

			throw e;
		}
		return con;
	}

	/**
	 * getResponseCode sends the request if it has not been sent yet, then maps the numeric code to
	 * an HttpStatusCodes value.
	 */
	@SneakyThrows
	private HttpStatusCodes checkStatus(HttpURLConnection connection) {

		HttpStatusCodes statusCode;
		try {
			statusCode = HttpStatusCodes.fromStatusCode(connection
					.getResponseCode());
			if (400 <= statusCode.getStatusCode()) {
				statusCode.getStatusCode();
			}
		} catch (Throwable e) {

			throw e;
		}
		return statusCode;
	}

	/**
	 * Requires an https URL, because the cast to HttpsURLConnection fails for other schemes.
	 */
	@SneakyThrows
	private HttpsURLConnection openHttpsConnection(String url, String accept,
			String method) {
		HttpsURLConnection con;
		try {
			URL newUrl = new URL(url);
			con = (HttpsURLConnection) newUrl.openConnection();
			con.setRequestMethod(method);

			con.setRequestProperty(HEADER_ACCEPT, accept);

			if (METHOD_POST.equals(method) || METHOD_PUT.equals(method)) {
				con.setDoOutput(true);
				con.setRequestProperty(HEADER_CONTENT_TYPE, accept);
			}
		} catch (Throwable e) {

			throw e;
		}
		return con;
	}

	/**
	 * This prefix is prepended to entity names in countRows, fetchPage, loadColumns and
	 * loadKeyColumns. It is empty here, and subclasses may override it.
	 */
	protected String getPrefix() {
		return "";
	}

}
