package com.garvivo.cryptopets;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * window.MastrNative bridge. All wallet (MWA) calls are async on the JS side via
 * a named callback, so they never block the UI thread.
 *
 *   mwaOpen(cb, pkg)        -> open a session, reply {sid, v}
 *   mwaCall(cb, sid, m, p)  -> call a method on the session, reply with its result
 *   mwaClose(sid)
 *
 *   saveImage(base64)        -> write a PNG to the device Gallery (Pictures/CryptoPets)
 *   shareImage(base64,text)  -> write a PNG to the Gallery and open the share sheet
 *   shareText(text)          -> open the share sheet for plain text
 *
 *   requestNotif()
 *   schedule(id, atMs, title, text)
 *   cancelAll()
 *
 * reply callback protocol:  reply(cb, ok, jsonData) -> JS window.__mwaCb(cb, ok, json)
 * shareImage stores the image in the Gallery first, then attaches that URI to
 * the share.
 */
public class Bridge {
    private final Activity act;
    private final WebView web;
    /**
     * Static, so a session outlives any one Bridge. Worker threads and the JS interface thread
     * reach it at once, which is why it is a concurrent map.
     */
    private static final Map<String, MwaSession> SESS = new ConcurrentHashMap<>();
    /**
     * Only ever changed inside the Bridge.class lock below, because several mwa-open threads can
     * run at the same time.
     */
    private static int sessN = 0;
    /**
     * FLAG_UPDATE_CURRENT lets a new schedule() with the same id replace the stored extras.
     * Android 12+ requires the mutability flag, here FLAG_IMMUTABLE.
     */
    private static final int PI_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    public Bridge(Activity act, WebView web) {
        this.act = act;
        this.web = web;
    }

    // ---- MWA: session connect / call ----------------------------------------

    @android.webkit.JavascriptInterface
    public void mwaOpen(final String cb, final String pkg) {
        // Work runs on its own thread so the JS call returns at once. The result comes back only
        // through reply().
        new Thread(new Runnable() {
            public void run() {
                // Close any leftover session
                for (MwaSession s : SESS.values()) s.close();
                // Only one session is kept. Older sids become unknown, and mwaCall on them answers
                // ERROR_SESSION_CLOSED.
                SESS.clear();
                try {
                    // Opening gets a 30000 timeout, while a call gets ten times that (300000).
                    MwaSession s = MwaSession.open(new MwaSession.Launcher() {
                        public boolean open(String uri) {
                            return WalletPicker.launchOn(act, uri, pkg);
                        }
                    }, 30000);
                    String sid;
                    // Sids run "s1", "s2", and so on, and are never reused while the process
                    // lives.
                    synchronized (Bridge.class) {
                        sid = "s" + (++sessN);
                        // Another mwaOpen may have stored its session meanwhile; only one stays.
                        for (MwaSession o : SESS.values()) o.close();
                        SESS.clear();
                        SESS.put(sid, s);
                    }
                    reply(cb, true, "{\"sid\":\"" + sid + "\",\"v\":\"" + s.protocol + "\"}");
                } catch (MwaSession.MwaException e) {
                    reply(cb, false, err(e.code, e.getMessage()));
                } catch (Throwable t) {
                    // Any non-MWA failure is reported to JS under the code ERROR_SESSION_CLOSED.
                    reply(cb, false, err("ERROR_SESSION_CLOSED", String.valueOf(t)));
                }
            }
        }, "mwa-open").start();
    }

    /**
     * An unknown or closed sid gets an error reply, not an exception.
     */
    @android.webkit.JavascriptInterface
    public void mwaCall(final String cb, final String sid, final String method, final String params) {
        new Thread(new Runnable() {
            public void run() {
                final MwaSession s = SESS.get(sid);
                if (s == null) { reply(cb, false, err("ERROR_SESSION_CLOSED", "No session")); return; }
                try {
                    String data = s.call(method, params, 300000);
                    reply(cb, true, data);
                } catch (MwaSession.MwaException e) {
                    reply(cb, false, err(e.code, e.getMessage()));
                } catch (Throwable t) {
                    reply(cb, false, err("ERROR_SESSION_CLOSED", String.valueOf(t)));
                }
            }
        }, "mwa-call").start();
    }

    @android.webkit.JavascriptInterface
    public void mwaClose(String sid) {
        // The sid is removed first, so a later mwaCall on it fails at once. The close runs off the
        // caller's thread.
        final MwaSession s = SESS.remove(sid);
        if (s != null) new Thread(new Runnable(){public void run(){s.close();}}, "mwa-close").start();
    }

    /**
     * evaluateJavascript must run on the UI thread. Both cb and data go through MwaSession.quote,
     * so JS receives data as a string argument. The `__mwaCb&&` guard skips the call when the page
     * has no handler.
     */
    private void reply(final String cb, final boolean ok, final String data) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                try { web.evaluateJavascript("window.__mwaCb&&window.__mwaCb("
                        + MwaSession.quote(cb) + "," + ok + "," + MwaSession.quote(data) + ")", null); }
                catch (Exception ignored) {}
            }
        });
    }

    /**
     * Both the code and the message pass through MwaSession.quote before they go into the JSON
     * object.
     */
    private static String err(String code, String msg) {
        return "{\"code\":" + MwaSession.quote(code) + ",\"message\":" + MwaSession.quote(msg) + "}";
    }

    // ---- Sharing: plain text (share sheet) and images (save to Gallery) -------
    // Images arrive as base64 PNG; they are (1) persisted to the Gallery and
    // (2) offered through the share sheet.

    /** Open the system share sheet for plain text. */
    @android.webkit.JavascriptInterface
    public void shareText(String text) {
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);
            Intent chooser = Intent.createChooser(send, "Share");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(chooser);
        } catch (Exception ignored) {}
    }

    /**
     * Persist base64 PNG bytes to the device Gallery under Pictures/CryptoPets
     * (scoped-storage MediaStore, API 29+). Returns the saved content URI, or null.
     */
    private Uri storeImage(String b64) {
        // RELATIVE_PATH exists only from API 29. Below that nothing is saved, and shareImage falls
        // back to sharing just the text.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            // Bad base64 throws, which is caught below and gives null.
            byte[] data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
            ContentValues cv = new ContentValues();
            // The timestamp in the name keeps repeated saves from reusing one display name.
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "cryptopets_" + System.currentTimeMillis() + ".png");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/CryptoPets");
            android.content.ContentResolver cr = act.getContentResolver();
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (uri == null) return null;
            OutputStream os = cr.openOutputStream(uri);
            if (os == null) return null;
            try {
                os.write(data);
                os.close();
            } catch (java.io.IOException e) {
                // Neither the stream nor a partial Gallery entry is left behind.
                try { os.close(); } catch (java.io.IOException ignore) {}
                cr.delete(uri, null, null);
                return null;
            }
            return uri;
        } catch (Exception e) {
            return null;
        }
    }

    /** Save a PNG (base64) to the device Gallery, no share sheet. */
    @android.webkit.JavascriptInterface
    public void saveImage(String b64) {
        // The result is dropped, so JS gets no success or failure signal.
        storeImage(b64);
    }

    /** Save the PNG to the Gallery AND open the share sheet with that saved image +
     *  text, so the user has a copy in their gallery and can send it anywhere. */
    @android.webkit.JavascriptInterface
    public void shareImage(String b64, String text) {
        try {
            Uri uri = storeImage(b64);
            if (uri == null) {            // not saved -> at least share the text
                shareText(text);
                return;
            }
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.putExtra(Intent.EXTRA_TEXT, text);
            // The receiving app needs read access to the content URI.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "Share");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser also gets the grant so it can read the image.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            act.startActivity(chooser);
        } catch (Exception ignored) {}
    }

    // ---- Notifications --------------------------------------------------------

    @android.webkit.JavascriptInterface
    public void schedule(int id, String atMillis, String title, String text) {
        try {
            // The time arrives as a string of epoch milliseconds. A non-numeric value throws, and
            // nothing is scheduled.
            long at = Long.parseLong(atMillis);
            Intent i = new Intent(act, NotifReceiver.class);
            i.putExtra("title", title);
            i.putExtra("text", text);
            i.putExtra("nid", id);
            // Extras do not count toward PendingIntent equality, so the request code id alone
            // tells alarms apart. Reusing an id replaces the earlier alarm.
            PendingIntent pi = PendingIntent.getBroadcast(act, id, i, PI_FLAGS);
            AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
            // This fires even in Doze, but the exact firing time is not guaranteed.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Exception ignored) {}
    }

    /**
     * Only request codes 21 to 27 are cancelled. Alarms scheduled under any other id stay set.
     */
    @android.webkit.JavascriptInterface
    public void cancelAll() {
        try {
            AlarmManager am = (AlarmManager) act.getSystemService(Context.ALARM_SERVICE);
            for (int i = 21; i < 28; i++) {
                Intent in = new Intent(act, NotifReceiver.class);
                PendingIntent pi = PendingIntent.getBroadcast(act, i, in, PI_FLAGS);
                am.cancel(pi);
            }
            NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        } catch (Exception ignored) {}
    }

    @android.webkit.JavascriptInterface
    public void requestNotif() {
        // Android 13 (API 33) added the notification runtime permission. Older versions ask for
        // nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            act.runOnUiThread(new PermRunnable(act));
        }
    }

    // ---- Wallet picker ----------------------------------------------------------

    @android.webkit.JavascriptInterface
    public String listWallets(String cluster) {
        // Always returns JSON array text. Any failure gives "[]".
        try {
            return WalletPicker.list(act, cluster);
        } catch (Throwable t) {
            return "[]";
        }
    }

    @android.webkit.JavascriptInterface
    public void useWallet(String chosen) {
        // Stored in a static field, so it applies process-wide. It is not validated here.
        WalletPicker.chosen = chosen;
    }

    // ---- Links ------------------------------------------------------------------

    /** Open an http(s) URL in the external browser. */
    @android.webkit.JavascriptInterface
    public void openUrl(final String url) {
        // Only http(s) links are opened. Any other scheme, or null, is silently ignored.
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        act.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    act.startActivity(i);
                } catch (Exception ignored) {}
            }
        });
    }

    /** Return and clear any cryptopets:// link that opened/launched the app. */
    @android.webkit.JavascriptInterface
    public String takeLink() {
        // Each link is handed out once. "" means no link is pending.
        String l = MainActivity.pendingLink;
        MainActivity.pendingLink = null;
        return l == null ? "" : l;
    }

    // ---- App-owned save file ------------------------------------------------------

    @android.webkit.JavascriptInterface
    public void saveState(String json) {
        try {
            java.io.File dir = act.getFilesDir();
            java.io.File file = new java.io.File(dir, "cryptopets_state.json");
            // write atomically: temp file then rename
            java.io.File tmp = new java.io.File(dir, "cryptopets_state.tmp");
            java.io.FileOutputStream os = new java.io.FileOutputStream(tmp);
            try {
                os.write(json.getBytes("UTF-8"));
            } finally {
                os.close();
            }
            // The rename result is not checked, and a failed write leaves the previous state file.
            tmp.renameTo(file);
        } catch (Exception ignored) {}
    }

    @android.webkit.JavascriptInterface
    public String loadState() {
        try {
            java.io.File file = new java.io.File(act.getFilesDir(), "cryptopets_state.json");
            // "" means nothing has been saved yet.
            if (!file.exists()) return "";
            java.io.FileInputStream is = new java.io.FileInputStream(file);
            byte[] buf = new byte[(int) file.length()];
            int n = is.read(buf);
            is.close();
            // read() returns -1 at end of stream. Clamping to 0 turns that into "".
            return new String(buf, 0, Math.max(0, n), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
