/*
 * Runs the whole flow once as a demonstration: it seeds two catalog items, signs in, waits for the
 * product list, buys one item, restores, then plays a short clip, with every engine callback
 * printed as it arrives. Unlike the tests it neither resets the store nor asserts anything; the
 * printed lines are its output.
 */
package com.elmelin.cerilutung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elmelin.engine.Host;
import com.elmelin.iap.QjSamsungIAP;
import com.sec.android.iap.sample.helper.SamsungIAPHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts the game Activity under Robolectric and does the engine's part; the engine stand-in prints
 * every native callback. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws InterruptedException {
        // Taking the group from the bridge's own constant makes the seeded items the ones
        // initialize lists.
        String group = QjSamsungIAP.SAMSUNG_IAP_ITEM_GROUP_ID;
        SamsungIAPHelper.addItem(group, "coins", "Coins", "100 coins", 0.99, "$0.99");
        SamsungIAPHelper.addItem(group, "full", "Full game", "All levels", 2.99, "$2.99");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        QjSamsungIAP.initialize(group);
        // Approving the sign-in screen lets initialize go on to load the product list; both
        // callbacks must arrive before a purchase starts.
        Host.answer(activity, Activity.RESULT_OK);
        Host.await("initializeCallback");
        Host.await("getAvailableProductsCallback");
        // Payments are never switched on here, so unless an earlier run in the same JVM left them
        // on, this purchase comes back unpaid.
        QjSamsungIAP.purchaseItem("full");
        Host.answer(activity, Activity.RESULT_OK);
        Host.await("purchaseItemCallback");
        QjSamsungIAP.restorePurchases();
        Host.await("restorePurchasesCallback");

        // A 200 ms clip, so the one-second idle lets it finish and its completion is printed
        // before end().
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        QjMediaPlayer player = new QjMediaPlayer(activity);
        player.playMedia("tone.ogg", false);
        System.out.println("playing tone.ogg: " + player.isMediaPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        player.end();
    }
}
