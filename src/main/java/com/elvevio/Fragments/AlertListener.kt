package com.elvevio.Fragments

/**
 * Every method has an empty default, so implementers override only the buttons they show.
 */
interface AlertListener
{
    fun onCancelClick(actionCode: Int) { }
    fun onPositiveClick(actionCode: Int) { }
    fun onDestructiveClick(actionCode: Int) { }

    /** The interface's own defaults, for implementers that call them by name. */
    object AlertListenerDefaults {
        fun onCancelClickDefault(listener: AlertListener, actionCode: Int) { }
        fun onPositiveClickDefault(listener: AlertListener, actionCode: Int) { }
        fun onDestructiveClickDefault(listener: AlertListener, actionCode: Int) { }
    }
}
