/*
 * Checks the QjSamsungIAP bridge end to end against the in-process store helper. Each test starts
 * from an empty callback record and a fresh two-item catalog, answers the sign-in and payment
 * screens through Host, then reads the status, message or product rows the engine received. Status
 * 0 means success and -1 failure throughout.
 */
package com.elmelin.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.elmelin.cerilutung.MainActivity;
import com.elmelin.engine.Host;
import com.elmelin.engine.NativeEngine;
import com.sec.android.iap.sample.helper.SamsungIAPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QjSamsungIAPTest {
    private static final String GROUP = QjSamsungIAP.SAMSUNG_IAP_ITEM_GROUP_ID;

    private MainActivity activity;

    @Before
    public void setUp() {
        // The callback record and the store are both static, so both are emptied before each test,
        // and reset also turns payments off again.
        NativeEngine.CALLS.clear();
        SamsungIAPHelper.reset();
        SamsungIAPHelper.addItem(GROUP, "coins", "Coins", "100 coins", 0.99, "$0.99");
        SamsungIAPHelper.addItem(GROUP, "full", "Full game", "All levels", 2.99, "$2.99");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void signIn() throws InterruptedException {
        QjSamsungIAP.initialize(GROUP);
        // The first screen that initialize opens must be the sign-in screen.
        assertEquals(SamsungIAPHelper.ACTION_ACCOUNT, Host.answer(activity, Activity.RESULT_OK).getAction());
        NativeEngine.Call init = Host.await("initializeCallback");
        assertEquals(0, init.status);
        assertEquals("Authentication success", init.response);
    }

    @Test
    public void initializeSignsInAndListsTheProducts() throws InterruptedException {
        signIn();
        NativeEngine.Call products = Host.await("getAvailableProductsCallback");
        assertEquals(0, products.status);
        // Rows follow catalog order and hold id, name, description, price and price string, with
        // the price 0.99 given as text.
        assertEquals(2, products.rows.length);
        assertEquals("[coins, Coins, 100 coins, 0.99, $0.99]", Arrays.toString(products.rows[0]));
        assertEquals("full", products.rows[1][0]);
    }

    @Test
    public void cancelledSignInAndEmptyGroupFail() throws InterruptedException {
        QjSamsungIAP.initialize(GROUP);
        Host.answer(activity, Activity.RESULT_CANCELED);
        NativeEngine.Call init = Host.await("initializeCallback");
        assertEquals(-1, init.status);
        assertEquals("Authentication has been cancelled", init.response);

        // An unknown group still signs in, but its empty item list makes the product callback fail
        // with null rows.
        QjSamsungIAP.initialize("no-such-group");
        Host.answer(activity, Activity.RESULT_OK);
        assertEquals(0, Host.await("initializeCallback").status);
        NativeEngine.Call products = Host.await("getAvailableProductsCallback");
        assertEquals(-1, products.status);
        assertNull(products.rows);
    }

    @Test
    public void paidPurchaseIsVerifiedAndRestored() throws InterruptedException {
        signIn();
        Host.await("getAvailableProductsCallback");
        // Before any purchase the inbox is empty, which restore reports as a failure with null
        // rows.
        QjSamsungIAP.restorePurchases();
        NativeEngine.Call none = Host.await("restorePurchasesCallback");
        assertEquals(-1, none.status);
        assertNull(none.rows);

        SamsungIAPHelper.setPaid(true);
        QjSamsungIAP.purchaseItem("full");
        assertEquals(SamsungIAPHelper.ACTION_PAYMENT, Host.answer(activity, Activity.RESULT_OK).getAction());
        NativeEngine.Call purchase = Host.await("purchaseItemCallback");
        assertEquals(0, purchase.status);
        // Success text is "-itemId : full" on one line and "-paymentId : " followed by a
        // 36-character UUID on the next.
        assertTrue(purchase.response, purchase.response.matches("-itemId : full\n-paymentId : [-0-9a-f]{36}"));

        QjSamsungIAP.restorePurchases();
        NativeEngine.Call restored = Host.await("restorePurchasesCallback");
        assertEquals(0, restored.status);
        // Restore gives only the catalog fields of the bought item, without its payment or
        // purchase ids.
        assertEquals("[[full, Full game, All levels, 2.99, $2.99]]", Arrays.deepToString(restored.rows));
        assertFalse(QjSamsungIAP.isItemPurchased("full"));
    }

    @Test
    public void unpaidCancelledAndUnknownPurchasesFail() throws InterruptedException {
        signIn();
        Host.await("getAvailableProductsCallback");
        // With payments off since setUp, even an approved payment screen fails with the store's
        // own message.
        QjSamsungIAP.purchaseItem("coins");
        Host.answer(activity, Activity.RESULT_OK);
        NativeEngine.Call unpaid = Host.await("purchaseItemCallback");
        assertEquals(-1, unpaid.status);
        assertEquals("Payment was not made", unpaid.response);

        SamsungIAPHelper.setPaid(true);
        QjSamsungIAP.purchaseItem("coins");
        // A cancelled screen gives the bridge's cancellation message even though payments are on.
        Host.answer(activity, Activity.RESULT_CANCELED);
        assertEquals("Payment cancelled", Host.await("purchaseItemCallback").response);

        // An id not in the list opens no payment and reloads the list.
        QjSamsungIAP.purchaseItem("missing");
        assertEquals(0, Host.await("getAvailableProductsCallback").status);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void initAndPurchaseGoesStraightToThePayment() throws InterruptedException {
        SamsungIAPHelper.setPaid(true);
        QjSamsungIAP.initAndPurchase(GROUP, "coins");
        Host.answer(activity, Activity.RESULT_OK);
        assertEquals(0, Host.await("initializeCallback").status);
        assertEquals(SamsungIAPHelper.ACTION_PAYMENT, Host.answer(activity, Activity.RESULT_OK).getAction());
        assertEquals(0, Host.await("purchaseItemCallback").status);
    }

    @Test
    public void initAndRestorePurchasesGoesStraightToTheRestore() throws InterruptedException {
        QjSamsungIAP.initAndRestorePurchases(GROUP);
        Host.answer(activity, Activity.RESULT_OK);
        assertEquals(0, Host.await("initializeCallback").status);
        assertEquals(-1, Host.await("restorePurchasesCallback").status);
        // This path loads no product list: once the sign-in and restore callbacks are taken,
        // nothing is left in the record.
        assertTrue(NativeEngine.CALLS.isEmpty());
    }
}
