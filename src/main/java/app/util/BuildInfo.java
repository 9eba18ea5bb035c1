/*
 * Static store for the values of an applied licence file. applyFileData copies each field of a
 * FileData into it, and the query methods read those copies. Until a file is applied, the queries
 * see the defaults: an empty appId, no models and flags of 0.
 */
package app.util;

import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * 初始化配置文件（授权文件）中的值，校验通过后由 applyFileData 写入.
 */
public class BuildInfo {

    public static String appId = "";
    /**
     * Update time stamp of the applied file; an older local file is not applied over it.
     */
    public static long lastUpdateTime;
    public static long updateTimeStamp;
    public static List<FileData.ModelsBean> models = new ArrayList<>();
    public static int fmf;
    public static int productType;
    public static int measureMethod;
    public static int connectOtherFlag;
    public static int extendedFlag;
    private static int specialFlag;
    private static int resEncryptFlag;
    private static int physiqueFlag;

    public static void applyFileData(FileData fileData) {
        appId = fileData.getAppId();
        // Both time stamps take the same file value here.
        lastUpdateTime = fileData.getUpdateTimeStamp();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        // A file without models leaves an empty list, so containsModel loops without a null check
        // and returns false.
        models = fileData.getModels() == null ? new ArrayList<FileData.ModelsBean>() : fileData.getModels();
        fmf = fileData.getFmf();
        productType = fileData.getProductType();
        measureMethod = fileData.getMeasureMethod();
        connectOtherFlag = fileData.getConnectOtherFlag();
        extendedFlag = fileData.getExtendedFlag();
        specialFlag = fileData.getSpecialFlag();
        resEncryptFlag = fileData.getResEncryptFlag();
        physiqueFlag = fileData.getPhysiqueFlag();
    }

    /**
     * Whether the internal model (4 hex digits, e.g. "0A12") is one of the licensed models.
     */
    public static boolean containsModel(String internalModel) {
        // Case-insensitive, so "0a12" matches a licensed "0A12"; the first match returns at once.
        for (FileData.ModelsBean bean : models) {
            if (bean.getInternalModel().equalsIgnoreCase(internalModel)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSpecialModel() {
        // Only the value 1 turns a flag on; 0, 2 or any other value reads as off, and the same
        // holds for the encryption and physique flags below.
        return specialFlag == 1;
    }

    /**
     * Both names mean the file's resistance-encryption flag.
     */
    public static boolean isEncryptionEnabled() {
        return isResEncryptEnabled();
    }

    public static boolean isResEncryptEnabled() {
        return resEncryptFlag == 1;
    }

    public static boolean supportsPhysique() {
        return physiqueFlag == 1;
    }
}
