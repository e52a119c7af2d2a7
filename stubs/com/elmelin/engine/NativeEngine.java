package com.elmelin.engine;

import com.elmelin.cerilutung.QjMediaPlayer;
import com.elmelin.iap.QjSamsungIAP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native game engine (C++, not part of this project, not rebuilt). Under
 * Robolectric its nested shadows, registered in robolectric.properties, receive the private static
 * native callbacks of QjSamsungIAP and QjMediaPlayer; each call is printed with its arguments and
 * kept in {@link #CALLS} for a run or test to read.
 */
public class NativeEngine {
    /** One native callback as the engine received it. */
    public static class Call {
        public final String name;
        public final int status;
        public final String response;
        public final String[][] rows;

        Call(String name, int status, String response, String[][] rows) {
            this.name = name;
            this.status = status;
            this.response = response;
            this.rows = rows;
        }

        @Override
        public String toString() {
            return name + "(" + status + ", " + (rows != null ? Arrays.deepToString(rows) : response) + ")";
        }
    }

    public static final List<Call> CALLS = new CopyOnWriteArrayList<Call>();

    private static void receive(String name, int status, String response, String[][] rows) {
        Call call = new Call(name, status, response, rows);
        CALLS.add(call);
        System.out.println("engine <- " + call);
    }

    @Implements(value = QjSamsungIAP.class, isInAndroidSdk = false)
    public static class Iap {
        @Implementation
        protected static void initializeCallback(int status, String response) {
            receive("initializeCallback", status, response, null);
        }

        @Implementation
        protected static void getAvailableProductsCallback(int status, String[][] productsArray) {
            receive("getAvailableProductsCallback", status, null, productsArray);
        }

        @Implementation
        protected static void purchaseItemCallback(int status, String response) {
            receive("purchaseItemCallback", status, response, null);
        }

        @Implementation
        protected static void restorePurchasesCallback(int status, String[][] productsArray) {
            receive("restorePurchasesCallback", status, null, productsArray);
        }
    }

    @Implements(value = QjMediaPlayer.class, isInAndroidSdk = false)
    public static class Media {
        @Implementation
        protected static void onCompletionCallback() {
            receive("onCompletionCallback", 0, null, null);
        }
    }
}
