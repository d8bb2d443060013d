/*
 * Displays a code with a space after every character but the last, while keeping the unspaced text
 * it was given. setText stores the text and passes a spaced copy to the base view. Any selection
 * change moves the cursor to the spaced position for the count of stored characters that are not
 * spaces or hyphens. setSelection maps each character index into the spaced text.
 */
package com.elvevio.UI

import android.content.Context
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ScaleXSpan
import android.util.AttributeSet
import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText

class CodeEntryEditText(context: Context, attrs: AttributeSet) : TextInputEditText(context, attrs) {

    private var spanScale = 1.0f
    // Set by the base constructor's setText; an initializer would run after it and overwrite it.
    private lateinit var mOriginalText: SpannableStringBuilder

    init {
        init(context, attrs)
    }

    fun init(context: Context, attrs: AttributeSet) {
    }

    /**
     * For "1234" the loop emits "1 2 3 " with a ScaleXSpan on each space, at 1, 3 and 5, then
     * appends "4". Empty or null input yields an empty builder.
     */
    fun addSpacing(text: CharSequence?): SpannableStringBuilder {
        val newText = SpannableStringBuilder()
        if (text != null) {
            val lastPosition = text.length - 1
            var spanIndex = -1
            for (i in 0 until lastPosition) {
                newText.append(text[i])
                newText.append(" ")
                spanIndex += 2
                newText.setSpan(ScaleXSpan(spanScale), spanIndex, spanIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            }
            if (text.isNotEmpty()) {
                newText.append(text[lastPosition])
            }
        }

        return newText
    }

    fun getUnspacedText(): Editable {
        return mOriginalText
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        val text = mOriginalText.toString()
        val newCursorPos = text.replace(" ", "").replace("-", "").length

        this.setSelection(newCursorPos)
    }

    override fun setSelection(index: Int) {
        // Character index n maps to 2n-1, clamped to the spaced length. With four stored
        // characters, 2 becomes 3 and 4 becomes 7, the end of "1 2 3 4".
        val newIndex = Math.min(Math.max((index * 2) - 1, 0), Math.max((mOriginalText.length * 2) - 1, 0))
        super.setSelection(newIndex)
    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // This is assigned before super.setText so the selection overrides, which read it, see the
        // new text if they run during the update.
        mOriginalText = SpannableStringBuilder(text)
        super.setText(addSpacing(text), TextView.BufferType.SPANNABLE)
    }

}
