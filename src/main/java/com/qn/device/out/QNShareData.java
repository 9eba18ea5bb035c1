package com.qn.device.out;

/**
 * Result of QNUtils.decodeShareData: the scale's serial number and the measurement it shared.
 */
public class QNShareData {
    /**
     * This is a plain holder, and both fields stay null until their setters run.
     */
    private String sn;
    private QNScaleData qnScaleData;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public QNScaleData getQNScaleData() {
        return qnScaleData;
    }

    public void setQNScaleData(QNScaleData qnScaleData) {
        this.qnScaleData = qnScaleData;
    }
}
