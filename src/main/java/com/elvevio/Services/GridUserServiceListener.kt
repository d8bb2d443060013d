package com.elvevio.Services

/**
 * Receives search progress from GridUserService: loaded pages, exhausted search and resets.
 */
interface GridUserServiceListener {
    fun outOfUsers()
    fun finishedLoadingUsers()
    /**
     * Fired on reset, apart from the two load outcomes above.
     */
    fun usersDidReset()
}
