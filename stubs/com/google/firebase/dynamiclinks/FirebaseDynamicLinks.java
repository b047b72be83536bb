// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.FirebaseDynamicLinks (the service was shut down in 2025; links are made and resolved locally).
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Makes dynamic links and reads them back from the intents that open the app. Short links are
 * kept in this process only.
 */
public final class FirebaseDynamicLinks {
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int CODE_LENGTH = 8;
    private static final FirebaseDynamicLinks sInstance = new FirebaseDynamicLinks();
    private static final SecureRandom sRandom = new SecureRandom();
    /** Short link to long link. */
    private static final Map<String, Uri> sShortLinks = new HashMap<>();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return sInstance;
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }

    /**
     * Succeeds with the deep link of the intent's data, given either as a long link (its "link"
     * parameter) or as a short link made here; with null when the intent carries neither.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data != null && !data.isOpaque() && data.getQueryParameter("link") == null) {
            // Short links resolve only from this process's map, unlike Firebase, which resolves
            // them through its service, so one made elsewhere or before a restart gives null here.
            synchronized (sShortLinks) {
                data = sShortLinks.get(data.buildUpon().clearQuery().fragment(null).build().toString());
            }
        }
        String link = data != null && !data.isOpaque() ? data.getQueryParameter("link") : null;
        return Tasks.forResult(link != null ? new PendingDynamicLinkData(Uri.parse(link)) : null);
    }

    /** The domain prefix ending in one slash. */
    static String withSlash(String domainUriPrefix) {
        return domainUriPrefix.endsWith("/") ? domainUriPrefix : domainUriPrefix + "/";
    }

    static Uri shorten(String domainUriPrefix, Uri longLink) {
        synchronized (sShortLinks) {
            String shortLink;
            do {
                StringBuilder code = new StringBuilder(CODE_LENGTH);
                for (int i = 0; i < CODE_LENGTH; i++) {
                    code.append(CODE_CHARS.charAt(sRandom.nextInt(CODE_CHARS.length())));
                }
                shortLink = withSlash(domainUriPrefix) + code;
            } while (sShortLinks.containsKey(shortLink));
            sShortLinks.put(shortLink, longLink);
            return Uri.parse(shortLink);
        }
    }
}
