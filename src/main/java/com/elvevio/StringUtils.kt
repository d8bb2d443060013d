/*
 * Turns any value, including null, into a string, giving an empty string for null.
 */
package com.elvevio

fun Any?.toSafeString(): String {
    return this?.toString() ?: ""
}
