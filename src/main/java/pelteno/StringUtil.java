/*
 * String helpers that build SQL lists from templates, split qualified object names and turn names
 * into file names. The template joiners repeat a pattern once per value and join the results with
 * a separator. The split helpers break a name of the form prefix:schema.table into a three-element
 * array, with missing parts left null. toFileSafeName, sanitizeQualifiedName and buildFileName
 * chain decode, sanitizeFileName and the keep-case setting to make spool file names, while
 * escapeForLiteral prepares text for a double-quoted literal. Several helpers read their options
 * from the global configuration on every call.
 */
package pelteno;

import java.util.List;
import java.util.StringTokenizer;

public class StringUtil {

   /**
    * Same path that getSpoolDir returns.
    */
   public static final String SPOOL_DIR = "./spool";

   // Expands the template once per comma-separated value, replacing each '%' with the value.
   public static String expandTemplate(String values, String template, String sep) {
      StringBuffer buf = new StringBuffer();
      // StringTokenizer skips empty tokens, so 'a,,b' expands the template only twice.
      StringTokenizer st = new StringTokenizer(values, ",");

      while (st.hasMoreTokens()) {
         int offset = 0;
         int idx = 0;
         String value = st.nextToken();
         String expr = template;

         while ((idx = expr.indexOf("%", offset)) != -1) {
            expr = expr.substring(0, idx) + value + expr.substring(idx + 1);
            // The search resumes after the inserted value so a '%' inside it stays; e.g. values
            // 'a,b', template 'x.% = y.%' and sep ' AND ' give 'x.a = y.a AND x.b = y.b'.
            offset = idx + value.length();
         }

         buf.append(expr);

         if (st.hasMoreTokens()) {
            buf.append(sep);
         }
      }

      return buf.toString();
   }

   /**
    * List form of expandTemplate: the separator goes only between elements, and an empty list
    * gives an empty string.
    */
   public static String joinTemplate(List values, String template, String sep) {
      StringBuffer buf = new StringBuffer();
      int nvals = values.size();
      for (int i = 0; i < nvals; i++) {
         int idx = 0;
         String expr = template;

         // Resume after the inserted element, as expandTemplate does, so a '%' inside it stays.
         while ((idx = expr.indexOf("%", idx)) != -1) {
            expr = expr.substring(0, idx) + (String)values.get(i) + expr.substring(idx + 1);
            idx += ((String)values.get(i)).length();
         }

         buf.append(expr);
         if (i < nvals - 1) {
            buf.append(sep);
         }
      }

      return buf.toString();
   }

   /**
    * Fills %1 from value1 and %2 from value2 at the same index, e.g. 's.%1 = t.%2' with [id] and
    * [key] gives 's.id = t.key'. The loop follows value1's size, so value2 needs at least as many
    * elements.
    */
   public static String joinTemplatePair(List value1, List value2, String template, String sep) {
      StringBuffer buf = new StringBuffer();
      int nvals = value1.size();
      for (int i = 0; i < nvals; i++) {
         int idx = 0;
         String expr = template;

         while ((idx = expr.indexOf("%1", idx)) != -1) {
            expr = expr.substring(0, idx) + (String)value1.get(i) + expr.substring(idx + 2);
            idx += ((String)value1.get(i)).length();
         }

         idx = 0;
         // The %2 pass rescans from the start, so it also sees text inserted by the %1 pass.
         while ((idx = expr.indexOf("%2", idx)) != -1) {
            expr = expr.substring(0, idx) + (String)value2.get(i) + expr.substring(idx + 2);
            idx += ((String)value2.get(i)).length();
         }

         buf.append(expr);
         if (i < nvals - 1) {
            buf.append(sep);
         }
      }

      return buf.toString();
   }

   /**
    * Returns [prefix, schema, name]: 'p:s.t' gives [p, s, t], 's.t' gives [null, s, t] and 't'
    * gives [null, null, t].
    */
   public static String[] splitPrefixedName(String objname) {
      String[] result = new String[3];

      int index = objname.indexOf(":");
      if (index == -1) {
         String[] parts = objname.split("\\.");
         // A name without a colon and with exactly three dotted parts is returned as those parts;
         // other dot counts fall through, so 'a.b.c.d' gives [null, a, b.c.d].
         if (parts.length == 3) {
            return parts;
         }

         result[0] = null;
      } else {
         result[0] = objname.substring(0, index);
         objname = objname.substring(index + 1);
      }

      // Only the first dot splits schema from name; later dots stay in the name.
      index = objname.indexOf(".");
      if (index == -1) {
         result[1] = null;
         result[2] = objname;
         return result;
      }

      result[1] = objname.substring(0, index);
      result[2] = objname.substring(index + 1);
      return result;
   }

   /**
    * Splits the same way as splitPrefixedName and passes each part through decode, except in the
    * three-dotted-part case, which is returned undecoded.
    */
   public static String[] splitPrefixedNameDecoded(String objname) {
      String[] result = new String[3];

      int index = objname.indexOf(":");
      if (index == -1) {
         String[] parts = objname.split("\\.");
         if (parts.length == 3) {
            return parts;
         }

         result[0] = null;
      } else {
         result[0] = decode(objname.substring(0, index));
         objname = objname.substring(index + 1);
      }

      index = objname.indexOf(".");
      if (index == -1) {
         result[1] = null;
         result[2] = decode(objname);
         return result;
      }

      result[1] = decode(objname.substring(0, index));
      result[2] = decode(objname.substring(index + 1));
      return result;
   }

   /**
    * Unlike splitPrefixedName, input without a colon is never split on dots: 's.t' gives [s.t,
    * null, null], while 'p:s.t' gives [p, s, t].
    */
   public static String[] splitPrefixOnly(String objname) {
      String[] result = new String[3];
      int index = objname.indexOf(":");
      if (index == -1) {
         result[0] = objname;
         return result;
      }

      result[0] = objname.substring(0, index);
      objname = objname.substring(index + 1);
      index = objname.indexOf(".");
      if (index == -1) {
         result[1] = objname;
         return result;
      }

      result[1] = objname.substring(0, index);
      result[2] = objname.substring(index + 1);
      return result;
   }

   public static String toFileSafeName(String objname) {
      String name = decode(objname);
      name = sanitizeFileName(name);
      // Uppercases unless the keep-case setting is on.
      return ConfigGroup.getBoolean(ConfigGroup.KEEP_CASE, ConfigGroup.KEEP_CASE_DEFAULT) ? name : name.toUpperCase();
   }

   // Replaces control characters and any character not allowed by the configured filter with '_'.
   public static String sanitizeFileName(String objname) {
      if (objname == null) {
         return "";
      } else {
         String filter = Settings.getConfig().getValue(ConfigGroup.GENERAL, ConfigGroup.GENERAL_SECTION, ConfigGroup.FILENAME_CHARS, "");
         boolean stripLeadingSlash = ConfigGroup.getBoolean(ConfigGroup.STRIP_LEADING_SLASH, false);
         StringBuffer outname = new StringBuffer(objname);

         for (int i = 0; i < outname.length(); i++) {
            // Only index 0 is stripped, but i-- makes the loop recheck the new first character, so
            // every leading slash goes: '//a' gives 'a'.
            if (stripLeadingSlash && outname.charAt(i) == '/' && i == 0) {
               outname.delete(0, 1);
               i--;
            } else if (outname.charAt(i) < ' ') {
               outname.setCharAt(i, '_');
            } else if (!Character.isLetter(outname.charAt(i))
                  && !Character.isDigit(outname.charAt(i))
                  && outname.charAt(i) != '_'
                  && filter.indexOf(outname.charAt(i)) == -1) {
               // Letters, digits, '_' and characters listed in the filename-chars setting are
               // kept; e.g. with filter '-', 'a-b c' gives 'a-b_c'.
               outname.setCharAt(i, '_');
            }
         }

         return outname.toString();
      }
   }

   /**
    * Prepares text for a double-quoted literal: control characters become spaces, and each
    * backslash or double quote gets a backslash before it, so 'a"b' gives 'a\"b'; null gives an
    * empty string.
    */
   public static String escapeForLiteral(String text) {
      if (text == null) {
         return "";
      } else {
         StringBuffer out = new StringBuffer(text);

         for (int i = 0; i < out.length(); i++) {
            if (out.charAt(i) < ' ') {
               out.setCharAt(i, ' ');
            } else if (out.charAt(i) == '\\' || out.charAt(i) == '"') {
               // The post-increment steps over the inserted backslash so the original character is
               // not processed again.
               out.insert(i++, '\\');
            }
         }

         return out.toString();
      }
   }

   // Decodes "%XX" hex escapes into characters.
   public static String decode(String objname) {
      if (objname == null) {
         return null;
      } else {
         StringBuffer outname = new StringBuffer();

         for (int i = 0; i < objname.length(); i++) {
            if (objname.charAt(i) != '%') {
               outname.append(objname.charAt(i));
            } else {
               // Each '%' consumes the next two characters as hex, e.g. 'a%2Eb' gives 'a.b'; fewer
               // than two following characters, or non-hex digits, throw.
               int n = Integer.parseInt(objname.substring(i + 1, i + 3), 16);
               outname.append((char)n);
               // Together with the loop increment, this skips both hex digits.
               i += 2;
            }
         }

         return outname.toString();
      }
   }

   public static String getSpoolDir() {
      return "./spool";
   }

   /**
    * E.g. 'sales.orders' with suffix '1' gives 'SALES_ORDERS_1.dat' when keep-case is off.
    */
   public static String buildFileName(String objname, String suffix) {
      return sanitizeQualifiedName(objname) + "_" + suffix + ".dat";
   }

   /**
    * Passes each side of a ':' and then of a '.' through toFileSafeName and joins them with '_'; a
    * name with neither separator is returned unchanged, without sanitizing or case conversion.
    */
   public static String sanitizeQualifiedName(String objname) {
      int index = objname.indexOf(":");
      if (index != -1) {
         objname = toFileSafeName(objname.substring(0, index)) + "_" + toFileSafeName(objname.substring(index + 1));
      }

      index = objname.indexOf(".");
      if (index != -1) {
         // After a colon split, sanitizeFileName has already turned any '.' into '_' unless '.' is
         // in the filename-chars setting, so this step finds a dot only in that case.
         objname = toFileSafeName(objname.substring(0, index)) + "_" + toFileSafeName(objname.substring(index + 1));
      }

      return objname;
   }

   // Renders each character as a shifted numeric code, e.g. "[104 100 ]\n".
   public static String scrambleChars(String str) {
      if (str == null) {
         return null;
      } else {
         StringBuffer out = new StringBuffer();
         out.append("[");

         for (int i = 0; i < str.length(); i++) {
            // The subtraction yields an int, so the shifted code is appended as a number; the
            // shift runs from 0 to 39 and restarts every 40 characters.
            out.append(str.charAt(i) - i % 40);
            out.append(' ');
            if (i + 1 == 0) {
               out.append('\n');
            }
         }

         out.append("]\n");
         return out.toString();
      }
   }
}
