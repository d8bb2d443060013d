/*
 * Shows a date picker during sign-up, prefilled from the current user's stored birthdate, and on
 * continue writes the picked date to that user. If the user's age is then under AppConfig.minAge,
 * an alert dialog targeted at this fragment opens, and its callbacks delete the account and return
 * to login. Otherwise navigation moves on to gender entry.
 */
package com.elvevio.Fragments.Auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.elvevio.AppConfig
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.AlertListener
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.ViewIds
import java.util.Calendar
import java.util.Date

/**
 * Collects the user's birthdate during sign-up and blocks anyone younger than
 * AppConfig.minAge, deleting the new account when the age alert is dismissed.
 */
class DOBEntryFragment: LegacyAnimatedFragment(), AlertListener {

    /**
     * Tags the age alert so the two callbacks below act only on the dialog this fragment opened.
     */
    val requestCode: Int = 23049

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_dobentry, container, false)

        val continueButton: Button = view.findViewById(ViewIds.continueButton)
        // Enabled from the start, since a DatePicker always holds some date to submit.
        continueButton.isEnabled = true

        val currentUser: User? = AuthService.currentUser
        currentUser?.birthdate?.let {
            val calendar = Calendar.getInstance()
            calendar.time = it
            val datePicker: DatePicker = view.findViewById(ViewIds.dobDatePicker)
            // Calendar and DatePicker both count months from 0, so the month passes through
            // unchanged.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }

        view.findViewById<ImageButton>(ViewIds.backButton)
            .setOnClickListener {
                findNavController().navigateUp()
            }

        view.findViewById<Button>(ViewIds.continueButton)
            .setOnClickListener {
                val currentUser = AuthService.currentUser

                val calendar = Calendar.getInstance()
                val datePicker: DatePicker = requireView().findViewById(ViewIds.dobDatePicker)
                calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)

                val birthdate: Date = calendar.time

                // Without a current user the click does nothing. The birthdate is stored on the
                // user before the age check, so it stays set even when the alert follows.
                currentUser?.let {
                    it.birthdate = birthdate

                    // A null age counts as 0 and so falls below any positive minimum.
                    if ((it.age ?: 0) < AppConfig.minAge) {
                        val dialog: AlertDialogFragment = AlertDialogFragment.newInstance(getString(R.string.LOGIN_DOB_ENTRY_AGE_ALERT_TITLE), getString(R.string.LOGIN_DOB_ENTRY_AGE_ALERT_MESSAGE), getString(R.string.LOGIN_DOB_ENTRY_AGE_ALERT_CLOSE_BUTTON), null, null,)
                        dialog.setTargetFragment(this, requestCode)
                        dialog.show(requireFragmentManager(), "Dialog")
                    } else {
                        findNavController().navigate(R.id.toGenderEntryFragment)
                    }
                }
            }

        return view
    }

    override fun onCancelClick(code: Int) {
        if (code == requestCode) {
            // Same handling as onPositiveClick: whichever button closes the alert, the account is
            // deleted and the back stack is popped to loginFragment, which stays on the stack.
            AuthService.deleteAccount(null)
            findNavController().popBackStack(R.id.loginFragment, false)
        }
    }

    override fun onPositiveClick(code: Int) {
        if (code == requestCode) {
            AuthService.deleteAccount(null)
            findNavController().popBackStack(R.id.loginFragment, false)
        }
    }
}
