package com.renrafen.lib.net;

/**
 * Bit flags, OR-ed together, choosing the security steps of a {@link NetManager} request. Each maps
 * onto version 2 of {@link com.renrafen.lib.security.NET} with the default app id.
 */
public class SecurityController {
    /** Sign the request body: NET.getSign(.., NET.SIGN_V2). */
    public static final int SIGN_V2 = 1;
    /** Send the parameters encrypted: NET.encrypt(.., NET.ENCRYPT_V2). */
    public static final int REQUEST_V2 = 1 << 1;
    /** Decrypt the response body: NET.decrypt(.., NET.DECRYPT_V2). */
    public static final int RESPONSE_V2 = 1 << 2;
}
