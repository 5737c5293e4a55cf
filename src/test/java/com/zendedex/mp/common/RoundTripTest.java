/*
 * Round-trips values through the Gson instance from JsonUtils and through SerializationUtils,
 * checking that equal values come back and that bad input fails with the expected exceptions.
 */
package com.zendedex.mp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.junit.Test;

public class RoundTripTest {

    /**
     * The three fields each need different handling: a Date in a custom text form, a raw JSON tree
     * and a plain string.
     */
    static class Holder {
        Date when;
        JsonElement extra;
        String name;
    }

    @Test
    public void gsonReadsBackWhatItWritesAndServerDates() {
        Gson gson = JsonUtils.createGson();
        Holder holder = new Holder();
        holder.when = new Date(1700000000000L);
        holder.extra = JsonParser.parseString("{\"a\":[1,{\"b\":\"c\"}]}");
        holder.name = "x";
        Holder back = gson.fromJson(gson.toJson(holder), Holder.class);
        assertEquals(holder.when, back.when);
        assertEquals(holder.extra, back.extra);
        assertEquals("x", back.name);

        // A string in the server's form, with seconds and a zone offset, must parse to one exact
        // instant, so the offset counts.
        assertEquals(1709647323000L, gson.fromJson("{\"when\":\"2024-03-05 15:02:03 +0100\"}", Holder.class).when.getTime());
        // Text in any other date form gives a null field instead of an exception.
        assertNull(gson.fromJson("{\"when\":\"March 5\"}", Holder.class).when);
    }

    @Test
    public void serializationRoundTripsAndRefusesBadInput() throws IOException {
        HashMap<String, ArrayList<Integer>> map = new HashMap<String, ArrayList<Integer>>();
        map.put("k", new ArrayList<Integer>(Arrays.asList(1, 2, 3)));
        assertEquals(map, SerializationUtils.deserialize(SerializationUtils.serialize(map)));

        ArrayList<Object> unserializable = new ArrayList<Object>();
        // A plain Object is not Serializable, so Java serialization of a list that holds it throws
        // NotSerializableException.
        unserializable.add(new Object());
        try {
            SerializationUtils.serialize(unserializable);
            fail();
        } catch (NotSerializableException expected) {
        }
        try {
            // Three arbitrary bytes are not a serialized stream and must surface as an
            // IOException.
            SerializationUtils.deserialize(new byte[] {1, 2, 3});
            fail();
        } catch (IOException expected) {
        }
    }
}
