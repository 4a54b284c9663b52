/*
 * Holds one recognized text fragment and whether it is final.
 */
package com.solvozo.app

data class RecognitionUpdate(val text: String, val isFinal: Boolean)
