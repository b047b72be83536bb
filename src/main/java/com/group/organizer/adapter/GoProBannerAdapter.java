/*
 * Feeds a youth banner with Integer items, each choosing which of two panels in item_gopro_banner
 * is visible.
 */
package com.group.organizer.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.group.organizer.R;
import com.youth.banner.adapter.BannerAdapter;

import java.util.List;

public class GoProBannerAdapter extends BannerAdapter<Integer, GoProBannerAdapter.GoProBannerViewHolder> {

    public GoProBannerAdapter(List<Integer> mDatas) {
        super(mDatas);
    }

    @Override
    public GoProBannerViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gopro_banner, parent, false);
        return new GoProBannerViewHolder(view);
    }

    @Override
    public void onBindView(GoProBannerViewHolder holder, Integer data, int position, int size) {
        // A value of 0 shows ll_banner1, and any other value shows ll_banner2. Because the value
        // is unboxed here, a null item cannot be bound.
        if (data == 0) {
            holder.view1.setVisibility(View.VISIBLE);
            holder.view2.setVisibility(View.GONE);
        } else {
            holder.view1.setVisibility(View.GONE);
            holder.view2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Using the position as the view type gives every slide its own type, so a holder is never
     * reused at another position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    static class GoProBannerViewHolder extends RecyclerView.ViewHolder {

        private final View view1;
        private final View view2;

        public GoProBannerViewHolder(View view) {
            super(view);
            view1 = view.findViewById(R.id.ll_banner1);
            view2 = view.findViewById(R.id.ll_banner2);
        }
    }
}
