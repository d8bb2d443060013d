// Stand-in for the Koloda card stack's listener (com.yalantis.library, a fork with up-swipes, swipe vetoes and
// rewind; not served). canSwipeLeft, onNewTopCard, onCardDoubleTap and onCardLongPress have defaults, which
// the app's overrides call through super.
package com.yalantis.library

import android.view.View

interface KolodaListener {
    /** May the card at index be swiped right (like)? */
    fun canSwipeRight(index: Int, view: View): Boolean

    /** May the card at index be swiped left (pass)? */
    fun canSwipeLeft(index: Int, view: View): Boolean = true

    /** The top card is dragged; progress from -1 to 1 on each axis (negative y = up). */
    fun onCardDrag(index: Int, view: View, swipeProgressX: Float, swipeProgressY: Float)

    /** May the card at index be swiped up (super like)? */
    fun canSwipeUp(index: Int, view: View): Boolean

    /** Card swiped left by drag. */
    fun onCardSwipedLeft(index: Int)

    /** Card brought back by rewind. */
    fun onCardRewound(index: Int)

    /** Card swiped up by drag. */
    fun onCardSwipedUp(index: Int)

    /** Card swiped right by drag. */
    fun onCardSwipedRight(index: Int)

    /** Card swiped left by the pass button. */
    fun onClickLeft(index: Int)

    /** A new card is on top. */
    fun onNewTopCard(index: Int) {}

    /** Card swiped up by the super-like button. */
    fun onClickUp(index: Int)

    /** Card swiped right by the like button. */
    fun onClickRight(index: Int)

    /** Card double-tapped. */
    fun onCardDoubleTap(index: Int) {}

    /** Card tapped once. */
    fun onCardSingleTap(index: Int)

    /** Card long-pressed. */
    fun onCardLongPress(index: Int) {}

    /** The last card has been swiped. */
    fun onEmptyDeck()
}
