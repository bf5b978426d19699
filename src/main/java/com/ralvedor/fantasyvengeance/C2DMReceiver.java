/*
 * Handles the two C2DM broadcasts. A registration answer stores or removes the registration id in
 * the app's private shared preferences, and a new id is also passed to
 * FantasyVengeanceActivity.sendRegistrationId. A pushed message becomes a status-bar notification
 * that opens FantasyVengeanceActivity. The notification id comes from the push's "type" extra, so
 * each type keeps at most one visible notice and a later push of that type replaces the earlier
 * one.
 */
package com.ralvedor.fantasyvengeance;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Takes C2DM's registration answers and pushed messages. */
public class C2DMReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action string picks the branch; any other action is ignored.
        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            SharedPreferences.Editor editor = context.getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE).edit();
            String registrationId = intent.getStringExtra("registration_id");
            // An answer carries either registration_id or unregistered; the id is checked first,
            // and an answer with neither changes nothing.
            if (registrationId != null) {
                editor.putString("registrationId", registrationId).commit();
                FantasyVengeanceActivity.sendRegistrationId(registrationId);
            } else if (intent.getStringExtra("unregistered") != null) {
                editor.remove("registrationId").commit();
            }
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            String type = intent.getStringExtra("type");
            // Example: type "2" picks UNDER_ATTACK, while "9" or a missing type stays UNKNOWN, so
            // all unrecognised pushes share one notification slot.
            int id = FantasyVengeanceActivity.UNKNOWN;
            if ("1".equals(type)) {
                id = FantasyVengeanceActivity.NEW_MESSAGE;
            } else if ("2".equals(type)) {
                id = FantasyVengeanceActivity.UNDER_ATTACK;
            } else if ("3".equals(type)) {
                id = FantasyVengeanceActivity.ATTACK_END;
            }
            String message = intent.getStringExtra("message");
            Intent notificationIntent = new Intent(context, FantasyVengeanceActivity.class);
            // NEW_TASK lets an activity start from a receiver's context; SINGLE_TOP reuses the
            // instance already on top.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Notification note = new Notification(R.drawable.mail, message, System.currentTimeMillis());
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notice share one PendingIntent.
            note.setLatestEventInfo(context, "Fantasy Vengeance", message,
                    PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, note);
        }
    }
}
