package com.melderix.views

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout

import com.melderix.R

/**
 * A FrameLayout whose outline is a rectangle rounded by the clipRadius attribute, so with
 * clipToOutline its children are clipped to the rounded corners.
 */
class RoundedClipFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val clipRadius: Float

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.RoundedClipFrameLayout)
        clipRadius = a.getDimension(R.styleable.RoundedClipFrameLayout_clipRadius, 0f)
        a.recycle()

        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, clipRadius)
            }
        }
        clipToOutline = true
    }
}
