package com.garvivo.cryptopets;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Posts a notification from the intent's "title", "text" and "nid" extras,
 * creating the "pets" channel on API 26+. Tapping it relaunches the app.
 */
public class NotifReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent it) {
        // Any failure means no notification is posted.
        try {
            String title = it.getStringExtra("title");
            String text = it.getStringExtra("text");
            // Without "nid" every notification uses id 1 and replaces the previous one.
            int nid = it.getIntExtra("nid", 1);
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel("pets", "Pet messages",
                        NotificationManager.IMPORTANCE_HIGH);
                // Creating an existing channel again changes nothing, so doing it on every
                // broadcast is harmless.
                nm.createNotificationChannel(ch);
                b = new Notification.Builder(ctx, "pets");
            } else {
                b = new Notification.Builder(ctx);
            }
            int iconId = ctx.getResources().getIdentifier("ic_stat_pet", "drawable", ctx.getPackageName());
            // getIdentifier returns 0 when ic_stat_pet is absent; the app icon is used instead.
            if (iconId == 0) iconId = ctx.getApplicationInfo().icon;
            b.setSmallIcon(iconId)
             .setColor(0xFF39FF14)
             .setContentTitle(title)
             .setContentText(text)
             .setAutoCancel(true)
             .setStyle(new Notification.BigTextStyle().bigText(text));
            // Tap opening the app itself is the only action.
            Intent tap = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (tap != null) {
                // FLAG_IMMUTABLE is required on newer Android; request code 0 means one shared
                // PendingIntent, updated in place.
                b.setContentIntent(PendingIntent.getActivity(ctx, 0, tap,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            nm.notify(nid, b.build());
        } catch (Exception ignore) {}
    }
}
