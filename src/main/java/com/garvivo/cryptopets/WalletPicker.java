package com.garvivo.cryptopets;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.Set;

/**
 * Finds the installed wallet apps and launches wallet links on them. The page picks one with
 * MastrNative.useWallet; later wallet launches are aimed at it.
 */
public final class WalletPicker {
    /** Package the page picked (Bridge.useWallet); null or empty means none. */
    static String chosen = null;

    private WalletPicker() {}

    /** solana-wallet: (association) and solana: (payment request) links belong to a wallet app. */
    public static boolean isWalletLink(String url) {
        return url.startsWith("solana-wallet:") || url.startsWith("solana:");
    }

    /** Launch a wallet link on the chosen wallet, or on any wallet that handles it. */
    public static boolean open(Activity act, String url) {
        return launchOn(act, url, null);
    }

    /**
     * ACTION_VIEW of the uri, aimed at pkg when given, else at the chosen wallet when set.
     * False, with nothing started, when no installed activity handles it.
     */
    public static boolean launchOn(Activity act, String uri, String pkg) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        String target = (pkg != null && pkg.length() > 0) ? pkg : chosen;
        if (target != null && target.length() > 0) i.setPackage(target);
        try {
            if (i.resolveActivity(act.getPackageManager()) == null) return false;
            act.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * JSON array of the installed apps that handle solana-wallet: links, one {"pkg","name"} per
     * app. Wallet apps serve every cluster, so the cluster does not narrow the list.
     */
    public static String list(Activity act, String cluster) {
        PackageManager pm = act.getPackageManager();
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:"));
        Set<String> seen = new HashSet<>();
        StringBuilder o = new StringBuilder("[");
        for (ResolveInfo r : pm.queryIntentActivities(probe, 0)) {
            String pkg = r.activityInfo.packageName;
            if (!seen.add(pkg)) continue;
            if (o.length() > 1) o.append(',');
            o.append("{\"pkg\":").append(MwaSession.quote(pkg))
             .append(",\"name\":").append(MwaSession.quote(String.valueOf(r.loadLabel(pm)))).append('}');
        }
        return o.append(']').toString();
    }
}
