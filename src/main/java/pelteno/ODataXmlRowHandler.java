/*
 * Turns OData XML feed entries into pipe-delimited rows for a RowWriter, as a SAX handler.
 * startElement opens a row on each m:properties element and puts a change type at index 0.
 * endElement reads each property's trimmed text, fills blanks for skipped columns using
 * pendingColumns, formats date and time values, and applies the change-mode rules to index 0. On
 * the closing m:properties tag it adds a load timestamp and writes "table|values|". The
 * constructor reads the table's primary key columns from the config before parsing starts.
 */
package pelteno;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ODataXmlRowHandler extends DefaultHandler {     
	private boolean inProperties = false; 
	private boolean inLink = false;		 
	/**
	 * Key column names split from the config's "pkey" entry; they are compared ignoring case, with
	 * list entries trimmed.
	 */
	private List primaryKeys = new ArrayList();  
	private LinkedList elementNames = new LinkedList();
	/**
	 * Maps an upper-case column name without the "d:" prefix to a SimpleDateFormat pattern;
	 * formatDateColumn only formats columns present here.
	 */
	private HashMap columnFormats = new HashMap();
	private List rowValues; 
	private StringBuilder textBuffer = new StringBuilder(); 	 
	public String linkHref; 
	/**
	 * Reset to "U" for each row and set to "I" when a key column arrives empty; a later change
	 * mode "U" copies it into index 0.
	 */
	private String defaultChangeType = "U";
	/**
	 * ROCANCEL text for the current row; it only affects the row if ROCANCEL ends before
	 * ODQ_CHANGEMODE.
	 */
	private String cancelFlag = "";
	boolean addMode;
	InputStream input;
	LoadResult progress;
	TableInfo table;
	String tableName;
	private LinkedList pendingColumns;
	/**
	 * Fixed copy of the starting column order, used to refill pendingColumns at the start of each
	 * row.
	 */
	private List columnNames;
	private RowWriter writer;
	public int rowCount;
	SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public HashMap options = new HashMap();
	public static String DELIMITER = "|";

	public ODataXmlRowHandler(InputStream input, LoadResult progress, TableInfo table, boolean addMode, LinkedList pendingColumns, RowWriter writer) {
		this.input = input;
		this.progress = progress;
		this.table = table;
		this.addMode = addMode; 
		this.pendingColumns = pendingColumns;
		this.columnNames = new ArrayList(pendingColumns);
		this.writer = writer;
		try {
			// primaryKeys is still empty here, so the config is always read. If the table has no
			// "pkey" entry, split on null throws, and the error is logged with the key list left
			// empty.
			if (primaryKeys.size() <= 0) {
		        ConfigReader configReader = new ConfigReader(Settings.getConfig());
		        Map tableDefinition = null;
		        tableDefinition = configReader.getTableConfig(table.getName()); 
		        if (tableDefinition != null)
		        	primaryKeys = new ArrayList(Arrays.asList(((String)tableDefinition.get("pkey")).split(",")));
			}
	        // Change-tracking columns are dropped so an empty value in them never triggers the
	        // empty-key rule.
	        primaryKeys.remove("ROCANCEL");
	        primaryKeys.remove("ODQ_CHANGEMODE");
	        primaryKeys.remove("ODQ_ENTITYCNTR");
			
		} catch (Exception e) {
			Logger.log(LEVEL_NONE, "Error(SO143): Failed to fetch primary key of table : " + table.name);
		}

	}
	public ODataXmlRowHandler( ) {
		
	}
	@Override 
	public void startElement(String uri, 
					String localName, 
					String qName, 
					Attributes attributes) {  
		
		if (qName.equals("m:properties")) { 
			inProperties = true; 
			// Per-row state is reset here. Index 0 starts as "A" in add mode and "I" otherwise,
			// and may be overwritten by ODQ_CHANGEMODE.
			rowValues = new ArrayList(); 
			textBuffer = new StringBuilder(); 
			elementNames = new LinkedList();
			// Each row starts with every column still to come.
			pendingColumns = new LinkedList(columnNames);
			defaultChangeType = "U";
			cancelFlag = "";
			if(addMode)
				rowValues.add("A");
			else
				rowValues.add("I");    			
		}  
		else if (qName.equals("link") ) { 
			inLink = true; 
			// Only the most recent link's href is kept.
			linkHref = attributes.getValue("href");
		} 
		else if ( inProperties && !( qName.equals("m:properties") ) ) {
			// Names are stored without the "d:" prefix; endElement only checks whether this list
			// is empty.
			elementNames.add( qName.replace("d:", ""));
		}
	} 
 
	@Override 
	public void endElement(String uri, 
					String localName, 
					String qName) {
		LinkedList pendingColumns = this.pendingColumns;
		String columnValue = "";
		if ( inProperties && !( qName.equals("m:properties") ) ) {
			// textBuffer only holds text since the last end tag, because it is cleared at the end
			// of every endElement.
			columnValue = ( textBuffer.toString().trim());  
			// pendingColumns holds the row's columns not yet seen. Each listed column before the
			// current element gets a single-space placeholder and is removed.
			// For example, with [A,B,C], element C adds two blanks and then C itself is removed
			// below. Change-tracking elements stop this loop without filling anything.
			Iterator<String> iterator = pendingColumns.iterator();
			while (iterator.hasNext()) {
			    String item = iterator.next();
			    if(qName.equalsIgnoreCase("d:ROCANCEL") || qName.equalsIgnoreCase("d:ODQ_CHANGEMODE") || qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR"))
			    	break;
			    if (item.equalsIgnoreCase(qName.replace("d:", "")))
			        break;
			    rowValues.add(" ");
			    iterator.remove();
		  }
		   // This removal is an exact, case-sensitive match, unlike the case-insensitive
		   // comparison in the loop above.
		   pendingColumns.remove(qName.replace("d:", ""));
			if (!elementNames.isEmpty()) {				
				ColumnInfo column = table.getColumn(qName.replace("d:", ""));
				// A masked column is written as the blank placeholder, as the JDBC sources write it.
				// A key column with empty text is written as a single space and sets the row's
				// defaultChangeType to "I". A later change mode "U" copies that value into index
				// 0.
				if (column != null && column.suppressed == 1) {
					rowValues.add(" ");
				} else if(containsIgnoreCase(primaryKeys,  qName.replace("d:", "")) && columnValue.length() == 0) {//if PK and value is "";
					rowValues.add( " ");
					defaultChangeType = "I";
				} else {
					String formattedDate = null;
					// formatDateColumn returns null when the column has no configured format, so
					// the value falls through to the checks below.
					if ( (formattedDate = formatDateColumn(columnFormats,  qName, columnValue)) != null) {
						rowValues.add(formattedDate);
					}  else if (qName.equalsIgnoreCase("d:ROCANCEL")){
						// cancellation flag adds no formatted value
						cancelFlag = columnValue;
					} else if(qName.equalsIgnoreCase("d:ODQ_CHANGEMODE")) {
						// "R" with "D" gives "I", "D" alone gives "D", and "U" gives
						// defaultChangeType. Any other mode leaves index 0 as set at the row
						// start, so a row with an empty key and mode "U" ends up with "I".
						if(cancelFlag.equalsIgnoreCase("R") && columnValue.equalsIgnoreCase("D")) { 
								rowValues.set(0, "I");
						} else if(columnValue.equalsIgnoreCase("D"))
							rowValues.set(0, "D");
						else if(columnValue.equalsIgnoreCase("U"))
							rowValues.set(0, defaultChangeType);
					} else if(qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR") || qName.equalsIgnoreCase("d:ODQ_ENTITYCNTR")){ // entity counter adds no formatted value
					} else if (columnValue != null){
						// Values with 19 characters shaped like yyyy-MM-ddTHH:mm:ss get the T
						// replaced by a space. Other 19-character text is only sanitized.
						if (columnValue.trim().length() == 19) { //Date/Time value 
							try {
								LocalDateTime.parse(columnValue,  DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US));												
								rowValues.add(columnValue.replace("T", " "));
							} catch (Exception e) {
								rowValues.add(sanitize(columnValue)); 
							}		
						} else if (columnValue.startsWith("PT") && columnValue.trim().length() ==11) { //Time 
							try {
								long seconds = Task.parseDurationSeconds( columnValue.replace("PT", ""));
						        Date d = new Date(seconds * 1000);                 
						        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
						        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						        rowValues.add("1900-01-01 " + sdf.format(d)); 
							} catch (Exception e) {
								rowValues.add(sanitize(columnValue));
							}
						} else {
								rowValues.add(sanitize(columnValue));
						}
					} else {
						rowValues.add("null");
					} 
				}
			}   
		}  
	 
		if (qName.equals("m:properties")) { 
			inProperties = false;   
			
			// The load timestamp is the last field. For table T with values [I, a], the written
			// line is "T|I|a|<timestamp>|".
			SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			Date date = new Date();
			rowValues.add(simpleDate.format(date));
			String values = String.join( "|", rowValues);  
			writer.write( table.getName() + "|" + values + "|" );
			rowCount++;
			progress.rowsLoaded++;
			System.out.println("Row data: " + rowValues);
 
		}    
		else if (qName.equals("link")) {  
		 
			inLink = false; 
		} 
		// Clearing the buffer after every end tag keeps one element's text from leaking into the
		// next element's value.
		textBuffer.setLength(0);
	}

	/**
	 * Only the list entries are trimmed; soughtFor is compared as given.
	 */
	public static boolean containsIgnoreCase(List<String> list, String soughtFor) {
	    for (String current : list) {
	        if (current.trim().equalsIgnoreCase(soughtFor)) {
	            return true;
	        }
	    }
	    return false;
	} 
	@Override 
	public void characters( char ch[], int start, int length) {
		// Text outside properties and links is ignored, so entry metadata never reaches the
		// buffer.
		if ( inProperties || inLink) 
			textBuffer.append( ch, start, length); 
	}
	@Override 
	public void endDocument() { 

	}
	/**
	 * Returns null when the column has no pattern, and an empty string for "0" or "0.". Otherwise
	 * it returns the number parsed as a date and reformatted with timestampFormat, or null after
	 * logging if that fails.
	 */
	protected String formatDateColumn( HashMap columnFormats, String fullColumnName, String dateValue ){
		String columnName = fullColumnName.replace("d:", "").toUpperCase();
		if ( columnFormats != null && columnFormats.containsKey( columnName ) ){
			if ( dateValue.equals("0") || dateValue.equals("0.") ) 
				dateValue = "";
			else {
				String dateFormat = (String)columnFormats.get( columnName );
				SimpleDateFormat dateFormatter = new SimpleDateFormat( dateFormat ); 
				Date resultDate  = null;
				String doubleString=null;
				try {	
					// BigDecimal also accepts exponent notation, which toPlainString expands; for
					// example "1.5E3" becomes "1500" before truncation.
					BigDecimal decimalValue= new BigDecimal( dateValue);
					doubleString = decimalValue.toPlainString();			
					// The number is cut to the length of the format's output. For example,
					// "12345678.9" becomes "12345678" under yyyyMMdd. A value that is no number or
					// is shorter than the format is unparseable too.
					doubleString = doubleString.substring(0, dateFormatter.format(new Date()).length());
					resultDate  = dateFormatter.parse(doubleString); 
					dateValue = timestampFormat.format(resultDate); 
				} catch( ParseException | NumberFormatException | IndexOutOfBoundsException pe ) { 
					dateValue = null;
					Logger.log( LEVEL_NONE, "Error(CPT0189): Unparseable date <" + doubleString + "> for column " + columnName + " (" +  "Date format " + (String)columnFormats.get( columnName ) + ")" ); 
				} 
			} 
		} else dateValue = null;
		return dateValue;
	}

 
	protected static final boolean DEBUG_MODE = false; 
	protected static final String PREFIX = ""; 
	protected static final String SUFFIX = ""; 
	protected static final int STATE_NONE = 0; 
	public static final int LEVEL_NONE = 0;
	public static final int LEVEL_INFO = 1;
	public static final int LEVEL_ERROR = 2;
	/**
	 * Turns control characters and DEL into spaces. Because replacement is empty, the removal
	 * branches never run, so '|' and '\' also become spaces; for example "a|b\c" becomes "a b c",
	 * which keeps the delimiter out of field values.
	 */
	public String sanitize( String value ) {
		if ( value == null ) return "";
		StringBuffer temp = new StringBuffer( value ); 
		String replacement = "";
		for( int i = 0;  i < temp.length(); i++ ) { 
			if (temp.charAt(i) < 32  || temp.charAt(i) == 127 ) { temp.setCharAt(i, ' '); }	 
			if ( (temp.charAt(i) == '|') || (temp.charAt(i) == '\\') ) {
				if ( replacement.length() > 0 && temp.charAt(i) == '\\' ) temp.replace( i, i+1, "" ); 
				else if ( replacement.length() > 0 && temp.charAt(i) == '|' ) temp.replace( i, i+1, "" ); 
				else temp.setCharAt(i, ' ');				
			} 			 

		}
		return temp.toString();
	} 
	
}
