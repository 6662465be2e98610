package net.youmi.android.appoffers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Youmi offer-wall service: init only records the app id, and showOffers shows a
 * plain dialog in place of the offer wall. No offers are fetched and no points are earned.
 */
public final class YoumiOffersManager {
    static String appId;

    private YoumiOffersManager() {
    }

    public static void init(Context context, String appId, String appSecret) {
        YoumiOffersManager.appId = appId;
        Log.i("YoumiOffersManager", "init " + appId);
    }

    public static void showOffers(Activity activity, int type) {
        new AlertDialog.Builder(activity).setTitle("Offer wall")
                .setMessage("Offer wall stand-in: no offers here.")
                .setPositiveButton("OK", null).show();
    }
}
