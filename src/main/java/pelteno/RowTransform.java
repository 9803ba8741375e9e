package pelteno;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the column mappings and output layout for a table from its column specs, then applies
 * them to rows. Spec keys take the form kind.column, where kind is col, delcol or a key starting
 * with newcol.
 */
public class RowTransform {

    /**
     * Only date attached as special type for TIMESTAMP.
     */
    public static final String DATE_ONLY_TYPE = "DATE_ONLY";

    /**
     * Default flag : Data.
     */
    public static final int DEFAULT_FLAG = 1;

    /**
     * The output columns.
     */
    List outColumns = new ArrayList();

    /**
     * The source columns.
     */
    List srcColumns = new ArrayList();

    /**
     * The list of transforms to apply.
     */
    List transforms = new ArrayList();

    /**
     * True if no transforms are applied (fast path).
     */
    boolean passThrough = true;

    /**
     * True if output row needs a header entry.
     */
    boolean needsHeader = false;

    /**
     * True if hidden columns are present.
     */
    boolean hasHiddenColumn = false;
    
    /**
     * Constructor with table info.
     * 
     * @param tableInfo The table info to be used as reference.
     */
    public RowTransform(TableInfo tableInfo) {

        // Column specs are read per table name.
        ConfigReader colReader = new ConfigReader(Settings.getConfig());
        Map colSpecs = colReader.getTableConfig(tableInfo.getName());

        Map srcColumnMap = new HashMap();
        List dstColumnNames = new ArrayList();
        List dstColumns = new ArrayList();

        // A new list, so later edits to the list do not touch tableInfo.columns.
        srcColumns = new ArrayList(tableInfo.columns);

        // Create mode 1 appends added columns at the end; any other value inserts them after their
        // source column. An unparsable value is logged and mode 0 is used.
        String defaultMode = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION,
            ConfigGroup.CREATE_MODE, "0");
        int createMode = 0;
        try {
            createMode = Integer.parseInt(defaultMode);
        } catch (NumberFormatException _ex) {
            Logger.log(0,
                    "Error(TXF051): Invalid value "+defaultMode+" for parameter "+ConfigGroup.CREATE_MODE);
        }
        
        // Compute the set of strict columns.
        Set strictCols = new HashSet();
        // The mask spec is a comma-separated list of names. Each is trimmed, upper-cased and
        // decoded before it is compared with column names.
        String maskSet = (String)colSpecs.get("mask");
        if (maskSet != null && maskSet.length() > 0) {
            String[] maskTokens = maskSet.split(",");
            for (int i = 0; i < maskTokens.length; i++) {
                strictCols.add(StringUtil.decode(maskTokens[i].trim().toUpperCase()));
            }
        }

        for (Iterator it = srcColumns.iterator(); it.hasNext(); ) {
            ColumnInfo colInfo = (ColumnInfo)it.next();

            // Remember that hidden columns are present.
            if (colInfo.hidden) {
                hasHiddenColumn = true;
            }

            // Type changes made below go to this copy, which is the one held by srcColumnMap and
            // dstColumns. The source column descriptions keep their original types.
            ColumnInfo modifiedColInfo = colInfo.copy();
            if (strictCols.contains(colInfo.name)) {
                // Flag the column as strict.
                modifiedColInfo.suppressed = DEFAULT_FLAG;
            }
            
            srcColumnMap.put(modifiedColInfo.name, modifiedColInfo);
            dstColumns.add(modifiedColInfo);
            dstColumnNames.add(modifiedColInfo.name);

            // Every source column starts with an identity mapping. Specs later change its proc or
            // add further mappings.
            transforms.add(new ColumnMapping(colInfo.name));
        }

        // outColumnNames fixes the final output order and every destIndex. dstColumns and
        // dstColumnNames hold the column descriptions and are kept in step separately.
        List srcColumnNames = new ArrayList();
        List outColumnNames = new ArrayList();

        if (colSpecs != null) {

            // Build colum names in the input.
            for (Iterator it = srcColumns.iterator(); it.hasNext(); ) {
                ColumnInfo colInfo = (ColumnInfo)it.next();
                srcColumnNames.add(colInfo.name);
                outColumnNames.add(colInfo.name);
            }

            // Apply the renaming or column add/deletion to the output names.

            Map toAdds = new HashMap();
            Map toSources = new HashMap();

            // This first pass only computes output names. Procs, types and added mappings are set
            // in the second pass below.
            for (Iterator it = colSpecs.keySet().iterator(); it.hasNext(); ) {

                String colSpec = (String)it.next();
                String newName = (String)colSpecs.get(colSpec);

                String[] nameTokens = colSpec.split("\\.");
                // Skips keys with no column part, such as mask.
                if (nameTokens.length != 2) {
                    continue;
                }

                String type = nameTokens[0];
                String origColumn = nameTokens[1];

                String[] typeTokens = newName == null ? null : newName.split("@");

                String newColumnName =
                    typeTokens == null ? null : typeTokens[0];

                // Keys are unique in the map. Any key starting with newcol is accepted, so several
                // new columns can come from one source, e.g. newcol1.A and newcol2.A.
                if (type.equals("delcol")) {

                    outColumnNames.remove(origColumn);

                } else if (type.startsWith("newcol")) {

                    List toAdd = (List)toAdds.get(origColumn);
                    if (toAdd == null) {
                        toAdd = new ArrayList();
                        toAdds.put(origColumn, toAdd);
                    }
                    toAdd.add(newColumnName);

                    // When two specs name the same new column, such as a date part and a time
                    // part, that name gets two sources.
                    List sources = (List)toSources.get(newColumnName);
                    if (sources == null) {
                        sources = new ArrayList();
                        toSources.put(newColumnName, sources);
                    }
                    sources.add(origColumn);

                } else if (type.equals("col") && newColumnName.length() > 0) {

                    // A rename keeps the column's position.
                    int colIndex = outColumnNames.indexOf(origColumn);
                    outColumnNames.remove(colIndex);
                    outColumnNames.add(colIndex, newColumnName);
                }
            }

            // Now examine the toSources to see where to insert the added
            // columns.

            // A simple case is when the added colum involves only one source
            // column.
            for (Iterator it = toSources.keySet().iterator(); it.hasNext(); ) {
                // A new column with a single source goes right after that source. Several such
                // columns for one source each land at index+1, so their relative order follows
                // HashMap iteration.
                String columnName = (String)it.next();
                List sources = (List)toSources.get(columnName);

                if (sources.size() == 1) {
                    String source = (String)sources.get(0);
                    int index = outColumnNames.indexOf(source);
                    outColumnNames.add(index+1, columnName);
                }
            }

            // The slightly more complex case involves two source columns.
            // We need to put that more to the right.
            for (Iterator it = toSources.keySet().iterator(); it.hasNext(); ) {
                // A two-source column goes after whichever source lies further right. This pass
                // runs after the single-source pass, so those insertions are already counted.
                // Sources at 2 and 5 put it at 6.
                String columnName = (String)it.next();
                List sources = (List)toSources.get(columnName);

                if (sources.size() == 2) {
                    String firstSource = (String)sources.get(0);
                    String secondSource = (String)sources.get(1);

                    int firstIndex = outColumnNames.indexOf(firstSource);
                    int secondIndex = outColumnNames.indexOf(secondSource);

                    // Moves past the source itself, so the new column follows it.
                    firstIndex++;
                    secondIndex++;

                    if (firstIndex > secondIndex) {
                        outColumnNames.add(firstIndex, columnName);
                    } else {
                        outColumnNames.add(secondIndex, columnName);
                    }
                }
            }

            // Now apply the type changes, column additions and deletions.
            for (Iterator it = colSpecs.keySet().iterator(); it.hasNext(); ) {

                boolean insertColumn = true;

                String colSpec = (String)it.next();

                String[] nameTokens = colSpec.split("\\.");
                if (nameTokens[0].equals("col")) {

                    String origColumn = nameTokens[1];
                    String typeSpec = (String)colSpecs.get(colSpec);
                    ColumnInfo colInfo = (ColumnInfo)srcColumnMap.get(origColumn);
                    
                    int index = ColumnMapping.indexOfSource(transforms, colInfo.name, true);
                    ColumnMapping colMapping = (ColumnMapping)transforms.get(index);
                    // A name before the '@' renames the column; the rest is its type change.
                    String newName = typeSpec.split("@")[0];
                    if (newName.length() > 0) {
                        colMapping.dest = colInfo.name = newName;
                        typeSpec = typeSpec.substring(newName.length());
                    }

                    if (typeSpec.equals("@I")) {
                        if (colInfo != null) {
                            colInfo.typeName = "INT";
                            colMapping.proc = ColumnProc.PROC_REPLACE_I;
                        }
                    } else if (typeSpec.equals("@L")) {
                        if (colInfo != null) {
                            colInfo.typeName = "BIGINT";
                            colMapping.proc = ColumnProc.PROC_REPLACE_L;
                        }
                    } else if (typeSpec.equals("@F")) {
                        if (colInfo != null) {
                            colInfo.typeName = "FLOAT";
                            colMapping.proc = ColumnProc.PROC_REPLACE_F;
                        }
                    } else if (typeSpec.startsWith("@M")) {
                        if (colInfo != null) {
                            colInfo.typeName = "TIME";
                            colMapping.proc = ColumnProc.PROC_REPLACE_TM;
                            // Drops the two-character code, one delimiter and the final character.
                            // "@D(yyyyMMdd)" gives "yyyyMMdd".
                            colMapping.format = typeSpec.substring(3, typeSpec.length()-1);
                        }
                    } else if (typeSpec.startsWith("@D")) {
                        if (colInfo != null) {
                            colInfo.typeName = DATE_ONLY_TYPE;
                            colMapping.proc = ColumnProc.PROC_REPLACE_D;
                            colMapping.format = typeSpec.substring(3, typeSpec.length()-1);
                        }
                    } else if (typeSpec.startsWith("@T")) {
                        if (colInfo != null) {
                            colInfo.typeName = "TIMESTAMP";
                            colMapping.proc = ColumnProc.PROC_REPLACE_T;
                            colMapping.format = typeSpec.substring(3, typeSpec.length()-1);
                        }
                    } else if (typeSpec.length() > 0) {
                        Logger.log(0, "Warning(TXF078): Invalid column specs "+typeSpec);
                    }
                    
                    // Any col spec, even one with an invalid type, turns off the pass-through
                    // path.
                    passThrough = false;
                    continue;
                }

                if (nameTokens[0].startsWith("newcol")) {

                    String origColumn = nameTokens[1];
                    String typeSpec = (String)colSpecs.get(colSpec);

                    // The value must hold exactly one '@', as in name@T(format).
                    String[] typeTokens = typeSpec.split("@");
                    if (typeTokens.length != 2) {
                        throw new RuntimeException("Invalid type change "+typeSpec+" for "+colSpec);
                    }

                    String newColumn = typeTokens[0];
                    String type = typeTokens[1];

                    ColumnInfo colInfo = (ColumnInfo)srcColumnMap.get(origColumn);

                    if (colInfo != null) {

                        // By default the new column is placed after its source; a source at
                        // position 3 puts it at 4.
                        int index = dstColumnNames.indexOf(colInfo.name);
                        ColumnInfo newColInfo = colInfo.copy();
                        
                        if (type.equals("I")) {
                            newColInfo.name = newColumn;
                            newColInfo.typeName = "INT";
                            transforms.add(new ColumnMapping(origColumn, newColumn,
                                ColumnProc.PROC_POST_INSERT_I, null));
                        } else if (type.equals("L")) {
                            newColInfo.name = newColumn;
                            newColInfo.typeName = "BIGINT";
                            transforms.add(new ColumnMapping(origColumn, newColumn,
                                ColumnProc.PROC_POST_INSERT_L, null));
                        } else if (type.equals("F")) {
                            newColInfo.name = newColumn;
                            newColInfo.typeName = "FLOAT";
                            transforms.add(new ColumnMapping(origColumn, newColumn,
                                ColumnProc.PROC_POST_INSERT_F, null));
                        } else if (type.startsWith("T")) {
                            newColInfo.name = newColumn;
                            newColInfo.typeName = "TIMESTAMP";
                            transforms.add(new ColumnMapping(origColumn, newColumn,
                                ColumnProc.PROC_POST_INSERT_T, typeTokens[1].substring(2, typeTokens[1].length()-1)));
                        } else if (type.startsWith("D")) {
                            // Date column added. Combine with time column if present.
                            ColumnMapping timeMapping = takeByDest(transforms, newColumn);
                            // A date spec and a time spec sharing one new name merge into a single
                            // TIMESTAMP column. The earlier mapping is taken out of transforms,
                            // and a TD mapping plus a TT mapping are added, both flagged strict.
                            // TD is added first, so it runs first on each row.
                            if (timeMapping == null) {
                                newColInfo.name = newColumn;
                                newColInfo.typeName = DATE_ONLY_TYPE;
                                transforms.add(new ColumnMapping(origColumn, newColumn,
                                    ColumnProc.PROC_POST_INSERT_D, typeTokens[1].substring(2, typeTokens[1].length()-1)));
                            } else {
                                
                                if (timeMapping.proc == ColumnProc.PROC_POST_INSERT_T) {
                                    newColInfo.name = newColumn;
                                    newColInfo.typeName = "TIMESTAMP";
                                    transforms.add(new ColumnMapping(origColumn, newColumn,
                                        ColumnProc.PROC_POST_INSERT_TD, typeTokens[1].substring(2, typeTokens[1].length()-1), true));
                                    transforms.add(new ColumnMapping(timeMapping.source, newColumn,
                                        ColumnProc.PROC_POST_INSERT_TT, timeMapping.format, true));
                                    
                                    // Remove old columns.
                                    for (Iterator jt = dstColumns.iterator(); jt.hasNext(); ) {
                                        ColumnInfo dstInfo = (ColumnInfo)jt.next();
                                        if (dstInfo.name.equals(newColInfo.name)) {
                                            jt.remove();
                                        }
                                    }
                                    // Drops the entry added by the earlier spec for this name, so
                                    // the column is inserted only once, at the position computed
                                    // next.
                                    dstColumnNames.remove(newColInfo.name);
                                    
                                    // Compute the right index for new column.
                                    // The column goes after the rightmost output column fed by
                                    // this source.
                                    index = ColumnMapping.maxDestIndex(dstColumnNames,
                                        transforms, colInfo.name);
                                    insertColumn = true;
                                }
                                
                            }
                        } else if (type.startsWith("M")) {
                            // Time column added. Combine with date column if present.
                            ColumnMapping dateMapping = takeByDest(transforms, newColumn);
                            if (dateMapping == null) {
                                newColInfo.name = newColumn;
                                newColInfo.typeName = "TIME";
                                transforms.add(new ColumnMapping(origColumn, newColumn,
                                    ColumnProc.PROC_POST_INSERT_T, typeTokens[1].substring(2, typeTokens[1].length()-1)));
                            } else {
                                
                                if (dateMapping.proc == ColumnProc.PROC_POST_INSERT_D) {
                                    newColInfo.name = newColumn;
                                    newColInfo.typeName = "TIMESTAMP";
                                    transforms.add(new ColumnMapping(dateMapping.source, newColumn,
                                        ColumnProc.PROC_POST_INSERT_TD, dateMapping.format, true));
                                    transforms.add(new ColumnMapping(origColumn, newColumn,
                                        ColumnProc.PROC_POST_INSERT_TT, typeTokens[1].substring(2, typeTokens[1].length()-1), true));
                                    
                                    // Remove old columns.
                                    for (Iterator jt = dstColumns.iterator(); jt.hasNext(); ) {
                                        ColumnInfo dstInfo = (ColumnInfo)jt.next();
                                        if (dstInfo.name.equals(newColInfo.name)) {
                                            jt.remove();
                                        }
                                    }
                                    dstColumnNames.remove(newColInfo.name);
                                    
                                    // Compute the right index for new column.
                                    index = ColumnMapping.maxDestIndex(dstColumnNames,
                                        transforms, colInfo.name);
                                    insertColumn = true;
                                }
                                
                            }
                            
                        } else {
                            Logger.log(0,
                                "Warning(TXF131): Invalid column specs "+typeSpec);
                        }
                        
                        // Build the set of output columns.
                        if (!insertColumn) {
                            for (int i = 0; i < dstColumns.size(); i++) {
                                ColumnInfo dstInfo = (ColumnInfo)dstColumns.get(i);
                                if (newColInfo.name.equals(dstInfo.name)) {
                                    dstInfo.typeName = newColInfo.typeName;
                                }
                            }
                        } else {
                            if (newColInfo.typeName.equals(RowTransform.DATE_ONLY_TYPE)) {
                                newColInfo.typeName = DATE_ONLY_TYPE;
                            }
                            
                            // In mode 1 the column is appended to the descriptions only. Its
                            // position in the output order is still the one chosen in the first
                            // pass.
                            if (createMode == 1) {
                                // Create at end.
                                dstColumns.add(newColInfo);
                                dstColumnNames.add(newColInfo.name);
                            } else {
                                // Insert after the specific column.
                                dstColumns.add(index+1, newColInfo);
                                dstColumnNames.add(index+1, newColInfo.name);
                            }
                        }
                        passThrough = false;
                    }
                    continue;
                }

                if (nameTokens[0].startsWith("delcol")) {

                    String origColumn = nameTokens[1];
                    ColumnInfo colInfo = (ColumnInfo)srcColumnMap.get(origColumn);
                    // A column not in the table has nothing to delete.
                    if (colInfo == null) {
                        continue;
                    }
                    dstColumns.remove(colInfo);
                    dstColumnNames.remove(colInfo.name);
                    
                    int index = ColumnMapping.indexOfSource(transforms, colInfo.name, true);
                    ColumnMapping colMapping = (ColumnMapping)transforms.get(index);

                    if (colInfo != null) {
                        colInfo.typeName = "VARCHAR"; // change to varchar to allow for
                                                  // strings
                        colMapping.proc = ColumnProc.PROC_DELETE;
                    }
                    passThrough = false;
                }
            }
        }

        // Add the dataflag column.
        if (Logger.hasDataFlag(tableInfo)) { // has dataflag column
            // Records that rows of this table carry a leading data flag column.
            needsHeader = true;
        }

        for (Iterator it = transforms.iterator(); it.hasNext(); ) {
            ColumnMapping colMapping = (ColumnMapping)it.next();
            // Indices are resolved only now, after all insertions and removals have moved
            // positions. A name that is absent gives -1.
            colMapping.sourceIndex = srcColumnNames.indexOf(colMapping.source);
            colMapping.destIndex = outColumnNames.indexOf(colMapping.dest);
        }

        // Rebuild the dstColumns in order by name.
        outColumns = new ArrayList();
        // Output descriptions follow the order of outColumnNames and are looked up by name. An
        // output name with no description yields a null entry.
        Map dstNameMap = new HashMap();
        for (Iterator it = dstColumns.iterator(); it.hasNext(); ) {
            ColumnInfo colInfo = (ColumnInfo)it.next();
            dstNameMap.put(colInfo.name, colInfo);
        }
        for (Iterator it = outColumnNames.iterator(); it.hasNext(); ) {
            outColumns.add(dstNameMap.get(it.next()));
        }
    }

    /**
     * Takes the mapping that refers to the destination (text). If found, it is returned.
     * 
     * @param transforms The column mapping placed through transformation.
     * @param destCol The column to look for.
     * @return The mapping found.
     */
    private ColumnMapping takeByDest(List transforms, String destCol) {

        // Removes the mapping it returns, so the caller can replace it. Returns null when no
        // mapping has that destination.
        for (Iterator it = transforms.iterator(); it.hasNext(); ) {
            ColumnMapping mapping = (ColumnMapping)it.next();
            if (mapping.dest.equals(destCol)) {
                it.remove();
                return mapping;
            }
        }
        // None found.
        return null;
    }

    /**
     * Applies the transform to an input row and returns the row (text) to be inserted into
     * the temporary file. Does not deal with hidden columns.
     * 
     * @param rowString The row to apply transformation to.
     * @param needsHeader True if a data flag column should be added.
     * @param needsTrailer True if needs a trailer.
     * @return The transformed row.
     */
    public String transform(String rowString, boolean needsHeader, boolean needsTrailer) {
        return transformLine(rowString, needsHeader, needsTrailer, false);
    }

    /**
     * Applies the transform to an input row and returns the row (text) to be inserted into
     * the temporary file.
     * 
     * @param rowString The row to apply transformation to.
     * @param needsHeader True if a data flag column should be added.
     * @param needsTrailer True if needs a trailer.
     * @param useHidden If hidden columns should be added to result.
     * @return The transformed row.
     */
    public String transformLine(String rowString, boolean needsHeader,
        boolean needsTrailer, boolean useHidden) {

        // Values are joined with "|", and null becomes empty. ["1","a",null] gives "1|a|".
        String[] values = transformRaw(rowString, needsHeader, needsTrailer, useHidden);

        // Format for output.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buffer.append("|");
            }
            buffer.append(values[i] == null ? "" : values[i]);
        }

        // The trailer adds one more separator, so "1|a|" becomes "1|a||".
        if (needsTrailer) {
            buffer.append("|");
        }

        return buffer.toString();
    }

    /**
     * Applies the transform to an input row and returns the row (text) to be inserted into
     * the temporary file.
     * <br>
     * Each value in the input result set is converted to string using the default
     * getString(index) method.
     * 
     * @param rowSet The row to read the values from.
     * @param columnCount The number of columns to read.
     * @param needsHeader True if a data flag column should be added.
     * @param needsTrailer True if needs a trailer.
     * @param useHidden If hidden columns should be added to result.
     * @return The transformed row.
     */
    public String[] transformRow(ResultSet rowSet, int columnCount, boolean needsHeader,
        boolean needsTrailer, boolean useHidden) {
        
        try {
            // Get the value for each column.
            String[] values = new String[columnCount];
            // JDBC column indices start at 1.
            for (int i = 0; i < columnCount; i++) {
                values[i] = rowSet.getString(i + 1);
            }

            return transformValues(values, needsHeader, needsTrailer, useHidden);

        } catch (SQLException _ex) {
            throw new SlicingException("Error(TXF166): Error fetching data", _ex);
        }
    }

    /**
     * Applies the transform to an input row and returns the row (text) to be inserted into
     * the temporary file.
     * 
     * @param rowString The row to apply transformation to.
     * @param needsHeader True if a data flag column should be added.
     * @param needsTrailer True if needs a trailer.
     * @param useHidden If hidden columns should be added to result.
     * @return The transformed row.
     */
    public String[] transformRaw(String rowString, boolean needsHeader,
        boolean needsTrailer, boolean useHidden) {

        // Split the input to different fields.
        String[] values = CsvParser.parse(rowString);
        return transformValues(values, needsHeader, needsTrailer, useHidden);
    }

    /**
     * Applies the transform to an input array of values and returns the row (values)
     * read from input. You may specify if the hidden columns should be returned.
     * 
     * @param srcValues A list of input values.
     * @param needsHeader True if a data flag column is present at the beginning.
     * @param needsTrailer True if needs a trailer.
     * @param useHidden If hidden columns should be added to result.
     * @return The transformed row.
     */
    public String[] transformValues(String[] srcValues, boolean needsHeader, boolean needsTrailer, boolean useHidden) {

        int offset = needsHeader ? 1 : 0;

        // One slot per output column, plus one for the data flag, plus a final slot for the last
        // input value. Three output columns with a header give 5 slots.
        int valueCount = outColumns.size()+offset+1; // Add a trailing extra column.
        String[] values = new String[valueCount];

        // With no specs applied, input and output layouts match, so values are copied by position
        // without running mappings.
        if (passThrough) {
            
            int outIndex = 0;
            int inIndex = 0;
            
            // Hidden values are absent from the input, so their output slots stay null and the
            // input index does not advance. For columns A, hidden H, B and input [a,b,t], the
            // result is [a,null,b,t].
            if (hasHiddenColumn && !useHidden) {
                
                // Skip hidden column.
                if (needsHeader) {
                    values[outIndex++] = srcValues[inIndex++];
                }

                // this.srcColumns is the column list; srcValues holds the row's values.
                for (ColumnInfo info : (List<ColumnInfo>)this.srcColumns) {
                    if (info.hidden) {
                        outIndex++;
                    } else {
                        values[outIndex++] = srcValues[inIndex++];
                    }
                }

                // Final
                while (inIndex < srcValues.length && outIndex < values.length) {
                    // Copies the remaining input, such as the trailing value, as far as the output
                    // has room.
                    values[outIndex++] = srcValues[inIndex++];
                }
                
            } else {

                // Simple case.
                for (int i = 0; i < srcValues.length; i++) {
                    // Input beyond the output size is dropped; slots with no input stay null.
                    if (values.length > i) {
                        values[i] = srcValues[i];
                    }
                }
            }
            
            // Return normal case.
            return values;
        }

        // Save the data flag if present.
        if (needsHeader) {
            // The flag and the trailing value are copied before the mappings run. The mappings
            // then write only the data slots between them.
            values[0] = srcValues[0];
        }
        values[values.length-1] = srcValues[srcValues.length-1];

        // Apply transforms to the values.
        for (Iterator it = transforms.iterator(); it.hasNext(); ) {
            // Mappings run in list order. Order matters where TD and TT accumulate into one slot.
            ColumnMapping transform = (ColumnMapping)it.next();

            // Use source as index as source columns is unmodified.
            transform.convert(srcValues, values, needsHeader);
        }

        return values;
    }

    /**
     * Returns the list of output columns.
     * 
     * @return The list of output columns.
     */
    public List getOutputColumns() {
        return outColumns;
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("xform=" + Arrays.asList(new List[] { transforms }));
        buffer.append("\nsrc=" + Arrays.asList(new List[] { srcColumns }));
        buffer.append("\ndst=" + Arrays.asList(new List[] { outColumns }));
        return buffer.toString();
    }
}
