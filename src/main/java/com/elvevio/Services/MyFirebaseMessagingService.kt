package com.elvevio.Services

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.pushwoosh.d_2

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

        // Messages that d_2.a accepts go to d_2.b instead of the default handling.
        if (d_2.a(remoteMessage)) {
            d_2.b(this, remoteMessage)
        } else {
            // Dont forget to call the superclass method
            super.onMessageReceived(remoteMessage)
        }
    }
}
