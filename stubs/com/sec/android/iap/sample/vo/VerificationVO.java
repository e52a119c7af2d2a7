package com.sec.android.iap.sample.vo;

import org.json.JSONObject;

/**
 * Stand-in for the Samsung store's verification value object (the store is not rebuilt here): the
 * answer of the verification server, a status ("true" or "false") and the verified payment id.
 */
public class VerificationVO {
    public static final String STATUS = "status";

    private final JSONObject mJson;

    public VerificationVO(String json) {
        mJson = ItemVO.parse(json);
    }

    public String getmStatus() {
        return mJson.optString(STATUS, null);
    }

    public String getmPaymentId() {
        return mJson.optString(PurchaseVO.PAYMENT_ID, null);
    }
}
