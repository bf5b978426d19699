/*
 * Checks the first screen. The game URL is built from gameURL, and the user agent ends in the app
 * tag and the screen size. The bridge is attached and JavaScript is on. The WebView is 320x470,
 * and the layout holds the WebView, a credit text and a progress bar.
 */
package com.ralvedor.fantasyvengeance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startLoadsTheGameInAFullScreenWebViewWithTheBridge() {
        assertEquals("http://main.game.example/fantasyvengeance", lastUrl());
        String userAgent = activity.webview.getSettings().getUserAgentString();
        // trim allows trailing whitespace, and the full user agent is the failure message.
        assertTrue(userAgent, userAgent.trim().endsWith(" - FantasyVengeance/1.0 - 320x470"));
        assertNotNull(shadowOf(activity.webview).getJavascriptInterface("FantasyVengeance"));
        assertTrue(activity.webview.getSettings().getJavaScriptEnabled());
        assertEquals(320, activity.webview.getLayoutParams().width);
        assertEquals(470, activity.webview.getLayoutParams().height);
        RelativeLayout layout = (RelativeLayout) activity.webview.getParent();
        // Child order matters: 1 is the credit text and 2 the loading icon that NavigationTest
        // looks up by index.
        assertEquals(3, layout.getChildCount());
        assertEquals("Art by Max", ((TextView) layout.getChildAt(1)).getText().toString());
        assertTrue(layout.getChildAt(2) instanceof ProgressBar);
    }
}
