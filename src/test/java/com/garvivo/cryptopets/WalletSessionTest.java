/*
 * Runs wallet sessions through Bridge.mwaOpen, mwaCall and mwaClose against StandInWallet, which
 * answers the association link the app launches by listening on that link's port. Results come
 * back as JavaScript evaluated in the WebView, window.__mwaCb(cb, ok, data), and reply() parses
 * this into a JSON array. Each request gets its own callback id, "cb" plus the counter calls, so
 * reply() always waits for the latest request. The tests cover a full authorize, sign and close; a
 * missing wallet; broken messages from the wallet; a close while a call waits; and escaping of
 * reply data.
 */
package com.garvivo.cryptopets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInWallet;

/** Wallet sessions through Bridge against the stand-in wallet app. */
@RunWith(RobolectricTestRunner.class)
public class WalletSessionTest {
    private WebView web;
    private Bridge bridge;
    private StandInWallet wallet;
    /**
     * Incremented for each request sent; reply() uses it to know which callback id to wait for.
     */
    private int calls = 0;

    @Before public void launch() {
        // Clears the static wallet choice so this test's launches are not sent to a package an
        // earlier test chose.
        WalletPicker.chosen = null;
        web = StartApp.web(StartApp.launch(null).get());
        bridge = (Bridge) shadowOf(web).getJavascriptInterface("MastrNative");
    }

    @After public void stopWallet() throws Exception {
        // Stops the wallet's server so its listening socket is closed before the next test.
        if (wallet != null) wallet.stop();
    }

    /** Opens a session on the installed stand-in; returns its sid. */
    private String open() throws Exception {
        StandInWallet.install(RuntimeEnvironment.getApplication());
        // The wallet must be installed before mwaOpen, since it launches the association link;
        // answerNextLaunch then picks up that launch and starts answering on its port.
        bridge.mwaOpen("cb" + (++calls), "");
        wallet = StandInWallet.answerNextLaunch(RuntimeEnvironment.getApplication());
        JSONArray r = reply();
        // r holds [cb, ok, data]; the data of a successful open is JSON holding the protocol
        // version and the sid.
        assertTrue(r.toString(), r.getBoolean(1));
        JSONObject opened = new JSONObject(r.getString(2));
        assertEquals("v1", opened.getString("v"));
        return opened.getString("sid");
    }

    private JSONArray call(String sid, String method, String params) throws Exception {
        bridge.mwaCall("cb" + (++calls), sid, method, params);
        return reply();
    }

    /** Waits for window.__mwaCb(cb, ok, data) of the latest call and returns [cb, ok, data]. */
    private JSONArray reply() throws Exception {
        // head includes this call's id, so a script left over from an earlier callback never
        // matches.
        String prefix = "window.__mwaCb(", head = prefix + "\"cb" + calls + "\",";
        for (int i = 0; i < 1000; i++) {
            // Each pass runs the main looper so that a reply posted there is evaluated; 1000
            // passes of 10 ms give up after about ten seconds.
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            if (js != null && js.contains(head)) {
                assertTrue(js.endsWith(")"));
                // The arguments are cut out between "window.__mwaCb(" and the final ")" and
                // wrapped in brackets, so window.__mwaCb("cb2",true,"{...}") parses as
                // ["cb2",true,"{...}"].
                return new JSONArray("[" + js.substring(js.indexOf(head) + prefix.length(), js.length() - 1) + "]");
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply for cb" + calls);
    }

    private static String code(JSONArray reply) throws Exception {
        // A failed reply has ok false and a JSON data string that carries the error code.
        assertFalse(reply.getBoolean(1));
        return new JSONObject(reply.getString(2)).getString("code");
    }

    @Test public void sessionAuthorizesSignsAndCloses() throws Exception {
        String sid = open();
        JSONObject auth = new JSONObject(call(sid, "authorize", "{\"cluster\":\"mainnet-beta\"}").getString(2));
        String address = auth.getJSONObject("result").getJSONArray("accounts").getJSONObject(0).getString("address");
        byte[] key = wallet.account.getPublic().getEncoded();
        // The wallet's address is the Base64 of the last 32 bytes of its X.509 Ed25519 public key,
        // the raw key.
        assertEquals(Base64.getEncoder().encodeToString(Arrays.copyOfRange(key, key.length - 32, key.length)), address);

        byte[] message = "feed the pet".getBytes("UTF-8");
        JSONObject signed = new JSONObject(call(sid, "sign_messages",
                "{\"addresses\":[\"" + address + "\"],\"payloads\":[\""
                + Base64.getEncoder().encodeToString(message) + "\"]}").getString(2));
        Signature check = Signature.getInstance("Ed25519");
        check.initVerify(wallet.account.getPublic());
        check.update(message);
        // The signature must verify against the wallet's Ed25519 key over the exact message bytes.
        assertTrue(check.verify(Base64.getDecoder().decode(
                signed.getJSONObject("result").getJSONArray("signed_payloads").getString(0))));

        bridge.mwaClose(sid);
        // After mwaClose, a call on the same sid fails with ERROR_SESSION_CLOSED.
        assertEquals("ERROR_SESSION_CLOSED", code(call(sid, "authorize", "{}")));
    }

    @Test public void openWithNoWalletInstalledFails() throws Exception {
        bridge.mwaOpen("cb" + (++calls), "");
        assertEquals("ERROR_WALLET_NOT_FOUND", code(reply()));
    }

    @Test public void aWalletMessageOutOfOrderOrWithABrokenTagEndsTheCall() throws Exception {
        String sid = open();
        // "order" makes the wallet skip a sequence number in its next answer; "tag" flips a bit in
        // the GCM tag; either one ends the session.
        wallet.fault = "order";
        assertEquals("ERROR_SESSION_CLOSED", code(call(sid, "authorize", "{}")));
        // The first wallet is stopped before the second open, which starts a new server for the
        // next association.
        wallet.stop();

        sid = open();
        wallet.fault = "tag";
        assertEquals("ERROR_SESSION_CLOSED", code(call(sid, "authorize", "{}")));
    }

    @Test public void closingCancelsACallThatWaitsForTheWallet() throws Exception {
        String sid = open();
        // "silent" makes the wallet take requests but answer none, so the call only ends when the
        // session is closed.
        wallet.fault = "silent";
        bridge.mwaCall("cb" + (++calls), sid, "authorize", "{}");
        // The pause gives the call time to be sent and to start waiting before the close.
        Thread.sleep(500);
        bridge.mwaClose(sid);
        // The waiting call is answered with ERROR_SESSION_CLOSED instead of being left without a
        // reply.
        assertEquals("ERROR_SESSION_CLOSED", code(reply()));
    }

    @Test public void replyDataReachesThePageEscaped() throws Exception {
        String sid = open();
        // The quote and the "</script>" in the method name come back inside the wallet's error
        // message, and the wallet's JSON is indented, so the data holds newlines, quotes and "<".
        String method = "x\"</script>";
        JSONArray r = call(sid, method, "{}");
        String js = shadowOf(web).getLastEvaluatedJavascript();
        String data = r.getString(2);
        assertTrue(data.contains("\n") && data.contains("\"") && data.contains("<"));
        // None of these may appear raw in the evaluated script, yet the message must still decode
        // to the original method name.
        assertFalse(js.contains("\n") || js.contains("<"));
        assertEquals("Method not found: " + method,
                new JSONObject(data).getJSONObject("error").getString("message"));
    }
}
