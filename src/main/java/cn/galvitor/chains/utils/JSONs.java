/*
 * Thin static wrapper over one shared Gson instance; read maps JSON back onto the given class.
 */
package cn.galvitor.chains.utils;

import com.google.gson.Gson;

public class JSONs {

    private static final Gson GSON = new Gson();

    public static String write(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T read(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
