package com.garvivo.cryptopets;

import android.app.Activity;

// Requests the POST_NOTIFICATIONS runtime permission (request code 42); failures are ignored.
public class PermRunnable implements Runnable {
    private final Activity act;
    public PermRunnable(Activity a) { act = a; }
    @Override public void run() {
        // The user's answer arrives in the activity's onRequestPermissionsResult, not here.
        try { act.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 42); }
        catch (Exception ignore) {}
    }
}
