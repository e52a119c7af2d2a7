package com.sec.android.iap.sample.vo;

/**
 * Stand-in for the Samsung store's inbox value object (the store is not rebuilt here): a purchased
 * item, read from the purchase JSON that SamsungIAPHelper keeps in its inbox.
 */
public class InBoxVO extends ItemVO {
    public InBoxVO(String json) {
        super(json);
    }
}
