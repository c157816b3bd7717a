/*
 * Starts MainActivity under Robolectric through StartApp.launch and checks what the page and user
 * see: what the WebView loads and how its client serves files and routes links, deep links handed
 * out by the bridge, the two-step back exit, and the wallet list and choice. Each test takes the
 * WebView as the first child of the content view and reaches Bridge as the "MastrNative"
 * JavaScript interface. WalletPicker.chosen and MainActivity.pendingLink are static, so they are
 * reset before each test. Only the last test installs StandInWallet; the others run with no app
 * that handles solana-wallet: links.
 */
package com.garvivo.cryptopets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInWallet;

/** Launch, bundled files, links, deep links, back, picking a wallet. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The address MainActivity loads, and the request used to check that bundled files are served
     * from the www asset folder on this host.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/www/index.html";

    @Before public void reset() {
        // The app keeps these process-wide; each test starts as a fresh process would.
        WalletPicker.chosen = null;
        MainActivity.pendingLink = null;
    }

    /**
     * The "MastrNative" name checked here is the one every other test uses to reach Bridge.
     */
    @Test public void launchLoadsThePageWithTheBridge() {
        MainActivity act = StartApp.launch(null).get();
        WebView web = StartApp.web(act);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("MastrNative") instanceof Bridge);
        assertTrue(shadowOf(web).getWebViewClient() instanceof LinkClient);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // The window colour is compared as one exact ARGB value.
        assertEquals(0xFF05080F, act.getWindow().getStatusBarColor());
    }

    @Test public void bundledFilesAreServedFromAssets() throws Exception {
        WebView web = StartApp.web(StartApp.launch(null).get());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The client answers requests under /www/ on the asset host with the bundled file, with
        // the page's MIME type.
        WebResourceResponse page = client.shouldInterceptRequest(web, StartApp.request(PAGE));
        assertEquals("text/html", page.getMimeType());
        assertEquals("<!DOCTYPE html>",
                new BufferedReader(new InputStreamReader(page.getData(), "UTF-8")).readLine());
        // A null answer leaves the request to the WebView: here that happens for a file absent
        // from assets and for the same path on another host.
        assertNull(client.shouldInterceptRequest(web,
                StartApp.request("https://appassets.androidplatform.net/www/missing.js")));
        assertNull(client.shouldInterceptRequest(web, StartApp.request("https://example.com/www/index.html")));
    }

    @Test public void linksStayOpenAWalletOrGoToTheBrowser() {
        MainActivity act = StartApp.launch(null).get();
        WebView web = StartApp.web(act);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // False keeps the asset host's own pages inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://appassets.androidplatform.net/www/x.html"));

        // No wallet installed: nothing starts and the page hears onWalletMissing after 350 ms.
        assertTrue(client.shouldOverrideUrlLoading(web, "solana-wallet:/v1/associate/local?association=A&port=50000"));
        assertNull(shadowOf(act).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(349));
        assertFalse(String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("onWalletMissing"));
        // The 349 ms and 1 ms steps pin the delay to exactly 350 ms: the callback must not run one
        // millisecond early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("onWalletMissing"));

        // Any other web link returns true and goes out as an ACTION_VIEW intent for the browser.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://example.com/pets"));
        Intent browser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/pets"), browser.getData());
    }

    @Test public void aDeepLinkIsTakenOnce() {
        ActivityController<MainActivity> app = StartApp.launch("cryptopets://pet/7");
        Bridge bridge = (Bridge) shadowOf(StartApp.web(app.get())).getJavascriptInterface("MastrNative");
        assertEquals("cryptopets://pet/7", bridge.takeLink());
        // takeLink empties the pending link, so a second read gives "" rather than the same link
        // again.
        assertEquals("", bridge.takeLink());

        // A link that arrives at the running activity through onNewIntent is handed out the same
        // way as the one it started with.
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cryptopets://egg/3")));
        assertEquals("cryptopets://egg/3", bridge.takeLink());
        assertEquals("", bridge.takeLink());
    }

    @Test public void backAsksThePageThenNeedsASecondPress() {
        MainActivity act = StartApp.launch(null).get();
        WebView web = StartApp.web(act);
        act.onBackPressed();
        // The WebView hands back the script's result as JSON, so the page's answer arrives as a
        // quoted string; "ok" means the page dealt with back itself and nothing is shown.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        assertNull(ShadowToast.getLatestToast());

        // The first "exit" only shows the toast; the app finishes only on the second.
        act.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertEquals("Press back again to leave CryptoPets", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());

        act.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
        assertTrue(act.isFinishing());
    }

    @Test public void listedWalletIsUsedForLaterLaunches() throws Exception {
        // The wallet is installed before launch so the package manager already lists it when the
        // page asks.
        StandInWallet.install(RuntimeEnvironment.getApplication());
        MainActivity act = StartApp.launch(null).get();
        WebView web = StartApp.web(act);
        Bridge bridge = (Bridge) shadowOf(web).getJavascriptInterface("MastrNative");
        // The cluster argument is passed in but does not change the result: one entry with the
        // package and its label.
        JSONArray wallets = new JSONArray(bridge.listWallets("mainnet-beta"));
        assertEquals(1, wallets.length());
        assertEquals(StandInWallet.PKG, wallets.getJSONObject(0).getString("pkg"));
        assertEquals("Stand-in Wallet", wallets.getJSONObject(0).getString("name"));

        // useWallet stores the package, so the wallet link below is launched with that package set
        // on the intent.
        bridge.useWallet(StandInWallet.PKG);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "solana-wallet:/v1/associate/local?port=1"));
        assertEquals(StandInWallet.PKG, shadowOf(act).getNextStartedActivity().getPackage());
    }
}
