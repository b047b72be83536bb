/*
 * Converts login and group responses, instant-messaging SDK user and group objects, and decrypted
 * share messages into the app's database beans User, Groupp and GroupMember. The user and group
 * conversions copy fields into newly created objects. Both member conversions first look up a
 * stored GroupMember through DaoManager by group id and user id and update it in place, so fields
 * they do not set keep their stored values. The message path parses each message's JSON content
 * and compares the new coordinates with the stored ones via MapData. It resolves a new place name
 * only when no position is stored yet or the distance is at least 1.
 */
package com.group.organizer.bean;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.UserInfo;

import com.google.gson.Gson;
import com.group.organizer.R;
import com.group.organizer.constant.AppConstant;
import com.group.organizer.dao.DaoManager;
import com.group.organizer.dao.bean.GroupMember;
import com.group.organizer.dao.bean.Groupp;
import com.group.organizer.dao.bean.User;
import com.group.organizer.manager.SpManager;
import com.group.organizer.map.MapData;
import com.im.e2ee.bean.DecryptMessage;
import com.im.e2ee.bean.GroupMemberInfo;
import com.im.e2ee.bean.UserInfoExt;

import java.util.ArrayList;
import java.util.List;

/**
 * Bean Convert
 */
public class BeanConvert {

    private static final String TAG = AppConstant.TAG_PREFIX + BeanConvert.class.getSimpleName();

    /**
     * login.getData() and its user info must both be non-null; otherwise this throws a
     * NullPointerException before any field is copied.
     */
    public static User convertUser(RespLogin login) {
        User userInBean = new User();
        RespLogin.DataEntity.UserInfoEntity userInfo = login.getData().getUserInfo();
        userInBean.setUserId(userInfo.getUserId());
        userInBean.setName(userInfo.getName());
        userInBean.setFirstName(userInfo.getFirstName());
        userInBean.setLastName(userInfo.getLastName());
        userInBean.setDisplayName(userInfo.getDisplayName());
        userInBean.setMobile(userInfo.getMobile());
        userInBean.setEmail(userInfo.getEmail());
        userInBean.setPortrait(userInfo.getPortrait());
        return userInBean;
    }

    /**
     * First and last name come from the wrapping UserInfoExt, while every other field is read from
     * the SDK UserInfo it holds.
     */
    public static User convertUser(UserInfoExt userInfoExt) {
        UserInfo userInfoBean = userInfoExt.getUserInfo();
        User userInBean = new User();
        userInBean.setUserId(userInfoBean.uid);
        userInBean.setName(userInfoBean.name);
        userInBean.setFirstName(userInfoExt.getFirstName());
        userInBean.setLastName(userInfoExt.getLastName());
        userInBean.setDisplayName(userInfoBean.displayName);
        userInBean.setMobile(userInfoBean.mobile);
        userInBean.setEmail(userInfoBean.email);
        userInBean.setPortrait(userInfoBean.portrait);
        return userInBean;
    }

    /**
     * Each entry becomes an unselected (selected = 0) Groupp tagged with userId, in the response's
     * order; a null data list yields an empty list rather than an exception.
     */
    public static List<Groupp> convertGroup(String userId, RespUserGroups respUserGroups) {
        List<Groupp> groups = new ArrayList<>();
        List<RespUserGroups.DataEntity> data = respUserGroups.getData();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                RespUserGroups.DataEntity dataEntity = data.get(i);
                Groupp group = new Groupp();
                group.setSelected(0);
                group.setUserId(userId);
                group.setTarget(dataEntity.getTarget());
                group.setName(dataEntity.getName());
                group.setPortrait(dataEntity.getPortrait());
                group.setOwner(dataEntity.getOwner());
                group.setExtra(dataEntity.getExtra());
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Same mapping as the response overload, but with no null guard, so a null list throws instead
     * of returning an empty result.
     */
    public static List<Groupp> convertGroup(String userId, List<GroupInfo> groupInfos) {
        List<Groupp> groups = new ArrayList<>();
        for (int i = 0; i < groupInfos.size(); i++) {
            GroupInfo groupInfo = groupInfos.get(i);
            Groupp group = new Groupp();
            group.setSelected(0);
            group.setUserId(userId);
            group.setTarget(groupInfo.target);
            group.setName(groupInfo.name);
            group.setPortrait(groupInfo.portrait);
            group.setOwner(groupInfo.owner);
            group.setExtra(groupInfo.extra);
            groups.add(group);
        }
        return groups;
    }

    /**
     * Returns one GroupMember per input entry, in input order, with the basic profile fields
     * refreshed from the member info.
     */
    public static List<GroupMember> convertGroupMember(Context context, List<GroupMemberInfo> groupMemberInfos, String groupId) {
        String userId = SpManager.getUserId(context);
        GroupMember groupMember;
        List<GroupMember> groupMembers = new ArrayList<>();
        for (int i = 0; i < groupMemberInfos.size(); i++) {
            GroupMemberInfo groupMemberInfo = groupMemberInfos.get(i);
            // Reusing the stored row keeps location, coordinates and battery values that this
            // method never sets from being reset.
            groupMember = DaoManager.getInstance(context).queryGroupMember(groupId, groupMemberInfo.getUserId());
            if (groupMember == null) {
                groupMember = new GroupMember();
                // Only a newly created row for the logged-in user, whose id comes from SpManager,
                // starts with isShare true; an existing row keeps its stored flag.
                if (TextUtils.equals(userId, groupMemberInfo.getUserId())) {
                    groupMember.setIsShare(true);
                }
            }
            groupMember.setGroupId(groupId);
            groupMember.setUserId(groupMemberInfo.getUserId());
            groupMember.setUserName(groupMemberInfo.getName());
            groupMember.setPhotoUrl(groupMemberInfo.getPhotoUrl());
            groupMember.setMobile(groupMemberInfo.getMobile());
            // getType() must be non-null, or the value() call throws.
            groupMember.setType(groupMemberInfo.getType().value());
            groupMembers.add(groupMember);
        }
        return groupMembers;
    }

    /**
     * Messages with null or empty content are skipped, so the result can be shorter than the
     * input. Each remaining message yields one updated or newly created member.
     */
    public static List<GroupMember> convertGroupMember(Context context, List<DecryptMessage> decryptMessages) {
        GroupMember groupMember;
        List<GroupMember> groupMembers = new ArrayList<>();
        for (int i = 0; i < decryptMessages.size(); i++) {
            DecryptMessage decryptMessage = decryptMessages.get(i);
            String groupId = decryptMessage.getGroupId();
            String userId = decryptMessage.getSender();
            String content = decryptMessage.getContent();
            if (!TextUtils.isEmpty(content)) {
                Gson gson = new Gson();
                // Malformed JSON makes Gson throw, which aborts the whole batch rather than
                // skipping that one message.
                ShareMessage shareMessage = gson.fromJson(content, ShareMessage.class);
                groupMember = DaoManager.getInstance(context).queryGroupMember(groupId, userId);
                if (groupMember == null) {
                    groupMember = new GroupMember();
                    groupMember.setGroupId(groupId);
                    groupMember.setUserId(userId);
                }
                //计算两次定位的距离，距离足够大时解析位置信息保存在数据库中
                double latitude = shareMessage.getLat();
                double longitude = shareMessage.getLng();
                double lstLat = groupMember.getLatitude();
                double lstLon = groupMember.getLongitude();
                // 首次存数据库，肯定要解析成具体地点
                if (lstLat == 0 && lstLon == 0) {
                    String where = MapData.getDetailInfoFromLatLng(context, latitude, longitude);
                    // If the place lookup returns nothing, the text falls back to the
                    // last_location string formatted with no_value.
                    if (TextUtils.isEmpty(where)) {
                        where = String.format(context.getResources().getString(R.string.last_location),
                                context.getResources().getString(R.string.no_value));
                    }
                    groupMember.setLocation(where);
                } else {
                    //根据经纬度，计算与上次位置的距离
                    double distance = MapData.getDistance(latitude, longitude, lstLat, lstLon);
                    Log.d(TAG, "distance = " + distance);
                    //若两点距离不小于1，则解析所在地点信息
                    if (distance >= 1) {
                        String where = MapData.getDetailInfoFromLatLng(context, latitude, longitude);
                        Log.d(TAG, "where = " + where);
                        if (TextUtils.isEmpty(where)) {
                            where = String.format(context.getResources().getString(R.string.last_location),
                                    context.getResources().getString(R.string.no_value));
                        }
                        groupMember.setLocation(where);
                    }
                }

                groupMember.setIsShare(shareMessage.isShare());
                groupMember.setBatteryLevel(shareMessage.getLevel());
                groupMember.setVersionCode(shareMessage.getVerCode());
                // Coordinates are written only after the comparison, so the distance above was
                // measured against the previously stored values.
                groupMember.setLatitude(shareMessage.getLat());
                groupMember.setLongitude(shareMessage.getLng());
                groupMember.setUpdateTime(decryptMessage.getServerTime());
                groupMembers.add(groupMember);
            }
        }
        return groupMembers;
    }
}
