/*
 * Runs the registration as a WeakAsyncTask in two steps. doInBackground does the blocking HTTP
 * exchange and turns every outcome into a CheckStatus. onPostExecute then applies that status. The
 * mac is held in a field between the two steps, because only doInBackground sees the params. The
 * task shares state outside itself through the caller's registeredMacs list, which it appends to,
 * and the static QNBleApi.lastStatus, which it overwrites with every result.
 */
package com.qn.device.out;

import android.text.TextUtils;

import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.util.SdkLogger;
import util.WeakAsyncTask;

/**
 * Registers a dual-mode (BLE + WiFi) scale with the device-registration server. execute takes
 * {appId, mac, modelId}; they are POSTed as JSON {"appId", "mac", "modelId"} to the URL in the
 * system property {@link #REGISTER_URL_PROPERTY}. A reply of HTTP 200 with a JSON body whose "code"
 * is 0 is a success: the mac goes into registeredMacs and the callback gets OK; anything else, or no
 * URL set, gives ERROR_REGISTER_DEVICE. The callback runs on the main thread.
 */
public class BleRegisterApiTask extends WeakAsyncTask<QNBleApi, Void, String, CheckStatus> {

    private static final String TAG = "BleRegisterApiTask";

    /**
     * 注册服务器地址所在的系统属性
     */
    public static final String REGISTER_URL_PROPERTY = "qn.register.url";

    private final QNResultCallback callback;
    /**
     * Owned by the caller; this task only appends a mac after an OK result and never removes one.
     */
    private final List<String> registeredMacs;
    /**
     * Set in doInBackground so that onPostExecute, which receives only the status, knows which mac
     * to record. It is set even when no URL is configured.
     */
    private String mac;

    public BleRegisterApiTask(QNBleApi api, QNResultCallback callback, List<String> registeredMacs) {
        super(api);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected CheckStatus doInBackground(QNBleApi api, String... params) {
        // Read before the try, so calling execute with fewer than two params throws here instead
        // of returning ERROR_REGISTER_DEVICE; params are appId, mac, modelId in that order.
        mac = params[1];
        String url = System.getProperty(REGISTER_URL_PROPERTY);
        // A null or empty property ends the task with an error before any network work is done.
        if (TextUtils.isEmpty(url)) {
            SdkLogger.error(TAG, "注册服务器地址未设置:" + REGISTER_URL_PROPERTY);
            return CheckStatus.ERROR_REGISTER_DEVICE;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("appId", params[0]);
            body.put("mac", params[1]);
            body.put("modelId", params[2]);

            // From here on, any failure is caught below and mapped to ERROR_REGISTER_DEVICE: a
            // malformed URL, a missing params[2], an IO error or a body that is not JSON.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            // The 10000 ms limit applies to connecting and to waiting on reads, so a silent server
            // fails the task instead of blocking it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream in try-with-resources finishes the request body before
            // getResponseCode is asked for.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int httpCode = connection.getResponseCode();
            // Only exactly 200 counts as success; another 2xx code such as 201 is treated as
            // failure and its body is not read.
            if (httpCode != HttpURLConnection.HTTP_OK) {
                SdkLogger.error(TAG, "注册失败 http " + httpCode);
                return CheckStatus.ERROR_REGISTER_DEVICE;
            }
            String reply = readAll(connection.getInputStream());
            SdkLogger.info(TAG, "注册返回:" + reply);
            // optInt yields -1 when "code" is absent, so a reply like {"msg":"ok"} is an error;
            // only a code of 0 gives OK.
            return new JSONObject(reply).optInt("code", -1) == 0 ? CheckStatus.OK : CheckStatus.ERROR_REGISTER_DEVICE;
        } catch (Exception e) {
            SdkLogger.error(TAG, "注册请求异常:" + e);
            return CheckStatus.ERROR_REGISTER_DEVICE;
        } finally {
            if (connection != null) {
                // Runs on every path once a connection exists, including the early return on a
                // non-200 code.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(QNBleApi api, CheckStatus status) {
        // The contains check keeps the shared list free of duplicates when the same mac is
        // registered more than once.
        if (status == CheckStatus.OK && !registeredMacs.contains(mac)) {
            registeredMacs.add(mac);
        }
        // lastStatus is set before the callback, so code that reads it from inside onResult
        // already sees this result.
        QNBleApi.lastStatus = status;
        callback.onResult(status.getCode(), status.getMsg());
    }

    /**
     * Reads to end of stream in 1 KB chunks and decodes the collected bytes as UTF-8 only once, so
     * a multi-byte character split across two chunks stays intact; the stream is closed
     * afterwards.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
