/*
 * Shows a subscription upgrade dialog with monthly, six-month and yearly buttons, priced from
 * StoreService's product list, above a premium pager that a timer advances every four seconds.
 * onCreateView builds the view, starts the timer, wires the buttons and calls updateButtons. If
 * products aren't loaded yet, updateButtons shows a spinner and requests them, and
 * productDetailsUpdated runs it again when they arrive. The fragment is StoreService's listener
 * only between onStart and onStop, and its validation callbacks drive a progress HUD and close the
 * dialog.
 */
package com.elvevio.Fragments.limit

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.StoreServiceListener
import com.google.android.material.snackbar.Snackbar
import com.kaopiz.kprogresshud.KProgressHUD
import com.elvevio.R
import com.elvevio.UI.WrappingViewPager
import com.elvevio.Fragments.AnimatedFragment
import com.elvevio.ViewIds
import com.elvevio.lists.PremiumPagerAdapter
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.text.NumberFormat
import java.util.Currency
import java.util.Timer
import java.util.TimerTask

class UpgradeDialogFragment : AnimatedFragment(), StoreServiceListener {

    /**
     * Null while no verification is in progress; validatingPurchase creates it once and
     * purchaseValidated clears it, so repeated validation callbacks reuse a single HUD.
     */
    private var progressHud: KProgressHUD? = null
    /**
     * Assigned in onCreateView and cancelled in onDestroy.
     */
    lateinit var swipeTimer: Timer

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // A window feature must be requested before the dialog's content is set, which is why this
        // happens here and not in onCreateView or onStart.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        return dialog
    }

    fun isSubscriptionSupported() : Boolean {
        val billingResult = StoreService.mBillingClient.isFeatureSupported("subscriptions")
        // Only a response code of 0 counts as supported; otherwise each purchase method returns
        // without starting a flow or telling the user.
        return billingResult.responseCode == 0
    }

    fun updateButtons(view: View?) {
        // A null list means prices aren't loaded. The buttons become INVISIBLE, so they keep their
        // layout space, and the spinner shows. Each call made while the list is still null issues
        // another query.
        if(StoreService.productDetailsList == null) {
            view?.findViewById<Button?>(ViewIds.monthlyButton)?.visibility = View.INVISIBLE
            view?.findViewById<Button?>(ViewIds.biannuallyButton)?.visibility = View.INVISIBLE
            view?.findViewById<Button?>(ViewIds.annuallyButton)?.visibility = View.INVISIBLE
            view?.findViewById<ProgressBar?>(ViewIds.progressBar)?.visibility = View.VISIBLE
            StoreService.queryProductSKUDetails()
            return
        }
        else {
            view?.findViewById<Button?>(ViewIds.monthlyButton)?.visibility = View.VISIBLE
            view?.findViewById<Button?>(ViewIds.biannuallyButton)?.visibility = View.VISIBLE
            view?.findViewById<Button?>(ViewIds.annuallyButton)?.visibility = View.VISIBLE
            view?.findViewById<ProgressBar?>(ViewIds.progressBar)?.visibility = View.GONE
        }


        // Products are matched by subscriptionPeriod against the ISO 8601 periods P1M, P6M and
        // P1Y. If nothing matches, the button keeps its layout text.
        StoreService.productDetailsList?.find { it.subscriptionPeriod == "P1M" }?.let {
            // The monthly price is shown as the product's own price field, with none of the
            // per-month conversion the other two tiers use.
            view?.findViewById<Button?>(ViewIds.monthlyButton)?.text = this.getString(R.string.UPGRADE_DIALOG_MONTHLY_BUTTON, "${it.price}")
        }

        StoreService.productDetailsList?.find { it.subscriptionPeriod == "P6M" }?.let { skuDetails ->
            val monthlyPrice = skuDetails.priceAmountMicros / 6000000f
            val currency = Currency.getInstance(skuDetails.priceCurrencyCode)
            val format = NumberFormat.getCurrencyInstance().apply {
                setCurrency(currency)
            }

            view?.findViewById<Button?>(ViewIds.biannuallyButton)?.text = this.getString(R.string.UPGRADE_DIALOG_BIANNUALLY_BUTTON, format.format(monthlyPrice))
        }

        StoreService.productDetailsList?.find { it.subscriptionPeriod == "P1Y" }?.let { skuDetails ->
            val monthlyPrice = skuDetails.priceAmountMicros / 12000000f
            val currency = Currency.getInstance(skuDetails.priceCurrencyCode)
            val format = NumberFormat.getCurrencyInstance().apply {
                setCurrency(currency)
            }

            view?.findViewById<Button?>(ViewIds.annuallyButton)?.text = this.getString(R.string.UPGRADE_DIALOG_ANNUALLY_BUTTON, format.format(monthlyPrice))
        }
    }

    fun purchaseAnnually() {
        if(!isSubscriptionSupported()) {
            return
        }

        // Stays null when no other tier is held, so a plain new purchase starts; if several tiers
        // were held, the first matching check wins.
        var oldSubscription: String? = null

        if(StoreService.isMonthlySubscribed()) {
            oldSubscription = StoreService.monthlySku
        }
        else if(StoreService.isBiannuallySubscribed()) {
            oldSubscription = StoreService.biannuallySku
        }


        StoreService.initiatePurchaseFlow(activity, StoreService.annuallySku, oldSubscription)
    }

    fun purchaseBiannually() {
        if(!isSubscriptionSupported()) {
            return
        }

        // Same lookup as purchaseAnnually, but monthly is checked before annual.
        var oldSubscription: String? = null

        if(StoreService.isMonthlySubscribed()) {
            oldSubscription = StoreService.monthlySku
        }
        else if(StoreService.isAnnuallySubscribed()) {
            oldSubscription = StoreService.annuallySku
        }


        StoreService.initiatePurchaseFlow(activity, StoreService.biannuallySku, oldSubscription)
    }

    fun purchaseMonthly() {
        if(!isSubscriptionSupported()) {
            return
        }

        // Checks the six-month tier before the annual one.
        var oldSubscription: String? = null

        if(StoreService.isBiannuallySubscribed()) {
            oldSubscription = StoreService.biannuallySku
        }
        else if(StoreService.isAnnuallySubscribed()) {
            oldSubscription = StoreService.annuallySku
        }


        StoreService.initiatePurchaseFlow(activity, StoreService.monthlySku, oldSubscription)
    }


    // Advances the premium pager to the next page, wrapping around at the end
    class SwipeTask(private val view: View?) : TimerTask() {
        /**
         * Runs on the Timer's background thread, so the pager is reached through uiThread.
         * Example: on page 2 of 3, (2 + 1) % 3 = 0 goes back to the first page. A missing view,
         * pager or adapter skips the step.
         */
        override fun run() {
            doAsync {
                uiThread {
                    val currentItem = view?.findViewById<WrappingViewPager?>(ViewIds.premiumViewPager)?.currentItem
                    val itemCount = view?.findViewById<WrappingViewPager?>(ViewIds.premiumViewPager)?.adapter?.count

                    if(currentItem != null && itemCount != null) {
                        view?.findViewById<WrappingViewPager?>(ViewIds.premiumViewPager)?.setCurrentItem((currentItem + 1) % itemCount, true)
                    }
                }
            }
        }

    }

    /**
     * Only shows a Snackbar while the fragment has a view; the dialog stays open.
     */
    override fun errorValidatingPurchase() {
        view?.let {
            Snackbar.make(it, "Error Verifying Purchase", Snackbar.LENGTH_LONG).show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_upgrade_dialog, container, false)

        // Clears the default dialog background so only the layout's own drawing shows.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val adapter = PremiumPagerAdapter(true,this.requireContext())
        view.findViewById<WrappingViewPager>(ViewIds.premiumViewPager).adapter = adapter

        swipeTimer = Timer()
        // Fixed-rate schedule: the first swipe comes after 4 s, then one every 4 s.
        swipeTimer.scheduleAtFixedRate(SwipeTask(view), 4000, 4000)

        view.findViewById<Button>(ViewIds.closeButton).setOnClickListener {
            dialog?.dismiss()
        }

        view.findViewById<Button>(ViewIds.monthlyButton).setOnClickListener {
            purchaseMonthly()
        }

        view.findViewById<Button>(ViewIds.biannuallyButton).setOnClickListener {
            purchaseBiannually()
        }

        view.findViewById<Button>(ViewIds.annuallyButton).setOnClickListener {
            purchaseAnnually()
        }

        // Runs after the listeners are set, so buttons that were hidden while waiting for prices
        // keep their click handlers once shown.
        updateButtons(view)

        return view
    }

    override fun onDestroy() {
        // Stops the timer thread; without this, SwipeTask keeps firing against the destroyed view.
        swipeTimer.cancel()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()

        val dialog = dialog
        if (dialog != null) {
            // Makes the dialog window fill the screen instead of using the default dialog size.
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }

        // StoreService holds one listener, so this fragment receives callbacks only while started,
        // and any other registered listener is replaced.
        StoreService.listener = this
    }

    override fun onStop() {
        StoreService.listener = null
        super.onStop()
    }

    override fun productDetailsUpdated() {
        Log.d("DropletDebug", "Product details were updated!")
        // After the view is gone, view is null and every button update becomes a no-op.
        updateButtons(view)
    }

    override fun purchaseValidated() {
        // Hides and drops the HUD before dismissing, so it doesn't outlive the dialog.
        if(progressHud != null && progressHud?.isShowing == true) {
            progressHud?.dismiss()
        }
        progressHud = null
        dismiss()
    }

    override fun validatingPurchase() {
        if(progressHud == null) {
            progressHud = KProgressHUD.create(context).apply {
                setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                setLabel("Verifying Purchase")
                show()
            }
        }
    }
}
