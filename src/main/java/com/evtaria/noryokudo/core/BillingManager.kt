/*
 * Runs the Play Billing client for the VIP products. loadProducts connects and caches the product
 * details, and launchPurchase can only start a purchase for a product found in that cache, so a
 * load must finish first. The client's purchase listener and restorePurchases both pass purchases
 * to verify. verify has the server check the token, acknowledges the purchase with Play, then
 * calls onVipChanged. All of this runs in one main-thread scope, and destroy cancels that scope
 * and ends the connection.
 */
package com.evtaria.noryokudo.core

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
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * VIP purchases through Google Play Billing: monthly and yearly subscriptions, a lifetime one-time
 * product. A purchase counts only once the server has verified its token
 * ([NoryokudoApi.verifyIapGooglePlay]); then [onVipChanged] runs. Without the Play Store (no
 * billing service) it connects to nothing, loads no products and nothing becomes paid.
 */
class BillingManager(
    appContext: Context,
    private val userEmail: String,
    private val onVipChanged: () -> Unit,
    private val onError: (String) -> Unit,
) {
    companion object {
        const val MONTHLY = "com.evtaria.noryokudo.vip.monthly"
        const val YEARLY = "com.evtaria.noryokudo.vip.yearly"
        const val LIFETIME = "com.evtaria.noryokudo.vip.lifetime"
    }

    /**
     * SupervisorJob keeps one failed verification from cancelling the others launched in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Only loadProducts fills this list, so launchPurchase reports "not ready" until a load has
     * returned that product id.
     */
    private var products: List<ProductDetails> = emptyList()

    private val client: BillingClient = BillingClient.newBuilder(appContext)
        .setListener { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Each purchase is verified in its own coroutine, and a null list counts as empty.
                purchases.orEmpty().forEach { p -> scope.launch { verify(p) } }
            } else if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                // Reached for every non-OK code except USER_CANCELED, so backing out of the
                // purchase sheet shows no error.
                onError("Thanh toán không thành công (${result.responseCode}).")
            }
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Connects through the library's own callback; false when the service is missing or silent. */
    private suspend fun connect(): Boolean {
        if (client.isReady) return true
        // If no callback comes within 10 seconds, the timeout yields null and the elvis turns it
        // into false.
        return withTimeoutOrNull(10_000) {
            suspendCancellableCoroutine { cont ->
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // The isActive check stops a second resume, since a disconnect can follow
                        // setup or come after the timeout has cancelled the wait.
                        if (cont.isActive) cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                    }
                    override fun onBillingServiceDisconnected() {
                        if (cont.isActive) cont.resume(false)
                    }
                })
            }
        } ?: false
    }

    suspend fun loadProducts(): List<ProductDetails> {
        if (!connect()) {
            onError("Không kết nối được Google Play.")
            return emptyList()
        }
        fun query(type: String, vararg ids: String) = QueryProductDetailsParams.newBuilder().setProductList(
            ids.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type).build() }
        ).build()
        // Subscriptions and the one-time product are queried separately, with one product type per
        // query. A missing list counts as empty, so the cache can hold fewer than three products.
        products = client.queryProductDetails(query(BillingClient.ProductType.SUBS, MONTHLY, YEARLY)).productDetailsList.orEmpty() +
            client.queryProductDetails(query(BillingClient.ProductType.INAPP, LIFETIME)).productDetailsList.orEmpty()
        return products
    }

    /** Sends the store's owned purchases to the server again (a new device, a reinstall). */
    suspend fun restorePurchases() {
        // When Play is unreachable this returns silently, unlike loadProducts, which reports the
        // failure.
        if (!connect()) return
        for (type in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
            val owned = client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build())
            // Purchases are verified one after another, and verify skips any that are not in the
            // PURCHASED state.
            owned.purchasesList.forEach { verify(it) }
        }
    }

    fun launchPurchase(activity: Activity, productId: String) {
        val details = products.firstOrNull { it.productId == productId }
            ?: return onError("Gói này chưa sẵn sàng trên Google Play.")
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // A subscription takes its first offer's token; the lifetime product has no subscription
        // offers, so no token is set.
        details.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        val result = client.launchBillingFlow(
            activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build()
        )
        // Only the launch is checked here; the outcome of the purchase arrives later through the
        // client's listener.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onError("Không mở được thanh toán (${result.responseCode}).")
        }
    }

    /** A paid purchase: the server verifies the token first, then it is acknowledged with Play. */
    private suspend fun verify(p: Purchase) {
        // Pending purchases and those in an unknown state are not sent for verification.
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return
        runCatching {
            // Only the purchase's first product id goes to the server. Acknowledging waits until
            // the server call succeeds, and an exception from either step goes to onFailure
            // instead of onVipChanged.
            NoryokudoApi.verifyIapGooglePlay(userEmail, p.purchaseToken, p.products.first())
            if (!p.isAcknowledged) {
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build())
            }
        }.onSuccess { onVipChanged() }.onFailure { onError(it.message ?: "Không xác minh được giao dịch.") }
    }

    fun destroy() {
        // Cancelling the scope stops any verification still running, then the Play connection is
        // closed.
        scope.cancel()
        client.endConnection()
    }
}
