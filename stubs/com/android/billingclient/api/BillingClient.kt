// Stands in for the Play Billing Library (com.android.billingclient:billing 2.x, not served). It answers unpaid:
// the store sells three subscription plans (P1M, P6M, P1Y), given to the SKUs asked for in the order asked; a
// purchase flow can't be paid here and reports USER_CANCELED; queryPurchases lists only purchases that a test
// recorded with `BillingClient.recordPurchaseForTest(sku)`. Answers come on the main looper.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class BillingResult internal constructor(val responseCode: Int)

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult?)
    fun onBillingServiceDisconnected()
}

interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult?, purchases: MutableList<Purchase>?)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult?, skuDetailsList: MutableList<SkuDetails>?)
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object SkuType {
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener).also { clients += it }
    }

    /**
     * This always reports OK and never calls onBillingServiceDisconnected, while the real client
     * can fail to connect or lose its connection.
     */
    fun startConnection(listener: BillingClientStateListener) = onMain { listener.onBillingSetupFinished(BillingResult(OK)) }

    /** Only asked about subscriptions, which the store supports. */
    fun isFeatureSupported(feature: String) = BillingResult(OK)

    fun launchBillingFlow(activity: Activity?, params: BillingFlowParams): BillingResult {
        onMain { listener?.onPurchasesUpdated(BillingResult(USER_CANCELED), null) }
        return BillingResult(OK)
    }

    /** Only asked about subscriptions (type "subs"), the only kind the store sells. */
    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        // SKUs after the third get no details here. The real client asks Play for each SKU.
        val details = params.skus.zip(PLANS) { sku, plan -> SkuDetails(sku, plan.first, plan.second) }
        onMain { listener.onSkuDetailsResponse(BillingResult(OK), details.toMutableList()) }
    }

    /** Only asked about subscriptions ([SkuType.SUBS]), the only kind that can be owned. */
    fun queryPurchases(skuType: String) = Purchase.PurchasesResult(BillingResult(OK), owned.toMutableList())

    companion object {
        private const val OK = 0
        private const val USER_CANCELED = 1
        private val PLANS = listOf("P1M" to 9_990_000L, "P6M" to 39_990_000L, "P1Y" to 59_990_000L)
        private val clients = CopyOnWriteArrayList<BillingClient>()
        /** Subscriptions owned by the device's account. */
        internal val owned = CopyOnWriteArrayList<Purchase>()

        init {
            PurchaseValidation.register()
        }

        @JvmStatic
        fun newBuilder(context: Context) = Builder()

        /** Test-only: records an owned subscription to [sku], as if bought; reported to every client's listener. */
        fun recordPurchaseForTest(sku: String) {
            val digits = (1..17).map { (0..9).random() }.joinToString("")
            val orderId = "GPA.${digits.substring(0, 4)}-${digits.substring(4, 8)}-${digits.substring(8, 12)}-${digits.substring(12)}"
            val purchase = Purchase(orderId, UUID.randomUUID().toString(), sku, System.currentTimeMillis())
            owned += purchase
            clients.forEach { client -> onMain { client.listener?.onPurchasesUpdated(BillingResult(OK), mutableListOf(purchase)) } }
        }

        private fun onMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}

/** No purchase can be paid here, so the flow needs nothing of what it is given. */
class BillingFlowParams private constructor() {
    class Builder internal constructor() {
        fun setSkuDetails(skuDetails: SkuDetails) = this
        fun setOldSku(oldSku: String) = this
        fun build() = BillingFlowParams()
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetailsParams private constructor(internal val skus: List<String>) {
    class Builder internal constructor() {
        private var skus = listOf<String>()
        fun setSkusList(skus: List<String>) = apply { this.skus = skus.toList() }
        /** Always "subs": subscriptions are all the store sells. */
        fun setType(type: String) = this
        fun build() = SkuDetailsParams(skus)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class SkuDetails internal constructor(val sku: String, val subscriptionPeriod: String, val priceAmountMicros: Long) {
    val priceCurrencyCode = "USD"
    val price: String = NumberFormat.getCurrencyInstance(Locale.US).format(priceAmountMicros / 1_000_000.0)
}

class Purchase internal constructor(val orderId: String, val purchaseToken: String, val sku: String, val purchaseTime: Long) {
    val purchaseState = PurchaseState.PURCHASED

    object PurchaseState {
        const val PURCHASED = 1
    }

    class PurchasesResult internal constructor(val billingResult: BillingResult, val purchasesList: MutableList<Purchase>?) {
        val responseCode get() = billingResult.responseCode
    }
}
