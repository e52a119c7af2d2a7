/*
 * Plays the host's side of a run: answer feeds a started screen's result back into the Activity,
 * and await polls the main looper until NativeEngine has recorded the named callback.
 */
package com.elmelin.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.sec.android.iap.sample.helper.SamsungIAPHelper;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The host's part in a run: the store screens' user, and the wait for the engine's callbacks. */
public final class Host {
    private Host() {
    }

    /** Answers the screen the store opened last, as its user would; returns the screen's intent. */
    public static Intent answer(Activity activity, int resultCode) {
        // Consumes one started-for-result intent; if none was started, started is null and the
        // next line throws.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The answer extra becomes the result data, so the payment screen's ready-made answer
        // reaches onActivityResult; the sign-in intent carries none, so its data is null.
        shadowOf(activity).receiveResult(started.intent, resultCode,
                started.intent.getParcelableExtra(SamsungIAPHelper.EXTRA_ANSWER));
        return started.intent;
    }

    /** Waits for the engine's next callback of that name and takes it. */
    public static NativeEngine.Call await(String name) throws InterruptedException {
        // Up to 1000 rounds of idling plus a 10 ms sleep, roughly ten seconds, giving work on
        // other threads time to post its results.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (NativeEngine.Call call : NativeEngine.CALLS) {
                if (call.name.equals(name)) {
                    // Removing the match makes a later await for the same name wait for a new
                    // callback; the copy-on-write list allows removal inside this loop.
                    NativeEngine.CALLS.remove(call);
                    return call;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + NativeEngine.CALLS);
    }
}
