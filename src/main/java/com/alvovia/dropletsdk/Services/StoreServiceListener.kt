/*
 * Callbacks StoreService sends while loading products and validating purchases.
 */
package com.alvovia.dropletsdk.Services

interface StoreServiceListener {
    fun validatingPurchase()
    fun purchaseValidated()
    fun errorValidatingPurchase()
    fun productDetailsUpdated()
}
