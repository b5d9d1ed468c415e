package com.zalvivan.earnings

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Google Play Billing for the app's two subscriptions: a monthly plan and a weekly one.
 *
 * [handle] acknowledges every purchase of either plan that is not yet acknowledged.
 */
object PlayBilling {

    const val MONTHLY = "mate_monthly"
    const val WEEKLY  = "mate_weekly"

    /** Whether this account holds a purchased monthly or weekly plan. */
    val active = MutableStateFlow(false)

    /** id → details, fetched live from Google Play so the price on screen is theirs. */
    val products = MutableStateFlow<Map<String, ProductDetails>>(emptyMap())

    /** Message shown when Google Play returned no plans or a plan isn't loaded yet. */
    val problem = MutableStateFlow<String?>(null)

    private var client: BillingClient? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun init(context: Context) {
        if (client != null) return
        client = BillingClient.newBuilder(context.applicationContext)
            .setListener { result, list ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    scope.launch { handle(list.orEmpty()) }
                }
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build()
        connect()
    }

    private fun connect() {
        client?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    scope.launch {
                        refresh()
                        loadProducts()
                    }
                }
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Ask Google Play what is actually true about this account right now. */
    suspend fun refresh() {
        val c = client ?: return
        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
        val result = c.queryPurchasesAsync(params)
        handle(result.purchasesList)
    }

    private suspend fun handle(purchases: List<Purchase>) {
        var activeOne = false
        for (p in purchases) {
            if (p.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (p.products.none { it == MONTHLY || it == WEEKLY }) continue
            if (!p.isAcknowledged) {
                client?.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                )
            }
            activeOne = true
        }
        active.value = activeOne
    }

    /** Pull live details so the buy buttons show Google Play's price, in its currency. */
    private suspend fun loadProducts() {
        val c = client ?: return
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(MONTHLY, WEEKLY).map {
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                }
            ).build()
        val list = c.queryProductDetails(params).productDetailsList.orEmpty()
        products.value = list.associateBy { it.productId }
        problem.value = if (list.isEmpty()) "Google Play isn't answering. Try again in a minute." else null
    }

    /** The live, formatted price for a plan — null when it isn't known. */
    fun price(id: String): String? {
        val pd = products.value[id] ?: return null
        val offer = pd.subscriptionOfferDetails ?: return null
        // The last paid pricing phase is the recurring price; earlier ones may be a trial.
        val phases = offer.flatMap { it.pricingPhases.pricingPhaseList }
        return phases.lastOrNull { it.priceAmountMicros > 0 }?.formattedPrice
    }

    /** Whether any offer of the plan carries a free pricing phase. */
    fun trialOffered(id: String): Boolean {
        val pd = products.value[id] ?: return false
        val offer = pd.subscriptionOfferDetails ?: return false
        return offer.any { o -> o.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L } }
    }

    fun buy(activity: Activity, id: String) {
        val pd = products.value[id]
        if (pd == null) {
            problem.value = "Google Play isn't answering. Try again in a minute."
            return
        }
        // Take the offer that has the free trial when there is one, else the first offer.
        val offer = pd.subscriptionOfferDetails
        val chosen = offer?.firstOrNull { o -> o.pricingPhases.pricingPhaseList.any { it.priceAmountMicros == 0L } }
            ?: offer?.firstOrNull()
            ?: return
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(pd)
                        .setOfferToken(chosen.offerToken)
                        .build()
                )
            ).build()
        client?.launchBillingFlow(activity, params)
    }

    /** Play Store's own subscription manager — cancellation lives there, not here. */
    fun manageUrl(packageName: String): String =
        "https://play.google.com/store/account/subscriptions?package=$packageName"
}
