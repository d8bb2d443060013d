/*
 * Runs the login screen with Facebook, phone, terms and privacy buttons. The Facebook button
 * registers facebookCallback and starts the SDK login. onActivityResult feeds callbackManager,
 * which calls back into facebookCallback, and that callback passes the token to
 * AuthService.loginWithFB. One progressHud is shared by the callback, onStart and onStop. On
 * start, a stored verification ID sends the user straight on to code entry.
 */
package com.elvevio.Fragments.Auth

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.navigation.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.kaopiz.kprogresshud.KProgressHUD
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.Utils.AuthErrorMessages
import com.elvevio.ViewIds

class LoginFragment : LegacyAnimatedFragment() {
    /**
     * Created once per fragment; this same manager must be registered with LoginManager and fed in
     * onActivityResult, or login results never reach facebookCallback.
     */
    val callbackManager = CallbackManager.Factory.create()
    var progressHud: KProgressHUD? = null
        private set

    val facebookCallback = object : FacebookCallback<LoginResult> {
        override fun onCancel() {
            progressHud?.dismiss()
        }

        override fun onError(error: FacebookException?) {
            val alert = AlertDialogFragment.newInstance(
                "Error",
                error?.localizedMessage ?: "An unknown error occurred",
                "Close",
                null,
                null
            )

            alert.show(requireFragmentManager(), "AlertDialogFragment")
            progressHud?.dismiss()
        }

        // Shows the HUD before checking the result; a null result or a missing access token
        // returns without calling AuthService.
        override fun onSuccess(result: LoginResult?) {
            showProgressHud()

            result?.let {
                val token = it.accessToken?.token ?: return

                // The HUD is dismissed whether or not the service reports an error; only a failure
                // shows a dialog, whose text AuthErrorMessages picks from the error's cause.
                AuthService.loginWithFB(token, onComplete = { error ->
                    progressHud?.dismiss()

                    if (error != null) {
                        val alert = AlertDialogFragment.newInstance(
                            "Error",
                            AuthErrorMessages.messageFor(error.cause),
                            "Close",
                            null,
                            null
                        )

                        alert.show(requireFragmentManager(), "AlertDialogFragment")
                    }
                })
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(
        R.layout.fragment_login, container, false
    )!!.apply {
            val root = this

            findViewById<Button>(ViewIds.facebookLoginButton).setOnClickListener {
                // Passing this fragment makes the SDK's login result come back through this
                // fragment's onActivityResult; the requested permissions are public_profile and
                // email.
                LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
                LoginManager.getInstance().logInWithReadPermissions(this@LoginFragment, setOf("public_profile", "email"))
            }

            findViewById<Button>(ViewIds.phoneLoginButton).setOnClickListener(PhoneLoginClickListener(root))

            findViewById<Button>(ViewIds.termsButton).setOnClickListener {
                // Terms and privacy both navigate with toWebViewFragment and differ only in the
                // URL passed under the key urlToLoad.
                val urlToLoad = getString(R.string.TERMS_URL)
                val args = bundleOf("urlToLoad" to urlToLoad)

                root.findNavController().navigate(R.id.toWebViewFragment, args)
            }

            findViewById<Button>(ViewIds.privacyButton).setOnClickListener {
                val urlToLoad = getString(R.string.PRIVACY_URL)
                val args = bundleOf("urlToLoad" to urlToLoad)

                root.findNavController().navigate(R.id.toWebViewFragment, args)
            }
        }

    override fun onStart() {
        super.onStart()

        // Resume a pending phone verification if one was stored
        val prefs = activity?.getPreferences(Context.MODE_PRIVATE) ?: return
        // A stored verificationID sends the user through phone entry and then code entry with the
        // same ID, and skips the HUD check below.
        val id = prefs.getString("verificationID", null)

        if (id != null) {
            val args = bundleOf("verificationID" to id)

            view?.findNavController()?.navigate(R.id.toPhoneEntryFragment, args)
            view?.findNavController()?.navigate(R.id.toCodeEntryFragment, args)

            return
        }

        // Shows the HUD only when the host is a LaunchActivity reporting a pending match; any
        // other host leaves it hidden.
        val activity = activity as? LaunchActivity
        if (activity?.getIsMatchPending() == true) {
            showProgressHud()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onStop() {
        super.onStop()

        progressHud?.dismiss()
    }

    fun showProgressHud() {
        // Returns early if a HUD is already showing, so repeated calls, such as from onStart and
        // then onSuccess, never stack a second one.
        if (progressHud?.isShowing == true) {
            return
        }

        val hud = KProgressHUD.create(this.context)
        hud.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        // Not cancellable, so the user cannot dismiss it while a login is in progress.
        hud.setCancellable(false)
        hud.show()
        progressHud = hud
    }
}
