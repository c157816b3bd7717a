package com.garvivo.cryptopets;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInWallet;

/**
 * The app's start on its host here, Robolectric (the README's start command; -Dlink= gives a
 * cryptopets:// link): the stand-in wallet is installed, then MainActivity is created, started,
 * resumed and shown from the launcher intent, as the launcher does. Prints the URL that the
 * WebView loaded and the first line of the page that LinkClient serves for it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandInWallet.install(app);
        WebView web = web(launch(System.getProperty("link")).get());
        String url = shadowOf(web).getLastLoadedUrl();
        System.out.println("Loaded: " + url);
        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
        System.out.println("Page: " + new BufferedReader(new InputStreamReader(page.getData(), "UTF-8")).readLine());
    }

    /** The launcher intent, with the link as its data when one is given. */
    static ActivityController<MainActivity> launch(String link) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (link != null && link.length() > 0) launcher.setData(Uri.parse(link));
        return Robolectric.buildActivity(MainActivity.class, launcher).create().start().resume().visible();
    }

    static WebView web(MainActivity act) {
        return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** A main-frame GET of the url, as the WebView hands it to shouldInterceptRequest. */
    static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
