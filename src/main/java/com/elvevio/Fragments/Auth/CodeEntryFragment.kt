/*
 * Runs the SMS-code step. The code field's watcher strips spaces and rewrites the field until its
 * unspaced text matches what was typed, then starts signIn once exactly six digits are present.
 * signIn pairs the typed code with the fragment's verificationId in a phone credential for
 * FirebaseAuth. On success it clears the stored verification and reports to AuthService's
 * listener; on failure it empties the field and shows a dialog. The resend button makes this
 * fragment AuthService's phone-verification handler, so receivedPhoneVerificationResult can
 * replace verificationId.
 */
package com.elvevio.Fragments.Auth

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.PhoneVerificationHandler
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.UI.CodeEntryEditText
import com.elvevio.Utils.AuthErrorMessages
import com.elvevio.ViewIds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

/**
 * Sign-in step for the SMS code. A full code signs in with the verification id from the
 * "verificationID" argument; LaunchActivity then routes the signed-in user on. Resending asks for a
 * new code for the stored phone number.
 */
class CodeEntryFragment : LegacyAnimatedFragment(), PhoneVerificationHandler {

    /**
     * Only an unspaced code of exactly this length signs in; shorter or longer codes do nothing.
     */
    private val codeLength = 6
    /**
     * Stays null when the argument is missing, and signIn then does nothing.
     */
    private var verificationId: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_code_entry, container, false)
        // PhoneEntryFragment passes this under the same "verificationID" key when it navigates
        // here.
        verificationId = arguments?.getString("verificationID")

        view.findViewById<ImageButton>(ViewIds.backButton).setOnClickListener {
            findNavController().navigateUp()
        }

        val codeField = view.findViewById<CodeEntryEditText>(ViewIds.codeEntryField)
        codeField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            override fun afterTextChanged(s: Editable?) {
                // Typed digits go back through setText, which spaces them and keeps the plain code.
                val code = s.toString().replace(" ", "")
                // The setText call below runs this watcher again. signIn is reached only on a pass
                // where the plain digits and the field's unspaced text already agree.
                if (code != codeField.getUnspacedText().toString()) {
                    codeField.setText(code)
                } else if (code.length == codeLength) {
                    // With codeLength 6, "123 456" becomes "123456" and signs in; "12345" waits
                    // for one more digit.
                    signIn(code)
                }
            }
        })

        view.findViewById<Button>(ViewIds.resendCodeButton).setOnClickListener {
            // The number is read from the activity's private preferences. If none is stored, the
            // tap is ignored and no request is made.
            val phoneNumber = activity?.getPreferences(Context.MODE_PRIVATE)?.getString("phoneNumber", null) ?: return@setOnClickListener
            // The handler must be set before loginWithPhone so the answer reaches this fragment
            // and not an earlier handler, such as the phone-entry screen.
            AuthService.phoneVerificationHandler = this
            AuthService.loginWithPhone(phoneNumber)
        }

        return view
    }

    private fun signIn(code: String) {
        // Without a verification id the method returns before the progress bar is shown.
        val verificationId = verificationId ?: return
        val progressBar = requireView().findViewById<ProgressBar>(ViewIds.codeEntryProgressBar)
        progressBar.visibility = View.VISIBLE

        // Firebase checks the typed code against the verification id inside the credential.
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code))
            .addOnSuccessListener { result ->
                // Signed in: the stored verification must not reopen these screens.
                (activity as? LaunchActivity)?.clearVerificationPrefs()
                // If no listener is set, sign-in still succeeds but nothing further happens here.
                AuthService.listener?.didSignInWithAuthResult(result)
            }
            .addOnFailureListener { e ->
                progressBar.visibility = View.GONE
                // The view may be gone when the failure arrives, so both lookups are null-safe.
                // Clearing the field runs the watcher with an empty code, which does not sign in.
                view?.findViewById<CodeEntryEditText>(ViewIds.codeEntryField)?.setText("")
                // The exception is turned into display text by AuthErrorMessages.
                showError(AuthErrorMessages.messageFor(e))
            }
    }

    /** Answers a resend: the new verification id replaces the old one. */
    override fun receivedPhoneVerificationResult(credential: PhoneAuthCredential?, verificationId: String?, error: Error?) {
        // An answer that carries only an error keeps the old id, so the previous code can still be
        // used.
        if (verificationId != null) {
            this.verificationId = verificationId
            (activity as? LaunchActivity)?.saveVerification(verificationId, null)
        }
        // The error's cause, not the error itself, is what gets mapped to a message.
        error?.let { showError(AuthErrorMessages.messageFor(it.cause)) }
    }

    private fun showError(message: String) {
        // The title and button label are fixed; only the message varies.
        AlertDialogFragment.newInstance("Error", message, "Close", null, null)
            .show(requireFragmentManager(), "AlertDialogFragment")
    }
}
