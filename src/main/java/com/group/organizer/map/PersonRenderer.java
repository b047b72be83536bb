/*
 * Draws Person items on a Google Map as markers that show their photo over a shared background
 * image. Each item icon is made by putting the person's drawable, or else its resource id, into
 * one reused ImageView and taking a bitmap of it with an IconGenerator. Cluster icons combine up
 * to four photos in a MultiDrawable with the member count as text, but shouldRenderAsCluster
 * returns false, so people stay as separate markers. The views and generators are shared: each
 * icon call overwrites the view's drawable before makeIcon takes its bitmap, so icons are built
 * one at a time.
 */
package com.group.organizer.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.group.organizer.BaseApplication;
import com.group.organizer.R;

import java.util.ArrayList;
import java.util.List;

public class PersonRenderer extends DefaultClusterRenderer<Person> {
    /**
     * Reads the application context from a static instance, so BaseApplication.mInstance must be
     * set before any renderer is built.
     */
    private final Context mAppContext = BaseApplication.mInstance.getApplicationContext();
    private final IconGenerator mIconGenerator;
    private final IconGenerator mClusterIconGenerator;
    private final ImageView mClusterImageView;
    private final ImageView mImageView;
    private final int mDimension;
    private OnPersonRendererCallback mOnPersonRendererCallback;

    public PersonRenderer(Context context, GoogleMap googleMap, ClusterManager<Person> clusterManager) {
        super(context, googleMap, clusterManager);

        mIconGenerator = new IconGenerator(mAppContext);
        mClusterIconGenerator = new IconGenerator(mAppContext);
        // One background drawable object serves as the frame for both the single and the cluster
        // generator.
        Drawable bgDrawable = ContextCompat.getDrawable(context, R.mipmap.icon_location_bg);
        View multiProfile = View.inflate(context, R.layout.multi_profile, null);
        mClusterIconGenerator.setBackground(bgDrawable);
        mClusterIconGenerator.setContentView(multiProfile);
        // getClusterIcon swaps this view's drawable, and the inflated layout around it is what the
        // cluster generator turns into a bitmap.
        mClusterImageView = multiProfile.findViewById(R.id.image);
        //设置集群外的marker
        mImageView = new ImageView(context);
        // The same square side is used for the single-person image view and for the bounds of the
        // combined cluster drawable.
        mDimension = (int) MultiDrawable.getDimension_size(context);
        mImageView.setLayoutParams(new ViewGroup.LayoutParams(mDimension, mDimension));
        int padding = (int) context.getResources().getDimension(R.dimen.size_12dp);
        mImageView.setPadding(padding, padding, padding, padding);
        mIconGenerator.setBackground(bgDrawable);
        mIconGenerator.setContentView(mImageView);
    }

    @Override
    protected void onBeforeClusterItemRendered(Person item, MarkerOptions markerOptions) {
        // The marker is built with the same icon, title and position that onClusterItemUpdated and
        // updateMarker later apply.
        markerOptions
                .icon(getItemIcon(item))
                .title(item.getName())
                .position(item.getPosition());
    }

    @Override
    protected void onClusterItemUpdated(Person person, Marker marker) {
        marker.setIcon(getItemIcon(person));
        marker.setTitle(person.getName());
        marker.setPosition(person.getPosition());
    }

    public void updateMarker(Person person) {
        // getMarker yields null when the person has no marker on the map, and then nothing is
        // changed.
        Marker marker = getMarker(person);
        if (null != marker) {
            marker.setIcon(getItemIcon(person));
            marker.setTitle(person.getName());
            marker.setPosition(person.getPosition());
        }
    }

    private BitmapDescriptor getItemIcon(Person person) {
        Drawable drawable = person.getDrawable();

        // If neither a drawable nor a positive resource id is present, the view gets a null
        // drawable and the icon shows only the background.
        if (null == drawable && person.getResId() > 0) {
            drawable = ContextCompat.getDrawable(mAppContext, person.getResId());
        }

        mImageView.setImageDrawable(drawable);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mImageView.setAdjustViewBounds(true);

        // makeIcon captures whatever the shared view holds now, so the drawable must be set on the
        // lines above first.
        Bitmap bm = mIconGenerator.makeIcon();
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<Person> cluster) {
        // Returning false for every cluster keeps each person as a separate marker instead of a
        // grouped icon.
        return false;
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Person> cluster, MarkerOptions markerOptions) {
        markerOptions.icon(getClusterIcon(cluster));

        // The callback is optional and runs after the cluster icon is already set on the options.
        if (null != mOnPersonRendererCallback) {
            mOnPersonRendererCallback.onBeforeClusterRendered(cluster);
        }
    }

    @Override
    protected void onClusterUpdated(Cluster<Person> cluster, Marker marker) {
        marker.setIcon(getClusterIcon(cluster));
    }

    private BitmapDescriptor getClusterIcon(Cluster<Person> cluster) {
        // Caps the layout case at four, for example a cluster of 7 gives 4 and uses the default
        // branch below.
        int personSize = Math.min(4, cluster.getSize());

        final List<Drawable> profilePhotos = new ArrayList<>(personSize);

        for (Person person : cluster.getItems()) {

            // Draw 4 at most.
            if (profilePhotos.size() == 4) break;

            Drawable drawable = person.getDrawable();
            if (null == drawable && person.getResId() > 0) {
                drawable = ContextCompat.getDrawable(mAppContext, person.getResId());
            }

            // People without any image are skipped, so fewer photos than personSize may be added
            // while the bounds still follow personSize.
            if (drawable != null) {
                switch (personSize) {
                    case 3:
                        // The cast applies before the multiply, so a radius of 10.6 gives 10 * 4 =
                        // 40; the one and two person case uses the radius unmultiplied.
                        final int sizeS = (int) MultiDrawable.getRadiusPerDrawable_3(mAppContext) * 4;
                        drawable.setBounds(0, 0, sizeS, sizeS);
                        break;
                    case 1:
                    case 2:
                        final int size2 = (int) MultiDrawable.getRadiusPerDrawable_2(mAppContext);
                        drawable.setBounds(0, 0, size2, size2);
                        break;
                    default:
                        final int sizeS4 = (int) MultiDrawable.getRadiusPerDrawable_4(mAppContext) * 4;
                        drawable.setBounds(0, 0, sizeS4, sizeS4);
                }
                profilePhotos.add(drawable);
            }
        }

        final MultiDrawable multiDrawable = new MultiDrawable(mAppContext, profilePhotos);
        // The combined drawable fills the same square side as a single-person icon.
        multiDrawable.setBounds(0, 0, mDimension, mDimension);

        mClusterImageView.setImageDrawable(multiDrawable);
        // The label is the full cluster size, so seven people show "7" even though at most four
        // photos are drawn.
        Bitmap icon = mClusterIconGenerator.makeIcon(Integer.toString(cluster.getSize()));
        return BitmapDescriptorFactory.fromBitmap(icon);
    }

    public void setOnPersonRendererCallback(OnPersonRendererCallback onPersonRendererCallback) {
        mOnPersonRendererCallback = onPersonRendererCallback;
    }

    public interface OnPersonRendererCallback {
        void onBeforeClusterRendered(Cluster<Person> cluster);
    }
}
