// Stands in for the native library libamber_security that com.renrafen.lib.security.NET loads: a
// Robolectric shadow whose native methods run AmberSecurity.
package com.renrafen.lib.amber;

import com.renrafen.lib.security.NET;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * NET's native methods under Robolectric (registered in robolectric.properties, with NET's package
 * instrumented). The buffer argument of encrypt is not needed and ignored.
 */
@Implements(NET.class)
public class ShadowNET {

    @Implementation
    protected static String encrypt(String text, int version, int id, byte[] buffer) {
        return AmberSecurity.encrypt(text, version, id);
    }

    @Implementation
    protected static String decrypt(String encodeText, int version, int id) {
        return AmberSecurity.decrypt(encodeText, version, id);
    }

    @Implementation
    protected static String[] getSign(String[] targets, int version, int id) {
        return AmberSecurity.sign(targets, version, id);
    }
}
