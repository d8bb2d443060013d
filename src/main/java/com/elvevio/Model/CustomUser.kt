/*
 * Keeps a user's privacy acceptance date in step with the database. The setter writes a changed
 * value under users/$uid/privacyAccepted, and customUpdateWithObject reads that value back,
 * turning seconds into milliseconds.
 */
package com.elvevio.Model

import com.alvovia.dropletsdk.Model.User
import com.google.firebase.database.FirebaseDatabase
import java.util.Date

class CustomUser(uid: String) : User(uid) {
    var privacyAcceptedDate: Date? = null
        set(newValue) {
            if (field != newValue) {
                if (isCurrentUser() && !isUpdating) {
                    // Stored in whole seconds, so 1500 ms becomes 1 and the leftover milliseconds
                    // are lost.
                    val date = if (newValue != null) (newValue.time / 1000) else null
                    FirebaseDatabase.getInstance().getReference("users/$uid/privacyAccepted").setValue(date)
                }
            }
            field = newValue
        }

    override fun customUpdateWithObject(summary: Map<*, *>) {
        if (summary["privacyAccepted"] is Long) {
            val timeStamp = (summary["privacyAccepted"] as Long) * 1000
            privacyAcceptedDate = Date(timeStamp)
        }
    }

    fun privacyAccepted(): Boolean {
        return privacyAcceptedDate != null
    }
}
