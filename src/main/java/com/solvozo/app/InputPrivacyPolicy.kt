/*
 * Decides from an editor's input type and IME options whether the field counts as sensitive.
 */
package com.solvozo.app

import android.text.InputType
import android.view.inputmethod.EditorInfo

internal object InputPrivacyPolicy {
    fun isSensitiveInput(inputType: Int, imeOptions: Int): Boolean {
        // The no-personalized-learning flag alone marks the field sensitive, whatever its input
        // type.
        if ((imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0) return true
        val klass = inputType and InputType.TYPE_MASK_CLASS
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val sensitiveTextVariation =
            variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD ||
                variation == InputType.TYPE_TEXT_VARIATION_URI
        // Number and phone classes always count. The variation test is not tied to the text class.
        return klass == InputType.TYPE_CLASS_NUMBER ||
            klass == InputType.TYPE_CLASS_PHONE ||
            sensitiveTextVariation
    }
}
