package com.renrafen.lib.billing.callback;

/**
 * What a purchase step was about: the SKU, the billing response code and the function type.
 */
public class CallBackInfo {
    /**
     * Null, and responseCode 0, until set.
     */
    private String skuId;
    private int responseCode;
    private String functionType;

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setFunctionType(String functionType) {
        this.functionType = functionType;
    }
}
