package com.renrafen.lib.net;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters in insertion order. Values may be null; null values are not sent.
 */
public class Params {

    /**
     * LinkedHashMap keeps insertion order, which decides the order of fields and so the signed
     * body.
     */
    private final Map<String, String> mValues = new LinkedHashMap<>();

    /**
     * @param keyValuePairs key1, value1, key2, value2, ...
     */
    public static Params create(String... keyValuePairs) {
        // An odd count would leave a key without a value, so it is rejected.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of key/value arguments");
        }
        Params params = new Params();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            params.set(keyValuePairs[i], keyValuePairs[i + 1]);
        }
        return params;
    }

    /**
     * Adds the parameter, or replaces its value keeping its place.
     */
    public Params set(String key, String value) {
        // Putting an existing key replaces its value and keeps its original place.
        mValues.put(key, value);
        return this;
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, String> values() {
        return mValues;
    }
}
