// Stands in for the app's backend purchase validation (a Cloud Function that asks Google Play for a subscription's
// receipt): for each new `purchase_validation/request/<id>` it writes `purchase_validation/response/<encodedOrderID>`
// = {receipt: {expiryTimeMillis: "<ms>"}} when the order, SKU and token are those of a purchase recorded with
// `BillingClient.recordPurchaseForTest` (a 30-day term from the purchase), else {receipt: {error: "..."}}.
package com.android.billingclient.api

import android.util.Base64
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerFunctions

internal object PurchaseValidation {
    /**
     * Every SKU gets 30 days here, unlike Google Play, where the expiry follows the plan's period.
     */
    private const val TERM_MS = 30L * 24 * 60 * 60 * 1000

    fun register() = ServerFunctions.onWrite("purchase_validation/request/{id}") { _, before, after ->
        val request = after.value as? Map<*, *>
        val encodedOrderId = request?.get("encodedOrderID") as? String
        if (before.exists() || encodedOrderId == null) return@onWrite
        val purchase = BillingClient.owned.firstOrNull {
            encode(it.orderId) == encodedOrderId && it.sku == request["sku"] && it.purchaseToken == request["token"]
        }
        val receipt = if (purchase != null) mapOf("expiryTimeMillis" to (purchase.purchaseTime + TERM_MS).toString())
            else mapOf("error" to "The purchase token does not match an order of this product.")
        FirebaseDatabase.getInstance().getReference("purchase_validation/response/$encodedOrderId").setValue(mapOf("receipt" to receipt))
    }

    private fun encode(orderId: String) =
        Base64.encodeToString(orderId.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
