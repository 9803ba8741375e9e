package pelteno;

import com.amazonaws.util.EC2MetadataUtils;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

//===============================================================================================
/**
 * Row writer that accepts CSV formatted data and produces an optionally
 * compressed output file using the settings provided in the configuration.
 */
//===============================================================================================


public class FileRecordWriter extends RowWriter {
    
    // Private data members
    //-----------------------------------------------------------------------------------------------
    public static int batchSize = 100000;
    public static boolean checkEnabled = true;
    /** Not currently used */
    long firstWriteMillis = 0;
    /** Total length of the record data written */
    long byteCount = 0;
    /** Not currently used */
    int pendingCount = 0;
    /** Number of records written to the file */
    int recCount = 0;
    /** Not currently used */
    int flushCount = 0;
    /** Table name */
    String tableName;
    /** Name of the file we are creating */
    String fileName;
    /**
     * The same zero-length array is returned on every call to getResults, because this writer
     * produces no result rows.
     */
    String[][] emptyResults = new String[0][];
    /** Writer stream */
    PrintWriter writer;
    /**
     * This flag is static and is cleared after the first failed metadata lookup, so later
     * checkLicense calls in the same JVM skip the EC2 query.
     */
    static boolean useEc2Check = true;
    // Constructor
    //-----------------------------------------------------------------------------------------------
    
    /**
     * Construct writer with a table name and file name
     * 
     * @param name
     *            Table name
     * @param fileName
     *            File to write output to
     */
    public FileRecordWriter(String name, String fileName) {
        tableName = name;
        this.fileName = fileName;
    }
    
    // Public methods
    //-----------------------------------------------------------------------------------------------
    
    @Override
    public String[][] getResults() {
        return emptyResults;
    }
    
    /**
     * Return the name of the output file
     * 
     * @return File name
     */
    public String getFileName() {
        return fileName;
    }
    
    @Override
    public void write(String line) {
        // The server type is read again for every line. Types starting with "rds.sstore" go
        // through writeEscaped, which drops the last field and marks empty ones.
        String serverType = (String) Settings.getConfig().getSection(
                ConfigGroup.OUTPUT_SECTION, ConfigGroup.SERVER_GROUP).get(ConfigGroup.SERVER_TYPE);
        if (serverType.startsWith("rds.sstore"))
            writeEscaped(line);
        else
            writeLine(line);
        // startMillis is set only by the first write; size counts every line passed in.
        if (startMillis == 0)
            startMillis = System.currentTimeMillis();
        size++;
    }
    
    // Protected methods
    //-----------------------------------------------------------------------------------------------
    
    @Override
    protected void writeLine(String line) {
        // The incoming format is "id|modifier|record", so create a line with
        // "modifier|record" followed by the record number
        String parts[] = line.split("\\|", 3);
        
        // Write the rest of the line to the stream
        synchronized (parts) {
            // The record number follows the record text with no separator. For example,
            // "42|I|x,y," with recCount 0 is written as "I|x,y,1", and the leading id is dropped.
            writer.println(parts[1] + '|' + parts[2] + (recCount + 1));
            // This counts only the characters of the record text. It excludes the modifier,
            // separators, record number and newline, and it is measured before UTF-8 encoding.
            byteCount += parts[2].length();
            recCount++;
        }
    }
    
    @Override
    protected void flushWriter() {
        writer.flush();
    }
    
    @Override
    public String getHeader() {
        return null;
    }
    
    @Override
    public void openWriter(String headerLine) {
        // A non-empty codec setting in the active settings wins. Otherwise the default gzip flag
        // is used, where "y" in any case selects GZIP. An unrecognised codec value leaves the
        // codec empty, so the output is uncompressed.
        String codec = "";
        
        String comp = Settings.getConfig().getValue(ConfigGroup.CSV_SECTION,
                ConfigGroup.CSV_GROUP, ConfigGroup.CSV_CODEC, "");
        if (comp.length() == 0) {
            // If no codec is set, use the default gzip setting
            comp = Settings.getConfig().getValue(ConfigGroup.CSV_SECTION,
                    ConfigGroup.CSV_GROUP, ConfigGroup.CSV_GZIP, "y");
            if (comp != null && comp.equalsIgnoreCase("y"))
                codec = "GZIP";
        } else {
            // Check codec string from config
            if (comp.equalsIgnoreCase("csv.none"))
                codec = "";
            else if (comp.equalsIgnoreCase("csv.gzip"))
                codec = "GZIP";
            else if (comp.equalsIgnoreCase("csv.bzip2"))
                codec = "BZIP2";
        }
        // Every branch writes UTF-8 whatever the platform default is. FileOutputStream replaces
        // any existing file with the same name.
        try {
            // Open the file using UTF-8 character set
            if (codec.equals("GZIP"))
                writer = new PrintWriter(new OutputStreamWriter(
                        new GZIPOutputStream(new FileOutputStream(fileName)),
                        "utf-8"));
            else if (codec.equals("BZIP2"))
                writer = new PrintWriter(new OutputStreamWriter(
                        new BZip2CompressorOutputStream(new FileOutputStream(
                                fileName)), "utf-8"));
            else
                writer = new PrintWriter(new OutputStreamWriter(
                        new FileOutputStream(fileName), "utf-8"));
        } catch (Exception e) {
            Logger.log(0, "Error(SSW56): " + e);
            throw new SlicingException(
                    "Error(SSW56): Unable to create file, error is " + e, e);
        }
    }
    
    @Override
    public void close() {
        try {
            // Closing the PrintWriter also closes the compressor stream, which writes the gzip or
            // bzip2 trailer. Until then a compressed file is incomplete.
            writer.close();
        } catch (Exception e) {
            Logger.log(0, "Error(SSW66): " + e);
            throw new SlicingException(
                    "Error(SSW66): Unable to close file, error is " + e, e);
        }
    }
    
    @Override
    public void shutdown() {
        // Write an end of extract message to the stream
        writeLine("0|X|");
        // The end marker is written before close so that it lands in the same stream.
        close();
    }
    
    /**
     * Write a single line for S-Store, with each empty field written as "\N"
     * so that it is not missed. The last field is not written.
     * 
     * @param rec
     *            CSV record to write
     */
    public void writeEscaped(String rec) {
        // For parsed fields [1, I, "", x, z] this builds "1|I|\N|x|". writeLine then treats "1" as
        // the id and writes "I|\N|x|" followed by the record number.
        String parts[] = CsvParser.parse(rec);
        StringBuffer sb = new StringBuffer();
        int length = parts.length;
        for (int i = 0; i < length; i++) {
            String part = parts[i];
            if (i < length - 1) {
                sb.append(part.length() == 0 ? "\\N" : part);
                sb.append("|");
            }
        }
        writeLine(sb.toString());
    }
    
    /*
     * Derives a key from a seed string and four values that are encoded into
     * the first characters of the key.
     */
    // CHECKSTART
    public static String buildKey(String seed, int mday, int mon, int year,
            int dict) {
        // Any '.' characters in keyPart are removed before it is appended to the seed.
        String keyPart = "KEY_SALT_PLACEHOLDER";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keyPart.length(); i++) {
            if (keyPart.charAt(i) != '.')
                sb.append(keyPart.charAt(i));
        }
        keyPart = sb.toString();
        
        // Values 0 to 25 map to 'A' to 'Z' and higher values map to '1' onwards, so a day of 27
        // becomes '2'. The mday parameter is reused as scratch space below.
        char key[] = new char[4];
        
        if (mday < 26)
            key[0] = (char) (65 + mday);
        else
            key[0] = (char) (49 + (mday - 26));
        key[1] = (char) (65 + mon);
        // Year and dict are reduced by 25 once when they are over 25, so a year of 30 is encoded
        // as 'F'.
        mday = year;
        if (mday > 25)
            mday -= 25;
        key[2] = (char) (65 + mday);
        mday = dict;
        if (mday > 25)
            mday -= 25;
        key[3] = (char) (65 + mday);
        
        seed = seed + keyPart + key[0] + key[1] + key[2] + key[3];
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println("Error:" + e);
        }
        // getBytes uses the platform default charset, so a seed with non-ASCII characters can hash
        // differently on different platforms.
        byte[] dataBytes = seed.getBytes();
        
        // Get a 16 byte message digest
        byte[] mdbytes = md.digest(dataBytes);
        // This packs the 16 digest bytes five at a time: bytes 0 to 4 go into v[0], 5 to 9 into
        // v[1], 10 to 14 into v[2] and byte 15 into v[3]. The bytes are signed, so a partial sum
        // can go negative.
        int pos = 0;
        long v[] = new long[4];
        for (int i = 0; i < mdbytes.length; i++) {
            v[pos] <<= 8;
            v[pos] += mdbytes[i];
            if ((i + 1) % 5 == 0)
                pos++;
        }
        
        // Each long is preceded by key[i], then emits 5 bits at a time, low bits first, as 'A' to
        // 'Z' or '1' to '6'. Dashes split the text into groups of five. Output stops at 35
        // characters, which puts key[0] to key[3] at indexes 0, 10, 21 and 32.
        StringBuffer sb1 = new StringBuffer();
        for (int i = 0; i < v.length; i++) {
            int newVal;
            char c;
            if (i < key.length)
                sb1.append(key[i]);
            if ((sb1.length() + 1) % 6 == 0)
                sb1.append("-");
            for (int j = 0; j < 8; j++) {
                newVal = (int) (v[i] & 0x1f);
                if (newVal < 26) {
                    c = (char) ('A' + newVal);
                } else {
                    c = (char) ('1' + (newVal - 26));
                }
                sb1.append(c);
                v[i] >>= 5;
                if ((i == v.length - 1 && j > 1) || sb1.length() >= 35)
                    break;
                if ((sb1.length() + 1) % 6 == 0)
                    sb1.append("-");
            }
        }
        // Return the new key
        return sb1.toString();
    }
    
    /**
     * Check whether the program runs as a marketplace instance on EC2, or
     * else whether the stored key is valid. The key is rebuilt with buildKey
     * from the values encoded in it and compared with the stored key; the
     * encoded values hold the expiry date.
     * 
     * @return Array of objects with 0 - true if valid, 1 - key, 2 - validation
     *         message, 3 - true if running as a marketplace instance
     */
    public static Object[] checkLicense() {
        // The slots are filled as the javadoc describes. Slot 3 is set on every return path.
        Object[] keyVals = new Object[4];
        String key = Settings.getConfig().getValue("key", "");
        
        int port = Run.port;
        
        // First check if running under amazon.
        if (useEc2Check) {
            // Outside EC2 the metadata lookup throws, and the catch turns off this check for later
            // calls.
            try {
                boolean xAccess = false;
                List<String> codes = EC2MetadataUtils.getProductCodes();
                for (String code : codes) {
                    if (isProductCode(code)) {
                        xAccess = true;
                        break;
                    }
                }
                
                if (xAccess) {
                    keyVals[1] = "Exam"
                            + (keyVals == null ? "" : "plesoft")
                            + (keyVals == null ? "" : " Mar")
                            + "ketp"
                            + (keyVals == null ? "" : "lace A") + "MI";
                    keyVals[3] = true;
                    // On a matching instance, validity depends only on the port. The stored key is
                    // not read on this path.
                    if (port != AppConfig.REQUIRED_PORT) {
                        keyVals[0] = false;
                        keyVals[2] = "Por" + (keyVals == null ? "" : "t must be ")
                                + AppConfig.REQUIRED_PORT;
                    } else {
                        keyVals[0] = true;
                        keyVals[2] = (keyVals == null ? "" : "Va") + "lid";
                    }
                    return keyVals;
                }
            } catch (Exception ex) {
                // Not running under Amazon
                useEc2Check = false;
            }
        }
        
        // For normal setups, check the license
        String cfgKey = AppConfig.KEY_PREFIX + Run.host + port;
        // The base key is tied to host and port, so a key built for one host and port fails on
        // another. keyVals[1] reports this base key with the product name.
        cfgKey = FileRecordWriter.buildKey(cfgKey, 0, 0, 0, 0);
        keyVals[1] = AppConfig.PRODUCT_NAME + "-" + cfgKey;
        int mday = 0, mon = 0, year = 0, maxRecs = 0;
        // A key of 32 characters or fewer leaves all four values at 0. Decoding mirrors buildKey:
        // a letter gives 0 to 25 and a digit from '1' gives 26 and up, so 'C' reads as 2 and '2'
        // reads as 27.
        if (key != null && key.length() > 32) {
            // Extract the key fields
            mday = key.charAt(0);
            if (mday > '9')
                mday = (mday - 'A');
            else
                mday = ((mday - '1') + 26);
            mon = key.charAt(10);
            if (mon > 'Z')
                mon = ((mon - '1') + 26);
            else
                mon = (mon - 'A');
            year = key.charAt(21);
            if (year > 'Z')
                year = ((year - '1') + 26);
            else
                year = (year - 'A');
            // This undoes the minus 25 that buildKey applies to years over 25. A year of 30 is
            // stored as 'F', reads as 5 and comes back as 30.
            if (year < 10)
                year += 25;
            maxRecs = key.charAt(32);
            if (maxRecs > 'Z')
                maxRecs = ((maxRecs - '1') + 26);
            else
                maxRecs = (maxRecs - 'A');
        }
        String keyCode = buildKey(cfgKey, mday, mon, year, maxRecs);
        
        // When the host-bound key does not match, a second key built from a fixed seed,
        // independent of host and port, is tried with the same values.
        if (!keyCode.equals(key)) {
            keyCode = buildKey("" + Integer.toHexString(0xAAAAA).toUpperCase()
                    + "-" + Integer.toHexString(0xBBBBB).toUpperCase() + "-"
                    + Integer.toHexString(0xCCCCC).toUpperCase() + "-"
                    + Integer.toHexString(0xDDDDD).toUpperCase() + "-"
                    + Integer.toHexString(0xEEEEE).toUpperCase() + "-" + "FFFFF", mday, mon,
                    year, maxRecs);
        }
        if (key != null && keyCode.equals(key)) {
            // The year is held as an offset from 2000, and the 1-based month becomes Calendar's
            // 0-based month.
            year += 2000;
            mon--;
            Calendar cal = Calendar.getInstance();
            // A matching key whose date is before today is reported as expired. A mismatched key
            // gets the same message in the else branch.
            if (year < cal.get(Calendar.YEAR)
                    || (year == cal.get(Calendar.YEAR) && mon < cal
                            .get(Calendar.MONTH))
                    || (year == cal.get(Calendar.YEAR)
                            && mon == cal.get(Calendar.MONTH) && mday < cal
                            .get(Calendar.DAY_OF_MONTH))) {
                keyVals[0] = false;
                keyVals[2] = "L"
                        + (mday == 0 ? "" : "ice")
                        + "nce "
                        + (mon < -1000 ? "" : "exp") + "ired";
            } else {
                // For a current key, the message shows the expiry date as "dd MMM yyyy".
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, mon);
                cal.set(Calendar.DATE, mday);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                keyVals[0] = cal.after(Calendar.getInstance());
                keyVals[2] = "Ex"
                        + (mon < -1000 ? "" : "pire") + "s on "
                        + sdf.format(cal.getTime());
            }
        } else {
            keyVals[0] = false;
            keyVals[2] = "L"
                    + (mday < 0 ? "" : "ice")
                    + "nce "
                    + (mon < -1000 ? "" : "exp") + "ired";
        }
        // The key path always reports that this is not a marketplace instance.
        keyVals[3] = false;
        return keyVals;
    }
    
    /**
     * If running on EC2 servers, this code checks the specified product codes are correct.
     * 
     * @param code Product code from instance metadata
     * @return Returns true if a valiid product code.
     */
    private static boolean isProductCode(String code) {
        // The comparison is exact and calls equals on code, so code must not be null.
        return code.equals("PRODUCT" + (code != null ? "_CODE" : "")
                + "_PLACE" + (code != null ? "HOLD" : "")
                + "ER");
    }
    // CHECKEND
    
    @Override
    public String toString() {
        return "Tab: " + tableName + ", File: " + fileName + ", Recs: "
                + recCount + ", Size: " + byteCount;
    }
    
}
