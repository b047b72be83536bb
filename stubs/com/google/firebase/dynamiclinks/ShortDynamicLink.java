// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.ShortDynamicLink (the service was shut down in 2025; links are made and resolved locally).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * The result of DynamicLink.Builder.buildShortDynamicLink.
 */
public final class ShortDynamicLink {
    private final Uri mShortLink;

    ShortDynamicLink(Uri shortLink) {
        mShortLink = shortLink;
    }

    public Uri getShortLink() {
        return mShortLink;
    }
}
