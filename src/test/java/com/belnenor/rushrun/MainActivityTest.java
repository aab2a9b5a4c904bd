package com.belnenor.rushrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.Purchase;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Purchase purchase(String orderId, String sku) throws JSONException {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-" + orderId + "\"}", "bm90IHNpZ25lZA==");
    }

    static Info info(String payId) {
        Info info = new Info();
        info.setPayId(payId);
        return info;
    }

    /** The last message logged under tag, or "" when there is none. */
    static String lastLog(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        return items.isEmpty() ? "" : items.get(items.size() - 1).msg;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startSetsUpBillingLoadsProductsAndUploadsKeptOrders() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        controller.get().writeToLocal(info("10654595"), purchase("GPA.1", "pockettown5.iat.en_1"), "1");
        controller.setup();
        idle();

        assertEquals("uploadOrder({\"payId\":\"10654595\"},\"GPA.1\",\"pockettown5.iat.en_1\")",
                lastLog(Cocos2dxJavascriptJavaBridge.TAG));
        for (Map.Entry<String, String> entry : Config.skuMap.entrySet()) {
            MainActivity.pay("{\"payId\":\"" + entry.getKey() + "\"}");
            assertEquals("launchBillingFlow [" + entry.getValue() + "]", lastLog("BillingClient"));
        }
    }
}
