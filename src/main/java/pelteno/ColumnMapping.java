package pelteno;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Maps one source column value onto one destination slot of a row, copying it or converting it
 * according to proc. Both indices count data columns only; convert() shifts them by one when a
 * data flag leads the row.
 */
public class ColumnMapping {

    /**
     * Marker for additional fraction.
     */
    public static final String FRACTION_MARKER = ".X6";

    /**
     * The source column name.
     */
    String source;
    /**
     * The destination column name.
     */
    String dest;

    /**
     * The source column index.
     */
    int sourceIndex;
    /**
     * The destination column index.
     */
    int destIndex;

    /**
     * The processing logic.
     */
    ColumnProc proc;

    /**
     * The optional format (used by date processing).
     */
    String format = null;

    /**
     * Flag set for combined date/time mappings.
     */
    boolean strict = false;

    /**
     * Constructor for default column mapping.
     * 
     * @param dest The column name.
     */
    public ColumnMapping(String dest) {
        // The default mapping copies the value unchanged to a destination of the same name.
        this.dest = dest;
        this.source = dest;
        this.proc = ColumnProc.PROC_NORMAL;
    }

    /**
     * Constructor with all parameters.
     * 
     * @param source The source column name.
     * @param dest The destination column name.
     * @param proc The processing logic.
     * @param format The format string (date processing).
     */
    public ColumnMapping(String source, String dest, ColumnProc proc, String format) {
        this(source, dest, proc, format, false);
    }

    /**
     * Constructor with all parameters.
     * 
     * @param source The source column name.
     * @param dest The destination column name.
     * @param proc The processing logic.
     * @param format The format string (date processing).
     * @param strict true if strict column.
     */
    public ColumnMapping(String source, String dest, ColumnProc proc, String format, boolean strict) {
        this.source = source;
        this.dest = dest;
        this.proc = proc;
        this.format = format;
        this.strict = strict;
    }

    /**
     * Overriden equality test.
     */
    public boolean equals(Object o) {
        // Only the source and dest names take part in equality; proc, format, strict and the
        // indices are ignored.
        if (o instanceof ColumnMapping) {
            if (this.source.equals(((ColumnMapping)o).source)
                && this.dest.equals(((ColumnMapping)o).dest)) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Converts the data in-place.
     * 
     * @param srcData The list of input values to be converted.
     * @param dstData The list of output values.
     * @param dataFlag The data flag in the row line.
     */
    public void convert(String[] srcData, String[] dstData, boolean dataFlag) {

        // With a data flag, position 0 holds the flag, so data column 0 sits at array position 1.
        int shift = dataFlag ? 1 : 0;
        
        if (srcData.length <= sourceIndex+shift) {
            Logger.log(0,
                    "Error(SDX76): Expecting "+srcData.length+" in source but found "+(sourceIndex+shift+1));
            return;
        }
        
        if (dstData.length <= destIndex+shift) {
            Logger.log(0,
                    "Error(SDX80): Expecting "+dstData.length+" in dest but found "+(destIndex+shift+1));
            return;
        }
        
        String s = srcData[sourceIndex+shift];

        // Each typed case writes the value only when it parses. Otherwise the destination keeps
        // what it held before.
        switch (proc) {
        case PROC_DELETE:
            // A deleted column has no destination slot.
            return;
        case PROC_NORMAL:
            dstData[destIndex+shift] = s;
            break;
        // The parsed number is discarded. Only validity matters, and the original text is written,
        // not a normalised form.
        case PROC_REPLACE_I:
        case PROC_POST_INSERT_I:
            try {
                Integer.parseInt(s);
                dstData[destIndex+shift] = s;
            } catch (NumberFormatException _ex) {/* ignore */ }
            break;
        case PROC_REPLACE_L:
        case PROC_POST_INSERT_L:
            try {
                Long.parseLong(s);
                dstData[destIndex+shift] = s;
            } catch (NumberFormatException _ex) {/* ignore */ }
            break;
        case PROC_REPLACE_F:
        case PROC_POST_INSERT_F:
            try {
                Double.parseDouble(s);
                dstData[destIndex+shift] = s;
            } catch (NumberFormatException | NullPointerException _ex) {/* ignore */ }
            break;
        case PROC_REPLACE_T:
        case PROC_REPLACE_TM:
        case PROC_POST_INSERT_T:

            try {
                // Both formats use UTC, so no offset is applied between parsing and formatting.
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                SimpleDateFormat dstSimpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dstSimpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                dstSimpleDate.setLenient(false);
                
                String stamp = s;
                String srcPattern = format;
                String fraction = "000000";
                // A format ending in FRACTION_MARKER means the value may carry a fraction after
                // its first dot. It is split off before parsing and re-appended verbatim, with no
                // padding or checks. A value ending ".123" keeps ".123"; a value with no dot gets
                // ".000000".
                if (format.endsWith(FRACTION_MARKER)) {
                    // Date formatted with fraction.
                    int dotIndex = stamp.indexOf(".");
                    if (dotIndex != -1) {
                        fraction = stamp.substring(dotIndex + 1);
                        stamp = stamp.substring(0, dotIndex);
                    }
                    // Strips the marker, so the remaining pattern is applied to the part before
                    // the dot.
                    srcPattern = format.substring(0, format.length() - FRACTION_MARKER.length());
                }

                SimpleDateFormat srcSimpleDate = new SimpleDateFormat(srcPattern);
                srcSimpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                srcSimpleDate.setLenient(false);
                
                Date srcDate = srcSimpleDate.parse(stamp);
                dstData[destIndex+shift] = dstSimpleDate.format(srcDate);
                
                if (format.endsWith(FRACTION_MARKER)) {
                    dstData[destIndex+shift] = dstData[destIndex+shift]+"."+fraction;
                }
                
            } catch (Exception _ex) {
                // On failure the event is logged and the destination is left as it was.
                Logger.logEvent(
                    "EXT", "SDX116", "Error converting "+s+" using "+format+
                    " - "+_ex);
            }
            break;
        case PROC_REPLACE_D:
        case PROC_POST_INSERT_D:

            try {

                // Handle DATE with invalid content.
                if (s != null && s.matches("^[0]+$")) {
                    // A value made only of zeros cannot be parsed as a date, so it is recorded as
                    // empty. Other parse failures are silently ignored.
                    dstData[destIndex+shift] = null;
                } else {

                    SimpleDateFormat dstSimpleDate = new SimpleDateFormat("yyyy-MM-dd");
                    dstSimpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dstSimpleDate.setLenient(false);

                    SimpleDateFormat srcSimpleDate = new SimpleDateFormat(format);
                    srcSimpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    srcSimpleDate.setLenient(false);

                    Date srcDate = srcSimpleDate.parse(s);
                    dstData[destIndex+shift] = dstSimpleDate.format(srcDate);
                }
            } catch (Exception _ex) {/* ignore */ }
            
            break;
        // TD and TT mappings write the same destination, and their results add up. The first one
        // formats its own instant. The next one adds its epoch milliseconds to that. Because
        // parsing is in UTC, a time-only value such as "013000" with "HHmmss" gives 5,400,000 ms,
        // which moves a midnight date to 01:30:00.
        case PROC_POST_INSERT_TD:
        case PROC_POST_INSERT_TT:

            // Ensure that source starts at the right starting point by patching with zeroes.
            if (proc == ColumnProc.PROC_POST_INSERT_TT) {
                // Left-pads the time to the pattern length. For "HHmmss", "93000" becomes "093000"
                // (09:30:00); unpadded, "93" would be read as the hour and rejected.
                while (s != null && format.length() > s.length()) {
                    s = "0"+s;
                }
            }
            
            try {
                
                // Empty and 0 time string in DATE should be recorded as
                // NULL in timestamp
                if (s != null &&
                    (s == null || !s.matches("^[0]+$")) ||
                    proc != ColumnProc.PROC_POST_INSERT_TT) {

                    SimpleDateFormat dstSimpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dstSimpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dstSimpleDate.setLenient(false);

                    SimpleDateFormat srcSimpleDate = new SimpleDateFormat(format);
                    srcSimpleDate.setTimeZone(TimeZone.getTimeZone("UTC"));
                    srcSimpleDate.setLenient(false);

                    String origValue = dstData[destIndex + shift];
                    Date srcDate = null;
                    // A missing date part counts as epoch 0, so the time part alone decides the
                    // result.
                    if (s == null && proc == ColumnProc.PROC_POST_INSERT_TD) {
                        srcDate = new Date(0);
                    } else {
                        srcDate = srcSimpleDate.parse(s);
                    }

                    Date additional = null;
                    if (dstData[destIndex + shift] != null && dstData[destIndex + shift].length() != 0) {

                        // Date has already been recorded. Now append the current
                        // value.

                        additional = dstSimpleDate.parse(dstData[destIndex + shift]);
                        // The stored text is read back as UTC, so its milliseconds since epoch add
                        // directly to this value's.
                        dstData[destIndex + shift] = dstSimpleDate.format(new Date(srcDate.getTime() + additional.getTime()));

                    } else {
                        dstData[destIndex + shift] = dstSimpleDate.format(srcDate);
                    }

                    // The value is kept; the warning records both inputs and both millisecond
                    // values.
                    if (dstData[destIndex + shift] != null && dstData[destIndex + shift].indexOf("-00") != -1) {
                        Logger.log(0, 
                                "Warning(SDX164): Badly formatted date " + dstData[destIndex + shift] + "(inputs "+s+" as "+format+"/"+origValue+"^"+
                                (additional)+",time="+srcDate.getTime()+"^"+(additional == null ? "null" : additional.getTime())
                                +"^"+(additional == null ? "null" : new Date(srcDate.getTime() + additional.getTime()))+")");
                    }
                } else {
                    // A zero-only time clears the whole combined column, including any date
                    // already written by TD.
                    dstData[destIndex + shift] = null;
                }
            } catch (Exception _ex) {/* ignore */ }
            
            break;
        }
    
        // A mapped slot never stays null; it becomes the empty string. A row too short for the
        // mapping was left above, with its slot untouched.
        if (dstData[destIndex+shift] == null) {
            dstData[destIndex+shift] = "";
        }
    }

    public String toString() {
        return ("src=" + source + ",dst=" + dest + ",proc=" + proc + ",format=" + format);
    }

    /**
     * Finds the first/last mapping whose source has the name in the list, or -1 if none.
     * 
     * @param list The list of column mappings.
     * @param name The name to be searched for.
     * @param first Find first.
     * @return The index if found or -1.
     */
    public static int indexOfSource(List list, String name, boolean first) {

        // With first set, returns the earliest match; otherwise returns the last one. Returns -1
        // for an empty list or no match.
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            ColumnMapping colMap = (ColumnMapping)list.get(i);
            if (colMap.source.equals(name)) {
                if (first) {
                    return i;
                } else {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Finds the highest output column position of the mappings with the given source name.
     * 
     * @param outColumns The list of output column names.
     * @param mappings The mappings info.
     * @param name The origin column name.
     * @return The max index computed.
     */
    public static int maxDestIndex(List outColumns, List mappings, String name) {

        // Destinations not found in outColumns are skipped. Returns -1 when no mapping of that
        // source lands in outColumns.
        int index = -1;
        for (int i = 0; i < mappings.size(); i++) {
            ColumnMapping colMap = (ColumnMapping)mappings.get(i);
            if (colMap.source.equals(name)) {
                int outIndex = outColumns.indexOf(colMap.dest);
                if (outIndex != -1 && outIndex > index) {
                    index = outIndex;
                }
            }
        }
        return index;
    }
}
