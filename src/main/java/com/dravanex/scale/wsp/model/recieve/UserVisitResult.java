/*
 * Parcelable result of visiting a user on a user-managed scale. It holds the slot index and a
 * result code, both plain ints that are 0 until set.
 */
package com.dravanex.scale.wsp.model.recieve;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 用户管理秤访问用户的结果，visitResult 1-访问成功 0-访问失败
 */
public class UserVisitResult implements Parcelable {
    private int userIndex;
    private int visitResult;

    public UserVisitResult() {
    }

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    public int getVisitResult() {
        return visitResult;
    }

    public void setVisitResult(int visitResult) {
        this.visitResult = visitResult;
    }

    protected UserVisitResult(Parcel in) {
        // The read order, userIndex then visitResult, must mirror writeToParcel. Swapping either
        // side would put the result code into the index field.
        this.userIndex = in.readInt();
        this.visitResult = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both ints are written unchanged, so out-of-range indexes or codes pass through as they
        // are.
        dest.writeInt(this.userIndex);
        dest.writeInt(this.visitResult);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UserVisitResult> CREATOR = new Creator<UserVisitResult>() {
        @Override
        public UserVisitResult createFromParcel(Parcel source) {
            return new UserVisitResult(source);
        }

        @Override
        public UserVisitResult[] newArray(int size) {
            return new UserVisitResult[size];
        }
    };
}
