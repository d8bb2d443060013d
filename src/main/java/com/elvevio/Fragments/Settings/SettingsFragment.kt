/*
 * Runs the settings screen: it loads the current user and UserSettings into sliders, switches and
 * labels, and connects each control to a listener that writes the value back or navigates. Values
 * flow out through updateViewsFromUser, on each onStart and on each current-user-updated
 * broadcast, and flow back in through the slider listeners here and the shared switch listener
 * objects. A finished drag on the distance or age slider sets needsReset, and onStop then calls
 * UserService.resetUsers and GridUserService.reset once and clears the flag. The broadcast
 * receiver lives from onCreate to onDestroy, while the location listener lives only from onStart
 * to onStop.
 */
package com.elvevio.Fragments.Settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserSettings
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Fragments.limit.UpgradeDialogFragment
import com.elvevio.Services.GridUserService
import com.elvevio.Utils.DistanceFormatter
import io.apptik.widget.MultiSlider
import io.apptik.widget.TrackingMultiSlider

/**
 * Implements LocationServiceListener so that locationDidChange can refresh the location labels
 * while the screen is registered.
 */
class SettingsFragment : LegacyAnimatedFragment(), LocationServiceListener {

    // Variables
    var needsReset = false

    // Broadcast listener
    private val userUpdateReceiver = object : BroadcastReceiver() {
        // Ignores the context and intent and reloads every control from the current user.
        override fun onReceive(context: Context?, intent: Intent?) {
            updateViewsFromUser()
        }
    }

    // Listeners
    private val distanceSliderListener = object : SeekBar.OnSeekBarChangeListener {
        // This also fires when progress is set in code, so the label follows the value loaded by
        // updateViewsFromUser as well as user drags.
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            // Update distance label
            val distanceLabel = requireView().findViewById<TextView>(ViewIds.distanceLabel)
            // Progress is multiplied by 1000 before formatting; for example, progress 25 gives
            // formatDistanceRounded(25000F).
            distanceLabel.text = DistanceFormatter.formatDistanceRounded(progress * 1000F)

        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {}

        // The value is saved only when the drag ends, so intermediate positions never reach
        // UserSettings.
        override fun onStopTrackingTouch(seekBar: SeekBar?) {

            // Update user
            seekBar?.let {
                UserSettings.maxDistance = it.progress
                // The flag makes onStop reset the user services, because the search distance has
                // changed.
                needsReset = true
            }
        }
    }
    /**
     * While a thumb moves, only the label is redrawn; the user is not changed until the touch
     * ends.
     */
    private val ageThumbValueListener = object : MultiSlider.OnThumbValueChangeListener {
        override fun onValueChanged(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, thumbIndex: Int, value: Int) {
            updateAgeLabel(false)
        }
    }
    private val ageTrackingListener = object : TrackingMultiSlider.OnTrackingChangeListener {
        // On release, the label is redrawn and the thumb values are copied onto the current user;
        // needsReset then triggers the reset in onStop.
        override fun onStopTrackingTouch(multiSlider: MultiSlider, thumb: MultiSlider.Thumb, thumbIndex: Int) {
            updateAgeLabel(true)
            needsReset = true
        }

        override fun onStartTrackingTouch(multiSlider: MultiSlider?, thumb: MultiSlider.Thumb?, value: Int) {}
    }

    // Update UI
    fun updateViewsFromUser() {
        // With no current user the thumbs keep their values, but the labels and controls below are
        // still refreshed. Thumb 0 holds the minimum age and thumb 1 the maximum.
        AuthService.currentUser?.let { user ->
            view?.findViewById<MultiSlider>(ViewIds.ageSlider)?.getThumb(0)?.setValue(user.minAge.toInt())
            view?.findViewById<MultiSlider>(ViewIds.ageSlider)?.getThumb(1)?.setValue(user.maxAge.toInt())
        }
        // False is passed so that reading the thumbs back does not write them into the user again.
        updateAgeLabel(false)
        updateLocationLabel()
        updateInterestedInLabel()
        // Setting progress here fires onProgressChanged, which refreshes the distance label. The
        // switch listeners ignore these isChecked changes because the switches are not pressed.
        view?.let {
            it.findViewById<SeekBar>(ViewIds.distanceSlider).progress = UserSettings.maxDistance
            it.findViewById<SwitchCompat>(ViewIds.showMeSwitch).isChecked = UserSettings.showMe
            it.findViewById<SwitchCompat>(ViewIds.matchNotificationsSwitch).isChecked = UserSettings.matchNotifications
            it.findViewById<SwitchCompat>(ViewIds.messageNotificationsSwitch).isChecked = UserSettings.messageNotifications
            it.findViewById<SwitchCompat>(ViewIds.inAppSoundsSwitch).isChecked = UserSettings.inAppSounds
        }
    }
    /**
     * Reads both thumbs and shows them as a range, capped at 60+. When updateUser is true, it also
     * stores them on the current user as Long values.
     */
    fun updateAgeLabel(updateUser: Boolean) {

        view?.let {

            val min = it.findViewById<MultiSlider>(ViewIds.ageSlider).getThumb(0).value
            val max = it.findViewById<MultiSlider>(ViewIds.ageSlider).getThumb(1).value

            // Set label
            val ageLabel = it.findViewById<TextView>(ViewIds.ageLabel)
            // For example, thumbs 25 and 60 show "25 - 60+", and thumbs 25 and 45 show "25 - 45".
            if (max >= 60) {
                ageLabel.text = "$min - 60+"
            } else {
                ageLabel.text = "$min - $max"
            }

            if (updateUser) {
                // Nothing is stored when no user is signed in.
                AuthService.currentUser?.minAge = min.toLong()
                AuthService.currentUser?.maxAge = max.toLong()
            }

        }

    }
    /**
     * Maps the user's interestedIn raw value to a label. A null user or any other value leaves the
     * label text unchanged.
     */
    fun updateInterestedInLabel() {

        when (AuthService.currentUser?.interestedIn) {
            Gender.male.rawValue -> {
                view?.findViewById<TextView?>(ViewIds.interestedInLabel)?.let {
                    it.text = getString(R.string.SETTINGS_INTERESTED_IN_SELECT_MEN)
                }
            }
            Gender.female.rawValue -> {
                view?.findViewById<TextView?>(ViewIds.interestedInLabel)?.let {
                    it.text = getString(R.string.SETTINGS_INTERESTED_IN_SELECT_WOMEN)
                }
            }
            Gender.maleAndFemale.rawValue -> {
                view?.findViewById<TextView?>(ViewIds.interestedInLabel)?.let {
                    it.text = getString(R.string.SETTINGS_INTERESTED_IN_SELECT_MEN_WOMEN)
                }
            }
        }

    }
    fun updateLocationLabel() {

        // An activeLocation of -1 selects the current-location heading; any other value selects
        // the explorer heading.
        if (UserSettings.activeLocation == -1) {
            view?.findViewById<TextView?>(ViewIds.locationHeading)?.let {
                it.text = getString(R.string.SETTINGS_LOCATION_CURRENT_LOCATION_HEADING)
            }
        } else {
            view?.findViewById<TextView?>(ViewIds.locationHeading)?.let {
                it.text = getString(R.string.SETTINGS_LOCATION_EXPLORER_LOCATION_HEADING)
            }
        }

        view?.findViewById<TextView?>(ViewIds.currentLocationLabel)?.let {
            // The label shows the name from LocationService.searchLocation, and it becomes empty
            // when that returns null.
            val location = LocationService.searchLocation()
            it.text = location?.name
        }

    }

    // Location service listener
    override fun locationDidChange() {
        // Keeps the listener's default behaviour, then refreshes both location labels.
        super.locationDidChange()
        updateLocationLabel()
    }

    // LIFECYCLE ----------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register user update receiver
        activity?.applicationContext?.let {
            // The receiver is registered on the application context and stays registered until
            // onDestroy, so it can fire while no view exists. The view?. checks in
            // updateViewsFromUser then skip the widget updates.
            LocalBroadcastManager.getInstance(it).registerReceiver(userUpdateReceiver,
                    IntentFilter(DropletConstants.currentUserUpdatedBroadcast)
            )
        }

    }

    /**
     * Only inflates the layout and attaches listeners; the values are filled in later, in onStart.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        // Inside apply, findViewById resolves on the inflated view, and the navigating listeners
        // receive that view so they can find the NavController.
        view.apply {

            // Toolbar
            findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener(NavigateUpClickListener(view))

            // Upgrade button
            findViewById<Button>(ViewIds.settingsUpgradeButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    UpgradeDialogFragment().show(requireFragmentManager(), "UpgradeDialogFragment")
                }
            })

            // Location card
            findViewById<CardView>(ViewIds.locationCardView).setOnClickListener(LocationCardClickListener(view))

            // Distance
            findViewById<SeekBar>(ViewIds.distanceSlider).setOnSeekBarChangeListener(distanceSliderListener)

            // Age slider
            findViewById<MultiSlider>(ViewIds.ageSlider).setOnThumbValueChangeListener(ageThumbValueListener)
            // The same ageSlider is looked up again as a TrackingMultiSlider to get touch start
            // and stop callbacks, so the layout's view must be of that type.
            findViewById<TrackingMultiSlider>(ViewIds.ageSlider).setOnTrackingChangeListener(ageTrackingListener)

            // Interested in card
            findViewById<CardView>(ViewIds.interestedInCardView).setOnClickListener(InterestedInClickListener(view))

            // Switch listeners
            findViewById<SwitchCompat>(ViewIds.showMeSwitch).setOnCheckedChangeListener(ShowMeCheckedListener)
            // The switch listeners are shared singleton objects that hold no reference to this
            // fragment or its view.
            findViewById<SwitchCompat>(ViewIds.matchNotificationsSwitch).setOnCheckedChangeListener(MatchNotificationsCheckedListener)
            findViewById<SwitchCompat>(ViewIds.messageNotificationsSwitch).setOnCheckedChangeListener(MessageNotificationsCheckedListener)
            findViewById<SwitchCompat>(ViewIds.inAppSoundsSwitch).setOnCheckedChangeListener(InAppSoundsCheckedListener)

            // Open terms webpage
            findViewById<Button>(ViewIds.termsButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(button: View) {
                    // Construct arguments
                    val arguments = Bundle().apply {
                        // The URL is passed under the argument key "urlToLoad"; the privacy button
                        // below uses the same key and destination.
                        putString("urlToLoad", getString(R.string.SETTINGS_TERMS_URL))
                    }

                    // Show web view fragment
                    Navigation.findNavController(view).navigate(R.id.toWebViewFragment, arguments)
                }
            })
            // Open privacy webpage
            findViewById<Button>(ViewIds.privacyButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(button: View) {
                    // Construct arguments
                    val arguments = Bundle().apply {
                        putString("urlToLoad", getString(R.string.SETTINGS_PRIVACY_URL))
                    }

                    // Show web view fragment
                    Navigation.findNavController(view).navigate(R.id.toWebViewFragment, arguments)
                }
            })

            // Logout button
            findViewById<Button>(ViewIds.logoutButton).setOnClickListener(LogoutClickListener)

            // Delete button
            findViewById<Button>(ViewIds.deleteButton).setOnClickListener(DeleteAccountClickListener(view))

        }

        return view

    }
    /**
     * The listener is added before the values are loaded, so the screen shows settings changed on
     * pushed screens such as location or interested-in when it returns.
     */
    override fun onStart() {
        super.onStart()

        // Add this as a location listener
        LocationService.addListener(this)

        // Update proper views
        updateViewsFromUser()

    }
    override fun onStop() {
        // Removing the listener here keeps location callbacks limited to the span from onStart to
        // onStop.
        LocationService.removeListener(this)

        // The reset runs at most once per change, because the flag is cleared; later stops without
        // a new slider drag skip it.
        if (needsReset) {

            UserService.resetUsers()
            GridUserService.reset()
            needsReset = false

        }

        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Unregister the receiver registered in onCreate
        activity?.applicationContext?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(userUpdateReceiver)
        }
        super.onDestroy()
    }

}
