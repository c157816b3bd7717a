package com.garvivo.cryptopets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * WebView shell hosting the bundled game. The window.MastrNative bridge is Bridge.
 */
public class MainActivity extends Activity {
    private long lastBack = 0;
    private WebView web;

    @SuppressWarnings("deprecation")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark status/navigation bars matching the page background.
        getWindow().setStatusBarColor(0xFF05080F);
        getWindow().setNavigationBarColor(0xFF05080F);

        web = new WebView(this);
        // Matching the bars keeps the screen this color before the first paint.
        web.setBackgroundColor(0xFF05080F);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);

        web.setWebChromeClient(new WebChromeClient());
        web.setWebViewClient(new LinkClient(this));
        // The name must match window.MastrNative on the page.
        web.addJavascriptInterface(new Bridge(this, web), "MastrNative");

        setContentView(web);
        // Bundled game is served from WebView asset interception (LinkClient.shouldInterceptRequest).
        web.loadUrl("https://appassets.androidplatform.net/www/index.html");
        // The link waits in pendingLink until the page calls takeLink(), so it does not matter
        // that the page is still loading.
        handleLink(getIntent());
    }

    /** App opened via a link while already running. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After this, getIntent() returns the newest intent, not the launch one.
        setIntent(intent);
        handleLink(intent);
    }

    /** Capture the cryptopets:// deep link so JS can consume it (takeLink). */
    private void handleLink(Intent intent) {
        try {
            if (intent == null) return;
            android.net.Uri d = intent.getData();
            // An unread link is overwritten by a newer one.
            if (d != null && "cryptopets".equals(d.getScheme())) pendingLink = d.toString();
        } catch (Exception ignored) {}
    }
    /** Holds an undelivered cryptopets:// link until MastrNative.takeLink() reads it. */
    static String pendingLink = null;

    // Back is offered to the page first; otherwise a second press within 2.2 s exits.
    @Override public void onBackPressed() {
        if (web == null) { super.onBackPressed(); return; }
        web.evaluateJavascript(
            "(function(){try{return window.appBack?window.appBack():'exit';}catch(e){return 'exit';}})()",
            new ValueCallback<String>() {
                @Override public void onReceiveValue(String v) {
                    // The value arrives JSON-encoded (e.g. "\"ok\""). Any result containing "ok"
                    // counts as handled, while 'exit', null or an error falls through.
                    boolean handled = v != null && v.contains("ok");
                    if (!handled) {
                        long now = System.currentTimeMillis();
                        // A second unhandled back within 2200 ms closes the activity. Otherwise it
                        // only shows the toast.
                        if (now - lastBack < 2200) finish();
                        else {
                            lastBack = now;
                            Toast.makeText(MainActivity.this, "Press back again to leave CryptoPets",
                                Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
    }
}
