/*
 * Builds command frames for a Bluetooth LE body scale and queues each one through the AddWSPCmd
 * instance given to the constructor. Most methods fill a fresh WspCmd with a characteristic UUID
 * and a byte list. The list starts with a command byte and a length byte that counts the whole
 * frame, checksum included. Then come the payload bytes and finally a one-byte additive checksum.
 * Settings, users, goals and time go to ffa1; Wi-Fi traffic goes to ffa3. The class keeps no state
 * between calls, and sending order is left to the queue.
 */
package com.dravanex.scale.wsp.send;

import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.WspCmd;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.scale.wsp.ble.AddWSPCmd;
import com.dravanex.scale.wsp.model.fuction.NewWspSupportFunction;
import com.dravanex.scale.wsp.model.fuction.ScaleUserGoal;
import com.dravanex.scale.wsp.model.send.VisitUser;
import com.dravanex.utils.QNWspLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class NewWspSendManager implements NewWspSend {
    /**
     * Only sink for every frame built here; nothing is written to the device directly.
     */
    private AddWSPCmd bleManager;
    private static final String TAG = "NewWspSendManager";

    public NewWspSendManager(AddWSPCmd bleManager) {
        this.bleManager = bleManager;
    }

    /**
     * OTA start frame B0 09 01 type size3 size2 size1 size0 checksum, where the file size goes
     * most significant byte first, unlike the little-endian fields used elsewhere.
     */
    @Override
    public void startBleOTA(int type, long fileSize) {
        WspCmd wspCmd = new WspCmd();
        // This UUID is replaced below before queuing, so the frame is queued with the ffa1 UUID.
        String uuid = "0000ffe2-0000-1000-8000-00805f9b34fb";
        wspCmd.setUuid(uuid);
        int checkSum = 0;
        List<Byte> dataList = new ArrayList<>();
        dataList.add((byte) 0xB0);
        dataList.add((byte) 0x09);
        dataList.add((byte)1);
        dataList.add((byte)type);
        // Only the low 32 bits of fileSize are encoded; higher bits are masked away.
        dataList.add((byte)((fileSize>>24) & 0xff));
        dataList.add((byte)((fileSize>>16) & 0xff));
        dataList.add((byte)((fileSize>>8) & 0xff));
        dataList.add((byte) (fileSize & 0xff));

        // Summing signed bytes and keeping the low byte equals the unsigned sum modulo 256, so
        // bytes such as 0xB0 still count as 176.
        for (int i = 0; i < dataList.size(); i++) {
            checkSum = checkSum + dataList.get(i);
        }
        dataList.add((byte) checkSum);

        byte[] dataBytes = ConvertUtils.listToBytes(dataList);
        wspCmd.setData(dataBytes);
        uuid = "0000ffa1-0000-1000-8000-00805f9b34fb";
        wspCmd.setUuid(uuid);

        QNWspLogger.innerD("startBleOTA：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));

        bleManager.addWspCmd(wspCmd);
    }

    /**
     * Sends the given instant as UTC calendar fields in the 10-byte frame A0 0A yearLo yearHi
     * month day hour minute second checksum.
     */
    @Override
    public void syncTime(Date date) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<Byte>();


        Calendar now = Calendar.getInstance();
        now.setTime(date);
        // Switching the calendar to a zero-offset zone after setTime keeps the instant, and the
        // fields read below are then computed in UTC rather than the device's local zone.
        TimeZone simpleTimeZone = new SimpleTimeZone(0, "UTC");
        now.setTimeZone(simpleTimeZone);

        //0xA0,0x0A,年低,年高,月,日,时,分,秒
        int year = now.get(Calendar.YEAR);
        // Calendar months run from 0, so adding one sends January as 1 and December as 12.
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);

        list.add((byte) 0xA0);
        list.add((byte) 0x0A);
        // Year is split low byte first, so a year stored as 0x07E8 goes out as E8 then 07.
        list.add((byte) (year & 0xff));
        list.add((byte) ((year >> 8) & 0xff));
        list.add((byte) (month));
        list.add((byte) day);
        list.add((byte) hour);
        list.add((byte) minute);
        list.add((byte) second);

        // Appends the checksum over every byte above; it must run last, after the payload is
        // complete.
        listCheckSum(list);

        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNWspLogger.innerD("同步时间命令:"+ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        QNWspLogger.innerD("同步时间命令:"+now.getTime().getTime());


        bleManager.addWspCmd(wspCmd);
    }

    /**
     * 删除与该体脂秤绑定过的用户
     */
    @Override
    public void deleteUser(int indexBits, int none) {
        // The fixed count is sent as two bytes inside a 12-byte A2 frame with sub-mode 4;
        // indexBits is cast to one byte, so only its low eight bits reach the scale.
        final int deleteCount = 1600;
        final byte[] countBytes = ConvertUtils.int2Bytes(deleteCount, 2);

        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<>();

        list.add((byte) 0xA2);
        list.add((byte) 0x0C);
        //方案4，功能1的删除指定用户
        list.add((byte) 0x04);
        //用户序号的标记位
        list.add((byte) indexBits);
        //不删除指定用户
        list.add((byte) 0x00);
        list.add((byte) 0x00);
        list.add((byte) 0x00);

        //删除的计数
        list.add(countBytes[1]);
        // The two count bytes go out in the reverse of the order int2Bytes returns them.
        list.add(countBytes[0]);

        //保留的指定用户数
        list.add((byte) 0x00);
        //保留的服务用户数
        list.add((byte) 0x00);
        listCheckSum(list);

        byte[] bytes = ConvertUtils.listToBytes(list);

        wspCmd.setData(bytes);
        QNWspLogger.innerD("deleteUser: " + ConvertUtils.bytesToHexStr(bytes));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void deleteUserWithDefined(ArrayList<VisitUser> list) {// 指定序号
        // Index n sets bit n-1; users 1 and 3 give 0b101 = 5, and indexes of zero or below are
        // skipped.
        int userIndexSetBits = 0;

        for (VisitUser user : list) {
            if (user.getUserIndex() > 0) {
                // ORing makes duplicate users harmless, and since deleteUser keeps only the low
                // byte, indexes 1 to 8 are the ones that reach the frame.
                userIndexSetBits |= (1 << (user.getUserIndex() - 1));
            }
        }

        deleteUser(userIndexSetBits, 0);
    }

    @Override
    public void deleteUserByIndexes(List<Integer> indexes) {
        int userIndexSetBits = 0;

        // Same bit mapping as deleteUserWithDefined, taking plain indexes instead of VisitUser
        // objects.
        for (Integer index : indexes) {
            if (index > 0) {
                userIndexSetBits |= (1 << (index - 1));
            }
        }

        deleteUser(userIndexSetBits, 0);
    }

    @Override
    public void sendWIFIData(byte[] wifiData) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");
        // The caller's bytes are queued unchanged, with no header or checksum added, so they must
        // already form a complete frame.
        wspCmd.setData(wifiData);
        QNWspLogger.innerD("发送WIFI配置或者服务配置数据命令：" + ConvertUtils.bytesToHexStr(wifiData));

        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWeightUnit(int unit) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xA6);
        list.add((byte) 0x05);
        list.add((byte) 0x00);
        list.add((byte) unit);

        // For unit 1 the sum is 0xA6+0x05+0x00+0x01 = 0xAC, which becomes the last byte.
        int checkSum = 0;
        for (int j = 0; j < list.size(); j++) {
            checkSum = checkSum + list.get(j);
        }
        list.add((byte) checkSum);

        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNWspLogger.innerD("发送设置体重单位命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));

        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void startWifiScan() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");

        List<Byte> list = new ArrayList<Byte>();
        // Frame 55 04 01 with checksum 0x55+0x04+0x01 = 0x5A.
        list.add((byte) 0x55);
        list.add((byte) 0x04);
        list.add((byte) 0x01);

        //校验和
        int checkSum = 0;
        for (int i = 0; i < list.size(); i++) {
            checkSum = checkSum + list.get(i);
        }
        list.add((byte) checkSum);

        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNWspLogger.innerD("开启wifi扫描命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));


        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWifiReply(byte isChoose) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");

        List<Byte> list = new ArrayList<Byte>();

        // The caller's isChoose byte goes in unchanged as the single payload byte; the checksum
        // covers it.
        list.add((byte) 0x57);
        list.add((byte) 0x04);
        list.add(isChoose);

        //校验和
        int checkSum = 0;
        for (int i = 0; i < list.size(); i++) {
            checkSum = checkSum + list.get(i);
        }
        list.add((byte) checkSum);

        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNWspLogger.innerD("回复秤端扫描WIFI：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));

        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void writeWifiScanOver() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa3-0000-1000-8000-00805f9b34fb");

        List<Byte> list = new ArrayList<Byte>();

        // Frame 59 04 01 with checksum 0x5E, sent on the Wi-Fi UUID like the other scan frames.
        list.add((byte) 0x59);
        list.add((byte) 0x04);
        list.add((byte) 0x01);

        //校验和
        int checkSum = 0;
        for (int i = 0; i < list.size(); i++) {
            checkSum = checkSum + list.get(i);
        }
        list.add((byte) checkSum);

        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNWspLogger.innerD("回复秤端收到wifi结束扫描：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));

        bleManager.addWspCmd(wspCmd);
    }

    /**
     * 使用新的方案 method 2 进行配置
     */
    @Override
    public void newSyncUserInfo(BleUser bleUser, NewWspSupportFunction supportFunction) {
        // Three cases pick the mode, index and password bytes: a visitor gets mode 2, index 0xAA
        // and fixed password bytes; a user with a positive index gets mode 2 with that index and
        // its key; any other user registers with mode 1, index 0 and its key.
        boolean isVisitor = bleUser.isVisitorMode();
        boolean isRegister = false;
        //默认为普通用户
        int opMode = 2;
        int userIndex = 0;
        byte[] pswBytes = null;

        // Gender 1 is sent as 0 and every other value as 1.
        int sex = bleUser.getGender() == 1 ? 0 : 1;
        int age = bleUser.calcAge();
        // Height is sent in tenths, so 170 becomes 1700 in two bytes.
        byte[] heightBytes = ConvertUtils.int2Bytes(bleUser.getHeight() * 10, 2);
        int activity = bleUser.getAlgorithm();
        int pregnant = bleUser.isPregnant() ? 1 : 0;

        if (isVisitor) {
            opMode = 2;
            userIndex = 0xaa;
            pswBytes = new byte[]{0x27, 0x0F};
        } else {
            userIndex = bleUser.getUserIndex();
            if (userIndex <= 0) {
                //用户首次配置的命令
                isRegister = true;
                opMode = 1;
                userIndex = 0;
                pswBytes = ConvertUtils.int2Bytes(bleUser.getUserKey(), 2);
            } else {
                pswBytes = ConvertUtils.int2Bytes(bleUser.getUserKey(), 2);
            }
        }
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();

        dataList.add((byte)0xa2);
        // The length byte must match the frame: 13 when the pregnancy byte is appended below,
        // otherwise 12, and both checks use the same condition so they stay in step.
        if(supportFunction != null && supportFunction.isSupportPregnantMode()){
            dataList.add((byte) 13);
        }else {
            dataList.add((byte) 12);
        }

        dataList.add((byte) opMode);
        dataList.add((byte) userIndex);
        // Multi-byte fields go out in the reverse of the order int2Bytes returns them, as in
        // deleteUser.
        dataList.add(pswBytes[1]);
        dataList.add(pswBytes[0]);

        dataList.add((byte) sex);
        dataList.add(heightBytes[1]);
        dataList.add(heightBytes[0]);

        dataList.add((byte) age);
        dataList.add((byte) activity);


        if(supportFunction != null && supportFunction.isSupportPregnantMode()){
            dataList.add((byte)(pregnant));
        }

        this.listCheckSum(dataList);
        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNWspLogger.innerD("同步用户信息: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));
        bleManager.addWspCmd(wspCmd);

        //非首次配置的用户, 下发后读取设备信息
        if (!isRegister) {
            // A registering user skips the device info read; visitors and known users are followed
            // by the AE frame queued right after this one.
            readWspDeviceInfo();
        }
    }

    @Override
    public void readWspDeviceInfo() {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0xAE);
        list.add((byte) 0x04);
        list.add((byte) (0x01));

        // 0xAE is -82 as a signed byte; -82+4+1 = -77, whose low byte is 0xB3, the same as 0xAE+5.
        int checksum = 0;
        for (int i = 0; i < list.size(); i++) {
            checksum += list.get(i);
        }
        list.add((byte) checksum);

        wspCmd.setData(ConvertUtils.listToBytes(list));
        QNWspLogger.innerD("读取设备支持信息命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(list)));
        bleManager.addWspCmd(wspCmd);
    }

    @Override
    public void switchHoldBabyMode(boolean isOpen) {
        WspCmd wsp = new WspCmd();
        wsp.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> values = new ArrayList<>();
        values.add((byte) 0xb2);
        values.add((byte) 0x4);
        // Open sends 1 and closed sends 0, so the checksum is 0xB7 or 0xB6.
        values.add((byte) ((isOpen) ? 1 : 0));

        int checksum = 0;
        for (int i = 0; i < values.size(); i++) {
            checksum += values.get(i);
        }
        values.add((byte) checksum);
        wsp.setData(ConvertUtils.listToBytes(values));
        QNWspLogger.innerD("抱婴模式开关命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(values)));
        bleManager.addWspCmd(wsp);
    }

    /**
     * 设置用户的目标值
     */
    @Override
    public void setGoal(ScaleUserGoal scaleUserGoal) {
        // A null or invalid goal queues nothing and returns silently.
        if (scaleUserGoal != null && scaleUserGoal.isValid()) {

            // Each value is sent in tenths, rounded; 65.4 becomes 654 = 0x028E, sent as 8E then
            // 02.
            int wStart = (int) Math.round(scaleUserGoal.getWeightNow() * 10.0);
            int hWStart = (wStart >> 8) & 0xff;
            int lWStart = wStart & 0xff;

            int fStart = (int) Math.round(scaleUserGoal.getFatNow() * 10.0);
            int hFStart = (fStart >> 8) & 0xff;
            int lFStart = fStart & 0xff;

            int wGoal = (int) Math.round(scaleUserGoal.getWeightGoal() * 10.0);
            int hWGoal = (wGoal >> 8) & 0xff;
            int lWGoal = wGoal & 0xff;

            int fGoal = (int) Math.round(scaleUserGoal.getFatGoal() * 10.0);
            int hFGoal = (fGoal >> 8) & 0xff;
            int lFGoal = fGoal & 0xff;

            int scheme = 0;

            // Both flags give scheme 3 and fat alone gives 2; weight alone and neither flag both
            // fall to 1.
            if (scaleUserGoal.isWeightEffect() && scaleUserGoal.isFatEffect()) {
                scheme = 3;
            } else if (scaleUserGoal.isFatEffect()) {
                scheme = 2;
            } else {
                scheme = 1;
            }

            WspCmd wspCmd = new WspCmd();
            wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
            List<Byte> dataList = new ArrayList<>();

            dataList.add((byte) 0xC0);
            dataList.add((byte) 0x0D);

            dataList.add((byte) scheme);
            dataList.add((byte) scaleUserGoal.getIndex());

            // Frame order is weight start, weight goal, fat start, fat goal, each low byte first,
            // which differs from the order the values are computed above.
            dataList.add((byte) lWStart);
            dataList.add((byte) hWStart);

            dataList.add((byte) lWGoal);
            dataList.add((byte) hWGoal);

            dataList.add((byte) lFStart);
            dataList.add((byte) hFStart);

            dataList.add((byte) lFGoal);
            dataList.add((byte) hFGoal);

            this.listCheckSum(dataList);

            wspCmd.setData(ConvertUtils.listToBytes(dataList));
            QNWspLogger.innerD("设置用户目标: " + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));

            bleManager.addWspCmd(wspCmd);
        }
    }

    /**
     * 识别当前的体重数据的命令类型
     *
     * @param weight 体重的数据
     * @param unit   单位
     */
    @Override
    public void identifyWeight(Double weight, int unit) {
        WspCmd wspCmd = new WspCmd();
        wspCmd.setUuid("0000ffa1-0000-1000-8000-00805f9b34fb");
        List<Byte> dataList = new ArrayList<>();

        // Weight is sent in twentieths, rounded; 60.5 becomes 1210 = 0x04BA, sent low byte first
        // as BA then 04.
        int weightInt = (int) Math.round(weight * 20.0);
        int h = weightInt >> 8 & 0xff;
        int l = weightInt & 0xff;

        dataList.add((byte) 0xAC);
        dataList.add((byte) 0x06);

        dataList.add((byte) unit);
        dataList.add((byte) l);
        dataList.add((byte) h);


        int checksum = 0;
        for (int i = 0; i < dataList.size(); i++) {
            checksum += dataList.get(i);
        }

        dataList.add((byte) checksum);

        wspCmd.setData(ConvertUtils.listToBytes(dataList));
        QNWspLogger.innerD("反写体重命令：" + ConvertUtils.bytesToHexStr(ConvertUtils.listToBytes(dataList)));

        bleManager.addWspCmd(wspCmd);
    }

    /**
     * Shared checksum helper: adds the low byte of the signed sum of every byte already in the
     * list, so it must be called after the last payload byte.
     */
    private void listCheckSum(List<Byte> list) {
        int res = 0;
        for (int i = 0; i < list.size(); i++) {
            res += list.get(i);
        }
        list.add((byte) res);
    }
}
