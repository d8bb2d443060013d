/*
 * Names the broadcast action strings for SDK events: user settings and subscription status
 * updates, current-user and profile image changes, and login and logout. Senders and receivers
 * must use the same value.
 */
package com.alvovia.dropletsdk

object DropletConstants {
    val userSettingsUpdatedBroadcast = "com.thedropletapp.DropletSDK.broadcast.userSettingsUpdated"
    val subscriptionStatusUpdatedBroadcast = "com.thedropletapp.DropletSDK.broadcast.userSettingsUpdated"
    val currentUserUpdatedBroadcast = "com.thedropletapp.DropletSDK.broadcast.currentUserUpdated"
    val userProfileImageUpdatedBroadcast = "com.thedropletapp.DropletSDK.broadcast.userProfileImageUpdated"
    val userDidLoginBroadcast = "com.thedropletapp.DropletSDK.broadcast.userDidLogin"
    val userDidLogoutBroadcast = "com.thedropletapp.DropletSDK.broadcast.userDidLogout"
}
