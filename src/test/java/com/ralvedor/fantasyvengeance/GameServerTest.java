/*
 * Tests the app's traffic with the game server and with Amazon's purchasing library. A C2DM
 * registration post carries the session cookie and the app's user agent, and a post without a tmpl
 * field is not sent. Startup clears a stale Amazon user id. Each Amazon purchase response leads to
 * its own alert. GameServer stands in for the server on local port 80 and records registrations,
 * user agents and paid tokens.
 */
package com.ralvedor.fantasyvengeance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.Receipt.ItemType;
import com.ralvedor.fantasyvengeance.amazon.FantasyVengeanceAmazonPurchaseObserver;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GameServerTest extends AppTestBase {

    @Test
    public void aRegisterPostCarriesItsRidUserAgentAndSessionCookie() throws Exception {
        startServer();
        CookieManager.getInstance().setCookie("http://localhost/", "session=abc");
        // A finished page load is what copies the game host's cookie into the session cookie that
        // later posts carry.
        shadowOf(activity.webview).getWebViewClient().onPageFinished(activity.webview, "http://localhost/fantasyvengeance");
        FantasyVengeanceActivity.sendRegistrationId("rid-1");
        assertEquals("session=abc", server.registered.get("rid-1"));
        // Exactly one request reached the server, known by its user agent.
        assertEquals(List.of("FantasyVengeance/0.0 PostRequest/register"), server.userAgents);
    }

    @Test
    public void aPostWithoutTmplSendsNothing() throws Exception {
        startServer();
        // doPost answers an empty string, and the empty userAgents list shows no request was made.
        assertEquals("", FantasyVengeanceActivity.doPost("http://localhost/fantasyvengeance/",
                List.of(new BasicNameValuePair("rid", "rid-2"))));
        assertTrue(server.userAgents.isEmpty());
    }

    @Test
    public void theStartAsksAmazonForTheUserIdAndThereIsNone() {
        FantasyVengeanceAmazonPurchaseObserver.auid = "stale";
        // A second activity is built; starting it replaces the stale id with an empty answer.
        Robolectric.buildActivity(FantasyVengeanceActivity.class).setup();
        assertEquals("", FantasyVengeanceAmazonPurchaseObserver.auid);
    }

    private String purchase(PurchaseRequestStatus status, ItemType type, String token) {
        // deliver hands the response to the app's observer, and the alert it leaves is the
        // outcome.
        PurchasingManager.deliver(new PurchaseResponse(status, new Receipt("100_diamonds", type, token)));
        return lastAlert();
    }

    @Test
    public void anAmazonPurchaseIsCreditedOnlyWhenTheGameServerVerifiesIt() throws Exception {
        startServer();
        server.markPaid("paid-token");
        assertEquals("Diamonds added.", purchase(PurchaseRequestStatus.SUCCESSFUL, ItemType.CONSUMABLE, "paid-token"));
        // A token the server has not marked paid is refused after the server check, with error 5
        // 0.
        assertEquals("Purchase failed: error 5 0", purchase(PurchaseRequestStatus.SUCCESSFUL, ItemType.CONSUMABLE, "other-token"));
    }

    @Test
    public void failedAmazonPurchasesAreAlerted() {
        assertEquals("Purchase failed: error 0", purchase(PurchaseRequestStatus.FAILED, ItemType.CONSUMABLE, "t"));
        assertEquals("Purchase failed: error 1", purchase(PurchaseRequestStatus.ALREADY_ENTITLED, ItemType.CONSUMABLE, "t"));
        assertEquals("Purchase failed: error 2", purchase(PurchaseRequestStatus.INVALID_SKU, ItemType.CONSUMABLE, "t"));
        // A successful response for an ENTITLED item still fails, with error 4, so only
        // consumables are credited.
        assertEquals("Purchase failed: error 4", purchase(PurchaseRequestStatus.SUCCESSFUL, ItemType.ENTITLED, "t"));
    }
}
