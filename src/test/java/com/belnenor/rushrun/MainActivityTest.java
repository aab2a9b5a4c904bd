/*
 * Drives MainActivity end to end on the stub billing client. What the game was told is read from
 * the log under the bridge's tag, and what billing did is read from the stub's log. Helper methods
 * build stub purchases, Info objects and results, run the main looper, and give the expected
 * uploadOrder text. The tests cover kept orders uploaded at start, pay for every mapped ID and for
 * an unknown one, reported purchases with bad signatures, consume results, and several kept
 * orders.
 */
package com.belnenor.rushrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String EN_1 = "pockettown5.iat.en_1";
    static final String EN_2 = "pockettown5.iat.en_2";
    /**
     * Scripts handed to the game are read back from the log under this tag.
     */
    static final String GAME = Cocos2dxJavascriptJavaBridge.TAG;

    /** A purchase whose signature does not match Config's key. */
    static Purchase purchase(String orderId, String sku) throws JSONException {
        // The purchase token is "token-" plus the order ID, for example token-GPA.1, which the
        // consume tests expect.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-" + orderId + "\"}", "bm90IHNpZ25lZA==");
    }

    static Info info(String payId) {
        Info info = new Info();
        info.setPayId(payId);
        return info;
    }

    static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    static String lastLog(String tag) {
        List<String> messages = logs(tag);
        // Gives an empty string when nothing was logged under the tag.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    static void idle() {
        // Runs the tasks now due on the main looper, which is where the stub posts every billing
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity start() {
        // setupActivity runs onCreate through onResume; the idle that follows lets the connection
        // and the product query answer, so pay finds its details.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        return activity;
    }

    static String upload(String payId, String orderId, String sku) {
        // For example, upload("10654595", "GPA.1", EN_1) gives
        // uploadOrder({"payId":"10654595"},"GPA.1","pockettown5.iat.en_1").
        return "uploadOrder({\"payId\":\"" + payId + "\"},\"" + orderId + "\",\"" + sku + "\")";
    }

    @Test
    public void startSetsUpBillingLoadsProductsAndUploadsKeptOrders() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // The order is kept before onCreate runs, so it is already there when setup finishes.
        controller.get().writeToLocal(info("10654595"), purchase("GPA.1", EN_1), "1");
        controller.setup();
        idle();

        // After setup, the kept order reaches the game as an upload.
        assertEquals(upload("10654595", "GPA.1", EN_1), lastLog(GAME));
        for (Map.Entry<String, String> entry : Config.skuMap.entrySet()) {
            // Each mapped payId must launch the flow for its mapped product.
            MainActivity.pay("{\"payId\":\"" + entry.getKey() + "\"}");
            assertEquals("launchBillingFlow [" + entry.getValue() + "]", lastLog("BillingClient"));
        }
    }

    @Test
    public void payLaunchesTheFlowOfItsProductAndAnUnpaidFlowEndsCancelled() {
        MainActivity activity = start();
        MainActivity.pay("{\"payId\":\"10654605\"}");
        assertEquals("launchBillingFlow [pockettown5.iat.en_9]", lastLog("BillingClient"));
        idle();
        // The stub ends every flow as cancelled, which the manager logs.
        assertTrue(lastLog("GoogleAd").startsWith("取消购买"));
        activity.queryOrderLists();
        // A cancelled flow keeps no order, so nothing is uploaded.
        assertEquals(Collections.emptyList(), logs(GAME));

        MainActivity.pay("{\"payId\":\"1\"}");
        // payId 1 is not in Config.skuMap, so no second flow is launched.
        assertEquals(1, logs("BillingClient").size());
    }

    @Test
    public void reportedPurchasesStartOrderTimersAndBadSignaturesAreDropped() throws Exception {
        MainActivity activity = start();
        MainActivity.pay("{\"payId\":\"10654595\"}");
        // Both stub purchases carry a signature that fails verification.
        activity.mBillingManager.onPurchasesUpdated(result(BillingResponseCode.OK),
                Arrays.asList(purchase("GPA.1", EN_1), purchase("GPA.2", EN_2)));
        // The listener got an empty list, so nothing was consumed, and nothing was kept.
        assertEquals(null, activity.mBillingManager.mTokensToBeConsumed);
        activity.queryOrderLists();
        assertEquals(Collections.emptyList(), logs(GAME));

        // The order timers are delayed, so the main looper is run 90 seconds ahead; each bad
        // purchase then yields an upload carrying the Info from the earlier pay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(Arrays.asList(upload("10654595", "GPA.1", EN_1), upload("10654595", "GPA.2", EN_2)),
                logs(GAME));
    }

    @Test
    public void onlyAnOkConsumeHandsOutTheItemAndForgetsTheOrder() throws Exception {
        MainActivity activity = start();
        Purchase purchase = purchase("GPA.1", EN_1);
        activity.onPurchasesUpdated(Collections.singletonList(purchase));
        idle();
        // The stub answers the consume with ITEM_NOT_OWNED, so nothing is handed out.
        assertTrue(lastLog("MainActivity").startsWith("消耗失败"));
        assertEquals(Collections.emptyList(), logs(GAME));

        activity.writeToLocal(info("10654595"), purchase, "1");
        // An OK consume is fed in directly to reach the hand-out path.
        activity.onConsumeFinished(result(BillingResponseCode.OK), purchase.getPurchaseToken(), purchase);
        activity.queryOrderLists();
        // Only onPaySuccess appears, because the kept order was removed and queryOrderLists has
        // nothing left to upload.
        assertEquals(Collections.singletonList("onPaySuccess(\"GPA.1\",\"" + EN_1 + "\")"), logs(GAME));
    }

    @Test
    public void ordersKeptLocallyReachTheGame() throws Exception {
        MainActivity activity = start();
        activity.writeToLocal(info("10654801"), purchase("GPA.1", "pockettown5.iat.en_11"), "1");
        // Same product but different order IDs, so both are kept as separate entries.
        activity.writeToLocal(info("10654802"), purchase("GPA.2", "pockettown5.iat.en_11"), "1");
        activity.queryOrderLists();
        List<String> told = logs(GAME);
        assertEquals(2, told.size());
        // Checked with contains rather than an ordered compare, because the preferences map has no
        // set order.
        assertTrue(told.contains(upload("10654801", "GPA.1", "pockettown5.iat.en_11")));
        assertTrue(told.contains(upload("10654802", "GPA.2", "pockettown5.iat.en_11")));
    }
}
