package com.elvevio.Fragments

/**
 * Every method has an empty default, so implementers override only the buttons they show.
 */
interface AlertListener
{
    fun onCancelClick(actionCode: Int) { }
    fun onPositiveClick(actionCode: Int) { }
    fun onDestructiveClick(actionCode: Int) { }
}
