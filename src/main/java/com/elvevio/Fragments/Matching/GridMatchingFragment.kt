/*
 * Displays the users held by GridUserService in a three-column grid and keeps the grid in step
 * with that service. onCreateView builds the adapter from the users already loaded. While the
 * fragment is started, the service's callbacks refresh the adapter or toggle the out-of-users
 * view. The sort sheet changes the service's search type, and a tapped cell's position is looked
 * up in the service to open a ProfileFragment. Two local broadcast receivers are registered in
 * onCreate and unregistered in onDestroy, so they span the fragment's whole life rather than its
 * view's.
 */
package com.elvevio.Fragments.Matching

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.UserServiceSearchType
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Fragments.Profile.ProfileFragment
import com.elvevio.R
import com.elvevio.Services.GridUserService
import com.elvevio.Services.GridUserServiceListener
import com.elvevio.ViewIds
import org.jetbrains.anko.bundleOf

/**
 * Shows the loaded users in a grid, hides or shows the out-of-users view on GridUserService
 * callbacks, and opens a ProfileFragment when a cell is tapped.
 */
class GridMatchingFragment : LegacyAnimatedFragment(), GridUserServiceListener, LocationServiceListener {

    /**
     * Assigned only in onCreateView, and only when a context is available; the click setup,
     * finishedLoadingUsers and usersDidReset all read it, so it must be set before any of them
     * run.
     */
    private lateinit var gridAdapter: UserGridAdapter
    /**
     * Created with the fragment so that onDestroy can unregister the same instances that onCreate
     * registered.
     */
    private val profileImageReceiver: BroadcastReceiver = ProfileImageReceiver()
    private val settingsReceiver: BroadcastReceiver = SettingsReceiver()

    /**
     * Builds a new sheet on every call; without a context, such as when the fragment is detached,
     * it does nothing.
     */
    fun showSortSheet() {
        val context = context ?: return

        val dialog = BottomSheetDialog(context)
        val sortView = layoutInflater.inflate(R.layout.sheetmenu_user_grid_sort, null)
        dialog.setContentView(sortView)
        dialog.show()

        // Each sort button sets the search type on GridUserService and then closes the sheet; the
        // sheet shows no current choice.
        sortView.findViewById<Button>(ViewIds.sortByDistanceButton).setOnClickListener(SortByDistanceListener(dialog))
        sortView.findViewById<Button>(ViewIds.sortByTimeButton).setOnClickListener(SortByTimeListener(dialog))
    }

    /**
     * A nested class, not an inner one, so it holds only the sheet it closes and no reference to
     * the fragment.
     */
    class SortByDistanceListener(val dialog: BottomSheetDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            GridUserService.setSearchType(UserServiceSearchType.DISTANCE)
            dialog.dismiss()
        }
    }

    class SortByTimeListener(val dialog: BottomSheetDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            GridUserService.setSearchType(UserServiceSearchType.TIME)
            dialog.dismiss()
        }
    }

    /**
     * Re-reads the whole loaded list from the service and hands it to the adapter. If the view is
     * gone, the visibility change is skipped but the adapter still gets the list.
     */
    override fun finishedLoadingUsers() {
        view?.findViewById<ConstraintLayout>(ViewIds.outOfUsersView)?.visibility = View.GONE

        gridAdapter.setUsers(GridUserService.getLoadedUsers())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no activity is attached, neither receiver is registered, and the matching block in
        // onDestroy is skipped the same way.
        activity?.applicationContext?.let { applicationContext ->
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(profileImageReceiver, IntentFilter(DropletConstants.userProfileImageUpdatedBroadcast))
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(settingsReceiver, IntentFilter(DropletConstants.userSettingsUpdatedBroadcast))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_user_grid, container, false)

        // The adapter starts with whatever the service has already loaded, so returning to the
        // grid shows those users at once.
        getContext()?.let { context ->
            gridAdapter = UserGridAdapter(context, GridUserService.getLoadedUsers())
            val recyclerView = rootView.findViewById<RecyclerView>(ViewIds.recyclerView)
            recyclerView.adapter = gridAdapter
        }

        val recyclerView = rootView.findViewById<RecyclerView>(ViewIds.recyclerView)
        // With 7 users and the search not exhausted, the adapter reports 8 items, laid out in rows
        // of 3, 3 and 2, the last being the loading cell.
        recyclerView.layoutManager = GridLayoutManager(getContext(), 3)

        // Set before the RecyclerView creates any cells, because the adapter attaches this
        // listener only when a cell is created.
        gridAdapter.setOnItemClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                view ?: return
                val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
                // The adapter position is looked up in GridUserService's list rather than in the
                // adapter's own copy.
                val position = recyclerView.getChildAdapterPosition(view)

                // A null user ends the tap with nothing opened.
                val user = GridUserService.getUserAt(position) ?: return

                val args = bundleOf("userId" to user.uid, "fromGrid" to true)

                // Passes the user's uid and a fromGrid flag as arguments, and sets this grid as
                // the target fragment with request code 0.
                ProfileFragment().apply {
                    arguments = args
                    setTargetFragment(this@GridMatchingFragment, 0)
                }.show(requireFragmentManager(), "ProfileFragment")
            }
        })

        rootView.findViewById<Button>(ViewIds.sortByButton).setOnClickListener { showSortSheet() }

        return rootView
    }

    override fun onStart() {
        super.onStart()

        // The listeners are active only between onStart and onStop; GridUserService takes a single
        // listener, which onStop clears with null.
        GridUserService.setListener(this)
        LocationService.addListener(this)
    }

    override fun onStop() {
        // Cleared before super.onStop, so the service's callbacks stop reaching a stopped
        // fragment.
        GridUserService.setListener(null)
        LocationService.removeListener(this)

        super.onStop()
    }

    /**
     * Only shows the view; a later finishedLoadingUsers or usersDidReset hides it again.
     */
    override fun outOfUsers() {
        view?.findViewById<ConstraintLayout>(ViewIds.outOfUsersView)?.visibility = View.VISIBLE
    }

    override fun usersDidReset() {
        view?.findViewById<ConstraintLayout>(ViewIds.outOfUsersView)?.visibility = View.GONE

        gridAdapter.setUsers(GridUserService.getLoadedUsers())
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The receivers registered in onCreate go with the fragment.
        activity?.applicationContext?.let { applicationContext ->
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(profileImageReceiver)
            LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(settingsReceiver)
        }
        super.onDestroy()
    }

    class ProfileImageReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

        }
    }

    class SettingsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

        }
    }

}
