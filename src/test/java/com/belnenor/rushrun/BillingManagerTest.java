/*
 * Tests BillingManager against the stub billing client, which answers on the main looper, so each
 * test runs the looper with idle before checking results. A recording listener turns each callback
 * into a string in events, which lets the tests compare which callbacks came and in what order.
 * The cases cover the SkuDetails query and flow, the response code before and after setup, how
 * onPurchasesUpdated branches on the response code, and a consume requested before the connection
 * is up.
 */
package com.belnenor.rushrun;

import static com.belnenor.rushrun.MainActivityTest.EN_1;
import static com.belnenor.rushrun.MainActivityTest.EN_2;
import static com.belnenor.rushrun.MainActivityTest.idle;
import static com.belnenor.rushrun.MainActivityTest.lastLog;
import static com.belnenor.rushrun.MainActivityTest.purchase;
import static com.belnenor.rushrun.MainActivityTest.result;
import static com.belnenor.rushrun.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    /**
     * Filled in callback order by recorder; it starts empty in each test because JUnit makes a new
     * instance for every test.
     */
    private final List<String> events = new ArrayList<>();
    private final BillingManager.BillingUpdatesListener recorder = new BillingManager.BillingUpdatesListener() {
        @Override
        public void onBillingClientSetupFinished() {
            events.add("setup");
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            events.add("purchases " + purchases.size());
        }

        @Override
        public void onConsumeFinished(BillingResult result, String token, Purchase purchase) {
            events.add("consumed " + token + " " + result.getResponseCode());
        }
    };

    @Test
    public void v4QueryFindsTheIdsAskedForAndLaunchesAFlowWithThem() {
        MainActivity activity = start();
        final List<SkuDetails> found = new ArrayList<>();
        activity.mBillingManager.querySkuDetailsAsync(BillingClient.ProductType.INAPP, Arrays.asList(EN_1, EN_2),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                        found.addAll(list);
                    }
                });
        idle();
        // The stub builds one SkuDetails per ID asked for, in the same order, so the second entry
        // is EN_2.
        assertEquals(2, found.size());
        assertEquals(EN_2, found.get(1).getSku());

        // The stub logs the IDs it launches a flow for, which is how the test sees which product
        // reached the flow.
        activity.mBillingManager.initiatePurchaseFlow(found.get(1), "{\"payId\":\"10654596\"}", 1);
        assertEquals("launchBillingFlow [" + EN_2 + "]", lastLog("BillingClient"));
    }

    @Test
    public void responseCodeAndSubscriptionsFollowSetupAndDestroyReleasesTheClient() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        BillingManager manager = new BillingManager(controller.get(), recorder);
        // Before idle, the stub's connection callback has not run, so the manager still reports
        // BILLING_MANAGER_NOT_INITIALIZED.
        assertEquals(BillingManager.BILLING_MANAGER_NOT_INITIALIZED, manager.getBillingClientResponseCode());
        assertFalse(manager.areSubscriptionsSupported());
        idle();
        assertEquals(BillingResponseCode.OK, manager.getBillingClientResponseCode());
        assertTrue(manager.areSubscriptionsSupported());

        controller.destroy();
        // After destroy, the test expects queryPurchases to log only this line under GoogleAd.
        controller.get().mBillingManager.queryPurchases();
        assertEquals("mBillingClient = null", lastLog("GoogleAd"));
    }

    @Test
    public void purchasesUpdatedBranchesOnTheResponseCode() {
        BillingManager manager = new BillingManager(start(), recorder);
        // ITEM_ALREADY_OWNED with a null list reaches the listener as an empty list, giving one
        // "purchases 0" event.
        manager.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals(Collections.singletonList("purchases 0"), events);

        // Cancel and developer error must add no event and show no toast.
        manager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        manager.onPurchasesUpdated(result(BillingResponseCode.DEVELOPER_ERROR), null);
        assertEquals(1, events.size());
        assertNull(ShadowToast.getLatestToast());

        // Only the disconnect case shows the toast.
        manager.onPurchasesUpdated(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment exception"));
    }

    @Test
    public void requestBeforeTheConnectionRunsOnceItIsUpAndRepeatedTokensAreSentAgain() throws Exception {
        BillingManager manager = new BillingManager(start(), recorder);
        Purchase purchase = purchase("GPA.1", EN_1);
        // The connection is not up yet, so the consume waits and no event is recorded.
        manager.consumeAsync(purchase);
        assertEquals(Collections.emptyList(), events);
        idle();
        manager.consumeAsync(purchase);
        idle();
        // Setup comes first, then the empty purchases report (the stub holds no purchases), then
        // two consume answers of 8, the stub's ITEM_NOT_OWNED; the repeated token is sent again
        // rather than skipped.
        assertEquals(Arrays.asList("setup", "purchases 0", "consumed token-GPA.1 8", "consumed token-GPA.1 8"),
                events);
    }
}
