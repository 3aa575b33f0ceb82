/*
 * Keeps a single link to the Play billing client and mirrors the store into one SkuDetails
 * LiveData and one SkuState LiveData per known SKU, both created before the connection starts. A
 * successful connection queries details and owned purchases, and each purchase list then runs
 * through processPurchaseList, which sets states and acknowledges or consumes purchases. A lost or
 * failed connection is retried on the main-thread handler with a doubling delay. launchPurchase
 * needs the SKU's details to have arrived, and it raises isBillingReady, which onPurchasesUpdated
 * lowers again.
 */
package com.syrolix.lib_classicboy.billing;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.arch.core.util.Function;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import app.ui.billing.SkuDetailsObserver;
import app.ui.billing.SkuStateObserver;
import app.util.EventLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app's store purchases, shaped like Google's Play Billing sample. Every known SKU has a
 * LiveData of its SkuDetails and one of its SkuState, both filled from the store once the billing
 * client has connected. Purchases are acknowledged, or consumed for the auto-consume SKUs, and then
 * reported through newPurchases and consumeResults. Nothing else fills the states, so without a
 * store no SKU reads as purchased.
 */
public class BillingDataSource implements PurchasesUpdatedListener, BillingClientStateListener,
        SkuDetailsResponseListener {
    private static final String TAG = "BillingDataSource";
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L;
    private static final long SKU_DETAILS_REQUERY_TIME = 1000L * 60L * 60L * 4L;
    /**
     * Shared main-thread handler: it runs the reconnect retries and every purchase flow launch,
     * whatever thread the billing callbacks arrive on.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so the unlocked first check in getInstance sees a fully built instance from another
     * thread.
     */
    private static volatile BillingDataSource sInstance;

    public enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED,
    }

    public final BillingClient billingClient;
    public final List<String> knownInAppSkus;
    public final List<String> knownSubscriptionSkus;
    public final Set<String> knownAutoConsumeSkus;
    /**
     * Keyed by every known in-app and subscription SKU; only addSkuLiveData adds entries, so a SKU
     * the store reports that is missing here only gets logged.
     */
    public final Map<String, MutableLiveData<SkuState>> skuStateLiveDataMap = new HashMap<>();
    public final Map<String, MutableLiveData<SkuDetails>> skuDetailsLiveDataMap = new HashMap<>();
    /**
     * The SKUs of each newly acknowledged purchase.
     */
    public final EventLiveData<List<String>> newPurchases = new EventLiveData<>();
    /**
     * The SKUs of each consumed purchase.
     */
    public final EventLiveData<List<String>> consumeResults = new EventLiveData<>();
    /**
     * True while a purchase flow is open; the SKU list is disabled meanwhile.
     */
    public final MutableLiveData<Boolean> isBillingReady = new MutableLiveData<>();
    /**
     * Purchases whose consume call has been sent but not answered yet; it stops a purchase from
     * being consumed twice when two purchase lists overlap.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();
    private boolean billingSetupComplete = false;
    /**
     * Delay before the next reconnect attempt; it doubles after each retry is scheduled and goes
     * back to the start value once setup succeeds.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Starts at minus the requery interval, so elapsedRealtime minus this value already exceeds
     * the interval and the first active details LiveData queries at once.
     */
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;

    private BillingDataSource(Application application, String[] inAppSkus, String[] subscriptionSkus,
            String[] autoConsumeSkus) {
        // Arrays.asList gives a fixed-size list over the caller's array; a null array becomes an
        // empty list, so the loops below need no null checks.
        knownInAppSkus = inAppSkus == null ? new ArrayList<String>() : Arrays.asList(inAppSkus);
        knownSubscriptionSkus = subscriptionSkus == null ? new ArrayList<String>() : Arrays.asList(subscriptionSkus);
        knownAutoConsumeSkus = new HashSet<>();
        if (autoConsumeSkus != null) {
            knownAutoConsumeSkus.addAll(Arrays.asList(autoConsumeSkus));
        }
        // The client reports purchase updates to this object, and pending purchases are enabled so
        // that a PENDING state can reach setSkuStateFromPurchase.
        billingClient = BillingClient.newBuilder(application)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The LiveData maps are filled before startConnection, because the setup callback queries
        // details and purchases that post into these maps.
        addSkuLiveData(knownInAppSkus);
        addSkuLiveData(knownSubscriptionSkus);
        billingClient.startConnection(this);
    }

    /**
     * Only the first call builds the instance; SKU arrays passed in later calls are ignored.
     */
    public static BillingDataSource getInstance(Application application, String[] inAppSkus,
            String[] subscriptionSkus, String[] autoConsumeSkus) {
        if (sInstance == null) {
            synchronized (BillingDataSource.class) {
                if (sInstance == null) {
                    sInstance = new BillingDataSource(application, inAppSkus, subscriptionSkus, autoConsumeSkus);
                }
            }
        }
        return sInstance;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + billingResult.getDebugMessage());
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // The billing client is ready; retries start from the shortest delay again.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            billingSetupComplete = true;
            // Details and owned purchases are both queried as soon as the client is ready, so the
            // states get their first values without waiting for an observer.
            querySkuDetailsAsync();
            refreshPurchases();
        } else {
            retryBillingServiceConnectionWithExponentialBackoff();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Marked as not set up until a later connection attempt succeeds.
        billingSetupComplete = false;
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Schedules a new connection attempt after the current delay, then doubles the delay up to 15
     * minutes. Starting at 1000 ms the waits are 1, 2, 4 ... 512 seconds; 1024 seconds would pass
     * the 900000 ms cap, so each later attempt waits 15 minutes.
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                billingClient.startConnection(BillingDataSource.this);
            }
        }, reconnectMilliseconds);
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Each SKU gets an empty state and an empty details LiveData. The details are queried again
     * when one becomes active and the last answer is older than SKU_DETAILS_REQUERY_TIME.
     */
    private void addSkuLiveData(List<String> skuList) {
        for (String sku : skuList) {
            MutableLiveData<SkuState> skuState = new MutableLiveData<>();
            MutableLiveData<SkuDetails> details = new MutableLiveData<SkuDetails>() {
                @Override
                protected void onActive() {
                    // Compares elapsed time since the last answer with the requery interval; the
                    // time is stamped before querying, so several LiveData becoming active
                    // together start only one query.
                    if (SystemClock.elapsedRealtime() - skuDetailsResponseTime > SKU_DETAILS_REQUERY_TIME) {
                        skuDetailsResponseTime = SystemClock.elapsedRealtime();
                        querySkuDetailsAsync();
                    }
                }
            };
            skuStateLiveDataMap.put(sku, skuState);
            skuDetailsLiveDataMap.put(sku, details);
        }
    }

    /**
     * True once the SKU is purchased and acknowledged. Emits only after the store reported the
     * SKU's state.
     */
    public LiveData<Boolean> getSkuLiveData(String sku) {
        // The mapped LiveData observes the state only while it is itself observed.
        return Transformations.map(skuStateLiveDataMap.get(sku), new Function<SkuState, Boolean>() {
            @Override
            public Boolean apply(SkuState state) {
                return state == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED;
            }
        });
    }

    /**
     * Whether the SKU can be bought: its details are known and it isn't owned.
     */
    public LiveData<Boolean> getSkuEnabled(String sku) {
        // The mediator gets a value at once from updateEnabled, and the two observers, which
        // receive this instance and both sources, are registered on the details and the state.
        MediatorLiveData<Boolean> result = new MediatorLiveData<>();
        LiveData<SkuDetails> skuDetails = skuDetailsLiveDataMap.get(sku);
        LiveData<SkuState> skuState = skuStateLiveDataMap.get(sku);
        updateEnabled(result, skuDetails, skuState);
        result.addSource(skuDetails, new SkuDetailsObserver(this, result, skuDetails, skuState));
        result.addSource(skuState, new SkuStateObserver(this, result, skuDetails, skuState));
        return result;
    }

    /**
     * Enabled needs details and a state that is null or UNPURCHASED. With details loaded and the
     * state PENDING, the result is false; with details loaded and no state reported yet, it is
     * true.
     */
    public void updateEnabled(MediatorLiveData<Boolean> result, LiveData<SkuDetails> skuDetails,
            LiveData<SkuState> skuState) {
        SkuState state = skuState.getValue();
        // A null state counts as buyable, because states are only set once the store has answered
        // a purchase query.
        result.setValue(skuDetails.getValue() != null
                && (state == null || state == SkuState.SKU_STATE_UNPURCHASED));
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        // Only an OK answer updates details; each known SKU's LiveData receives its SkuDetails
        // through postValue, because the answer may come on a thread other than the main one.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    MutableLiveData<SkuDetails> detailsLiveData = skuDetailsLiveDataMap.get(skuDetails.getSku());
                    if (detailsLiveData != null) {
                        detailsLiveData.postValue(skuDetails);
                    } else {
                        Log.e(TAG, "Unknown sku: " + skuDetails.getSku());
                    }
                }
            }
            // Stamping the time on success holds off requeries from onActive for four hours.
            skuDetailsResponseTime = SystemClock.elapsedRealtime();
        } else {
            Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + billingResult.getDebugMessage());
            // On failure the time goes back to minus the interval, so the next LiveData that
            // becomes active queries again.
            skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        }
    }

    /**
     * In-app and subscription SKUs need separate queries because each request carries one SKU
     * type; a type with no known SKUs sends no request. Both answers come to onSkuDetailsResponse.
     */
    private void querySkuDetailsAsync() {
        List<String> inAppSkus = knownSkus(knownInAppSkus);
        if (!inAppSkus.isEmpty()) {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(inAppSkus)
                    .build(), this);
        }
        List<String> subscriptionSkus = knownSkus(knownSubscriptionSkus);
        if (!subscriptionSkus.isEmpty()) {
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.SUBS)
                    .setSkusList(subscriptionSkus)
                    .build(), this);
        }
    }

    /**
     * The given SKUs without empty slots (a SKU the native library doesn't hold is null).
     */
    private static List<String> knownSkus(List<String> skus) {
        // Null entries are left out of the query list.
        List<String> result = new ArrayList<>();
        for (String sku : skus) {
            if (sku != null) {
                result.add(sku);
            }
        }
        return result;
    }

    /**
     * Asks the store again for the owned in-app products and subscriptions.
     */
    public void refreshPurchases() {
        // Each query passes its own type's SKU list, so processPurchaseList resets only SKUs of
        // that type that the store no longer lists; a failed query leaves all states as they were.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                } else {
                    processPurchaseList(list, knownInAppSkus);
                }
            }
        });
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
                } else {
                    processPurchaseList(list, knownSubscriptionSkus);
                }
            }
        });
    }

    /**
     * Posts the state for one SKU; a SKU with no LiveData is only logged.
     */
    private void setSkuState(String sku, SkuState newSkuState) {
        MutableLiveData<SkuState> skuStateLiveData = skuStateLiveDataMap.get(sku);
        if (skuStateLiveData == null) {
            Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
        } else {
            skuStateLiveData.postValue(newSkuState);
        }
    }

    /**
     * Maps the purchase's store state onto each of its known SKUs: PENDING to pending,
     * UNSPECIFIED_STATE to unpurchased, PURCHASED to purchased or purchased-and-acknowledged
     * depending on isAcknowledged. Any other state is logged and posts nothing.
     */
    private void setSkuStateFromPurchase(Purchase purchase) {
        for (String purchaseSku : purchase.getSkus()) {
            MutableLiveData<SkuState> skuStateLiveData = skuStateLiveDataMap.get(purchaseSku);
            if (skuStateLiveData == null) {
                Log.e(TAG, "Unknown SKU " + purchaseSku + ". Check to make sure SKU matches SKUS in the Play developer console.");
                continue;
            }
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PENDING:
                    skuStateLiveData.postValue(SkuState.SKU_STATE_PENDING);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    skuStateLiveData.postValue(SkuState.SKU_STATE_UNPURCHASED);
                    break;
                case Purchase.PurchaseState.PURCHASED:
                    if (purchase.isAcknowledged()) {
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    } else {
                        skuStateLiveData.postValue(SkuState.SKU_STATE_PURCHASED);
                    }
                    break;
                default:
                    Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

    /**
     * Sets the state of each purchased SKU, consumes or acknowledges new purchases, and marks every
     * SKU of skusToUpdate that isn't in the list as unpurchased.
     */
    private void processPurchaseList(List<Purchase> purchases, List<String> skusToUpdate) {
        // Collects every known SKU seen in the list, pending ones included, so the reset loop at
        // the end leaves them alone.
        HashSet<String> updatedSkus = new HashSet<>();
        if (purchases != null) {
            for (final Purchase purchase : purchases) {
                for (String sku : purchase.getSkus()) {
                    if (skuStateLiveDataMap.get(sku) == null) {
                        Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
                        continue;
                    }
                    updatedSkus.add(sku);
                }
                // Only purchased items are acted upon; pending ones wait for a later update.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    setSkuStateFromPurchase(purchase);
                    continue;
                }
                boolean isConsumable = false;
                // The state is posted before any acknowledge or consume call, so observers see
                // PURCHASED while that call is running.
                setSkuStateFromPurchase(purchase);
                // A purchase is consumed only when its SKUs are auto-consume ones. Example:
                // ["coin", "gem"] with both auto-consume is consumed; ["coin", "premium"] with
                // only coin auto-consume hits a non-consumable SKU after a consumable one, logs
                // the mixture and is acknowledged instead.
                for (String sku : purchase.getSkus()) {
                    if (knownAutoConsumeSkus.contains(sku)) {
                        isConsumable = true;
                    } else if (isConsumable) {
                        Log.e(TAG, "Purchase cannot contain a mixture of consumable and non-consumable items: "
                                + purchase.getSkus().toString());
                        isConsumable = false;
                        break;
                    }
                }
                if (isConsumable) {
                    consumePurchase(purchase);
                } else if (!purchase.isAcknowledged()) {
                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build(), new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            // After a successful acknowledgement each SKU is marked
                            // purchased-and-acknowledged and the SKU list is reported once on
                            // newPurchases; a failed acknowledgement posts nothing, so the state
                            // stays PURCHASED.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                for (String sku : purchase.getSkus()) {
                                    setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                }
                                newPurchases.postValue(purchase.getSkus());
                            }
                        }
                    });
                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
        }
        // A null skusToUpdate, as passed by onPurchasesUpdated, skips the reset, since a purchase
        // update lists only the purchases it concerns and not every owned one.
        if (skusToUpdate != null) {
            for (String sku : skusToUpdate) {
                if (!updatedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    /**
     * Consumes a purchase; its SKUs go back to unpurchased and are reported on consumeResults.
     */
    public void consumePurchase(final Purchase purchase) {
        // A purchase already waiting for its consume answer is skipped, so a second list holding
        // the same purchase sends no second consume call.
        if (purchaseConsumptionInProcess.contains(purchase)) {
            return;
        }
        purchaseConsumptionInProcess.add(purchase);
        billingClient.consumeAsync(ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The purchase leaves the in-process set whatever the result, so after a failed
                // consume a later purchase list can try again.
                purchaseConsumptionInProcess.remove(purchase);
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Consumption successful. Delivering entitlement.");
                    // The SKUs are reported on consumeResults before their states go back to
                    // unpurchased, which makes them buyable again.
                    consumeResults.postValue(purchase.getSkus());
                    for (String sku : purchase.getSkus()) {
                        setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                    }
                } else {
                    Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    /**
     * Opens the store's purchase flow for a SKU whose details are known. For a subscription, an
     * owned one of upgradeSkus is replaced by it.
     */
    public void launchPurchase(final Activity activity, String sku, final String... upgradeSkus) {
        MutableLiveData<SkuDetails> skuDetailsLiveData = skuDetailsLiveDataMap.get(sku);
        // Without loaded details the flow cannot be built, so the call returns after logging and
        // opens no flow.
        final SkuDetails skuDetails = skuDetailsLiveData == null ? null : skuDetailsLiveData.getValue();
        if (skuDetails == null) {
            Log.e(TAG, "SkuDetails not found for: " + sku);
            return;
        }
        final BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
        billingFlowParamsBuilder.setSkuDetails(skuDetails);
        // With no upgrade SKUs the flow opens at once as a plain purchase.
        if (upgradeSkus == null || upgradeSkus.length == 0) {
            launchBillingFlow(activity, billingFlowParamsBuilder);
            return;
        }
        // The owned subscriptions are queried to find the one to replace. If the query fails, or
        // finds none, the flow still opens as a new purchase.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                List<Purchase> heldSubscriptions = new LinkedList<>();
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
                } else if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        for (String upgradeSku : upgradeSkus) {
                            if (purchase.getSkus().contains(upgradeSku)) {
                                heldSubscriptions.add(purchase);
                            }
                        }
                    }
                }
                // Only exactly one matching purchase gives an old token to replace; two or more
                // are logged and the flow opens without update parameters.
                if (heldSubscriptions.size() == 1) {
                    billingFlowParamsBuilder.setSubscriptionUpdateParams(
                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                    .setOldSkuPurchaseToken(heldSubscriptions.get(0).getPurchaseToken())
                                    .build());
                } else if (heldSubscriptions.size() > 1) {
                    Log.e(TAG, heldSubscriptions.size() + " subscriptions subscribed to. Upgrade not possible.");
                }
                launchBillingFlow(activity, billingFlowParamsBuilder);
            }
        });
    }

    private void launchBillingFlow(final Activity activity, final BillingFlowParams.Builder builder) {
        // The flow is launched on the main thread; the query answers may come on another one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The builder is built on the main thread just before launching, after any
                // subscription update parameters were added.
                BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // setValue is used rather than postValue because this runs on the main thread
                    // through the handler.
                    isBillingReady.setValue(true);
                } else {
                    Log.e(TAG, "Billing failed: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (list != null) {
                    // The list goes through the same processing as a refresh, but with no SKU
                    // list, so SKUs absent from this update keep their current state.
                    processPurchaseList(list, null);
                } else {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play does not recognize the "
                        + "configuration. If you are just getting started, make sure you have configured the "
                        + "application correctly in the Google Play Console. The SKU product ID must match and "
                        + "the APK you are using must be signed with release keys.");
                break;
            default:
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
        }
        // Every result, success, cancel or error alike, lowers the flag that launchBillingFlow
        // raised, so the SKU list is enabled again when the flow ends.
        isBillingReady.postValue(false);
    }
}
