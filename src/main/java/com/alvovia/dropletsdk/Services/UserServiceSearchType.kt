/*
 * Enum with two constants, DISTANCE and TIME, naming search types.
 */
package com.alvovia.dropletsdk.Services

enum class UserServiceSearchType {
    DISTANCE,
    TIME,
}
