/*
 * Bridges the Cocos2d-x game script and Play billing through a BillingManager, which onCreate
 * creates with this activity as its listener. When billing setup finishes, product details for
 * every ID in Config.SKU_ID_All are fetched and cached by product ID. The static pay call maps the
 * script's payId to a product ID, looks it up in that cache and starts the purchase flow. Reported
 * purchases are consumed, and only an OK consume calls the script's onPaySuccess and drops the
 * order kept in the private orders preferences. Kept orders and timed orders reach the script as
 * uploadOrder calls, which always run on the GL thread.
 */
package com.belnenor.rushrun;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's activity: starts the BillingManager, takes pay calls from the game's script, and
 * tells the script which orders to hand out and which to upload.
 */
public class MainActivity extends Cocos2dxActivity implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "MainActivity";
    /**
     * Orders kept on the device under their Play order ID until the item is handed out.
     */
    private static final String ORDERS = "orders";
    /**
     * Set in onCreate and read by the static pay, so pay must not be called before any activity is
     * created; it holds the last activity created.
     */
    public static MainActivity mainActivity;
    BillingManager mBillingManager;
    /**
     * Keyed by product ID and empty until the details query answers OK, so until then pay finds
     * nothing and only logs.
     */
    private final Map<String, ProductDetails> mProductDetails = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        mBillingManager = new BillingManager(this, this);
    }

    @Override
    protected void onDestroy() {
        mBillingManager.destroy();
        super.onDestroy();
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Every configured ID is asked for as a one-time (INAPP) product in a single query.
        ImmutableList.Builder<QueryProductDetailsParams.Product> products = ImmutableList.builder();
        for (String sku : Config.SKU_ID_All) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }
        mBillingManager.querySkuDetailsAsyncV5(products.build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, List<ProductDetails> list) {
                // On failure the cache keeps what it had, so pay keeps logging and returning for
                // products that are not loaded.
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    Log.w(TAG, "商品信息查询失败: " + result.getResponseCode());
                    return;
                }
                for (ProductDetails details : list) {
                    mProductDetails.put(details.getProductId(), details);
                }
                Log.w(TAG, "商品信息已加载: " + mProductDetails.keySet());
            }
        });
    }

    /**
     * Called by the game's script with devPayload JSON that parses as Info.
     */
    public static void pay(String devPayload) {
        // fastjson fills Info from the payload's payId field; for example payId 10654605 maps
        // through Config.skuMap to pockettown5.iat.en_9.
        Info info = JSON.parseObject(devPayload, Info.class);
        String sku = Config.skuMap.get(info.getPayId());
        ProductDetails details = mainActivity.mProductDetails.get(sku);
        // Covers an unknown payId (the skuMap lookup gives null, and the HashMap lookup with null
        // also misses) and a product whose details have not loaded yet.
        if (details == null) {
            Log.w(TAG, "没有可购买的商品 payId: " + info.getPayId() + " sku: " + sku);
            return;
        }
        // The whole payload string, not just payId, goes along with the flow.
        mainActivity.mBillingManager.initiatePurchaseFlowV5(details, devPayload, 1);
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // Nothing is handed out here: each purchase is consumed first, and delivery waits for
        // onConsumeFinished.
        for (Purchase purchase : purchases) {
            mBillingManager.consumeAsync(purchase);
        }
    }

    @Override
    public void onConsumeFinished(BillingResult result, String token, Purchase purchase) {
        // A consume that is not OK, such as ITEM_NOT_OWNED, leaves the kept order in place, so a
        // later queryOrderLists can still upload it.
        if (result.getResponseCode() != BillingResponseCode.OK) {
            Log.w(TAG, "消耗失败，不发货: " + result.getResponseCode() + " token: " + token);
            return;
        }
        // JSON.toJSONString quotes and escapes each value as a script string, giving for example
        // onPaySuccess("GPA.1","pockettown5.iat.en_1"); only the purchase's first product is
        // passed.
        evalOnGLThread("onPaySuccess(" + JSON.toJSONString(purchase.getOrderId()) + ","
                + JSON.toJSONString(purchase.getSkus().get(0)) + ")");
        // The order is forgotten only after the script has been asked to hand it out.
        orders().edit().remove(purchase.getOrderId()).apply();
    }

    private SharedPreferences orders() {
        return getSharedPreferences(ORDERS, MODE_PRIVATE);
    }

    /**
     * Keeps the order under its Play order ID until the item is handed out.
     */
    public void writeToLocal(Info info, Purchase purchase, String state) {
        // Holds the Info object nested under info, the first product ID, the purchase token and
        // the caller's state; a second write with the same order ID replaces the first.
        JSONObject order = new JSONObject();
        order.put("info", info);
        order.put("sku", purchase.getSkus().get(0));
        order.put("token", purchase.getPurchaseToken());
        order.put("state", state);
        orders().edit().putString(purchase.getOrderId(), order.toJSONString()).apply();
    }

    /**
     * Hands every order kept locally to the game for upload to its server.
     */
    public void queryOrderLists() {
        // getAll gives no set order, so uploads for several orders may reach the script in any
        // order.
        for (Map.Entry<String, ?> entry : orders().getAll().entrySet()) {
            JSONObject order = JSON.parseObject((String) entry.getValue());
            // getString on the nested info returns its JSON text, which goes into the script
            // unquoted as an object literal:
            // uploadOrder({"payId":"10654595"},"GPA.1","pockettown5.iat.en_1").
            uploadOrder(order.getString("info"), entry.getKey(), order.getString("sku"));
        }
    }

    /**
     * After the given seconds, logs name and hands the order to the game for upload.
     */
    public void createOrderTimer(int seconds, final String name, final Info info, final String orderId, final String sku) {
        // Fires on the main looper after the delay; multiplying by 1000L keeps large second counts
        // from overflowing int.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, name);
                uploadOrder(JSON.toJSONString(info), orderId, sku);
            }
        }, seconds * 1000L);
    }

    /**
     * infoJson must already be JSON text because it is inserted as is, while the order ID and the
     * product ID get quoted.
     */
    private void uploadOrder(String infoJson, String orderId, String sku) {
        evalOnGLThread("uploadOrder(" + infoJson + "," + JSON.toJSONString(orderId) + ","
                + JSON.toJSONString(sku) + ")");
    }

    /**
     * Billing callbacks and timers run on the main looper, so their scripts are moved to the GL
     * thread, where the game's script engine runs.
     */
    private void evalOnGLThread(final String script) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(script);
            }
        });
    }
}
