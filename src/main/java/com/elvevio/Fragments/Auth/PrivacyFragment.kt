/*
 * Shows the privacy terms page in a web view and makes the user either accept them or sign out
 * before going on. The agree button, the disagree button and the back key each open an
 * AlertDialogFragment targeted at this fragment with one shared request code, and the dialog's
 * choice comes back through the AlertListener callbacks. Accepting stamps the current user's
 * privacyAcceptedDate, then routes to name entry, picture entry or the AuthService listener's
 * didLogin; declining logs out.
 */
package com.elvevio.Fragments.Auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.AlertListener
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Model.CustomUser
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.Interfaces.BackPressHandler
import java.util.Date

class PrivacyFragment : LegacyAnimatedFragment(), BackPressHandler, AlertListener {

    /**
     * Both dialogs share this code, so they are told apart by their buttons: only the agree dialog
     * has an agree button and only the disagree dialog has a destructive one.
     */
    private val requestCode = 392

    fun getRequestCode(): Int {
        return requestCode
    }

    /** BACK PRESS **/

    // Prevents them from going back.
    override fun onBackPressed(): Boolean {
        // Returning true marks the back press as handled, so the default back navigation is
        // skipped and the disagree dialog is shown instead.
        showDisagreeAlert()
        return true
    }

    /** ALERTS **/

    fun showDisagreeAlert() {
        AlertDialogFragment.newInstance(
            title = getString(R.string.PRIVACY_DISAGREE_ALERT_TITLE),
            message = getString(R.string.PRIVACY_DISAGREE_ALERT_MESSAGE),
            agreeButtonText = null,
            disagreeButtonText = getString(R.string.PRIVACY_DISAGREE_ALERT_DISAGREE_BUTTON),
            cancelButtonText = getString(R.string.PRIVACY_DISAGREE_ALERT_CANCEL_BUTTON)
        ).apply {
            setTargetFragment(this@PrivacyFragment, requestCode)
            show(this@PrivacyFragment.requireFragmentManager(), "DisagreeAlertDialogFragment")
        }
    }

    /**
     * Runs when the user confirms in the agree dialog, the only one given an agree button; with no
     * CustomUser signed in it does nothing.
     */
    override fun onPositiveClick(which: Int) {

        // Get user and set the date.
        val currentUser = AuthService.currentUser as? CustomUser ?: return
        // Set on the user object before any route is chosen, so every branch below sees the
        // acceptance date.
        currentUser.privacyAcceptedDate = Date()

        // Finish signing in, or continue the sign-up flow if it isn't complete yet.
        if (!currentUser.userSetupComplete()) {
            val navOptions = NavOptions.Builder()
            // Pops back to loginFragment but keeps it, so this privacy screen leaves the back
            // stack and pressing back on the next screen returns to login.
            navOptions.setPopUpTo(R.id.loginFragment, false)
            findNavController().navigate(R.id.toNameEntryFragment, null, navOptions.build())
        } else if (currentUser.images.isEmpty()) {
            val navOptions = NavOptions.Builder()
            navOptions.setPopUpTo(R.id.loginFragment, false)
            findNavController().navigate(R.id.pictureEntryFragment, null, navOptions.build())
        } else {
            // Fully set up: the sign-in is handed to whatever listens on AuthService, and nothing
            // happens if no listener is set.
            AuthService.listener?.didLogin()
        }

    }

    /**
     * Only the disagree dialog has a destructive button. Declining the terms signs the user out.
     */
    override fun onDestructiveClick(which: Int) {
        AuthService.logout(null)
    }

    override fun onCancelClick(which: Int) {
        super.onCancelClick(which)
    }

    /** ON CREATE **/

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_privacy, container, false)

        /* Disagree Button */
        view.findViewById<Button>(ViewIds.disagreeButton).setOnClickListener {
            showDisagreeAlert()
        }

        /* Agree Button */
        view.findViewById<Button>(ViewIds.agreeButton).setOnClickListener {
            AlertDialogFragment.newInstance(
                title = getString(R.string.PRIVACY_AGREE_ALERT_TITLE),
                message = getString(R.string.PRIVACY_AGREE_ALERT_MESSAGE),
                agreeButtonText = getString(R.string.PRIVACY_AGREE_ALERT_AGREE_BUTTON),
                disagreeButtonText = null,
                cancelButtonText = getString(R.string.PRIVACY_AGREE_ALERT_CANCEL_BUTTON)
            ).apply {
                setTargetFragment(this@PrivacyFragment, requestCode)
                show(this@PrivacyFragment.requireFragmentManager(), "AgreeAlertDialogFragment")
            }
        }

        /* Web View */
        view.findViewById<WebView>(ViewIds.webView).apply {
            // Installed before loadUrl runs, so the progress bar also shows for the first page
            // load.
            webViewClient = PrivacyProgressWebClient(rootView = view)
        }

        /* Load URL */
        view.findViewById<WebView>(ViewIds.webView).loadUrl(getString(R.string.PRIVACY_URL))

        return view
    }
}
