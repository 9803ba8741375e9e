/*
 * Holds one piece of a template: either literal text (index -1) or a conversion bound to one row
 * cell, with an optional width and precision. resolveValue computes the piece for a row, and
 * toSafeString sanitizes it for a name. toRegex builds a pattern aimed at that sanitized output,
 * so a name can be split back into pieces that are stored through setValue. Date conversions slice
 * fixed character ranges of the cell, strings are uppercased and cut, and integers are rounded
 * down and zero-padded.
 */
package pelteno;

/**
 * one token of the format string, it can represent either the string literal or a format parameter
 *
*/
public class FormatToken {

  /**
   * Stays ' ' for literal tokens, which toString uses to decide whether to print the text or the
   * spec.
   */
  private char conversion = ' ';
  private String text;
  private int width = -1;
  private int precision = -1;

  /**
   * Either -1 for a literal or the row position the token reads; FormatParser.buildTypeMap reads
   * it directly.
   */
  int index;
  /**
   * Empty until FormatParser.parseValues stores the captured piece.
   */
  String value = "";


  public FormatToken(String text){
    this.text = text;
    this.index = -1;
  }

  /**
   * "%8.4i" gives conversion 'i', width 8 and precision 4; "%.2i" gives precision 2 with width -1;
   * "%s" sets neither. Two dots, or a dot with no digits after it, makes Integer.parseInt throw
   * NumberFormatException from here.
   */
  public FormatToken(String fmt, String columnIndex) {
    conversion = fmt.charAt(fmt.length()-1);
    fmt = fmt.substring(1, fmt.length()-1);
    int idx = fmt.indexOf(".");
    String precisionStr = null;
    String widthStr = null;
    if(idx != -1){
      precisionStr = fmt.substring(idx+1);
      fmt = fmt.substring(0, idx);
      precision = Integer.parseInt(precisionStr);
    }
    if(fmt.length() > 0){
      widthStr = fmt;
      width = Integer.parseInt(widthStr);
    }
    
    try {
      // The token reads row[column+1], so "@3" gives index 4. If columnIndex is not a number,
      // index keeps its default of 0.
      this.index = Integer.parseInt(columnIndex)+1; // the zero index is for full group match
    } catch (NumberFormatException nfe){
      // do nothing, this is not a parameter index, it is a simple format
    }
  }

  public boolean isLiteral() {
    if(index == -1){
      return true;
    } else {
      return false;
    }
  }
  
  public String getText(){
    return text;
  }
  
  public char getConversion() {
    return conversion;
  }
  
  public int getIndex() {
    return index;
  }
  
  public int getColumnPosition() {
    // A token from @3 has index 4, so this returns 2.
    return index-2;
  }
  
  public int[] getSizeSpec() {
    // Unset parts are -1, e.g. %.2i gives [-1, 2].
    int[] sizeSpec = new int[2];
    sizeSpec[0] = width;
    sizeSpec[1] = precision;
    return sizeSpec;
  }
  
  public String toSafeString(String[] row){
    StringBuffer value = new StringBuffer(resolveValue(row));
    // Each disallowed char is replaced by exactly one '_', so the length stays the same and i
    // stays valid; "a b.c" becomes "a_b_c", and the "*" fallback becomes "_".
    for (int i = 0; i < value.length(); i++) {
      char thisChar = value.charAt(i); 
      if(! (Character.isLetterOrDigit(thisChar) || 
             thisChar == '_' || thisChar == '/' || thisChar == '-' || thisChar == '=' )){
        value.replace(i, i+1, "_");
      }
    }
    return value.toString();
  }
  
  /**
   * Uses the same rule as toSafeString, so the regex of a literal matches what formatName writes
   * for it.
   */
  public char sanitizeChar(char c) {
    if(! (Character.isLetterOrDigit(c) || 
          c == '_' || c == '/' || c == '-' || c == '=' )){
      return '_';
    } else {
      return c;
    }
  }  
  
  protected String resolveValue(String[] row) {
    String value = null;
    
    if(index == -1) {
      // The text is returned raw here; toSafeString sanitizes it afterwards.
      return text;
    }
    
    // The date offsets assume a yyyy-MM-dd HH layout: year 0-4, month 5-7, day 8-10, hour 11-13. A
    // cell shorter than the end offset yields the default.
    switch (conversion) {
    // dates
    
    // month
    case 'M': return substringOrDefault(row, index, 5, 7, "01");

    // day of the month
    case 'd': return substringOrDefault(row, index, 8, 10, "01");
    // year
    case 'y': return substringOrDefault(row, index, 0, 4, "1900");
    
    // hour
    case 'H': return substringOrDefault(row, index, 11, 13, "00");
    
    // quarter (last month)
    case 'Q': 
      value  = substringOrDefault(row, index, 5, 7, "03");
      // Two-digit month strings compare like numbers, e.g. "05" is not below "04" but is below
      // "07", so 'Q' gives "06" and 'q' gives "04".
      if(value.compareTo("04") < 0) {
        return "03";
      } else if(value.compareTo("07") < 0) {
        return "06";
      } else if(value.compareTo("10") < 0) {
        return "09";
      } else {
        return "12";
      }

    // half year (last month)
    case 'R':
      value  = substringOrDefault(row, index, 5, 7, "06");
      if(value.compareTo("07") < 0) {
        return "06";
      } else {
        return "12";
      }
    // quarter (first month)
    case 'q':
      value  = substringOrDefault(row, index, 5, 7, "01");
      if(value.compareTo("04") < 0) {
        return "01";
      } else if(value.compareTo("07") < 0) {
        return "04";
      } else if(value.compareTo("10") < 0) {
        return "07";
      } else {
        return "10";
      }
    // half year (first month)
    case 'r':
      value  = substringOrDefault(row, index, 5, 7, "01");
      if(value.compareTo("07") < 0) {
        return "01";
      } else {
        return "07";
      }
      
    // strings
    case 's':
      // A missing cell gives "_"; precision is ignored, and width only cuts, so %3s of "MAJOR"
      // gives "MAJ".
      value = argOrDefault(row, index, "_").toUpperCase();
      if(width != -1 && value.length() > width) {
        return value.substring(0, width);
      } else {
        return value;
      }
    // integers
    case 'i':
      value  = argOrDefault(row, index, "0");
      
      if(width == -1 && precision == -1) {
        // Without width or precision, the cell text is returned unchanged, even when it is not a
        // number.
        return value;
      }
      
      long newvalue = 0; 
      try {
        newvalue = Long.parseLong(value);
        if(precision != -1) {
          // Integer division drops the lower digits: 123345 with .4 gives 12 * 10000 = 120000.
          newvalue = newvalue/(long)Math.pow(10d, precision)*(long)Math.pow(10d, precision);
        }
        value = ""+newvalue;
        // Adds leading zeros until the length reaches width and never cuts, so 120000 with width 8
        // gives "00120000" and 1 with width -1 stays "1".
        for (int i = 0; i < width; i++) {
          if(width-value.length() > 0) {
            value = "0"+value;
          } else {          
            break;
          }
        }
        return value;
              
      } catch (NumberFormatException nfe){
        // A non-numeric cell falls through to the "*" below.
        break; // default value return
      }
      
    default: break;
    }

    return "*";
    
  }
  
  public String toRegex(){
    StringBuilder sb = new StringBuilder();
    
    if(index == -1) {
      // Each sanitized char becomes its own one-char class, so no char of the text is read as
      // regex syntax.
      for(int i=0; i<text.length(); i++){
        sb.append('[');
        sb.append(sanitizeChar(text.charAt(i)));
        sb.append(']');
      }
      return sb.toString();
    }
    switch (conversion) {
    // dates
    case 'M': // month
    case 'd': // day of the month
    case 'Q': // quarter (last month)
    case 'q': // quarter (first month)
    case 'R': // half year (last month)
    case 'r': // half year (first month)
    case 'H': // hour
      // Every two-character date piece is matched as exactly two digits.
      sb.append("[0-9]");
      sb.append("[0-9]");
      break;
    // year
    case 'y':
      sb.append("[0-9]");
      sb.append("[0-9]");
      sb.append("[0-9]");
      sb.append("[0-9]");
      break;
    // strings
    case 's': 
      // The chars toSafeString keeps: letters and digits of any script, '_', '/', '-' and '='.
      if(width != -1){
        // resolveValue cuts a longer value to width but does not pad a shorter one.
        sb.append("[\\p{L}\\p{Nd}_/=-]{1,");
        sb.append(width);
        sb.append("}");
      } else {
        sb.append("[\\p{L}\\p{Nd}_/=-]+");
      }
    break;
    // integers
    case 'i':
      // Width, alone or with precision, needs exactly width digits; without width, one or more
      // digits match.
      if(width == -1 && precision == -1) {
        sb.append("[0-9]+");
        break;
      } else if(width != -1 && precision == -1) {
        sb.append("[0-9]{");
        sb.append(width);
        sb.append("}");
        break;
      } else if(width == -1 && precision != -1) {
        sb.append("[0-9]+");
        break;
      } else {
        sb.append("[0-9]{");
        sb.append(width);
        sb.append("}");
        break;
      }

    default: break;
    }
    
    return sb.toString();
    
  }

  public DatePatternType getType(){
    if(index == -1) {
      return DatePatternType.TYPE_LITERAL;
    }
    
    switch (conversion) {
    case 'M': // month
    case 'd': // day of the month
    case 'Q': // quarter (last month)
    case 'q': // quarter (first month)
    case 'R': // half year (last month)
    case 'r': // half year (first month)
    case 'H': // hour
    case 'y': // year
      return DatePatternType.TYPE_DATE;
    case 's':
      return DatePatternType.TYPE_STRING;
    case 'i':
      return DatePatternType.TYPE_INT;
    }
    
    return DatePatternType.TYPE_LITERAL;

  }
  
  @Override
  public String toString(){
    // Literals print their text; parameters print their index, width, precision and conversion,
    // followed by the last parsed value.
    return "(<"+conversion+">:"+
        (conversion==' '?text:
          (index)+" -> %"+width+"."+precision+" "+conversion)+")"+
          "["+value+"]";     
  }
  
  static String argOrDefault(String[] args, int n, String dflt) {
    // A null array, a short array or a null cell gives dflt; a backslash is dropped before any
    // char, e.g. a\-b becomes a-b.
    if(args == null)
      return dflt;
    if(args.length <= n)
      return dflt;
    if(args[n] == null) {
      return dflt;
    }
    if(args[n].indexOf('\\') != -1) {
      return args[n].replaceAll("\\\\(.)","$1");
    }
    return args[n];
  }
  
  static String substringOrDefault(String[] args, int n, int from, int to, String dflt) {
    // A null array, a short array, a null cell, or a cell shorter than `to` gives dflt, so a
    // substring is taken only when [from, to) fits.
    if(args == null)
      return dflt;
    if(args.length <= n)
      return dflt;
    if(args[n] == null || args[n].length() < to){
      return dflt;
    } 
    return args[n].substring(from, to);
  }


  public static String toSafeIdentifier(String url) {
    // Stricter than toSafeString: '/', '-' and '=' also become '_', e.g. "a-b/c=d" becomes
    // "a_b_c_d".
    StringBuffer value = new StringBuffer(url);
    for (int i = 0; i < value.length(); i++) {
      char thisChar = value.charAt(i); 
      if(! (Character.isLetterOrDigit(thisChar) || thisChar == '_' )){
        value.replace(i, i+1, "_");
      }
    }
    return value.toString();

   }

  public void setValue(String value) {
    this.value = value;
  }


public String getValue() {
    return value;
  } 
  
}
