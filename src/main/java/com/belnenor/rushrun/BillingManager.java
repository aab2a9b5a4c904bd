/*
 * Wraps a Google Play BillingClient for one Activity. The constructor connects, and once setup
 * succeeds it notifies the listener and queries existing in-app purchases. Client work goes
 * through executeServiceRequest, which runs a request at once when connected and otherwise
 * reconnects first. Purchase results arrive in onPurchasesUpdated, either from the Play flow or
 * from queryPurchases. There they are signature-checked in handlePurchase and cached in mPurchases
 * before the listener gets the cache, while infoBilling and newPayCode, set by the latest
 * initiatePurchaseFlow or V5 call, are read for every arriving purchase; consumeAsync later
 * consumes one and reports through onConsumeFinished.
 */
package com.belnenor.rushrun;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.common.collect.ImmutableList;
import com.belnenor.rushrun.iabutil.Security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as the client's PurchasesUpdatedListener in the constructor, so Play delivers
 * purchase-flow results to onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener,
        LifecycleObserver {


    /**
     * Held by mBillingClientResponseCode until the first onBillingSetupFinished callback stores a
     * real response code.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED  = -1;

    private static final String TAG = "GoogleAd";
    private final Activity mActivity;
    private final BillingUpdatesListener mBillingUpdatesListener;
    private BillingClient mBillingClient;
    /**
     * Verified purchases from every update so far; cleared only when queryPurchases gets an OK
     * result, so purchases from successive flows accumulate until then.
     */
    private final List<Purchase> mPurchases = new ArrayList<>();

    private int mBillingClientResponseCode = BILLING_MANAGER_NOT_INITIALIZED;
    /**
     * Tokens passed to consumeAsync; the set is created on first use and nothing here removes a
     * token, so it stays recorded after its consume finishes.
     */
    public Set<String> mTokensToBeConsumed;
    /**
     * Set true only by an OK setup and false on disconnect; executeServiceRequest reads it to
     * decide whether to reconnect first.
     */
    private boolean mIsServiceConnected;
    private final Set<Purchase> purchaseConsumptionInProcess =
            new HashSet<>();

    public interface ServiceConnectedListener {
        void onServiceConnected(int resultCode);
    }

    /**
     * Callbacks to the owner: setup finished after the constructor's connection succeeds, the
     * whole cached verified list after updates, and each consume result with its token and
     * purchase.
     */
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(BillingResult result, String token,Purchase purchase);

    }

    /**
     * Copied from payCode when a purchase flow launches; a value of 1 makes the next verified
     * purchase be written locally once, after which it is reset to 0.
     */
    private int newPayCode;
    /**
     * Parsed from the devPayload JSON of the last launched flow and passed on for every purchase
     * that arrives afterwards, including those returned by queryPurchases.
     */
    private Info infoBilling;

    public BillingManager(Activity activity, final BillingUpdatesListener updatesListener) {
        Log.w("GooglePay", "正在创建google结算客户端:Creating Billing client.");
        mActivity = activity;
        mBillingUpdatesListener = updatesListener;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        Log.w("GooglePay", "启动安装程序：Starting setup.");
        // The Runnable runs only if setup returns OK, so neither onBillingClientSetupFinished nor
        // the initial query happens after a failed setup.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                Log.w("GooglePay", "通知购买客户端监听器 通信已就绪");
                mBillingUpdatesListener.onBillingClientSetupFinished();
                Log.w("GooglePay", "查询是否有未完成订单：Setup successful. Querying inventory.");

                // Purchases already on the account come back through onPurchasesUpdated and are
                // handled exactly like new ones.
                queryPurchases();
            }
        });
    }


    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int responseCode = result.getResponseCode();
        // OK with a null list fails this test and every branch below, so it ends in the final else
        // and shows the toast.
        if (responseCode == BillingResponseCode.OK && purchases != null) {
            Log.w("GooglePay", "购买成功");
            for (Purchase purchase : purchases) {

                // Each purchase is passed with 90, the current infoBilling, its order id and only
                // its first SKU; this call comes before the signature check in handlePurchase.
                MainActivity.mainActivity.createOrderTimer(90, "上传订单单循环", infoBilling, purchase.getOrderId(), purchase.getSkus().get(0));
                handlePurchase(purchase);

            }
            Log.w(TAG, "BillingManager文件核对商品购买信息后，刷新购买记录,消耗后台商品");

            // Gets the whole cache, not just this batch, so earlier verified purchases are
            // included unless queryPurchases cleared it.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);

        } else if (responseCode == BillingResponseCode.USER_CANCELED) {
            //Handle an error caused by a user cancelling the purchase flow.
            Log.w(TAG, "取消购买：onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (responseCode == BillingResponseCode.ITEM_ALREADY_OWNED) {
            Log.d(TAG, "项目已拥有:onPurchasesUpdated: The user already owns this item");
            // No purchases are added in this case; the listener receives the existing cache
            // unchanged.
            mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (responseCode == BillingResponseCode.DEVELOPER_ERROR) {

            Log.e(TAG, "开发人员错误:onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
        } else {

            Log.w(TAG, "其他错误:购买失败：onPurchasesUpdated() got unknown resultCode: " + responseCode);
            // Reached by any code not handled above, including OK with a null purchase list.
            Toast.makeText(mActivity, "Payment exception:\nIf the payment has not arrived, please check the network or restart the game.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A purchase failing the signature check is dropped before caching; verified ones are appended
     * to a list, so a purchase delivered twice is cached twice.
     */
    private void handlePurchase(final Purchase purchase) {

        if (!verifyValidSignature(purchase.getOriginalJson(), purchase.getSignature())) {
            Log.w(TAG, "通过base64检测未购买本游戏的商品，Got a purchase: %s : but signature is bad. Skipping...:");
            return;
        }
        Log.w(TAG, "本次购买有效：Got a verified purchase: " + purchase.toString());
        mPurchases.add(purchase);

        // Only the first verified purchase after a flow launched with payCode 1 is written;
        // resetting to 0 stops later purchases in the same batch or a later query from being
        // written too.
        if (newPayCode == 1) {
            Log.w(TAG,"本次购买有效,属于新订单保存到本地 ");
            newPayCode=0;
            MainActivity.mainActivity.writeToLocal(infoBilling,purchase,"1");
        }
    }

    /**
     * Checks the purchase JSON and signature against the key in Config through
     * Security.verifyPurchase; that result alone decides whether handlePurchase keeps the
     * purchase.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        Log.w(TAG, "准备base64检测购买游戏的商品，signedData：" + signedData + ";signature:" + signature);
        return Security.verifyPurchase(Config.BASE_64_ENCODED_PUBLIC_KEY, signedData, signature);
    }

    /**
     * 判断是否支持订阅 Check if subscriptions are supported.
     */
    public boolean areSubscriptionsSupported() {
        // Calls the client directly rather than through executeServiceRequest, so it needs
        // mBillingClient set and does not reconnect first.
        BillingResult billingResult=mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        int responseCode=billingResult.getResponseCode();

        // Any response code other than OK gives false.
        if (responseCode != BillingResponseCode.OK) {
            Log.w("GooglePay", "当前客户端支持订阅");
            return false;
        }
        return true;
    }

    /**
     * Consume the given purchase. This will result in this item being removed
     * from all subsequent responses to getPurchases() and allow re-purchase of this item.
     * The purchase token is recorded in mTokensToBeConsumed; a token seen before is only logged.
     */
    public void consumeAsync(final Purchase purchase) {
        // A null set just means no consume has been requested yet, so it is built here with this
        // token.
        if (mTokensToBeConsumed == null) {
            Log.w(TAG, "本地缓存商品信息为空");
            mTokensToBeConsumed = new HashSet<>();
            mTokensToBeConsumed.add(purchase.getPurchaseToken());
        } else if (mTokensToBeConsumed.contains(purchase.getPurchaseToken())) {
            Log.w(TAG, "已计划使用令牌-正在跳过:Token was already scheduled to be consumed - skipping...");
        } else {
            mTokensToBeConsumed.add(purchase.getPurchaseToken());
        }

        // A dropped connection is re-established first; the consume then runs from the setup
        // callback, or not at all if that setup fails.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                .build();
                Log.w(TAG, "BillingManager文件创建线程去消耗商品:");
                mBillingClient.consumeAsync(consumeParams,new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult result, @NonNull String purchaseToken) {
                        if (result.getResponseCode()==BillingResponseCode.OK){
// Handle the success of the consume operation.
                            Log.w(TAG, "BillingManager文件消耗监听检测到完成消耗，将跳转到MainActivity中去通知cocos发货" + result.getResponseCode());
                        }else {
                            // onConsumeFinished below is called for success and failure alike, so
                            // the listener has to check the result code itself.
                            Log.w(TAG, "BillingManager文件消耗监听检测到 消费失败，等待3天后执行退款，测试阶段为5分钟后退款" + result.getResponseCode());

                        }
                        Log.w(TAG, "消耗已完成通知MainActivity中onConsumeFinished回调接口");
                        // Passes the token reported by the client along with the original purchase
                        // captured by this call.
                        mBillingUpdatesListener.onConsumeFinished(result, purchaseToken, purchase);
                    }
                });
            }
        });
    }

    /**
     * Ends the connection and drops the client only when it is ready; a client that is not ready
     * is left in place.
     */
    public void destroy() {
        Log.w(TAG, "Destroying the manager.");

        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * When the flag says connected, the runnable runs at once on the caller's thread; otherwise a
     * new connection starts and the runnable runs only if that setup returns OK, so a failed setup
     * drops the request.
     */
    protected void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            Log.w(TAG, "google结算服务连接正常，继续执行进程");
            runnable.run();
        } else {
            Log.w(TAG, "如果google结算服务被断开，我们尝试重新连接一次.");
            startServiceConnection(runnable);
        }
    }

    /**
     * Returns the response code of the last billing setup, or
     * BILLING_MANAGER_NOT_INITIALIZED if setup has not finished yet.
     * This doesn't mean that connection is still open.
     */
    public int getBillingClientResponseCode() {
        Log.w(TAG, "getBillingClientResponseCode（）");
        return mBillingClientResponseCode;
    }

    /**
     * Sets infoBilling and newPayCode before launching, so they describe this purchase when its
     * result reaches onPurchasesUpdated.
     */
    public void initiatePurchaseFlow(final SkuDetails skuDetails, final String devPayload, final int payCode) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "发起订单购买");
                // devPayload must be JSON that fastjson can map onto Info.
                infoBilling = JSON.parseObject(devPayload, Info.class);
                newPayCode = payCode;
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                BillingResult responseCodeResult = mBillingClient.launchBillingFlow(mActivity, builder.build());
                int responseCode = responseCodeResult.getResponseCode();

                // OK only means the flow was launched; the purchase outcome arrives separately
                // through onPurchasesUpdated.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "支付操作成功：Billing ok");
                } else {
                    Log.e(TAG, "支付操作失败：Billing failed: " + responseCodeResult.getDebugMessage());
                }
            }
        });
    }


    /**
     * Same steps as initiatePurchaseFlow but with ProductDetails: one product goes in the list,
     * with no offer token set, as the inline note describes for one-time products.
     */
    public void initiatePurchaseFlowV5(final ProductDetails productDetails, final String devPayload, final int payCode) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "发起订单购买");
                infoBilling = JSON.parseObject(devPayload, Info.class);
                newPayCode = payCode;
                ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                .setProductDetails(productDetails)
                                // For One-time products, "setOfferToken" method shouldn't be called.
                                .build()
                );
                // Launch the billing flow
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setProductDetailsParamsList(productDetailsParamsList);

                BillingResult responseCodeResult = mBillingClient.launchBillingFlow(mActivity, builder.build());
                int responseCode = responseCodeResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "支付操作成功：Billing ok");
                } else {
                    Log.e(TAG, "支付操作失败：Billing failed: " + responseCodeResult.getDebugMessage());
                }
            }
        });
    }

    //查询以前的购买
    public void queryPurchases() {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Also checks the client directly, so a null or not-ready client only logs and no
                // query is sent.
                if (mBillingClient != null && mBillingClient.isReady()) {
                    Log.w(TAG, "主动查询未完成订单结果完成，调用onQueryPurchasesFinished接口");
                    mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)

                            .build(), new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> list) {
                            if (mBillingClient != null && result.getResponseCode() == BillingResponseCode.OK) {
                                // Clearing first makes the cache hold only the purchases returned
                                // now, once onPurchasesUpdated re-verifies them.
                                mPurchases.clear();
                                // queryOrderLists is called on both the OK and the failure branch,
                                // before the returned list is processed.
                                MainActivity.mainActivity.queryOrderLists();
                                Log.w(TAG, "BillingManager文件中主动查询未完成订单结束，更新购买记录，如有未完成，完成google后台消耗，并补单");
                                // cache in new purchases
                                onPurchasesUpdated(result, list);
                            } else {
                                Log.e(TAG, "Problem getting purchases: " + result.getDebugMessage());
                                MainActivity.mainActivity.queryOrderLists();
                            }
                            Log.e(TAG, "Unable to consume SKU:  Sku not found.");

                        }
                    });
                } else {
                    Log.w(TAG, "mBillingClient = null");
                }
            }
        });
    }

    /**
     * 异步查询与SKU关联的目录或订阅的详细信息(键)
     */
    public void querySkuDetailsAsync(@BillingClient.ProductType final String itemType,
                                     final List<String> skuList, final SkuDetailsResponseListener listener) {

        // The caller's listener receives the client's result and list unchanged; the wrapper only
        // adds a log line.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                // itemType picks in-app or subscription items for the given SKU ids.
                params.setSkusList(skuList).setType(itemType);

                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                                Log.w(TAG, "异步查询商品信息");

                                listener.onSkuDetailsResponse(result, skuDetailsList);
                            }
                        });
            }
        });
    }

    /**
     * 异步查询与SKU关联的目录或订阅的详细信息(键)
     */
    public void querySkuDetailsAsyncV5(
                                     final ImmutableList<QueryProductDetailsParams.Product> productList, final ProductDetailsResponseListener listener) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {

                // All products in productList go in one request, so their details arrive in one
                // callback.
                QueryProductDetailsParams params=QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();
                mBillingClient.queryProductDetailsAsync(params,new ProductDetailsResponseListener() {

                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> list) {
                                Log.w(TAG, "异步查询商品信息");

                                listener.onProductDetailsResponse(billingResult, list);
                            }
                        });
            }
        });
    }

    /**
     * 启动连接，连接成功且BillingClient已就绪时调用给定的Runnable
     */
    public void startServiceConnection(final Runnable executeOnSuccess) {

        // Each call starts a new connection attempt on the same client, and every setup result, OK
        // or not, is stored for getBillingClientResponseCode.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.w("GooglePay", "google结算服务断开连接");

                // Only clears the flag; no reconnect happens here, the next executeServiceRequest
                // does that.
                mIsServiceConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.w("GooglePay", "建立google结算连接服务");
                int responseCode = billingResult.getResponseCode();

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Set before the Runnable so requests issued inside it run directly instead of
                    // starting yet another connection.
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        // Runs inside the setup callback, so the deferred request executes on the
                        // thread the client uses for that callback.
                        executeOnSuccess.run();
                    }
                }
                // Stored after the Runnable, so code run by it, such as the constructor's
                // onBillingClientSetupFinished, still reads the previous value, -1 on the first
                // setup.
                mBillingClientResponseCode = responseCode;
            }
        });
    }


}
