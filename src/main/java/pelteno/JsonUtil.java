package pelteno;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON helpers over Jackson.
 */
public class JsonUtil {

	static final ObjectMapper mapper = new ObjectMapper();

	public static HashMap parseMap(String json) {
		try {
			return mapper.readValue(json, HashMap.class);
		} catch (Exception e) {
			throw new TaskException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	public static List<Object> parseList(String json) {
		try {
			return mapper.readValue(json, ArrayList.class);
		} catch (Exception e) {
			throw new TaskException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * @return a map parsed from JSON text, or the object itself when it already is a map
	 */
	public static HashMap toMap(Object o) {
		if (o instanceof String)
			return parseMap((String) o);
		return o instanceof HashMap ? (HashMap) o : new HashMap((Map) o);
	}

	public static String toJson(Map map) {
		try {
			return mapper.writeValueAsString(map);
		} catch (Exception e) {
			throw new TaskException("JSON error: " + e.getMessage(), e);
		}
	}

	public static List getList(Map map, String key) {
		Object o = map.get(key);
		return o == null ? new ArrayList() : (List) o;
	}

	/**
	 * @return the number under the key, or null when it is absent or null
	 */
	public static Long getLong(Map map, String key) {
		Object o = map.get(key);
		return o == null ? null : Long.valueOf(o.toString());
	}

	/**
	 * @return the text quoted for a JSON string literal, without the quotes
	 */
	public static String escape(String s) {
		if (s == null)
			return "";
		String quoted = mapper.valueToTree(s).toString();
		return quoted.substring(1, quoted.length() - 1);
	}
}
