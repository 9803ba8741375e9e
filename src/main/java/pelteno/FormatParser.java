/*
 * Turns a template string into an ordered list of FormatToken segments and uses that list in both
 * directions. formatName joins each token's sanitized value for a row into a name. parseValues
 * compiles the tokens' regexes into one pattern and stores each captured piece back in its token.
 * Text of the form @n(...) binds every %-spec inside the parentheses to row[n+1]. All other text,
 * including text between the specs, becomes literal tokens. The constructor builds the list once,
 * and every later call shares it, so each parseValues call overwrites the values left by the
 * previous one.
 */
package pelteno;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * parse the string template and expose methods to parse the values from a partition name
 *
 */
public class FormatParser {
  /**
   * Holds the tokens in template order. formatName relies on that order to join the pieces, and
   * parseValues relies on it to pair capture group i+1 with segment i.
   */
  List segments = new ArrayList();
  
  /**
   * Demo rows for main: column 4 holds a date in the yyyy-MM-dd HH:mm:ss layout that the date
   * conversions slice by fixed offsets.
   */
  static String[][]sampleRows = { {"tab", "A", "1", "MAJ", "2018-01-01 23:45:16"}, 
                                  {"tab", "A", "123345", "MAJOR", "2018-07-01 12:34:23"},  
                                  {"tab", "A", "123456", "MINOR", "2018-10-10 11:33:55"}
                                   };
  static String[]columnNames = { "cust_id", "cust_code", "cust_date"};
  
  
  public static void main(String[] args) {
    // For the first row this prints
    // /2018-01-01-01-03-01-06-23/00000000-00000001-0/MAJ-MAJ_part_____, because @3 reads row[4],
    // @1 reads "1", @2 reads "MAJ", and the five trailing symbols become underscores.
    String format = "/@3(%y-%M-%d-%q-%Q-%r-%R-%H)/@1(%8.4i-%8i-%.2i)/@2(%s-%3s)_part$#@!~";
    FormatParser fp = new FormatParser(format);
    System.out.println("Format: "+format);
    for (int i = 0; i < sampleRows.length; i++) {
      System.out.println(Arrays.asList(sampleRows[i]));
      String partitionName = fp.formatName(sampleRows[i]);
      System.out.println("Name:"+partitionName);
      fp.parseValues(partitionName);
      for (FormatToken ft:(List<FormatToken>)fp.segments) {
        System.out.println("\t"+ft.getValue());
      }
      System.out.println();
    }
  }

  public FormatParser(String format) {
    // @<column index>(<formats>)
    Pattern columnFormatPattern = Pattern.compile("@([0-9]+)\\(([^)]+)\\)");
    // %[width][.precision]<conversion>
    Pattern simpleFormatPattern = Pattern.compile("%([0-9\\.]*)([yMdqQrRHis])");
    Matcher columnMatcher = columnFormatPattern.matcher(format);
    StringBuffer columnMarks = new StringBuffer();
    int columnStart = 0;
    // Each match is one @n(...) group; columnStart marks where the previous group ended, so the
    // gap between two groups becomes a literal token.
    while ( columnMatcher.find() ) {
      int newColumnStart = columnMatcher.start();
      int newColumnEnd   = columnMatcher.end();
      // non matching string header
      if (newColumnStart > columnStart) {
        segments.add(new FormatToken(format.substring(columnStart, newColumnStart)));
      }
      String fmt = columnMatcher.group(2);
      Matcher matcher = simpleFormatPattern.matcher(fmt);
      int start = 0;
      // Specs inside a group are scanned the same way, so separators such as the '-' in %y-%M stay
      // as literal tokens.
      while ( matcher.find() ) {
        int newstart = matcher.start();
        int newend   = matcher.end();
        String group = matcher.group();
        // non matching string header
        if (newstart > start) {
          segments.add(new FormatToken(fmt.substring(start, newstart)));
        }
        if(group.startsWith("@")){
          start = newend;
          continue;
        }
        // The column number comes from the outer group, so every spec in one group reads the same
        // row cell.
        segments.add(new FormatToken(group, columnMatcher.group(1)));
        start = newend;
      }
      // non matching string trailer of the column formats
      if (fmt.length() > start) {
        segments.add(new FormatToken(fmt.substring(start)));
      }
      columnMarks.append("*");
      columnStart = newColumnEnd;
    }
    // non matching string trailer
    if (format.length() > columnStart) {
      segments.add(new FormatToken(format.substring(columnStart)));
    }
  }

  public String formatName(String[] row){
    StringBuffer partitionName = new StringBuffer();
    for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
      FormatToken ft = (FormatToken) iterator.next();
      partitionName.append(ft.toSafeString(row));
    }
    return partitionName.toString();
  }
  
  public void parseValues(String partitionName){
    StringBuilder sb = new StringBuilder();
    for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
      FormatToken ft = (FormatToken) iterator.next();
      // Each segment gets exactly one capture group, and toRegex adds no groups of its own, so the
      // numbering of groups matches the order of segments.
      sb.append("(");
      sb.append(ft.toRegex());
      sb.append(")");
    }
    Pattern p = Pattern.compile(sb.toString());
    Matcher m = p.matcher(partitionName);
    // The match is not anchored, and if it fails, m.group throws IllegalStateException; the name
    // must therefore contain text that fits the whole template.
    m.find();
    
    for (int i = 0; i < segments.size(); i++) {
      FormatToken ft = (FormatToken)segments.get(i);
      ft.setValue(m.group(i+1));
    }
  }

  public HashMap buildTypeMap() {
    HashMap retval = new HashMap();
    for (Iterator iterator = segments.iterator(); iterator.hasNext();) {
      FormatToken ft = (FormatToken) iterator.next();
      // Keys are column+1, so all specs of one @n group share a key and the last one wins; literal
      // tokens are skipped.
      if(ft.index != -1){
        retval.put(ft.index, ft.getType());
      }
    }
    return retval;
  }

  public List getSegments() {
    // Returns the field itself, so callers see the values set by parseValues and share any changes
    // they make.
    return segments;
  }
}
