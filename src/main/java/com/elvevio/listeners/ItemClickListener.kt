package com.elvevio.listeners

import android.view.View

/**
 * Row taps from the list adapters, with the row's view and its adapter position.
 */
interface ItemClickListener {
    fun onItemClick(v: View, position: Int)
}
