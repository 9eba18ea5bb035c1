package com.dravanex.qnble.scanner;

/**
 * 扫描配置.
 */
public class ScanConfig {

    /**
     * Always empty, because the builder sets nothing, so every config uses the default company id.
     */
    private final String companyId = "";

    private ScanConfig() {
    }

    /**
     * Company id as a hex string; empty means the default "ffff" (see BleUtils.isCompany).
     */
    public String getCompanyId() {
        return companyId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public ScanConfig build() {
            return new ScanConfig();
        }
    }
}
