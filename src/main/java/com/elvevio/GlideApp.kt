package com.elvevio

import androidx.fragment.app.Fragment

/**
 * The app's Glide entry point (what Glide would generate for the app's module), with the Storage loader.
 */
object GlideApp {
    /**
     * Goes through ImageLoader so the Storage loader is registered before the request manager is
     * used.
     */
    fun with(fragment: Fragment) = ImageLoader.with(fragment)
}
