/*
 * Runs one connection at a time to a WiFi-and-Bluetooth WSP scale, through a single static
 * instance that the static start, stop, deleteUser and identifyWeight methods act on. When the
 * link is ready it sends a time sync, and the scale's time reply triggers the setup sequence of
 * deletes, user, unit, location, WiFi and device-info commands. Each notification is
 * length-checked and then dispatched on its first byte: replies become local broadcasts tagged
 * with the device address, WiFi replies become presenter states, and every other frame goes to the
 * inner decoder. The decoder turns weight and stored-record frames into measured beans for its
 * callback, which is this service. Scale, user, the connected flag and the per-connection
 * device-info flag are shared across these paths, and onDestroy tears them down.
 */
package com.dravanex.scale.wsp.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.blemanage.profile.BleManager;
import com.dravanex.qnble.blemanage.profile.BleProfileServiceManager;
import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.config.WspUserDeleteConfig;
import com.dravanex.scale.constant.DecoderConst;
import com.dravanex.scale.decoder.MeasureDecoder;
import com.dravanex.scale.measure.MeasurePresenter;
import com.dravanex.scale.measure.PresenterMeasureCallback;
import com.dravanex.scale.measure.ble.ScaleBleManager;
import com.dravanex.scale.model.BleScale;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.dravanex.scale.model.WSPWiFIInfo;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.model.recieve.UserDeleteResult;
import com.dravanex.scale.wsp.model.recieve.UserRegisterResult;
import com.dravanex.scale.wsp.model.recieve.UserVisitResult;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.scale.wsp.send.NewWspSend;
import com.dravanex.scale.wsp.send.NewWspSendManager;
import com.dravanex.utils.QNWspLogger;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 新版WSP秤（WiFi + 蓝牙）连接服务。GATT layout in WspBleManager; commands are built by
 * NewWspSendManager. Frames are [cmd][len][payload…][sum & 0xFF], len counting the whole frame,
 * multi-byte values low byte first.
 * <p>
 * Frames the scale sends; each reply is the command's op + 1:
 * <ul>
 * <li>0xA1 time reply [0xA1][0x04][result][sum]: starts the interaction (deletes, user, unit,
 * location, WiFi, device info).</li>
 * <li>0xA3 user reply [0xA3][0x06][op][userIndex][result 1 ok / 0 fail][sum]; op 1 register
 * (userIndex = the slot given), 2 visit / sync, 4 delete.</li>
 * <li>0xA7 unit reply, [0xA7][0x04][result][sum]; ignored.</li>
 * <li>0xAD identify weight reply [0xAD][0x04][result][sum].</li>
 * <li>0xAF device info reply [0xAF][len][functions][SN ASCII…][sum]; functions bit0 fat
 * measurement switch, bit1 identify weight. Handled once per connection.</li>
 * <li>0xB5 bow location reply [0xB5][0x04][result][sum], to 0xB4 [0xB4][0x0B][longitude int32]
 * [latitude int32][sum], degrees × 1000000.</li>
 * <li>0x5C WiFi reply [0x5C][0x05][field][result][sum], to each 0x5B on FFA3
 * [0x5B][len][field][UTF-8…][sum], fields 1 SSID, 2 password, 3 server URL, 4 OTA URL,
 * 5 encryption key.</li>
 * </ul>
 * Sent by the scale on its own: 0x10 weight [0x10][0x0A][status 0 live / 1 result]
 * [weight × 100, 2][res50, 2][res500, 2][sum] and 0x12 stored record [0x12][0x0F][total][current]
 * [seconds since 2000-01-01 UTC, 4][weight × 100, 2][res50, 2][res500, 2][sum], the batch going
 * out once current == total. Resistance bytes follow BleScale.isUseResistanceEncrypt.
 */
public class ScaleNewWspService extends BleProfileServiceManager implements ScaleBleManager.ScaleBleManagerCallback,
        PresenterMeasureCallback {

    /**
     * Op bytes of received frames, except CMD_LOCATION and CMD_WIFI, which are ops this class
     * sends; decode matches their replies as op + 1.
     */
    private static final int CMD_TIME_REPLY = 0xA1;
    private static final int CMD_USER_REPLY = 0xA3;
    private static final int CMD_IDENTIFY_WEIGHT_REPLY = 0xAD;
    private static final int CMD_DEVICE_INFO_REPLY = 0xAF;
    private static final int CMD_LOCATION = 0xB4;
    private static final int CMD_WIFI = 0x5B;
    private static final int CMD_WEIGHT = 0x10;
    private static final int CMD_STORE = 0x12;

    /**
     * Values of the op byte (data[2]) in a 0xA3 user reply.
     */
    private static final int USER_OP_REGISTER = 1;
    private static final int USER_OP_VISIT = 2;
    private static final int USER_OP_DELETE = 4;
    /**
     * Field number of the encryption key, the last WiFi field written; only its success reply
     * marks the whole WiFi setup as done.
     */
    private static final int WIFI_FIELD_LAST = 5;

    /**
     * Presenter states: 20 once the WiFi fields are queued, 21 when any field is refused, 22 when
     * the last field is accepted.
     */
    private static final int STATE_WIFI_SETTING = 20;
    private static final int STATE_WIFI_FAIL = 21;
    private static final int STATE_WIFI_SUCCESS = 22;

    /**
     * The single live service; start reuses it, onDestroy clears it, and the static helpers return
     * false while it is null.
     */
    private static ScaleNewWspService instance;

    private WspBleManager mWspBleManager;
    private NewWspSend mSendManager;
    private WspDecoder mDecoder;
    private MeasurePresenter mPresenter;
    protected BleScale mScale;
    protected BleUser mUser;
    /**
     * Whether a 0xAF reply was already reported on this connection; cleared in onDeviceConnected.
     */
    private boolean deviceInfoDone;

    protected ScaleNewWspService(Context context) {
        super(context);
    }

    /**
     * Because the instance is created only on the first call, a later start with another scale
     * replaces scale, user and address on the same object before connecting.
     */
    public static void start(Context context, BleScale scale, BleUser user) {
        if (instance == null) {
            instance = new ScaleNewWspService(context);
        }
        instance.startConnect(scale, user);
    }

    /**
     * Does nothing when there is no instance; the context argument is not used.
     */
    public static void stop(Context context) {
        if (instance != null) {
            instance.onDestroy();
        }
    }

    /**
     * True only means the delete commands were queued; whether the scale accepted them arrives
     * later as a 0xA3 op 4 reply.
     */
    public static boolean deleteUser(Context context, List<Integer> indexes) {
        return instance != null && instance.deleteUsers(indexes);
    }

    /**
     * Returns false unless a link is up, the scale supports identify weight and the weight is
     * positive; the unit comes from the current scale config.
     */
    public static boolean identifyWeight(Context context, double weight) {
        return instance != null && instance.identify(weight);
    }

    @Override
    protected BleManager initializeManager() {
        // Built only once, so the sender and the GATT manager stay paired across reconnects.
        if (mWspBleManager == null) {
            mWspBleManager = new WspBleManager(mContext);
            mSendManager = new NewWspSendManager(mWspBleManager);
        }
        return mWspBleManager;
    }

    /**
     * A null scale or user tears the service down instead of connecting; the presenter is kept and
     * only re-pointed at the new address.
     */
    protected void startConnect(BleScale scale, BleUser user) {
        if (scale == null || user == null) {
            onDestroy();
            return;
        }
        mScale = scale;
        mUser = user;
        mDeviceAddress = scale.getMac();
        if (mPresenter == null) {
            mPresenter = new MeasurePresenter(mDeviceAddress, mContext);
        } else {
            mPresenter.setDeviceAddress(mDeviceAddress);
        }
        // The base class connects to this address, and the connection callbacks below follow from
        // it.
        super.onStart(mDeviceAddress);
    }

    /**
     * 秤蓝牙协议：新版WSP为双模二
     */
    protected int getScaleProtocolType() {
        // Stamped on every bean that buildResult produces.
        return 2;
    }

    protected boolean deleteUsers(List<Integer> indexes) {
        if (!mConnected) {
            return false;
        }
        mSendManager.deleteUserByIndexes(indexes);
        return true;
    }

    protected boolean identify(double weight) {
        if (!mConnected || !mScale.isSupportIdentifyWeight() || weight <= 0) {
            return false;
        }
        mSendManager.identifyWeight(weight, ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
        return true;
    }

    /**
     * A command of this class's own layout to FFA1; false when not connected.
     */
    protected boolean writeCmd(int cmd, Object... parts) {
        // Frames are built by cmdWithCntCheckSum, so 0xB4 with two 4-byte arrays gets a length of
        // 3 + 4 + 4 = 11 (0x0B).
        if (!mConnected) {
            return false;
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid(WspBleManager.UUID_CMD.toString());
        wspCmd.setData(ConvertUtils.cmdWithCntCheckSum(cmd, parts));
        QNWspLogger.innerD("发送命令：" + ConvertUtils.bytesToHexStr(wspCmd.getData()));
        mWspBleManager.addWspCmd(wspCmd);
        return true;
    }

    /**
     * After a link-level disconnect (also one the disconnect below reports at once) the base
     * class has already sent state 0 and cleared the address; otherwise state 0 is sent here.
     */
    @Override
    public void onDestroy() {
        // The decoder is dropped first, so a stored batch that was only partly collected is
        // discarded rather than delivered after teardown.
        if (mDecoder != null) {
            mDecoder.doOnDestroy();
            mDecoder = null;
        }
        // Only a live link is disconnected here.
        if (mWspBleManager != null && mConnected) {
            mWspBleManager.disconnect();
        }
        // Captured before super.onDestroy, so the check uses the address as it was on entry.
        final boolean sendDisconnected = mDeviceAddress != null;
        super.onDestroy();
        if (sendDisconnected && mPresenter != null) {
            mPresenter.onMeasureStateChange(0);
        }
        // Only the current singleton clears the static field, so an older instance destroyed late
        // cannot drop a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onDeviceConnected() {
        // The flag is cleared and a fresh decoder is created on each connection, so stored records
        // never carry over and the next 0xAF reply is reported again.
        super.onDeviceConnected();
        deviceInfoDone = false;
        mDecoder = new WspDecoder(mScale, mUser);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // A time sync comes first on every ready link; the scale's 0xA1 reply then runs
        // startInteract.
        mSendManager.syncTime(new Date());
    }

    @Override
    public void onReceiveData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Every frame carries its own length; anything else is not ours.
        if (data == null || data.length < 4 || data.length != (data[1] & 0xff)) {
            // For example [A1 04 01 A6] passes: it is 4 bytes long and its length byte is 4.
            return;
        }
        QNWspLogger.innerD("收到数据：" + ConvertUtils.bytesToHexStr(data));
        decode(data);
    }

    protected void decode(byte[] data) {
        // The byte is masked to 0..255 so that cases above 0x7F can match.
        switch (data[0] & 0xff) {
            case CMD_TIME_REPLY:
                startInteract();
                break;
            case CMD_USER_REPLY:
                // The op is passed as a signed byte, which is enough for the values 1, 2 and 4;
                // the user index is read unsigned.
                onUserReply(data[2], data[3] & 0xff, data[4] == 1);
                break;
            case CMD_IDENTIFY_WEIGHT_REPLY: {
                Intent intent = newIntent(DecoderConst.BROADCAST_UPDATE_IDENTIFY_WEIGHT_RESULT);
                // Only a result byte of 1 counts as success; any other value reports false.
                intent.putExtra(DecoderConst.EXTRA_UPDATE_IDENTIFY_WEIGHT, data[2] == 1);
                sendBroadcast(intent);
                break;
            }
            case CMD_DEVICE_INFO_REPLY:
                onDeviceInfo(data);
                break;
            case CMD_LOCATION + 1: {
                Intent intent = newIntent(DecoderConst.BROADCAST_GET_WSP_BOW_LOCATION);
                intent.putExtra(DecoderConst.EXTRA_WSP_BOW_LOCATION, data[2] == 1);
                sendBroadcast(intent);
                break;
            }
            case CMD_WIFI + 1:
                // A refusal of any field reports failure at once, while accepted fields other than
                // field 5 report nothing.
                if (data[3] != 1) {
                    mPresenter.onMeasureStateChange(STATE_WIFI_FAIL);
                } else if (data[2] == WIFI_FIELD_LAST) {
                    mPresenter.onMeasureStateChange(STATE_WIFI_SUCCESS);
                }
                break;
            default:
                // Frames with no case here (weight, stored records, the 0xA7 unit reply and any
                // others) go to the decoder, which is null before the first connection and after
                // teardown.
                if (mDecoder != null) {
                    mDecoder.decodeData(null, data);
                }
                break;
        }
    }

    /**
     * The scale has the time: pending deletes, then the user (visitor, existing user or
     * registration of a user with a secret), unit, bow location, WiFi and the device info read.
     */
    private void startInteract() {
        noticeAllowInteract();
        // The pending list is copied and cleared in the config before sending, so each stored
        // delete is sent only once, even if this runs again.
        List<VisitUser> deleteUsers = WspUserDeleteConfig.getInstance().getDeleteUser();
        if (deleteUsers != null && !deleteUsers.isEmpty()) {
            ArrayList<VisitUser> users = new ArrayList<>(deleteUsers);
            WspUserDeleteConfig.getInstance().setDeleteUser(null);
            mSendManager.deleteUserWithDefined(users);
        }
        // NewWspSendManager registers (op 1) a user without an index and visits (op 2) the rest.
        if (mUser.isVisitorMode() || mUser.getUserIndex() > 0 || mUser.getUserKey() > 0) {
            // A non-visitor user with no index and no key is neither registered nor visited.
            mSendManager.newSyncUserInfo(mUser, null);
        }
        // The unit comes from the shared scale config, not from the user.
        mSendManager.writeWeightUnit(ScaleConfigManager.getInstance().getScaleConfig().getScaleUnit());
        // Coordinates must parse as decimal numbers; other text makes the BigDecimal in coordinate
        // throw.
        if (mScale.isSupportBow() && !TextUtils.isEmpty(mScale.getLongitude()) && !TextUtils.isEmpty(mScale.getLatitude())) {
            writeCmd(CMD_LOCATION, coordinate(mScale.getLongitude()), coordinate(mScale.getLatitude()));
        }
        WSPWiFIInfo wifi = mScale.getWspWiFIInfo();
        if (wifi != null) {
            // The order of this array fixes the field numbers 1..5, which are sent as i + 1.
            String[] fields = {wifi.getWifiName(), wifi.getWifiPassword(), wifi.getServerUrl(),
                    wifi.getFotaUrl(), wifi.getEncryptionKey()};
            for (int i = 0; i < fields.length; i++) {
                // A null field is sent with an empty value; for example, no password gives [5B 04
                // 02 61].
                byte[] value = fields[i] == null ? new byte[0] : fields[i].getBytes(StandardCharsets.UTF_8);
                mSendManager.sendWIFIData(ConvertUtils.cmdWithCntCheckSum(CMD_WIFI, i + 1, value));
            }
            // Reported as soon as the fields are queued, before any 0x5C reply arrives.
            mPresenter.onMeasureStateChange(STATE_WIFI_SETTING);
        }
        // Read when the scale supports device info, or when the SN is wanted and the scale can
        // report it.
        if (mScale.isSupportWSPReadDeviceInfo() || (mScale.isReadSN() && mScale.isSupportWSPReadSN())) {
            mSendManager.readWspDeviceInfo();
        }
    }

    /**
     * Degrees × 1000000 as a signed int32, low byte first.
     */
    private static byte[] coordinate(String value) {
        // movePointRight(6) scales exactly, and intValue drops any digits past six decimals; for
        // example "12.5" gives 12500000 = 0x00BEBC20, written as bytes 20 BC BE 00.
        int micro = new BigDecimal(value.trim()).movePointRight(6).intValue();
        return new byte[]{(byte) micro, (byte) (micro >> 8), (byte) (micro >> 16), (byte) (micro >> 24)};
    }

    /**
     * Turns a 0xA3 reply into the broadcast for its op; any other op value is ignored.
     */
    private void onUserReply(int op, int userIndex, boolean ok) {
        if (op == USER_OP_REGISTER) {
            UserRegisterResult result = new UserRegisterResult();
            result.setSuccess(ok);
            result.setUserId(mUser.getUserId());
            if (ok) {
                result.setUserIndex(userIndex);
                // The slot the scale assigned is stored on the user and the user is flagged, so
                // the visit that follows also sends the sync-complete broadcast.
                mUser.setUserIndex(userIndex);
                mUser.setNeedSyncUserInfo(true);
            }
            Intent intent = newIntent(DecoderConst.BROADCAST_GET_USER_REGISTER_DATA);
            intent.putExtra(DecoderConst.EXTRA_USER_REGISTER_DATA, result);
            sendBroadcast(intent);
            // The new slot is then visited with the user's data, as for a known user.
            if (ok) {
                mSendManager.newSyncUserInfo(mUser, null);
            }
        } else if (op == USER_OP_VISIT) {
            UserVisitResult result = new UserVisitResult();
            result.setUserIndex(userIndex);
            result.setVisitResult(ok ? 1 : 0);
            Intent intent = newIntent(DecoderConst.BROADCAST_GET_USER_VISIT_DATA);
            intent.putExtra(DecoderConst.EXTRA_USER_VISIT_DATA, result);
            sendBroadcast(intent);
            // Sync-complete is broadcast on every visit reply while the flag stays set, since
            // nothing here clears it.
            if (mUser.isNeedSyncUserInfo()) {
                Intent sync = newIntent(DecoderConst.BROADCAST_ON_SYNC_USER_INFO_COMPLETE);
                sync.putExtra(DecoderConst.EXTRA_ON_SYNC_USER_ID, mUser.getUserId());
                sync.putExtra(DecoderConst.EXTRA_ON_SYNC_USER_INDEX, userIndex);
                sync.putExtra(DecoderConst.EXTRA_ON_SYNC_USER_RESULT, ok);
                sendBroadcast(sync);
            }
        } else if (op == USER_OP_DELETE) {
            UserDeleteResult result = new UserDeleteResult();
            // A delete reply is passed on as its result only, with no user index.
            result.setDeleteResult(ok ? 1 : 0);
            Intent intent = newIntent(DecoderConst.BROADCAST_GET_USER_DELETE_DATA);
            intent.putExtra(DecoderConst.EXTRA_USER_DELETE_DATA, result);
            sendBroadcast(intent);
        }
    }

    private void onDeviceInfo(byte[] data) {
        // NewWspSendManager reads the device info after each visit as well; the first answer is kept.
        if (deviceInfoDone) {
            return;
        }
        deviceInfoDone = true;
        Intent intent = newIntent(DecoderConst.BROADCAST_GET_DEVICE_SUPPORT_FUNCTION);
        // Bit 0 of the functions byte is the fat-measurement switch and bit 1 is identify weight;
        // for example 0x03 reports both.
        intent.putExtra(DecoderConst.EXTRA_IS_SUPPORT_CONTROL_FAT_MEASUREMENT, (data[2] & 0x01) != 0);
        intent.putExtra(DecoderConst.EXTRA_IS_SUPPORT_IDENTIFY_WEIGHT, (data[2] & 0x02) != 0);
        sendBroadcast(intent);
        // The SN is every byte between the functions byte and the checksum: a 10-byte frame gives
        // 6 characters, and a 4-byte frame gives an empty SN that is not broadcast.
        String sn = new String(data, 3, data.length - 4, StandardCharsets.US_ASCII);
        if (mScale.isReadSN() && !sn.isEmpty()) {
            Intent snIntent = newIntent(DecoderConst.BROADCAST_GET_WSP_BOW_SN);
            snIntent.putExtra(DecoderConst.EXTRA_GET_WSP_BOW_SN, sn);
            sendBroadcast(snIntent);
        }
    }

    protected Intent newIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast from this service carries the current device address under this key.
        intent.putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mDeviceAddress);
        return intent;
    }

    protected void sendBroadcast(Intent intent) {
        // LocalBroadcastManager delivers only inside this app's process.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onMeasureStateChange(int state) {
        // State changes from the decoder are dropped once the link is down.
        if (mConnected && mPresenter != null) {
            mPresenter.onMeasureStateChange(state);
        }
    }

    /**
     * Part of the callback interface; this protocol leaves it empty.
     */
    @Override
    public void getStableWeightData(double weight, int index) {
        // 不实现
    }

    @Override
    public void onGetOriginData(ScaleMeasuredBean data, BleScale bleScale) {
        // 不实现
    }

    /**
     * The scale's own frames: live weight, result and stored records.
     */
    private class WspDecoder extends MeasureDecoder {

        /**
         * Stored records collected until the frame whose current count equals its total arrives.
         */
        private final ArrayList<ScaleMeasuredBean> storeList = new ArrayList<>();

        WspDecoder(BleScale scale, BleUser user) {
            super(scale, user, ScaleNewWspService.this);
        }

        @Override
        public void decodeData(UUID uuid, byte[] data) {
            switch (data[0] & 0xff) {
                case CMD_WEIGHT: {
                    // The weight is unsigned and low byte first at bytes 3–4: E8 1C reads as
                    // 0x1CE8 = 7400, which is passed with 100 to decodeWeight.
                    double weight = decodeWeight(littleEndian(data, 3, 2), 100);
                    // A status of 0 is a live reading; any other value is handled as a final
                    // result stamped with the current time.
                    if (data[2] == 0) {
                        changeMeasureState(DecoderConst.STATE_REAL_TIME);
                        mCallback.onGetRealTimeWeight(weight, 0);
                    } else {
                        changeMeasureState(DecoderConst.STATE_MEASURE_COMPLETED);
                        mCallback.onGetData(buildResult(weight, new Date(), data, 5), mScale);
                    }
                    break;
                }
                case CMD_STORE: {
                    // The seconds at bytes 4–7 are masked to unsigned, so values past 2^31 do not
                    // become negative; for example 86400 means one day after the base.
                    long seconds = littleEndian(data, 4, 4) & 0xffffffffL;
                    Date time = new Date((DecoderConst.BASE_TIME_2000_YEAR_SECONDS + seconds) * 1000);
                    storeList.add(buildResult(decodeWeight(littleEndian(data, 8, 2), 100), time, data, 10));
                    // Byte 2 is the total and byte 3 the current count; records stay collected
                    // until a later frame completes the batch or the decoder is destroyed, and a
                    // copy is delivered so the list can be cleared.
                    if (data[3] == data[2]) {
                        mCallback.onGetStoreData(new ArrayList<>(storeList));
                        storeList.clear();
                    }
                    break;
                }
                default:
                    break;
            }
        }

        /**
         * Resistances at data[at] (50 kHz) and data[at + 2] (500 kHz), low byte first.
         */
        private ScaleMeasuredBean buildResult(double weight, Date time, byte[] data, int at) {
            // fourResTwoByte2Int takes the high byte first, so at + 1 is passed before at.
            int res50 = fourResTwoByte2Int(data[at + 1], data[at]);
            int res500 = fourResTwoByte2Int(data[at + 3], data[at + 2]);
            // Whether resistance is present is judged from the 50 kHz value alone.
            ScaleMeasuredBean bean = buildBean(buildData(weight, time, res50, res500, res50 > 0), mUser);
            bean.setScaleProtocolType(getScaleProtocolType());
            return bean;
        }

        @Override
        public void doOnDestroy() {
            // Drops a stored batch that was only partly collected; onDestroy calls this.
            storeList.clear();
        }
    }

    /**
     * Reads len bytes starting at data[from], with the last byte highest: 01 02 gives 0x0201 =
     * 513. With len 4 the result is a signed int, so callers mask it when they need an unsigned
     * value.
     */
    private static int littleEndian(byte[] data, int from, int len) {
        int value = 0;
        for (int i = len - 1; i >= 0; i--) {
            value = value << 8 | (data[from + i] & 0xff);
        }
        return value;
    }

    /**
     * Both the presenter and the scale are null until the first start.
     */
    @Override
    public MeasurePresenter getPresenter() {
        return mPresenter;
    }

    @Override
    public BleScale getScale() {
        return mScale;
    }
}
