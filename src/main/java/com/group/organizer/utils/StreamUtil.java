package com.group.organizer.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads asset files.
 */
public class StreamUtil {

    /** The text of assets/country_code.json (a JSON array of Country), or null when unreadable. */
    public static String readCountryCode(Context context) {
        // try-with-resources closes the asset stream on success and on failure.
        try (InputStream in = context.getAssets().open("country_code.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded as UTF-8, so non-ASCII text in the asset relies on that
            // encoding.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
