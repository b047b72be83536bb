// Stand-in for Firebase Dynamic Links' com.google.firebase.dynamiclinks.DynamicLink (the service was shut down in 2025; links are made and resolved locally).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * A long dynamic link: the domain prefix with the deep link and its parameters in the query
 * (link, apn, st, sd).
 */
public final class DynamicLink {
    private final Uri mUri;

    DynamicLink(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /** Made by FirebaseDynamicLinks.createDynamicLink; needs a link and a domain prefix. */
    public static final class Builder {
        private Uri mLink;
        private String mDomainUriPrefix;
        private AndroidParameters mAndroidParameters;
        private SocialMetaTagParameters mSocialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        /** For example https://example.page.link */
        public Builder setDomainUriPrefix(String domainUriPrefix) {
            mDomainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            mAndroidParameters = androidParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            mSocialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        /** Throws IllegalArgumentException without a link or domain prefix. */
        public DynamicLink buildDynamicLink() {
            if (mLink == null || mDomainUriPrefix == null || mDomainUriPrefix.isEmpty()) {
                throw new IllegalArgumentException("A dynamic link needs a link and a domain URI prefix.");
            }
            Uri.Builder uri = Uri.parse(FirebaseDynamicLinks.withSlash(mDomainUriPrefix)).buildUpon()
                    .appendQueryParameter("link", mLink.toString());
            if (mAndroidParameters != null) {
                uri.appendQueryParameter("apn", mAndroidParameters.mPackageName);
            }
            if (mSocialMetaTagParameters != null) {
                if (mSocialMetaTagParameters.mTitle != null) {
                    uri.appendQueryParameter("st", mSocialMetaTagParameters.mTitle);
                }
                if (mSocialMetaTagParameters.mDescription != null) {
                    uri.appendQueryParameter("sd", mSocialMetaTagParameters.mDescription);
                }
            }
            return new DynamicLink(uri.build());
        }

        /**
         * The domain prefix with a new short code that FirebaseDynamicLinks.getDynamicLink maps back
         * to the long link (in this process). Fails like buildDynamicLink.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                Uri longLink = buildDynamicLink().getUri();
                return Tasks.forResult(new ShortDynamicLink(
                        FirebaseDynamicLinks.shorten(mDomainUriPrefix, longLink)));
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** The app that opens the link on Android. */
    public static final class AndroidParameters {
        final String mPackageName;

        AndroidParameters(String packageName) {
            mPackageName = packageName;
        }

        public static final class Builder {
            private final String mPackageName;

            public Builder(String packageName) {
                mPackageName = packageName;
            }

            public AndroidParameters build() {
                return new AndroidParameters(mPackageName);
            }
        }
    }

    /** Title and description for link previews. */
    public static final class SocialMetaTagParameters {
        final String mTitle;
        final String mDescription;

        SocialMetaTagParameters(String title, String description) {
            mTitle = title;
            mDescription = description;
        }

        public static final class Builder {
            private String mTitle;
            private String mDescription;

            public Builder setTitle(String title) {
                mTitle = title;
                return this;
            }

            public Builder setDescription(String description) {
                mDescription = description;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(mTitle, mDescription);
            }
        }
    }
}
