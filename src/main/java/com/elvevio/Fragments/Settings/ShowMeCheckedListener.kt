package com.elvevio.Fragments.Settings

import android.widget.CompoundButton
import com.alvovia.dropletsdk.Services.UserSettings

/**
 * Saves the show-me switch state into UserSettings.
 */
object ShowMeCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Only user presses are saved, so setting isChecked from code, as when settings load, does
        // not write back.
        if (compoundButton.isPressed) {
            UserSettings.showMe = isChecked
        }
    }
}
