/*
 * Logs the current user out through AuthService, passing null.
 */
package com.elvevio.Fragments.Settings

import android.view.View
import com.alvovia.dropletsdk.Services.AuthService

object LogoutClickListener : View.OnClickListener {
    override fun onClick(view: View) {
        AuthService.logout(null)
    }
}
