/*
 * Declares three no-argument callbacks that an implementer receives about users.
 */
package com.alvovia.dropletsdk.Services

interface UserServiceListener {
    fun finishedLoadingUsers()
    fun usersDidReset()
    fun outOfUsers()
}
