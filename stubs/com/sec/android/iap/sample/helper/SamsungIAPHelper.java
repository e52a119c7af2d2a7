package com.sec.android.iap.sample.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sec.android.iap.sample.vo.ErrorVO;
import com.sec.android.iap.sample.vo.ItemVO;
import com.sec.android.iap.sample.vo.PurchaseVO;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Samsung store's in-app purchase helper (billing and Samsung-account sign-in),
 * which is not rebuilt here. The store's data, a catalog of items per item group and an inbox of
 * purchases, is kept in this process and filled by the run or test with {@link #addItem}. The
 * sign-in and payment screens are started for a result; the payment screen's answer is computed
 * here and carried in its intent as {@link #EXTRA_ANSWER}, for the run to hand back. Payments go
 * unpaid unless a test's own call to {@link #setPaid} says otherwise.
 */
public class SamsungIAPHelper {
    public interface OnIAPSetupFinishedListener {
        void onIAPSetupFinished(int result);
    }

    public static final String ACTION_ACCOUNT = "com.sec.android.iap.sample.ACCOUNT";
    public static final String ACTION_PAYMENT = "com.sec.android.iap.sample.PAYMENT";
    /** The payment screen's answer: an Intent with STATUS_CODE, ERROR_STRING and RESULT_OBJECT. */
    public static final String EXTRA_ANSWER = "ANSWER";
    private static final int STATUS_UNPAID = 1;
    private static final int STATUS_NO_ITEM = 2;

    // item group id -> JSON of its items, and of its purchases
    private static final Map<String, ArrayList<String>> sCatalog = new HashMap<String, ArrayList<String>>();
    private static final Map<String, ArrayList<String>> sInbox = new HashMap<String, ArrayList<String>>();
    private static boolean sPaid = false;

    /**
     * The context is ignored and no store service is bound.
     */
    public SamsungIAPHelper(Context context) {
    }

    public static synchronized void addItem(String itemGroupId, String itemId, String name,
                                            String desc, double price, String priceString) {
        try {
            list(sCatalog, itemGroupId).add(new JSONObject().put(ItemVO.ITEM_ID, itemId)
                    .put(ItemVO.ITEM_NAME, name).put(ItemVO.ITEM_DESC, desc)
                    .put(ItemVO.ITEM_PRICE, price).put(ItemVO.ITEM_PRICE_STRING, priceString).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Whether the next payments go through; only a test sets it. */
    public static synchronized void setPaid(boolean paid) {
        sPaid = paid;
    }

    /** Empties the catalog and the inbox, and payments go unpaid again. */
    public static synchronized void reset() {
        sCatalog.clear();
        sInbox.clear();
        sPaid = false;
    }

    private static ArrayList<String> list(Map<String, ArrayList<String>> map, String itemGroupId) {
        if (!map.containsKey(itemGroupId)) {
            map.put(itemGroupId, new ArrayList<String>());
        }
        return map.get(itemGroupId);
    }

    /** Opens the sign-in screen; its answer comes back to the caller as request 2. */
    public void accountSetup(Activity activity) {
        activity.startActivityForResult(new Intent(ACTION_ACCOUNT), 2);
    }

    /** The stand-in has a single mode. */
    public void setMode(int mode) {
    }

    /** The store's service is always there to bind. */
    public void startSetup(OnIAPSetupFinishedListener listener) {
        // The listener runs before startSetup returns and always gets 0, whereas binding the
        // store's real service completes later and can report failure.
        listener.onIAPSetupFinished(0);
    }

    public ErrorVO init() {
        // Returns a freshly constructed ErrorVO; no store service is asked.
        return new ErrorVO();
    }

    /** The items of a group; the catalog holds one type, so every type asked gives them all. */
    public Bundle getItemList(String itemGroupId, String itemType) {
        return resultList(sCatalog, itemGroupId);
    }

    public Bundle getItemsInbox(String itemGroupId) {
        return resultList(sInbox, itemGroupId);
    }

    private static synchronized Bundle resultList(Map<String, ArrayList<String>> map, String itemGroupId) {
        Bundle bundle = new Bundle();
        bundle.putInt("STATUS_CODE", 0);
        bundle.putString("ERROR_STRING", "");
        bundle.putStringArrayList("RESULT_LIST", new ArrayList<String>(list(map, itemGroupId)));
        return bundle;
    }

    /** Opens the payment screen for an item; a paid purchase goes into the inbox. */
    public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId) {
        Intent answer = new Intent();
        synchronized (SamsungIAPHelper.class) {
            String item = null;
            for (String json : list(sCatalog, itemGroupId)) {
                if (itemId != null && itemId.equals(new ItemVO(json).getItemId())) {
                    item = json;
                }
            }
            if (item == null) {
                answer.putExtra("STATUS_CODE", STATUS_NO_ITEM);
                answer.putExtra("ERROR_STRING", "Item " + itemId + " does not exist");
            } else if (!sPaid) {
                answer.putExtra("STATUS_CODE", STATUS_UNPAID);
                answer.putExtra("ERROR_STRING", "Payment was not made");
            } else {
                String paymentId = UUID.randomUUID().toString();
                String purchaseId = UUID.randomUUID().toString();
                String purchase;
                try {
                    purchase = new JSONObject(item).put(PurchaseVO.PAYMENT_ID, paymentId)
                            .put(PurchaseVO.PURCHASE_ID, purchaseId)
                            .put(PurchaseVO.VERIFY_URL, VerificationServer.record(purchaseId, paymentId))
                            .toString();
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                list(sInbox, itemGroupId).add(purchase);
                answer.putExtra("STATUS_CODE", 0);
                answer.putExtra("ERROR_STRING", "");
                answer.putExtra("RESULT_OBJECT", purchase);
            }
        }
        activity.startActivityForResult(new Intent(ACTION_PAYMENT).putExtra(EXTRA_ANSWER, answer), requestCode);
    }
}
