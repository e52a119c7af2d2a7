/*
 * Runs in-app purchasing through SamsungIAPHelper: account setup, service binding, helper
 * initialization, item catalogue, purchase with server-side verification, and restore of purchased
 * items, reporting each outcome to static callbacks on QjSamsungIAP and showing dialogs on its
 * gameAct activity. Control passes init, then accountSetup, then onActivityResult with request
 * code 2, then initService, initIAP and InitTask, which marks the session authenticated and then
 * purchases, restores or loads the item list. Purchase results return through onActivityResult
 * with request code 1, and a successful one is checked by VerifyClientToServer. All steps share
 * one progress dialog, and each async task cancels an unfinished earlier instance of itself before
 * starting.
 */
package com.elmelin.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sec.android.iap.sample.helper.SamsungIAPHelper;
import com.sec.android.iap.sample.vo.ErrorVO;
import com.sec.android.iap.sample.vo.InBoxVO;
import com.sec.android.iap.sample.vo.ItemVO;
import com.sec.android.iap.sample.vo.PurchaseVO;
import com.sec.android.iap.sample.vo.VerificationVO;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class QjSamsungIAPConnector {

    /**
     * Tag for every log message in this class, including those written by the inner task classes.
     */
    private String TAG = "QjSamsungIAP IAP Connector";

    /**
     * Written on a background thread by InitTask.doInBackground and read afterwards in its
     * onPostExecute and its upgrade runnable.
     */
    private ErrorVO mErrorVO = null;

    /**
     * One dialog shared by every flow; showProgressDialog hands back this same instance while it
     * is still showing, so overlapping steps do not stack dialogs, and whichever step ends first
     * dismisses it.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Group id passed to every helper call; only init assigns it, so a group id given to
     * initAndPurchase or initAndRestorePurchases has no effect once authenticated.
     */
    private String mItemGroupId = null;

    /**
     * Handles to running tasks, kept so that an unfinished one can be cancelled before a
     * replacement starts.
     */
    private InitTask mInitTask = null;

    private SamsungIAPHelper mSamsungIAPHelper = null;

    private VerifyClientToServer mVerifyClientToServer = null;

    private GetItemListTask mGetItemListTask = null;
    /**
     * Catalogue that purchase searches; GetItemListTask replaces it wholesale, and only when a
     * query returns at least one item.
     */
    private ArrayList<ItemVO> mItemVOList = new ArrayList<ItemVO>();

    private ItemVO mSelectedItemVO = null;

    /**
     * Purchased items from the last inbox query that returned at least one entry; the source of
     * getPurchasedItemsData.
     */
    private ArrayList<InBoxVO> mInboxVOList = new ArrayList<InBoxVO>();
    private GetInboxListTask mGetInboxListTask = null;

    /**
     * Becomes true only when InitTask sees error code 0; purchase and restore check it, and when
     * it is false they restart service setup instead of acting.
     */
    private boolean isIAPAuthenticated = false;

    /**
     * Pending actions that InitTask.onPostExecute consumes once authentication succeeds; when both
     * are set, the purchase is the one carried out.
     */
    private boolean mIsDirectlyPurchase = false;
    private boolean mIsDirectlyRestore = false;
    /**
     * Item id for the pending direct purchase, sent to startPurchase without any catalogue lookup.
     */
    private String mItemId = null;

    /**
     * Starts the authentication chain only while not yet authenticated, so a later call is a
     * no-op; the account setup result arrives in onActivityResult under request code 2, which
     * continues to initService.
     */
    public void init(String itemGroupId) {
        if ( isIAPAuthenticated == false) {
            mItemGroupId = itemGroupId;
            // Shown here and kept up across the asynchronous steps; the step that ends the flow
            // dismisses it.
            mProgressDialog = showProgressDialog(QjSamsungIAP.gameAct);
            mSamsungIAPHelper = new SamsungIAPHelper(QjSamsungIAP.gameAct);

            isIAPAuthenticated = false;
            mSamsungIAPHelper.accountSetup(QjSamsungIAP.gameAct);
        }
    }

    /**
     * Needs the catalogue loaded: the id must be found in mItemVOList, and the payment result
     * comes back through onActivityResult with request code 1. If the id is missing or the session
     * is not authenticated, setup is rerun instead, and the purchase is not retried afterwards.
     */
    public void purchase(final String itemID) {
        if (true == isIAPAuthenticated) {
            mSelectedItemVO = getItemVOByID(itemID);
            if (mSelectedItemVO != null) {
                Log.d(TAG, "Starting Purchase.");
                mProgressDialog = showProgressDialog(QjSamsungIAP.gameAct);
                if (null != mSelectedItemVO) {
                    mSamsungIAPHelper.startPurchase(QjSamsungIAP.gameAct, 1, mItemGroupId,
                            mSelectedItemVO.getItemId());
                }
            } else {
                Log.d(TAG, "Selected item is null, Retry getting item info list.");
                // Rerunning setup goes through InitTask, which, with no pending flag set, reloads
                // mItemVOList via GetItemListTask; the caller must then call purchase again.
                initService();
            }
        } else {
            Log.d(TAG, "IAP not authenticated, retrying 1");
            initService();
        }
    }

    /**
     * When authenticated, runs the inbox query whose result goes to the restore callback;
     * otherwise setup is rerun and the restore is not repeated unless mIsDirectlyRestore was set.
     */
    public void restore() {
        if (true == isIAPAuthenticated) {
            safeGetItemInboxTask();
        } else {
            Log.d(TAG, "IAP not authenticated, retrying");
            initService();
        }
    }

    /**
     * The flag is set before branching so that, if init has to run first, InitTask.onPostExecute
     * clears it and starts the purchase with mItemId. When already authenticated, the purchase
     * starts at once with the stored mItemGroupId.
     */
    public void initAndPurchase(String itemGroupId, String itemID) {
        mItemId = itemID;
        mIsDirectlyPurchase = true;
        if (true == isIAPAuthenticated) {
            Log.d(TAG, "Starting Purchase.");
            mProgressDialog = showProgressDialog(QjSamsungIAP.gameAct);
            mSamsungIAPHelper.startPurchase(QjSamsungIAP.gameAct, 1, mItemGroupId,
                    mItemId);
        } else {
            Log.d(TAG, "Not initialized yet, initializing");
            init(itemGroupId);
        }
    }

    /**
     * Same pattern as initAndPurchase: the flag is set before branching so that InitTask runs
     * restore once authentication succeeds.
     */
    public void initAndRestorePurchases(String itemGroupId) {
        mIsDirectlyRestore = true;
        if (true == isIAPAuthenticated) {
            Log.d(TAG, "Starting Restore purchases.");
            restore();
        } else {
            Log.d(TAG, "Not initialized yet, initializing");
            init(itemGroupId);
        }
    }

    /**
     * Linear scan that returns the first item whose id equals itemID, or null when none matches or
     * the list is empty; for example, ids a, b, c searched for b stop at index 1.
     */
    private ItemVO getItemVOByID(String itemID) {
        ItemVO item = null;
        for (int i = 0; i < mItemVOList.size(); i++) {
            Log.d(TAG, "Found ID: " + mItemVOList.get(i).getItemId());
            if( mItemVOList.get(i).getItemId().equals(itemID) == true ){
                item = mItemVOList.get(i);
                break;
            }
        }
        return item;
    }

    /**
     * Builds one row per cached item with five columns: id, name, description, price as
     * Double.toString and the formatted price string. A price of 0.99 becomes "0.99"; an empty
     * catalogue gives a zero-row array.
     */
    public String[][] getAvailableProductsData() {
        String[][] data = new String[mItemVOList.size()][5];
        for ( int i = 0; i < mItemVOList.size(); i++) {
            ItemVO itemInfo = mItemVOList.get(i);
            data[i][0] = itemInfo.getItemId();
            data[i][1] = itemInfo.getItemName();
            data[i][2] = itemInfo.getItemDesc();
            data[i][3] = Double.toString(itemInfo.getItemPrice());
            data[i][4] = itemInfo.getItemPriceString();
        }
        return data;
    }

    /**
     * Same five-column layout as getAvailableProductsData, built from the restored inbox items.
     */
    public String[][] getPurchasedItemsData() {
        String[][] data = new String[mInboxVOList.size()][5];
        for ( int i = 0; i < mInboxVOList.size(); i++) {
            InBoxVO itemInfo = mInboxVOList.get(i);
            data[i][0] = itemInfo.getItemId();
            data[i][1] = itemInfo.getItemName();
            data[i][2] = itemInfo.getItemDesc();
            data[i][3] = Double.toString(itemInfo.getItemPrice());
            data[i][4] = itemInfo.getItemPriceString();
        }
        return data;
    }

    /**
     * Returns the current dialog while it is still showing, otherwise a new indeterminate one on
     * gameAct; callers must store the result in mProgressDialog, since only that field is ever
     * dismissed.
     */
    public ProgressDialog showProgressDialog(Context _context) {
        Log.d(TAG, "Creating progress dialog");
        return (mProgressDialog != null && mProgressDialog.isShowing())
                ? mProgressDialog : ProgressDialog.show(QjSamsungIAP.gameAct,
                "", "Waiting..", true);
    }

    /**
     * Null is ignored, and any exception from dismiss is printed and swallowed, so ending a flow
     * never throws here.
     */
    public void dismissProgressDialog(ProgressDialog _progressDialog) {
        Log.d(TAG, "Dismissing progress dialog: " + _progressDialog);
        if (_progressDialog != null) {
            try {
                _progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void showResultDialog(String _title, String _message) {
        showResultDialog(_title, _message, null);
    }

    /**
     * The runnable runs before the dialog is dismissed; with a null runnable, OK only closes the
     * dialog.
     */
    public void showResultDialog(String _title, String _message,
                                 final Runnable _onClickRunable) {
        new AlertDialog.Builder(QjSamsungIAP.gameAct).setTitle(_title).setMessage(_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (_onClickRunable != null) {
                            _onClickRunable.run();
                        }
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Binds the billing service; result 0 moves on to initIAP, and any other result ends
     * initialization with a failure callback. It is reached from a successful account setup and
     * from the retry paths in purchase and restore.
     */
    public void initService() {
        Log.d(TAG, "Init IAP Service");
        mSamsungIAPHelper.setMode(0);
        mSamsungIAPHelper.startSetup(new SamsungIAPHelper.OnIAPSetupFinishedListener() {
            @Override
            public void onIAPSetupFinished(int result) {
                if (result == 0) {
                    Log.d(TAG, "IAP Setup OK");
                    initIAP();
                } else {
                    dismissProgressDialog(mProgressDialog);
                    QjSamsungIAP.initializeCallbackPublic(-1, "Service binding failed");
                    showResultDialog("In-App Purchase", "Service binding failed");
                }
            }
        });
    }

    /**
     * Failures to start the task go to the initialize callback, because loading the catalogue is
     * the last step of initialization.
     */
    private void safeGetItemListTask() {
        Log.d(TAG, "GetItemList");
        try {
            if(mGetItemListTask != null && mGetItemListTask.getStatus() != AsyncTask.Status.FINISHED) {
                mGetItemListTask.cancel(true);
            }
            mGetItemListTask = new GetItemListTask(QjSamsungIAP.gameAct);
            mGetItemListTask.execute();
        } catch (RejectedExecutionException e) {
            QjSamsungIAP.initializeCallbackPublic(-1, e.getMessage());
            Log.e(TAG, "safeItemListTask()\n" + e.toString());
        } catch (Exception e) {
            QjSamsungIAP.initializeCallbackPublic(-1, e.getMessage());
            e.printStackTrace();
            Log.e(TAG, "safeItemListTask()\n" + e.toString());
        }
    }

    /**
     * Initializes the IAP process.
     * */
    public void initIAP() {
        // Runs after a successful service setup from initService, and directly when a caller
        // invokes it.
        Log.d(TAG, "Init IAP");
        safeInitTask();
    }

    /**
     * An unfinished InitTask is cancelled first, so only the newest one reports; failures to start
     * go to the initialize callback.
     */
    private void safeInitTask() {
        try {
            if(mInitTask != null && mInitTask.getStatus() != AsyncTask.Status.FINISHED) {
                mInitTask.cancel(true);
            }
            mInitTask = new InitTask();
            mInitTask.execute();
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "safeInitIAPTask()\n" + e.toString());
            QjSamsungIAP.initializeCallbackPublic(-1, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "safeInitIAPTask()\n" + e.toString());
            QjSamsungIAP.initializeCallbackPublic(-1, e.getMessage());
        }
    }

    /**
     * Failures to start verification are reported through the purchase callback, because
     * verification is the last step of a purchase.
     */
    private void safeVerifyClientToServerTask(PurchaseVO _purchaseVO) {
        try {
            if(mVerifyClientToServer != null && mVerifyClientToServer.getStatus() != AsyncTask.Status.FINISHED) {
                mVerifyClientToServer.cancel(true);
            }
            mVerifyClientToServer = new VerifyClientToServer(_purchaseVO);
            mVerifyClientToServer.execute();
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "safeVerifyClientToServerTask()\n" + e.toString());
            QjSamsungIAP.purchaseItemCallbackPublic(-1, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "safeVerifyClientToServerTask()\n" + e.toString());
            QjSamsungIAP.purchaseItemCallbackPublic(-1, e.getMessage());
        }
    }

    /**
     * Failures to start the query report the restore callback with code -1 and null data, the same
     * as a failed query.
     */
    private void safeGetItemInboxTask() {
        try {
            if(mGetInboxListTask != null && mGetInboxListTask.getStatus() != AsyncTask.Status.FINISHED) {
                mGetInboxListTask.cancel(true);
            }
            mGetInboxListTask = new GetInboxListTask(QjSamsungIAP.gameAct);
            mGetInboxListTask.execute();
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "safeItemInboxTask()\n" + e.toString());
            QjSamsungIAP.restorePurchasesCallbackPublic(-1, null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "safeItemInboxTask()\n" + e.toString());
            QjSamsungIAP.restorePurchasesCallbackPublic(-1, null);
        }
    }

    /**
     * Must receive the activity's results: request code 2 continues or aborts authentication, and
     * request code 1 completes a purchase.
     */
    public void onActivityResult(int _requestCode, int _resultCode, Intent _intent) {
        switch (_requestCode) {
            // Samsung account certification
            case 2: {
                if (Activity.RESULT_OK == _resultCode) {
                    Log.d(TAG, "Account Setup OK");
                    initService();
                } else if (Activity.RESULT_CANCELED == _resultCode) {
                    // Cancellation ends initialization: the dialog closes, the game gets -1 and
                    // later calls keep rerunning setup.
                    dismissProgressDialog(mProgressDialog);
                    showResultDialog("Samsung Account Authentication",
                            "Authentication has been cancelled");
                    QjSamsungIAP.initializeCallbackPublic(-1, "Authentication has been cancelled");
                    isIAPAuthenticated = false;
                }
                break;
            }
            // IAP payment
            case 1:
                if (_intent != null) {
                    // These defaults apply when the intent has no extras; statusCode 1 is never 0,
                    // so verification is not started in that case.
                    int statusCode = 1;
                    String errorString = "";
                    PurchaseVO purchaseVO = null;

                    Bundle extras = _intent.getExtras();
                    if (extras != null) {
                        statusCode = extras.getInt("STATUS_CODE");
                        errorString = extras.getString("ERROR_STRING");
                        // The purchase is parsed from the RESULT_OBJECT string;
                        // VerifyClientToServer later reads its verify URL, purchase id and payment
                        // id.
                        purchaseVO = new PurchaseVO(extras.getString("RESULT_OBJECT"));
                    } else {
                        showResultDialog("Payment Error", "Payment was not processed successfully");
                        QjSamsungIAP.purchaseItemCallbackPublic(-1, "Payment was not processed successfully");
                    }

                    if (Activity.RESULT_OK == _resultCode) {
                        // Status 0 hands off to server verification, which dismisses the dialog
                        // and reports the result itself; every other branch reports here directly.
                        if (statusCode == 0) {
                            safeVerifyClientToServerTask(purchaseVO);
                        } else if (statusCode == -1002) {
                            dismissProgressDialog(mProgressDialog);
                            showResultDialog("ERROR", "Payment Error");
                            QjSamsungIAP.purchaseItemCallbackPublic(-1, errorString);
                        } else if (statusCode == -1003) {
                            dismissProgressDialog(mProgressDialog);
                            showResultDialog("Payment Error", "Item already purchased, full version restored.");
                            QjSamsungIAP.purchaseItemCallbackPublic(0, "Success");
                        } else {
                            dismissProgressDialog(mProgressDialog);
                            showResultDialog("ERROR", "Payment Error");
                            QjSamsungIAP.purchaseItemCallbackPublic(-1, errorString);
                        }
                    } else if (_resultCode == Activity.RESULT_CANCELED) {
                        // A cancelled payment screen is reported as failure whatever the extras
                        // contained.
                        dismissProgressDialog(mProgressDialog);
                        showResultDialog("WARNING", "Payment Cancelled");
                        QjSamsungIAP.purchaseItemCallbackPublic(-1, "Payment cancelled");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the helper's init on a background thread, then on the UI thread chooses success,
     * upgrade prompt or failure by the returned error code.
     */
    private class InitTask extends AsyncTask<String, Object, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reuses the dialog from init if it is still showing, since showProgressDialog returns
            // the open one.
            mProgressDialog = showProgressDialog(QjSamsungIAP.gameAct);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                mErrorVO = mSamsungIAPHelper.init();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
                // An exception becomes result false, which onPostExecute reports as a generic
                // initialization failure without reading mErrorVO.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog(mProgressDialog);
            Log.d(TAG, "Marlo : result = " + result);
            // Code 0 marks the session authenticated, then runs the pending purchase, else the
            // pending restore, else the catalogue load; so a plain init always ends by loading the
            // item list.
            if (true == result.booleanValue()) {
                if (mErrorVO.getErrorCode() == 0) {
                    Toast.makeText(QjSamsungIAP.gameAct, "SamsungAccount authentication and " +
                            "in-app billing initialization was successful.",Toast.LENGTH_SHORT).show();
                    QjSamsungIAP.initializeCallbackPublic(0, "Authentication success");
                    isIAPAuthenticated = true;
                    if ( mIsDirectlyPurchase == true ) {
                        // Each flag is cleared before its action starts, so a later initialization
                        // does not repeat the action.
                        mIsDirectlyPurchase = false;
                        mSamsungIAPHelper.startPurchase(QjSamsungIAP.gameAct, 1, mItemGroupId,
                                mItemId);
                    } else if ( mIsDirectlyRestore == true ) {
                        mIsDirectlyRestore = false;
                        restore();
                    } else {
                        safeGetItemListTask();
                    }
                } else if (mErrorVO.getErrorCode() == -1001) {
                    Runnable OkBtnRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(mErrorVO.getExtraString()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                QjSamsungIAP.gameAct.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    showResultDialog("In-App Purchase",
                            "In-app Purchase upgrade is required.", OkBtnRunnable);
                    // isIAPAuthenticated stays false on every failure branch, so the next purchase
                    // or restore reruns setup.
                    QjSamsungIAP.initializeCallbackPublic(-1, mErrorVO.getErrorString());
                    Log.e(TAG, mErrorVO.getErrorString());
                } else {
                    showResultDialog("In-App Purchase",
                            "Failed to initialize the in-app purchase. Is your Samsung Apps app up-to-date?");
                    QjSamsungIAP.initializeCallbackPublic(-1, mErrorVO.getErrorString());
                    Log.e(TAG, mErrorVO.getErrorString());
                }
            } else {
                Log.e(TAG, "initTask false...");
                QjSamsungIAP.initializeCallbackPublic(-1, "Failed to initialize in-app purchase");
                showResultDialog("In-App Purchase", "Failed to initialize the in-app purchase.");
            }
        }
    }

    /**
     * Confirms a purchase with the verification server: a GET to the purchase's verify URL plus
     * its purchaseID, succeeding only when the reply's status is "true" and its payment id matches
     * the purchase's.
     */
    private class VerifyClientToServer extends AsyncTask<Void, Void, Boolean> {
        PurchaseVO mPurchaseVO = null;
        VerificationVO mVerificationVO = null;

        public VerifyClientToServer(PurchaseVO _purchasedVO) {
            mPurchaseVO = _purchasedVO;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A missing purchase or an empty URL, purchase id or payment id cancels the task here;
            // doInBackground and onPostExecute then do not run, and onCancelled dismisses the
            // dialog shown below.
            if (mPurchaseVO == null ||
                    true == TextUtils.isEmpty(mPurchaseVO.getVerifyUrl()) ||
                    true == TextUtils.isEmpty(mPurchaseVO.getPurchaseId()) ||
                    true == TextUtils.isEmpty(mPurchaseVO.getPaymentId())) {
                cancel(true);
            }
            mProgressDialog = showProgressDialog(QjSamsungIAP.gameAct);
        }

        @Override
        protected void onCancelled() {
            dismissProgressDialog(mProgressDialog);
            super.onCancelled();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                StringBuffer strUrl = new StringBuffer();
                int retryCount = 0;
                String strResponse = "";
                strUrl.append(mPurchaseVO.getVerifyUrl());
                // Add the additional parameters.
                strUrl.append("&purchaseID=" + mPurchaseVO.getPurchaseId());
                // Up to three requests, stopping at the first non-empty reply: replies empty,
                // empty, then data take three calls; three empty replies return false.
                do {
                    strResponse = getHttpGetData(strUrl.toString(), 10000, 10000);
                } while (++retryCount < 3 && true == TextUtils.isEmpty(strResponse));

                if (strResponse == null || TextUtils.isEmpty(strResponse)) {
                    return false;
                } else {
                    mVerificationVO = new VerificationVO(strResponse);
                }
                // Both checks must hold: a "true" status with a different payment id still counts
                // as invalid.
                if (mVerificationVO != null && true == "true".equals(mVerificationVO.getmStatus())
                        && true == mPurchaseVO.getPaymentId().equals(mVerificationVO.getmPaymentId())) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog(mProgressDialog);
            // The same item and payment id text goes to the purchase callback whether verification
            // passed or failed.
            String msg = "-itemId : " + mPurchaseVO.getItemId()
                    + "\n-paymentId : " + mPurchaseVO.getPaymentId();
            if (true == result.booleanValue()) {
                showResultDialog("Success", "Payment Success", null);
                QjSamsungIAP.purchaseItemCallbackPublic(0, msg);
            } else {
                showResultDialog("Payment Failed", "Payment is not valid.", null);
                QjSamsungIAP.purchaseItemCallbackPublic(-1, msg);
            }
        }

        /**
         * Gets the verification URL data.
         */
        private String getHttpGetData(String _strUrl, int _connTimeout, int _readTimeout) {
            // Returns null for any status other than 200 or on any exception; otherwise the whole
            // body, read in 4096-byte chunks and decoded with the platform default charset.
            String strResult = null;
            BufferedInputStream bis = null;
            ByteArrayOutputStream buffer = null;
            try {
                URL url = new URL(_strUrl);
                URLConnection con = url.openConnection();
                // Connect and read timeouts are fixed at 10000 ms each here.
                con.setConnectTimeout(10000);
                con.setReadTimeout(10000);

                HttpURLConnection httpConnection = (HttpURLConnection) con;
                httpConnection.setRequestMethod("GET");
                httpConnection.connect();
                if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    bis = new BufferedInputStream(httpConnection.getInputStream(), 4096);
                    buffer = new ByteArrayOutputStream(4096); // 4K

                    int nRead = 0;
                    byte[] bData = new byte[4096];
                    while ((nRead = bis.read(bData, 0, bData.length)) != -1) {
                        buffer.write(bData, 0, nRead);
                    }
                    buffer.flush();
                    strResult = buffer.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed on its own, and close failures are ignored, so one failure
                // does not keep the other open.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (Exception e) {
                    }
                }
                if (buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                    }
                }
            }
            return strResult;
        }
    }

    /**
     * Queries the purchased items for the group and stores them for getPurchasedItemsData,
     * reporting through the restore callback.
     */
    private class GetInboxListTask extends AsyncTask<String, Object, Boolean> {
        private Context mContext = null;
        private ArrayList<InBoxVO> mMoreInboxVOList = null;

        public GetInboxListTask(Context _context) {
            mContext = _context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A fresh list for each run, so items from an earlier run never mix into this result.
            mMoreInboxVOList = new ArrayList<InBoxVO>();
            mProgressDialog = showProgressDialog(mContext);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Bundle bundle = mSamsungIAPHelper.getItemsInbox(mItemGroupId);
                // A non-zero status is only logged and the task still returns true, so
                // onPostExecute sees an empty list and reports "No Item To Restore".
                if (bundle.getInt("STATUS_CODE") == 0) {
                    ArrayList<String> purchaseItemStringList = bundle.getStringArrayList("RESULT_LIST");
                    if (null != purchaseItemStringList) {
                        for (String itemString : purchaseItemStringList) {
                            InBoxVO inboxVO = new InBoxVO(itemString);
                            mMoreInboxVOList.add(inboxVO);
                        }
                    } else {
                        Log.d(TAG, " Bundle Value 'RESULT_LIST' is null. \n");
                    }
                } else {
                    Log.d(TAG, bundle.getString("ERROR_STRING"));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog(mProgressDialog);
            if (true == result.booleanValue()) {
                try {
                    // An empty result leaves mInboxVOList as it was, so getPurchasedItemsData can
                    // still return rows from an earlier restore.
                    if (mMoreInboxVOList != null && mMoreInboxVOList.size() > 0) {
                        mInboxVOList.clear();
                        mInboxVOList.addAll(mMoreInboxVOList);
                        showResultDialog("Success", "Restore Purchases Success",null);
                        QjSamsungIAP.restorePurchasesCallbackPublic(0, getPurchasedItemsData());
                        Log.d(TAG, "Purchased items recovered");
                    } else {
                        showResultDialog("Failed","No Item To Restore", null);
                        QjSamsungIAP.restorePurchasesCallbackPublic(-1, null);
                        Log.d(TAG, "Query success, No Purchased Items yet");
                    }
                } catch (Exception e) {
                    QjSamsungIAP.restorePurchasesCallbackPublic(-1, null);
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            } else {
                QjSamsungIAP.restorePurchasesCallbackPublic(-1, null);
                Log.d(TAG, "Query failed");
            }
        }
    }

    /**
     * Loads the catalogue for the group into mItemVOList and reports it through the
     * available-products callback; any failure also sends -1 to the initialize callback.
     */
    private class GetItemListTask extends AsyncTask<String, Object, Boolean> {
        private Context mContext = null;
        private ArrayList<ItemVO> mMoreItemVOList = null;
        /**
         * Shadows the outer mErrorVO, so item-list errors never overwrite the result InitTask
         * stored.
         */
        private ErrorVO mErrorVO = new ErrorVO();

        public GetItemListTask(Context _context) {
            mContext = _context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "GetItemListTask: Pre Executing task");
            mMoreItemVOList = new ArrayList<ItemVO>();
            mProgressDialog = showProgressDialog(mContext);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                Log.d(TAG, "GetItemListTask: Executing task");
                Bundle bundle = mSamsungIAPHelper.getItemList(mItemGroupId, "10");
                // The status, error text and extra string are copied before branching, so
                // onPostExecute can choose its failure branch from them.
                mErrorVO.setErrorCode(bundle.getInt("STATUS_CODE"));
                mErrorVO.setErrorString(bundle.getString("ERROR_STRING"));
                mErrorVO.setExtraString(bundle.getString("IAP_UPGRADE_URL"));

                if (mErrorVO.getErrorCode() == 0) {
                    Log.d(TAG, "GetItemListTask: Execute task without error");
                    ArrayList<String> itemStringList = bundle.getStringArrayList("RESULT_LIST");
                    if (null != itemStringList) {
                        for (String itemString : itemStringList) {
                            ItemVO itemVO = new ItemVO(itemString);
                            mMoreItemVOList.add(itemVO);
                        }
                    } else {
                        Log.d(TAG, "Bundle Value 'RESULT_LIST' is null.\n");
                    }
                } else {
                    Log.d(TAG, bundle.getString("ERROR_STRING"));
                    // A non-zero status returns false, which sends onPostExecute into the branches
                    // keyed on mErrorVO's code.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "GetItemListTask: Done executing task, result " + result);
            dismissProgressDialog(mProgressDialog);
            if (true == result.booleanValue()) {
                try {
                    // Status 0 with no items is still a failure: the initialize and products
                    // callbacks both get -1, and the old catalogue is kept.
                    if (mMoreItemVOList != null && mMoreItemVOList.size() > 0) {
                        mItemVOList.clear();
                        mItemVOList.addAll(mMoreItemVOList);
                        QjSamsungIAP.getAvailableProductsCallbackPublic(0, getAvailableProductsData());
                        Log.d(TAG, "masuk ke sini");
                    } else {
                        // The error dialog is shown only when the helper supplied error text;
                        // otherwise only the callbacks report "Unknown error".
                        if (!TextUtils.isEmpty(mErrorVO.getErrorString())) {
                            QjSamsungIAP.initializeCallbackPublic(-1, mErrorVO.getErrorString());
                            showResultDialog("ERROR", "In-App Purchase Error", null);
                        } else {
                            QjSamsungIAP.initializeCallbackPublic(-1, "Unknown error");
                        }
                        QjSamsungIAP.getAvailableProductsCallbackPublic(-1, null);
                    }
                } catch (Exception e) {
                    QjSamsungIAP.initializeCallbackPublic(-1, e.getMessage());
                    QjSamsungIAP.getAvailableProductsCallbackPublic(-1, null);
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            } else {
                // Code -1001 prompts for an upgrade, -1002 reports a server connection error, and
                // any other code falls to the generic branch; every branch sends -1 to the
                // initialize and products callbacks.
                if (mErrorVO.getErrorCode() == -1001) {
                    Runnable OkBtnRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(mErrorVO.getExtraString()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                QjSamsungIAP.gameAct.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    QjSamsungIAP.initializeCallbackPublic(-1, mErrorVO.getErrorString());
                    QjSamsungIAP.getAvailableProductsCallbackPublic(-1, null);
                    showResultDialog("In-App Purchase", "In-app Purchase upgrade is required.\n\n", OkBtnRunnable);
                    Log.e(TAG, mErrorVO.getErrorString());
                } else if (mErrorVO.getErrorCode() == -1002) {
                    showResultDialog("In-App Purchase Error", "Error when connecting to server", null);
                    QjSamsungIAP.initializeCallbackPublic(-1, mErrorVO.getErrorString());
                    QjSamsungIAP.getAvailableProductsCallbackPublic(-1, null);
                } else {
                    // As in the success branch, the dialog appears only with non-empty error text;
                    // otherwise the initialize callback gets "unknown error".
                    if (!TextUtils.isEmpty(mErrorVO.getErrorString())) {
                        showResultDialog("ERROR", "In-App Purchase Error", null);
                        QjSamsungIAP.initializeCallbackPublic(-1, mErrorVO.getErrorString());
                    } else {
                        QjSamsungIAP.initializeCallbackPublic(-1, "unknown error");
                    }
                    QjSamsungIAP.getAvailableProductsCallbackPublic(-1, null);
                }
            }
        }
    }
}
