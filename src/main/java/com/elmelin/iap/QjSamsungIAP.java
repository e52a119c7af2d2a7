/*
 * Static facade over a QjSamsungIAPConnector that native code drives: store requests such as
 * purchase and restore are posted to the UI thread of a stored activity, and results come back
 * through the public callback methods, which pass status and data on to native functions of
 * matching names. setGameAct must run before any request, since it sets both the activity and the
 * connector. The request methods other than initialize only log a message when the connector is
 * absent. All state is static, so one activity and one connector serve the whole process.
 */
package com.elmelin.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class QjSamsungIAP
{
    public static final String SAMSUNG_IAP_ITEM_GROUP_ID = "100000102553";
    private static final String _STR_ALREADY_PURCHASED   = "item is already purchased";
    /**
     * Read inside the posted runnable rather than captured, so if initialize is called twice
     * before the first task runs, both inits use the newer group id.
     */
    private static String __ITEM_GROUP_ID = null;

    /**
     * Each of these four public methods forwards its arguments unchanged to the private native
     * function of matching name, and they are the only callers of those natives.
     */
    public static void initializeCallbackPublic(final int status, final String response)
    {
        Log.d("Raka : ", "initializeCallbackPublic kepanggil ui status = " + status);
        Log.d("Raka : ", "initializeCallbackPublic kepanggil ui respones = " + response);
        initializeCallback(status, response);
    }

    public static void getAvailableProductsCallbackPublic(final int status, final String[][] productsArray)
    {
        getAvailableProductsCallback(status, productsArray);
    }

    public static void purchaseItemCallbackPublic(final int status, final String response)
    {
        purchaseItemCallback(status, response);
    }

    public static void restorePurchasesCallbackPublic(final int status, final String[][] productsArray)
    {
        restorePurchasesCallback(status, productsArray);
    }


    private static QjSamsungIAPConnector IAPConnector = null;
    public static Activity gameAct = null;

    /**
     * Set Main Activity
     */
    public static void setGameAct(Activity gAct) {
        gameAct = gAct;
        // A fresh connector is built on every call, so calling this again replaces the previous
        // connector and any state it held.
        IAPConnector = new QjSamsungIAPConnector();
    }

    /**
     * Initialize IAP
     */
    public static void initialize(final String itemGroupID) {
        __ITEM_GROUP_ID = itemGroupID;
        // Init runs later on the UI thread, so this method returns before the connector has been
        // initialized.
        gameAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPConnector.init(__ITEM_GROUP_ID);
            }
        });
    }

    /**
     * Purchase Item from Store
     */
    public static void purchaseItem(final String itemID) {
        // The check guards only the connector; gameAct is set in the same call, so a non-null
        // connector implies an activity is present.
        if (IAPConnector != null) {
            debug("Purchasing item: " + itemID);
            gameAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IAPConnector.purchase(itemID);
                }
            });
        } else {
            debug("IAP is not initialized");
        }
    }

    /**
     * Always reports the item as not purchased.
     */
    public static boolean isItemPurchased(String itemID) {
        return false;
    }

    /**
     * Restore Purchases
     */
    public static void restorePurchases() {
        if (IAPConnector != null) {
            debug("Restoring purchases");
            gameAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IAPConnector.restore();
                }
            });
        } else {
            debug("IAP is not initialized");
        }
    }

    /**
     * Initialize and Purchase Item
     */
    public static void initAndPurchase(final String itemGroupID, final String itemID) {
        if (IAPConnector != null) {
            debug("Init and purchase");
            gameAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IAPConnector.initAndPurchase(itemGroupID,itemID);
                }
            });
        } else {
            debug("IAP is not initialized");
        }
    }

    /**
     * Initialize and restore purchases
     */
    public static void initAndRestorePurchases(final String itemGroupID) {
        if (IAPConnector != null) {
            debug("Init and restore purchases");
            gameAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    IAPConnector.initAndRestorePurchases(itemGroupID);
                }
            });
        } else {
            debug("IAP is not initialized");
        }
    }


    private static native void initializeCallback(final int status, final String response);
    private static native void getAvailableProductsCallback(final int status, final String[][] productsArray);
    private static native void purchaseItemCallback(final int status, final String response);
    private static native void restorePurchasesCallback(final int status, final String[][] productsArray);


    /**
     * Logging is on by default; with _debug false, debug() drops every message.
     */
    private static boolean _debug = true;
    private static String TAG = "QjSamsungIAP";
    public static void debug(String message) {
        if(_debug) {
            Log.d(TAG, message);
        }
    }

    /**
     * The request code, result code and intent are captured as final values and handed to the
     * connector on the UI thread, after this method has returned.
     */
    public static void onActivityResult(final int _requestCode, final int _resultCode, final Intent _intent){
        gameAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IAPConnector.onActivityResult(_requestCode,_resultCode,_intent);
            }
        });
    }
}
