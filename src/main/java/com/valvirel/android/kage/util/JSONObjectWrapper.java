/*
 * Wraps a JSON object with lenient reads and chainable writes. Getters return the caller's default
 * whenever the JSONObject lookup throws JSONException, as for a missing key or a value of the
 * wrong kind; for nested objects and arrays they return an empty wrapper instead. The put
 * overloads store into the same object and return this, so calls can be chained, and each turns a
 * JSONException into an unchecked IllegalArgumentException.
 */
package com.valvirel.android.kage.util;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a {@link org.json.JSONObject} to provide default values.
 */
public class JSONObjectWrapper {
    private JSONObject o;

    /**
     * The object is held without copying, so changes made through put are seen by anyone holding
     * the original JSONObject or getWrappedObject(). A null object fails with NullPointerException
     * on first use, since only JSONException is caught.
     */
    public JSONObjectWrapper(JSONObject o) {
        this.o = o;
    }

    public boolean getBoolean(String key, boolean defaultVal) {
        try {
            // For example, getBoolean("sound", true) on an empty object returns true.
            return o.getBoolean(key);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public String getString(String key, String defaultVal) {
        try {
            return o.getString(key);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public int getInt(String key, int defaultVal) {
        try {
            return o.getInt(key);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public double getDouble(String key, double defaultVal) {
        try {
            return o.getDouble(key);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public long getLong(String key, long defaultVal) {
        try {
            return o.getLong(key);
        } catch (JSONException e) {
            return defaultVal;
        }
    }

    public JSONObjectWrapper getJSONObjectWrapper(String key) {
        try {
            return new JSONObjectWrapper(o.getJSONObject(key));
        } catch (JSONException e) {
            // The empty object is detached from this one, so putting into the returned wrapper
            // leaves the parent unchanged.
            return new JSONObjectWrapper(new JSONObject());
        }
    }

    public JSONArrayWrapper getJSONArrayWrapper(String key) {
        try {
            return new JSONArrayWrapper(o.getJSONArray(key));
        } catch (JSONException e) {
            return new JSONArrayWrapper(new JSONArray());
        }
    }

    public JSONObjectWrapper put(String key, boolean value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            // Rethrown unchecked so that chained puts need no try block; the original
            // JSONException is kept as the cause.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String key, Collection<?> value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * A NaN or infinite value makes JSONObject reject the put, which surfaces here as
     * IllegalArgumentException.
     */
    public JSONObjectWrapper put(String key, double value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String key, int value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String key, long value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObjectWrapper put(String key, Map<String, ?> value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /**
     * Java picks this overload only for values that match none of the more specific ones above,
     * such as a String.
     */
    public JSONObjectWrapper put(String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public JSONObject getWrappedObject() {
        return o;
    }
}
