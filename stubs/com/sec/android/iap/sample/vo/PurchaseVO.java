package com.sec.android.iap.sample.vo;

/**
 * Stand-in for the Samsung store's purchase value object (the store is not rebuilt here): the item
 * and the ids of one payment. A null or empty string gives a purchase with no ids.
 */
public class PurchaseVO extends ItemVO {
    public static final String PAYMENT_ID = "paymentId";
    public static final String PURCHASE_ID = "purchaseId";
    public static final String VERIFY_URL = "verifyUrl";

    public PurchaseVO(String json) {
        super(json);
    }

    public String getPaymentId() {
        return mJson.optString(PAYMENT_ID, null);
    }

    public String getPurchaseId() {
        return mJson.optString(PURCHASE_ID, null);
    }

    public String getVerifyUrl() {
        return mJson.optString(VERIFY_URL, null);
    }
}
