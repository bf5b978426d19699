/*
 * Builds the activity once and prints what it set up: the first loaded URL, the WebView's user
 * agent and whether the FantasyVengeance bridge is attached.
 */
package com.ralvedor.fantasyvengeance;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start on its host here, Robolectric: mvn -q test -Dtest=Start (see README). */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        // setup runs create, start and resume, so the first page has already been requested.
        FantasyVengeanceActivity activity = Robolectric.buildActivity(FantasyVengeanceActivity.class).setup().get();
        System.out.println("Loaded:     " + shadowOf(activity.webview).getLastLoadedUrl());
        System.out.println("User agent: " + activity.webview.getSettings().getUserAgentString());
        // The bridge line is printed only when the interface is registered under that name.
        if (shadowOf(activity.webview).getJavascriptInterface("FantasyVengeance") != null) {
            System.out.println("Bridge:     window.FantasyVengeance");
        }
    }
}
