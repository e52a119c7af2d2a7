package com.sec.android.iap.sample.helper;

import com.sec.android.iap.sample.vo.PurchaseVO;
import com.sec.android.iap.sample.vo.VerificationVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Samsung store's purchase-verification server, which can't be had here: HTTP on
 * loopback with an ephemeral port, started by SamsungIAPHelper for the first paid purchase. For
 * GET /verify?...&purchaseID=X it answers status "true" and X's payment id when the store recorded
 * purchase X, else status "false".
 */
final class VerificationServer {
    private static final Map<String, String> sPayments = new ConcurrentHashMap<String, String>();
    private static String sVerifyUrl = null;

    private VerificationServer() {
    }

    /** Records a purchase and returns the verify URL, to which the client appends "&purchaseID=". */
    static synchronized String record(String purchaseId, String paymentId) {
        sPayments.put(purchaseId, paymentId);
        if (sVerifyUrl == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                server.createContext("/verify", VerificationServer::verify);
                server.start();
                InetSocketAddress address = server.getAddress();
                sVerifyUrl = "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/verify?";
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sVerifyUrl;
    }

    private static void verify(HttpExchange exchange) throws IOException {
        String paymentId = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("purchaseID=")) {
                paymentId = sPayments.get(pair.substring("purchaseID=".length()));
            }
        }
        byte[] body;
        try {
            JSONObject answer = new JSONObject().put(VerificationVO.STATUS, String.valueOf(paymentId != null));
            if (paymentId != null) {
                answer.put(PurchaseVO.PAYMENT_ID, paymentId);
            }
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
