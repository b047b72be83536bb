// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth (the Firebase sign-in service is not served here).
package com.google.firebase.auth;

import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sign-in, held in this process. Users are kept per phone number and per Google or Facebook token,
 * each with a random uid that stays the same for them. ID tokens are "base64(uid:expiry):hmac", an
 * HMAC-SHA256 under a secret made for this process, good for one hour; verifyIdToken checks them.
 * Tasks are already complete; their listeners run as Tasks runs them (main thread by default).
 */
public class FirebaseAuth {
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom sRandom = new SecureRandom();
    private static final byte[] sSecret = new byte[32];
    private static final FirebaseAuth sInstance = new FirebaseAuth();

    static {
        sRandom.nextBytes(sSecret);
    }

    /** "phone:" + number, or provider id + ":" + token, to the user. */
    private final Map<String, FirebaseUser> mUsers = new HashMap<>();
    /**
     * Held in memory only, so a new process starts signed out; the real FirebaseAuth keeps the
     * signed-in user across restarts.
     */
    private FirebaseUser mCurrentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return sInstance;
    }

    /**
     * Signs in the user the credential belongs to, making the user on first sign-in. Fails with
     * FirebaseAuthInvalidCredentialsException for a wrong SMS code or an empty token.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            FirebaseUser user;
            synchronized (this) {
                user = userFor(credential);
                mCurrentUser = user;
            }
            return Tasks.forResult(new AuthResult(user));
        } catch (FirebaseException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void signOut() {
        mCurrentUser = null;
    }

    /**
     * The backend's check of an ID token: the uid it was made for, or null when it is forged,
     * malformed or past its hour.
     */
    public static String verifyIdToken(String token) {
        if (token == null) {
            return null;
        }
        int separator = token.lastIndexOf(':');
        if (separator < 0) {
            return null;
        }
        String payload = token.substring(0, separator);
        byte[] expected = hmac(payload).getBytes(StandardCharsets.US_ASCII);
        byte[] given = token.substring(separator + 1).getBytes(StandardCharsets.US_ASCII);
        if (!MessageDigest.isEqual(expected, given)) {
            return null;
        }
        try {
            String content = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
            int colon = content.lastIndexOf(':');
            long expiry = Long.parseLong(content.substring(colon + 1));
            return System.currentTimeMillis() < expiry ? content.substring(0, colon) : null;
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** A new ID token for the uid, good for one hour. */
    static String issueIdToken(String uid) {
        String content = uid + ":" + (System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(content.getBytes(StandardCharsets.UTF_8));
        return payload + ":" + hmac(payload);
    }

    /**
     * Moves the user to the credential's phone number. Fails with
     * FirebaseAuthInvalidCredentialsException for a wrong code and with
     * FirebaseAuthUserCollisionException when another user has that number.
     */
    synchronized void updatePhoneNumber(FirebaseUser user, PhoneAuthCredential credential)
            throws FirebaseException {
        String phone = PhoneAuthProvider.checkCode(credential);
        FirebaseUser owner = mUsers.get(phoneKey(phone));
        if (owner != null && owner != user) {
            throw new FirebaseAuthUserCollisionException(
                    "This credential is already associated with a different user account.");
        }
        if (user.mPhoneNumber != null && mUsers.get(phoneKey(user.mPhoneNumber)) == user) {
            mUsers.remove(phoneKey(user.mPhoneNumber));
        }
        user.mPhoneNumber = phone;
        mUsers.put(phoneKey(phone), user);
    }

    private FirebaseUser userFor(AuthCredential credential) throws FirebaseException {
        String phone = null;
        String key;
        if (credential instanceof PhoneAuthCredential) {
            phone = PhoneAuthProvider.checkCode((PhoneAuthCredential) credential);
            key = phoneKey(phone);
        } else if (!TextUtils.isEmpty(credential.mToken)) {
            // Any non-empty token is accepted and is itself the key, so a new token for the same
            // account makes a new user; the real service finds the account the token belongs to.
            key = credential.mProvider + ":" + credential.mToken;
        } else {
            throw new FirebaseAuthInvalidCredentialsException(
                    "The supplied auth credential is malformed or has expired.");
        }
        FirebaseUser user = mUsers.get(key);
        if (user == null) {
            user = new FirebaseUser(newUid(), phone);
            mUsers.put(key, user);
        }
        return user;
    }

    private static String phoneKey(String phone) {
        return "phone:" + phone;
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(sRandom.nextInt(UID_CHARS.length())));
        }
        return uid.toString();
    }

    private static String hmac(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sSecret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
