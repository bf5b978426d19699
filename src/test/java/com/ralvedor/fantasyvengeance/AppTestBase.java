/*
 * Shared Robolectric setup for the app tests. Each test gets a fresh FantasyVengeanceActivity with
 * the static gameURL and sessionCookie reset, and may start a local GameServer, which is stopped
 * afterwards. Tests drive the app through bridge, which calls the WebView's FantasyVengeance
 * JavaScript interface by reflection and then runs queued main-looper work. Results are read from
 * the last loaded URL and the newest alert dialog.
 */
package com.ralvedor.fantasyvengeance;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.ralvedor.fantasyvengeance.gameserver.GameServer;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app as its launcher would, and calls its bridge as the game's page would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<FantasyVengeanceActivity> controller;
    protected FantasyVengeanceActivity activity;
    protected GameServer server;

    @Before
    public void startApp() {
        // Static fields outlive a test, so they are reset before the activity is built; setup then
        // runs create, start and resume.
        FantasyVengeanceActivity.gameURL = "main.game.example";
        FantasyVengeanceActivity.sessionCookie = "";
        controller = Robolectric.buildActivity(FantasyVengeanceActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The game's server stand-in on port 80 of this machine, where the session cookie's domain needs no port. */
    protected void startServer() throws Exception {
        server = new GameServer(80);
        FantasyVengeanceActivity.gameURL = "localhost";
    }

    protected Object bridge(String name, Object... args) throws Exception {
        Object jsi = shadowOf(activity.webview).getJavascriptInterface("FantasyVengeance");
        for (Method m : jsi.getClass().getMethods()) {
            // Overloads are told apart only by argument count, so the first method with that name
            // and count is the one called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object answer = m.invoke(jsi, args);
                // Idling the main looper runs the work the call posted, such as a page load or a
                // dialog, before the caller checks it.
                shadowOf(Looper.getMainLooper()).idle();
                return answer;
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected String lastUrl() {
        return shadowOf(activity.webview).getLastLoadedUrl();
    }

    protected String lastAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
