/*
 * toJson passes the bean to the recursive toValue and prints the JSONObject, JSONArray or plain
 * value it returns. Any reflection or JSON failure anywhere in the graph replaces the whole result
 * with "{}".
 */
package com.caltenex.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Bean to JSON: each non-static, non-transient field by its name, nested beans, arrays,
 * collections and maps included; enums by name.
 */
public class JsonUtils {

    public static String toJson(Object bean) {
        try {
            // A null bean prints as null, and a bare number or string prints as its own text
            // rather than as an object.
            return String.valueOf(toValue(bean));
        } catch (IllegalAccessException | JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    private static Object toValue(Object o) throws IllegalAccessException, JSONException {
        if (o == null) return JSONObject.NULL;
        if (o instanceof Number || o instanceof Boolean || o instanceof String) return o;
        if (o instanceof Character || o instanceof Enum) return o.toString();
        // Collections go through the array branch below, so they keep their iteration order.
        if (o instanceof Collection) return toValue(((Collection<?>) o).toArray());
        if (o.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (int i = 0; i < Array.getLength(o); i++) array.put(toValue(Array.get(o, i)));
            return array;
        }
        JSONObject json = new JSONObject();
        if (o instanceof Map) {
            // Keys pass through String.valueOf, so a null key becomes the text null, and two keys
            // with the same text leave only the later value.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) json.put(String.valueOf(e.getKey()), toValue(e.getValue()));
            return json;
        }
        for (Class<?> c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                // The class is walked before its superclasses, and the has check skips a name that
                // is already written, so a subclass field hides a superclass field with the same
                // name.
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic() || json.has(f.getName())) continue;
                // Most bean fields are private; without this, f.get would throw and toJson would
                // return {}.
                f.setAccessible(true);
                json.put(f.getName(), toValue(f.get(o)));
            }
        }
        return json;
    }

    private JsonUtils() {
    }
}
