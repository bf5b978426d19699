/*
 * Tests C2DM and install-referrer handling end to end. Broadcasts are sent through the activity,
 * not to a receiver object, so they reach C2DMReceiver and InstallReferrerReceiver only through
 * their registration. Registration is requested, stored, sent to the local GameServer, resent from
 * storage and undone. Pushes become notices under the id their type picks, and posts still go out
 * when no session cookie is set.
 */
package com.ralvedor.fantasyvengeance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushTest extends AppTestBase {

    /**
     * extras come as name and value pairs, so an odd count throws on the missing value.
     */
    private void c2dm(String action, String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory("com.ralvedor.fantasyvengeance");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        activity.sendBroadcast(intent);
        // Idling delivers the broadcast before the test reads its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String storedId() {
        // A missing id reads as an empty string.
        return activity.getSharedPreferences("FantasyVengeanceSharedPreferences", Context.MODE_PRIVATE).getString("registrationId", "");
    }

    @Test
    public void registrationIsAskedStoredSentResentAndUndone() throws Exception {
        startServer();
        bridge("gcmRegister");
        Intent register = shadowOf(activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));
        c2dm("REGISTRATION", "registration_id", "rid-7");
        assertEquals("rid-7", storedId());
        assertTrue(server.registered.containsKey("rid-7"));
        // With the record cleared, the second gcmRegister must resend the stored id itself and
        // start no new REGISTER request.
        server.registered.clear();
        bridge("gcmRegister");
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(server.registered.containsKey("rid-7"));
        bridge("gcmUnregister");
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(activity).getNextStartedService().getAction());
        // The unregistered extra makes C2DMReceiver remove the stored id.
        c2dm("REGISTRATION", "unregistered", "com.ralvedor.fantasyvengeance");
        assertEquals("", storedId());
    }

    @Test
    public void pushedMessagesBecomeNoticesUnderTheirTypesId() {
        ShadowNotificationManager notices = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        c2dm("RECEIVE", "type", "2", "message", "Your village is under attack!");
        Notification attack = notices.getNotification(FantasyVengeanceActivity.UNDER_ATTACK);
        assertEquals("Your village is under attack!", attack.tickerText.toString());
        assertEquals(FantasyVengeanceActivity.class.getName(),
                shadowOf(attack.contentIntent).getSavedIntent().getComponent().getClassName());
        c2dm("RECEIVE", "type", "3", "message", "The battle is over.");
        // Type 9 has no mapping, so it is posted under UNKNOWN.
        c2dm("RECEIVE", "type", "9", "message", "?");
        assertNotNull(notices.getNotification(FantasyVengeanceActivity.UNKNOWN));
        assertNotNull(notices.getNotification(FantasyVengeanceActivity.ATTACK_END));
        // Pausing and resuming the activity cancels the ATTACK_END notice but keeps UNDER_ATTACK.
        controller.pause().resume();
        assertNull(notices.getNotification(FantasyVengeanceActivity.ATTACK_END));
        assertNotNull(notices.getNotification(FantasyVengeanceActivity.UNDER_ATTACK));
    }

    @Test
    public void theInstallReferrerIsReadBackByTheBridge() throws Exception {
        // The broadcast goes through the activity so that InstallReferrerReceiver stores the
        // referrer before getReferrer reads it back.
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=friend"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=friend", bridge("getReferrer"));
    }

    @Test
    public void aPostWithANullSessionCookieStillGoes() throws Exception {
        startServer();
        shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, "http://localhost/fantasyvengeance");
        // No cookie was set for localhost, so the finished page leaves sessionCookie null.
        assertNull(FantasyVengeanceActivity.sessionCookie);
        FantasyVengeanceActivity.sendRegistrationId("rid-8");
        // The registration still reaches the server and is recorded with an empty cookie.
        assertEquals("", server.registered.get("rid-8"));
    }
}
