/*
 * Lets the current user pick male or female and shows a tick beside the chosen one. Each button
 * writes the gender onto AuthService.currentUser, then resets the user lists in UserService and
 * GridUserService, and then redraws the ticks. Views are found through getCachedView, which works
 * only while the fragment's view exists. The cache is emptied in onDestroyView.
 */
package com.elvevio.Fragments.Profile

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

class GenderSelectFragment: LegacyAnimatedFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_gender_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with (getCachedView(ViewIds.toolbar) as Toolbar) {
            setNavigationOnClickListener {
                findNavController().navigateUp()
            }
        }

        with (getCachedView(ViewIds.maleButton) as Button) {
            setOnClickListener {
                // With no current user the gender is not stored, but both user lists are still
                // reset.
                AuthService.currentUser?.gender = Gender.male.rawValue
                UserService.resetUsers()
                GridUserService.reset()
                updateGenderTicks()
            }
        }

        with (getCachedView(ViewIds.femaleButton) as Button) {
            setOnClickListener {
                AuthService.currentUser?.gender = Gender.female.rawValue
                UserService.resetUsers()
                GridUserService.reset()
                updateGenderTicks()
            }
        }

        updateGenderTicks()
    }

    fun updateGenderTicks() {
        // A null current user passes null to Gender.from. Any result other than male or female
        // hides both ticks.
        with (AuthService.currentUser) {
            val gender = Gender.from(this?.gender)

            with (getCachedView(ViewIds.maleButtonTick) as ImageView) {
                visibility = if (gender == Gender.male) { View.VISIBLE } else { View.GONE }
            }

            with (getCachedView(ViewIds.femaleButtonTick) as ImageView) {
                visibility = if (gender == Gender.female) { View.VISIBLE } else { View.GONE }
            }
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    /**
     * On a miss the id is looked up in the fragment's view. When that view is missing or has no
     * such id, the method returns null and caches nothing, so a later call tries again.
     */
    fun getCachedView(resID: Int): View? {
        if (viewCache == null) viewCache = HashMap<Int, View?>()
        if (viewCache!![resID] == null) {
            viewCache!![resID] = this.view?.findViewById(resID) ?: return null
        }
        return if (viewCache!![resID] == null) null else viewCache!![resID]
    }

    /**
     * Clearing here keeps a recreated view from getting views of the destroyed hierarchy out of
     * the cache.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

}
