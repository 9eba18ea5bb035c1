/*
 * Parcelable result of a WSP user delete. It holds one int code that starts at 0 until
 * setDeleteResult is called.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WSP秤删除用户的结果，deleteResult 1-成功
 */
public class UserDeleteResult implements Parcelable {
    private int deleteResult;

    public UserDeleteResult() {
    }

    public int getDeleteResult() {
        return deleteResult;
    }

    public void setDeleteResult(int deleteResult) {
        this.deleteResult = deleteResult;
    }

    protected UserDeleteResult(Parcel in) {
        // Reads the one int that writeToParcel writes; the two must stay in step.
        this.deleteResult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The raw code is written unchanged, so values other than 0 and 1 survive the round trip.
        dest.writeInt(this.deleteResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserDeleteResult> CREATOR = new Creator<UserDeleteResult>() {
        @Override
        public UserDeleteResult createFromParcel(Parcel source) {
            return new UserDeleteResult(source);
        }

        @Override
        public UserDeleteResult[] newArray(int size) {
            return new UserDeleteResult[size];
        }
    };
}
