/*
 * Shows a group's members in a RecyclerView list: the signed-in user's row first, then owners,
 * then sharing and non-sharing members each sorted by name. The constructor and updateDatas
 * reorder the given list in place through sortList before any row is bound. onBindViewHolder fills
 * each recycled ViewHolder with avatar, battery, location and update time. It also leaves on the
 * holder the sharing flag, the coordinates and a pro-gate flag, which the holder's onClick later
 * reads. Row and position-icon taps either reach the OnCallback with the member's user id, taken
 * from the row's tag, or open the map app.
 */
package com.group.organizer.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.group.organizer.R;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.manager.SpManager;
import com.group.organizer.manager.StatsManager;
import com.group.organizer.utils.AuthUtils;
import com.group.organizer.utils.DateUtil;
import com.group.organizer.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GroupMemberAdapter extends RecyclerView.Adapter<GroupMemberAdapter.ViewHolder> {

    Context mContext;

    /**
     * Stays null when the constructor gets null, and getItemCount then reports 0 rows; otherwise
     * it is the very list object the caller passed in, reordered by sortList.
     */
    List<GroupMember> mMemberList;

    /**
     * May be null; each holder copies it when created, so setOnCallback only reaches holders
     * created after the call.
     */
    private OnCallback mOnCallback;

    LayoutInflater mLayoutInflater;

    public GroupMemberAdapter(Context context, @Nullable List<GroupMember> memberList, OnCallback onCallback) {
        mContext = context;
        mOnCallback = onCallback;
        // A null list skips sorting and leaves mMemberList null.
        if (memberList != null) {
            mMemberList = memberList;
            sortList();
        }
        mLayoutInflater = LayoutInflater.from(context);
    }

    /**
     * Null is ignored and the old rows stay; otherwise the new list is sorted in place and every
     * row is rebound.
     */
    public void updateDatas(@Nullable List<GroupMember> memberList) {
        if (memberList != null) {
            mMemberList = memberList;
            sortList();
            notifyDataSetChanged();
        }
    }

    /**
     * One pass splits the members into four buckets, testing the user id first, then owner type,
     * then the sharing flag, so the user's own row lands in the first bucket even when the user is
     * an owner. The buckets are then written back into mMemberList, so this needs a non-null list.
     */
    private void sortList() {
        // User | Owner | Sharing | Not sharing
        String userId = SpManager.getUserId(mContext);
        List<GroupMember> users = new ArrayList<>();
        List<GroupMember> owners = new ArrayList<>();
        List<GroupMember> sharings = new ArrayList<>();
        List<GroupMember> notSharings = new ArrayList<>();
        for (int i = 0; i < mMemberList.size(); i++){
            GroupMember member = mMemberList.get(i);
            if (TextUtils.equals(userId, member.getUserId())) {
                users.add(member);
            } else if (member.getType() == GroupMember.GroupMemberType.Owner.value()) {
                owners.add(member);
            } else if (member.getIsShare()) {
                sharings.add(member);
            } else {
                notSharings.add(member);
            }
        }
        // Only the two sharing buckets are sorted. Owners keep their incoming order. A missing or
        // empty name sorts before the named ones.
        Collections.sort(sharings, new Comparator<GroupMember>(){
            @Override
            public int compare(GroupMember p1, GroupMember p2) {
                if (p1 == null || p2 == null){
                    return 0;
                }
                String names1 = p1.getUserName();
                String names2 = p2.getUserName();
                // With names1 empty and names2 set, Boolean.compare(false, true) gives -1 and
                // names1 goes first; two empty names compare as equal. So "bob", "" and "Ann" end
                // up as "", "Ann", "bob".
                if (TextUtils.isEmpty(names1) || TextUtils.isEmpty(names2)) {
                    return Boolean.compare(TextUtils.isEmpty(names2), TextUtils.isEmpty(names1));
                }
                return names1.compareToIgnoreCase(names2);
            }
        });
        // Same ordering rule as the sharing bucket.
        Collections.sort(notSharings, new Comparator<GroupMember>(){
            @Override
            public int compare(GroupMember p1, GroupMember p2) {
                if (p1 == null || p2 == null){
                    return 0;
                }
                String names1 = p1.getUserName();
                String names2 = p2.getUserName();
                if (TextUtils.isEmpty(names1) || TextUtils.isEmpty(names2)) {
                    return Boolean.compare(TextUtils.isEmpty(names2), TextUtils.isEmpty(names1));
                }
                return names1.compareToIgnoreCase(names2);
            }
        });
        // Clearing and refilling the same list object reorders the caller's list too, rather than
        // replacing it.
        mMemberList.clear();
        mMemberList.addAll(users);
        mMemberList.addAll(owners);
        mMemberList.addAll(sharings);
        mMemberList.addAll(notSharings);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.item_group_member, parent, false);
        return new ViewHolder(view, mContext, mOnCallback);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The avatar is loaded asynchronously into the row's image view, so binding the row again
        // cancels the request of the member it showed before.
        GroupMember member = mMemberList.get(position);
        String url = member.getPhotoUrl();
        if (!TextUtils.isEmpty(url)) {
            Glide.with(mContext)
                    .asBitmap()
                    .load(url)
                    .error(R.mipmap.icon_head_default)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .circleCrop()
                    .into(holder.imgHead);
        } else {
            // Without the clear, a load still running for the row's previous member could finish
            // later and replace the default avatar.
            Glide.with(mContext).clear(holder.imgHead);
            holder.imgHead.setImageResource(R.mipmap.icon_head_default);
        }
        holder.tvMemberName.setText(member.getUserName());
        int batteryLevel = member.getBatteryLevel();
        // Zero or below hides the badge; 1 to 20 shows the red icon and 21 upward the green one,
        // so a level of 20 is red and 21 is green.
        if (batteryLevel > 0) {
            holder.tvBattery.setVisibility(View.VISIBLE);
            if (batteryLevel > 20) {
                holder.tvBattery.setBackgroundResource(R.mipmap.icon_battery_green);
            } else {
                holder.tvBattery.setBackgroundResource(R.mipmap.icon_battery_red);
            }
            holder.tvBattery.setText(String.format(mContext.getResources().getString(R.string.battery_value), batteryLevel));
        } else {
            holder.tvBattery.setVisibility(View.GONE);
        }
        boolean isShare = member.getIsShare();
        // Stored for onClick, which reacts to row and position taps only when the member shares.
        holder.setIsShare(isShare);
        if (isShare) {
            holder.tvLastLocation.setVisibility(View.VISIBLE);
            // The colour is reset on each bind because the gated case below turns it blue on a
            // recycled row.
            holder.tvLastUpdateTime.setTextColor(mContext.getResources().getColor(R.color.color_999));
            double latitude = member.getLatitude();
            double longitude = member.getLongitude();
            String location = member.getLocation();
            // An empty location text marks the coordinates as unusable, so a tap on the position
            // icon then shows a toast instead of opening the map.
            if (TextUtils.isEmpty(location)) {
                location = String.format(mContext.getResources().getString(R.string.last_location), mContext.getResources().getString(R.string.no_value));
                holder.setLatLng(latitude, longitude,false);
            } else {
                holder.setLatLng(latitude, longitude,true);
            }
            holder.tvLastLocation.setText(location);
            String updateTime;
            Long time = member.getUpdateTime();
            // A null time shows the no-value text in the same last-update format.
            if (time != null) {
                updateTime = DateUtil.getLastUpdateTime(time);
                updateTime = String.format(mContext.getResources().getString(R.string.last_update_time), updateTime);
            } else {
                updateTime = String.format(mContext.getResources().getString(R.string.last_update_time), mContext.getResources().getString(R.string.no_value));
            }
            holder.tvLastUpdateTime.setText(updateTime);
        } else {
            holder.tvLastLocation.setVisibility(View.GONE);
            holder.tvLastUpdateTime.setTextColor(mContext.getResources().getColor(R.color.color_999));
            holder.tvLastUpdateTime.setText(mContext.getResources().getString(R.string.sharing_turned_off));
        }

        // Hide location details when the member's location may not be shown
        holder.setGoPro(false);
        // Both the flag and the enabled state are reset on every bind; otherwise a recycled row
        // last used for a gated member would stay gated.
        holder.ivPosition.setEnabled(true);
        // When the check fails, this overrides the sharing branch above. It hides battery and
        // location, disables the position icon so it stops firing clicks, and replaces the
        // update-time line with a blue prompt.
        if (!AuthUtils.canShowLocation(holder.itemView.getContext(), member.getUserId())) {
            holder.setGoPro(true);
            holder.tvBattery.setVisibility(View.GONE);
            holder.ivPosition.setEnabled(false);
            holder.tvLastLocation.setVisibility(View.GONE);
            holder.tvLastUpdateTime.setText(mContext.getResources().getString(R.string.go_pro_to_active_location_service));
            holder.tvLastUpdateTime.setTextColor(mContext.getResources().getColor(R.color.color_blue));
        }

        // The row's id is set to its position so onClick can tell a row tap from its child icons
        // by comparing ids; the tag carries the user id that the callbacks receive.
        holder.itemView.setId(position);
        holder.itemView.setTag(member.getUserId());
    }

    @Override
    public int getItemCount() {
        return mMemberList == null ? 0 : mMemberList.size();
    }

    @Override
    public long getItemId(int position) {
        GroupMember member = mMemberList.get(position);
        // Derived from the user id, so a member keeps the same id after the list is resorted.
        return member.getUserId().hashCode();
    }

    public void setOnCallback(OnCallback onCallback) {
        mOnCallback = onCallback;
    }

    /**
     * Holds one row's views plus the state the last bind left for it, which onClick reads.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Context context;

        View itemView;

        ImageView ivPosition;

        ImageView imgHead;
        
        TextView tvBattery;

        TextView tvMemberName;
        
        TextView tvLastLocation;
        
        TextView tvLastUpdateTime;

        boolean goPro;

        boolean isShare;

        double latitude;

        double longitude;

        /**
         * False when the member had no location text; the position icon then only shows a toast.
         */
        boolean isParseSuccess;

        OnCallback onCallback;

        /**
         * The history icon, the position icon and the whole row share this one listener, and
         * onClick tells them apart by view id.
         */
        public ViewHolder(View itemView, Context context, OnCallback onCallback) {
            super(itemView);
            this.itemView = itemView;
            this.context = context;
            this.onCallback = onCallback;
            imgHead = itemView.findViewById(R.id.iv_member_head);
            tvBattery = itemView.findViewById(R.id.tv_battery);
            tvMemberName = itemView.findViewById(R.id.tv_member_name);
            tvLastLocation = itemView.findViewById(R.id.tv_last_location);
            tvLastUpdateTime = itemView.findViewById(R.id.tv_last_update_time);
            ivPosition = itemView.findViewById(R.id.iv_position);
            itemView.findViewById(R.id.iv_history).setOnClickListener(this);
            ivPosition.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }

        public void setLatLng(double latitude, double longitude, boolean isParseSuccess){
            this.latitude = latitude;
            this.longitude = longitude;
            this.isParseSuccess = isParseSuccess;
        }

        public void setIsShare(boolean isShare) {
            this.isShare = isShare;
        }

        public void setGoPro(boolean goPro) {
            this.goPro = goPro;
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == itemView.getId()) {
                // A gated row sends the user id to onGoPro. Otherwise a row tap goes to
                // onGroupMember only for a sharing member, and a non-sharing row does nothing.
                if (goPro) {
                    if (onCallback != null) {
                        Object tag = itemView.getTag();
                        if (tag != null) {
                            onCallback.onGoPro(tag.toString());
                        }
                    }
                } else {
                    if (isShare) {
                        if (onCallback != null) {
                            Object tag = itemView.getTag();
                            if (tag != null) {
                                onCallback.onGroupMember(tag.toString());
                            }
                        }
                    }
                }
            } else if (id == R.id.iv_history) {

            } else if (id == R.id.iv_position) {// location
                // The stats event and the map open only for a sharing member with a usable
                // location; the displayed name becomes the pin label.
                if (isShare) {
                    if(isParseSuccess){
                        StatsManager.sendEvent(context, "group_map_click");
                        jumpGoogleMap(context, latitude, longitude, tvMemberName.getText().toString());
                    }else{
                        ToastUtil.showBottom(context, R.string.lat_lng_resolve_fail);
                    }
                }
            }
        }

        /**
         * The geo URI puts a pin at the given point, labelled with the name shown in parentheses,
         * URI-encoded. For example, 1.5 and 2.25 with the name "Ann" give "geo:0,0?q=1.5,2.25(Ann)",
         * and "Ann & Bo" gives "(Ann%20%26%20Bo)". Limiting
         * the intent to the Maps package makes startActivity throw when that app is missing, and
         * the catch turns this into a toast.
         */
        protected void jumpGoogleMap(Context context, double latitude, double longitude, String memberName){
            try {
                Uri uri = Uri.parse("geo:0,0?q=" + latitude + "," + longitude + "(" + Uri.encode(memberName) + ")");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.google.android.apps.maps");
                context.startActivity(intent);
            } catch (Exception ex) {
                ToastUtil.showBottom(context, R.string.no_google_map);
            }
        }
    }

    /**
     * Both methods receive the user id read from the row tag: onGroupMember for a sharing member's
     * row tap, and onGoPro for a tap on a gated row.
     */
    public interface OnCallback{

        void onGroupMember(String userId);

        void onGoPro(String userId);
    }
}
