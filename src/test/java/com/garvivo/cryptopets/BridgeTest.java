/*
 * Calls Bridge the way the page would and checks the effects through Robolectric shadows: intents
 * started by the activity, rows in MediaStoreStandIn, alarms and notifications, permission
 * requests, and the saved state. A fresh activity and bridge are built before each test. Bad input
 * is checked next to good input: a string that is not Base64, a "when" that is not a number, a
 * non-web link. In each of these the bridge writes nothing, schedules nothing, starts nothing, or
 * shares plain text instead.
 */
package com.garvivo.cryptopets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.MediaStoreStandIn;

/** Sharing, the Gallery, reminders, the permission prompt, web links, the save file. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /** A 1x1 PNG. */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    /**
     * Rebuilt before each test by launch, so no state carries over from one test to the next.
     */
    private MainActivity act;
    private Bridge bridge;

    @Before public void launch() {
        act = StartApp.launch(null).get();
        bridge = (Bridge) shadowOf(StartApp.web(act)).getJavascriptInterface("MastrNative");
    }

    /** The intent inside the share sheet that the app started last. */
    private Intent shared() {
        // getNextStartedActivity removes the intent it returns, so each call to shared() reads the
        // next share sheet in order.
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share sheet is an ACTION_CHOOSER whose EXTRA_INTENT holds the real ACTION_SEND
        // intent.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test public void shareTextOpensTheShareSheet() {
        bridge.shareText("My pet hatched!");
        Intent send = shared();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("My pet hatched!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void saveImageWritesAPngUnderPicturesCryptoPets() throws Exception {
        // Without this provider Robolectric has nothing behind the media authority, so the insert
        // would find no provider.
        MediaStoreStandIn.install();
        ContentResolver cr = act.getContentResolver();
        // Input that is not Base64 must leave MediaStore empty: no row is inserted.
        bridge.saveImage("not base64!");
        assertEquals(0, cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());

        bridge.saveImage(PNG);
        Cursor row = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getCount());
        // Column indexes follow the provider's order: 0 _id, 1 display name, 2 MIME type, 3
        // relative path.
        assertEquals("Pictures/CryptoPets", row.getString(3));
        assertEquals("image/png", row.getString(2));
        assertTrue(row.getString(1).endsWith(".png"));
        try (InputStream in = cr.openInputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)))) {
            // The bytes written through the row's content URI must equal the decoded Base64 input
            // exactly.
            assertArrayEquals(Base64.getDecoder().decode(PNG), in.readAllBytes());
        }
    }

    @Test public void shareImageSharesTheSavedImageOrElseTheText() {
        MediaStoreStandIn.install();
        bridge.shareImage(PNG, "Look at my pet");
        Intent send = shared();
        assertEquals("image/png", send.getType());
        // The image is saved first and then shared by its MediaStore URI; id 1 because it is the
        // first row inserted into a new provider.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Look at my pet", send.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant lets the receiving app open the content URI.
        assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // If the image cannot be decoded, the share still goes out, as text/plain with the same
        // text.
        bridge.shareImage("not base64!", "Look at my pet");
        send = shared();
        assertEquals("text/plain", send.getType());
        assertEquals("Look at my pet", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void aReminderFiresANotificationThatOpensTheApp() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        long at = System.currentTimeMillis() + 3_600_000;
        // A "when" that is not a number schedules nothing; the only alarm is the one set with
        // epoch milliseconds as a string.
        bridge.schedule(22, "in an hour", "Feed me", "Your pet is hungry");
        bridge.schedule(21, String.valueOf(at), "Feed me", "Your pet is hungry");
        List<ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(at, set.get(0).triggerAtTime);

        alarms.fireAlarm(set.get(0));
        // Idling the main looper delivers the fired alarm, which then posts the notification.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the id passed to schedule, 21.
        Notification n = shadowOf(nm).getNotification(21);
        assertEquals("pets", n.getChannelId());
        assertEquals("Feed me", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your pet is hungry", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_pet, n.getSmallIcon().getResId());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test public void cancelAllClearsRemindersTwentyOneToTwentySeven() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) act.getSystemService(Context.ALARM_SERVICE));
        long at = System.currentTimeMillis() + 3_600_000;
        // Ids 21 and 27 are the two ends of the range that cancelAll clears; 28 lies just outside
        // it.
        for (int id : new int[] {21, 27, 28}) bridge.schedule(id, String.valueOf(at), "Feed me", "Now");
        // One alarm is fired so that a posted notification exists for cancelAll to clear.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) act.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        bridge.cancelAll();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm that remains has request code 28, so the schedule id is used as the
        // PendingIntent request code.
        assertEquals(28, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void requestNotifAsksForPostNotifications() {
        bridge.requestNotif();
        PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        // The request is made with code 42.
        assertEquals(42, asked.requestCode);
        assertArrayEquals(new String[] {"android.permission.POST_NOTIFICATIONS"}, asked.requestedPermissions);
    }

    @Test public void openUrlOpensOnlyWebLinks() {
        // A javascript: link starts nothing; only web links go out.
        bridge.openUrl("javascript:alert(1)");
        assertNull(shadowOf(act).getNextStartedActivity());
        bridge.openUrl("https://example.com/pets");
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The browser intent carries CATEGORY_BROWSABLE.
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://example.com/pets"), view.getData());
    }

    @Test public void saveFileKeepsTheJson() {
        // Before any save, loadState gives "" and not null.
        assertEquals("", bridge.loadState());
        bridge.saveState("{\"pets\":[{\"name\":\"Mochi\",\"level\":3}]}");
        // The JSON is given back exactly as it was saved.
        assertEquals("{\"pets\":[{\"name\":\"Mochi\",\"level\":3}]}", bridge.loadState());
    }
}
