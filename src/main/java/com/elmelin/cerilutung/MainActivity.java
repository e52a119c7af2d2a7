/*
 * Ties the game's Activity to QjSamsungIAP: the bridge learns of it once it is created, and every
 * result the Activity receives goes on to the bridge after the platform has handled it.
 */
package com.elmelin.cerilutung;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.elmelin.iap.QjSamsungIAP;

/**
 * The game Activity: hands itself and every activity result to the IAP bridge.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QjSamsungIAP.setGameAct(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        QjSamsungIAP.onActivityResult(requestCode, resultCode, data);
    }
}
