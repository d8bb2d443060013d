/*
 * Saves the in-app sounds switch state into UserSettings.
 */
package com.elvevio.Fragments.Settings

import android.widget.CompoundButton
import com.alvovia.dropletsdk.Services.UserSettings

object InAppSoundsCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Only user presses are saved, so setting isChecked from code, as when the settings screen
        // loads, does not write back.
        if (compoundButton.isPressed) {
            UserSettings.inAppSounds = isChecked
        }
    }
}
