/*
 * Callback that User calls after each live snapshot has been applied.
 */
package com.alvovia.dropletsdk.Model

interface UserListener {
    fun userUpdated()
}
