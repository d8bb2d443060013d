package com.elvevio.Interfaces

/**
 * A screen that handles the system back press itself. LaunchActivity asks the screen on display
 * first; returning true means the press was consumed.
 */
interface BackPressHandler {
    /**
     * False leaves the press to the activity's default handling.
     */
    fun onBackPressed(): Boolean
}
