/*
 * Lists Country entries as item_country_code rows showing the getEn value and the code, and
 * reports a tapped country to an OnCountryCodeCallback. onBindViewHolder stores the bound Country
 * as the row view's tag, and the holder's click handler reads it back. A click therefore delivers
 * whichever country is bound to that row at the time. updateDatas replaces the list and redraws
 * every row.
 */
package com.group.organizer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.group.organizer.R;
import com.group.organizer.bean.Country;

import java.util.List;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Must never be null, because getItemCount calls size on it without a check.
     */
    private List<Country> mDatas;
    private LayoutInflater mInflater;
    private OnCountryCodeCallback mOnCallback;

    public CountryCodeAdapter(Context mContext, List<Country> mDatas, OnCountryCodeCallback mOnCallback) {
        this.mContext = mContext;
        this.mDatas = mDatas;
        this.mInflater = LayoutInflater.from(mContext);
        this.mOnCallback = mOnCallback;
    }

    public void updateDatas(List<Country> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View convertView = mInflater.inflate(R.layout.item_country_code, parent, false);
        // The callback is copied into each holder when the holder is created.
        return new ViewHolder(convertView, mOnCallback);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Country bean = mDatas.get(position);
        holder.tvCountryName.setText(bean.getEn());
        // The country_code_value string is used as a String.format pattern, with the country's
        // code as its only argument.
        String countryCodeFormat = mContext.getResources().getString(R.string.country_code_value);
        holder.tvCountryCode.setText(String.format(countryCodeFormat, bean.getCode()));
        holder.itemView.setTag(bean);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Only holders created after this call receive the new callback. Existing holders keep the one
     * they were built with.
     */
    public void setOnCallback(OnCountryCodeCallback mOnCallback) {
        this.mOnCallback = mOnCallback;
    }

    public interface OnCountryCodeCallback {
        void onCallback(Country country);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvCountryName;
        TextView tvCountryCode;
        OnCountryCodeCallback onCallback;

        public ViewHolder(View itemView, OnCountryCodeCallback onCallback) {
            super(itemView);
            this.onCallback = onCallback;
            itemView.setOnClickListener(this);
            tvCountryName = itemView.findViewById(R.id.tv_country_name);
            tvCountryCode = itemView.findViewById(R.id.tv_country_code);
        }

        @Override
        public void onClick(View v) {
            // The tag is null before the row's first bind, and a click in that state is ignored.
            Object object = v.getTag();
            if (object != null) {
                Country bean = (Country) object;
                if (onCallback != null) {
                    onCallback.onCallback(bean);
                }
            }
        }
    }
}
