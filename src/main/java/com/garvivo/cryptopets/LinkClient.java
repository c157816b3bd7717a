package com.garvivo.cryptopets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

/**
 * Serves the bundled game from WebView asset interception (origin
 * https://appassets.androidplatform.net/www/...). Off-origin links open in the
 * external browser; wallet links are handed to WalletPicker.
 */
public class LinkClient extends WebViewClient {
    private final Activity act;
    /**
     * This is the WebView's virtual https origin for bundled assets. No real network host is
     * contacted.
     */
    private static final String HOST = "appassets.androidplatform.net";

    public LinkClient(Activity act) { this.act = act; }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Every URL that does not stay here returns true below, so the WebView never loads it.
        if (url.startsWith("https://" + HOST + "/")) return false; // keep app assets in-WebView

        if (WalletPicker.isWalletLink(url)) {
            final boolean ok = WalletPicker.open(act, url);
            // The page gets a `blur` event only for solana-wallet: links.
            final boolean mwa = url.startsWith("solana-wallet:");
            // Shortly after launching, tell the page: a `blur` when an MWA wallet was
            // opened, or onWalletMissing() when no wallet could be opened.
            view.postDelayed(new Runnable() { public void run() {
                // These run after 350 ms, once the wallet launch has had time to start.
                if (ok && mwa) view.evaluateJavascript("try{window.dispatchEvent(new Event('blur'))}catch(e){}", null);
                if (!ok)       view.evaluateJavascript("try{window.onWalletMissing&&window.onWalletMissing()}catch(e){}", null);
            }}, 350);
        } else {
            try {
                act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {}
        }
        return true;
    }

    /** Map appassets URLs to bundled asset bytes with a sane MIME type. */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        // Requests to other hosts go to the network as usual.
        if (uri == null || !HOST.equals(uri.getHost())) return null;
        String path = uri.getPath();
        if (path == null) return null;
        // For example, "/www/index.html" becomes the asset path "www/index.html".
        path = path.substring(1); // strip leading "/"

        // Any other extension, including no extension, is served as text/html.
        String mime = "text/html";
        if      (path.endsWith(".js"))   mime = "application/javascript";
        else if (path.endsWith(".css"))  mime = "text/css";
        else if (path.endsWith(".png"))  mime = "image/png";
        else if (path.endsWith(".jpg") || path.endsWith(".jpeg")) mime = "image/jpeg";
        else if (path.endsWith(".json")) mime = "application/json";

        try {
            InputStream is = act.getAssets().open(path);
            return new WebResourceResponse(mime, "UTF-8", is);
        } catch (Exception e) {
            return null; // let the WebView handle the request itself
        }
    }
}
