// Stand-in for the Koloda card stack's listener (com.yalantis.library, a fork with up-swipes, swipe vetoes and
// rewind; not served). It keeps the obfuscated names the app calls; b, o, t and w have defaults, which the
// app's overrides call through super.
package com.yalantis.library

import android.view.View

interface KolodaListener {
    /** May the card at index be swiped right (like)? */
    fun a(index: Int, view: View): Boolean

    /** May the card at index be swiped left (pass)? */
    fun b(index: Int, view: View): Boolean = true

    /** The top card is dragged; progress from -1 to 1 on each axis (negative y = up). */
    fun c(index: Int, view: View, swipeProgressX: Float, swipeProgressY: Float)

    /** May the card at index be swiped up (super like)? */
    fun d(index: Int, view: View): Boolean

    /** Card swiped left by drag. */
    fun h(index: Int)

    /** Card brought back by rewind. */
    fun i(index: Int)

    /** Card swiped up by drag. */
    fun j(index: Int)

    /** Card swiped right by drag. */
    fun l(index: Int)

    /** Card swiped left by the pass button. */
    fun n(index: Int)

    /** A new card is on top. */
    fun o(index: Int) {}

    /** Card swiped up by the super-like button. */
    fun p(index: Int)

    /** Card swiped right by the like button. */
    fun s(index: Int)

    /** Card double-tapped. */
    fun t(index: Int) {}

    /** Card tapped once. */
    fun v(index: Int)

    /** Card long-pressed. */
    fun w(index: Int) {}

    /** The last card has been swiped. */
    fun x()
}
