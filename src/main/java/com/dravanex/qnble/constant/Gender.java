package com.dravanex.qnble.constant;

/**
 * 性别；ordinal 与 BleUser 的性别码一致（0 女，1 男），按 ordinal 写入 parcel
 */
public enum Gender {
    /**
     * Keep this order: parcels store the ordinal, so reordering would swap stored genders.
     */
    FEMALE,
    MALE
}
