package com.dravanex.scale.constant;

public interface ScaleType {

    /**
     * Negative value kept apart from every real scale type code.
     */
    int SCALE_ERROR_COMPANY = -1;

    /* 1,2开头 */
    int YOLANDA_BLE_OLD_IOT = 1;
    int YOLANDA_BLE_OLD_METAL = 2;

    /**
     * Model codes are not grouped by number: 100 to 146 mix connection styles, so check the list
     * for a free number before adding one.
     */
    int SCALE_BLE_DEFAULT = 100;//保留
    int SCALE_BLE_DOUBLE = 130;//旧蓝牙体脂称
    int SCALE_BLE_DOUBLE_WSP = 131;//WSP老双模称
    int SCALE_BLE_NEW_DOUBLE_WSP = 132;//新双模体脂称

    int SCALE_BLE_PREGNANT_30003 = 142; //孕妇秤 30003

    int SCALE_BLE_VA_27003 = 143; //VA 27003 蓝牙体脂称

    int SCALE_HEIGHT_COMPAT = 144; //需要非标准广播解析的身高秤


    /* 120 - 129 里面定义 */
    //标准单模体脂称
    int SCALE_BROADCAST_SINGLE = 120;//单模体脂秤
    //标准双模称
    int SCALE_BROADCAST_DOUBLE = 121;
    /* ok ok 称 */
    int SCALE_BROADCAST_SINGLE_OKOK = 122;
    //单模称
    int SCALE_BROADCAST_SINGLE_FOODIET =123;
    //双模称
    int SCALE_BROADCAST_DOUBLE_QS1 = 124;
    //双模称
    int SCALE_BROADCAST_DOUBLE_FOODIET = 125;


    //普通称
    int YOLANDA_BLE_OLD_WEIGHT = 140;


    /* 本厂体脂称连接普通类型（无图） */
    int YOLANDA_BLE_OLD_COMMON = 141;

    //孕妇秤
    int SCALE_BLE_PREGNANT_27009 = 135;
    //蓝牙体脂称
    int SCALE_BLE_MEDISANS = 136;

    //身高秤
    int SCALE_HEIGHT_CP30A = 137;
    //身高秤
    int SCALE_HEIGHT_CP30B = 138;
    //身高秤
    int SCALE_HEIGHT_CP30C = 139;

    //八电极蓝牙体脂秤
    int SCALE_BLE_EIGHT_ELECTRODES = 127;

    //VA蓝牙体脂称
    int SCALE_BLE_VA_EIGHT = 134;//8电极

    //VA蓝牙体脂称
    int SCALE_BLE_VA = 128;//4电极

    //VA蓝牙体脂称
    int SCALE_BLE_VA_TN = 129;//4电极

    //大屏秤
    int SCALE_BLE_FOODIET = 101;
    /**
     * Bathroom variant of the new dual-mode scale, with its own code because it is parsed apart
     * from 132.
     */
    int SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM = 133;//内置浴室秤的新双模称

    int SCALE_BROADCAST_SINGLE_OKOK_HEALTH = 145;
    int SCALE_BROADCAST_ISENSE = 146;

}
