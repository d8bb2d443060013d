/*
 * Callbacks that LocationService raises. Each has an empty default, so implementers override only
 * the events they handle.
 */
package com.alvovia.dropletsdk.Services

import com.google.android.gms.common.api.ResolvableApiException

interface LocationServiceListener {
    fun locationDidChange() {}

    fun locationAuthorizationChanged() {}

    fun locationFetchFailed(error: Error) {}

    fun needLocationPermission() {}

    fun needLocationRequest(exception: ResolvableApiException) {}
}
