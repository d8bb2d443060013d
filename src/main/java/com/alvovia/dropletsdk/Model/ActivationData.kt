/*
 * Pairs an activation signature with the date the activation happened.
 */
package com.alvovia.dropletsdk.Model

import java.util.Date

class ActivationData(
    val signature: String,
    val dateActivated: Date
)
