/*
 * Pairs a UserInfo with first and last name strings, and makes the bundle Parcelable so it can be
 * passed between Android components.
 */
package com.im.e2ee.bean

import android.os.Parcel
import android.os.Parcelable

import cn.wildfirechat.model.UserInfo

data class UserInfoExt(var firstName: String, var lastName: String, val userInfo: UserInfo) : Parcelable {
    companion object CREATOR : Parcelable.Creator<UserInfoExt> {
        override fun createFromParcel(parcel: Parcel): UserInfoExt {
            // Reads the fields in the same order writeToParcel writes them; a null string or
            // UserInfo in the parcel throws a NullPointerException here.
            return UserInfoExt(parcel.readString()!!, parcel.readString()!!, parcel.readParcelable<UserInfo>(UserInfoExt::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<UserInfoExt?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeParcelable(userInfo, flags)
    }
}
