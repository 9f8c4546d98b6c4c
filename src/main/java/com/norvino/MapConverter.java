/*
 * Room type converters that store an event's data map as JSON text and read it back.
 */
package com.norvino;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class MapConverter {
    private static final Gson gson = new Gson();

    @TypeConverter
    public static String fromMap(Map<String, String> map) {
        return gson.toJson(map);
    }

    @TypeConverter
    public static Map<String, String> toMap(String json) {
        // The TypeToken keeps the String-to-String map type that erasure would lose, so Gson
        // returns a typed map.
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        return gson.fromJson(json, type);
    }
}
