// Stand-in for the Koloda card stack view (com.yalantis.library, a fork with up-swipes, swipe vetoes and
// rewind; not served): a FrameLayout showing the adapter's cards from the current position, the top card
// dragged by touch; onClickLeft, onClickRight and onClickUp are the pass, like and super-like buttons. A swipe
// is asked of the listener first (canSwipeRight / canSwipeLeft / canSwipeUp); a refused one puts the card back.
package com.yalantis.library

import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Adapter
import android.widget.FrameLayout
import kotlin.math.abs

class Koloda(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    private enum class Direction { LEFT, RIGHT, UP }

    var kolodaListener: KolodaListener? = null
    private var adapter: Adapter? = null
    private var position = 0
    private var topCard: View? = null
    private var downX = 0f
    private var downY = 0f

    // The app's adapter only ever invalidates (never notifies a plain change).
    private val observer = object : DataSetObserver() {
        // Invalidated: old positions may hold other items now, so the deck starts again at the first.
        override fun onInvalidated() {
            position = 0
            showCards()
        }
    }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            if (topCard != null) kolodaListener?.onCardSingleTap(position)
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (topCard != null) kolodaListener?.onCardDoubleTap(position)
            return true
        }
        override fun onLongPress(e: MotionEvent) {
            if (topCard != null) kolodaListener?.onCardLongPress(position)
        }
    })

    /** Set once, on a freshly inflated view. */
    fun setAdapter(adapter: Adapter) {
        this.adapter = adapter
        adapter.registerDataSetObserver(observer)
        showCards()
    }

    /** Pass button. */
    fun onClickLeft() = swipe(Direction.LEFT, true)

    /** Like button. */
    fun onClickRight() = swipe(Direction.RIGHT, true)

    /** Super-like button. */
    fun onClickUp() = swipe(Direction.UP, true)

    /** Rewind: brings back the previously swiped card. */
    fun reloadPreviousCard() {
        if (position == 0) return
        position -= 1
        showCards()
        kolodaListener?.onCardRewound(position)
    }

    /** The top card and the one under it, built from the adapter. */
    private fun showCards() {
        removeAllViews()
        topCard = null
        val count = adapter?.count ?: 0
        for (index in minOf(position + 1, count - 1) downTo position) {
            val card = adapter!!.getView(index, null, this)
            addView(card)
            if (index == position) topCard = card
        }
        if (topCard != null) kolodaListener?.onNewTopCard(position)
    }

    private fun swipe(direction: Direction, byButton: Boolean) {
        val card = topCard ?: return
        val index = position
        val listener = kolodaListener
        val allowed = when (direction) {
            Direction.RIGHT -> listener?.canSwipeRight(index, card)
            Direction.LEFT -> listener?.canSwipeLeft(index, card)
            Direction.UP -> listener?.canSwipeUp(index, card)
        } ?: true
        if (!allowed) {
            settle(card)
            return
        }
        when (direction) {
            Direction.LEFT -> if (byButton) listener?.onClickLeft(index) else listener?.onCardSwipedLeft(index)
            Direction.RIGHT -> if (byButton) listener?.onClickRight(index) else listener?.onCardSwipedRight(index)
            Direction.UP -> if (byButton) listener?.onClickUp(index) else listener?.onCardSwipedUp(index)
        }
        // The deck moves on at once, with no animation, unlike Koloda, which animates the card off
        // first.
        position = index + 1
        showCards()
        if (position >= (adapter?.count ?: 0)) listener?.onEmptyDeck()
    }

    private fun settle(card: View) {
        card.translationX = 0f
        card.translationY = 0f
        card.rotation = 0f
        kolodaListener?.onCardDrag(position, card, 0f, 0f)
    }

    override fun onInterceptTouchEvent(event: MotionEvent) = topCard != null

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val card = topCard ?: return false
        gestures.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                card.translationX = event.x - downX
                card.translationY = event.y - downY
                card.rotation = 15f * progress(card.translationX, width)
                kolodaListener?.onCardDrag(position, card, progress(card.translationX, width), progress(card.translationY, height))
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val x = progress(event.x - downX, width)
                val y = progress(event.y - downY, height)
                when {
                    abs(x) >= THRESHOLD && abs(x) > abs(y) -> swipe(if (x > 0) Direction.RIGHT else Direction.LEFT, false)
                    y <= -THRESHOLD -> swipe(Direction.UP, false)
                    else -> settle(card)
                }
            }
        }
        return true
    }

    private fun progress(offset: Float, size: Int) = if (size == 0) 0f else (offset / size).coerceIn(-1f, 1f)

    private companion object {
        const val THRESHOLD = 0.3f
    }
}
