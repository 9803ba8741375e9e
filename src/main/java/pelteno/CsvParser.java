package pelteno;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits spool records on '|'. A backslash escapes the next character; escapes are kept in the
 * fields.
 */
public class CsvParser {

	public static String[] parse(String line) {
		List<String> fields = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\')
				i++;
			else if (c == '|') {
				fields.add(line.substring(start, i));
				start = i + 1;
			}
		}
		fields.add(line.substring(start));
		return fields.toArray(new String[0]);
	}

	/**
	 * @return the name of the slice from lo up to hi; without blanks, as the table setting
	 *         "slices" lists the selected slices separated by blanks
	 */
	public static String formatRange(String lo, String hi) {
		return lo + ".." + hi;
	}
}
