/*
 * Stores the referrer extra of the install-referrer broadcast under "referrer" in the app's
 * private shared preferences, where it overwrites any earlier value.
 */
package com.ralvedor.fantasyvengeance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Keeps the install referrer that the Play Store broadcasts when the app is installed. */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("referrer", intent.getStringExtra("referrer")).commit();
    }
}
