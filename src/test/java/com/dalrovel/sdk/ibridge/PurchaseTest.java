/*
 * Tests the bridge's purchase paths: Google Play billing through IabHelper, FridayStore orders and
 * the purchase-funnel logs, checked by the engine callbacks Engine records and the logs
 * AccountServer stores. Its static helpers logs, waitForLog and waitForEngine are shared with
 * EventsTest; the waiting ones poll through GameHarness.waitFor until the n-th match exists and
 * return that one. IabHelper keeps paid and owned products in static sets, so the Google Play
 * tests call reset() before starting the game.
 */
package com.dalrovel.sdk.ibridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.util.IabHelper;
import com.dalrovel.mobileClient.GameHarness;
import com.dalrovel.stubs.AccountServer;
import com.dalrovel.stubs.Engine;
import com.friday.store.FridayStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Collects the "data" object of each stored log whose eventid equals the id, in stored order;
     * no match gives an empty list.
     */
    static List<JSONObject> logs(String eventId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject log : AccountServer.logs()) {
            if (log.getString("eventid").equals(eventId)) found.add(log.getJSONObject("data"));
        }
        return found;
    }

    /**
     * count is 1-based: waitForLog("900", 2) waits for two "900" logs and returns the second.
     * Exceptions from logs are rethrown as an AssertionError inside the polled check so they fail
     * the test.
     */
    static JSONObject waitForLog(String eventId, int count) throws Exception {
        GameHarness.waitFor(() -> {
            try {
                return logs(eventId).size() >= count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return logs(eventId).get(count - 1);
    }

    /**
     * Same pattern for engine calls: waits until the named call was made count times and returns
     * that occurrence.
     */
    static Engine.Call waitForEngine(String name, int count) {
        GameHarness.waitFor(() -> Engine.calls(name).size() >= count);
        return Engine.calls(name).get(count - 1);
    }

    @Test
    public void googlePlayPurchaseUnpaidFailsPaidSucceedsAndIsConsumed() throws Exception {
        IabHelper.reset();
        GameHarness game = GameHarness.start();
        JXLSDKMgr.EventLog_purchase_showlist("shop");
        JXLSDKMgr.EventLog_purchase_checkout(0.99f, "gem100:USD");

        // gem100 is not marked paid yet, so billing answers user-cancelled: the engine gets a
        // failure and a 903 log names the product.
        assertTrue(JXLSDKMgr.IAP_OrderStart("gem100", "order-1"));
        waitForEngine("CIAPPurchaseFail", 1);
        assertTrue(Engine.calls("CIAPPurchaseSuccess").isEmpty());
        assertEquals("gem100", waitForLog("903", 1).getString("productid"));

        // markPaid is used up by one purchase, so only the order-2 attempt succeeds.
        IabHelper.markPaid("gem100");
        assertTrue(JXLSDKMgr.IAP_OrderStart("gem100", "order-2"));
        Engine.Call paid = waitForEngine("CIAPPurchaseSuccess", 1);
        assertTrue(((String) paid.arg(0)).contains("\"productId\":\"gem100\""));
        assertEquals("order-2", paid.arg(1));
        assertEquals(1, Engine.calls("CIAPPurchaseFail").size());
        // tid 1 matches the single showlist call this test made.
        assertEquals(1, waitForLog("904", 1).getLong("tid"));

        // Finishing an unknown order must give no consume callback, as the counts after the idle
        // prove.
        JXLSDKMgr.IAP_OrderFinish("gem100", "order-unknown");
        JXLSDKMgr.IAP_OrderFinish("gem100", "order-2");
        assertEquals("order-2", waitForEngine("CIAPConsumeSuccess", 1).arg(0));
        game.idle();
        assertEquals(1, Engine.calls("CIAPConsumeSuccess").size());
        assertTrue(Engine.calls("CIAPConsumeFail").isEmpty());
    }

    @Test
    public void retryReportsOwnedPurchasesAsSuccesses() throws Exception {
        IabHelper.reset();
        // The owned purchase exists before startup so the retry's inventory query finds it, with
        // order-9 as its payload.
        IabHelper.addOwned("com.dalrovel.ar.tw", "gem500", "order-9");
        GameHarness game = GameHarness.start();
        JXLSDKMgr.IAP_OrderRetry();
        assertEquals("order-9", waitForEngine("CIAPPurchaseSuccess", 1).arg(1));
        // A second retry must not report the same purchase again.
        JXLSDKMgr.IAP_OrderRetry();
        game.idle();
        assertEquals(1, Engine.calls("CIAPPurchaseSuccess").size());
        JXLSDKMgr.IAP_OrderFinish("gem500", "order-9");
        assertEquals("order-9", waitForEngine("CIAPConsumeSuccess", 1).arg(0));
    }

    @Test
    public void withoutBillingOrderStartIsRefused() throws Exception {
        // Availability is static, so the finally block restores it for later tests.
        GoogleApiAvailability.availability = ConnectionResult.SERVICE_MISSING;
        try {
            GameHarness.start();
            assertFalse(JXLSDKMgr.IAP_OrderStart("gem100", "order-1"));
        } finally {
            GoogleApiAvailability.availability = ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void fridayStorePaidFailedAndCancelled() throws Exception {
        GameHarness game = GameHarness.start();
        JXLSDKMgr.EventLog_purchase_showlist("shop");
        JXLSDKMgr.EventLog_purchase_checkout(300f, "pack1:JPY");

        // The set answer covers one order only; p-2, with no answer set, fails and p-3 is
        // cancelled.
        FridayStore.answerNext(FridayStore.Answer.PAID);
        assertTrue(JXLSDKMgr.FridayStore_OrderStart("Pack", 300f, "pack1", "p-1"));
        Engine.Call paid = waitForEngine("CIAPPurchaseSuccess", 1);
        // A FridayStore success passes the bare product id, not a purchase JSON.
        assertEquals("pack1", paid.arg(0));
        assertEquals("p-1", paid.arg(1));
        waitForLog("904", 1);

        assertTrue(JXLSDKMgr.FridayStore_OrderStart("Pack", 300f, "pack1", "p-2"));
        assertEquals("pack1", waitForEngine("CIAPPurchaseFail", 1).arg(0));

        FridayStore.answerNext(FridayStore.Answer.CANCELED);
        assertTrue(JXLSDKMgr.FridayStore_OrderStart("Pack", 300f, "pack1", "p-3"));
        waitForLog("903", 1);
        // A cancellation is logged as 903 but gives the engine no further failure call.
        assertEquals(1, Engine.calls("CIAPPurchaseFail").size());
        assertEquals(1, Engine.calls("CIAPPurchaseSuccess").size());
    }

    @Test
    public void purchaseLogsCarryTheFlowIdAndProduct() throws Exception {
        GameHarness.start();
        JXLSDKMgr.EventLog_purchase_showlist("shop");
        JXLSDKMgr.EventLog_purchase_showlist("event");
        // The second showlist starts flow id 2.
        assertEquals(2, waitForLog("900", 2).getLong("tid"));
        // A product without ":currency" is not logged; only "gem200:USD" gives the single 901 log,
        // and its productid drops the currency.
        JXLSDKMgr.EventLog_purchase_checkout(1.99f, "gem200");
        JXLSDKMgr.EventLog_purchase_checkout(1.99f, "gem200:USD");
        JSONObject checkout = waitForLog("901", 1);
        assertEquals(2, checkout.getLong("tid"));
        assertEquals("gem200", checkout.getString("productid"));
        JXLSDKMgr.EventLog_purchase_callpayment();
        // callpayment takes no arguments, so its product comes from the last logged checkout.
        assertEquals("gem200", waitForLog("902", 1).getString("productid"));
        JXLSDKMgr.EventLog_purchase_complete(1.99f, "gem200");
        JXLSDKMgr.EventLog_purchase_complete(1.99f, "gem200:USD");
        JSONObject complete = waitForLog("905", 1);
        assertEquals(2, complete.getLong("tid"));
        assertEquals("gem200", complete.getString("productid"));
        // The sleep lets any log from the colonless calls arrive before the counts are checked.
        Thread.sleep(200);
        assertEquals(1, logs("901").size());
        assertEquals(1, logs("905").size());
    }
}
