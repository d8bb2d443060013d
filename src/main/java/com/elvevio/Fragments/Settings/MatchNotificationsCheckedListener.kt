/*
 * Saves the match notifications switch state into UserSettings.
 */
package com.elvevio.Fragments.Settings

import android.widget.CompoundButton
import com.alvovia.dropletsdk.Services.UserSettings

object MatchNotificationsCheckedListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Only user presses are saved, so setting isChecked from code, as when settings load, does
        // not write back.
        if (compoundButton.isPressed) {
            UserSettings.matchNotifications = isChecked
        }
    }
}
