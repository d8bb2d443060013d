/*
 * Handles the phone-number step. A continue tap joins the country-code button's text to the typed
 * number, sends it through AuthService with this fragment as the phone-verification handler, and
 * waits for receivedPhoneVerificationResult. The continue button is enabled only while the field
 * holds non-blank text; a tap turns it off and every answer turns it back on. An error shows a
 * dialog. A verification id is saved on LaunchActivity together with the number, and code entry
 * then opens with the id. phoneNumber carries the number from the tap to the answer.
 */
package com.elvevio.Fragments.Auth

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.PhoneVerificationHandler
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.Utils.AuthErrorMessages
import com.elvevio.ViewIds
import com.google.firebase.auth.PhoneAuthCredential

/**
 * Sign-in step that takes a phone number and has AuthService send it a code. Once the code is
 * sent, the verification is stored on the activity and code entry opens with its id.
 */
class PhoneEntryFragment : LegacyAnimatedFragment(), PhoneVerificationHandler {

    /**
     * Written on each continue tap and read when the answer arrives, so the saved number is always
     * the one from the latest tap.
     */
    private var phoneNumber: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_phone_entry, container, false)
        val countryCodeButton = view.findViewById<Button>(ViewIds.countryCodeButton)
        val continueButton = view.findViewById<Button>(ViewIds.continueButton)

        view.findViewById<ImageButton>(ViewIds.backButton).setOnClickListener {
            findNavController().navigateUp()
        }

        countryCodeButton.setOnClickListener {
            // Accepts digits only. OK with an empty field keeps the previous code, and typing 44
            // sets the button to "+44".
            val field = EditText(requireContext()).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.LOGIN_COUNTRY_CODE_TITLE)
                .setView(field)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    if (field.text.isNotEmpty()) countryCodeButton.text = "+${field.text}"
                }
                .show()
        }

        view.findViewById<EditText>(ViewIds.phoneEntryField).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Blank means empty or whitespace only, so "   " keeps the button disabled.
                continueButton.isEnabled = !s.isNullOrBlank()
            }
            override fun afterTextChanged(s: Editable?) { }
        })

        continueButton.setOnClickListener {
            // The two parts are joined with no separator, and spaces are kept. For example, "+1"
            // and "555 123 4567" give "+1555 123 4567".
            val number = countryCodeButton.text.toString() + view.findViewById<EditText>(ViewIds.phoneEntryField).text
            phoneNumber = number
            // Off until AuthService answers, so one tap sends one code.
            continueButton.isEnabled = false
            // This is set before the request so the answer comes to this fragment.
            AuthService.phoneVerificationHandler = this
            AuthService.loginWithPhone(number)
        }

        return view
    }

    /**
     * A verification id means the code was sent. A credential means the number was verified
     * without a code, and AuthService signs in with it itself.
     */
    override fun receivedPhoneVerificationResult(credential: PhoneAuthCredential?, verificationId: String?, error: Error?) {
        // Re-enabled first, on every outcome, so the user can retry after an error. The lookup is
        // null-safe in case the view is gone.
        view?.findViewById<Button>(ViewIds.continueButton)?.isEnabled = true

        if (error != null) {
            // The cause of the error is what gets mapped to text.
            AlertDialogFragment.newInstance("Error", AuthErrorMessages.messageFor(error.cause), "Close", null, null)
                .show(requireFragmentManager(), "AlertDialogFragment")
        } else if (verificationId != null) {
            (activity as? LaunchActivity)?.saveVerification(verificationId, phoneNumber)
            // The key must match what CodeEntryFragment reads from its arguments.
            findNavController().navigate(R.id.toCodeEntryFragment, bundleOf("verificationID" to verificationId))
        }
    }
}
