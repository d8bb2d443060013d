/*
 * Tracks whether the Firebase Realtime Database client is connected, using a value listener on the
 * ".info/connected" path that is attached once when the object is first initialized. Each snapshot
 * writes connected, and the setter then calls connectionStatusChanged on every registered
 * ConnectionServiceListener, so subscribers read connected themselves after being told.
 */
package com.alvovia.dropletsdk.Services

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

object ConnectionService {

    private val listeners: MutableList<ConnectionServiceListener> = mutableListOf()

    private var connectionListener: ValueEventListener? = null

    /**
     * Stays true until the first snapshot arrives, and listeners are told on every assignment,
     * even when the value has not changed.
     */
    var connected: Boolean = true
        set(value) {
            field = value
            listeners.forEach { it.connectionStatusChanged() }
        }

    init {
        this.setupConnectionListener()
    }

    fun addListener(listener: ConnectionServiceListener) {
        if (this.listeners.indexOf(listener) == -1) {
            this.listeners.add(listener)
        }
    }

    fun removeListener(listener: ConnectionServiceListener) {
        val index = this.listeners.indexOf(listener)
        if (index != -1) {
            this.listeners.removeAt(index)
        }
    }

    internal fun setupConnectionListener() {
        // Listener is already set up
        if (this.connectionListener != null) {
            return
        }

        val connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected")

        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A null value counts as disconnected.
                this@ConnectionService.connected = snapshot.getValue(Boolean::class.java) ?: false
            }

            override fun onCancelled(error: DatabaseError) {
                // Do nothing
            }
        }

        this.connectionListener = listener
        connectedRef.addValueEventListener(listener)
    }

}
