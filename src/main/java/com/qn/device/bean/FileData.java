/*
 * Plain bean holding the contents of the authorisation file: app id, update timestamp, allowed
 * package names, server verification type, the list of authorised device models, and a set of int
 * switches. Every field has a getter and a setter and nothing is checked on set, so consumers must
 * handle null strings, a null model list and zero values. toString lists every field and is the
 * readable form for logs.
 */
package com.qn.device.bean;

import java.util.List;

/**
 * 初始化配置文件（授权文件）的内容. Built by util.FileDataParser; the flag values are 1 for on.
 */
public class FileData {

    private String appId;
    private long updateTimeStamp;
    /**
     * Allowed package names, comma-separated; empty allows any package.
     */
    private String packageNameArray;
    /**
     * 0 = verify the file with the server as well.
     */
    private int serverType;
    /**
     * Null until setModels is called. Each entry pairs an internal model with its public model
     * name.
     */
    private List<ModelsBean> models;
    /**
     * These int switches default to 0 and, with 1 meaning on, start switched off until a setter is
     * called.
     */
    private int fmf;
    private int productType;
    private int measureMethod;
    private int connectOtherFlag;
    private int extendedFlag;
    private int specialFlag;
    private int resEncryptFlag;
    private int physiqueFlag;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public String getPackageNameArray() {
        return packageNameArray;
    }

    public void setPackageNameArray(String packageNameArray) {
        this.packageNameArray = packageNameArray;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public List<ModelsBean> getModels() {
        return models;
    }

    public void setModels(List<ModelsBean> models) {
        this.models = models;
    }

    public int getFmf() {
        return fmf;
    }

    public void setFmf(int fmf) {
        this.fmf = fmf;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public int getMeasureMethod() {
        return measureMethod;
    }

    public void setMeasureMethod(int measureMethod) {
        this.measureMethod = measureMethod;
    }

    public int getConnectOtherFlag() {
        return connectOtherFlag;
    }

    public void setConnectOtherFlag(int connectOtherFlag) {
        this.connectOtherFlag = connectOtherFlag;
    }

    public int getExtendedFlag() {
        return extendedFlag;
    }

    public void setExtendedFlag(int extendedFlag) {
        this.extendedFlag = extendedFlag;
    }

    public int getSpecialFlag() {
        return specialFlag;
    }

    public void setSpecialFlag(int specialFlag) {
        this.specialFlag = specialFlag;
    }

    public int getResEncryptFlag() {
        return resEncryptFlag;
    }

    public void setResEncryptFlag(int resEncryptFlag) {
        this.resEncryptFlag = resEncryptFlag;
    }

    public int getPhysiqueFlag() {
        return physiqueFlag;
    }

    public void setPhysiqueFlag(int physiqueFlag) {
        this.physiqueFlag = physiqueFlag;
    }

    @Override
    public String toString() {
        // Prints every field, with models shown through ModelsBean.toString. A list of two entries
        // prints as [A=a, B=b], and an unset list prints as null.
        return "FileData{" +
                "appId='" + appId + '\'' +
                ", updateTimeStamp=" + updateTimeStamp +
                ", packageNameArray='" + packageNameArray + '\'' +
                ", serverType=" + serverType +
                ", models=" + models +
                ", fmf=" + fmf +
                ", productType=" + productType +
                ", measureMethod=" + measureMethod +
                ", connectOtherFlag=" + connectOtherFlag +
                ", extendedFlag=" + extendedFlag +
                ", specialFlag=" + specialFlag +
                ", resEncryptFlag=" + resEncryptFlag +
                ", physiqueFlag=" + physiqueFlag +
                '}';
    }

    /**
     * 授权的设备型号：内部型号（广播里的4位十六进制）和对外型号.
     */
    public static class ModelsBean {

        private String internalModel;
        /**
         * The public model name that goes with the internal model.
         */
        private String model;

        public String getInternalModel() {
            return internalModel;
        }

        public void setInternalModel(String internalModel) {
            this.internalModel = internalModel;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        @Override
        public String toString() {
            // Prints internal=model. Unset fields show as the text null, for example null=null.
            return internalModel + "=" + model;
        }
    }
}
