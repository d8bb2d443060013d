/*
 * Application base class that records its own instance when it is constructed, so that
 * applicationContext() can return the app context from anywhere, and that starts Firebase in
 * onCreate.
 */
package com.alvovia.dropletsdk

import android.app.Application
import android.content.Context
import com.google.firebase.FirebaseApp

open class DropletBaseApp : Application() {

    companion object {
        private var instance: DropletBaseApp? = null
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        applicationContext()
        FirebaseApp.initializeApp(this)
    }
}
