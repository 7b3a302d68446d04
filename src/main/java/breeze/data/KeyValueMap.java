/*
 * Extends an ordered ArrayMap with typed getters that take string keys. Each getter reads through
 * value(), so a JSON null counts as missing. Numbers and trimmed numeric strings are then
 * converted, and anything else gives the caller's default.
 */
package breeze.data;

import android.support.v4.util.ArrayMap;

import org.json.JSONObject;

/**
 * Ordered map that the framework and the app pass between each other (request parameters, parsed
 * JSON, list items). The typed getters convert between strings and numbers: a missing, null or
 * unconvertible value gives the default.
 */
public class KeyValueMap<K, V> extends ArrayMap<K, V> {

	public KeyValueMap() {
		super();
	}

	public KeyValueMap(int capacity) {
		super(capacity);
	}

	private Object value(String key) {
		Object value = get(key);
		// JSONObject.NULL is mapped to null so that parsed JSON nulls fall back to the default
		// instead of printing as the text "null".
		return value == JSONObject.NULL ? null : value;
	}

	public String getString(String key, String def) {
		Object value = value(key);
		return value == null ? def : String.valueOf(value);
	}

	public int getInt(String key, int def) {
		Object value = value(key);
		if (value instanceof Number) {
			// This conversion narrows: a Long 5000000000 gives 705032704 and a Double 3.9 gives 3.
			return ((Number) value).intValue();
		}
		try {
			// Only strings are parsed, after trimming. " 7 " gives 7, "7.5" throws and gives def,
			// and any other type, such as Boolean, gives def.
			return value instanceof String ? Integer.parseInt(((String) value).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getLong(String key, long def) {
		Object value = value(key);
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		try {
			return value instanceof String ? Long.parseLong(((String) value).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public double getDouble(String key, double def) {
		Object value = value(key);
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		try {
			return value instanceof String ? Double.parseDouble(((String) value).trim()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean getBoolean(String key, boolean def) {
		Object value = value(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// A missing or null value becomes the text "null" here, which matches neither word, so the
		// default is returned.
		if ("true".equalsIgnoreCase(String.valueOf(value))) {
			return true;
		}
		return "false".equalsIgnoreCase(String.valueOf(value)) ? false : def;
	}
}
