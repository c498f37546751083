/*
 * One result row keyed by column label, with typed getters that turn a missing or null value into
 * an empty string, 0, false or an empty array.
 */
package common.data;

import com.alibaba.fastjson.JSONArray;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * 一行数据：列名 -> 值
 */
public class Row extends HashMap<String, Object> {

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return "";
        }
        // Binary columns arrive as byte arrays and are read as UTF-8 text.
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value.toString();
    }

    public int getInteger(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Non-number values are parsed as text: " 42 " gives 42, empty or null gives 0, and text
        // such as 4.5 throws NumberFormatException.
        String str = getString(key).trim();
        return str.isEmpty() ? 0 : Long.parseLong(str);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String str = getString(key);
        // Text counts as true only for true in any letter case or for 1; yes or 2 give false.
        return str.equalsIgnoreCase("true") || str.equals("1");
    }

    public JSONArray getJSONArray(String key) {
        String str = getString(key);
        // Null or empty text gives an empty array, not null.
        return str.isEmpty() ? new JSONArray() : JSONArray.parseArray(str);
    }
}
