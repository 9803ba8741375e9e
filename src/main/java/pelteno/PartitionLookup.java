/*
 * Looks up a table's configured partition_folder template and uses it to turn rows into partition
 * names, returning null when the table has no template.
 */
package pelteno;

import java.util.Map;

/**
 * class that resolve the partition underlying the give iteration
 *
 */
public class PartitionLookup {
  String partitionFolder = null;
  FormatParser template = null;
  String tableKey = null;
  /**
   * Builds the key "<scope>:<part1>.<part2>" from the split name, with scope "default" when none
   * is given; with no entry or no partition_folder, template stays null.
   */
  public PartitionLookup(ConfigGroup conf,String tableName) {
    String[] nameParts = StringUtil.splitPrefixedName(tableName);
    // the default scope is used, if none is found in table name
    if(nameParts[0] == null){
      nameParts[0] = "default";
    }
    tableKey = nameParts[0]+":"+nameParts[1]+"."+nameParts[2];
    ConfigReader configReader = new ConfigReader(conf);
    Map entry = configReader.getTableConfig(tableKey);
    if(entry == null){
      Logger.log(0, "Warning(SPI70): Entry for table "+tableKey+" not found" );
    }
    if(entry != null){
      partitionFolder = (String)entry.get("partition_folder");
      if(partitionFolder != null) {
        template = new FormatParser(partitionFolder); 
      }
    }
  }

  public boolean hasPartitionFolder(){
    if(partitionFolder != null) {
      return true;
    } else {
      return false;
    }
  }
  
  public String resolvePartition(String[] row) {
    // Returns null when no template was built; otherwise returns the name formatted from the row.
    if(template != null){
      return template.formatName(row);
    } else {
      return null;
    }
  }
}
