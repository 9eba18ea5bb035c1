/*
 * Parcelable result of deleting a chosen user on a user-managed scale. It holds one success flag,
 * which is false until setDeleteSuccess is called.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户管理秤删除指定用户的结果
 */
public class UserDefinedDeleteResult implements Parcelable {
    private boolean deleteSuccess;

    public UserDefinedDeleteResult() {
    }

    public boolean isDeleteSuccess() {
        return deleteSuccess;
    }

    public void setDeleteSuccess(boolean deleteSuccess) {
        this.deleteSuccess = deleteSuccess;
    }

    protected UserDefinedDeleteResult(Parcel in) {
        // Reads back the one byte that writeToParcel writes. Any non-zero byte counts as success.
        this.deleteSuccess = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag travels as a single byte, 1 or 0. The Parcel constructor must read exactly this
        // field, in this order.
        dest.writeByte(this.deleteSuccess ? (byte) 1 : (byte) 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDefinedDeleteResult> CREATOR = new Creator<UserDefinedDeleteResult>() {
        @Override
        public UserDefinedDeleteResult createFromParcel(Parcel source) {
            return new UserDefinedDeleteResult(source);
        }

        @Override
        public UserDefinedDeleteResult[] newArray(int size) {
            return new UserDefinedDeleteResult[size];
        }
    };
}
