/*
 * Lets the user choose whether they are interested in men, women or both, and stores the choice as
 * a Gender raw value on AuthService.currentUser. Each button writes that value, refreshes the
 * three tick marks, and resets both UserService and GridUserService. onViewCreated also sets the
 * ticks once from the stored value.
 */
package com.elvevio.Fragments.Settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.UserService
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.Services.GridUserService
import com.elvevio.Fragments.LegacyAnimatedFragment

class InterestedInSelectFragment : LegacyAnimatedFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_interested_in_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        // With no current user the assignment is skipped, but the ticks still refresh and both
        // services are still reset.
        view.findViewById<Button>(ViewIds.menButton).setOnClickListener {
            AuthService.currentUser?.interestedIn = Gender.male.rawValue
            updateGenderTicks()

            UserService.resetUsers()
            GridUserService.reset()
        }
        view.findViewById<Button>(ViewIds.womenButton).setOnClickListener {
            AuthService.currentUser?.interestedIn = Gender.female.rawValue
            updateGenderTicks()

            UserService.resetUsers()
            GridUserService.reset()
        }

        view.findViewById<Button>(ViewIds.menAndWomenButton).setOnClickListener {
            AuthService.currentUser?.interestedIn = Gender.maleAndFemale.rawValue
            updateGenderTicks()

            UserService.resetUsers()
            GridUserService.reset()
        }

        // Sets the initial ticks from whatever value is already stored, before any button is
        // tapped.
        updateGenderTicks()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Shows the tick that matches the stored preference and hides the other two. If Gender.from
     * returns none of the three genders, all three ticks stay hidden. It calls requireView, so it
     * may only run while the view exists, as it does from onViewCreated and the button handlers.
     */
    fun updateGenderTicks() {
        val gender = Gender.from(AuthService.currentUser?.interestedIn)

        requireView().findViewById<ImageView>(ViewIds.menButtonTick).visibility =
            if (gender == Gender.male) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(ViewIds.womenButtonTick).visibility =
            if (gender == Gender.female) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(ViewIds.menAndWomenButtonTick).visibility =
            if (gender == Gender.maleAndFemale) View.VISIBLE else View.GONE
    }
}
