/*
 * Sells subscriptions through Google Play Billing and checks each purchase against a request and
 * response exchange in a Firebase Realtime Database. Any call that needs the billing client goes
 * through executeStoreServiceRequest, which connects first when needed. Purchases reported by the
 * billing client, or found by queryPurchases, pass through handlePurchase to validatePurchase.
 * validatePurchase reads a stored response keyed by the encoded order id, and if that response is
 * missing, an error or expired, it deletes it and purchaseNeedsRevalidating asks for a new one. A
 * future expiry updates subscriptionExpiration, which is persisted to shared preferences, and
 * onPurchaseValidated records the purchase and broadcasts it; setProductIDs must run before any
 * call that reads the three lateinit SKU fields.
 */
package com.alvovia.dropletsdk.Services

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.DropletConstants
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Date

object StoreService: PurchasesUpdatedListener, SkuDetailsResponseListener {
    /**
     * Optional receiver of progress callbacks; every call uses ?. so nothing is reported while it
     * is null.
     */
    var listener: StoreServiceListener? = null
    /**
     * Becomes true only when setup reports response code 0 and false again on disconnect;
     * executeStoreServiceRequest reads it to decide whether to connect first.
     */
    var mBillingServiceConnected: Boolean = false
    lateinit var mBillingClient: BillingClient
    /**
     * Holds whatever the last onSkuDetailsResponse delivered, so it is null until the first query
     * completes, and a null result clears an earlier list.
     */
    var productDetailsList: List<SkuDetails>? = null
    /**
     * Only onPurchaseValidated adds to this list and nothing here removes from it; the
     * is...Subscribed checks only test whether a matching SKU is present.
     */
    private val purchases: ArrayList<Purchase> = ArrayList()
    lateinit var monthlySku: String
    lateinit var biannuallySku: String
    lateinit var annuallySku: String
    /**
     * The setter writes each value to shared preferences as epoch milliseconds before storing it,
     * so the init block can restore it in a new process; Date(0) means no subscription, because it
     * is never after the current time.
     */
    var subscriptionExpiration: Date = Date(0)
        get() = field
        set(value) {
            val sp = PreferenceManager.getDefaultSharedPreferences(
                DropletBaseApp.applicationContext()
            )
            val editor = sp.edit()
            editor.putLong("tmp_subs_date", value.time)
            editor.apply()
            field = value
        }

    /**
     * Restoring through the setter writes the same value back to preferences; with no saved key
     * the default 0 gives Date(0).
     */
    init {
        ConnectionService.connected
        val builder = BillingClient.newBuilder(
            DropletBaseApp.applicationContext()
        )
        builder.setListener(this)
        // Pending purchases must be enabled before build(); they still go no further than
        // handlePurchase, which acts only on PURCHASED.
        builder.enablePendingPurchases()
        mBillingClient = builder.build()

        val sp = PreferenceManager.getDefaultSharedPreferences(
            DropletBaseApp.applicationContext()
        )
        val subsDate = sp.getLong("tmp_subs_date", 0)
        subscriptionExpiration = Date(subsDate)
    }

    private fun handlePurchase(purchase: Purchase) {
        Log.d("DropletDebug", "Handling purchase")
        // Pending and unspecified states are dropped here, so only completed purchases trigger
        // validation and the validatingPurchase callback.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            listener?.validatingPurchase()
            validatePurchase(purchase)
        }
    }

    /**
     * The callback runs only when setup returns code 0; on any other code it is not run and
     * nothing is reported.
     */
    private fun startServiceConnection(function: (() -> Unit)?) {
        mBillingClient.startConnection(object:
            BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                if (billingResult?.responseCode == 0) {
                    mBillingServiceConnected = true
                    if (function != null) function()
                }
            }

            override fun onBillingServiceDisconnected() {
                mBillingServiceConnected = false
            }
        })
    }

    /**
     * Runs the request at once when connected, otherwise defers it until setup succeeds.
     */
    fun executeStoreServiceRequest(request: () -> Unit) {
        if (mBillingServiceConnected) {
            request()
        } else {
            startServiceConnection(request)
        }
    }
    fun initiatePurchaseFlow(activity: Activity?, sku: String, currentSku: String?) {
        // The mutable property is copied into a local so that the null check can smart-cast it;
        // with no loaded details or no matching SKU the method returns without launching anything.
        val productDetailsList = productDetailsList
        if (productDetailsList != null) {
            val skuDetails = productDetailsList.find { sku == it.sku }
            if (skuDetails != null) {
                executeStoreServiceRequest {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)

                    // A non-null currentSku is passed as the old SKU, so the flow replaces that
                    // subscription instead of adding another.
                    if (currentSku != null) {
                        flowParams.setOldSku(currentSku)
                    }
                    mBillingClient.launchBillingFlow(activity, flowParams.build())
                }
            }
        }
    }
    /**
     * Needs setProductIDs beforehand: with at least one validated purchase, reading the unset
     * lateinit annuallySku throws.
     */
    fun isAnnuallySubscribed() : Boolean {
        for (purchase in purchases) {
            val skus = purchase.sku
            if (skus == annuallySku) return true
        }
        return false
    }

    fun isBiannuallySubscribed() : Boolean {
        for (purchase in purchases) {
            val skus = purchase.sku
            if (skus == biannuallySku) return true
        }
        return false
    }

    fun isMonthlySubscribed() : Boolean {
        for (purchase in purchases) {
            val skus = purchase.sku
            if (skus == monthlySku) return true
        }
        return false
    }

    /**
     * Based on the stored expiry rather than the purchases list, so an expiry restored from
     * preferences can make this true before anything is validated in this process.
     */
    fun isSubscribed() : Boolean {
        Log.d("DropletDebug", "Subs Expiration Time: ${subscriptionExpiration.time}")
        return subscriptionExpiration.after(Date())
    }

    /**
     * Sends a local broadcast so receivers in this app learn the status changed, then notifies the
     * listener.
     */
    fun onPurchaseValidated(purchase: Purchase) {
        purchases.add(purchase)
        LocalBroadcastManager.getInstance(DropletBaseApp.applicationContext()).sendBroadcast(
            Intent(DropletConstants.subscriptionStatusUpdatedBroadcast))
        listener?.purchaseValidated()
    }

    // Purchase listener
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchaseList: MutableList<Purchase>?) {
        Log.d("DropeltDebug", "Purchases updated!")
        // Code 0 is the billing library's OK result; queryPurchases also feeds its results through
        // here, so purchases it finds are validated the same way as new ones.
        if (billingResult?.responseCode == 0 && purchaseList != null) {
            for (purchase in purchaseList) {
                handlePurchase(purchase)
            }
        } else if (billingResult?.responseCode == 1) {
            // The user cancelled the purchase flow; nothing to do.
        }
    }

    // Response listener
    override fun onSkuDetailsResponse(
        billingResult: BillingResult?,
        skuDetailsList: MutableList<SkuDetails>?
    ) {
        // Stored whatever the result code is, then the listener is told to re-read
        // productDetailsList.
        productDetailsList = skuDetailsList
        listener?.productDetailsUpdated()
    }
    /**
     * Called by validatePurchase with the response reference for this order; returns silently when
     * no user is signed in.
     */
    fun purchaseNeedsRevalidating(
        responseRef: DatabaseReference,
        purchase: Purchase
    ) {
        Log.d("DropletDebug", "Revalidating purchase")
        val user = AuthService.currentUser ?: return
        // URL-safe Base64 with no wrapping or padding gives no '/' characters, so the id fits in
        // one database path segment and matches the key validatePurchase reads.
        val encodedOrderId = Base64.encodeToString(
            purchase.orderId.toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )
        val value = mapOf(
            "packageName" to DropletBaseApp.applicationContext().packageName,
            "sku" to purchase.sku,
            "token" to purchase.purchaseToken,
            "encodedOrderID" to encodedOrderId,
            "userID" to user.uid
        )
        Log.d("DropletDebug", "Have user, revalidating. Encoded Order ID: $encodedOrderId")
        val validationRef: DatabaseReference = FirebaseDatabase.getInstance().getReference("purchase_validation/request")
        // push() gives each request its own generated key under the request node.
        validationRef.push().setValue(value)
        // This listener stays registered across changes, so it first sees the empty node and then
        // waits until a response is written there.
        responseRef.addValueEventListener(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // An absent snapshot is ignored here, which keeps the listener waiting instead of
                // reporting an error.
                if (snapshot.exists()) {
                    Log.d("DropletDebug", "Got validation response")
                    var expirationTimeMillis: Long = 0
                    val responseObject = snapshot.getValue(false)
                    if (responseObject is Map<*,*>) {
                        Log.d("DropletDebug", "Have validation object as map")
                        val responseSkuDetails = responseObject["receipt"]
                        if (responseSkuDetails is Map<*,*>) {
                            Log.d("DropletDebug", "Have validation receipt as map")
                            // An error receipt deletes the response node and then falls through to
                            // the error report below.
                            if (responseSkuDetails.containsKey("error")) {
                                Log.d("DropletDebug", "Validation produced an error!")
                                snapshot.ref.removeValue()
                            } else {
                                // The expiry is expected as a decimal string of milliseconds; a
                                // value of any other type falls through to the error path.
                                val millisString = responseSkuDetails["expiryTimeMillis"]
                                if (millisString is String) {
                                    expirationTimeMillis = millisString.toLong()
                                    Log.d("DropletDebug", "Have validation expiry time in millis")
                                    subscriptionExpiration = Date(expirationTimeMillis)
                                    // An expiry that has already passed also falls through, and
                                    // the error path then resets subscriptionExpiration to
                                    // Date(0).
                                    if (subscriptionExpiration.after(Date())) {
                                        onPurchaseValidated(purchase)
                                        return
                                    }
                                }
                            }
                        }
                    }
                    listener?.errorValidatingPurchase()
                    subscriptionExpiration = Date(0)
                    snapshot.ref.removeEventListener(this)
                }
            }

            // A cancelled read removes this listener without notifying the StoreServiceListener.
            override fun onCancelled(error: DatabaseError) {
                responseRef.removeEventListener(this)
            }
        })

    }

    fun queryProductSKUDetails() {
        executeStoreServiceRequest {
            // Reading these lateinit fields throws if setProductIDs has not run.
            val skuList = listOf(monthlySku, biannuallySku, annuallySku)
            val params =
                SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType("subs")
            // Passing this routes the result to onSkuDetailsResponse.
            mBillingClient.querySkuDetailsAsync(params.build(), this)
        }
    }

    fun queryPurchases() {
        executeStoreServiceRequest {
            // A non-zero code only logs, so no callback reaches the listener.
            val purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS)
            if (purchasesResult.responseCode == 0) {
                onPurchasesUpdated(purchasesResult.billingResult, purchasesResult.purchasesList)
            } else {
                Log.e("DropletDebug", "Got an error response trying to query subscription purchases")
            }
        }
    }

    /**
     * Must be called before queryProductSKUDetails and the is...Subscribed checks, because it sets
     * the lateinit SKU fields.
     */
    fun setProductIDs(monthly: String, biannually: String, annually: String) {
        monthlySku = monthly
        biannuallySku = biannually
        annuallySku = annually
    }
    fun validatePurchase(purchase: Purchase) {
        Log.d("DropletDebug", "Validating purchase")
        // Without a signed-in user the method returns here, even though handlePurchase has already
        // sent validatingPurchase.
        AuthService.currentUser ?: return
        Log.d("DropletDebug", "Have user, Validating purchase")
        val encodedOrderId = Base64.encodeToString(
            purchase.orderId.toByteArray(),
            Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        )

        Log.d("DropletDebug", "Encoded Order ID: $encodedOrderId")

        val responseRef = FirebaseDatabase.getInstance().getReference("purchase_validation/response/$encodedOrderId")
        // A one-time read checks whether a stored response can be reused before any new request is
        // sent.
        responseRef.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    Log.d("DropletDebug", "Validation response already exists")
                    var expirationTimeMillis: Long = 0
                    val responseObject = snapshot.getValue(false)
                    if (responseObject is Map<*,*>) {
                        Log.d("DropletDebug", "Have response object as map")
                        val receiptObject = responseObject["receipt"]
                        if (receiptObject is Map<*,*>) {
                            Log.d("DropletDebug", "Have receipt object as map")
                            if (receiptObject.containsKey("error")) {
                                Log.d("DropletDebug", "Response is an error!")
                                snapshot.ref.removeValue()
                            } else {
                                val expTimeValue = receiptObject["expiryTimeMillis"]
                                if (expTimeValue is String) {
                                    expirationTimeMillis = expTimeValue.toLong()
                                    Log.d("DropletDebug", "Have expiry time as long!")
                                    subscriptionExpiration = Date(expirationTimeMillis)
                                    if (subscriptionExpiration.after(Date())) {
                                        Log.d("DropletDebug", "Expiry is after current time")
                                        onPurchaseValidated(purchase)
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached when there is no response, an error receipt, no usable expiry string or
                // a past expiry; in each case the expiry is reset to Date(0).
                Log.d("DropletDebug", "Validation response does not exist or expired, revalidating")
                subscriptionExpiration = Date(0)
                // The new request is sent only after the deletion completes, so the continuous
                // listener in purchaseNeedsRevalidating cannot fire on the old response; it runs
                // whether or not the delete reports an error.
                responseRef.removeValue(object: DatabaseReference.CompletionListener {
                    override fun onComplete(
                        databaseError: DatabaseError?,
                        databaseReference: DatabaseReference
                    ) {
                        purchaseNeedsRevalidating(
                            responseRef,
                            purchase
                        )
                    }
                })
            }

            // A cancelled read only logs, so no revalidation is attempted and the listener is not
            // told.
            override fun onCancelled(error: DatabaseError) {
                Log.d("DropletDebug", "Cancelled purchase validation response listener")
            }

        })
    }
}
