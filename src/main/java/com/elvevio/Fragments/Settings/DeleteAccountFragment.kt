/*
 * Offers two ways out of the account. Hiding sets UserSettings.showMe to false and navigates back,
 * while deleting hands off to AuthService.deleteAccount and leaves the screen as it is.
 */
package com.elvevio.Fragments.Settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.navigation.Navigation
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.UserSettings
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.Fragments.LegacyAnimatedFragment

class DeleteAccountFragment : LegacyAnimatedFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_delete_account, container, false)

        // The listener is given the root view because it is a separate class with no access to the
        // fragment's own view.
        view.findViewById<Button>(ViewIds.hideAccountButton)
            .setOnClickListener(HideAccountClickListener(view))
        view.findViewById<Button>(ViewIds.deleteAccountButton).setOnClickListener(
            DeleteAccountClickListener
        )

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Keeps the fragment's root view so the listener can find its nav controller after the click.
     */
    private class HideAccountClickListener(private val view: View) : View.OnClickListener {
        override fun onClick(v: View?) {
            UserSettings.showMe = false
            Navigation.findNavController(view).navigateUp()
        }
    }

    private object DeleteAccountClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Passes null as its only argument and does not navigate afterwards.
            AuthService.deleteAccount(null)
        }
    }
}
