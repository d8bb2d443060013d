package com.elvevio.Services

/**
 * Receives search progress from UserService2: loaded pages, exhausted search and resets.
 */
interface UserServiceListener2 {
    fun outOfUsers()
    fun finishedLoadingUsers()
    fun usersDidReset()
}
