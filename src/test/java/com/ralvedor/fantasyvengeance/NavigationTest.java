/*
 * Tests FantasyVengeanceActivity's WebViewClient and key handling: which links stay in the
 * WebView, the loading icon, how the first loaded page fixes the game host, how load errors are
 * handled, the ad wall and quit dialog behind the back key, and quitting through the bridge. The
 * client is taken from the WebView's shadow and called directly, as the WebView would call it
 * during a load.
 */
package com.ralvedor.fantasyvengeance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationTest extends AppTestBase {

    /**
     * The page the first back press loads.
     */
    private static final String AD_WALL = "http://ad.leadboltads.net/show_app_wall?section_id=YOUR_SECTION_ID";

    private WebViewClient client() {
        return shadowOf(activity.webview).getWebViewClient();
    }

    private void back() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void gameLinksStayAndOtherLinksOpenTheBrowser() {
        // Answering false lets the WebView load the URL itself, so no activity is started for
        // these.
        assertFalse(client().shouldOverrideUrlLoading(activity.webview, "http://s1.game.example/fantasyvengeance/village"));
        for (String url : new String[] {"about:blank", "tel:5551234", "geo:52.1,4.3"}) {
            assertFalse(client().shouldOverrideUrlLoading(activity.webview, url));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Answering true means the app took the URL, here by starting a view intent for the
        // browser.
        assertTrue(client().shouldOverrideUrlLoading(activity.webview, "http://www.example.org/"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example.org/", view.getDataString());
    }

    @Test
    public void theLoadingIconShowsWhileAPageLoadsAndTheFirstPageFixesTheHost() {
        // Child 2 of the WebView's parent layout is the loading icon, the ProgressBar that
        // StartTest checks.
        View loadingIcon = ((RelativeLayout) activity.webview.getParent()).getChildAt(2);
        client().onPageStarted(activity.webview, "http://s1.game.example/fantasyvengeance", null);
        assertEquals(View.VISIBLE, loadingIcon.getVisibility());
        client().onPageFinished(activity.webview, "http://s1.game.example/fantasyvengeance");
        assertEquals(View.INVISIBLE, loadingIcon.getVisibility());
        // The first finished page sets gameURL to its host, and a later page on another host
        // leaves it alone.
        assertEquals("s1.game.example", FantasyVengeanceActivity.gameURL);
        client().onPageFinished(activity.webview, "http://s2.game.example/fantasyvengeance");
        assertEquals("s1.game.example", FantasyVengeanceActivity.gameURL);
    }

    @Test
    public void loadErrorsShowTheNoNetworkPageExceptAFailedConnect() throws Exception {
        // -6 is WebViewClient.ERROR_CONNECT, which leaves the page as it was; -2,
        // ERROR_HOST_LOOKUP, loads the no-network asset.
        client().onReceivedError(activity.webview, -6, "connect", "http://main.game.example/fantasyvengeance");
        assertEquals("http://main.game.example/fantasyvengeance", lastUrl());
        client().onReceivedError(activity.webview, -2, "host lookup", "http://main.game.example/fantasyvengeance");
        assertEquals("file:///android_asset/www/nonetwork.htm", lastUrl());
        // open throws if the no-network page is not among the app's assets.
        activity.getAssets().open("www/nonetwork.htm").close();
    }

    @Test
    public void backShowsTheAdWallThenAsksToQuitAndNoGoesBack() throws Exception {
        back();
        assertEquals(AD_WALL, lastUrl());
        // A press right after the ad wall shows no dialog; only one more than 3 s later does.
        back();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Thread.sleep(3100); // the app measures the 3 s on the wall clock
        back();
        assertEquals("Do you really want to quit?", lastAlert());
        // No dismisses the dialog and reloads the game page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://main.game.example/fantasyvengeance", lastUrl());
    }

    @Test
    public void yesCancelsTheNoticesAndFinishes() throws Exception {
        bridge("newMessageAlert");
        bridge("wantToQuit");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SecurityManager keep = System.getSecurityManager();
        // This manager allows everything except exit, which it turns into a catchable exception,
        // so the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail("the app should exit");
        } catch (SecurityException expected) {
            // onDestroy ends in System.exit(0)
        } finally {
            // The earlier manager is restored however the click ended.
            System.setSecurityManager(keep);
        }
        assertTrue(activity.isFinishing());
        NotificationManager notices = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The NEW_MESSAGE notice posted at the start has been cancelled.
        assertTrue(shadowOf(notices).getAllNotifications().isEmpty());
    }
}
