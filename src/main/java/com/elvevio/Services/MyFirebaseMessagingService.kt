package com.elvevio.Services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pushwoosh.PushwooshFcmHelper

class MyFirebaseMessagingService : FirebaseMessagingService() {
    private val logTag = "MessagingService"

    override fun onDeletedMessages() {
        super.onDeletedMessages()
    }

    /**
     * The whole message is logged before it is routed.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.i(logTag, remoteMessage.toString())

        // This app's pushes go to the push SDK instead of the default handling.
        if (PushwooshFcmHelper.isPushwooshMessage(remoteMessage)) {
            PushwooshFcmHelper.onMessageReceived(this, remoteMessage)
        } else {
            // Dont forget to call the superclass method
            super.onMessageReceived(remoteMessage)
        }
    }
}
