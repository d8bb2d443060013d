/*
 * Shows a screen that asks for fine location access and leaves itself as soon as that access is
 * held. The button triggers the system prompt. On a grant, onRequestPermissionsResult pops this
 * screen and calls LocationService.requestLocation. On a refusal after which the system offers no
 * rationale, it instead shows an alert whose positive button opens this app's system settings
 * page. onStart repeats the grant check, so coming back from settings with access granted also
 * closes the screen, and alert buttons with other codes fall through to the AlertListener
 * defaults.
 */
package com.elvevio.Fragments.Matching

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController

import com.alvovia.dropletsdk.Services.LocationService
import com.elvevio.MainApplication
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.AlertListener
import com.elvevio.Fragments.LegacyAnimatedFragment

class LocationPermissionFragment : LegacyAnimatedFragment(), AlertListener {

    /**
     * Code given to the settings alert as its target request code; onPositiveClick compares
     * against it to tell that alert apart from any other.
     */
    private val settingsRequestCode = 10293

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_location_permission, container, false)

        view.findViewById<Button>(ViewIds.allowLocationButton).setOnClickListener {

            if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                Log.d("DropletDebug", "Location permission is denied!")
            }

            // The prompt is requested every time the button is pressed; the check above only logs
            // the denied state and does not skip the request.
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LocationService.REQUEST_LOCATION_PERMISSION)
        }

        return view
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == LocationService.REQUEST_LOCATION_PERMISSION) {
            // An empty result array, as when the request is interrupted, is treated as a refusal;
            // only index 0 is read because exactly one permission was requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                findNavController().popBackStack()
                LocationService.requestLocation()
            } else {
                // When this returns true, no dialog is shown and the user can simply press the
                // button again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // No rationale can be shown anymore, so point the user to the app settings
                    val alert = AlertDialogFragment.newInstance(
                        "Location Permission Required",
                        "Please enable the Location permission in Settings",
                        "Settings",
                        null,
                        "Cancel"
                    )
                    alert.setTargetFragment(this, settingsRequestCode)
                    alert.show(requireFragmentManager(), "Dialog")
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStart() {
        super.onStart()

        // Runs on every start, including the return from the settings page, so a grant made there
        // is picked up here.
        if(ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            findNavController().popBackStack()
            LocationService.requestLocation()
        }
    }

    override fun onPositiveClick(requestCode: Int) {
        if (requestCode == settingsRequestCode) {
            val intent = Intent()
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package URI selects this application's own details page rather than the general
            // settings list.
            val uri = Uri.fromParts("package", MainApplication.getInstance().packageName, null)
            intent.setData(uri)
            startActivity(intent)
        } else {
            AlertListener.AlertListenerDefaults.onPositiveClickDefault(this, requestCode)
        }
    }

    override fun onDestructiveClick(requestCode: Int) {
        AlertListener.AlertListenerDefaults.onDestructiveClickDefault(this, requestCode)
    }

    override fun onCancelClick(requestCode: Int) {
        AlertListener.AlertListenerDefaults.onCancelClickDefault(this, requestCode)
    }
}
