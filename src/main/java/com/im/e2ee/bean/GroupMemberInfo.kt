/*
 * Carries a group member's id, name, photo URL, mobile, member type and public key, and lets
 * Android pass it in a Parcel. writeToParcel writes six strings, and Creator reads them back in
 * the same order to rebuild the object.
 */
package com.im.e2ee.bean

import android.os.Parcel
import android.os.Parcelable
import cn.wildfirechat.model.GroupMember

data class GroupMemberInfo(
    val userId: String, var name: String, var photoUrl: String, var mobile: String,
    var type: GroupMember.GroupMemberType,var publicKey:String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields must be written in exactly the order createFromParcel reads them, or values land in
     * the wrong properties.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userId)
        dest.writeString(name)
        dest.writeString(photoUrl)
        dest.writeString(mobile)
        // The enum is stored by its name, so valueOf on read throws IllegalArgumentException if
        // the name matches no GroupMemberType constant.
        dest.writeString(type.name)
        dest.writeString(publicKey)
    }

    class Creator : Parcelable.Creator<GroupMemberInfo> {
        override fun createFromParcel(parcel: Parcel): GroupMemberInfo {
            // Each !! throws NullPointerException if the parcel holds a null string where a field
            // is expected.
            return GroupMemberInfo(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                GroupMember.GroupMemberType.valueOf(parcel.readString()!!),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<GroupMemberInfo?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<GroupMemberInfo> = Creator()
    }
}
