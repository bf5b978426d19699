/*
 * Exercises the JavaScript bridge methods, one group per test: timer overlays injected as
 * javascript: URLs, log output, stored credentials and device id, switching servers, the
 * new-message notification, and share, open and alert. Each test calls the bridge by name through
 * AppTestBase.bridge. It then reads the effect from the WebView's last URL, standard output, the
 * notification manager, the started activities or the latest dialog.
 */
package com.ralvedor.fantasyvengeance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BridgeTest extends AppTestBase {

    @Test
    public void timerOverlaysStartAndReset() throws Exception {
        bridge("serverTimerStart", 12, 1, 2, 3);
        // The trailing seconds are hours, minutes and seconds summed: 1*3600 + 2*60 + 3 = 3723,
        // after the first argument 12 passed as is.
        assertTrue(lastUrl().endsWith("})(12,3723);"));
        bridge("serverTimerReset");
        // A reset touches the overlay only if the page defines it, so on a page without the timer
        // it does nothing.
        assertEquals("javascript:(function(){if(window.serverTimer){serverTimer.b=false;serverTimer.d.style.display=\"none\";}})();", lastUrl());
        bridge("constructionTimerStart", "Mage \"Tower\"", 2, 5);
        // The name becomes a JavaScript string with its inner quotes escaped, and 2 min 5 s gives
        // 2*60 + 5 = 125.
        assertTrue(lastUrl().endsWith("})(\"Mage \\\"Tower\\\"\",125);"));
        bridge("constructionTimerReset");
        assertTrue(lastUrl().contains("if(window.constructionTimer){constructionTimer.b=false;"));
        bridge("battleTimerStart", true, 1, 30);
        // true labels the battle Defending. and false Attacking.; 1 min 30 s gives 90.
        assertTrue(lastUrl().endsWith("})(\"Defending.\",90);"));
        bridge("battleTimerStart", false, 0, 5);
        assertTrue(lastUrl().endsWith("})(\"Attacking.\",5);"));
        bridge("battleTimerReset");
        assertTrue(lastUrl().contains("if(window.battleTimer){battleTimer.b=false;"));
    }

    @Test
    public void logPrintsItsMessage() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard output goes to a buffer and is restored in finally even if the call throws.
        System.setOut(new PrintStream(seen, true));
        try {
            bridge("log", "page loaded");
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().contains("page loaded"));
    }

    @Test
    public void storedLoginAndDeviceIdAreKept() throws Exception {
        bridge("setCredentials", "max", "secret");
        assertEquals("max", bridge("getUsername"));
        assertEquals("secret", bridge("getPassword"));
        String devId = (String) bridge("getDevID");
        // Getting the same id on a second call shows it is stored, not made anew for each call.
        assertNotEquals("", devId);
        assertEquals(devId, bridge("getDevID"));
    }

    @Test
    public void changeServerLoadsTheNewServerOnce() throws Exception {
        bridge("changeServer", "eu");
        // The server name becomes the subdomain in place of main, the subdomain of the gameURL set
        // in AppTestBase.
        assertEquals("http://eu.game.example/fantasyvengeance", lastUrl());
        bridge("loadUrl", "http://eu.game.example/fantasyvengeance/village");
        // Asking again for the server in use loads nothing, so the village page stays the last
        // URL.
        bridge("changeServer", "eu");
        assertEquals("http://eu.game.example/fantasyvengeance/village", lastUrl());
    }

    @Test
    public void newMessageAlertPostsTheMailNoticeAndStopClearsIt() throws Exception {
        NotificationManager notices = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        bridge("newMessageAlert");
        // The notice is posted under NEW_MESSAGE, the same id that stopMessageAlert cancels.
        assertNotNull(shadowOf(notices).getNotification(FantasyVengeanceActivity.NEW_MESSAGE));
        bridge("stopMessageAlert");
        assertNull(shadowOf(notices).getNotification(FantasyVengeanceActivity.NEW_MESSAGE));
    }

    @Test
    public void shareAndOpenStartActivitiesAndAlertShowsOk() throws Exception {
        bridge("share", "Join me", "Play with me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // share wraps a send intent in a chooser titled Spread it!, so the subject and text are
        // read from the wrapped intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Spread it!", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        bridge("open", "http://www.example.org/");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org/", view.getDataString());
        bridge("alert", "Welcome back");
        assertEquals("Welcome back", lastAlert());
        assertEquals("Ok", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
    }
}
