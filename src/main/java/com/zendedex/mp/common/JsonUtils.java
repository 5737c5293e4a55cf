/*
 * Provides a shared Gson setup. JsonElement values pass through unchanged in both directions, and
 * Date values are read and written with the pattern "yyyy-MM-dd kk:mm:ss Z". The GsonBuilder is
 * configured once when the class loads, and each createGson call builds a new Gson from it.
 */
package com.zendedex.mp.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

public class JsonUtils {

    private static final Logger log = Logger.getLogger(JsonUtils.class.getSimpleName());

    /**
     * Configured only at class initialisation; after that it is only read by createGson.
     */
    private static final GsonBuilder builder = new GsonBuilder()
            .registerTypeAdapter(JsonElement.class, new JsonDeserializer<JsonElement>() {

                public JsonElement deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                        throws JsonParseException {
                    return json;
                }

            }).registerTypeAdapter(JsonElement.class, new JsonSerializer<JsonElement>() {

                public JsonElement serialize(JsonElement json, Type typeOfT, JsonSerializationContext context) {
                    return json;
                }


            }).registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                        throws JsonParseException {
                    // A new SimpleDateFormat is made on every call because instances are not
                    // thread-safe. "kk" is the 1-24 hour field, so midnight reads and writes as
                    // hour 24.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss Z");
                    String date = json.getAsString();
                    try {
                        return format.parse(date);
                    } catch (ParseException e) {
                        // A date that fails to parse is logged and becomes null instead of failing
                        // the whole document.
                        log.severe("Bad json date: " + date);
                        return null;
                    }
                }
            }).setDateFormat("yyyy-MM-dd kk:mm:ss Z"); // dates are written in the form read above

    private JsonUtils() {
    }

    public static Gson createGson() {
        return builder.create();
    }

}
