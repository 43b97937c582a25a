/*
 * Parses a JSON string into an instance of the given class, using a new default Gson on every
 * call.
 */
package com.briteren.curatopad.util;

import com.google.gson.Gson;

public class GsonUtil {
    public static <T> T fromJson(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }

}
