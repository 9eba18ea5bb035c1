/*
 * Parcelable result of registering a user on a user-managed scale: a success flag, the slot index
 * the scale gave, and a user id. The id can be set and parcelled but has no getter here.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户管理秤注册用户的结果
 */
public class UserRegisterResult implements Parcelable {
    private boolean success;
    private int userIndex;
    private String userId;

    public UserRegisterResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    protected UserRegisterResult(Parcel in) {
        // The fields are read in the order writeToParcel writes them: byte, int, then string.
        // Changing one side without the other shifts every later field.
        this.success = in.readByte() != 0;
        this.userIndex = in.readInt();
        this.userId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The success flag travels as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte(this.success ? (byte) 1 : (byte) 0);
        dest.writeInt(this.userIndex);
        // Parcel.writeString accepts null, so an unset userId round-trips as null.
        dest.writeString(this.userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserRegisterResult> CREATOR = new Creator<UserRegisterResult>() {
        @Override
        public UserRegisterResult createFromParcel(Parcel source) {
            return new UserRegisterResult(source);
        }

        @Override
        public UserRegisterResult[] newArray(int size) {
            return new UserRegisterResult[size];
        }
    };
}
