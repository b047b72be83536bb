// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.PendingDynamicLinkData (the service was shut down in 2025; links are made and resolved locally).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * The deep link a dynamic link carried.
 */
public final class PendingDynamicLinkData {
    private final Uri mLink;

    PendingDynamicLinkData(Uri link) {
        mLink = link;
    }

    public Uri getLink() {
        return mLink;
    }
}
