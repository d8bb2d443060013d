/*
 * Lets the user pick male or female during sign-up, prefilled from the stored gender. On continue
 * it writes the choice's rawValue onto the current user and moves to the interested-in step. The
 * two buttons act as a single choice through isSelected, and selectedGender's setter enables
 * continue once a choice exists.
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

class GenderEntryFragment: LegacyAnimatedFragment() {

    /**
     * Enables continue on any non-null value. The view lookup is null-safe, so a set while no view
     * exists only stores the value.
     */
    var selectedGender: Gender? = null
        set(value) {
            if (value != null) {
                view?.findViewById<Button>(ViewIds.continueButton)?.isEnabled = true
            }

            field = value
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.fragment_gender_entry, container, false)

        view.findViewById<ImageButton>(ViewIds.backButton)
            .setOnClickListener {
                findNavController().navigateUp()
            }

        view.findViewById<Button>(ViewIds.maleButton)
            .setOnClickListener {
                // Selecting one button clears the other, so at most one shows as selected.
                it.isSelected = true
                requireView().findViewById<Button>(ViewIds.femaleButton).isSelected = false

                selectedGender = Gender.male
            }

        view.findViewById<Button>(ViewIds.femaleButton)
            .setOnClickListener {
                it.isSelected = true
                requireView().findViewById<Button>(ViewIds.maleButton).isSelected = false

                selectedGender = Gender.female
            }

        AuthService.currentUser?.gender?.let {
            // A stored value that Gender.from cannot map leaves both buttons at their default
            // state.
            Gender.from(it)?.let {
                view.findViewById<Button>(ViewIds.maleButton).isSelected = (it == Gender.male)
                view.findViewById<Button>(ViewIds.femaleButton).isSelected = (it == Gender.female)

                selectedGender = it
                // Needed because the fragment's view is still null inside onCreateView, so the
                // setter above could not reach the button.
                view.findViewById<Button>(ViewIds.continueButton).isEnabled = true
            }
        }

        view.findViewById<Button>(ViewIds.continueButton)
            .setOnClickListener {
                val currentUser = AuthService.currentUser
                // The local copy gives a stable value for the null check. If either the user or
                // the choice is missing, the click does nothing.
                val selectedGender = selectedGender

                currentUser?.let {
                    selectedGender?.let {
                        currentUser.gender = it.rawValue
                        findNavController().navigate(R.id.toInterestedInEntryFragment)
                    }
                }
            }

        return view
    }
}
