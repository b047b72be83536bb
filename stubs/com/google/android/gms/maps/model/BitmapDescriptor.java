// Stand-in for the Google Maps SDK's com.google.android.gms.maps.model.BitmapDescriptor (Play services' map renderer is absent here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image: either a bitmap or a drawable resource id. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
    final Bitmap mBitmap;
    final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }
}
