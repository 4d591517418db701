/*
 * Records where each touch begins and, once a move passes the touch slop more horizontally than
 * vertically, stops intercepting for the rest of that gesture; other events go to
 * SwipeRefreshLayout's own handling.
 */
package com.renlenor.erp

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * Pull-to-refresh that stops intercepting once a drag turns out to be horizontal,
 * so sideways gestures reach the child view.
 */
class VerticalSwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : androidx.swiperefreshlayout.widget.SwipeRefreshLayout(context, attrs) {
    private val touchSlop = android.view.ViewConfiguration.get(context).scaledTouchSlop
    private var startX = 0f
    private var startY = 0f
    /**
     * Latches for the whole gesture and is reset only on ACTION_DOWN, so a later vertical move
     * cannot restart the pull.
     */
    private var sideways = false

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                sideways = false
            }
            MotionEvent.ACTION_MOVE -> {
                val horizontal = kotlin.math.abs(event.x - startX)
                val vertical = kotlin.math.abs(event.y - startY)
                // With a slop of 8, a move of 10 across and 4 down counts as sideways.
                if (sideways || (horizontal > touchSlop && horizontal > vertical)) {
                    sideways = true
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
