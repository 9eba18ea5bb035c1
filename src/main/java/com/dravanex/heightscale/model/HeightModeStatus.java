/*
 * Holds three mode values (user, work and storage) and moves them across Android Parcels. Each
 * value is written as its enum ordinal, with -1 standing for null. writeToParcel writes them in
 * user, work, storage order, and both the Parcel constructor and readFromParcel read them back in
 * that same order, so all three must stay aligned. toString renders the values as JSON-like text.
 */
package com.dravanex.heightscale.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dravanex.heightscale.constant.StorageMeaMode;
import com.dravanex.heightscale.constant.UserMode;
import com.dravanex.heightscale.constant.WorkMode;

public class HeightModeStatus implements Parcelable {

    /**
     * Android finds this field by name to rebuild instances from a Parcel; createFromParcel
     * delegates to the protected Parcel constructor.
     */
    public static final Creator<HeightModeStatus> CREATOR = new Creator<HeightModeStatus>() {

        @Override
        public HeightModeStatus createFromParcel(Parcel in) {
            return new HeightModeStatus(in);
        }

        @Override
        public HeightModeStatus[] newArray(int size) {
            return new HeightModeStatus[size];
        }
    };


    private UserMode userMode;
    private WorkMode workMode;
    private StorageMeaMode storageMeaMode;

    public HeightModeStatus(UserMode userMode, WorkMode workMode, StorageMeaMode storageMeaMode) {
        this.userMode = userMode;
        this.workMode = workMode;
        this.storageMeaMode = storageMeaMode;
    }

    @Override
    public String toString() {
        // Each enum is inserted through string concatenation, so a null field shows up as the
        // quoted text "null".
        return "{" +
                "\"HeightModeStatus\": {" +
                "\"userMode\": \"" + userMode + '"' +
                ", \"workMode\": \"" + workMode + '"' +
                ", \"storageMeaMode\": \"" + storageMeaMode + '"' +
                "}}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Ordinals follow enum declaration order, so reordering an enum changes what existing
        // parcels decode to. For example, a written 2 is read back as values()[2].
        dest.writeInt(this.userMode == null ? -1 : this.userMode.ordinal());
        dest.writeInt(this.workMode == null ? -1 : this.workMode.ordinal());
        dest.writeInt(this.storageMeaMode == null ? -1 : this.storageMeaMode.ordinal());
    }

    /**
     * Overwrites this instance's fields in place, using the same order and -1 null marker as the
     * constructor below.
     */
    public void readFromParcel(Parcel source) {
        int tmpMode = source.readInt();
        this.userMode = tmpMode == -1 ? null : UserMode.values()[tmpMode];

        tmpMode = source.readInt();
        this.workMode = tmpMode == -1 ? null : WorkMode.values()[tmpMode];

        tmpMode = source.readInt();
        this.storageMeaMode = tmpMode == -1 ? null : StorageMeaMode.values()[tmpMode];
    }

    protected HeightModeStatus(Parcel in) {
        this.userMode = null;
        this.workMode = null;
        this.storageMeaMode = null;

        int tmpMode = in.readInt();
        this.userMode = tmpMode == -1 ? null : UserMode.values()[tmpMode];

        tmpMode = in.readInt();
        this.workMode = tmpMode == -1 ? null : WorkMode.values()[tmpMode];

        tmpMode = in.readInt();
        this.storageMeaMode = tmpMode == -1 ? null : StorageMeaMode.values()[tmpMode];
    }
}
