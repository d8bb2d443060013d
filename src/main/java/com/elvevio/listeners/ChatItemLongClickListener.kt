package com.elvevio.listeners

import android.view.View

/**
 * Long presses on a chat row, with the row's view and its adapter position.
 */
interface ChatItemLongClickListener {
    fun onItemLongClick(v: View, position: Int)
}
