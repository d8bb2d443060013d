/*
 * Follows the same pattern as gender entry, with three mutually exclusive buttons that map to
 * male, female or maleAndFemale for the gender the user is interested in. The choice is prefilled
 * from the stored interestedIn value and written back as rawValue on continue. The next step
 * depends on the user: one who already has images is reported as logged in through
 * AuthService.listener, and anyone else goes on to picture entry.
 */
package com.elvevio.Fragments.Auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.ViewIds

class InterestedInEntryFragment: LegacyAnimatedFragment() {

    /**
     * Setting a non-null value enables continue when the view exists; setting null changes no
     * button state.
     */
    var selectedGender: Gender? = null
        set(value) {
            if (value != null) {
                view?.findViewById<Button>(ViewIds.continueButton)?.isEnabled = true
            }

            field = value

        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_interested_in_entry, container, false)

        view.findViewById<ImageButton>(ViewIds.backButton)
            .setOnClickListener {
                findNavController().navigateUp()
            }

        view.findViewById<Button>(ViewIds.menButton)
            .setOnClickListener {
                // Each option button selects itself and clears the other two.
                it.isSelected = true
                requireView().findViewById<Button>(ViewIds.womenButton).isSelected = false
                requireView().findViewById<Button>(ViewIds.menAndWomenButton).isSelected = false

                selectedGender = Gender.male
            }

        view.findViewById<Button>(ViewIds.womenButton)
            .setOnClickListener {
                it.isSelected = true
                requireView().findViewById<Button>(ViewIds.menButton).isSelected = false
                requireView().findViewById<Button>(ViewIds.menAndWomenButton).isSelected = false

                selectedGender = Gender.female
            }

        view.findViewById<Button>(ViewIds.menAndWomenButton)
            .setOnClickListener {
                it.isSelected = true
                requireView().findViewById<Button>(ViewIds.menButton).isSelected = false
                requireView().findViewById<Button>(ViewIds.womenButton).isSelected = false

                selectedGender = Gender.maleAndFemale
            }

        AuthService.currentUser?.interestedIn?.let {
            Gender.from(it)?.let {
                view.findViewById<Button>(ViewIds.menButton).isSelected = (it == Gender.male)
                view.findViewById<Button>(ViewIds.womenButton).isSelected = (it == Gender.female)
                // Comparing against each option selects exactly the one matching button.
                view.findViewById<Button>(ViewIds.menAndWomenButton).isSelected = (it == Gender.maleAndFemale)

                selectedGender = it
                // Set explicitly because the setter's view lookup finds nothing while onCreateView
                // is still running.
                view.findViewById<Button>(ViewIds.continueButton).isEnabled = true
            }
        }

        view.findViewById<Button>(ViewIds.continueButton)
            .setOnClickListener {
                val currentUser = AuthService.currentUser
                val selectedGender = selectedGender

                currentUser?.let {
                    selectedGender?.let {
                        currentUser.interestedIn = it.rawValue
                        // With images, for example two already uploaded, sign-up ends through
                        // didLogin and no navigation happens here. With none, the picture step
                        // follows. If listener is null, the first branch does nothing.
                        if (currentUser.images.size > 0) {
                            AuthService.listener?.didLogin()
                        } else {
                            findNavController().navigate(R.id.toPictureEntryFragment)
                        }
                    }
                }
            }

        return view
    }
}
