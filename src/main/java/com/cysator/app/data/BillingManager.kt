package com.cysator.app.data

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Google Play Billing wrapper for the premium products: monthly / yearly
 * subscriptions and a one-time lifetime unlock.
 *
 * Play Billing calls that may throw are wrapped so they never crash the app.
 * Prices are exposed as a snapshot map so Compose recomposes as they load.
 */
class BillingManager(
    context: Context,
    private val onPremium: (Boolean) -> Unit,
) : PurchasesUpdatedListener, BillingClientStateListener {

    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    private val details = HashMap<String, ProductDetails>()
    val prices: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>()
    private val handler = Handler(Looper.getMainLooper())
    private var reconnectDelayMs = 1000L
    private var closed = false

    init { connect() }

    private fun connect() {
        runCatching { client.startConnection(this) }
    }

    override fun onBillingSetupFinished(result: BillingResult) {
        if (result.responseCode == BillingResponseCode.OK) {
            reconnectDelayMs = 1000L
            queryProducts()
            restore()
        }
    }

    override fun onBillingServiceDisconnected() {
        if (closed) return
        // Exponential backoff, capped at one minute.
        handler.postDelayed({ if (!closed) connect() }, reconnectDelayMs)
        reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(60_000L)
    }

    private fun queryProducts() {
        fun query(ids: List<String>, type: String) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(ids.map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(type)
                        .build()
                })
                .build()
            client.queryProductDetailsAsync(params) { _, list ->
                handler.post {
                    list.forEach { pd ->
                        details[pd.productId] = pd
                        priceFor(pd.productId)?.let { prices[pd.productId] = it }
                    }
                }
            }
        }
        query(SUBS, BillingClient.ProductType.SUBS)
        query(listOf(LIFETIME), BillingClient.ProductType.INAPP)
    }

    /** True once the product's localized details (incl. price) are available. */
    fun isReady(productId: String): Boolean = details.containsKey(productId)

    /**
     * The full (post-trial) recurring price for a subscription, falling back to
     * the one-time price for the lifetime product.
     */
    fun priceFor(productId: String): String? {
        val pd = details[productId] ?: return null
        pd.oneTimePurchaseOfferDetails?.formattedPrice?.let { return it }
        val phases = pd.subscriptionOfferDetails?.firstOrNull()?.pricingPhases
            ?.pricingPhaseList ?: return null
        return phases.lastOrNull()?.formattedPrice
    }

    /**
     * ISO-8601 billing period of the free trial phase for a subscription
     * (e.g. "P7D", "P1W"), or null when none is offered.
     */
    fun trialPeriodFor(productId: String): String? {
        val pd = details[productId] ?: return null
        val phases = pd.subscriptionOfferDetails?.firstOrNull()?.pricingPhases
            ?.pricingPhaseList ?: return null
        return phases.firstOrNull { it.priceAmountMicros == 0L }?.billingPeriod
    }

    /** Refreshes entitlement (and re-fetches details if we're not yet connected). */
    fun refresh() {
        if (client.isReady) restore() else connect()
    }

    // Delivers premium state on the main thread.
    private fun postPremium(v: Boolean) = handler.post { onPremium(v) }

    /**
     * Queries active subs + inapps and unlocks if any known product is owned.
     *
     * [onResult] receives whether a known, purchased product was found.
     * onPremium(false) fires only when all queries succeeded and nothing is owned.
     */
    fun restore(onResult: ((Boolean) -> Unit)? = null) {
        var pending = 2
        var owned = false
        var allOk = true
        fun finish() {
            if (--pending == 0) {
                // Only revoke when all queries succeeded and found nothing
                // (otherwise a transient Play error must not strip access).
                if (owned) postPremium(true)
                else if (allOk) postPremium(false)
                // Whether something was found is reported even after a
                // partial failure.
                onResult?.let { cb -> handler.post { cb(owned) } }
            }
        }
        listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP).forEach { type ->
            val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
            client.queryPurchasesAsync(params) { result, purchases ->
                if (result.responseCode != BillingResponseCode.OK) allOk = false
                purchases.forEach { p ->
                    if (p.products.any { it in ALL }) {
                        if (p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                            owned = true
                            acknowledge(p)
                        }
                    }
                }
                finish()
            }
        }
    }

    /**
     * Starts the Play purchase sheet. Returns false when the product can't be
     * launched (details not loaded / flow refused) so the caller can fall back.
     */
    fun launchPurchase(activity: Activity, productId: String): Boolean {
        val pd = details[productId]
        if (pd == null) {   // details not loaded: re-query for next tap
            if (client.isReady) queryProducts() else connect()
            return false
        }
        val pdParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(pd)
        pd.subscriptionOfferDetails?.firstOrNull()?.offerToken
            ?.let(pdParams::setOfferToken)
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(pdParams.build()))
            .build()
        val result = runCatching { client.launchBillingFlow(activity, flow) }.getOrNull()
        return result?.responseCode == BillingResponseCode.OK
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingResponseCode.OK -> purchases?.forEach { p ->
                if (p.products.any { it in ALL } &&
                    p.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    postPremium(true)
                    acknowledge(p)
                } else if (p.purchaseState == Purchase.PurchaseState.PENDING) {
                    // Pending/deferred payment: nothing to unlock yet.
                    Log.i("Billing", "Purchase pending: ${p.products}")
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> restore()   // re-unlock via owned list
            else -> {}   // user cancelled / transient: no state change
        }
    }

    private fun acknowledge(p: Purchase) {
        if (p.purchaseState == Purchase.PurchaseState.PURCHASED && !p.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(p.purchaseToken).build()
            client.acknowledgePurchase(params) { /* pro already unlocked */ }
        }
    }

    /** Ends the Play connection and stops reconnect attempts. */
    fun close() {
        closed = true
        handler.removeCallbacksAndMessages(null)
        runCatching { client.endConnection() }
    }

    companion object {
        const val MONTHLY = "com.sampledev.backtrack.premium.monthly"
        const val YEARLY = "com.sampledev.backtrack.premium.yearly"
        const val LIFETIME = "com.sampledev.backtrack.premium.lifetime"
        val SUBS = listOf(MONTHLY, YEARLY)
        val ALL = listOf(MONTHLY, YEARLY, LIFETIME)
    }
}
