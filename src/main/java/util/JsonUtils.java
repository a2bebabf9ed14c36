package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Turns plain Java values into JSON values, the form request bodies are sent in.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * A JSONObject for a Map, a JSONArray for a Collection or an array (their items converted the same
     * way), JSONObject.NULL for null; JSON values, strings, numbers and booleans as they are; anything
     * else as its string.
     */
    public static Object toJson(Object value) throws JSONException {
        if (value == null) {
            // JSONObject.NULL instead of null, because JSONObject.put with null removes the key
            // instead of sending it.
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Number || value instanceof Boolean || value == JSONObject.NULL) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys become text through String.valueOf; a null key gives "null", and two keys
                // with the same text leave only the later one. Values must not contain themselves,
                // or the recursion never ends.
                json.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Collection) {
            JSONArray json = new JSONArray();
            for (Object item : (Collection<?>) value) {
                json.put(toJson(item));
            }
            return json;
        }
        // Reflection covers primitive arrays too, e.g. int[]{1, 2} gives [1,2].
        if (value.getClass().isArray()) {
            JSONArray json = new JSONArray();
            for (int i = 0; i < Array.getLength(value); i++) {
                json.put(toJson(Array.get(value, i)));
            }
            return json;
        }
        // Any other type is sent as its toString(), e.g. an enum as its constant's name.
        return value.toString();
    }
}
