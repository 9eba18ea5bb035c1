/*
 * Turns the JSON text of the init configuration file into a FileData, or null when that fails.
 * Only app_id is read with a getter that throws, so it is the one key whose absence fails the
 * whole parse. Every other key uses the opt readers and falls back to a default.
 */
package util;

import com.qn.device.bean.FileData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析初始化配置文件的 JSON 内容.
 * Keys: app_id (required), update_time_stamp, package_name_array, server_type,
 * models [{internal_model, model}], fmf, product_type, measure_method, connect_other_flag,
 * extended_flag, special_flag, res_encrypt_flag, physique_flag. Missing keys read as 0 / "".
 */
public class FileDataParser {

    /**
     * Returns null when json is null, is not a JSON object, or has no app_id.
     */
    public static FileData parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            FileData fileData = new FileData();
            fileData.setAppId(object.getString("app_id"));
            fileData.setUpdateTimeStamp(object.optLong("update_time_stamp"));
            fileData.setPackageNameArray(object.optString("package_name_array"));
            fileData.setServerType(object.optInt("server_type"));
            List<FileData.ModelsBean> models = new ArrayList<>();
            // models is optional: without the array, the FileData still gets an empty list, never
            // null.
            JSONArray array = object.optJSONArray("models");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws if any element is not an object, and that throws away
                    // the whole result, not just that element.
                    JSONObject item = array.getJSONObject(i);
                    FileData.ModelsBean bean = new FileData.ModelsBean();
                    bean.setInternalModel(item.optString("internal_model"));
                    bean.setModel(item.optString("model"));
                    models.add(bean);
                }
            }
            fileData.setModels(models);
            fileData.setFmf(object.optInt("fmf"));
            fileData.setProductType(object.optInt("product_type"));
            fileData.setMeasureMethod(object.optInt("measure_method"));
            fileData.setConnectOtherFlag(object.optInt("connect_other_flag"));
            fileData.setExtendedFlag(object.optInt("extended_flag"));
            fileData.setSpecialFlag(object.optInt("special_flag"));
            fileData.setResEncryptFlag(object.optInt("res_encrypt_flag"));
            fileData.setPhysiqueFlag(object.optInt("physique_flag"));
            return fileData;
        } catch (Exception e) {
            return null;
        }
    }
}
