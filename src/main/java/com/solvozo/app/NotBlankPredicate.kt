/*
 * Returns true when the string has any non-whitespace character, so an empty string gives false.
 */
package com.solvozo.app

class NotBlankPredicate : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
