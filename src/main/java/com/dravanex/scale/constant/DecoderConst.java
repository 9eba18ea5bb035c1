/*
 * Constants shared by the scale decoding and scanning code: string keys that pair a broadcast
 * action with the extras sent on it, measurement state codes, timing and weight limits, and a
 * helper that picks the epoch offset for the year 2000. Because this is an interface, every field
 * is implicitly public static final. Senders and receivers that use these keys agree only through
 * the exact string values, so changing a value breaks the link between the two sides even if the
 * field name stays the same. The two static helpers share one decision: the no-argument form
 * defers to the boolean form with false. That form picks one of the two base-time constants and
 * logs which one it chose.
 */
package com.dravanex.scale.constant;

import com.dravanex.qnble.scanner.BleScanManager;
import com.dravanex.qnble.utils.QNBleLogger;

/**
 * 蓝牙秤解码以及主控相关的Scanner常量
 */
public interface DecoderConst {

    /**
     * Seconds from the Unix epoch to 2000-01-01 00:00 in UTC+8. It is exactly 28800 seconds (8
     * hours) less than the UTC value on the next line, since 946684800 - 946656000 = 28800.
     * getBaseTime2000YearSeconds returns it only when the app-id check fails and the new logic is
     * not forced.
     */
    long BASE_TIME_2000_YEAR_SECONDS_EAST_EIGHT = 946656000L;//东八区时间从2000年，到1970年0点的秒数
    /**
     * Unix seconds at 2000-01-01 00:00 UTC. The int literal is below 2147483647, so it fits
     * without an L suffix and widens to long. Subtracting it from a Unix time gives seconds since
     * 2000; for example, 946684800 + 86400 is one day, or 86400 seconds, past this base.
     */
    long BASE_TIME_2000_YEAR_SECONDS = 946684800;//2000年，到1970年0点的秒数
    /**
     * Both delays are long constants; nothing here fixes their unit, so check the caller that
     * schedules with them before changing either one.
     */
    long DELAY_PREPARE_MEASURE_FAT = 1500;
    long MEASURE_FAT_CAST_TIME = 4500;
    /**
     * Declared as a double so it can be compared with decoded double weights without a cast; the
     * unit is whatever the decoders produce.
     */
    double MAX_WEIGHT = 300;//最大可称体重

    double DEFAULT_DIVISION = 10d;//普通体脂称默认分度

    /**
     * Key for the scale object attached to a broadcast; EXTRA_USER below does the same for the
     * user.
     */
    String EXTRA_SCALE = "com.dravanex.scale.constant.EXTRA_SCALE";//Broadcast
    String EXTRA_USER = "com.dravanex.scale.constant.EXTRA_USER";  //Broadcast
    String EXTRA_NOT_CHECK_GPS_PERMISSION = "com.dravanex.scale.constant.EXTRA_NOT_CHECK_GPS_PERMISSION";
    String BROADCAST_GET_REAL_TIME_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_WEIGHT";
    String EXTRA_WEIGHT = "com.dravanex.scale.constant.EXTRA_WEIGHT";
    String EXTRA_WEIGHT_LEFT = "com.dravanex.scale.constant.EXTRA_WEIGHT_LEFT";
    String EXTRA_IS_18888_SCREEN = "com.dravanex.scale.constant.EXTRA_IS_18888_SCREEN";
    String EXTRA_STORAGE_IS_CALLED_NORMALLY = "com.dravanex.scale.constant.EXTRA_STORAGE_IS_CALLED_NORMALLY";
    String EXTRA_IS_PREGNANT_WOMAN = "com.dravanex.scale.constant.EXTRA_IS_PREGNANT_WOMAN";
    String EXTRA_IS_HOLD_BABY = "com.dravanex.scale.constant.EXTRA_IS_HOLD_BABY";
    String EXTRA_LB_PRECISION = "com.dravanex.scale.constant.EXTRA_LB_PRECISION";

    String BROADCAST_GET_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA";
    String EXTRA_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_MEASURED_DATA";

    String BROADCAST_GET_ORIGIN_REAL_TIME_DATA = "com.dravanex.scale.constant.BROADCAST_GET_ORIGIN_REAL_TIME_DATA";
    String EXTRA_ORIGIN_MEASURED_DATA = "com.dravanex.scale.constant.EXTRA_ORIGIN_MEASURED_DATA";

    String BROADCAST_GET_STORE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_STORE_DATA";
    String EXTRA_STORE_DATAS = "com.dravanex.scale.constant.EXTRA_STORE_DATAS";

    String BROADCAST_GET_SCALE_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_SUPPORT_UNIT_LIST";
    String EXTRA_SCALE_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.EXTRA_SCALE_SUPPORT_UNIT_LIST";

    String BROADCAST_GET_BATTERY_DATA = "com.dravanex.scale.constant.BROADCAST_GET_BATTERY_DATA";
    String EXTRA_BATTERY_DATA = "com.dravanex.scale.constant.EXTRA_BATTERY_DATA";

    /**
     * The action value ends in BROADCAST_GET_IS_SUPPORT_DATA, not in the field name, and the extra
     * on the next line has no EXTRA_ prefix in its value. Receivers match the value, so keep both
     * strings exactly as written.
     */
    String BROADCAST_GET_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_DATA";
    String EXTRA_IS_SUPPORT_HEART_DATA = "com.dravanex.scale.constant.IS_SUPPORT_HEART_DATA";

    String BROADCAST_FOODIET_BLE_PEEL = "com.dravanex.scale.constant.BROADCAST_FOODIET_BLE_PEEL";//广播方式连接扫描时去皮
    String BROADCAST_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_SCALE_OVERTIME_RESULT";//设置秤无操作自动关机时间 返回结果
    String BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT = "com.dravanex.scale.constant.BROADCAST_SWITCH_MICRO_MEASURE_MODE_RESULT";//切换宏量微量测量模式结果的广播
    String BROADCAST_GET_FOOD_SCALE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_FOOD_SCALE_DATA";//扫描回调
    /**
     * The extras from here down to EXTRA_BLE_VERSION are read from food-scale scan and connect
     * broadcasts. Each key is unique, so one intent can carry several of them at once.
     */
    String EXTRA_IS_WEIGHT_PEEL = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_PEEL";//秤是否在去皮模式下称重
    String EXTRA_SET_SCALE_OVERTIME_RESULT = "com.dravanex.scale.constant.EXTRA_SET_SCALE_OVERTIME_RESULT";
    String EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT = "com.dravanex.scale.constant.EXTRA_SWITCH_MICRO_MEASURE_MODE_RESULT";//切换宏量微量测量模式返回结果
    String EXTRA_IS_WEIGHT_NEGATIVE = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_NEGATIVE";//体重是否为负值
    String EXTRA_IS_WEIGHT_OVERLOAD = "com.dravanex.scale.constant.EXTRA_IS_WEIGHT_OVERLOAD";//是否超重
    String EXTRA_SCAN_RESULT_DATA = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA";//扫描结果
    String EXTRA_SCAN_RESULT_DATA_NEW = "com.dravanex.scale.constant.EXTRA_SCAN_RESULT_DATA_NEW";//扫描新结果
    String EXTRA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_VERSION";//秤软件版本
    String EXTRA_IS_STEADY = "com.dravanex.scale.constant.EXTRA_IS_STEADY";//体重是否稳定
    String EXTRA_WEIGHTRADIO = "com.dravanex.scale.constant.EXTRA_WEIGHTRADIO";//微量模式体重单位比例
    String EXTRA_IS_STANDBY = "com.dravanex.scale.constant.EXTRA_IS_STANDBY";//广播设备是否待机
    String EXTRA_IS_SUPPORT_APP_SWITCH_UNIT = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_SWITCH_UNIT";//是否支持app切换单位
    String EXTRA_IS_SUPPORT_APP_PEEL = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_APP_PEEL";//是否支持app去皮
    String EXTRA_SUPPORT_UNIT_LIST = "com.dravanex.scale.constant.EXTRA_SUPPORT_UNIT_LIST";//秤支持的体重单位列表
    String EXTRA_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_SCALE_OVERTIME";//秤断电时间
    String EXTRA_CUR_UNIT_RATIO = "com.dravanex.scale.constant.EXTRA_CUR_UNIT_RATIO";//微量模式 当前单位的换算比例
    String EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_SET_SCALE_OVERTIME";//是否支持设置秤无操作自动关机时间
    /**
     * Per the existing note, a value of 1 means the mode is supported and must then be read after
     * the broadcast arrives; 0 means it is not supported. Its string also drops the EXTRA_ prefix.
     */
    String EXTRA_IS_SUPPORT_MICRO_MEASURE_MODE = "com.dravanex.scale.constant.IS_SUPPORT_MICRO_MEASURE_MODE";//uint8 是否支持宏量微量测量模式的能力，如果支持那么接收广播后需要读取模式[1:兼容 0：不兼容]
    String EXTRA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_BLE_VERSION";//连接后的广播蓝牙版本信息 string 类型

    String EXTRA_FOODIET_MAX_WEIGHT = "com.dravanex.scale.constant.FOODIET_MAX_WEIGHT";//最大体重

    /**
     * Two separate actions for scan results; EXTRA_SCAN_RESULT_DATA and EXTRA_SCAN_RESULT_DATA_NEW
     * above are their matching payload keys.
     */
    String BROADCAST_FOOD_GET_SCALE = "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE";
    String BROADCAST_FOOD_GET_SCALE_NEW = "com.dravanex.scale.constant.BROADCAST_FOOD_GET_SCALE_NEW";
    String BROADCAST_WRITE_SCALE_MODEL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL";//写入秤模式信息
    String EXTRA_WRITE_SCALE_MODEL_MAC = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_MAC";//写入秤模式信息的mac
    String EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL = "com.dravanex.scale.constant.EXTRA_WRITE_SCALE_MODEL_INTERNALMODEL";//写入秤模式信息的内部model
    /**
     * Success and failure of a model write arrive as separate actions, so a receiver must register
     * for both to observe either outcome.
     */
    String BROADCAST_WRITE_SCALE_MODEL_SUCCESS = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_SUCCESS";//写入秤模式信息成功
    String BROADCAST_WRITE_SCALE_MODEL_FAIL = "com.dravanex.scale.constant.BROADCAST_WRITE_SCALE_MODEL_FAIL";


    /**
     * This pair uses lowercase string values, unlike most keys here; matching is case-sensitive,
     * so the case must be kept.
     */
    String BROADCAST_ACTION_END_AUTOMATION = "com.dravanex.scale.constant.broadcast_action_end_automation";//扫描（自动）结束
    String EXTRA_END_AUTOMATION = "com.dravanex.scale.constant.extra_end_automation";

    String BROADCAST_GET_SN = "com.dravanex.scale.constant.BROADCAST_GET_SN";//获取秤个体sn
    String EXTRA_GET_SN = "com.dravanex.scale.constant.EXTRA_GET_SN";

    String BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_NORMAL_SCALE_MEASURE_FAT_RESULT";//设置秤是否已测量体脂
    String EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT = "com.dravanex.scale.constant.EXTRA_SET_NORMAL_SCALE_MEASURE_FAT_RESULT";

    //VA秤相关
    String BROADCAST_VA_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_REGISTER_DATA";//VA的用户注册情况
    String BROADCAST_VA_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_VISIT_DATA";//VA的用户被访问情况
    String BROADCAST_VA_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_VA_USER_DELETE_DATA";//VA的用户删除了
    String BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT = "com.dravanex.scale.constant.BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT"; //VA无访问更新用户信息
    /**
     * Index and result extras both travel with BROADCAST_VA_UPDATE_USERINFO_WITHOUT_VISIT.
     */
    String EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX = "com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_INDEX"; //VA无访问更新用户信息 用户 Index
    String EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT = "com.dravanex.scale.constant.EXTRA_VA_UPDATE_USERINFO_WITHOUT_VISIT_RESULT"; //VA无访问更新用户信息 指令结果

    //VA获取到用户注册情况
    String BROADCAST_GET_USER_REGISTER_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_REGISTER_DATA";
    String EXTRA_USER_REGISTER_DATA = "com.dravanex.scale.constant.EXTRA_USER_REGISTER_DATA";

    //VA获取到用户删除情况
    String BROADCAST_GET_USER_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DELETE_DATA";
    String EXTRA_USER_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DELETE_DATA";

    //VA获取到用户自定义删除情况
    String BROADCAST_GET_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_DEFINED_DELETE_DATA";
    String EXTRA_USER_DEFINED_DELETE_DATA = "com.dravanex.scale.constant.EXTRA_USER_DEFINED_DELETE_DATA";

    //VA获取到用户访问情况
    String BROADCAST_GET_USER_VISIT_DATA = "com.dravanex.scale.constant.BROADCAST_GET_USER_VISIT_DATA";
    String EXTRA_USER_VISIT_DATA = "com.dravanex.scale.constant.EXTRA_USER_VISIT_DATA";

    //VA获取到WiFi配网状态消息
    String BROADCAST_GET_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.WIFI_CONNECT_STATUS";
    String EXTRA_WIFI_CONNECT_STATUS = "com.dravanex.scale.constant.EXTRA_WIFI_CONNECT_STATUS";

    //VA体脂称已准备好上传体重与脂肪
    String BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA = "com.dravanex.scale.constant.BROADCAST_ON_READY_READ_WEIGHT_BODY_DATA";

    //VA体脂称同步用户结束
    String BROADCAST_ON_SYNC_USER_INFO_COMPLETE = "com.dravanex.scale.constant.BROADCAST_ON_SYNC_USER_INFO_COMPLETE";
    /**
     * Id, index and result are all read from the one BROADCAST_ON_SYNC_USER_INFO_COMPLETE intent.
     */
    String EXTRA_ON_SYNC_USER_ID = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_ID";
    String EXTRA_ON_SYNC_USER_INDEX = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_INDEX";
    String EXTRA_ON_SYNC_USER_RESULT = "com.dravanex.scale.constant.EXTRA_ON_SYNC_USER_RESULT";

    //稳定体重广播
    String BROADCAST_GET_STABLE_WEIGHT = "com.dravanex.scale.constant.BROADCAST_GET_STABLE_WEIGHT";
    String EXTRA_STABLE_WEIGHT = "com.dravanex.scale.constant.STABLE_WEIGHT";

    //VA获取到可OTA
    String BROADCAST_GET_SCALE_OTA_INFO = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_OTA_INFO";
    /**
     * Scale version, BLE version and OTA support flag are carried together on
     * BROADCAST_GET_SCALE_OTA_INFO.
     */
    String EXTRA_OTA_SCALE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_SCALE_VERSION";
    String EXTRA_OTA_BLE_VERSION = "com.dravanex.scale.constant.EXTRA_OTA_BLE_VERSION";
    String EXTRA_IS_SUPPORT_OTA = "com.dravanex.scale.constant.EXTRA_IS_SUPPORT_OTA";

    //获取一口价硬件版本
    String BROADCAST_GET_SCALE_HARDWARE_VERSION = "com.dravanex.scale.constant.BROADCAST_GET_SCALE_HARDWARE_VERSION";
    String EXTRA_SCALE_HARDWARE_VERSION = "com.dravanex.scale.constant.EXTRA_SCALE_HARDWARE_VERSION";

    //OTA 升级进度回调
    String BROADCAST_GET_OTA_PROGRESS = "com.dravanex.scale.constant.BROADCAST_GET_OTA_PROGRESS";
    String EXTRA_OTA_PROGRESS = "com.dravanex.scale.constant.EXTRA_OTA_PROGRESS";

    //获取wsp弓的位置
    String BROADCAST_GET_WSP_BOW_LOCATION = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_LOCATION";
    String EXTRA_WSP_BOW_LOCATION = "com.dravanex.scale.constant.EXTRA_WSP_BOW_LOCATION";

    //获取wsp弓的sn
    String BROADCAST_GET_WSP_BOW_SN = "com.dravanex.scale.constant.BROADCAST_GET_WSP_BOW_SN";
    String EXTRA_GET_WSP_BOW_SN = "com.dravanex.scale.constant.EXTRA_GET_WSP_BOW_SN";

    //wsp设置wifi
    String BROADCAST_WSP_WIFI_INFO = "broadcast_wsp_wifi_info";
    /**
     * This pair has short values with no package prefix, so any broadcast elsewhere in the process
     * that uses the same string would match the same receivers.
     */
    String EXTRA_WSP_WIFI_INFO = "extra_wsp_wifi_info";

    //一口价输入数值重写为称上数值
    String BROADCAST_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.BROADCAST_GET_WSP_RESET_RESULT";
    String EXTRA_GET_WSP_RESET_RESULT = "com.dravanex.scale.constant.EXTRA_GET_WSP_RESET_RESULT";

    //8电极结果重写完成回调
    String BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE = "com.dravanex.scale.constant.BROADCAST_EIGHT_RES_OVERWRITE_COMPLETE";
    /**
     * The completion and result keys for the eight-electrode overwrite differ only in their last
     * word; do not swap them.
     */
    String EXTRA_EIGHT_RES_OVERWRITE_COMPLETE = "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_COMPLETE";
    String EXTRA_EIGHT_RES_OVERWRITE_RESULT = "com.dravanex.scale.constant.EIGHT_RES_OVERWRITE_RESULT";

    //同步完成回调
    String BROADCAST_SEND_RECENTDATA_COMPLETE = "com.dravanex.scale.constant.BROADCAST_SEND_RECENTDATA_COMPLETE";
    String EXTRA_SEND_RECENTDATA_RESULT = "com.dravanex.scale.constant.EXTRA_SEND_RECENTDATA_RESULT";

    //发送需要识别的体重结果
    String BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT = "com.dravanex.scale.constant.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT";
    String EXTRA_UPDATE_IDENTIFY_WEIGHT = "com.dravanex.scale.constant.EXTRA_UPDATE_IDENTIFY_WEIGHT";

    //设置用户体脂称的配置结果
    String BROADCAST_SET_USER_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_USER_SCALE_CONFIG_RESULT";
    String EXTRA_SET_USER_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.EXTRA_SET_USER_SCALE_CONFIG_RESULT";

    //VA体脂称设置配置结果
    String BROADCAST_SET_VA_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.BROADCAST_SET_VA_SCALE_CONFIG_RESULT";
    String EXTRA_SET_VA_SCALE_CONFIG_RESULT = "com.dravanex.scale.constant.EXTRA_SET_VA_SCALE_CONFIG_RESULT";

    //VA体脂称读取体脂称内存中的信息结果
    String BROADCAST_VA_READ_SCALE_USERINFO_RESULT = "com.dravanex.scale.constant.BROADCAST_VA_READ_SCALE_USERINFO_RESULT";
    /**
     * The register-index result and the user-info list result both arrive on
     * BROADCAST_VA_READ_SCALE_USERINFO_RESULT.
     */
    String EXTRA_VA_READ_SCALE_REGISTER_INDEXES_RESULT = "com.dravanex.scale.constant.EXTRA_VA_READ_SCALE_REGISTER_INDEXES_RESULT";
    String EXTRA_VA_READ_SCALE_USERINFO_LIST_RESULT = "com.dravanex.scale.constant.EXTRA_VA_READ_SCALE_USERINFO_LIST_RESULT";

    //获取体脂称信息
    String BROADCAST_GET_VA_SCALE_INFO = "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_INFO";

    //匿名设备获取bleversion信息
    String BROADCAST_GET_VA_SCALE_BLEVERSION = "com.dravanex.scale.constant.BROADCAST_GET_VA_SCALE_BLEVERSION";

    /**
     * Uses an EVENT_ prefix rather than BROADCAST_, but it is the same kind of action string.
     */
    String EVENT_SCALE_NOW_IN_OTA = "com.dravanex.scale.constant.EVENT_SCALE_NOW_IN_OTA";
    //个别wifi+ble秤电量发送的是bool值
    String EVENT_SCALE_BATTERY_NEW = "com.dravanex.scale.constant.EVENT_SCALE_BATTERY_NEW";
    /**
     * Level and low-battery flag ride on EVENT_SCALE_BATTERY_NEW; per the note above, some scales
     * report a boolean instead of a level, so a receiver may need to read the flag rather than the
     * level.
     */
    String EXTRA_BATTERY_LEVEL_NEW = "extra_battery_level_new";
    String EXTRA_BATTERY_IS_LOW_LEVEL_NEW = "extra_battery_is_low_level_new";

    //获取设备是否支持无访问更新用户信息功能
    String BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT = "com.dravanex.scale.constant.BROADCAST_GET_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT";
    String EXTRA_IS_SUPPORT_UPDATE_USERINFO_WITHOUT_VISIT = "extra_is_support_update_userinfo_without_visit";

    //一口价获取设备支持功能信息
    String BROADCAST_GET_DEVICE_SUPPORT_FUNCTION = "com.dravanex.scale.constant.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION";
    /**
     * Both capability flags are extras of BROADCAST_GET_DEVICE_SUPPORT_FUNCTION.
     */
    String EXTRA_IS_SUPPORT_CONTROL_FAT_MEASUREMENT = "extra_is_support_control_fat_measurement"; // 主动控制开始体脂测量
    String EXTRA_IS_SUPPORT_IDENTIFY_WEIGHT = "extra_is_support_identify_weight"; // 识别重量

    /**
     * Standalone flag: true when the latest weight synced from a storage scale includes user info,
     * false when it does not.
     */
    String EXTRA_IS_STORAGE_DATA_HAS_USERINFO = "extra_is_storage_data_has_userinfo"; // 存储称的通过蓝牙同步过来的最新的体重数据中是否包含用户信息，包含则true，不包含则false

    /**
     * State codes run from 5 to 11 with no gaps, and no value is repeated. A new state must take
     * an unused value so that it cannot be mistaken for an existing one.
     */
    int STATE_START_MEASURE = 5;
    int STATE_REAL_TIME = 6;
    int STATE_BODYFAT = 7;
    int STATE_HEART_RATE = 8;
    int STATE_MEASURE_COMPLETED = 9;
    int STATE_REAL_TIME_HEIGHT = 10;//身高实时测量
    int STATE_MEASURE_FAIL = 11;//受力不稳定

    /**
     * Default for the battery value; compare against it to tell whether a battery reading is still
     * the default.
     */
    int NONE_BATTERY_VALUE = -1;//默认电池电量值

    /**
     * Scene tags: registering scale users versus forcing the user info to be rewritten on a
     * successful connection.
     */
    String SCENE_REGISTER_SCALE_USER = "scene_register_scale_user"; // 注册场景 储存秤用户信息入口
    String SCENE_OVERWRITE_WHEN_CONNECT = "scene_overwrite_when_connect"; //连接成功时强制覆盖写用户信息

    /**
     * 获取2000年，到1970年0点的秒数
     * @return 秒数
     */
    static long getBaseTime2000YearSeconds(){
        // Passes false, so only the app-id check decides between the UTC and UTC+8 bases.
        return getBaseTime2000YearSeconds(false);
    }

    /**
     * 获取2000年，到1970年0点的秒数
     * @param isForceNewLogic 是否强制使用新逻辑
     * @return 秒数
     */
    static long getBaseTime2000YearSeconds(boolean isForceNewLogic){

        // Starts as null but is assigned on both branches; it is used only in the log line.
        String logicMsg = null;
        long secondTime;

        // When the app-id check or the caller's flag is true, the UTC base is used; otherwise the
        // UTC+8 base is used. For example, with Unix time 946688400, the UTC base gives 3600
        // seconds since 2000 and the UTC+8 base gives 32400.
        if (BleScanManager.isRenphoAppId() || isForceNewLogic){
            secondTime = BASE_TIME_2000_YEAR_SECONDS;
            logicMsg = "新逻辑 BASE_TIME_2000_YEAR_SECONDS";
        } else {
            secondTime = BASE_TIME_2000_YEAR_SECONDS_EAST_EIGHT;
            logicMsg = "旧逻辑 BASE_TIME_2000_YEAR_SECONDS_EAST_EIGHT";
        }

        // Writes a debug line on every call, naming the branch taken and the seconds returned.
        QNBleLogger.d("同步时间"+logicMsg+" " + secondTime);
        // The trailing semicolon after this method body is an empty declaration inside the
        // interface and has no effect.
        return secondTime;
    };
}
