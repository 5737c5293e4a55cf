/*
 * Gives lenient, typed reads over a JSON array. Each getter tries the matching JSONArray call and
 * returns the caller's default when that call throws JSONException. Nested arrays and objects come
 * back wrapped, or as an empty wrapper when absent, so lookups can be chained without null checks.
 * The list constructor and getWrappedArray convert between this wrapper and the plain JSON types.
 */
package com.valvirel.android.kage.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a {@link org.json.JSONArray} to provide default values.
 */
public class JSONArrayWrapper {
    private JSONArray array;

    /**
     * The array is kept as given, not copied. It must be non-null, because every method
     * dereferences it and only JSONException is caught.
     */
    public JSONArrayWrapper(JSONArray array) {
        this.array = array;
    }

    /**
     * Builds a new array holding each wrapper's underlying object in list order; an empty list
     * gives an empty array.
     */
    public JSONArrayWrapper(List<JSONObjectWrapper> wrappers) {
        array = new JSONArray();
        for (JSONObjectWrapper wrapper : wrappers) {
            array.put(wrapper.getWrappedObject());
        }
    }

    public Object get(int index, Object defaultVal) {
        try {
            // An out-of-range index falls back to the default, e.g. get(5, "x") on a three-element
            // array returns "x".
            return array.get(index);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public boolean getBoolean(int index, boolean defaultVal) {
        try {
            // A missing index or a value that cannot be read as this type yields defaultVal; the
            // other typed getters below behave the same way.
            return array.getBoolean(index);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public double getDouble(int index, double defaultVal) {
        try {
            return array.getDouble(index);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public int getInt(int index, int defaultVal) {
        try {
            return array.getInt(index);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public long getLong(int index, long defaultVal) {
        try {
            return array.getLong(index);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public String getString(int index, String defaultVal) {
        try {
            return array.getString(index);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public JSONObjectWrapper getJSONObjectWrapper(int index) {
        try {
            return new JSONObjectWrapper(array.getJSONObject(index));
        } catch (JSONException e) {
            // The fresh empty object is not attached to this array, so puts made through the
            // returned wrapper do not change it.
            return new JSONObjectWrapper(new JSONObject());
        }
    }

    public JSONArrayWrapper getJSONArrayWrapper(int index) {
        try {
            return new JSONArrayWrapper(array.getJSONArray(index));
        } catch (JSONException e) {
            return new JSONArrayWrapper(new JSONArray());
        }
    }

    public int length() {
        return array.length();
    }

    public List<?> asList() {
        int len = array.length();
        // Any entry that get cannot read becomes null because of the null default. Nested arrays
        // and objects are returned unwrapped.
        List<Object> list = new ArrayList<>(len);
        for (int i = 0; i < len; i++) {
            list.add(get(i, null));
        }
        return list;
    }

    public List<JSONObjectWrapper> asListOfJSONObjectWrappers() {
        int len = array.length();
        List<JSONObjectWrapper> list = new ArrayList<>(len);
        // Each entry that is not an object becomes an empty wrapper, so the result always has
        // length() entries.
        for (int i = 0; i < len; i++) {
            list.add(getJSONObjectWrapper(i));
        }
        return list;
    }

    public JSONArray getWrappedArray() {
        return array;
    }
}
