package com.sec.android.iap.sample.vo;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Samsung store's item value object (the store is not rebuilt here), read from the
 * JSON that SamsungIAPHelper writes. The key constants are the one set of JSON keys of the stand-in.
 */
public class ItemVO {
    public static final String ITEM_ID = "itemId";
    public static final String ITEM_NAME = "itemName";
    public static final String ITEM_DESC = "itemDesc";
    public static final String ITEM_PRICE = "itemPrice";
    public static final String ITEM_PRICE_STRING = "itemPriceString";

    protected final JSONObject mJson;

    public ItemVO(String json) {
        mJson = parse(json);
    }

    /** An empty object for a null or empty string. */
    static JSONObject parse(String json) {
        try {
            return TextUtils.isEmpty(json) ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getItemId() {
        return mJson.optString(ITEM_ID, null);
    }

    public String getItemName() {
        return mJson.optString(ITEM_NAME, null);
    }

    public String getItemDesc() {
        return mJson.optString(ITEM_DESC, null);
    }

    public double getItemPrice() {
        return mJson.optDouble(ITEM_PRICE, 0);
    }

    public String getItemPriceString() {
        return mJson.optString(ITEM_PRICE_STRING, null);
    }
}
