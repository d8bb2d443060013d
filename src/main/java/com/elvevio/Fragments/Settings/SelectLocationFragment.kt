/*
 * Lists the saved locations, lets the user pick the active one and leads to the add screen. When
 * explorer mode is on and there is no subscription, picking a saved location or adding one shows
 * an upgrade dialog instead. Row 0 clears the active location, rows 1 to size select the saved
 * location at position - 1, and any higher row opens AddLocationFragment. Each change sets
 * needsRefresh, and onStop then resets UserService and GridUserService once, however many changes
 * were made. onResume reloads the adapter each time the fragment comes back.
 */
package com.elvevio.Fragments.Settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.navigation.Navigation
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserSettings
import com.elvevio.AppConfig
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.listeners.ItemClickListener
import com.elvevio.Services.GridUserService
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Fragments.limit.UpgradeDialogFragment

class SelectLocationFragment : LegacyAnimatedFragment(), ItemClickListener {

    /**
     * Set by any change of active location so that onStop resets the user services only when
     * something changed.
     */
    private var needsRefresh = false
    /**
     * Assigned in onCreateView; onItemClick and onResume depend on it being set by then.
     */
    private lateinit var locationsViewAdapter: LocationAdapter

    override fun onItemClick(v: View, position: Int) {
        // Positions past the last saved location open the add flow. With two saved locations, rows
        // 0 to 2 select and row 3 adds.
        if (position > UserSettings.locations.size) {
            if (AppConfig.isExplorerEnabled && !StoreService.isSubscribed()) {
                UpgradeDialogFragment().show(requireFragmentManager(), "UpgradeDialogFragment")
            }
            else {
                view?.let { Navigation.findNavController(it) }?.navigate(R.id.toAddLocationFragment)
            }
        }
        else {
            // Row 0 needs no subscription and sets activeLocation to -1, which matches no saved
            // index.
            if (position == 0) {
                UserSettings.activeLocation = -1
                locationsViewAdapter.notifyDataSetChanged()
                needsRefresh = true
            }
            else {
                if (AppConfig.isExplorerEnabled && !StoreService.isSubscribed()) {
                    UpgradeDialogFragment().show(requireFragmentManager(), "UpgradeDialogFragment")
                }
                else {
                    // Positions are shifted by one to make room for row 0, so position 2 selects
                    // locations[1].
                    UserSettings.activeLocation = position - 1
                    locationsViewAdapter.notifyDataSetChanged()
                    needsRefresh = true
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_select_location, container, false)
        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            findNavController().navigateUp()
        }

        locationsViewAdapter = LocationAdapter(this, UserSettings.locations, this)
        val recyclerView = view.findViewById<RecyclerView>(ViewIds.locationsRecyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(LinearLayoutManager(recyclerView.context))
        recyclerView.setAdapter(locationsViewAdapter)

        return view
    }

    override fun onResume() {
        super.onResume()
        locationsViewAdapter.reloadLocations()
    }

    /**
     * The flag is cleared before the reset, so one batch of changes triggers exactly one reset.
     */
    override fun onStop() {
        super.onStop()
        if (needsRefresh) {
            needsRefresh = false
            UserService.resetUsers()
            GridUserService.reset()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
