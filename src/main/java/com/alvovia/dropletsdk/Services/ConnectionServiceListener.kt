/*
 * Receives ConnectionService change notices, and the empty default makes overriding optional.
 */
package com.alvovia.dropletsdk.Services

interface ConnectionServiceListener {
    fun connectionStatusChanged() {}
}
