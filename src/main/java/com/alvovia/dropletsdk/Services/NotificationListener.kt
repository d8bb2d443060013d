/*
 * Requires two callbacks, one for new matches and one for new messages.
 */
package com.alvovia.dropletsdk.Services

interface NotificationListener {
    fun newMatchReceived()

    fun newMessageReceived()
}
